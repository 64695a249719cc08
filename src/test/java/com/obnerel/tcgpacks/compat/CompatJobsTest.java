/*
 * Checks three integrations with other mods: Jade tooltips, read through start.look, for displays,
 * slab stands and stock blocks; RetailStoreBridge, which exposes products, shelves and card boxes
 * through tycoonretail's RetailAPI; and StreetTradeScale, which gives a reading when a pack is
 * used on a scale block. Blocks are placed on stone along x 600 to 699. Whether the two mods count
 * as loaded is recorded when the test is built and restored in cleanUp, where the scale's cached
 * flag is also cleared by reflection so the next use reads ModList again.
 */
package com.obnerel.tcgpacks.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycoonretail.api.RetailAPI;

import host.Start;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

/** F1 to F3: Jade tooltips, the Tycoon Retail bridge and the Street Trade scale (x 600..699). */
class CompatJobsTest {
    /**
     * The block id the scale looks for, registered here by the test itself in scale().
     */
    private static final ResourceLocation SCALE = ResourceLocation.fromNamespaceAndPath("streettrade", "scale");

    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private final ServerLevel level = player.serverLevel();
    private long dayTime;
    /**
     * Read when the test is constructed, before any test switches either mod off.
     */
    private final boolean retailWas = ModList.get().isLoaded("tycoonretail");
    private final boolean streetWas = ModList.get().isLoaded("streettrade");

    @BeforeEach
    void setUp() {
        dayTime = level.getDayTime();
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void cleanUp() throws ReflectiveOperationException {
        ModList.get().setLoaded("tycoonretail", retailWas);
        // Restoring the scale mod also clears the scale's cached flag, and setting ModList alone
        // would not.
        streetTrade(streetWas);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        level.setDayTime(dayTime);
        start.sync();
    }

    /** Places the item on stone at x, 63, z the way a player does, standing south of it and looking north. */
    private BlockPos place(int x, int z, ItemStack item) {
        // Lays stone at y 63 first, so placement works wherever the level is. The returned
        // position, one block above, is where the placed block sits.
        BlockPos floor = new BlockPos(x, 63, z);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.moveTo(x + 0.5, 64, z + 2.5, 180f, 0f);
        hold(item);
        assertTrue(start.useItemOn(floor, Direction.UP).consumesAction(), "placed " + item);
        return floor.above();
    }

    /** The player right-clicks the block with the stack. */
    private void click(BlockPos pos, ItemStack stack) {
        hold(stack);
        start.useItemOn(pos, Direction.SOUTH);
    }

    private void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    private static ItemStack pack(String set, long seed, int count) {
        return BoosterPackItem.stack(CardSets.get(set), Variant.UNLIMITED, seed).copyWithCount(count);
    }

    private static ItemStack card(int number, int count) {
        // A base1 card, by number, as a stack of the given count.
        return CardItem.stack(CardSets.get("base1").card(number)).copyWithCount(count);
    }

    private void setDay(LocalDate day) {
        // Counts whole days from CalendarAPI.START and multiplies by the ticks per day. sync lets
        // the client see the new time.
        level.setDayTime((day.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        start.sync();
    }

    private static ItemStack iconStack(IElement icon) {
        // Only item icons are expected here, and any other element fails the cast.
        return ((IElementHelper.ItemElement) icon).stack();
    }

    /** Jade's name line for the block there. */
    private String name(BlockPos pos) {
        // The block's own name, which is the first Jade line for stock blocks.
        return level.getBlockState(pos).getBlock().getName().getString();
    }

    /** A plugin for a mod that is not loaded: Jade skips it, so its line never shows. */
    @WailaPlugin("no_such_mod")
    static final class AbsentModPlugin implements IWailaPlugin {
        @Override
        public void registerClient(IWailaClientRegistration registration) {
            registration.registerBlockComponent(new IBlockComponentProvider() {
                @Override
                public void appendTooltip(ITooltip tooltip, BlockAccessor accessor,
                                          IPluginConfig config) {
                    tooltip.add(Component.literal("absent"));
                }

                @Override
                public ResourceLocation getUid() {
                    return ResourceLocation.fromNamespaceAndPath("no_such_mod", "absent");
                }
            }, Block.class);
        }
    }

    @Test
    void f1JadeTooltipsForDisplaysSlabStandsAndStockBlocks() {
        // A sealed display, then opened by a click: the state line follows the server data.
        BlockPos display = place(600, 10, BoosterBoxItem.stack("base1", Variant.UNLIMITED, 42L, null));
        Start.Look sealed = start.look(display);
        assertTrue(sealed.lines().get(0).startsWith("tcgpacks.jade.display["), sealed.lines().toString());
        assertEquals(List.of("tcgpacks.jade.sealed[36]"), sealed.lines().subList(1, sealed.lines().size()));
        // The icon's box must be the very same CardSet object as base1, which is why the check
        // uses ==.
        assertTrue(BoosterBoxItem.setOf(iconStack(sealed.icon())) == CardSets.get("base1"));
        // After two empty-handed clicks, the display reads as opened with 35 of its 36 left.
        click(display, ItemStack.EMPTY);
        click(display, ItemStack.EMPTY);
        assertEquals("tcgpacks.jade.open_left[35, 36]", start.look(display).lines().get(1));

        // A slab stand: its title, the owner by name and that it is not for sale.
        Slab slab = new Slab(new CardRef("base1", 4, "unlimited"), 18, 18, 18, 18, 18, false, 6_000_004L,
                Grader.ID, 12_000L);
        BlockPos stand = place(603, 10, GradedCardItem.stack(slab));
        Start.Look standSeen = start.look(stand);
        assertTrue(standSeen.lines().get(0).startsWith("tcgpacks.slab_stand.title["), standSeen.lines().toString());
        assertEquals(List.of("tcgpacks.jade.owner[Dev]", "tcgpacks.jade.not_for_sale"), standSeen.lines().subList(1, 3));
        // The icon stack carries the slab component, equal to the slab that was placed.
        assertEquals(slab, iconStack(standSeen.icon()).get(com.obnerel.tcgpacks.registry.ModComponents.SLAB.get()));

        // Each stock block, stocked by the player's clicks, counts its goods by kind, most first.
        BlockPos shelf = place(606, 10, new ItemStack(ModBlocks.SHELF_ITEM.get()));
        click(shelf, pack("sv8", 1L, 2));
        click(shelf, pack("base1", 2L, 3));
        String base1 = Product.of(pack("base1", 2L, 1)).name().getString();
        String sv8 = Product.of(pack("sv8", 1L, 1)).name().getString();
        // Header: 5 goods in 2 kinds. Then base1's 3 before sv8's 2, most first, even though sv8
        // was stocked first.
        assertEquals(List.of(name(shelf), "tcgpacks.jade.goods[5, 2]", "tcgpacks.jade.goods_line[3, " + base1 + "]",
                "tcgpacks.jade.goods_line[2, " + sv8 + "]"), start.look(shelf).lines());

        BlockPos sealedShelf = place(609, 10, new ItemStack(ModBlocks.SEALED_SHELF_ITEM.get()));
        click(sealedShelf, BoosterBoxItem.stack("sv8", Variant.UNLIMITED, 9L, null));
        // A single good uses the goods_one line rather than the counted header.
        assertEquals("tcgpacks.jade.goods_one[1]", start.look(sealedShelf).lines().get(1));

        BlockPos showcase = place(614, 10, new ItemStack(ModBlocks.SHOWCASE_ITEM.get()));
        assertEquals(List.of(name(showcase), "tcgpacks.jade.goods_empty"), start.look(showcase).lines(),
                "empty says so");
        click(showcase, card(2, 1));
        String tidalon = Product.ofCard(card(2, 1)).name().getString();
        assertEquals(List.of(name(showcase), "tcgpacks.jade.goods_one[1]",
                "tcgpacks.jade.goods_line[1, " + tidalon + "]"), start.look(showcase).lines());

        // Plain stone: no provider answers (the absent mod's plugin was skipped), only the block's name shows.
        Start.Look stone = start.look(display.below());
        assertEquals(new Start.Look(List.of("block.minecraft.stone"), null), stone);
    }

    @Test
    void jadeStockLinesShowFourKindsThenHowManyMoreAndReadUnknownPrintsAsUnlimited() {
        BlockPos showcase = place(617, 10, new ItemStack(ModBlocks.SHOWCASE_ITEM.get()));
        int[] numbers = {2, 4, 20, 24, 26, 44};
        // The n-th number gets n copies, for a total of 1 + 2 + … + 6 = 21 over 6 kinds.
        for (int n = 1; n <= 6; n++) click(showcase, card(numbers[n - 1], n));
        List<String> lines = start.look(showcase).lines();
        assertEquals("tcgpacks.jade.goods[21, 6]", lines.get(1));
        assertTrue(lines.get(2).startsWith("tcgpacks.jade.goods_line[6, "), "most plentiful first: " + lines);
        // The name, the header, SHOWN kind lines and one line counting the rest.
        assertEquals(1 + 1 + JadeInfo.SHOWN + 1, lines.size());
        // Six kinds minus the four shown leaves 2 more.
        assertEquals("tcgpacks.jade.goods_more[2]", lines.get(lines.size() - 1));

        // Data written by another version: an unknown print reads as unlimited rather than failing.
        CompoundTag data = new CompoundTag();
        // Builds the block data by hand, with TcgTotal and a TcgGoods list whose print name is
        // unknown.
        data.putInt("TcgTotal", 1);
        CompoundTag g = new CompoundTag();
        g.putString("Set", "base1");
        g.putString("Variant", "no_such_print");
        g.putString("Sealed", "");
        g.putInt("Count", 1);
        net.minecraft.nbt.ListTag goods = new net.minecraft.nbt.ListTag();
        goods.add(g);
        data.put("TcgGoods", goods);
        String unlimited = new Product("base1", Variant.UNLIMITED).name().getString();
        assertEquals("tcgpacks.jade.goods_line[1, " + unlimited + "]", JadeInfo.stockLines(data).get(1).getString());
        // With the total at 0, the empty line alone shows even though the goods list still has an
        // entry, so the total decides.
        data.putInt("TcgTotal", 0);
        assertEquals(List.of("tcgpacks.jade.goods_empty"),
                JadeInfo.stockLines(data).stream().map(Component::getString).toList());
        // The display's other states: emptied, and sealed with its capacity.
        assertEquals("tcgpacks.jade.open_empty", JadeInfo.displayState(false, 0, 36).getString());
        assertEquals("tcgpacks.jade.sealed[24]", JadeInfo.displayState(true, 0, 24).getString());
    }

    @Test
    void f2TycoonRetailBridgeRegistersGoodsFixturesAndStorages() {
        // The tycoonretail mod counts as loaded here, and the bridge has registered itself with
        // it.
        assertTrue(RetailStoreBridge.available() && RetailStoreBridge.registered());
        // A fixed day, so market prices are defined.
        setDay(LocalDate.of(2000, 3, 1));
        ItemStack pack = pack("base1", 7L, 1);
        RetailAPI.Goods goods = RetailAPI.goods(pack);
        assertEquals(RetailStoreBridge.GOODS, goods.provider());
        // The goods key decodes back to the same Product as the pack.
        assertEquals(Product.of(pack), RetailStoreBridge.product(goods.key()));
        long price = RetailAPI.price(level, goods);
        assertTrue(price > 0 && price == Product.of(pack).market(level), "price " + price);
        RetailAPI.GoodsProvider provider = RetailAPI.provider(RetailStoreBridge.GOODS);
        assertEquals(Product.of(pack).name().getString(), provider.name(goods.key()).getString());
        assertEquals("cards", provider.category());
        RetailAPI.Goods tidalon = RetailAPI.goods(card(2, 1));
        assertEquals(Product.ofCard(card(2, 1)).market(level), RetailAPI.price(level, tidalon));
        assertNull(RetailAPI.goods(new ItemStack(Items.DIRT)), "not ours");

        // A shelf as a sales place: its goods, a sale, restocking, its owner.
        BlockPos at = place(620, 10, new ItemStack(ModBlocks.SHELF_ITEM.get()));
        // Three base1 packs and two sv8 packs on the shelf make the 5 goods counted below.
        click(at, pack("base1", 7L, 3));
        click(at, pack("sv8", 8L, 2));
        BlockEntity shelf = level.getBlockEntity(at);
        RetailAPI.Fixture fixture = RetailAPI.fixture(shelf);
        assertEquals("booster_shelf", fixture.kind());
        assertFalse(fixture.locked(shelf));
        assertEquals(player.getUUID(), fixture.owner(shelf));
        assertEquals(5, fixture.goods(shelf).stream().mapToInt(ItemStack::getCount).sum());
        // take returns a pack of the same product and leaves 4. put then returns it to the shelf.
        ItemStack sold = fixture.take(shelf, pack);
        assertEquals(Product.of(pack), Product.of(sold));
        assertEquals(4, fixture.goods(shelf).stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(fixture.put(shelf, sold));
        assertTrue(fixture.take(shelf, new ItemStack(Items.DIRT)).isEmpty() && !fixture.put(shelf,
                new ItemStack(Items.DIRT)), "dirt is neither sold nor stocked");

        // A card box as a stock room: the cards themselves, taken out by count.
        BlockPos box = place(623, 10, new ItemStack(ModBlocks.CARD_BOX_ITEM.get()));
        // Five of card 2 and two of card 4 give two stored stacks.
        click(box, card(2, 5));
        click(box, card(4, 2));
        BlockEntity boxBe = level.getBlockEntity(box);
        RetailAPI.Storage storage = RetailAPI.storage(boxBe);
        assertEquals(player.getUUID(), storage.owner(boxBe));
        List<ItemStack> stored = storage.goods(boxBe);
        assertEquals(2, stored.size());
        // Taking 3 of card 2 leaves 2 + 2 = 4.
        ItemStack three = storage.take(boxBe, card(2, 1), 3);
        assertEquals(3, three.getCount());
        assertEquals(CardItem.cardOf(card(2, 1)), CardItem.cardOf(three));
        assertEquals(4, storage.goods(boxBe).stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(storage.take(boxBe, card(2, 1), 0).isEmpty(), "nothing asked, nothing taken");
        assertNull(RetailAPI.fixture(level.getBlockEntity(box)), "a card box is no sales place");
    }

    @Test
    void retailKeysRoundTripAndRejectWhatIsNotOurs() {
        Product graded = new Product("base1", Variant.FIRST_EDITION, "", 4, false, "psa9");
        // Keys round-trip a graded card and a sealed display.
        assertEquals(graded, RetailStoreBridge.product(RetailStoreBridge.key(graded)));
        Product display = Product.display("sv8", Variant.UNLIMITED);
        assertEquals(display, RetailStoreBridge.product(RetailStoreBridge.key(display)));
        assertNull(RetailStoreBridge.product("base1~unlimited~~x~0~"), "a card number that is no number");
        assertNull(RetailStoreBridge.product("base1~unlimited"), "too few parts");
        assertNull(RetailStoreBridge.key(new ItemStack(Items.DIRT)));
        // Without Tycoon Retail the bridge does nothing and says it is not registered.
        ModList.get().setLoaded("tycoonretail", false);
        assertFalse(RetailStoreBridge.available() || RetailStoreBridge.registered());
    }

    /** Street Trade's scale block, as that mod registers it (the test supplies the other mod's block). */
    private static Block scale() {
        // Registers a plain block under the scale id only once, so later calls reuse the same
        // block.
        if (!BuiltInRegistries.BLOCK.containsKey(SCALE)) {
            Registry.register(BuiltInRegistries.BLOCK, SCALE, new Block(BlockBehaviour.Properties.of()));
        }
        return BuiltInRegistries.BLOCK.get(SCALE);
    }

    /** Street Trade loaded or not, as from the game's start: the scale reads ModList once, on first use. */
    private static void streetTrade(boolean loaded) throws ReflectiveOperationException {
        ModList.get().setLoaded("streettrade", loaded);
        // Clears the private static present field to null, so the scale reads ModList again on its
        // next use.
        Field present = StreetTradeScale.class.getDeclaredField("present");
        present.setAccessible(true);
        present.set(null, null);
    }

    private List<String> chat() {
        return start.client.gui.getChat().messages().stream().map(Component::getString).toList();
    }

    @Test
    void f3StreetTradeScaleWeighsABoosterPack() throws ReflectiveOperationException {
        BlockPos at = new BlockPos(630, 64, 10);
        level.setBlockAndUpdate(at, scale().defaultBlockState());
        player.moveTo(630.5, 64, 12.5, 180f, 0f);
        // Each seed gives its own reading, and the three cases are independent, so the map's
        // iteration order does not matter.
        for (var seed : Map.of(1L, "21.1, tcgpacks.scale.unsure", 2L, "20.9, tcgpacks.scale.light",
                4L, "21.3, tcgpacks.scale.heavy").entrySet()) {
            int before = chat().size();
            hold(pack("base1", seed.getKey(), 2));
            // Each weighing adds exactly one chat line and leaves the pair of packs in hand.
            assertEquals(InteractionResult.SUCCESS, start.useItemOn(at, Direction.UP));
            assertEquals(List.of("tcgpacks.scale.reading[" + seed.getValue() + "]"),
                    chat().subList(before, chat().size()));
            assertEquals(2, player.getMainHandItem().getCount(), "weighing keeps the pack");
        }

        // A set without a pack weight says so rather than printing a number.
        int before = chat().size();
        hold(pack("sv8", 3L, 1));
        start.useItemOn(at, Direction.UP);
        // sv8 has no pack weight, so the scale says so instead of printing a number.
        assertEquals(List.of("tcgpacks.scale.unweighable"), chat().subList(before, chat().size()));

        // On any other block the pack is no matter of the scale.
        hold(pack("base1", 1L, 1));
        before = chat().size();
        // Used on the block below the scale, the pack produces no chat line at all.
        start.useItemOn(at.below(), Direction.UP);
        assertEquals(before, chat().size());
        // Without Street Trade the scale block gets no reading.
        streetTrade(false);
        before = chat().size();
        hold(pack("base1", 1L, 1));
        start.useItemOn(new BlockPos(630, 64, 10), Direction.UP);
        assertEquals(before, chat().size());
    }

    @Test
    void scaleWeightIsAPureFunctionWithinTheClampedScatter() {
        CardSet.Weight w = CardSets.get("base1").weight();
        // Seed 1's scatter falls past the clamp.
        double plain = StreetTradeScale.grams(w, false, 1);
        // The same weight, holo flag and seed give the same grams.
        assertEquals(plain, StreetTradeScale.grams(w, false, 1));
        // A holo adds exactly holoExtra on top of the plain weight, within a tolerance of 1e-9.
        assertEquals(w.holoExtra(), StreetTradeScale.grams(w, true, 1) - plain, 1e-9);
        // With seed 1 the scatter is clamped, so the reading stays within 2.5 spreads of the set's
        // grams.
        assertTrue(Math.abs(plain - w.grams()) <= 2.5 * w.spread() + 1e-9, "clamped: " + plain);
        assertTrue(w.telling());
        assertFalse(new CardSet.Weight(20, 0, 0.1).telling(), "no holo extra: the reading tells nothing");
    }
}
