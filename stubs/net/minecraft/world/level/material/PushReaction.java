// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: what a piston does to a block.
package net.minecraft.world.level.material;

/** What a piston does to a block. */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
