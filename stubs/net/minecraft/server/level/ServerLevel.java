// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level on the server, ticked by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server level: its players, saved data, scheduled block ticks, and a {@link #tick} that advances the time and
 * runs due block ticks, block entity tickers and entities.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    /** The host's hook for block changes a client would be sent (the client half is wired by the host). */
    public static BlockUpdateHook blockUpdateHook = (level, pos, oldState, newState) -> {
    };

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final long seed;
    private boolean raining;
    private long tickSequence;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.seed = 0L;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, seed);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public long getSeed() {
        return seed;
    }

    /** Sets the weather; the stand-in counts no durations down, so the weather stays as set. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    /** Shows particles to the players; the stand-in draws none and answers how many players would see them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players.size();
    }

    /** Passes the change on to the host's hook, which may bring it to the client level. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdateHook.updated(this, pos, oldState, newState);
    }

    // ---- entities and players

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addNewPlayer(player);
            return true;
        }
        return super.addFreshEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
    }

    // ---- ticks

    /** Schedules a block tick: after {@code delay} ticks the block at {@code pos} ticks, if it is still there. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay, tickSequence++));
    }

    /** One tick: the time moves on, then due block ticks, block entity tickers and entities run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        runScheduledTicks();
        tickBlockEntities();
        tickEntities();
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        due.sort((a, b) -> a.due() != b.due() ? Long.compare(a.due(), b.due()) : Long.compare(a.sequence(), b.sequence()));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(this, tick.pos(), random);
        }
    }

    /** Told of each block change a client would be sent. */
    @FunctionalInterface
    public interface BlockUpdateHook {
        void updated(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState);
    }

    /** A block tick waiting for its game time. */
    private record ScheduledTick(BlockPos pos, Block block, long due, long sequence) {
    }
}
