/*
 * Game test that a shop with two registers spreads its customers over both. It builds the shared
 * test store, adds a second register on the counter, stocks the shelf with twelve booster packs,
 * prices them, opens the shop and checks that the sign's scan counts two registers. Four customers
 * then spawn outside and head for the sign, and the test polls both queues until at least two
 * customers are in line, requiring each register to hold at least one of them.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Customers must actually distribute across every register of the shop.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class QueueSplitGameTests {

    /**
     * Position relative to the test structure, so it goes through the helper when placed and read
     * back.
     */
    private static final BlockPos SECOND = new BlockPos(4, 2, 6);

    private QueueSplitGameTests() {}

    /**
     * Four customers against two registers: once at least two are in line, each
     * register has at least one of them.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void customersSplitOverTheRegisters(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = FakePlayerFactory.get(
                level, new GameProfile(UUID.randomUUID(), "queue_split_owner"));
        StoreGameTests.buildStore(helper);
        // A second till on the same counter — both belong to the store.
        helper.setBlock(SECOND, ModBlocks.REGISTER.get().defaultBlockState()
                .setValue(RegisterBlock.FACING, Direction.EAST));

        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        ItemStack packs = BoosterPackItem.stack(StoreGameTests.set(), RandomSource.create(11L));
        packs.setCount(12);
        shelf.insert(packs);
        // A quarter of the booster market price, kept at least 1: a market price of 10 gives 2,
        // while 3 gives 0 and is raised to 1.
        sign.setPrice(new Product(StoreGameTests.set().id(), Variant.UNLIMITED),
                Math.max(1, Market.boosterPrice(level, StoreGameTests.set()) / 4));
        // Opening the store; the check below reports the scan status if it did not open.
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());
        StoreGameTests.check(sign.scan().registers().size() == 2,
                "both registers belong to the store");

        RegisterBlockEntity first = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        RegisterBlockEntity second = (RegisterBlockEntity) helper.getBlockEntity(SECOND);
        List<CitizenEntity> customers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                    helper.absolutePos(StoreGameTests.SIGN));
            // A null spawn fails the test at once rather than racing with fewer customers.
            StoreGameTests.check(c != null, "customer role missing");
            customers.add(c);
        }

        helper.succeedWhen(() -> {
            // waiting prunes customers that are no longer queuing here, so each poll counts only
            // current lines.
            int a = first.waiting(level);
            int b = second.waiting(level);
            // Throwing this assert exception inside succeedWhen makes the helper retry on a later
            // tick until the 2400-tick timeout.
            if (a + b < 2) throw new GameTestAssertException("waiting for two in line: " + a + " + " + b);
            StoreGameTests.check(a >= 1 && b >= 1, "the lines are split: " + a + " vs " + b);
            // Runs only once the split is seen, removing the customers before the test ends.
            customers.forEach(Entity::discard);
        });
    }
}
