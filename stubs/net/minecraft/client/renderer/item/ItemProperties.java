// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties: the model property functions per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /** The function registered for the stack's item under the name, or null. */
    @Nullable
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> map = PROPERTIES.get(stack.getItem());
        return map == null ? null : map.get(name);
    }

    /** Host hook: the value model overrides see (unclamped for clamped functions), or 0 when none is registered. */
    public static float evaluate(ItemStack stack, ResourceLocation name, @Nullable ClientLevel level,
            @Nullable LivingEntity entity, int seed) {
        ItemPropertyFunction function = getProperty(stack, name);
        if (function == null) {
            return 0.0F;
        }
        return function instanceof ClampedItemPropertyFunction clamped
                ? clamped.unclampedCall(stack, level, entity, seed)
                : function.call(stack, level, entity, seed);
    }
}
