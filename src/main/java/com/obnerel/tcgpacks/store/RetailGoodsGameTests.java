package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.compat.RetailStoreBridge;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.retail.RetailAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * What a store sells beyond its own wares. The API is generic, so it is used the way every
 * shop plugin would use it: a goods provider is registered, an item is sold from a cabinet,
 * and the cabinet neither knows nor needs to know what the item is.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class RetailGoodsGameTests {

    /**
     * Each test has its own id, so one test's unregister never removes another test's provider.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "test_goods");
    private static final ResourceLocation SHOP_ID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "test_goods_shop");
    private static final ResourceLocation PATRON_ID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "test_goods_patron");

    private static final long WATCH = 4_000L;
    /** The market of the dear piece a patron comes for. */
    private static final long TROPHY = 150_000_000L;

    private RetailGoodsGameTests() {
    }

    /**
     * A test economy: the given item is a watch; with a clock as the watch, a compass is a
     * trophy. A named item is refused.
     */
    private static final class TestGoods implements RetailAPI.GoodsProvider {
        final Item watch;
        long basis;
        /**
         * A value of -1 means no sale has been reported yet. The shop test compares it with the
         * price paid.
         */
        long soldFor = -1L;

        TestGoods(Item watch) {
            this.watch = watch;
        }

        @Override
        @Nullable
        public String key(ItemStack stack) {
            // The name is checked before the item, so a named clock is refused even though it is
            // the watch.
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                return null;
            }
            // A compass is goods only when a clock is the watch. With a spyglass or a recovery
            // compass registered, a compass is nobody's.
            return stack.is(watch) ? "watch"
                    : stack.is(Items.COMPASS) && watch == Items.CLOCK ? "trophy" : null;
        }

        @Override
        public long price(Level level, String key) {
            // With a recovery compass as the watch, the watch itself carries the trophy market, so
            // the patron test has one dear piece without needing a second item.
            return "watch".equals(key) ? (watch == Items.RECOVERY_COMPASS ? TROPHY : WATCH)
                    : "trophy".equals(key) ? TROPHY : -1L;
        }

        @Override
        public Component name(String key) {
            return Component.literal("Test " + key);
        }

        @Override
        public String category() {
            return "watches";
        }

        @Override
        public long sold(MinecraftServer server, AccountId account, ItemStack stack, long paid) {
            soldFor = paid;
            return basis;
        }
    }

    private static TestGoods register(ResourceLocation id, Item watch) {
        TestGoods goods = new TestGoods(watch);
        RetailAPI.register(id, goods);
        return goods;
    }

    private static GlassCabinetBlockEntity place(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ModBlocks.GLASS_CABINET.get().defaultBlockState()
                .setValue(GlassCabinetBlock.FACING, Direction.WEST));
        GlassCabinetBlockEntity cabinet = (GlassCabinetBlockEntity) helper.getBlockEntity(pos);
        StoreGameTests.check(cabinet != null, "no glass cabinet block entity");
        return cabinet;
    }

    @GameTest(template = "gametest_platform")
    public static void foreignGoodsAreAKind(GameTestHelper helper) {
        register(ID, Items.CLOCK);
        try {
            ServerLevel level = helper.getLevel();

            Product watch = Product.ofExt(new ItemStack(Items.CLOCK));
            StoreGameTests.check(watch != null && watch.isExt() && watch.isSingle()
                    && !watch.isCard() && !watch.isSealed(), "kind " + watch);
            // A stack of three is the same kind as one.
            StoreGameTests.check(watch.equals(GlassCabinetBlockEntity.kind(new ItemStack(Items.CLOCK, 3))),
                    "cabinet knows it");

            // What is nobody's goods is nobody's goods.
            StoreGameTests.check(Product.ofExt(new ItemStack(Items.DIRT)) == null
                    && !GlassCabinetBlockEntity.isGoods(new ItemStack(Items.DIRT)), "dirt is no goods");

            // What the provider refuses is not for sale either - a named watch is somebody's.
            ItemStack named = new ItemStack(Items.CLOCK);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("fake"));
            StoreGameTests.check(!GlassCabinetBlockEntity.isGoods(named), "what the provider refuses is not for sale");

            // The provider gives the piece its market and its name.
            StoreGameTests.check(watch.exists() && watch.market(level) == WATCH, "market " + watch.market(level));
            StoreGameTests.check("Test watch".equals(watch.name().getString()), "name " + watch.name().getString());
            StoreGameTests.check(watch.equals(Product.load(watch.save())), "saved and loaded");

            // TCG goods keep their saved form.
            CompoundTag booster = new Product("base1", Variant.UNLIMITED).save();
            // Products that are not foreign keep no Ext entry, so their saved form is unchanged.
            StoreGameTests.check(!booster.contains("Ext"), "TCG goods are saved as before: " + booster);

            // The markup applies to foreign goods, and there is no cap on their price.
            Product trophy = Product.ofExt(new ItemStack(Items.COMPASS));
            StorePrices prices = new StorePrices();
            // 4_000 + 10 % = 4_400, in integer arithmetic.
            StoreGameTests.check(prices.price(level, watch, 10) == WATCH * 110 / 100,
                    "watch + 10 %: " + prices.price(level, watch, 10));
            StoreGameTests.check(prices.price(level, trophy, 0) == TROPHY, "no cap: " + prices.price(level, trophy, 0));

            // A staff price for foreign goods writes no line.
            prices.set(watch, 5L);
            // The set call is accepted but leaves no entry, and the saved list stays empty.
            StoreGameTests.check(!prices.has(watch) && prices.save().isEmpty(), "no line in the price list");

            // The provider leaves with its registration and the piece with it.
            RetailAPI.unregister(ID);
            // An unregistered piece has a negative market, as price() does for an unknown key.
            StoreGameTests.check(!watch.exists() && watch.market(level) < 0, "gone with its provider");
            StoreGameTests.check(GlassCabinetBlockEntity.kind(new ItemStack(Items.CLOCK)) == null,
                    "nobody knows a clock now");
        } finally {
            // On the passing path this runs after the unregister above, so unregistering an id
            // that is already gone must be accepted.
            RetailAPI.unregister(ID);
        }
        helper.succeed();
    }

    /**
     * The whole business: a customer browses the store, takes a watch out of a cabinet,
     * and pays the market plus the margin - into the store's account.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 1200)
    public static void customerBuysAWatchFromTheCabinet(GameTestHelper helper) {
        TestGoods goods = register(SHOP_ID, Items.SPYGLASS);
        // The value is returned from sold(). This test only checks what was paid.
        goods.basis = 30_000L;
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();

        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GlassCabinetBlockEntity cabinet = place(helper, StoreGameTests.SHELF);
        cabinet.setOwner(owner.getUUID());
        // insert() returns how many were taken in. Both spyglasses must fit.
        StoreGameTests.check(cabinet.insert(new ItemStack(Items.SPYGLASS, 2)) == 2, "two watches into the cabinet");
        Product kind = Product.ofExt(new ItemStack(Items.SPYGLASS));

        // A markup of -75 % sells at a quarter of the market.
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        sign.setMarkupPercent(-75);
        // 4_000 at -75 % is 4_000 x 0.25 = 1_000.
        long price = StorePrices.extPrice(WATCH, -75);
        StoreGameTests.check(price == 1_000L && sign.price(kind) == price
                && cabinet.priceIn(sign, kind) == price, "market x 0.25: " + sign.price(kind));

        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());

        CitizenEntity customer = Customer.spawn(level,
                helper.absolutePos(StoreGameTests.OUTSIDE), helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(customer != null, "customer role missing");
        Customer.setCollector(customer, true);
        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        // The balance is read before the customer spawns, so the only change afterwards is this
        // sale.
        long before = MoneyAPI.balance(level.getServer(), sign.account());

        // succeedWhen runs this block every tick until it throws nothing. The flag makes sure the
        // sale is served only once, and later ticks only check the balance again.
        boolean[] served = {false};
        helper.succeedWhen(() -> {
            try {
                RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
                if (!served[0]) {
                    if (!"queue".equals(Customer.state(customer))
                            || !Customer.readyToPay(level, customer, register)) {
                        throw new GameTestAssertException(
                                "waiting for the customer at the register, state "
                                        + Customer.state(customer) + " at " + customer.blockPosition());
                    }

                    Checkout.Bill bill = Checkout.bill(level, customer);
                    StoreGameTests.check(bill.items().size() == 1
                            && bill.items().get(0).stack().is(Items.SPYGLASS), "the watch from the cabinet: "
                            + bill.items());
                    // At billing the watch has already left the cabinet, so one of the two is
                    // left.
                    StoreGameTests.check(bill.total() == price && cabinet.count() == 1,
                            "market x (1 + X %), out of the cabinet: " + bill.total());

                    register.serve(cashier);
                    served[0] = true;
                }
                StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account())
                        == before + price, "paid into the account");
                StoreGameTests.check(goods.soldFor == price, "the provider heard of the sale: " + goods.soldFor);
                customer.discard();
            } finally {
                // The provider is unregistered only after the sale. While the lambda is still
                // waiting and throwing, later ticks need the provider in place to bill the watch.
                if (served[0]) {
                    RetailAPI.unregister(SHOP_ID);
                }
            }
        });
    }

    /**
     * A patron comes for the one dear piece, pays its price, and the sale is taken from the
     * store's patron credit.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 1200)
    public static void patronBuysTheDearPiece(GameTestHelper helper) {
        register(PATRON_ID, Items.RECOVERY_COMPASS);
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();

        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GlassCabinetBlockEntity cabinet = place(helper, StoreGameTests.SHELF);
        cabinet.setOwner(owner.getUUID());
        StoreGameTests.check(cabinet.insert(new ItemStack(Items.RECOVERY_COMPASS)) == 1, "the trophy into the cabinet");
        Product kind = Product.ofExt(new ItemStack(Items.RECOVERY_COMPASS));

        // No cap: the margin goes on top of the full market.
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        sign.setMarkupPercent(10);
        // 150_000_000 + 10 % = 165_000_000. No cap cuts this down.
        long price = StorePrices.extPrice(TROPHY, 10);
        StoreGameTests.check(price == 165_000_000L && sign.price(kind) == price,
                "market + 10 %, no cap: " + sign.price(kind));
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());

        BlockPos outside = helper.absolutePos(StoreGameTests.OUTSIDE);
        BlockPos shop = helper.absolutePos(StoreGameTests.SIGN);

        // What it takes for a patron to come at all: stars, and a credit to spend.
        sign.setRating(0);
        // A store with no stars gets no patron, whatever its credit.
        StoreGameTests.check(Patron.spawn(level, outside, shop, sign) == null, "a patron for a store without stars");
        sign.setRating(3);
        // A credit of 164_999_999 is one short of the price, so no target and no spawn.
        sign.setPatronCredit(level, price - 1L);
        StoreGameTests.check(Patron.targets(level, sign).isEmpty()
                && Patron.spawn(level, outside, shop, sign) == null, "a patron beyond the credit");
        sign.setPatronCredit(level, 200_000_000L);

        // A margin set too high drives her off.
        sign.setMarkupPercent(40);
        StoreGameTests.check(Patron.targets(level, sign).isEmpty(), "a patron for an overpriced piece");
        sign.setMarkupPercent(10);
        StoreGameTests.check(Patron.targets(level, sign).size() == 1,
                "the trophy is a patron's piece: " + Patron.targets(level, sign));

        CitizenEntity patron = Patron.spawn(level, outside, shop, sign);
        StoreGameTests.check(patron != null && Customer.isPatron(patron)
                && Customer.budget(patron) == price, "the patron with the price in her purse");
        // Only one patron is out at a time. A second spawn is refused while the first is busy.
        StoreGameTests.check(sign.patronBusy(level) && Patron.spawn(level, outside, shop, sign) == null,
                "a second patron at once");

        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        long before = MoneyAPI.balance(level.getServer(), sign.account());
        boolean[] served = {false};
        helper.succeedWhen(() -> {
            try {
                RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
                if (!served[0]) {
                    if (!"queue".equals(Customer.state(patron)) || !Customer.readyToPay(level, patron, register)) {
                        throw new GameTestAssertException(
                                "waiting for the patron at the register, state "
                                        + Customer.state(patron) + " at " + patron.blockPosition());
                    }

                    Checkout.Bill bill = Checkout.bill(level, patron);
                    // The single trophy has left the cabinet before payment.
                    StoreGameTests.check(bill.items().size() == 1 && bill.total() == price
                            && cabinet.count() == 0, "the trophy at its price: " + bill.total());

                    // Rating and credit are set again just before serving, because the credit may
                    // have changed while the patron walked to the register. The check below then
                    // starts from a known 200_000_000.
                    sign.setRating(3);
                    sign.setPatronCredit(level, 200_000_000L);
                    register.serve(cashier);
                    served[0] = true;
                    StoreGameTests.check(sign.patronCredit(level) == 200_000_000L - price,
                            "credit after the sale: " + sign.patronCredit(level));
                }
                StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account())
                        == before + price, "paid into the account");
                patron.discard();
            } finally {
                if (served[0]) {
                    RetailAPI.unregister(PATRON_ID);
                }
            }
        });
    }

    /** The patron credit grows with the days and the rating, is saved, capped, and lost without stars. */
    @GameTest(template = "gametest_platform")
    public static void patronCreditGrowsWithTheDays(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setRating(4);

        // Day one: a new store starts with one day's credit, in cents, per star.
        long perDay = Math.round(Config.PATRON_DAILY_SPEND.get() * 100.0) * 4;
        StoreGameTests.check(sign.patronCredit(level) == perDay, "a new store starts with one day: "
                + sign.patronCredit(level));

        sign.spendPatronCredit(level, perDay / 2);
        StoreGameTests.check(sign.patronCredit(level) == perDay / 2, "spent half");
        // Spending ten days' worth from half a day's credit clamps the credit at zero.
        sign.spendPatronCredit(level, perDay * 10);
        StoreGameTests.check(sign.patronCredit(level) == 0, "never below zero");

        // The credit is saved with the sign.
        CompoundTag tag = sign.saveWithoutMetadata(level.registryAccess());
        StoreGameTests.check(tag.contains("PatronCredit") && tag.contains("PatronDay"),
                "saved: " + tag.getAllKeys());

        // And it does not grow without bound.
        sign.setPatronCredit(level, perDay * 1000);
        // The cap is one day's credit times the configured number of days.
        StoreGameTests.check(sign.patronCredit(level) == perDay * Config.PATRON_CREDIT_DAYS.get(),
                "capped: " + sign.patronCredit(level));

        // Without stars there is no credit.
        sign.setRating(0);
        StoreGameTests.check(sign.patronCredit(level) == 0, "no stars, no credit");
        helper.succeed();
    }

    /**
     * TCG goods for Tycoon Retail: keys turn back into the same products, and when Tycoon Retail
     * is loaded it knows the booster and prices it at its market.
     */
    @GameTest(template = "gametest_platform")
    public static void tcgGoodsForTycoonRetail(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CardData card = StoreGameTests.set().cards().get(0);
        ItemStack cardStack = CardItem.stack(card);

        // The key is the product in words that survive a reload.
        String key = RetailStoreBridge.key(cardStack);
        Product kind = Product.ofCard(cardStack);
        StoreGameTests.check(key != null && kind.equals(RetailStoreBridge.product(key)), "card key " + key);

        // A fixed seed keeps the booster the same on every run.
        ItemStack booster = BoosterPackItem.stack(StoreGameTests.set(), Variant.UNLIMITED, RandomSource.create(1));
        String boosterKey = RetailStoreBridge.key(booster);
        StoreGameTests.check(boosterKey != null && Product.of(booster).equals(RetailStoreBridge.product(boosterKey)),
                "booster key " + boosterKey);
        // The messages here describe the failure, so they state the opposite of what is checked.
        StoreGameTests.check(RetailStoreBridge.key(new ItemStack(Items.DIRT)) == null, "dirt is TCG goods");
        StoreGameTests.check(RetailStoreBridge.product("broken") == null, "a broken key is a product");

        // Tycoon Retail is optional. Without it only the bridge itself is tested.
        if (ModList.get().isLoaded("tycoonretail")) {
            // And from the counter of the other mod, the booster is a good like any other.
            com.obnerel.tycoonretail.api.RetailAPI.Goods goods
                    = com.obnerel.tycoonretail.api.RetailAPI.goods(booster);
            StoreGameTests.check(goods != null && goods.provider().equals(RetailStoreBridge.GOODS),
                    "Tycoon Retail does not know the booster");
            StoreGameTests.check(com.obnerel.tycoonretail.api.RetailAPI.price(level, goods)
                    == Product.of(booster).market(level), "another price there");
        }
        helper.succeed();
    }

    /** The showcase serves as a fixture: its cards can be listed, taken out and put back. */
    @GameTest(template = "gametest_platform")
    public static void cardFurnitureAsRetailFixture(GameTestHelper helper) {
        helper.setBlock(StoreGameTests.SHELF, ModBlocks.SHOWCASE.get().defaultBlockState());
        ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        CardData card = StoreGameTests.set().cards().get(0);
        ItemStack cards = CardItem.stack(card).copyWithCount(3);
        // A copy is inserted so that cards keeps its count for the comparison below.
        StoreGameTests.check(showcase.insert(cards.copy()) == 3, "three cards into the showcase");

        List<ItemStack> goods = RetailStoreBridge.goodsOf(showcase);
        StoreGameTests.check(goods.size() == 1 && goods.get(0).getCount() == 3, "the showcase's goods: " + goods);

        // One card out of the stack, as the card it is.
        ItemStack one = RetailStoreBridge.takeFrom(showcase, goods.get(0));
        StoreGameTests.check(one.getCount() == 1 && Product.ofCard(one).equals(Product.ofCard(cards))
                && showcase.count() == 2, "one card out: " + one);
        StoreGameTests.check(RetailStoreBridge.putInto(showcase, one) && showcase.count() == 3, "and back in");

        // Dirt is no good of this shop and changes nothing.
        StoreGameTests.check(RetailStoreBridge.takeFrom(showcase, new ItemStack(Items.DIRT)).isEmpty()
                && showcase.count() == 3, "dirt takes a card out");
        StoreGameTests.check(!RetailStoreBridge.putInto(showcase, new ItemStack(Items.DIRT)), "dirt goes into the showcase");

        if (ModList.get().isLoaded("tycoonretail")) {
            StoreGameTests.check(com.obnerel.tycoonretail.api.RetailAPI.fixture(showcase) != null,
                    "the showcase is no fixture of Tycoon Retail");
        }
        helper.succeed();
    }

    /**
     * A card box and a storage cabinet serve as storage: their stock can be listed and taken
     * out in any amount, never more than is there.
     */
    @GameTest(template = "gametest_platform")
    public static void cabinetAndCardBoxAsRetailStorage(GameTestHelper helper) {
        helper.setBlock(StoreGameTests.SHELF, ModBlocks.CARD_BOX.get().defaultBlockState());
        CardBoxBlockEntity box = (CardBoxBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        CardData card = StoreGameTests.set().cards().get(0);
        ItemStack cards = CardItem.stack(card).copyWithCount(10);
        // A copy is inserted so that cards keeps its ten for later use.
        StoreGameTests.check(box.insert(cards.copy()) == 10, "ten cards into the box");

        List<ItemStack> stored = RetailStoreBridge.storedIn(box);
        StoreGameTests.check(stored.size() == 1 && stored.get(0).getCount() == 10, "the box's cards: " + stored);

        // Four of the ten cards out.
        ItemStack four = RetailStoreBridge.takeStored(box, stored.get(0), 4);
        StoreGameTests.check(four.getCount() == 4 && box.total() == 6, "four out: " + four + ", left " + box.total());

        // Demanding more than the box holds is no crime: what is there goes.
        ItemStack rest = RetailStoreBridge.takeStored(box, stored.get(0), 50);
        // Asking for 50 when 6 are left takes the 6 and stops there.
        StoreGameTests.check(rest.getCount() == 6 && box.total() == 0, "only what is there: " + rest);
        StoreGameTests.check(RetailStoreBridge.takeStored(box, stored.get(0), 1).isEmpty(),
                "a card out of an empty box");

        // Boosters in the cabinet above it behave the same way.
        BlockPos second = StoreGameTests.SHELF.above();
        helper.setBlock(second, ModBlocks.STORAGE_CABINET.get().defaultBlockState());
        StorageCabinetBlockEntity cabinet = (StorageCabinetBlockEntity) helper.getBlockEntity(second);
        // This stack only names the kind to take. Its seed differs from the three stored boosters
        // (100 to 102), so taking works by product and not by the exact stack.
        ItemStack boosters = BoosterPackItem.stack(StoreGameTests.set(), Variant.UNLIMITED, 7L);
        for (int i = 0; i < 3; i++) {
            StoreGameTests.check(cabinet.insert(BoosterPackItem.stack(StoreGameTests.set(), Variant.UNLIMITED, 100L + i))
                    == 1, "booster " + i + " into the cabinet");
        }
        // Three boosters with different seeds are listed as one kind with a count of three.
        List<ItemStack> inCabinet = RetailStoreBridge.storedIn(cabinet);
        StoreGameTests.check(inCabinet.size() == 1 && inCabinet.get(0).getCount() == 3,
                "the cabinet's boosters: " + inCabinet);

        int taken = 0;
        // There are five tries against three boosters. The two extra tries come back empty, so
        // taken stops at three.
        for (int i = 0; i < 5; i++) {
            taken += RetailStoreBridge.takeStored(cabinet, boosters, 1).getCount();
        }
        StoreGameTests.check(taken == 3 && cabinet.total() == 0, "three boosters out, never more: " + taken);

        if (ModList.get().isLoaded("tycoonretail")) {
            try {
                StoreGameTests.check(com.obnerel.tycoonretail.api.RetailAPI.storage(box) != null
                        && com.obnerel.tycoonretail.api.RetailAPI.storage(cabinet) != null,
                        "box and cabinet are no storage of Tycoon Retail");
            } catch (LinkageError e) {
                // The loaded Tycoon Retail may lack the storage API; nothing to check then.
            }
        }

        helper.setBlock(second, Blocks.AIR.defaultBlockState());
        helper.succeed();
    }
}
