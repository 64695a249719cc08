// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block and a value for each of its properties. States are shared per block. */
public class BlockState {
    /** Writes {@code {Name: "ns:id", Properties: {name: value}}}. */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.getBlock())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of())
                    .forGetter(BlockState::valueNames)
    ).apply(i, BlockState::fromNames));

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    // ---- property values

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().state(next);
    }

    private Map<String, String> valueNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            names.put(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static BlockState fromNames(ResourceLocation id, Map<String, String> names) {
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property<?> property = state.owner.getStateDefinition().getProperty(e.getKey());
            if (property != null) state = withName(state, property, e.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withName(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(v -> state.setValue(property, v)).orElse(state);
    }

    // ---- behaviour, passed to the block

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    /** Whether the shape covers the whole {@code face} of the block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Sturdiness comes only from the bounds of the collision shape, so a shape with gaps
        // inside full bounds counts as sturdy here, while Minecraft tests the face of the block's
        // support shape itself. A slab from y 0 to 0.5 has minY 0 but maxY 0.5, so it is sturdy on
        // DOWN but not on UP or NORTH.
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        AABB box = shape.bounds();
        double eps = 1.0E-6;
        boolean fullX = box.minX <= eps && box.maxX >= 1 - eps;
        boolean fullY = box.minY <= eps && box.maxY >= 1 - eps;
        boolean fullZ = box.minZ <= eps && box.maxZ >= 1 - eps;
        return switch (face) {
            case DOWN -> box.minY <= eps && fullX && fullZ;
            case UP -> box.maxY >= 1 - eps && fullX && fullZ;
            case NORTH -> box.minZ <= eps && fullX && fullY;
            case SOUTH -> box.maxZ >= 1 - eps && fullX && fullY;
            case WEST -> box.minX <= eps && fullY && fullZ;
            case EAST -> box.maxX >= 1 - eps && fullY && fullZ;
        };
    }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, @Nullable Explosion explosion) {
        return owner.getExplosionResistance(this, level, pos, explosion);
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos,
                                  BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        // Neighbours are visited in Direction order, starting with down and up; Minecraft updates
        // west, east, north, south, down, then up, so side effects can happen in a different order
        // here.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            BlockState neighbour = level.getBlockState(neighbourPos);
            BlockState updated = neighbour.updateShape(direction.getOpposite(), this, level, neighbourPos, pos);
            Block.updateOrDestroy(neighbour, updated, level, neighbourPos, flags & ~Block.UPDATE_SUPPRESS_DROPS,
                    recursionLeft);
        }
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void neighborChanged(Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean moved) {
        owner.neighborChanged(this, level, pos, neighbour, neighbourPos, moved);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                                           BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Nullable
    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return owner.getMenuProvider(this, level, pos);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    /** What this state drops, from its block's drop logic. */
    public List<ItemStack> getDrops(LootParams.Builder params) {
        return owner.getDrops(this, params.withParameter(LootContextParams.BLOCK_STATE, this));
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean isSolid() {
        // Any non-air block with collision counts as solid here; Minecraft derives solidity from
        // the size of the collision shape, so thin blocks such as carpets are not solid there.
        return !isAir() && owner.properties().hasCollision;
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            s.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : valueNames().entrySet()) {
                if (!first) s.append(',');
                s.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            s.append(']');
        }
        return s.toString();
    }
}
