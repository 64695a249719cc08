// Stand-in for Minecraft's net.minecraft.world.level.Level: a world of block states, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A world: block states (air where none is set) and block entities kept in maps by position, entities in a
 * list, and the game and day time. {@link #isClientSide} tells the side.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---- time

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The sun's angle as a share of a turn, 0 at noon. */
    public float getTimeOfDay(float partialTick) {
        // Uses the overworld day cycle in every level; Minecraft asks the dimension type instead,
        // which can fix the time.
        double frac = (dayTime / 24000.0 - 0.25) % 1.0;
        if (frac < 0) frac += 1.0;
        double eased = 0.5 - Math.cos(frac * Math.PI) / 2.0;
        return (float) (frac * 2.0 + eased) / 3.0f;
    }

    /** Whether the sky is bright: its darkening (0..11, from the sun's angle) is below 4. */
    public boolean isDay() {
        // Unlike Minecraft, rain and thunder do not darken the sky here, and no dimension type can
        // rule out day.
        double cos = Math.cos(getTimeOfDay(1.0f) * Math.PI * 2.0);
        double light = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, cos));
        int darken = (int) ((1.0 - light) * 11.0);
        return darken < 4;
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        // No position holds a fluid in this stub, unlike Minecraft with its water and lava, so
        // removing or destroying a block always leaves the empty fluid's block.
        return FluidState.EMPTY;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Puts a state at a position: the old block is told it is removed, the new one that it is placed, the block
     * entity is made or kept, and (unless {@link Block#UPDATE_KNOWN_SHAPE}) the neighbours update their shapes.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (state.getLightEmission() > 0) lightSources.add(pos);
        else lightSources.remove(pos);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, pos, state, moved);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (getBlockState(pos) != state) return true;
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity != null && !entity.getType().isValid(state)) {
                removeBlockEntity(pos);
                entity = null;
            }
            if (entity == null) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (entity != null) setBlockEntity(entity);
            } else {
                entity.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            // Only the new state updates its neighbours' shapes here. Minecraft also runs the
            // indirect shape updates of the old and new states. Nearby comparators are not updated
            // here either.
            state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS),
                    recursionLeft - 1);
        }
        return true;
    }

    /**
     * Block light: each light source gives its level less one per step, spreading through air and blocks that do
     * not occlude (solid blocks stop it).
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is always 15 here, unlike Minecraft, where it depends on sky access. Block
        // light, found by the search below, loses one per step through any block that does not
        // occlude; Minecraft lets each block dampen it by its own amount.
        if (layer == LightLayer.SKY) return 15;
        boolean near = false;
        for (BlockPos source : lightSources) {
            if (source.distManhattan(pos) < 15) {
                near = true;
                break;
            }
        }
        if (!near) return 0;
        int best = 0;
        Map<BlockPos, Integer> reached = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        reached.put(pos, 0);
        queue.add(pos);
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            int steps = reached.get(at);
            BlockState state = getBlockState(at);
            best = Math.max(best, state.getLightEmission() - steps);
            if (steps > 0 && !state.isAir() && state.canOcclude()) continue;
            if (15 - (steps + 1) <= best) continue;
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (reached.containsKey(next)) continue;
                reached.put(next, steps + 1);
                queue.add(next);
            }
        }
        return Math.max(0, best);
    }

    /** Tells the six neighbours that the block at {@code pos} changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Goes in Direction.values() order (down, up, north, south, west, east), where Minecraft
        // updates west, east, down, up, north, south.
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            getBlockState(neighbour).neighborChanged(this, neighbour, block, pos, false);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block, dropping what it drops if asked. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(null, 2001, pos, Block.getId(state));
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean done = setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
        if (done) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(entity, state));
        return done;
    }

    /** Tells clients the block at {@code pos} changed; the stand-in sends nothing. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Whether an entity stands in the way of placing {@code state} at {@code pos}. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // Tests the shape's bounding box, where Minecraft tests the shape itself, so an entity
        // beside an uneven shape can count as in the way here.
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        AABB box = shape.bounds().move(pos);
        for (Entity entity : allEntities()) {
            if (!entity.isRemoved() && entity.blocksBuilding && entity.getBoundingBox().intersects(box)) return false;
        }
        return true;
    }

    // ---- block entities

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Puts a block entity at its position, replacing the one there. */
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(this);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) {
            entity.setRemoved();
            invalidateCapabilities(pos);
        }
    }

    /** Marks the block entity's chunk as changed; the stand-in keeps everything in memory. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Every block entity in the level. */
    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** The block entities whose block is in the chunk at chunk coordinates x, z. */
    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> e : blockEntities.entrySet()) {
            BlockPos pos = e.getKey();
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ && !e.getValue().isRemoved()) {
                found.put(pos, e.getValue());
            }
        }
        return found;
    }

    /** Runs the ticker of every block entity whose block has one. */
    protected void tickBlockEntities() {
        for (BlockEntity entity : blockEntities()) {
            if (entity.isRemoved()) continue;
            BlockState state = getBlockState(entity.getBlockPos());
            if (state.getBlock() instanceof EntityBlock block) {
                tickOne(block, state, entity);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickOne(EntityBlock block, BlockState state, BlockEntity entity) {
        BlockEntityTicker ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) entity.getType());
        if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    /**
     * Does nothing in this stub; in NeoForge a server level clears the capability caches at the
     * position.
     */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- entities

    /** The players of the level. */
    public abstract List<? extends Player> players();

    /** Every entity, players included. */
    public List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : players()) {
            if (!all.contains(player)) all.add(player);
        }
        return all;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity.isRemoved() || !type.isInstance(entity)) continue;
            T t = type.cast(entity);
            if (entity.getBoundingBox().intersects(box) && filter.test(t)) found.add(t);
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity == except || entity.isRemoved()) continue;
            if (entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    /** The nearest player within {@code distance} (any distance if negative) that passes the filter. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1;
        for (Player player : players()) {
            if (player.isRemoved() || (filter != null && !filter.test(player))) continue;
            double sq = player.distanceToSqr(x, y, z);
            if ((distance < 0 || sq < distance * distance) && (bestSq < 0 || sq < bestSq)) {
                best = player;
                bestSq = sq;
            }
        }
        return best;
    }

    /** As Minecraft: {@code true} leaves out creative and spectator players, {@code false} only spectators. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Predicate<Entity> filter = creativePlayers
                ? e -> !((Player) e).isCreative() && !((Player) e).isSpectator()
                : e -> !((Player) e).isSpectator();
        return getNearestPlayer(x, y, z, distance, filter);
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    /** Runs one tick of each entity that is still in the level, and drops the removed ones. */
    protected void tickEntities() {
        for (Entity entity : allEntities()) {
            if (entity.isRemoved()) continue;
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity));
            entity.tick();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
        entities.removeIf(Entity::isRemoved);
    }

    // ---- sounds, events, explosions

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
                          float pitch) {
    }

    /**
     * Like the other sound, level event and game event methods here, does nothing; Minecraft sends
     * these to clients and to game event listeners.
     */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    /**
     * Schedules nothing, so a block's scheduled tick never runs, unlike Minecraft, which runs it
     * after the delay in game ticks.
     */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /**
     * Blows up at x, y, z: the blocks in reach whose explosion resistance the blast overcomes are broken
     * (dropping what they drop) unless the interaction is NONE or MOB; ExplosionEvent.Detonate may spare some.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius,
                             ExplosionInteraction interaction) {
        // Unlike Minecraft, MOB always keeps blocks and BLOCK and TNT always use DESTROY, without
        // reading the game rules. TRIGGER destroys blocks instead of triggering them, and no
        // ExplosionEvent.Start is posted. The entities found below go to the event but are never
        // damaged or pushed.
        Explosion explosion = new Explosion(this, source, x, y, z, radius,
                interaction == ExplosionInteraction.NONE || interaction == ExplosionInteraction.MOB
                        ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (isClientSide) return explosion;
        explosion.explode();
        AABB reach = new AABB(x - radius * 2, y - radius * 2, z - radius * 2, x + radius * 2, y + radius * 2,
                z + radius * 2);
        List<Entity> hit = getEntities(source, reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, hit));
        explosion.finalizeExplosion();
        return explosion;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }

    /** What an explosion does to blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
