// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: a test's view of its level area.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The calls the mod's GameTests make; they run only on the game's test server, so nothing here runs them. */
public class GameTestHelper {

    /** The test's level. */
    public ServerLevel getLevel() {
        throw new UnsupportedOperationException();
    }

    /** The level position of a test position. */
    public BlockPos absolutePos(BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    /** The level position of a test point. */
    public Vec3 absoluteVec(Vec3 vec) {
        throw new UnsupportedOperationException();
    }

    /** Sets a block state. */
    public void setBlock(BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException();
    }

    /** Sets a block state at test coordinates. */
    public void setBlock(int x, int y, int z, BlockState state) {
        throw new UnsupportedOperationException();
    }

    /** Sets a block's default state. */
    public void setBlock(BlockPos pos, Block block) {
        throw new UnsupportedOperationException();
    }

    /** The block state there. */
    public BlockState getBlockState(BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    /** The block entity there, or null. */
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    /** A fresh player in the test's level. */
    public Player makeMockPlayer(GameType gameType) {
        throw new UnsupportedOperationException();
    }

    /** Ticks since the test started. */
    public long getTick() {
        throw new UnsupportedOperationException();
    }

    /** Ends the test as passed. */
    public void succeed() {
        throw new UnsupportedOperationException();
    }

    /** Passes as soon as the check runs without failing. */
    public void succeedWhen(Runnable check) {
        throw new UnsupportedOperationException();
    }

    /** Runs the step every tick. */
    public void onEachTick(Runnable step) {
        throw new UnsupportedOperationException();
    }

    /** Runs the step after the ticks. */
    public void runAfterDelay(long ticks, Runnable step) {
        throw new UnsupportedOperationException();
    }

    /** Starts a sequence of timed steps. */
    public GameTestSequence startSequence() {
        throw new UnsupportedOperationException();
    }

    /** Fails unless the block stands there. */
    public void assertBlockPresent(Block block, BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    /** Fails unless an item entity of the item lies within the range of the position. */
    public void assertItemEntityPresent(Item item, BlockPos pos, double range) {
        throw new UnsupportedOperationException();
    }

    /** Removes every entity of the class around the test. */
    public void killAllEntitiesOfClass(Class<? extends Entity> type) {
        throw new UnsupportedOperationException();
    }
}
