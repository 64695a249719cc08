package com.obnerel.tcgpacks.store;

import net.minecraft.world.entity.player.Player;

/** Something a player may or may not manage. */
public interface Owned {
    /**
     * Whether this player may manage it; each implementation sets the rule.
     */
    boolean mayManage(Player player);
}
