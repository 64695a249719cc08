/*
 * Drives the village card shop end to end on a running server and client. The first test checks
 * that each village style's house pool carries the shop element as often as its weight and that
 * the zombie house pools don't. It then builds a shop by hand, lets ticks stock it and bring the
 * keeper, and goes through buying, selling, running out of money, the next day's restock and a
 * refused block break. The second test calls VillageShop.sell and buy directly to check the card
 * filter, the exact edge of the daily budget and the closed shop. ready and cleanUp save and
 * restore balance, world time, inventory and game mode, and clear the two build sites at x 350 and
 * 380, so the tests can share the static Start without leaking state.
 */
package com.obnerel.tcgpacks.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.RegisterBlock;
import com.obnerel.tcgpacks.store.RegisterBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;
import com.obnerel.tcgpacks.village.client.VillageShopScreen;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import host.Start;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job D4: village card shops. */
class VillageJobsTest {

    private static final Start S = Start.boot();
    private static final ServerLevel LEVEL = S.server.overworld();

    /**
     * Read in ready and written back by cleanUp, so money a test moves doesn't carry into the next
     * test.
     */
    private long balance;
    /**
     * World time before the test; day() and the restock step move it, and cleanUp sets it back.
     */
    private long dayTime;

    @BeforeEach
    void ready() {
        balance = MoneyAPI.balance(S.player);
        dayTime = LEVEL.getDayTime();
        // An empty inventory at the start lets the buy step count non-empty slots and see only the
        // bought item.
        S.player.getInventory().clearContent();
        S.player.setGameMode(GameType.SURVIVAL);
        // Old messages are cleared so the protected and closed message checks can't pass on one
        // left by an earlier test.
        S.player.clearReceivedMessages();
    }

    @AfterEach
    void cleanUp() {
        S.client.setScreen(null);
        // At both sites the register at (x, 64, 10) is removed, and every citizen from x-5 to x+5,
        // y 60 to 70 and z 0 to 40 is discarded. That box takes in the keeper and also a keeper
        // the second test moved to z 30.5. The other shop blocks stay; build clears its own area
        // before placing.
        for (int x : new int[] {350, 380}) {
            LEVEL.setBlockAndUpdate(new BlockPos(x, 64, 10), Blocks.AIR.defaultBlockState());
            LEVEL.getEntitiesOfClass(CitizenEntity.class, new net.minecraft.world.phys.AABB(x - 5, 60, 0, x + 5, 70, 40))
                    .forEach(CitizenEntity::discard);
        }
        S.player.getInventory().clearContent();
        setMoney(balance);
        LEVEL.setDayTime(dayTime);
        S.player.setGameMode(GameType.SURVIVAL);
        S.command("tcgstock refill all");
        S.sync();
    }

    /**
     * Brings the balance to exactly cents by charging or paying the difference. For example, from
     * 150 to 100 it charges 50; an equal balance is left untouched.
     */
    private static void setMoney(long cents) {
        long now = MoneyAPI.balance(S.player);
        if (now > cents) MoneyAPI.charge(S.player, now - cents);
        else if (now < cents) MoneyAPI.pay(S.player, cents - now);
    }

    private static void day(LocalDate date) {
        // Days since CalendarAPI.START times DAY_TICKS, so the start date gives tick 0 and the day
        // after it gives one DAY_TICKS.
        LEVEL.setDayTime((date.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        S.sync();
    }

    /**
     * Builds the shop as the template lays it out: the register facing the door (west) with the village data
     * in its tag, a shelf, a showcase and a sealed shelf of the village in front of it, room for the keeper behind.
     */
    private static RegisterBlockEntity build(int x) {
        // Clears a box 7 wide, 4 high and 9 deep (x-4 to x+2, y 63 to 66, z 6 to 14) with stone at
        // y 63 and air above, so blocks from an earlier run don't get in the way.
        for (BlockPos p : BlockPos.betweenClosed(x - 4, 63, 6, x + 2, 66, 14)) {
            LEVEL.setBlockAndUpdate(p, (p.getY() == 63 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
        }
        BlockPos at = new BlockPos(x, 64, 10);
        LEVEL.setBlockAndUpdate(at, ModBlocks.REGISTER.get().defaultBlockState()
                .setValue(RegisterBlock.FACING, Direction.WEST));
        RegisterBlockEntity register = (RegisterBlockEntity) LEVEL.getBlockEntity(at);
        // Saves the register, adds an empty Village compound and loads the tag back, so the
        // register carries village data; village() and its stockedDay are read from it later.
        CompoundTag tag = register.saveWithoutMetadata(S.server.registryAccess());
        tag.put("Village", new CompoundTag());
        register.loadWithComponents(tag, S.server.registryAccess());
        // The same tag, holding only VillageShop.OWNER as Owner, is loaded into each shop block
        // after it is placed, so the new block entity belongs to the village shop.
        CompoundTag owner = new CompoundTag();
        owner.putUUID("Owner", VillageShop.OWNER);
        // With x = 350 these land at shelf 348,64,10, showcase 348,64,9 and sealed shelf
        // 348,64,12, the positions the tests read back.
        LEVEL.setBlockAndUpdate(at.west(2), ModBlocks.SHELF.get().defaultBlockState());
        LEVEL.getBlockEntity(at.west(2)).loadWithComponents(owner, S.server.registryAccess());
        LEVEL.setBlockAndUpdate(at.west(2).north(), ModBlocks.SHOWCASE.get().defaultBlockState());
        LEVEL.getBlockEntity(at.west(2).north()).loadWithComponents(owner, S.server.registryAccess());
        LEVEL.setBlockAndUpdate(at.west(2).south(2), ModBlocks.SEALED_SHELF.get().defaultBlockState());
        LEVEL.getBlockEntity(at.west(2).south(2)).loadWithComponents(owner, S.server.registryAccess());
        // Puts the player inside the cleared box, near the shop blocks.
        S.player.moveTo(x - 2.5, 64, 12.5);
        return register;
    }

    private static CitizenEntity keeper(RegisterBlockEntity register) {
        // Asserting non-null here reports a missing keeper by name instead of letting a later call
        // fail on null.
        CitizenEntity c = VillageShop.keeper(LEVEL, register);
        assertNotNull(c, "the keeper is there");
        return c;
    }

    /** Talks to the keeper as the player's entity use does. */
    private static VillageShopScreen talk(RegisterBlockEntity register) {
        S.interactOn(keeper(register));
        // assertInstanceOf both checks that the interaction opened the shop screen and casts it.
        return assertInstanceOf(VillageShopScreen.class, S.client.screen);
    }

    private static void clickRow(Screen s, int row) {
        // Aims 20 pixels into a 300 by 246 panel centred on the screen, whose rows start 40 down
        // and are 20 tall; the +5 lands inside the row. For example, on a 400 by 300 screen row 0
        // is clicked at (70, 72) and row 1 at (70, 92).
        s.mouseClicked((s.width - 300) / 2 + 20, (s.height - 246) / 2 + 40 + row * 20 + 5, 0);
        S.sync();
    }

    private static List<String> drawn(Screen s) {
        net.minecraft.client.gui.GuiGraphics g = new net.minecraft.client.gui.GuiGraphics();
        // Renders once at mouse 0,0. The asserts compare the drawn strings against translation
        // keys, so status lines come out as their keys.
        s.render(g, 0, 0, 1f);
        return g.drawnStrings();
    }

    /** D4: the pools hold the shop; a built shop restocks, its keeper comes, buys and sells; its blocks hold. */
    @Test
    void d4VillageCardShops() {
        // On server start the shop joined each style's house pool, as often as its weight, not the zombie ones.
        var pools = S.server.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        // For each style, the element VillagePools recorded must appear in the shuffled list
        // exactly its weight times, because a pool lists an element once per unit of weight. It
        // must not appear at all in that style's zombie house pool.
        for (String style : VillagePools.STYLES) {
            ResourceLocation id = VillagePools.pool("minecraft", style);
            var element = VillagePools.added(id);
            assertNotNull(element, style);
            StructureTemplatePool pool = pools.get(id);
            assertEquals(VillagePools.weight(id), pool.getShuffledTemplates(RandomSource.create(1)).stream()
                    .filter(e -> e == element).count());
            assertFalse(pools.get(ResourceLocation.withDefaultNamespace("village/" + style + "/zombie/houses"))
                    .getShuffledTemplates(RandomSource.create(1)).contains(element));
        }

        day(LocalDate.of(1999, 7, 15));
        RegisterBlockEntity register = build(350);
        // Twenty ticks are given for the day's stocking and the keeper's arrival, which the
        // asserts below check.
        S.tick(20);
        ShelfBlockEntity shelf = (ShelfBlockEntity) LEVEL.getBlockEntity(new BlockPos(348, 64, 10));
        assertFalse(shelf.products().isEmpty(), "the shelf is stocked");
        assertFalse(((com.obnerel.tcgpacks.store.Stock) LEVEL.getBlockEntity(new BlockPos(348, 64, 12))).products().isEmpty());
        // A stockedDay equal to today marks the day's stocking as done; the restock step checks it
        // again after a day passes.
        assertEquals(VillageShop.today(LEVEL), register.village().stockedDay());
        // The keeper must stand on the post and the shop must read open; the second test shows
        // that moving him away closes it.
        assertEquals(VillageShop.post(register), keeper(register).blockPosition());
        assertTrue(VillageShop.open(LEVEL, register));

        // Buy the first line: its price is paid and one piece leaves the shelf for the inventory.
        setMoney(100_000_00);
        VillageShopScreen screen = talk(register);
        VillageShop.Line line = VillageShop.lines(LEVEL, register).get(0);
        clickRow(screen, 0);
        assertEquals(100_000_00 - line.price(), MoneyAPI.balance(S.player));
        assertEquals(line.count() - 1, VillageShop.count(LEVEL, register, line.product()));
        assertTrue(drawn(screen).contains("tcgpacks.village.status.bought"));
        assertEquals(1, S.player.getInventory().items.stream().filter(s -> !s.isEmpty()).count());

        // Sell two cards from the sell tab (shift sells the stack): paid the offer, the cards go to the showcase.
        S.player.getInventory().clearContent();
        ItemStack cards = CardItem.stack(CardSets.card("base1", 4), Variant.UNLIMITED);
        cards.setCount(2);
        com.obnerel.tcgpacks.store.Product card = com.obnerel.tcgpacks.store.Product.ofCard(cards);
        S.player.getInventory().setItem(0, cards);
        S.sync();
        // The expected payout per card is computed from today's market and the shop's buy factor;
        // selling both cards must add exactly 2 * each.
        long each = VillageShop.offer(com.obnerel.tcgpacks.card.Market.today(LEVEL), cards, VillageShop.buyFactor());
        assertTrue(each > 0);
        button(screen, "tcgpacks.village.tab.sell").onPress();
        // Left shift is held only around the click, so the stack of two is sold at once, and it is
        // released before anything else runs.
        S.client.setKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, true);
        clickRow(screen, 0);
        S.client.setKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertEquals(100_000_00 - line.price() + 2 * each, MoneyAPI.balance(S.player));
        assertTrue(S.player.getInventory().getItem(0).isEmpty());
        ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) LEVEL.getBlockEntity(new BlockPos(348, 64, 9));
        // The check is >= rather than == because the showcase may already hold that card from
        // stocking.
        assertTrue(showcase.count(card) >= 2);

        // Without money nothing is bought.
        setMoney(0);
        // Switches back to the buy tab first, so row 0 is a buy row again.
        button(screen, "tcgpacks.village.tab.buy").onPress();
        clickRow(screen, 0);
        assertTrue(drawn(screen).contains("tcgpacks.village.status.no_money"));

        // The next day the shop restocks.
        shelf.clearAll();
        // The shelf is emptied first, so products there after one DAY_TICKS can only come from the
        // new day's stocking.
        LEVEL.setDayTime(LEVEL.getDayTime() + CalendarAPI.DAY_TICKS);
        S.tick(20);
        assertEquals(VillageShop.today(LEVEL), register.village().stockedDay());
        assertFalse(shelf.products().isEmpty(), "restocked");

        // Protected: a survival player cannot break the shop's blocks.
        S.client.setScreen(null);
        // breakBlock must fail on the village-owned shelf, which is then checked to be still in
        // place, with the protected message sent.
        assertFalse(S.breakBlock(new BlockPos(348, 64, 10)));
        assertTrue(LEVEL.getBlockState(new BlockPos(348, 64, 10)).is(ModBlocks.SHELF.get()));
        assertTrue(S.player.getReceivedMessages().stream().map(Component::getString)
                .anyMatch("tcgpacks.village.protected"::equals));
    }

    private static Button button(Screen s, String key) {
        // Matches a button label by its translation-key string; orElseThrow fails the test with
        // NoSuchElementException when no button matches.
        return s.renderables.stream().filter(r -> r instanceof Button b
                && b.getMessage().getString().equals(key)).map(r -> (Button) r).findFirst().orElseThrow();
    }

    /** Selling: only critter cards, within the day's budget; a keeper away from his post closes the shop. */
    @Test
    void sellingRulesAndClosedShop() {
        day(LocalDate.of(1999, 7, 15));
        RegisterBlockEntity register = build(380);
        S.tick(20);
        // A duel_lob card must be refused as NOT_A_CARD, under the only-critter-cards rule.
        S.player.getInventory().setItem(0, CardItem.stack(CardSets.card("duel_lob", 1), Variant.UNLIMITED));
        assertEquals(VillageShop.Result.NOT_A_CARD, VillageShop.sell(LEVEL, S.player, register, 0, true));

        ItemStack cards = CardItem.stack(CardSets.card("base1", 4), Variant.UNLIMITED);
        cards.setCount(3);
        S.player.getInventory().setItem(0, cards);
        long each = VillageShop.offer(com.obnerel.tcgpacks.card.Market.today(LEVEL), cards, VillageShop.buyFactor());
        VillageShop.Data d = register.village();
        // With budgetDay set to today, bought counts against today's budget. For example, with a
        // budget of 1000 and each at 120, bought 881 would go one over and gives NO_BUDGET, while
        // bought 880 fits exactly and gives SOLD.
        d.budgetDay = VillageShop.today(LEVEL);
        d.bought = VillageShop.budget() - each + 1;
        assertEquals(VillageShop.Result.NO_BUDGET, VillageShop.sell(LEVEL, S.player, register, 0, true));
        d.bought = VillageShop.budget() - each;
        assertEquals(VillageShop.Result.SOLD, VillageShop.sell(LEVEL, S.player, register, 0, true));
        // One card of the three leaves the slot, so exactly one payout is taken and the budget
        // ends at zero.
        assertEquals(2, S.player.getInventory().getItem(0).getCount());
        assertEquals(0, VillageShop.budgetLeft(LEVEL, d));

        CitizenEntity keeper = keeper(register);
        // Moves the keeper from the post to z 30.5, still inside the box cleanUp clears up to z
        // 40.
        keeper.teleportTo(380.5, 64, 30.5);
        assertEquals(VillageShop.Result.CLOSED, VillageShop.buy(LEVEL, S.player, register,
                VillageShop.lines(LEVEL, register).get(0).product()));
        // Talking to a keeper away from his post must open no screen and send the closed message.
        S.interactOn(keeper);
        assertEquals(null, S.client.screen);
        assertTrue(S.player.getReceivedMessages().stream().map(Component::getString)
                .anyMatch("tcgpacks.village.closed"::equals));
    }
}
