/*
 * Game tests that place a grading station or a card analyzer at one spot, put one fake player's
 * card inside, and check who may destroy the block. The shared helpers make distinct players,
 * build the card stack, and count item entities around the block. Each test first fills the block
 * and tries the refused breaks, checking that nothing dropped, and only then lets the owner break
 * it and expects at least one drop.
 */
package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Breaking blocks that hold somebody's cards: strangers, even in creative,
 * cannot break them; the owner of everything inside can, and gets the cards.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class GradingBreakGameTests {

    /**
     * The template name is used as given, since the class annotation turns off prefixing it with
     * the class name.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Relative to the test structure; helper.absolutePos turns it into a world position before any
     * world call.
     */
    private static final BlockPos AT = new BlockPos(5, 2, 5);

    private GradingBreakGameTests() { }

    /**
     * A thrown GameTestAssertException fails the running test with the message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    private static ServerPlayer player(GameTestHelper helper, String name, GameType mode) {
        // A fresh random UUID per call keeps owner, stranger and creative player distinct, so none
        // of them shares another's orders.
        ServerPlayer p = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                helper.getLevel(), new com.mojang.authlib.GameProfile(UUID.randomUUID(), name));
        p.setGameMode(mode);
        // Relative x 5.5, z 3.5 puts the player two blocks short of the centre of AT on the z
        // axis, at the same height.
        p.moveTo(helper.absoluteVec(new Vec3(5.5, 2, 3.5)));
        return p;
    }

    private static ItemStack card() {
        // Card index 4 of set "base1"; the check fails the test early if no such card is returned.
        var c = com.obnerel.tcgpacks.card.CardSets.get("base1").card(4);
        check(c != null, "a card");
        return com.obnerel.tcgpacks.item.CardItem.stack(c);
    }

    private static int dropped(GameTestHelper helper) {
        // The block's box grown by 3 in every direction, so items dropped around the block are
        // counted.
        return helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.absolutePos(AT)).inflate(3)).size();
    }

    /** A station holding one player's order: neither a stranger nor a creative player can break it, the owner can. */
    @GameTest(template = TEMPLATE)
    public static void stationWithOthersOrdersStaysStanding(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.GRADING_STATION.get().defaultBlockState());
        var station = (GradingStationBlockEntity) helper.getBlockEntity(AT);
        ServerPlayer owner = player(helper, "grading_customer", GameType.SURVIVAL);
        ServerPlayer stranger = player(helper, "grading_stranger", GameType.SURVIVAL);
        ServerPlayer creative = player(helper, "grading_creative", GameType.CREATIVE);
        ItemStack card = card();
        // The only order belongs to the owner, so the stranger and the creative player own nothing
        // inside.
        station.orders().add(new GradingStationBlockEntity.Order(
                owner.getUUID(), card, card.copy(), 0L, Grader.Tier.ECONOMY, 800));
        BlockPos pos = helper.absolutePos(AT);

        // Only a player whose own orders are all that is inside may break it.
        check(!station.mayBreak(stranger) && station.mayBreak(owner), "only the one with nothing but his own orders in it");
        // Zero destroy progress means survival mining never advances for the stranger.
        check(helper.getLevel().getBlockState(pos).getDestroyProgress(stranger, helper.getLevel(), pos) == 0f,
                "a stranger's pickaxe gets nowhere");
        // destroyBlock skips mining progress, so these two calls test the block's own refusal,
        // including for creative mode.
        stranger.gameMode.destroyBlock(pos);
        creative.gameMode.destroyBlock(pos);
        check(helper.getLevel().getBlockState(pos).is(ModBlocks.GRADING_STATION.get()), "the station still stands");
        check(station.orders().size() == 1 && dropped(helper) == 0, "and keeps the order, nothing dropped");
        // While it holds orders, explosions cannot destroy it either.
        check(helper.getLevel().getBlockState(pos).getExplosionResistance(helper.getLevel(), pos, null) > 1_000_000f,
                "explosions leave it standing while it holds orders");

        // The owner breaks last, so the earlier zero drop count reflects only the refused
        // attempts.
        owner.gameMode.destroyBlock(pos);
        check(!helper.getLevel().getBlockState(pos).is(ModBlocks.GRADING_STATION.get()),
                "the owner of the only order may");
        check(dropped(helper) >= 1, "his card drops");
        helper.succeed();
    }

    /** An analyzer working on one player's card: a stranger cannot break it, the owner can and gets the card. */
    @GameTest(template = TEMPLATE)
    public static void analyzerKeepsSomebodyElsesCard(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.CARD_ANALYZER.get().defaultBlockState());
        var analyzer = (AnalyzerBlockEntity) helper.getBlockEntity(AT);
        ServerPlayer owner = player(helper, "analyzer_customer", GameType.SURVIVAL);
        ServerPlayer stranger = player(helper, "analyzer_stranger", GameType.SURVIVAL);
        // The finish time 1000 ticks ahead keeps the analyzer busy for the whole test.
        analyzer.start(card(), owner.getUUID(), helper.getLevel().getGameTime() + 1000);
        BlockPos pos = helper.absolutePos(AT);

        // Only one stranger is tried here; creative mode is covered by the station test.
        stranger.gameMode.destroyBlock(pos);
        check(helper.getLevel().getBlockState(pos).is(ModBlocks.CARD_ANALYZER.get()) && analyzer.busy()
                && dropped(helper) == 0, "a stranger cannot break the analyzer with somebody's card in it");
        owner.gameMode.destroyBlock(pos);
        check(!helper.getLevel().getBlockState(pos).is(ModBlocks.CARD_ANALYZER.get()) && dropped(helper) >= 1,
                "the card's owner may, and gets the card");
        helper.succeed();
    }
}
