// Stand-in for the maker's money mod's cash items (com.obnerel.money): notes and coins of a fixed worth in cents.
package com.obnerel.money.api;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** A note or coin worth a fixed number of cents; registered as {@code money:<name>} on first use. */
public final class CashItem extends Item {

    /** How many fit in one stack. */
    public static final int MAX_STACK = 64;

    private static List<CashItem> all;

    private final long cents;

    private CashItem(long cents) {
        super(new Item.Properties());
        this.cents = cents;
    }

    /** What one piece is worth. */
    public long cents() {
        return cents;
    }

    /** Every denomination, largest first, registered in the item registry. */
    public static synchronized List<CashItem> all() {
        if (all == null) {
            all = List.of(note(10_000), note(5_000), note(2_000), note(1_000), note(500), note(100),
                    coin(25), coin(10), coin(5), coin(1));
        }
        return all;
    }

    private static CashItem note(long cents) {
        return register("note_" + cents / 100, cents);
    }

    private static CashItem coin(long cents) {
        return register("coin_" + cents, cents);
    }

    private static CashItem register(String name, long cents) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("money", name);
        if (BuiltInRegistries.ITEM.containsKey(id) && BuiltInRegistries.ITEM.get(id) instanceof CashItem known) {
            return known;
        }
        return Registry.register(BuiltInRegistries.ITEM, id, new CashItem(cents));
    }
}
