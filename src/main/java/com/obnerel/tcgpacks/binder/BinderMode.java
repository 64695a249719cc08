package com.obnerel.tcgpacks.binder;

import net.minecraft.network.chat.Component;

/**
 * How a binder orders its sleeves.
 */
public enum BinderMode {
    /** Numbered cards in set order, variants collapsed to one slot. */
    MASTER("master"),
    /** One slot per variant of every card, followed by the set's promos. */
    GRANDMASTER("grandmaster"),
    /** No slot order. You file by hand and the sort is your own. */
    CUSTOM("custom");

    /**
     * The id names the translation key and the layout cache key, and byId looks modes up by it.
     */
    private final String id;

    BinderMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean ordered() {
        return this != CUSTOM;
    }

    public Component label() {
        return Component.translatable("tcgpacks.binder.mode." + id);
    }

    /** The mode with this id, or null for an unknown id. */
    public static BinderMode byId(String id) {
        for (BinderMode m : values()) {
            if (m.id.equals(id)) return m;
        }
        // Callers must handle null. BinderLayout.of treats a null mode as unordered and returns an
        // empty layout.
        return null;
    }
}
