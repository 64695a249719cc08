/*
 * These tests run customers, sellers, traders, a patron and hired staff through a player-built
 * store. build lays out a walled room with shelf, register and sign, seeds base1 packs and opens
 * the store with a click on the sign. Tests spawn citizens, advance ticks with tickUntil until a
 * citizen reaches a state such as "queue", "wait_owner" or "leave", then click blocks, press
 * screen buttons or hire staff. They check the player's MoneyAPI account, shelf counts, carts and
 * the sign's reputation. Every built store is recorded so cleanUp can dismiss its cashier and
 * clerk and discard citizens before restoring balance, inventory, screen and game mode.
 */
package com.obnerel.tcgpacks.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlock;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.client.ClerkScreen;
import com.obnerel.tcgpacks.store.client.HaggleScreen;
import com.obnerel.tcgpacks.store.client.RegisterScreen;
import com.obnerel.tcgpacks.store.client.TradeScreen;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import host.Start;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** E9-E16: customers, checkout, cashier, sellers, traders, patron and clerk in a store built in x 500..599. */
class CustomerJobsTest {
    /** Day time of 2000-06-01 at dawn: base1 unlimited is on the market. */
    static final long DAY = 517 * CalendarAPI.DAY_TICKS;

    /**
     * Instance fields, so each test instance boots the host and takes its player and that player's
     * server level.
     */
    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private final ServerLevel level = player.serverLevel();

    /** A one-room store as StoreGameTests.buildStore lays it out, its north-west wall corner at (x0, 64, z0). */
    record Store(BlockPos sign, BlockPos shelf, BlockPos register, BlockPos manager, BlockPos outside) {}

    /**
     * The account balance before the test, put back by cleanUp.
     */
    private long money;

    @BeforeEach
    void keep() {
        money = balance();
    }

    /** The stores this test built; their staff is sent off after it. */
    private final List<Store> built = new ArrayList<>();

    /**
     * The instanceof checks skip stores whose register or sign is gone, as in e9 where the sign is
     * broken. The citizen box spans every store corner the tests use. The container is closed only
     * when a menu other than the inventory is open.
     */
    @AfterEach
    void cleanUp() {
        for (Store s : built) {
            if (level.getBlockEntity(s.register()) instanceof RegisterBlockEntity r) Cashier.dismiss(level, r, null);
            if (level.getBlockEntity(s.sign()) instanceof ShopSignBlockEntity sign) PriceClerk.dismiss(level, sign, null);
        }
        for (CitizenEntity c : level.getEntitiesOfClass(CitizenEntity.class, new AABB(490, 50, -20, 600, 90, 100))) {
            c.discard();
        }
        setBalance(money);
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        start.client.setScreen(null);
        player.setGameMode(GameType.SURVIVAL);
        start.sync();
    }

    /** Walls, floor, roof and door with setBlock; the sign placed and opened by the player. */
    Store build(int x0, int z0, int packs) {
        // Stone floor at y 63 over x0-4..x0+12 and z0-4..z0+12, with air above it. Inside x0..x0+8
        // by z0..z0+8 the edges and y 68 become stone bricks: for x0 = 500 the walls stand at x
        // 500 and 508.
        for (int x = x0 - 4; x <= x0 + 12; x++) {
            for (int z = z0 - 4; z <= z0 + 12; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
                for (int y = 64; y <= 68; y++) {
                    boolean in = x >= x0 && x <= x0 + 8 && z >= z0 && z <= z0 + 8;
                    boolean wall = in && (x == x0 || x == x0 + 8 || z == z0 || z == z0 + 8 || y == 68);
                    level.setBlockAndUpdate(new BlockPos(x, y, z), wall ? Blocks.STONE_BRICKS.defaultBlockState()
                            : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The door sits in the middle of the north wall. Both halves are set explicitly because
        // setBlockAndUpdate places only the state it is given.
        BlockPos door = new BlockPos(x0 + 4, 64, z0);
        level.setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        level.setBlockAndUpdate(door.above(), Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        // Positions relative to the corner: sign at (x0+2, z0+6), shelf at (x0+6, z0+2), register
        // at (x0+2, z0+4), manager at (x0+6, z0+6), and outside two blocks north of the door.
        Store s = new Store(new BlockPos(x0 + 2, 64, z0 + 6), new BlockPos(x0 + 6, 64, z0 + 2),
                new BlockPos(x0 + 2, 64, z0 + 4), new BlockPos(x0 + 6, 64, z0 + 6), new BlockPos(x0 + 4, 64, z0 - 2));
        level.setBlockAndUpdate(s.shelf(), ModBlocks.SHELF.get().defaultBlockState()
                .setValue(ShelfBlock.FACING, Direction.WEST));
        level.setBlockAndUpdate(s.register(), ModBlocks.REGISTER.get().defaultBlockState()
                .setValue(RegisterBlock.FACING, Direction.EAST));
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(s.shelf());
        // Seeds 40, 41, … give each shelved pack its own seed.
        for (int i = 0; i < packs; i++) shelf.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 40L + i));
        // Creative mode lets the sign be placed from a fresh stack. The later empty-hand click on
        // the sign opens the store; e9's next click closes it and the one after reopens it.
        player.setGameMode(GameType.CREATIVE);
        player.moveTo(x0 + 4.5, 64, z0 + 5.5, 0f, 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SHOP_SIGN_ITEM.get()));
        start.useItemOn(s.sign().below(), Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        start.useItemOn(s.sign(), Direction.UP);
        built.add(s);
        return s;
    }

    ShopSignBlockEntity sign(Store s) {
        return (ShopSignBlockEntity) level.getBlockEntity(s.sign());
    }

    List<CitizenEntity> customers(Store s) {
        // Only citizens with the customer role within 40 blocks of the sign.
        return CitizenAPI.find(level, new AABB(s.sign()).inflate(40), Customer.ROLE);
    }

    /** Ticks in steps of 20 until the condition holds, at most {@code max} ticks; whether it held. */
    boolean tickUntil(BooleanSupplier condition, int max) {
        // Checks before each 20-tick step and once more at the end. max = 30 runs two steps, 40
        // ticks; max = 1200 runs sixty steps.
        for (int t = 0; t < max; t += 20) {
            if (condition.getAsBoolean()) return true;
            start.tick(20);
        }
        return condition.getAsBoolean();
    }

    /** The chat lines the client has shown. */
    String chat() {
        // The messages list is searched as one string for translation keys such as the cashier's
        // quit line.
        return start.client.gui.getChat().messages().toString();
    }

    long balance() {
        // The player's account as held on the server, which register sales, wages and hires move.
        return MoneyAPI.balance(start.server, MoneyAPI.accountOf(player));
    }

    /**
     * Withdraws or deposits the difference, so the balance ends at exactly cents; an equal balance
     * is left alone.
     */
    void setBalance(long cents) {
        long now = balance();
        if (now > cents) MoneyAPI.withdraw(start.server, MoneyAPI.accountOf(player), now - cents);
        if (now < cents) MoneyAPI.deposit(start.server, MoneyAPI.accountOf(player), cents - now);
    }

    /** Presses the first button of the open screen whose label starts with the text; the server reads it. */
    void press(String label) {
        // Matches by label prefix and presses the first match. orElseThrow fails the test if no
        // button matches.
        start.client.screen.renderables.stream().filter(r -> r instanceof Button b
                && b.getMessage().getString().startsWith(label)).map(r -> (Button) r).findFirst().orElseThrow()
                .onPress();
        start.sync();
    }

    boolean ready(CitizenEntity c, Store s) {
        // Asks Customer whether this citizen is ready to pay at this store's register.
        return Customer.readyToPay(level, c, (RegisterBlockEntity) level.getBlockEntity(s.register()));
    }

    static ItemStack pack(String set, Variant variant, long seed) {
        return BoosterPackItem.stack(CardSets.get(set), variant, seed);
    }

    @Test
    void e9CustomersComeByBusAndTheirGoodsGoBackWhenTheStoreCloses() {
        level.setDayTime(DAY + 1000);
        Store s = build(500, 84, 12);
        ShopSignBlockEntity sign = sign(s);
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(s.shelf());
        // The customer stop is placed three blocks east of the outside point, and its owner is
        // recorded as the placing player.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.CUSTOMER_SPAWN_ITEM.get()));
        BlockPos stop = s.outside().offset(3, 0, 0);
        start.useItemOn(stop.below(), Direction.UP);
        assertEquals(player.getUUID(), ((CustomerSpawnBlockEntity) level.getBlockEntity(stop)).owner());

        // Closed: the stop says so and nobody comes.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The click closes the store that build opened, so a click on the stop reports it closed
        // and 2400 ticks bring nobody.
        start.useItemOn(s.sign(), Direction.UP);
        start.useItemOn(stop, Direction.UP);
        assertTrue(start.client.gui.overlayMessage().getString().contains("tcgpacks.store.stop.closed"));
        start.tick(2400);
        assertTrue(customers(s).isEmpty());

        // Open by day: customers come, of the kinds a store without the stars unlocks; they take goods and queue.
        start.useItemOn(s.sign(), Direction.UP);
        // The rating is below the wealthy threshold, so no customer kind may be a big one.
        assertTrue(sign.rating() < Config.RATING_WEALTHY_STARS.get());
        CitizenEntity[] buyer = new CitizenEntity[1];
        // Day time is reset at every check so the store stays in daytime through up to 30000
        // ticks. A queued customer holding goods is kept as buyer.
        assertTrue(tickUntil(() -> {
            level.setDayTime(DAY + 1000);
            for (CitizenEntity c : customers(s)) {
                assertFalse(Customer.kind(c).big());
                if (Customer.state(c).equals("queue") && !Customer.cart(level, c).isEmpty()) buyer[0] = c;
            }
            return buyer[0] != null;
        }, 30000));
        // Twelve packs were seeded: those left on the shelf plus those in carts must still total
        // 12.
        int carried = 0;
        for (CitizenEntity c : customers(s)) {
            for (Customer.CartItem item : Customer.cart(level, c)) carried += item.stack().getCount();
        }
        assertEquals(12, shelf.count() + carried);

        // The store closes on them for good (the sign is broken): every cart goes back on the shelf.
        start.breakBlock(s.sign());
        start.tick(20);
        assertEquals(12, shelf.count());
        assertTrue(Customer.cart(level, buyer[0]).isEmpty());
        assertEquals("leave", Customer.state(buyer[0]));
    }

    @Test
    void e10CheckoutAtTheRegisterMovesTheMoneyIn() {
        level.setDayTime(DAY + 1000);
        Store s = build(500, 0, 6);
        ShopSignBlockEntity sign = sign(s);
        Product product = new Product("base1", Variant.UNLIMITED);
        // A price of 150 for base1 unlimited, so a bill of one pack comes to exactly 150.
        sign.setPrice(product, 150);
        long before = balance();
        RegisterBlockEntity register = (RegisterBlockEntity) level.getBlockEntity(s.register());
        // Spawned 40 ticks apart. The wait is for both in line with the front one ready to pay.
        Customer.spawn(level, s.outside(), s.sign());
        start.tick(40);
        Customer.spawn(level, s.outside(), s.sign());
        assertTrue(tickUntil(() -> register.waiting(level) == 2 && ready(register.front(level), s), 3000));
        CitizenEntity first = register.front(level);
        CitizenEntity second = customers(s).stream().filter(c -> c != first).findFirst().orElseThrow();
        long firstBill = Checkout.bill(level, first).total();
        assertEquals(150, firstBill);

        // The second in line is told her place; nothing is paid.
        start.interactOn(second);
        assertEquals("tcgpacks.store.customer.in_line", ((TranslatableContents) CitizenAPI.lastBubble(second)
                .getContents()).getKey());
        assertEquals(before, balance());

        // A click on the register rings up the front: her bill goes into the store's account.
        start.useItemOn(s.register(), Direction.UP);
        assertEquals(before + firstBill, balance());
        assertEquals("leave", Customer.state(first));
        assertTrue(Customer.cart(level, first).isEmpty());

        // Then the second, served by a click on her.
        assertTrue(tickUntil(() -> ready(second, s), 1200));
        long secondBill = Checkout.bill(level, second).total();
        start.interactOn(second);
        assertEquals(before + firstBill + secondBill, balance());
        // Six packs were shelved and four remain after both checkouts.
        assertEquals(4, ((ShelfBlockEntity) level.getBlockEntity(s.shelf())).count());
        // Served sales lift the sign's reputation above 1.0.
        assertTrue(sign.reputation().value() > 1.0);
    }

    @Test
    void e11HiredCashierIsPaidServesTheQueueAndQuitsUnpaid() {
        level.setDayTime(DAY + 1000);
        Store s = build(520, 0, 6);
        sign(s).setPrice(new Product("base1", Variant.UNLIMITED), 150);
        RegisterBlockEntity register = (RegisterBlockEntity) level.getBlockEntity(s.register());
        // One cent short of a wage makes the hire fail. wage + 1000 succeeds and leaves 1000, so
        // hiring takes exactly one day's wage.
        setBalance(Cashier.wage() - 1);

        // Nobody waiting: the register opens its panel; hiring without a day's wage fails.
        start.useItemOn(s.register(), Direction.UP);
        assertTrue(start.client.screen instanceof RegisterScreen);
        start.tick(1);
        press("tcgpacks.store.cashier.hire");
        assertNull(register.cashier());
        setBalance(Cashier.wage() + 1000);
        press("tcgpacks.store.cashier.hire");
        assertNotNull(register.cashier());
        assertEquals(1000, balance());
        start.tick(1);
        // One tick later the client's RegisterMenu reports the cashier as hired.
        assertTrue(((RegisterMenu) start.client.player.containerMenu).hired());
        player.closeContainer();

        // He rings up the customers in the line by himself.
        CitizenEntity one = Customer.spawn(level, s.outside(), s.sign());
        CitizenEntity two = Customer.spawn(level, s.outside(), s.sign());
        assertTrue(tickUntil(() -> "leave".equals(Customer.state(one)) && "leave".equals(Customer.state(two)), 4000));
        assertEquals(1300, balance());
        assertEquals(2, register.servedOn(Cashier.today(level)));

        // A new day: his wage is paid; the next day the account is empty and he quits.
        setBalance(Cashier.wage());
        level.setDayTime(DAY + CalendarAPI.DAY_TICKS + 1000);
        start.tick(40);
        assertEquals(0, balance());
        assertNotNull(register.cashier());
        level.setDayTime(DAY + 48000 + 1000);
        start.tick(40);
        assertNull(register.cashier());
        assertTrue(chat().contains("tcgpacks.store.cashier.quit"));
    }

    /** B8: a customer takes a card from the priced sale box in place of the shelf and pays its price at the register. */
    @Test
    void b8BulkSaleBoxServesCustomers() {
        level.setDayTime(DAY + 1000);
        // Built with no packs. The shelf position is replaced by a bulk sale box owned by the
        // player, holding three copies of card 4.
        Store s = build(560, 40, 0);
        level.setBlockAndUpdate(s.shelf(), ModBlocks.BULK_SALE_BOX.get().defaultBlockState()
                .setValue(BulkSaleBoxBlock.FACING, Direction.WEST));
        BulkSaleBoxBlockEntity box = (BulkSaleBoxBlockEntity) level.getBlockEntity(s.shelf());
        box.setOwner(player.getUUID());
        CardData card = CardSets.get("base1").card(4);
        box.insert(CardItem.stack(card, Variant.UNLIMITED).copyWithCount(3));
        // A quarter of the card's market price, at least 1. Market 10 gives 10 / 4 = 2 by integer
        // division; market 3 gives 0, raised to 1.
        long price = Math.max(1, Market.cardPrice(level, card, Variant.UNLIMITED) / 4);
        box.setPrice(price);
        // Waits CLICK_SCAN_GAP ticks, then two sign clicks close and reopen the store, after which
        // the sign reports trading.
        start.tick(ShopSignBlockEntity.CLICK_SCAN_GAP);
        start.useItemOn(s.sign(), Direction.UP);
        start.useItemOn(s.sign(), Direction.UP);
        assertTrue(sign(s).trading());
        long before = balance();

        CitizenEntity c = Customer.spawn(level, s.outside(), s.sign());
        // On a timeout the message shows the customer's state and block position.
        assertTrue(tickUntil(() -> ready(c, s), 3000), () -> Customer.state(c) + " at " + c.blockPosition());
        assertEquals(price, Checkout.bill(level, c).total());
        // One card was taken for the cart, leaving 2 of 3.
        assertEquals(2, box.count());
        start.useItemOn(s.register(), Direction.UP);
        assertEquals(before + price, balance());
        assertEquals("leave", Customer.state(c));
    }

    /** Two base1 cards and a pack: a seller's lot. */
    static List<ItemStack> lot() {
        return List.of(CardItem.stack(CardSets.get("base1").card(4), Variant.UNLIMITED),
                CardItem.stack(CardSets.get("base1").card(20), Variant.UNLIMITED), pack("base1", Variant.UNLIMITED, 77L));
    }

    /** A seller at the store's door carrying {@link #lot()} with the terms. */
    CitizenEntity seller(Store s, long ask, long limit, int rounds) {
        // Spawned as an ordinary customer, then turned into a seller with the lot, its market
        // value and casual haggling terms.
        CitizenEntity c = Customer.spawn(level, s.outside(), s.sign());
        Seller.setup(level, c, lot(), CashierBuying.marketValue(level, lot()),
                new Haggle.Terms(Haggle.Kind.CASUAL, ask, limit, rounds));
        return c;
    }

    @Test
    void e12CashierBuysFromAWaitingSellerIntoTheBin() {
        level.setDayTime(DAY + 1000);
        Store s = build(540, 0, 2);
        RegisterBlockEntity register = (RegisterBlockEntity) level.getBlockEntity(s.register());
        // After a one-wage hire exactly 100_000 remain, the figure checked below.
        setBalance(Cashier.wage() + 100_000);
        assertEquals(Cashier.Result.HIRED, Cashier.hire(level, player, register));
        long market = CashierBuying.marketValue(level, lot());
        // She asks the market value and will take as little as 60 percent: market 1000 gives a
        // limit of 600.
        CitizenEntity c = seller(s, market, market * 6 / 10, 3);

        // Buying is off: he leaves her to the owner and says so.
        assertTrue(tickUntil(() -> register.sellerNoticed != null, 2000));
        assertEquals(100_000, balance());

        // The owner sets 80 % on the panel; he buys her lot into the bin at that price.
        player.setShiftKeyDown(true);
        start.useItemOn(s.register(), Direction.UP);
        player.setShiftKeyDown(false);
        for (int i = 0; i < 16; i++) press("+");
        assertEquals(80, register.buyPercent());
        assertTrue(tickUntil(() -> "leave".equals(Customer.state(c)), 400));
        // The cashier's bid at 80 percent is exactly what leaves the account.
        long bid = CashierBuying.offer(market, 80);
        assertEquals(100_000 - bid, balance());
        int inBin = 0;
        for (int i = 0; i < register.bin().getContainerSize(); i++) inBin += register.bin().getItem(i).getCount();
        // Two cards and one pack, three items in the bin.
        assertEquals(3, inBin);
        assertEquals(1, register.buyCountOn(Cashier.today(level)));
        // Dismissed here as well as in cleanUp, which checks the register block entity again.
        Cashier.dismiss(level, register, null);
    }

    /** Types into the open screen's first edit box (nothing: keeps what it shows) and presses enter. */
    void type(String text) {
        // The box is clicked to take focus. Up to sixteen backspaces clear it only when there is
        // text to type, so empty text keeps the screen's own bid, then enter submits it.
        EditBox box = start.client.screen.renderables.stream().filter(r -> r instanceof EditBox)
                .map(r -> (EditBox) r).findFirst().orElseThrow();
        start.client.screen.mouseClicked(box.getX() + 2, box.getY() + 2, 0);
        for (int i = 0; i < 16 && !text.isEmpty(); i++) start.client.screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char ch : text.toCharArray()) start.client.screen.charTyped(ch, 0);
        start.client.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        start.sync();
    }

    @Test
    void e13SellersHaggleToADealAnInsultOrAWalkOff() {
        level.setDayTime(DAY + 1000);
        Store s = build(560, 0, 2);
        // The account set before the sellers spawn is what sizes the dealer's lot.
        setBalance(20_000);
        level.getRandom().setSeed(1); // her lot and terms: she counters the bid the screen offers
        // The walk-in dealer brings her own lot. The other two carry lot() with the same ask and
        // limit, touchy with three rounds and walker with one.
        CitizenEntity dealer = Seller.spawn(level, s.outside(), s.sign());
        CitizenEntity touchy = seller(s, 10_000, 8_000, 3);
        CitizenEntity walker = seller(s, 10_000, 8_000, 1);
        assertTrue(tickUntil(() -> List.of(dealer, touchy, walker).stream()
                .allMatch(c -> "wait_owner".equals(Customer.state(c))), 2000));
        // Her lot was sized by the account; now it can pay whatever she asks.
        setBalance(1_000_000);

        // A walk-in with her own lot: the bid the screen offers, then her (counter) price accepted.
        int wares = Seller.offer(level, dealer).stream().mapToInt(ItemStack::getCount).sum();
        start.interactOn(dealer);
        assertTrue(start.client.screen instanceof HaggleScreen);
        // Submits the prefilled bid; she counters, and accept pays her asking price.
        type("");
        assertTrue(Seller.lastBid(dealer) > 0);
        press("tcgpacks.store.seller.accept");
        assertEquals("leave", Customer.state(dealer));
        assertEquals(1_000_000 - Seller.asking(dealer), balance());
        assertEquals(wares, player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(Seller.offer(level, dealer).isEmpty());
        start.client.setScreen(null);

        // A bid far under her limit insults her: she goes, the store is complained about.
        double reputation = sign(s).reputation().value();
        start.interactOn(touchy);
        // A bid far below her 8_000 limit insults her: she leaves and the sign's reputation falls.
        type("10.00");
        assertEquals("leave", Customer.state(touchy));
        assertTrue(sign(s).reputation().value() < reputation);
        start.client.setScreen(null);

        // A bid that does not read is not sent; out of patience, a low bid makes her walk off.
        start.interactOn(walker);
        // "ten" does not parse, so nothing is sent and she keeps waiting. A low bid in her single
        // round makes her walk off, the balance is unchanged and she keeps her lot.
        type("ten");
        assertEquals("wait_owner", Customer.state(walker));
        type("50.00");
        assertEquals("leave", Customer.state(walker));
        assertEquals(1_000_000 - Seller.asking(dealer), balance());
        assertFalse(Seller.offer(level, walker).isEmpty());
    }

    @Test
    void e14TraderSwapsCardsForAPieceWithCashOnTop() {
        level.setDayTime(DAY + 1000);
        Store s = build(580, 0, 2);
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(s.shelf());
        setBalance(1_000_000);
        CitizenEntity trader = Trader.spawn(level, s.outside(), s.sign());
        CitizenEntity late = Trader.spawn(level, s.outside(), s.sign());
        assertNotNull(trader);
        // Both traders must be waiting for the owner before the trades begin.
        assertTrue(tickUntil(() -> "wait_owner".equals(Customer.state(trader))
                && "wait_owner".equals(Customer.state(late)), 2000));
        List<ItemStack> offer = Trader.offer(level, trader);
        long cash = Trader.cash(trader);

        start.interactOn(trader);
        assertTrue(start.client.screen instanceof TradeScreen);
        // Accepting takes one pack from the shelf (2 to 1), gives the player the offered items and
        // pays the trader's cash into the account.
        press("tcgpacks.store.trade.accept");
        assertEquals(1, shelf.count());
        assertEquals(offer.size(), player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum());
        assertEquals(1_000_000 + cash, balance());
        assertEquals("leave", Customer.state(trader));
        start.client.setScreen(null);

        // Sold meanwhile: the second trader's piece is gone, nothing changes hands.
        shelf.takeOne(new Product("base1", Variant.UNLIMITED));
        start.interactOn(late);
        press("tcgpacks.store.trade.accept");
        assertEquals(1_000_000 + cash, balance());
        assertEquals(offer.size(), player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum());
        assertEquals("leave", Customer.state(late));
    }

    @Test
    void e15PatronBuysHerTargetOnHerCredit() {
        // Day time for a chosen date, counted the same way as in ShopJobsTest: days since
        // CalendarAPI.START times DAY_TICKS.
        long day = (LocalDate.of(2025, 6, 1).toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS;
        level.setDayTime(day + 1000);
        Store s = build(500, 20, 0);
        ShopSignBlockEntity sign = sign(s);
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(s.shelf());
        for (int i = 0; i < 4; i++) shelf.insert(pack("base1", Variant.FIRST_EDITION, 90L + i));
        long price = shelf.priceIn(sign, new Product("base1", Variant.FIRST_EDITION));
        // RICH_BUDGET_MAX is in whole units, so times 100 gives cents. The pack costs more than an
        // ordinary rich budget.
        assertTrue(price > Math.round(Config.RICH_BUDGET_MAX.get() * 100));

        // Below the patron's stars nobody comes.
        assertNull(Patron.spawn(level, s.outside(), s.sign(), sign));
        sign.setRating(Config.PATRON_STARS.get());
        long credit = sign.patronCredit(level);
        long before = balance();
        CitizenEntity patron = Patron.spawn(level, s.outside(), s.sign(), sign);
        assertNotNull(patron);
        // She came for this piece: no whim of the ordinary buy chance in the way.
        double chance = Config.BUY_CHANCE.get();
        // BUY_CHANCE is forced to 1 and restored in finally, so an ordinary buy roll cannot stop
        // her.
        Config.BUY_CHANCE.set(1.0);
        try {
            assertTrue(tickUntil(() -> ready(patron, s), 2000));
        } finally {
            Config.BUY_CHANCE.set(chance);
        }
        assertEquals(price, Checkout.bill(level, patron).total());
        start.useItemOn(s.register(), Direction.UP);
        assertEquals(before + price, balance());
        // The purchase comes out of her credit, and the shelf goes from 4 packs to 3.
        assertEquals(credit - price, sign.patronCredit(level));
        assertEquals(3, shelf.count());
    }

    @Test
    void e16ClerkRestocksFromTheCabinetAndTheDistributorAndReprices() {
        level.setDayTime(DAY + 1000);
        Store s = build(520, 20, 2);
        ShopSignBlockEntity sign = sign(s);
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(s.shelf());
        // The manager terminal sits at the store's manager spot, with the storage cabinet one
        // block east and one south of it.
        level.setBlockAndUpdate(s.manager(), ModBlocks.STORE_MANAGER.get().defaultBlockState()
                .setValue(StoreManagerBlock.FACING, Direction.WEST));
        BlockPos cabinetPos = s.manager().offset(1, 0, 1);
        level.setBlockAndUpdate(cabinetPos, ModBlocks.STORAGE_CABINET.get().defaultBlockState());
        StorageCabinetBlockEntity cabinet = (StorageCabinetBlockEntity) level.getBlockEntity(cabinetPos);
        for (int i = 0; i < 5; i++) cabinet.insert(pack("base1", Variant.UNLIMITED, 300L + i));
        start.tick(ShopSignBlockEntity.CLICK_SCAN_GAP);
        start.useItemOn(s.sign(), Direction.UP);
        start.useItemOn(s.sign(), Direction.UP);
        Product product = new Product("base1", Variant.UNLIMITED);
        // A price of 1 stands far from market, so a clerk's repricing shows plainly.
        sign.setPrice(product, 1);
        // One cent short of a wage makes the hire fail. wage + 50_000 hires him and leaves exactly
        // 50_000.
        setBalance(PriceClerk.wage() - 1);

        // The terminal's price sheet leads to the clerk; without a day's wage none is hired.
        start.useItemOn(s.manager(), Direction.UP);
        press("tcgpacks.store.manager.clerk");
        assertTrue(start.client.screen instanceof ClerkScreen);
        press("tcgpacks.store.clerk.hire");
        assertNull(sign.clerk());
        setBalance(PriceClerk.wage() + 50_000);
        press("tcgpacks.store.clerk.hire");
        assertNotNull(sign.clerk());

        // Hired: the cabinet's five packs go on the shelf, the price goes to market plus the markup.
        assertEquals(7, shelf.count());
        assertEquals(0, cabinet.entries().size());
        assertEquals(PriceClerk.target(product.market(level), sign.markupPercent()), sign.prices().get(product));

        // Ordering switched on: the next round buys the rest from the distributor, within the budget.
        press("tcgpacks.store.clerk.job.order");
        assertTrue(sign.clerkSettings().order());
        // With ordering on, a later round buys more packs at the wholesale price. For example,
        // three extra at 100 each leave 49_700.
        assertTrue(tickUntil(() -> shelf.count() > 7, 400));
        long wholesale = Restock.wholesale(level, product, false);
        assertEquals(50_000 - (shelf.count() - 7) * wholesale, balance());
    }
}
