package com.obnerel.tcgpacks.shop;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.time.LocalDate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;

/** Game tests of the sports distributor: its prices are exactly wholesale,
 * it sells only sports goods, and its menu is valid only at its own counter.
 * They run in the {@code gametest_platform} template. */
@net.neoforged.neoforge.gametest.GameTestHolder("tcgpacks")
@net.neoforged.neoforge.gametest.PrefixGameTestTemplate(false)
public final class SportsDistributorGameTests {
    private static final String TEMPLATE = "gametest_platform";
    /** Where the distributor is placed on the platform. */
    private static final BlockPos SHOP = new BlockPos(6, 2, 6);
    /** One step south of the shop, where the test player stands. */
    private static final BlockPos STAND = new BlockPos(6, 2, 7);

    private SportsDistributorGameTests() {
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new net.minecraft.gametest.framework.GameTestAssertException(message);
    }

    @GameTest(template = TEMPLATE)
    public static void priceIsExactlyWholesale(net.minecraft.gametest.framework.GameTestHelper helper) {
        // The price tests below need this sports set to be registered.
        CardSet bb2000 = CardSets.get("bb2000bc");
        check(bb2000 != null && bb2000.sport(), "the sports set is there");
        // Each of these days falls inside the set's run, so both the market and wholesale prices
        // exist.
        for (LocalDate day : new LocalDate[]{LocalDate.of(2000, 7, 20), LocalDate.of(2000, 12, 24),
                LocalDate.of(2001, 5, 1)}) {
            long pack = Market.boosterPrice(day, bb2000, Variant.UNLIMITED);
            long box = Market.boxPrice(day, bb2000, Variant.UNLIMITED);
            // bb2000bc's shelf prices: a $3 pack, a $72 box.
            check(pack == 300 && box == 7200, day + ": shelf prices $3 / $72, got " + pack + " / " + box);
            // The counter must add nothing on top of wholesale.
            check(ShopTrade.boosterPrice(day, bb2000, Variant.UNLIMITED, false) == Market.wholesale(pack),
                    day + ": pack");
            check(ShopTrade.boxPrice(day, bb2000, Variant.UNLIMITED, false) == Market.wholesale(box), day + ": box");
            // Wholesale is the market price times the configured factor, rounded. For example, a
            // factor of 0.5 turns the 300-cent pack into 150.
            check(Market.wholesale(pack) == Math.round(300 * com.obnerel.tcgpacks.Config.WHOLESALE_FACTOR.get()),
                    "wholesale = market x factor");
        }
        // A negative result means not for sale: before release here, and after the print run
        // below.
        check(ShopTrade.boosterPrice(LocalDate.of(2000, 6, 30), bb2000, Variant.UNLIMITED, false) < 0, "not before release");
        check(ShopTrade.boxPrice(LocalDate.of(2003, 1, 1), bb2000, Variant.UNLIMITED, false) < 0, "not after the run");
        // Only an unlimited counter still sells past the print run.
        check(ShopTrade.boxPrice(LocalDate.of(2003, 1, 1), bb2000, Variant.UNLIMITED, true) > 0,
                "the unlimited counter still has it");
        // No parallel variant sells packs.
        for (Variant v : new Variant[]{Variant.REFRACTOR, Variant.RETRO, Variant.RETRO_REFRACTOR}) {
            check(ShopTrade.boosterPrice(LocalDate.of(2000, 8, 1), bb2000, v, false) < 0,
                    v.id() + ": no packs of a parallel");
        }

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void onlySportsGoods(net.minecraft.gametest.framework.GameTestHelper helper) {
        // Each counter sells only the sets of its own kind that are in shops,
        // and their sealed products.
        int sports = 0, critters = 0;
        for (CardSet set : CardSets.all()) {
            check(ShopTrade.sells(true, set) == (set.sport() && set.inShops()),
                    set.id() + " at the sports distributor");
            check(ShopTrade.sells(false, set) == (set.critters() && set.inShops()),
                    set.id() + " at the critter distributor");
            // Sports is counted first, so a set flagged as both kinds counts as sports only.
            if (set.sport()) sports++; else if (set.critters()) critters++;
        }
        // Guards against passing vacuously on an empty or sports-only registry.
        check(sports >= 1 && critters >= 5, sports + " sports sets, " + critters + " critter sets");
        for (com.obnerel.tcgpacks.card.SealedProduct product : com.obnerel.tcgpacks.card.CardSets.products()) {
            check(ShopTrade.sells(true, product.set()) == (product.set().sport() && product.set().inShops()),
                    product.id() + ": only sports products at the sports distributor");
            // The critter counter sells only critter products.
            check(!ShopTrade.sells(false, product.set()) || product.set().critters(),
                    product.id() + ": only critter products at the critter distributor");
        }
        // A null set is refused at both counters rather than throwing.
        check(!ShopTrade.sells(true, null) && !ShopTrade.sells(false, null), "no set, nothing");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void menuBelongsToItsCounter(net.minecraft.gametest.framework.GameTestHelper helper) {
        // The menu knows which counter it belongs to, is not valid away from it,
        // and the trade checks both before a single slot moves.
        helper.setBlock(SHOP, ModBlocks.SPORTS_DISTRIBUTOR.get());
        net.minecraft.server.level.ServerPlayer player =
                net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                        new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "sports_test"));
        net.minecraft.core.BlockPos standing = helper.absolutePos(STAND);
        player.moveTo(standing.getX() + 0.5, standing.getY(), standing.getZ() + 0.5);
        net.minecraft.world.inventory.ContainerLevelAccess access =
                net.minecraft.world.inventory.ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(SHOP));
        // The menu flags make this a limited sports menu, as the next check asserts.
        ShopMenu sports = new ShopMenu(1, player.getInventory(), access, false, true);
        check(sports.sport() && !sports.unlimited(), "sports menu flags");
        check(sports.stillValid(player), "valid at the sports distributor");
        // The short constructor builds a critter menu, which is not valid at a sports block.
        check(!new ShopMenu(2, player.getInventory(), access).stillValid(player),
                "a critter menu is not valid here");
        // handle() reads the open menu from the player, so the test sets it directly.
        player.containerMenu = sports;
        // Every request is refused: base1 is not a sports set, and binders and
        // furnishings are only sold at the critter counter.
        int before = player.getInventory().items.stream().mapToInt(st -> st.getCount()).sum();
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER,
                "base1", 0, 1, Variant.UNLIMITED));
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_FURNISHING,
                "shelf", 0, 1, Variant.UNLIMITED));
        ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BINDER, "", 0, 1, Variant.UNLIMITED));
        int after = player.getInventory().items.stream().mapToInt(st -> st.getCount()).sum();
        check(before == after, "nothing but sports cards at the sports counter");
        // Replacing the block under an open menu must invalidate the menu.
        helper.setBlock(SHOP, ModBlocks.TCG_SHOP.get());
        check(!sports.stillValid(player), "the sports menu is not valid at the critter distributor");
        helper.succeed();
    }

}
