/*
 * Checks that a graded slab placed on a stand inside a built store stays out of trade. It builds
 * the store, takes the sign's decoration count as a baseline, places the slab with the owner, and
 * then opens the store. The checks then run through the sign's scan and stock count and the Store
 * Manager's sheet. Last, a collector customer is spawned and must leave without it. The owner is
 * set on the sign before placement and before toggling, so both act as the store's owner.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;
import com.obnerel.tcgpacks.grading.SlabStandGameTests;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The showcase rule: a graded slab on a stand is not for sale.
 *
 * The stand is decoration, not stock: the scan lists no shelf there, the Store
 * Manager counts none of it, and a collector leaves empty-handed.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SlabStandStoreGameTests {
    /**
     * FLOOR is the block clicked on its top face, so the stand appears one block up at AT.
     */
    private static final BlockPos FLOOR = new BlockPos(8, 1, 11);
    private static final BlockPos AT = FLOOR.above();

    private SlabStandStoreGameTests() {
    }

    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void slabOnAStandIsNotForSale(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // The baseline is read before the stand exists, so the later dekoBefore + 1 check isolates
        // the stand.
        int dekoBefore = sign.scanNow().fixtures().deko();

        ItemStack slab = SlabStandGameTests.slab();
        // Later checks compare against this copy, so they don't depend on what placement does to
        // the held stack.
        ItemStack original = slab.copy();

        StoreGameTests.check(SlabStandGameTests.use(helper, owner, slab, FLOOR, Direction.UP).consumesAction(),
                "set up in the store");
        SlabStandBlockEntity stand = (SlabStandBlockEntity) helper.getBlockEntity(AT);
        StoreGameTests.check(stand != null && ItemStack.matches(stand.slabStack(), original),
                "the slab stands there");
        // A stand that implemented Stock would be picked up by the scan and by shoppers as a
        // shelf.
        StoreGameTests.check(!(stand instanceof Stock), "no Stock");
        // A non-null kind makes the later zero-stock and Store Manager checks refer to a real
        // product.
        Product kind = Product.ofCard(original);
        StoreGameTests.check(kind != null, "a slab is a kind in the showcase");

        // A -90 percent markup prices cards at a tenth of market, e.g. market 1000 cents gives
        // round(1000 * 10 / 100) = 100, so price can't be why the collector leaves.
        sign.setMarkupPercent(-90);
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());
        ShopScan scan = sign.scanNow();
        StoreGameTests.check(!scan.shelves().contains(helper.absolutePos(AT)),
                "the scan lists no shelf there: " + scan.shelves());
        StoreGameTests.check(sign.stock(kind) == 0, "no stock of the slab's kind");
        StoreGameTests.check(scan.fixtures().deko() == dekoBefore + 1,
                "one more deco piece: " + dekoBefore + " -> " + scan.fixtures().deko());

        StoreManager.Open list = StoreManager.open(level, helper.absolutePos(StoreGameTests.MANAGER), sign);
        // A row passes if it is another product or the slab's kind at zero stock.
        StoreGameTests.check(list.rows().stream().allMatch(r -> r.stock() == 0 || !r.product().equals(kind)),
                "the Store Manager counts none of it");

        CitizenEntity customer = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(customer != null, "customer role missing");
        Customer.setCollector(customer, true);
        // The check is retried each tick until it throws nothing or the 2400-tick timeout ends the
        // test.
        helper.succeedWhen(() -> {
            // Until the customer reaches "leave" or is removed, throwing here just means "not
            // yet".
            if (!"leave".equals(Customer.state(customer)) && !customer.isRemoved()) {
                throw new GameTestAssertException("waiting for the collector to give up, state "
                        + Customer.state(customer));
            }
            StoreGameTests.check(ItemStack.matches(stand.slabStack(), original)
                            && helper.getBlockState(AT).is(ModBlocks.SLAB_STAND.get()),
                    "the slab still stands there");
            StoreGameTests.check(Checkout.bill(level, customer).items().isEmpty(), "she carries nothing");
            // The customer is discarded only after every check has passed.
            customer.discard();
        });
    }
}
