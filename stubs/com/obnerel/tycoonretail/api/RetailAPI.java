// Stand-in for the maker's retail mod com.obnerel.tycoonretail.api.RetailAPI: registries of goods, fixtures, storages.
package com.obnerel.tycoonretail.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Other mods register what they sell (goods providers), where it is shown (fixtures) and kept (storages). */
public final class RetailAPI {

    /** Sells the stacks it issues a key for. */
    public interface GoodsProvider {

        /** The key for a stack, or null when it is not this provider's. */
        @Nullable
        String key(ItemStack stack);

        /** The price in cents of a key, -1 when it has none. */
        long price(Level level, String key);

        /** The display name of a key. */
        Component name(String key);

        /** The section its goods file under. */
        String category();
    }

    /** A provider id and the key it issued. */
    public record Goods(ResourceLocation provider, String key) {
    }

    /** A sales place: a block entity showing goods. */
    public interface Fixture {

        /** The goods it shows. */
        List<ItemStack> goods(BlockEntity be);

        /** Takes one piece like the stack out, or the empty stack. */
        ItemStack take(BlockEntity be, ItemStack like);

        /** Puts the piece in; false when it does not fit. */
        boolean put(BlockEntity be, ItemStack piece);

        /** Its owner, or null. */
        @Nullable
        UUID owner(BlockEntity be);

        /** Whether customers must ask to be served. */
        boolean locked(BlockEntity be);

        /** What kind of fixture it is. */
        String kind();
    }

    /** A stock room: a block entity keeping goods out of sight. */
    public interface Storage {

        /** The goods it holds. */
        List<ItemStack> goods(BlockEntity be);

        /** Takes up to count pieces like the stack out. */
        ItemStack take(BlockEntity be, ItemStack like, int count);

        /** Its owner, or null. */
        @Nullable
        UUID owner(BlockEntity be);
    }

    private static final Map<ResourceLocation, GoodsProvider> PROVIDERS = new LinkedHashMap<>();
    private static final Map<BlockEntityType<?>, Fixture> FIXTURES = new LinkedHashMap<>();
    private static final Map<BlockEntityType<?>, Storage> STORAGES = new LinkedHashMap<>();

    private RetailAPI() {
    }

    /** Installs a goods provider under its id, replacing an earlier one. */
    public static synchronized void register(ResourceLocation id, GoodsProvider provider) {
        PROVIDERS.put(id, provider);
    }

    /** The provider registered under the id, or null. */
    @Nullable
    public static synchronized GoodsProvider provider(ResourceLocation id) {
        return PROVIDERS.get(id);
    }

    /** The goods a stack is, from the first provider that issues a key for it; null when none does. */
    @Nullable
    public static synchronized Goods goods(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        for (Map.Entry<ResourceLocation, GoodsProvider> e : PROVIDERS.entrySet()) {
            String key = e.getValue().key(stack);
            if (key != null) {
                return new Goods(e.getKey(), key);
            }
        }
        return null;
    }

    /** The price in cents of the goods, -1 when its provider is gone or has no price. */
    public static long price(Level level, Goods goods) {
        GoodsProvider p = provider(goods.provider());
        return p == null ? -1 : p.price(level, goods.key());
    }

    /** Registers the block entity type as a sales place. */
    public static synchronized void registerFixture(BlockEntityType<?> type, Fixture fixture) {
        FIXTURES.put(type, fixture);
    }

    /** The fixture of the block entity's type, or null. */
    @Nullable
    public static synchronized Fixture fixture(BlockEntity be) {
        return be == null ? null : FIXTURES.get(be.getType());
    }

    /** Registers the block entity type as a stock room. */
    public static synchronized void registerStorage(BlockEntityType<?> type, Storage storage) {
        STORAGES.put(type, storage);
    }

    /** The storage of the block entity's type, or null. */
    @Nullable
    public static synchronized Storage storage(BlockEntity be) {
        return be == null ? null : STORAGES.get(be.getType());
    }
}
