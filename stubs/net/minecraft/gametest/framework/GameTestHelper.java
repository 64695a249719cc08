// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: a test's view of its level area.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Positions relative to the test's origin in a level, checks, and a tick schedule. */
public class GameTestHelper {

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    private record Delayed(long at, Runnable step) {
    }

    /** A helper for a test placed at the origin. */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** The test's level. */
    public ServerLevel getLevel() {
        return level;
    }

    /** The level position of a test position. */
    public BlockPos absolutePos(BlockPos pos) {
        return origin.offset(pos);
    }

    /** The level position of a test point. */
    public Vec3 absoluteVec(Vec3 vec) {
        return vec.add(origin.getX(), origin.getY(), origin.getZ());
    }

    /** Sets a block state. */
    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(absolutePos(pos), state);
    }

    /** Sets a block state at test coordinates. */
    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    /** Sets a block's default state. */
    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    /** The block state there. */
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    /** The block entity there, or null. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return (T) level.getBlockEntity(absolutePos(pos));
    }

    /** A fresh player in the test's level. */
    public Player makeMockPlayer(GameType gameType) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
        player.setGameMode(gameType);
        return player;
    }

    /** Ticks since the test started. */
    public long getTick() {
        return tick;
    }

    /** Ends the test as passed. */
    public void succeed() {
        succeeded = true;
    }

    /** Whether the test has passed. */
    public boolean succeeded() {
        return succeeded;
    }

    /** Fails the test. */
    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Passes as soon as the check runs without failing. */
    public void succeedWhen(Runnable check) {
        onEachTick(() -> {
            if (succeeded) {
                return;
            }
            try {
                check.run();
                succeed();
            } catch (GameTestAssertException notYet) {
                // tried again next tick
            }
        });
    }

    /** Runs the step every tick. */
    public void onEachTick(Runnable step) {
        eachTick.add(step);
    }

    /** Runs the step after the ticks. */
    public void runAfterDelay(long ticks, Runnable step) {
        delayed.add(new Delayed(tick + ticks, step));
    }

    /** Starts a sequence of timed steps. */
    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    /** Advances the schedule by one tick (called by whoever runs the test). */
    public void tick() {
        tick++;
        for (Delayed d : List.copyOf(delayed)) {
            if (d.at() <= tick) {
                delayed.remove(d);
                d.step().run();
            }
        }
        for (Runnable step : List.copyOf(eachTick)) {
            step.run();
        }
    }

    /** Fails unless the block stands there. */
    public void assertBlockPresent(Block block, BlockPos pos) {
        if (!getBlockState(pos).is(block)) {
            throw new GameTestAssertException("expected " + block + " at " + pos);
        }
    }

    /** Fails unless an item entity of the item lies within the range of the position. */
    public void assertItemEntityPresent(Item item, BlockPos pos, double range) {
        AABB box = new AABB(absolutePos(pos)).inflate(range);
        if (level.getEntitiesOfClass(ItemEntity.class, box, e -> e.getItem().is(item)).isEmpty()) {
            throw new GameTestAssertException("expected " + item + " near " + pos);
        }
    }

    /** Removes every entity of the class around the test. */
    public void killAllEntitiesOfClass(Class<? extends Entity> type) {
        AABB box = new AABB(absolutePos(BlockPos.ZERO)).inflate(64);
        for (Entity e : level.getEntitiesOfClass(type, box, x -> true)) {
            e.discard();
        }
    }
}
