// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: a level as block updates see it.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;

/** Reads and writes a level, plays sounds and schedules block ticks. */
public interface LevelAccessor extends LevelReader, LevelWriter {
    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    long getGameTime();

    long getDayTime();

    void scheduleTick(BlockPos pos, Block block, int delay);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
                   float pitch);

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context);

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, new GameEvent.Context(entity, null));
    }

    default void blockUpdated(BlockPos pos, Block block) {
    }
}
