package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.item.CoinItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.StorePrices;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the old ids in IdAliases load as the current ones and are
 * saved with the current ones only.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class IdAliasGameTests {

    private static final String TEMPLATE = "gametest_platform";

    private IdAliasGameTests() {}

    private static void check(boolean ok, String msg) {
        if (!ok) {
            throw new GameTestAssertException(msg);
        }
    }

    /**
     * This takes whichever entry the table iterates first. An empty table fails here with a hint
     * instead of failing later.
     */
    private static Map.Entry<String, String> first(String kind) {
        var table = IdAliases.table(kind);
        check(!table.isEmpty(), "alias table " + kind + " is empty - tcgpacks/aliases.json missing from the build?");
        return table.entrySet().iterator().next();
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("tcgpacks", path);
    }

    @GameTest(template = TEMPLATE)
    public static void aliasesPointAtCurrentIds(GameTestHelper helper) {
        // Applying rot13 twice must return the input unchanged, including its digits and
        // underscores.
        check(IdAliases.rot13(IdAliases.rot13("abc_XYZ_12")).equals("abc_XYZ_12"), "rot13 is its own inverse");

        // every alias must point at an existing target
        for (var e : IdAliases.table("product").entrySet()) {
            SealedProduct p = CardSets.product(e.getValue());
            check(p != null && p.id().equals(e.getValue()), "product alias -> " + e.getValue() + " exists");
            // This is an identity check: the old id must resolve to the very same product object.
            check(CardSets.product(e.getKey()) == p, "the old product id finds the same product");
            // an old id must not be a current one as well
            check(CardSets.products().stream().noneMatch(x -> x.id().equals(e.getKey())),
                    "an old product id is not current");
            // The old id must keep the same model index, or old items would change their look.
            check(CardSets.productIndex(e.getKey()) == CardSets.productIndex(e.getValue()),
                    "same model index for the old id");
        }
        for (var e : IdAliases.table("coin").entrySet()) {
            check(CardSets.coinDesigns().contains(e.getValue()), "coin alias -> " + e.getValue() + " is a design");
            check(!CardSets.coinDesigns().contains(e.getKey()), "an old coin design is not current");
        }
        // Registry aliases rename a block together with its item, so each target must exist in
        // both registries.
        for (var e : IdAliases.table("registry").entrySet()) {
            // every registry target names both a block and an item
            check(BuiltInRegistries.BLOCK.containsKey(rl(e.getValue())), "block " + e.getValue() + " registered");
            check(BuiltInRegistries.ITEM.containsKey(rl(e.getValue())), "item " + e.getValue() + " registered");
        }
        // The minimum sizes catch a table that loaded only in part.
        check(IdAliases.table("product").size() >= 20 && IdAliases.table("coin").size() >= 8
                && !IdAliases.table("registry").isEmpty(), "all three tables loaded");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldProductStackLoadsAsNew(GameTestHelper helper) {
        var alias = first("product");
        var access = helper.getLevel().registryAccess();

        // a stack as an old save wrote it
        CompoundTag old = new CompoundTag();
        old.putString("id", "tcgpacks:sealed_product");
        old.putInt("count", 1);
        CompoundTag components = new CompoundTag();
        components.putString("tcgpacks:product", alias.getKey());
        components.putLong("tcgpacks:booster_seed", 1234L);
        old.put("components", components);

        // A failed parse becomes EMPTY, so the check reports it instead of throwing.
        ItemStack stack = ItemStack.parse(access, old).orElse(ItemStack.EMPTY);
        check(!stack.isEmpty() && stack.getItem() instanceof SealedProductItem, "the old stack loads: " + stack);
        check(alias.getValue().equals(stack.get(ModComponents.PRODUCT.get())),
                "its product is the new id: " + stack.get(ModComponents.PRODUCT.get()));
        SealedProduct p = SealedProductItem.productOf(stack);
        check(p != null && p.id().equals(alias.getValue()), "it is a known product");
        // the seed is not part of the name: the cards are what they always were
        check(Long.valueOf(1234).equals(stack.get(ModComponents.BOOSTER_SEED.get())), "the seed stays");

        // a new stack of the product carries the same id
        ItemStack fresh = SealedProductItem.stack(p, RandomSource.create(1));
        check(alias.getValue().equals(fresh.get(ModComponents.PRODUCT.get())), "it is the same kind as a new stack");

        // a save writes the new name only: load -> save is a migration
        Tag saved = stack.save(access);
        String s = saved.toString();
        // This string test works only while the old id is not a substring of the new one.
        check(s.contains(alias.getValue()) && !s.contains(alias.getKey()), "saved with the new id only: " + s);

        // the store knows the stack under the new id
        check(Product.of(stack) != null && Product.of(stack).sealed().equals(alias.getValue()),
                "the store sees the new id");
        // a stream with the old id reads as the new name too
        var buf = Unpooled.buffer();
        // The old id is written as a plain UTF-8 string, the way an older peer would send it.
        ByteBufCodecs.STRING_UTF8.encode(buf, alias.getKey());
        check(alias.getValue().equals(IdAliases.PRODUCT_STREAM_CODEC.decode(buf)), "stream codec renames");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldCoinStackLoadsAsNew(GameTestHelper helper) {
        var alias = first("coin");
        var access = helper.getLevel().registryAccess();
        CompoundTag old = new CompoundTag();
        old.putString("id", "tcgpacks:coin");
        old.putInt("count", 2);
        CompoundTag components = new CompoundTag();
        components.putString("tcgpacks:coin", alias.getKey());
        old.put("components", components);

        ItemStack stack = ItemStack.parse(access, old).orElse(ItemStack.EMPTY);
        // The count must survive the rename.
        check(stack.getItem() instanceof CoinItem && stack.getCount() == 2, "the old coin loads: " + stack);
        check(alias.getValue().equals(stack.get(ModComponents.COIN.get())),
                "its design is the new one: " + stack.get(ModComponents.COIN.get()));
        // it stacks with a new coin of the same design
        check(ItemStack.isSameItemSameComponents(stack, CoinItem.stack(alias.getValue(), 1)),
                "stacks with a new coin");
        String s = stack.save(access).toString();
        check(s.contains(alias.getValue()) && !s.contains(alias.getKey()), "saved with the new design only: " + s);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldPriceListLineLoadsAsNew(GameTestHelper helper) {
        var alias = first("product");
        // a price line saved with the old id must keep its price
        SealedProduct product = CardSets.product(alias.getValue());
        check(product != null, "product " + alias.getValue());

        CompoundTag parent = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag line = new CompoundTag();
        line.putString("Set", product.set().id());
        line.putString("Variant", "unlimited");
        // 4321 is only a marker value to recognise the line after loading.
        line.putLong("Price", 4321);
        line.putString("Product", alias.getKey());
        list.add(line);
        parent.put("Prices", list);

        StorePrices prices = new StorePrices();
        prices.load(parent);
        Product now = new Product(product.set().id(), Variant.UNLIMITED, alias.getValue());
        // A size of 1 shows the old line did not end up as a second entry beside the new id.
        check(prices.get(now) == 4321 && prices.all().size() == 1,
                "the old line is the new product: " + prices.all());
        // the price line and the stack on the shelf must name the same product
        check(Product.of(SealedProductItem.stack(product, RandomSource.create(1))).equals(now),
                "and matches the goods on the shelf");

        ListTag saved = prices.save();
        check(saved.size() == 1 && alias.getValue().equals(saved.getCompound(0).getString("Product")),
                "saved with the new id: " + saved);
        // an old label loads with the new id
        check(Product.load(line).sealed().equals(alias.getValue()), "a shelf label with the old id reads the new one");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldLampLoadsAsNew(GameTestHelper helper) {
        var alias = first("registry");
        var access = helper.getLevel().registryAccess();
        Block lamp = BuiltInRegistries.BLOCK.get(rl(alias.getValue()));
        // the key is the new name, not the alias
        check(BuiltInRegistries.BLOCK.getKey(lamp).equals(rl(alias.getValue())), "the new lamp is registered");
        // Lookup by the old name must return the same block instance.
        check(BuiltInRegistries.BLOCK.get(rl(alias.getKey())) == lamp, "the old block name is an alias of it");
        // the item name is aliased as well as the block name
        check(BuiltInRegistries.ITEM.get(rl(alias.getKey())) == lamp.asItem(), "the old item name is an alias of it");

        // a block state saved in a chunk under the old name loads as the lamp
        CompoundTag state = new CompoundTag();
        state.putString("Name", rl(alias.getKey()).toString());
        CompoundTag properties = new CompoundTag();
        properties.putString("facing", "east");
        properties.putString("wall", "false");
        state.put("Properties", properties);
        // A failed parse yields null, which the next check reports.
        BlockState loaded = BlockState.CODEC.parse(NbtOps.INSTANCE, state).result().orElse(null);
        check(loaded != null && loaded.is(lamp), "an old block state in a chunk loads as the lamp: " + loaded);
        check(loaded.toString().contains("facing=east"), "with its properties: " + loaded);

        // and a world saved now remembers the new name: read -> write is a migration
        BlockPos pos = new BlockPos(1, 2, 1);
        // The position is relative to the test structure.
        helper.setBlock(pos, loaded);
        helper.assertBlockPresent(lamp, pos);
        // Re-encoding the placed state is the chunk-save path. It must write only the new name.
        Tag again = BlockState.CODEC.encodeStart(NbtOps.INSTANCE, helper.getBlockState(pos)).result().orElseThrow();
        check(again.toString().contains(alias.getValue()) && !again.toString().contains(alias.getKey()),
                "the chunk saves the new name: " + again);

        // an old stack in an inventory loads as the lamp
        CompoundTag item = new CompoundTag();
        item.putString("id", rl(alias.getKey()).toString());
        item.putInt("count", 3);
        ItemStack stack = ItemStack.parse(access, item).orElse(ItemStack.EMPTY);
        check(stack.is(lamp.asItem()) && stack.getCount() == 3, "an old lamp in an inventory loads: " + stack);
        String s = stack.save(access).toString();
        check(s.contains(alias.getValue()) && !s.contains(alias.getKey()), "saved with the new name: " + s);
        helper.succeed();
    }
}
