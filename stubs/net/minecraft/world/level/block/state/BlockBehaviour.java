// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the overridable behaviour of a block.
package net.minecraft.world.level.block.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; blocks override these and block states call them. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    public Properties properties() {
        return properties;
    }

    /** A codec that makes the block from default properties. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    protected abstract MapCodec<? extends Block> codec();

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos,
                                   boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Drops the block entity when the block changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Any replaceable block or air state can be replaced with any item in hand here;
        // Minecraft's replaceable blocks also refuse the block's own item, which this stub does
        // not check.
        return properties.replaceable || state.isAir();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes only according to the occlusion flag; Minecraft instead tests whether
        // the block's shape is a full cube and whether the block holds fluid.
        return !properties.canOcclude;
    }

    /** The share of the block one tick of mining removes. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float time = state.getDestroySpeed(level, pos);
        if (time < 0) return 0;
        if (time == 0) return 1;
        // This always divides by 30 and uses only the held item's speed; Minecraft divides by 100
        // when the player lacks the correct tool and also folds in enchantments and effects. Here,
        // a hardness of 2 with a speed of 6 gives 6 / 2 / 30 = 0.1 per tick.
        return player.getMainHandItem().getDestroySpeed(state) / time / 30f;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    @Nullable
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    /**
     * What the block drops: the item entries of its loot table on the classpath whose block state conditions
     * hold, one roll each; nothing without a table. The game's own blocks have no tables here and drop their item.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable || state.isAir()) return List.of();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id.getNamespace().equals("minecraft")) {
            ItemStack stack = new ItemStack(state.getBlock().asItem());
            return stack.isEmpty() ? List.of() : List.of(stack);
        }
        InputStream in = BlockBehaviour.class.getResourceAsStream(
                "/data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (in == null) return List.of();
        List<ItemStack> drops = new ArrayList<>();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Each pool gives every entry whose conditions hold, one item apiece; Minecraft rolls
            // each pool its rolls count, picks weighted entries, applies functions such as
            // set_count and evaluates every condition type, and this stub does none of these.
            for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                if (!holds(pool.getAsJsonObject(), id, state)) continue;
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    if (!holds(entry.getAsJsonObject(), id, state)) continue;
                    String name = entry.getAsJsonObject().get("name").getAsString();
                    drops.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(name))));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return drops;
    }

    /** Whether the block_state_property conditions of a pool or entry hold for the state. */
    private static boolean holds(JsonObject owner, ResourceLocation id, BlockState state) {
        if (!owner.has("conditions")) return true;
        for (JsonElement condition : owner.getAsJsonArray("conditions")) {
            JsonObject c = condition.getAsJsonObject();
            if (!c.get("block").getAsString().equals(id.toString())) return false;
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("properties").entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
                if (property == null || !property.getValue(e.getValue().getAsString())
                        .equals(Optional.of(state.getValue(property)))) return false;
            }
        }
        return true;
    }

    /** How a block is made: hardness, sound, colour, collision and so on. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectToolForDrops;
        boolean replaceable;
        boolean noLootTable;
        boolean isAir;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType soundType) {
            // The sound type is ignored, as are the map colour and push reaction below; Minecraft
            // stores all three on the properties.
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }
    }
}
