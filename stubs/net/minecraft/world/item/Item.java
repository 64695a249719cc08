// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with default data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item kind; its stacks start from its default components. */
public class Item implements ItemLike {
    /** Block items by their block. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final DataComponentMap components;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
    }

    /** The item of the block, or AIR. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The default components of this item's stacks. */
    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** Translation key: item.namespace.path, from the registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    /** The name of a stack of this item (before any custom name). */
    public Component getName(ItemStack stack) {
        Component itemName = stack.get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : Component.translatable(getDescriptionId(stack));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // This stub always passes, while Minecraft's Item starts eating when the held stack has a
        // food component, so food items are not eaten here.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Called when this stack (carried) is clicked on another slot's stack; true when handled. */
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        return false;
    }

    /** Called when another (carried) stack is clicked onto this slot's stack; true when handled. */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
            Player player, SlotAccess access) {
        return false;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        return Optional.empty();
    }

    /**
     * This stub always gives 1 and ignores any tool component on the stack, while Minecraft's Item
     * reads that component for the mining speed against the state.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    /**
     * This stub always gives false, while Minecraft's Item asks the stack's tool component whether
     * the state drops its items.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** Settings an item is built from. */
    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();

        public Properties() {
            // Only the max stack size is preset here. Minecraft's Properties start from the common
            // item components, which also set lore, enchantments, repair cost, attribute modifiers
            // and rarity.
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Properties fireResistant() {
            return component(DataComponents.FIRE_RESISTANT, net.minecraft.util.Unit.INSTANCE);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        DataComponentMap buildComponents() {
            DataComponentMap.Builder builder = DataComponentMap.builder();
            for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
                builder.set((DataComponentType) e.getKey(), e.getValue());
            }
            return builder.build();
        }
    }

    /** What tooltips may look up. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        /** The level the tooltip is shown in (NeoForge), or null. */
        @Nullable
        default Level level() {
            return null;
        }

        static TooltipContext of(@Nullable Level level) {
            if (level == null) return EMPTY;
            return new TooltipContext() {
                @Override
                public Level level() {
                    return level;
                }
            };
        }
    }
}
