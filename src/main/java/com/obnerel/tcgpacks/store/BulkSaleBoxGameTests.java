package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.bulkbox.BulkBoxMenu;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlock;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlockEntity;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * {@link BulkSaleBoxGameTests} proves the sale bulk box end to end: it takes cards,
 * it is priced from its owner's inventory menu, the store counts it as one kind,
 * and a {@link Customer} walks up and buys a card at the price on the box —
 * not the store's own list.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class BulkSaleBoxGameTests {
    private BulkSaleBoxGameTests() {}

    /** Places a West-facing sale bulk box at {@code pos} and returns its block entity. */
    private static BulkSaleBoxBlockEntity place(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ModBlocks.BULK_SALE_BOX.get().defaultBlockState()
                .setValue(BulkSaleBoxBlock.FACING, Direction.WEST));
        BulkSaleBoxBlockEntity box = (BulkSaleBoxBlockEntity) helper.getBlockEntity(pos);
        StoreGameTests.check(box != null, "no sale bulk box block entity");
        return box;
    }

    /** {@code n} real cards from the gametest set that the store can price. */
    private static List<CardData> pricedCards(ServerLevel level, int n) {
        List<CardData> out = new ArrayList<>();
        for (CardData card : StoreGameTests.set().cards()) {
            // Only cards with a positive market price count; scanning goes on but adds nothing
            // once n are found, and fewer than n fails the test.
            if (out.size() < n && Market.cardPrice(level, card, Variant.UNLIMITED) > 0) {
                out.add(card);
            }
        }
        StoreGameTests.check(out.size() == n, "not enough priced cards in " + StoreGameTests.set().id());
        return out;
    }

    /**
     * The owner sets the whole box's price from the inventory panel, it never leaves
     * the shared range, and the owner — not a stranger — keeps the panel open.
     */
    @GameTest(template = "gametest_platform")
    public static void priceAndOwner(GameTestHelper helper) {
        BulkSaleBoxBlockEntity box = place(helper, StoreGameTests.SHELF);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        box.setOwner(owner.getUUID());
        // The config price is in dollars and the box in cents, e.g. 0.25 becomes 25.
        StoreGameTests.check(box.price() == Math.round(Config.BULK_SALE_PRICE.get() * 100),
                "the config's price at first: " + box.price());

        // The box's own inventory panel carries it.
        BulkBoxMenu menu = new BulkBoxMenu(1, owner.getInventory(), box, box);
        StoreGameTests.check(menu.isSale() && menu.price() == box.price(), "the menu shows the price");
        // One click of button 105 adds 100 ct, so reaching exactly 110 also depends on the
        // config's starting price; the menu and box must agree afterwards.
        StoreGameTests.check(menu.clickMenuButton(owner, 105)
                        && box.price() == menu.price() && box.price() == 110,
                "+1 $: " + box.price());
        // Five clicks of button 100 are meant to push far below zero; the price has to stop at 1
        // ct, never 0 or negative.
        for (int i = 0; i < 5; i++) menu.clickMenuButton(owner, 100);
        StoreGameTests.check(box.price() == 1, "never below 1 ct: " + box.price());
        // A million cents is clamped to 10000, the largest price a menu data slot carries.
        box.setPrice(1_000_000);
        StoreGameTests.check(box.price() == 10000L, "never above the most a data slot carries");
        // A plain bulk box menu has no price buttons to click.
        StoreGameTests.check(!new BulkBoxMenu(1, owner.getInventory(), box)
                        .clickMenuButton(owner, 100),
                "a plain bulk box menu has no price buttons");

        // One block east of the box's centre, close enough that only ownership decides stillValid.
        owner.setPos(Vec3.atCenterOf(helper.absolutePos(StoreGameTests.SHELF)).add(1.0, 0.0, 0.0));
        StoreGameTests.check(menu.stillValid(owner), "the owner keeps it open");
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        // Same spot as the owner, so distance cannot be why the stranger is refused.
        stranger.setPos(owner.position());
        StoreGameTests.check(!menu.stillValid(stranger), "a stranger does not");

        // Both survive a save and load.
        CompoundTag tag = box.saveWithFullMetadata(helper.getLevel().registryAccess());
        // Loads into a second box east of the first so the saved one stays untouched.
        BulkSaleBoxBlockEntity again = place(helper, StoreGameTests.SHELF.east());
        again.loadWithComponents(tag, helper.getLevel().registryAccess());
        // 10000 is the clamped value set above, so this also shows the clamp survives saving.
        StoreGameTests.check(again.price() == 10000L && owner.getUUID().equals(again.owner()),
                "owner and price are saved");
        helper.succeed();
    }

    /**
     * A hopper may put cards in — and never take them out — and taking one card
     * draws from the fullest slot.
     */
    @GameTest(template = "gametest_platform")
    public static void hoppersOnlyPutIn(GameTestHelper helper) {
        BulkSaleBoxBlockEntity box = place(helper, StoreGameTests.SHELF);
        ItemStack card = CardItem.stack(StoreGameTests.set().cards().get(0)).copyWithCount(3);

        StoreGameTests.check(box.canPlaceItemThroughFace(0, card, Direction.UP), "a hopper may put cards in");
        StoreGameTests.check(!box.canTakeItemThroughFace(0, card, Direction.DOWN), "and never take one out");

        // insert returns how many it accepted; all 3 must fit.
        StoreGameTests.check(box.insert(card.copy()) == 3 && box.count() == 3, "insert puts them in");
        // Slot 7 gets 10 cards against 3 in slot 0, making it the fullest; takeOne must leave 9
        // there.
        box.setItem(7, card.copyWithCount(10));
        Product kind = Product.ofCard(card);
        StoreGameTests.check(box.products().size() == 1 && box.count(kind) == 13, "one kind, 13 cards");

        // Taking one card draws from the fullest slot.
        StoreGameTests.check(box.takeOne(kind).getCount() == 1 && box.getItem(7).getCount() == 9,
                "taken from the fullest slot");
        helper.succeed();
    }

    /**
     * Cards in the box are one traffic kind in the store's rating and never appear in
     * the manager's per-card lists.
     */
    @GameTest(template = "gametest_platform")
    public static void storeCountsTheBoxAsOneKind(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        helper.setBlock(StoreGameTests.MANAGER, ModBlocks.STORE_MANAGER.get().defaultBlockState());
        ServerLevel level = helper.getLevel();
        BulkSaleBoxBlockEntity box = place(helper, StoreGameTests.SHELF);

        // 12 kinds at 2 each give the 24 cards checked below.
        for (CardData card : pricedCards(level, 12)) {
            box.insert(CardItem.stack(card).copyWithCount(2));
        }
        box.setPrice(25);

        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        StoreGameTests.check(sign.scanNow().ok(), "store scan " + sign.scan().status());
        StoreGameTests.check(sign.scan().shelves().contains(helper.absolutePos(StoreGameTests.SHELF)),
                "the scan finds the box");
        // The store's customers can stand in front of it.
        StoreGameTests.check(sign.scan().shelfSpot(level, helper.absolutePos(StoreGameTests.SHELF)) != null,
                "customers can stand in front of it");

        StoreManager.Open open = StoreManager.open(level, helper.absolutePos(StoreGameTests.MANAGER), sign);
        for (Product p : box.products()) {
            StoreGameTests.check(open.rows().stream().noneMatch(r -> r.product().equals(p)),
                    "its cards are not in the manager's list");
            StoreGameTests.check(box.priceIn(sign, p) == 25, "every card at the box price");
        }
        // Twelve different cards still count as one kind, because the whole box is one.
        StoreGameTests.check(open.traffic().kinds() == 1 && open.traffic().stock() == 24,
                "one kind, 24 cards: " + open.traffic());
        // Rating is by product KINDS: the box counts as one, like a booster kind.
        StoreGameTests.check(Math.abs(open.traffic().perMinute()
                        - StoreTraffic.perMinute(1.0, 24, open.traffic().reputation(), open.traffic().stars()))
                        < 1e-9,
                "draws like one booster kind");
        helper.succeed();
    }

    /**
     * A {@link Customer} buys one card from the box, at the box's own price: the box
     * loses the card and the store's account gains that price.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void customerBuysFromTheBox(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        BulkSaleBoxBlockEntity box = place(helper, StoreGameTests.SHELF);
        box.setOwner(owner.getUUID());
        CardData card = pricedCards(level, 1).get(0);
        box.insert(CardItem.stack(card).copyWithCount(5));
        // A quarter of the market price, floored at 1 ct so a cheap card is never free, e.g. 7 ct
        // gives 1.
        long price = Math.max(1L, Market.cardPrice(level, card, Variant.UNLIMITED) / 4);
        box.setPrice(price);
        // The store's own list would say another price — the box's wins.
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());
        Product kind = Product.ofCard(CardItem.stack(card));
        // If both prices matched, the bill could not show which one was charged.
        StoreGameTests.check(sign.price(kind) != price, "the store's list would say another price");

        CitizenEntity customer = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(customer != null, "customer role missing");
        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        // The balance is taken before any sale so the gain can be checked exactly.
        long before = MoneyAPI.balance(level.getServer(), sign.account());

        // An array because the lambda can only capture effectively final locals; it makes the
        // billing checks run once while succeedWhen keeps retrying.
        boolean[] served = {false};
        helper.succeedWhen(() -> {
            RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            if (!served[0]) {
                if (!"queue".equals(Customer.state(customer)) || !Customer.readyToPay(level, customer, register)) {
                    // Throwing makes succeedWhen try again next tick, up to the 2400-tick timeout.
                    throw new GameTestAssertException("waiting for the customer at the register, state "
                            + Customer.state(customer) + " at " + customer.blockPosition());
                }
                Checkout.Bill bill = Checkout.bill(level, customer);
                StoreGameTests.check(bill.items().size() == 1
                                && kind.equals(Product.ofCard(bill.items().get(0).stack())),
                        "one card in her hands: " + bill.items());
                // The bill charges the BOX's price.
                StoreGameTests.check(bill.total() == price, "the box price, " + bill.total() + " != " + price);
                // 5 went in, and the card is already in her hands at billing, so 4 remain before
                // payment.
                StoreGameTests.check(box.count() == 4, "the card left the box");
                register.serve(cashier);
                served[0] = true;
            }
            // Checked on every retry after serving, until the account rises by exactly the box
            // price.
            StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account()) == before + price,
                    "the box price is in the account");
            // Removes the customer once the sale is settled so she does not stay in the test area.
            customer.discard();
        });
    }
}
