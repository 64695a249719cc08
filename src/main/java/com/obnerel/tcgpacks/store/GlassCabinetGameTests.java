/*
 * Game tests for the glass cabinet on the gametest_platform template. They cover which stacks it
 * takes, its counts, saving and dropping on break, who may manage it, and a collector customer who
 * buys a card from it at the register. place() sets a west-facing cabinet and returns its block
 * entity. The store tests build the shop around it and supply the card set, positions and check()
 * helper. The last test drives a spawned customer tick by tick until the sale is paid into the
 * shop account.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the glass cabinet: the goods it takes, who may manage it,
 * and customers buying from it at the counter.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class GlassCabinetGameTests {

    private GlassCabinetGameTests() {
    }

    private static GlassCabinetBlockEntity place(GameTestHelper helper, BlockPos pos) {
        // The block is set first so the level creates the block entity, which is then fetched and
        // cast; check() fails the test if none was created.
        helper.setBlock(pos, ModBlocks.GLASS_CABINET.get().defaultBlockState()
                .setValue(GlassCabinetBlock.FACING, Direction.WEST));
        GlassCabinetBlockEntity cabinet = (GlassCabinetBlockEntity) helper.getBlockEntity(pos);
        StoreGameTests.check(cabinet != null, "no glass cabinet block entity");
        return cabinet;
    }

    /**
     * The first test card with a market price above zero in this environment.
     */
    private static CardData pricedCard(ServerLevel level) {
        // Walks the test set's cards in order and returns the first whose UNLIMITED market price
        // is positive, so price assertions never compare against zero.
        for (CardData card : StoreGameTests.set().cards()) {
            if (Market.cardPrice(level, card, Variant.UNLIMITED) > 0) return card;
        }
        throw new GameTestAssertException("no priced card");
    }

    @GameTest(template = "gametest_platform")
    public static void takesAllGoods(GameTestHelper helper) {
        GlassCabinetBlockEntity cabinet = place(helper, StoreGameTests.SHELF);
        // One card stack of 3, one booster and one display: three distinct products and five
        // pieces, matching the next two checks.
        ItemStack card = CardItem.stack(StoreGameTests.set().cards().get(0)).copyWithCount(3);
        ItemStack pack = BoosterPackItem.stack(StoreGameTests.set(), Variant.UNLIMITED, 5L);
        ItemStack display = BoosterBoxItem.stack(StoreGameTests.set().id(), Variant.UNLIMITED, 9L, null);

        // The && chain stops at the first failed insert, so a later stack goes in only if every
        // earlier one was accepted in full.
        StoreGameTests.check(cabinet.insert(card.copy()) == 3
                        && cabinet.insert(pack.copy()) == 1
                        && cabinet.insert(display.copy()) == 1,
                "a card stack, a booster and a display go in");
        StoreGameTests.check(cabinet.products().size() == 3 && cabinet.count() == 5,
                "three kinds, five pieces: " + cabinet.products());

        // Dirt has no product kind, so insert moves nothing and accepts refuses it.
        StoreGameTests.check(cabinet.insert(new ItemStack(Items.DIRT)) == 0
                        && !cabinet.accepts(new ItemStack(Items.DIRT)),
                "no dirt");

        // Hoppers and pipes bounce off: the cabinet has no item capability.
        StoreGameTests.check(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(StoreGameTests.SHELF), Direction.DOWN) == null,
                "no hopper or pipe reaches in");

        // Taking out.
        Product kind = Product.ofCard(card);
        // Three cards minus the one taken leaves 2 of that kind and 4 pieces in all, the count the
        // save, load and drop checks then expect.
        StoreGameTests.check(cabinet.takeOne(kind).getCount() == 1 && cabinet.count(kind) == 2,
                "one card taken");

        // Storage: the goods survive a save.
        CompoundTag tag = cabinet.saveWithFullMetadata(helper.getLevel().registryAccess());
        // A second cabinet one block east serves as the load target, so the original stays in
        // place to be broken afterwards.
        GlassCabinetBlockEntity again = place(helper, StoreGameTests.SHELF.east());
        // Loading must give the same piece count and the same product list in the same order,
        // since List.equals compares by position.
        again.loadWithComponents(tag, helper.getLevel().registryAccess());
        StoreGameTests.check(again.count() == 4 && again.products().equals(cabinet.products()),
                "saved and loaded");
        // Breaking the cabinet hands the goods back and drops the cabinet.
        helper.getLevel().destroyBlock(helper.absolutePos(StoreGameTests.SHELF), true);
        // Every item entity within two blocks of the broken cabinet is collected and then
        // discarded so it does not linger in the test area.
        List<ItemStack> drops = new ArrayList<>();
        for (ItemEntity e : helper.getLevel()
                .getEntitiesOfClass(ItemEntity.class,
                        new AABB(helper.absolutePos(StoreGameTests.SHELF)).inflate(2.0))) {
            drops.add(e.getItem());
            e.discard();
        }
        // Everything but the cabinet item must add up to the 4 goods left inside, and the cabinet
        // item itself must be among the drops.
        StoreGameTests.check(drops.stream().filter(s -> !s.is(ModBlocks.GLASS_CABINET_ITEM.get()))
                        .mapToInt(ItemStack::getCount).sum() == 4
                        && drops.stream().anyMatch(s -> s.is(ModBlocks.GLASS_CABINET_ITEM.get())),
                "broken, the goods and the cabinet drop: " + drops);
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void onlyTheOwner(GameTestHelper helper) {
        GlassCabinetBlockEntity cabinet = place(helper, StoreGameTests.SHELF);
        // The owner is set by UUID, so mayManage is tested on UUIDs and not on player objects.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        cabinet.setOwner(owner.getUUID());
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        // The stranger gets a fresh random UUID so it cannot match the owner's.
        stranger.setUUID(UUID.randomUUID());
        StoreGameTests.check(cabinet.mayManage(owner) && !cabinet.mayManage(stranger),
                "owner yes, stranger no");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void askedForAtTheCounter(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        GlassCabinetBlockEntity cabinet = place(helper, StoreGameTests.SHELF);
        // Two copies of a priced card give the cabinet something a customer could ask about.
        cabinet.insert(CardItem.stack(pricedCard(level)).copyWithCount(2));

        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // scanNow() must succeed, and its shelf list must include the cabinet's absolute position.
        StoreGameTests.check(sign.scanNow().ok() && sign.scan().shelves()
                        .contains(helper.absolutePos(StoreGameTests.SHELF)),
                "the scan finds the cabinet");
        // The spot a customer stands at for the cabinet must be the seller spot at the register,
        // so buying from the cabinet happens at the counter.
        BlockPos spot = sign.scan().shelfSpot(level, helper.absolutePos(StoreGameTests.SHELF));
        StoreGameTests.check(spot != null
                        && spot.equals(sign.scan().sellerSpot(level, helper.absolutePos(StoreGameTests.REGISTER))),
                "she asks beside the register: " + spot);

        // Ordinary customers don't ask for the cabinet; collectors do.
        CompoundTag d = new CompoundTag();
        // An empty tag stands for an ordinary customer; a Collector flag or the RICH kind id is
        // each enough to make asksAtCabinet true.
        StoreGameTests.check(!Customer.asksAtCabinet(d), "an ordinary customer does not ask");
        d.putBoolean("Collector", true);
        StoreGameTests.check(Customer.asksAtCabinet(d), "a collector does");
        // Rich customers ask there too.
        CompoundTag rich = new CompoundTag();
        rich.putString("Kind", Shopper.Kind.RICH.id);
        StoreGameTests.check(Customer.asksAtCabinet(rich), "a rich customer does");
        helper.succeed();
    }

    /**
     * A collector buys a card out of the cabinet at the register and pays the
     * markup-priced total into the shop account.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void collectorBuysFromTheCabinet(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        GlassCabinetBlockEntity cabinet = place(helper, StoreGameTests.SHELF);
        cabinet.setOwner(owner.getUUID());
        CardData card = pricedCard(level);
        // Three copies go in so the bill check can expect exactly 2 left once one has been picked
        // for the customer.
        cabinet.insert(CardItem.stack(card).copyWithCount(3));

        Product kind = Product.card(card, Variant.UNLIMITED);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // A markup of -75 percent; the expected price is computed on its own through StorePrices
        // and must match what the sign quotes.
        sign.setMarkupPercent(-75);
        // Market x 0.25 - whatever the market rate of the card is.
        long price = StorePrices.cardPrice(Market.cardPrice(level, card, Variant.UNLIMITED), -75);
        StoreGameTests.check(price > 0 && sign.price(kind) == price,
                "market x 0.25: " + sign.price(kind));
        // toggle opens the store; trading() must hold before a customer is spawned, and the
        // failure message shows the scan status.
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());

        CitizenEntity customer = Customer.spawn(level,
                helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(customer != null, "customer role missing");
        Customer.setCollector(customer, true);
        // A fake server player acts as the cashier who serves at the register.
        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        // Balance before the sale, so the final check looks for exactly one price paid in.
        long before = MoneyAPI.balance(level.getServer(), sign.account());
        // A one-element array, since a lambda can only capture effectively final locals; it makes
        // sure the bill is checked and served only once.
        boolean[] served = {false};

        // succeedWhen reruns this block each tick until it runs without throwing, up to the
        // 2400-tick timeout; each throw means not yet.
        helper.succeedWhen(() -> {
            RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            if (!served[0]) {
                // Until the customer is queued and ready to pay, the block throws to wait another
                // tick, and the message records the state and position.
                if (!"queue".equals(Customer.state(customer))
                        || !Customer.readyToPay(level, customer, register)) {
                    throw new GameTestAssertException("waiting for the customer at the register, state "
                            + Customer.state(customer) + " at " + customer.blockPosition());
                }
                Checkout.Bill bill = Checkout.bill(level, customer);
                // The bill holds a single item, and that item is the cabinet's card kind.
                StoreGameTests.check(bill.items().size() == 1
                                && kind.equals(Product.ofCard(bill.items().get(0).stack())),
                        "the card from the cabinet: " + bill.items());
                // The total must equal the sign price, and the cabinet must already be down to 2,
                // so the card leaves the cabinet before payment is made.
                StoreGameTests.check(bill.total() == price && cabinet.count() == 2,
                        "market x (1 + X %), out of the cabinet: " + bill.total());
                register.serve(cashier);
                served[0] = true;
            }
            // This check runs on every later tick, including the one right after serving, until
            // the account shows exactly one payment of price.
            StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account()) == before + price,
                    "paid into the account");
            // The customer is discarded only once every check has passed, just before the test
            // succeeds.
            customer.discard();
        });
    }
}
