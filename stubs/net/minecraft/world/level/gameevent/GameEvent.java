// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: a vibration-making game event.
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A game event sculk sensors hear, with the range it carries. */
public record GameEvent(int notificationRadius) {
    /**
     * Direct holders with no key; Minecraft's are registered.
     */
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));

    /** Who caused an event and the block it concerns. */
    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity entity, @Nullable BlockState state) {
            return new Context(entity, state);
        }
    }
}
