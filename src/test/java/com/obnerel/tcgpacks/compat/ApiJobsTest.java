/*
 * Checks the three registration points another mod can use, run through the store, the citizen
 * sellers and the auction: RetailAPI goods providers, SellerAPI sources and AuctionAPI lot
 * sources. The Gems and Emeralds doubles are registered under one GEMS key and record what the
 * store calls on them. setUp notes the player's balance and the day time. cleanUp unregisters GEMS
 * from all three APIs and pays or charges the player back to that balance. The store test builds a
 * walled shop, stocks it by simulated clicks, ticks the server until citizens reach a named state,
 * and presses buttons on the client screen.
 */
package com.obnerel.tcgpacks.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.auction.AuctionAPI;
import com.obnerel.tcgpacks.auction.AuctionHouse;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.retail.RetailAPI;
import com.obnerel.tcgpacks.seller.SellerAPI;
import com.obnerel.tcgpacks.store.Customer;
import com.obnerel.tcgpacks.store.PieceSeller;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.RegisterBlockEntity;
import com.obnerel.tcgpacks.store.Seller;
import com.obnerel.tcgpacks.store.ShopSignBlockEntity;
import com.obnerel.tcgpacks.store.Shopper;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import host.Start;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** F4: another mod's goods provider, seller source and auction lot source, as the store and the auction use them. */
class ApiJobsTest {
    /**
     * The one key used for all three APIs, which is why cleanUp unregisters it from each of them.
     */
    private static final ResourceLocation GEMS = ResourceLocation.fromNamespaceAndPath("othermod", "gems");

    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private final ServerLevel level = player.serverLevel();
    /**
     * Set in setUp and restored in cleanUp, so money and time changed by a test do not leak into
     * the next one.
     */
    private long balance;
    private long dayTime;

    @BeforeEach
    void setUp() {
        balance = MoneyAPI.balance(player);
        dayTime = level.getDayTime();
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void cleanUp() {
        RetailAPI.unregister(GEMS);
        SellerAPI.unregister(GEMS);
        AuctionAPI.unregister(GEMS);
        player.getInventory().clearContent();
        level.setDayTime(dayTime);
        // Settles only the difference. For example, a balance of 500 that ends at 1_000_500 after
        // the 1_000_000 paid in the store test is charged 1_000_000.
        long now = MoneyAPI.balance(player);
        if (now > balance) MoneyAPI.charge(player, now - balance);
        else MoneyAPI.pay(player, balance - now);
        start.sync();
    }

    /** Another mod's goods: diamonds and emeralds at a fixed price (dirt under a key with a bar); a share of each
     *  sale handed back. */
    private record Gems(List<Long> sales, int refundPercent) implements RetailAPI.GoodsProvider {
        /**
         * Starts with a fresh, empty list of recorded sales.
         */
        Gems(int refundPercent) {
            this(new ArrayList<>(), refundPercent);
        }

        /**
         * Any other item gets null, meaning the item is not this provider's goods. Dirt's key
         * contains a bar so the lookup's rule against such keys can be checked.
         */
        public String key(ItemStack stack) {
            return stack.is(Items.DIAMOND) ? "diamond" : stack.is(Items.EMERALD) ? "emerald"
                    : stack.is(Items.DIRT) ? "dirt|bar" : null;
        }

        public long price(Level level, String key) {
            // Diamonds cost 50_000. Every other key, emerald included, costs 20_000.
            return "diamond".equals(key) ? 50_000 : 20_000;
        }

        public Component name(String key) {
            return Component.literal("Gem " + key);
        }

        /**
         * Records what the store paid and returns that percentage as a refund, using integer
         * division. For example, 1000 at 10% gives 100. At 300% the result can exceed paid, which
         * RetailAPI.sold clamps.
         */
        public long sold(MinecraftServer server, com.obnerel.money.api.AccountId account, ItemStack stack, long paid) {
            sales.add(paid);
            return paid * refundPercent / 100;
        }
    }

    /** Another mod's seller source: one emerald for baseball stores, taken or handed back. */
    private static final class Emeralds implements SellerAPI.Source {
        /**
         * Counts of pieces bought by the player and pieces handed back, which the tests read
         * directly.
         */
        int sold;
        int released;

        public SellerAPI.Offer offer(SellerAPI.Request request) {
            // Offers an emerald worth 30_000 only for baseball requests. Any other sport gets
            // null, so nothing is drawn from this source.
            return "baseball".equals(request.sport()) ? new SellerAPI.Offer(new ItemStack(Items.EMERALD), 30_000) : null;
        }

        public String key(ItemStack stack) {
            return stack.is(Items.EMERALD) ? "emerald" : null;
        }

        public long value(LocalDate day, ItemStack stack) {
            return 30_000;
        }

        public ItemStack sold(MinecraftServer server, UUID seller, ItemStack item, ServerPlayer player) {
            sold++;
            // Returns a copy of the offered item, which the store test then finds in the player's
            // inventory.
            return item.copy();
        }

        public void released(MinecraftServer server, UUID seller, ItemStack item) {
            released++;
        }
    }

    /** Sellers walk in until one brings the other mod's piece; she is talked to once she waits for the owner. */
    private CitizenEntity pieceSeller(BlockPos sign) {
        // Up to 400 spawns at the doorway outside the room. Only a seller whose source is GEMS is
        // kept, and others are discarded so they do not crowd the shop. A null spawn just moves on
        // to the next try.
        CitizenEntity seller = null;
        for (int i = 0; i < 400 && seller == null; i++) {
            CitizenEntity c = Seller.spawn(level, new BlockPos(653, 64, 69), sign, 5);
            if (c != null && GEMS.equals(Seller.source(c))) seller = c;
            else if (c != null) c.discard();
        }
        assertNotNull(seller, "a piece seller came");
        // Up to 600 ticks until she reaches "wait_owner". Talking to her then is what opens the
        // screen that press reads.
        for (int i = 0; i < 600 && !"wait_owner".equals(Customer.state(seller)); i++) start.tick(1);
        start.interactOn(seller);
        return seller;
    }

    /** Presses the open screen's button whose text starts with the key; the server reads it. */
    private void press(String key) {
        // Takes the first Button whose text starts with the key and fails the test if there is
        // none. sync then lets the server handle the press.
        start.client.screen.renderables.stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().startsWith(key))
                .map(w -> (Button) w).findFirst().orElseThrow().onPress();
        start.sync();
    }

    private void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** The player places the item on the floor cell, standing south of it and looking north. */
    private void placeAt(BlockPos pos, ItemStack item) {
        // A yaw of 180 faces north. The player stands 2 blocks south of the cell and uses the top
        // face of the block below it.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 180f, 0f);
        hold(item);
        assertTrue(start.useItemOn(pos.below(), Direction.UP).consumesAction(), "placed " + item);
    }

    private List<String> chat() {
        // Chat lines as the client shows them, as translation keys with arguments, used for
        // assertions and failure messages.
        return start.client.gui.getChat().messages().stream().map(Component::getString).toList();
    }

    /** A closed stone room x 650..656, z 60..66 with a door on the south side; gives back the sign. */
    private BlockPos shop() {
        // Clears x 649 to 657, y 63 to 67 and z 59 to 71. The floor at y 63 runs everywhere. For z
        // up to 67 there are walls at the x and z edges and a roof at y 67. Everything else
        // becomes air, including the approach at z 68 to 71 where citizens spawn.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(649, 63, 59), new BlockPos(657, 67, 71))) {
            boolean shell = p.getY() == 63 || p.getZ() <= 67 && (p.getY() == 67 || p.getX() == 649
                    || p.getX() == 657 || p.getZ() == 59 || p.getZ() == 67);
            level.setBlockAndUpdate(p, (shell ? Blocks.STONE : Blocks.AIR).defaultBlockState());
        }
        // A door needs both halves, so the upper half is set explicitly above the lower one.
        level.setBlockAndUpdate(new BlockPos(653, 64, 67), Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(653, 65, 67), Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockPos sign = new BlockPos(650, 64, 60);
        placeAt(sign, new ItemStack(ModBlocks.SHOP_SIGN.get()));
        placeAt(new BlockPos(653, 64, 61), new ItemStack(ModBlocks.REGISTER.get()));
        placeAt(new BlockPos(656, 64, 60), new ItemStack(ModBlocks.GLASS_CABINET_ITEM.get()));
        placeAt(new BlockPos(651, 64, 63), new ItemStack(ModBlocks.SHELF_ITEM.get()));
        return sign;
    }

    @Test
    void f4AnotherModsGoodsSellersAndLotsAreUsedByTheStoreAndTheAuction() {
        // The day time is a whole number of calendar days past a fixed start date, times the ticks
        // per day, so prices read a known day.
        level.setDayTime((LocalDate.of(2001, 3, 1).toEpochDay() - LocalDate.of(1999, 1, 1).toEpochDay()) * CalendarAPI.DAY_TICKS);
        Gems gems = new Gems(10);
        RetailAPI.register(GEMS, gems);

        // Stocked by the player, the goods are the provider's: its name and its price under the sign.
        BlockPos signPos = shop();
        BlockPos cabinet = new BlockPos(656, 64, 60);
        player.moveTo(655.5, 64, 62.5, 180f, 0f);
        hold(new ItemStack(Items.DIAMOND, 2));
        // The stocked message names the goods by the provider's name for its key, and shows the
        // count of 2 twice.
        start.useItemOn(cabinet, Direction.SOUTH);
        assertEquals("tcgpacks.store.glass_cabinet.stocked_in[2, Gem diamond, 2]",
                start.client.gui.overlayMessage().getString());
        ShopSignBlockEntity sign = (ShopSignBlockEntity) level.getBlockEntity(signPos);
        // ofExt wraps an item from another mod, and its market price is the provider's 50_000.
        Product diamond = Product.ofExt(new ItemStack(Items.DIAMOND));
        assertEquals(50_000, diamond.market(level));
        // The sign may mark the price up, but never below the provider's price.
        assertTrue(sign.price(diamond) >= 50_000, "priced from the provider: " + sign.price(diamond));

        // The shop opens; a rich customer takes a diamond and queues; the player rings her up.
        hold(ItemStack.EMPTY);
        player.moveTo(651.5, 64, 62.5, 180f, 0f);
        // With an empty hand, using the sign opens the shop.
        start.useItemOn(signPos, Direction.SOUTH);
        assertTrue(sign.isOpen(), chat().toString());
        BlockPos register = new BlockPos(653, 64, 61);
        RegisterBlockEntity till = (RegisterBlockEntity) level.getBlockEntity(register);
        // Each decides for herself: rich ones come in until one takes a diamond.
        CitizenEntity customer = null;
        List<String> left = new ArrayList<>();
        // Up to 8 rich customers, one at a time. Each is ticked until someone waits at the till or
        // she heads to "leave". Each final state is kept for the failure message.
        for (int n = 0; n < 8 && till.waiting(level) == 0; n++) {
            customer = Customer.spawn(level, new BlockPos(653, 64, 69), signPos, Shopper.Kind.RICH);
            for (int i = 0; i < 1500 && till.waiting(level) == 0 && !"leave".equals(Customer.state(customer)); i++) {
                start.tick(1);
            }
            left.add(Customer.state(customer));
        }
        assertEquals(1, till.waiting(level), left + " " + chat());
        // Waits until the customer stands on the tile just south of the register.
        for (int i = 0; i < 200 && !customer.blockPosition().equals(register.south()); i++) start.tick(1);
        long before = MoneyAPI.balance(player);
        // A yaw of 0 faces south, so the player stands north of the till and rings up from behind
        // it.
        player.moveTo(653.5, 64, 60.5, 0f, 0f);
        start.useItemOn(register, Direction.NORTH);
        assertEquals(1, gems.sales.size(), chat().toString());
        long paid = gems.sales.get(0);
        // She may take more than one diamond, so the sale is checked as a positive multiple of the
        // sign's price.
        assertTrue(paid > 0 && paid % sign.price(diamond) == 0, "diamonds at the sign's price: " + paid);
        // The player's balance rises by exactly the amount the provider was told was paid.
        assertEquals(paid, MoneyAPI.balance(player) - before, "the bill, the provider's tenth as a refund");
        assertTrue(chat().stream().anyMatch(l -> l.startsWith("tcgpacks.store.register.paid_rich[")), chat().toString());

        // With baseball packs on a shelf, a seller walks in with the other mod's emerald; the player buys it.
        Emeralds emeralds = new Emeralds();
        SellerAPI.register(GEMS, emeralds);
        // Money for buying the seller's piece.
        MoneyAPI.pay(player, 1_000_000);
        player.moveTo(651.5, 64, 65.5, 180f, 0f);
        // Twelve baseball packs on the shelf put the store into the baseball trade, which is the
        // only sport Emeralds answers.
        hold(BoosterPackItem.stack(CardSets.get("bb2000bc"), Variant.UNLIMITED, 5L).copyWithCount(12));
        start.useItemOn(new BlockPos(651, 64, 63), Direction.SOUTH);
        CitizenEntity seller = pieceSeller(signPos);
        assertEquals(List.of(Items.EMERALD), Seller.offer(level, seller).stream().map(ItemStack::getItem).toList());
        // Accepting calls the source's sold hook once, and the emerald ends up with the player.
        press("tcgpacks.store.seller.accept");
        assertEquals(1, emeralds.sold);
        assertTrue(player.getInventory().items.stream().anyMatch(st -> st.is(Items.EMERALD)), "the piece is the player's");
        // A seller sent away hands her piece back to its source.
        pieceSeller(signPos);
        // Declining calls released instead, and the sold count stays at 1.
        press("tcgpacks.store.seller.decline");
        assertEquals(1, emeralds.released);
        assertEquals(1, emeralds.sold);
        start.client.setScreen(null);

        // The auction's next catalogue takes lots from the other mod's source too.
        AuctionAPI.register(GEMS, 1000, (day, random, count) -> {
            List<AuctionAPI.Lot> lots = new ArrayList<>();
            for (int i = 0; i < count; i++) lots.add(new AuctionAPI.Lot(new ItemStack(Items.DIAMOND), 500_000 + i));
            return lots;
        });
        List<String> shown = start.command("tcgauction next");
        assertTrue(shown.stream().anyMatch(l -> l.contains("item.minecraft.diamond · $5,000.00")), shown.toString());
        assertTrue(AuctionHouse.get(start.server).lots().stream()
                .anyMatch(l -> l.item().is(Items.DIAMOND)));
        // The catalogue is redrawn without GEMS, so its diamond lots are not left in the auction
        // house.
        AuctionAPI.unregister(GEMS);
        start.command("tcgauction next");
    }

    @Test
    void retailGoodsGoToTheFirstUsableProviderAndSaleRefundsStayInBounds() {
        ResourceLocation bars = ResourceLocation.fromNamespaceAndPath("othermod", "bars");
        // Both providers key diamonds, and GEMS is registered first.
        RetailAPI.register(GEMS, new Gems(10));
        RetailAPI.register(bars, new Gems(300));
        try {
            assertEquals(new RetailAPI.Goods(GEMS, "diamond"), RetailAPI.goods(new ItemStack(Items.DIAMOND)), "first wins");
            // The provider's key for dirt contains a bar, so the lookup treats dirt as no goods at
            // all.
            assertNull(RetailAPI.goods(new ItemStack(Items.DIRT)), "keys with a bar are ignored");
            assertEquals("goods", RetailAPI.category(RetailAPI.goods(new ItemStack(Items.DIAMOND))));
            assertEquals(new RetailAPI.Goods(GEMS, "diamond"), RetailAPI.parse("othermod:gems|diamond"));
            // A parsed key needs both a provider id and a non-empty key around the bar.
            assertNull(RetailAPI.parse("othermod:gems|"));
            assertNull(RetailAPI.parse("no bar"));
            var account = MoneyAPI.accountOf(player);
            assertEquals(100, RetailAPI.sold(start.server, account, new ItemStack(Items.EMERALD), 1000), "its tenth");
            RetailAPI.unregister(GEMS);
            // With GEMS gone, the 300% provider handles the sale. It returns 1500 on 500 paid, and
            // the API clamps that to 500.
            assertEquals(500, RetailAPI.sold(start.server, account, new ItemStack(Items.DIAMOND), 500), "clamped to paid");
            assertEquals(new RetailAPI.Goods(bars, "diamond"), RetailAPI.goods(new ItemStack(Items.DIAMOND)));

            // Goods whose provider is gone: unknown, unpriced, named by their key.
            Product gone = new Product("", Variant.UNLIMITED, "", 0, false, "", "othermod:gems|emerald");
            assertTrue(!gone.exists() && gone.market(level) == -1 && gone.name().getString().equals("emerald"));
        } finally {
            // cleanUp only unregisters GEMS, so the second key is removed here even if an
            // assertion fails.
            RetailAPI.unregister(bars);
        }
    }

    @Test
    void piecesOverBudgetGoBackAndCheapAuctionLotsAreLeftOut() {
        Emeralds emeralds = new Emeralds();
        SellerAPI.register(GEMS, emeralds);
        LocalDate day = LocalDate.of(2001, 3, 1);
        // Baseball's emerald is worth 30_000 against a budget of 1_000, so nothing is drawn and
        // the piece is released.
        assertNull(PieceSeller.draw(start.server, day, RandomSource.create(1), Map.of("baseball", 100), 400, 1_000));
        assertEquals(1, emeralds.released, "drawn over the store's budget: handed back");
        // Only basketball is weighted, and Emeralds offers nothing for it, so there is nothing to
        // release.
        assertNull(PieceSeller.draw(start.server, day, RandomSource.create(1), Map.of("basketball", 100), 400, 1_000_000));
        assertEquals(1, emeralds.released, "nothing offered, nothing to hand back");
        // With both sports weighted and a large budget, the draw with this seed comes from GEMS.
        PieceSeller.Drawn drawn = PieceSeller.draw(start.server, day, RandomSource.create(1),
                Map.of("basketball", 5, "baseball", 5), 400, 1_000_000);
        assertEquals(GEMS, drawn.source());
        assertEquals(30_000, PieceSeller.worth(day, drawn.item()));
        assertEquals("othermod:gems|emerald", PieceSeller.key(drawn.item()));

        // A weight of 0 is raised to 1.
        AuctionAPI.register(GEMS, 0, (d, random, count) -> List.of(new AuctionAPI.Lot(new ItemStack(Items.DIAMOND), 99)));
        assertEquals(1, AuctionAPI.source(GEMS).weight(), "at least 1");
        // Registering GEMS again with weight 1000 and lots valued at 99, which are below the
        // minimum lot value, so no diamond enters the catalogue.
        AuctionAPI.register(GEMS, 1000, (d, random, count) -> List.of(new AuctionAPI.Lot(new ItemStack(Items.DIAMOND), 99)));
        start.command("tcgauction next");
        assertTrue(AuctionHouse.get(start.server).lots().stream().noneMatch(l -> l.item().is(Items.DIAMOND)),
                "under the minimum lot value");
        AuctionAPI.unregister(GEMS);
        start.command("tcgauction next");
    }
}
