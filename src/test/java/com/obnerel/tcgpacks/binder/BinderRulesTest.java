/*
 * These tests drive the binder rules through a booted game host. Each test builds a binder with
 * BinderJobsTest.setUp, then either calls Binder's static rules directly or acts through the open
 * menu and screen, and syncs before it asserts. cleanUp closes the menu and screen, empties the
 * inventory and clears messages, so one test's binder and carried stack do not reach the next.
 */
package com.obnerel.tcgpacks.binder;

import static com.obnerel.tcgpacks.binder.BinderJobsTest.card;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.registry.ModItems;

import host.Start;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules binders rest on: sleeve placement, swaps, reset, and what pages an album takes. */
class BinderRulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so boot is called once per test.
     */
    private final Start start = Start.boot();

    @AfterEach
    void cleanUp() {
        start.player.closeContainer();
        start.client.setScreen(null);
        start.player.getInventory().clearContent();
        start.player.clearReceivedMessages();
        start.sync();
    }

    /**
     * The action goes to the server as a packet. The sync lets the assertions that follow see the
     * server's result rather than the client's guess. RESET names no sleeve, so callers pass -1
     * for it.
     */
    private void act(BinderMenu.Action action, int sleeve) {
        PacketDistributor.sendToServer(BinderActionPayload.of(action, sleeve));
        start.sync();
    }

    @Test
    void orderedSleevesTakeOnlyTheirOwnCard() {
        ItemStack binder = BinderJobsTest.setUp(start, ModItems.BINDER.get(), BinderMode.GRANDMASTER, "base1");
        BinderData data = Binder.data(binder);
        // Grandmaster: one sleeve per print, then the set's promos after the numbered cards.
        assertEquals(35, Binder.total(data));
        // The 35 sleeves are indexed 0 to 34, so index 34 is the last one and falls among the
        // promos.
        assertTrue(Binder.layout(data).get(34).promo());
        ItemStack first = card("base1", 0, 1);
        // own is the one sleeve ordered for this print. own + 1 belongs to a different print, so
        // placing there has to fail.
        int own = Binder.freeSlotFor(data, Binder.plainCard(first));
        assertFalse(Binder.place(binder, own + 1, first.copy()));
        assertTrue(Binder.place(binder, own, first.copy()));
        // A second copy has no free sleeve left; a card carrying anything more is no plain card.
        assertEquals(-1, Binder.freeSlotFor(Binder.data(binder), Binder.plainCard(first)));
        ItemStack sleeved = first.copy();
        // Setting the CARD_BOX component, even to its empty contents, is enough for plainCard to
        // return null.
        sleeved.set(com.obnerel.tcgpacks.registry.ModComponents.CARD_BOX.get(),
                com.obnerel.tcgpacks.cardbox.CardBoxContents.EMPTY);
        assertNull(Binder.plainCard(sleeved));
    }

    @Test
    void customBindersSwapAndResetOnlyWhenEmpty() {
        // A custom binder is set up with an empty set id, since it orders no set.
        ItemStack binder = BinderJobsTest.setUp(start, ModItems.BINDER.get(), BinderMode.CUSTOM, "");
        BinderMenu menu = (BinderMenu) start.player.containerMenu;
        // The first click puts card 0 into empty sleeve 4. The second click, carrying card 1,
        // swaps the two.
        menu.setCarried(card("sv8", 0, 1));
        act(BinderMenu.Action.CLICK, 4);
        menu.setCarried(card("sv8", 1, 1));
        act(BinderMenu.Action.CLICK, 4);
        // The carried card went in, the old one came out.
        assertEquals(Binder.plainCard(card("sv8", 1, 1)), Binder.data(binder).at(4));
        assertEquals(Binder.plainCard(card("sv8", 0, 1)), Binder.plainCard(menu.getCarried()));
        // Two carried cards do not swap.
        menu.getCarried().setCount(2);
        act(BinderMenu.Action.CLICK, 4);
        assertEquals(2, menu.getCarried().getCount());

        // Reset refuses while cards are in; once empty it unconfigures and closes.
        menu.setCarried(ItemStack.EMPTY);
        act(BinderMenu.Action.RESET, -1);
        assertNotNull(Binder.data(binder));
        // With an empty hand, the click takes card 1 back out of sleeve 4, which leaves the binder
        // empty for the second reset.
        act(BinderMenu.Action.CLICK, 4);
        menu.setCarried(ItemStack.EMPTY);
        act(BinderMenu.Action.RESET, -1);
        assertNull(Binder.data(binder));
        // The player's menu is back to the inventory menu, which shows the binder closed itself.
        assertSame(start.player.inventoryMenu, start.player.containerMenu);
    }

    @Test
    void theNextSpreadShowsSleevesEighteenOn() {
        ItemStack binder = BinderJobsTest.setUp(start, ModItems.BINDER_LARGE.get(), BinderMode.GRANDMASTER, "base1");
        var screen = start.client.screen;
        // The carried stack is built from the print that sleeve 19 is ordered for, since a
        // grandmaster sleeve takes only its own card.
        BinderLayout.Place place = Binder.layout(Binder.data(binder)).get(19);
        start.player.containerMenu.setCarried(Binder.cardStack(CardRef.of(place.card(), place.variant())));
        start.sync();
        // The ">" button turns to the next spread, so screen sleeve 1 maps to binder sleeve 18 +
        // 1.
        BinderJobsTest.press(screen, BinderJobsTest.widget(screen, ">"));
        // The second sleeve of the second spread is sleeve 19.
        BinderJobsTest.clickAt(screen, BinderGeometry.sleeveX(1) + 3, BinderGeometry.sleeveY(1) + 3);
        start.sync();
        assertNotNull(Binder.data(binder).at(19));
        // An empty carried stack shows the card left the cursor and went into the sleeve.
        assertTrue(start.player.containerMenu.getCarried().isEmpty());
    }

    @Test
    void albumPagesStopAtTwentyFiveAndNotOnOrderedAlbums() {
        ItemStack album = new ItemStack(ModItems.BINDER_ALBUM.get());
        ItemStack pages = new ItemStack(ModItems.BINDER_PAGE.get(), 30);
        // Each ADDED takes one page from the stack. After twenty of them, the twenty-first insert
        // reports FULL and leaves 30 - 20 = 10 pages.
        for (int i = 0; i < 20; i++) assertEquals(BinderPageItem.Result.ADDED, BinderPageItem.insert(album, pages));
        assertEquals(BinderPageItem.Result.FULL, BinderPageItem.insert(album, pages));
        assertEquals(10, pages.getCount());
        // Capacity counts 18 sleeves for each of the 25 pages the album now holds.
        assertEquals(25 * 18, BinderPageItem.capacity(album));
        // An ordered album takes no more pages; only albums take them at all.
        ItemStack fresh = new ItemStack(ModItems.BINDER_ALBUM.get());
        // Storing a MASTER setup for sv8 makes the fresh album an ordered one.
        Binder.store(fresh, BinderSetup.create(fresh, BinderMode.MASTER, "sv8"));
        assertEquals(BinderPageItem.Result.SET_UP, BinderPageItem.insert(fresh, pages));
        assertEquals(BinderPageItem.Result.NOT_AN_ALBUM,
                BinderPageItem.insert(new ItemStack(ModItems.BINDER.get()), pages));
    }
}
