package com.obnerel.tcgpacks.binder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.binder.client.BinderScreen;
import com.obnerel.tcgpacks.binder.client.BinderSetupScreen;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;

import host.Start;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** B1-B4: setting up and using binders, filling them from a card box, album pages. */
public class BinderJobsTest {
    private final Start start = Start.boot();

    /**
     * The client shift key and the server player's sneak are separate states, and both must be
     * reset. b3 relies on the sneak.
     */
    @AfterEach
    void cleanUp() {
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        start.player.setShiftKeyDown(false);
        start.player.closeContainer();
        start.client.setScreen(null);
        start.player.getInventory().clearContent();
        start.player.clearReceivedMessages();
        start.sync();
    }

    /** A plain card of a set, by its place in the set's card list. */
    public static ItemStack card(String set, int index, int count) {
        CardData data = CardSets.get(set).cards().get(index);
        // The first variant is the card's plain form.
        ItemStack stack = Binder.cardStack(CardRef.of(data, data.variants().get(0)));
        stack.setCount(count);
        return stack;
    }

    static CardRef ref(ItemStack card) {
        return Binder.plainCard(card);
    }

    /** The widget of the screen whose label is the given key (or starts with it). */
    public static AbstractWidget widget(Screen screen, String label) {
        for (Renderable r : screen.renderables) {
            // The test client shows translation keys as text, with any arguments appended in
            // brackets, so a key prefix finds the widget. Hidden widgets are skipped.
            if (r instanceof AbstractWidget w && w.visible && w.getMessage().getString().startsWith(label)) return w;
        }
        throw new AssertionError("no widget " + label);
    }

    public static void press(Screen screen, AbstractWidget widget) {
        // Clicks just inside the widget's top-left corner. Only a press is sent.
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    /** The screen's left or top edge. */
    public static int edge(Screen screen, String name) {
        try {
            // leftPos and topPos are protected on AbstractContainerScreen, so they are read by
            // reflection. The names must match the runtime field names.
            Field f = net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A click (press and release) at a point of the open container screen, from its corner. */
    public static void clickAt(Screen screen, int x, int y) {
        screen.mouseClicked(edge(screen, "leftPos") + x, edge(screen, "topPos") + y, 0);
        screen.mouseReleased(edge(screen, "leftPos") + x, edge(screen, "topPos") + y, 0);
    }

    public static void clickSlot(Screen screen, Slot slot) {
        // Two pixels in from the slot's corner lands inside the slot.
        clickAt(screen, slot.x + 2, slot.y + 2);
    }

    /** The client slot showing an inventory index. */
    public static Slot slotOf(Start start, int inventoryIndex) {
        // The match is by container and container index, not by menu index, because each menu
        // arranges the player inventory at its own positions.
        for (Slot s : start.client.player.containerMenu.slots) {
            if (s.container == start.client.player.getInventory() && s.getContainerSlot() == inventoryIndex) return s;
        }
        throw new AssertionError("no slot " + inventoryIndex);
    }

    /** A click on a sleeve of the open spread, where BinderGeometry puts it. */
    private void clickSleeve(int sleeve) {
        // BinderGeometry gives sleeve positions relative to the screen's corner.
        clickAt(start.client.screen, BinderGeometry.sleeveX(sleeve) + 3, BinderGeometry.sleeveY(sleeve) + 3);
        start.sync();
    }

    /** Puts a fresh binder in the main hand and sets it up through the setup payload. */
    static ItemStack setUp(Start start, Item binder, BinderMode mode, String set) {
        start.player.getInventory().setItem(0, new ItemStack(binder));
        start.player.getInventory().selected = 0;
        // The server must see the binder in hand before the setup payload arrives.
        start.sync();
        PacketDistributor.sendToServer(new BinderSetupPayload(false, mode.id(), set));
        start.sync();
        // The stack is read again after setup, not kept from before.
        return start.player.getInventory().getItem(0);
    }

    private boolean told(String key) {
        return start.player.getReceivedMessages().stream().anyMatch(m -> m.getString().startsWith(key));
    }

    @Test
    void b1SetUpABinder() {
        start.player.getInventory().setItem(0, new ItemStack(ModItems.BINDER.get()));
        start.player.getInventory().selected = 0;
        start.useItem(InteractionHand.MAIN_HAND);
        BinderSetupScreen setup = assertInstanceOf(BinderSetupScreen.class, start.client.screen);

        press(setup, widget(setup, "tcgpacks.binder.mode.master"));
        // Click into the search, narrow the sets to one, and pick it.
        press(setup, widget(setup, "tcgpacks.binder.setup.search"));
        for (char c : "sv8".toCharArray()) setup.charTyped(c, 0);
        List<AbstractWidget> rows = setup.renderables.stream().filter(r -> r instanceof AbstractWidget w && w.visible
                && w.getMessage().getString().startsWith("tcgpacks.binder.setup.set")).map(r -> (AbstractWidget) r).toList();
        // The search for "sv8" has to leave exactly one set row.
        assertEquals(1, rows.size());
        press(setup, rows.get(0));
        start.sync();

        ItemStack binder = start.player.getInventory().getItem(0);
        BinderData data = Binder.data(binder);
        assertEquals("master", data.mode());
        assertEquals("sv8", data.set());
        assertInstanceOf(BinderMenu.class, start.player.containerMenu);
        assertInstanceOf(BinderScreen.class, start.client.screen);

        // A set the server cannot file is refused with a message, and the binder stays new.
        start.player.closeContainer();
        start.player.getInventory().setItem(1, new ItemStack(ModItems.BINDER_PORTFOLIO.get()));
        start.player.getInventory().selected = 1;
        start.sync();
        // A set the server cannot file is reported with the too_small key.
        PacketDistributor.sendToServer(new BinderSetupPayload(false, "master", "no_such_set"));
        start.sync();
        assertNull(Binder.data(start.player.getInventory().getItem(1)));
        assertTrue(told("tcgpacks.binder.too_small"));
    }

    @Test
    void b2UseABinder() {
        ItemStack binder = setUp(start, ModItems.BINDER.get(), BinderMode.MASTER, "ant_t206");
        BinderScreen screen = assertInstanceOf(BinderScreen.class, start.client.screen);
        var inv = start.player.getInventory();
        inv.setItem(9, card("ant_t206", 0, 1));
        inv.setItem(10, card("ant_t206", 1, 2));
        inv.setItem(11, card("sv8", 0, 1));
        inv.setItem(12, card("ant_t206", 2, 1));
        start.sync();

        // Shift-click files the card in its own sleeve; a card of another set stays put.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // Inventory slot 11 holds an sv8 card, which this binder of another set refuses.
        clickSlot(screen, slotOf(start, 9));
        clickSlot(screen, slotOf(start, 11));
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        start.sync();
        assertEquals(ref(card("ant_t206", 0, 1)), Binder.data(binder).at(0));
        assertTrue(inv.getItem(9).isEmpty());
        assertEquals(1, inv.getItem(11).getCount());

        // Pick up two, place one in its sleeve, then put the other back.
        clickSlot(screen, slotOf(start, 10));
        assertEquals(2, start.client.player.containerMenu.getCarried().getCount());
        clickSleeve(1);
        assertEquals(ref(card("ant_t206", 1, 1)), Binder.data(binder).at(1));
        assertEquals(1, start.player.containerMenu.getCarried().getCount());
        clickSleeve(1); // the same card picks the sleeve's card back up onto the carried one
        assertEquals(2, start.player.containerMenu.getCarried().getCount());
        assertNull(Binder.data(binder).at(1));
        // Both cards carried go back into inventory slot 10.
        clickSlot(screen, slotOf(start, 10));
        assertEquals(2, inv.getItem(10).getCount());

        // Shift-click on a sleeve takes the card to the inventory; the sort button files every card.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        clickSleeve(0);
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertNull(Binder.data(binder).at(0));
        assertTrue(inv.contains(card("ant_t206", 0, 1)));
        // Sorting files card 0 from the inventory, one card 1 from slot 10 and card 2 from slot
        // 12. A sleeve holds one card, so one card 1 stays in slot 10.
        press(screen, widget(screen, "tcgpacks.binder.sort"));
        start.sync();

        // Three sleeves of three: complete, and the player hears of it.
        assertEquals(3, Binder.filled(Binder.data(binder)));
        assertTrue(Binder.complete(Binder.data(binder)));
        assertTrue(told("tcgpacks.binder.complete"), start.player.getReceivedMessages()::toString);
        assertEquals(1, inv.getItem(10).getCount());

        // The tooltip tells progress and what the cards are worth.
        List<Component> tip = binder.getTooltipLines(Item.TooltipContext.of(start.player.level()), start.player,
                TooltipFlag.Default.NORMAL);
        String text = tip.stream().map(Component::getString).toList().toString();
        assertTrue(text.contains("tcgpacks.binder.tooltip.progress[3, 3]"), text);
        assertTrue(text.contains("tcgpacks.binder.tooltip.value"), text);
        // A value of $0.00 would mean the filed cards are priced at nothing.
        assertFalse(text.contains("tcgpacks.binder.tooltip.value[$0.00]"), text);
    }

    @Test
    void b3FillABinderFromACardBox() {
        BlockPos pos = new BlockPos(110, 64, 10);
        start.player.setPos(110.5, 65, 12.5);
        start.player.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        start.player.getInventory().setItem(0, new ItemStack(ModBlocks.CARD_BOX_ITEM.get()));
        start.player.getInventory().selected = 0;
        start.useItemOn(pos.below(), Direction.UP);
        CardBoxBlockEntity box = assertInstanceOf(CardBoxBlockEntity.class, start.player.level().getBlockEntity(pos));
        // The box holds three of card 0, one of card 2 and one from sv8. Filling takes one per
        // empty sleeve and only from the binder's set: 3 becomes 2, 1 becomes 0, and sv8 keeps 1.
        box.insert(card("duel_lob", 0, 3));
        box.insert(card("duel_lob", 2, 1));
        box.insert(card("sv8", 0, 1));

        ItemStack binder = setUp(start, ModItems.BINDER.get(), BinderMode.MASTER, "duel_lob");
        start.player.closeContainer();
        // Using the card box while sneaking is what fills the held binder.
        start.player.setShiftKeyDown(true);
        start.useItemOn(pos, Direction.UP);

        BinderData data = Binder.data(binder);
        assertEquals(2, Binder.filled(data));
        assertEquals(2, box.count(ref(card("duel_lob", 0, 1))));
        assertEquals(0, box.count(ref(card("duel_lob", 2, 1))));
        assertEquals(1, box.count(ref(card("sv8", 0, 1))));
        assertTrue(told("tcgpacks.binder.fill.done"));

        // A custom binder has no order to fill by.
        ItemStack custom = setUp(start, ModItems.BINDER_LARGE.get(), BinderMode.CUSTOM, "");
        start.player.closeContainer();
        start.useItemOn(pos, Direction.UP);
        assertTrue(Binder.data(custom).isEmpty());
        assertTrue(told("tcgpacks.binder.fill.not_ordered"));
        start.player.level().removeBlock(pos, false);
    }

    @Test
    void b4AddPagesToAnAlbum() {
        ItemStack album = setUp(start, ModItems.BINDER_ALBUM.get(), BinderMode.CUSTOM, "");
        start.player.closeContainer();
        start.player.getInventory().setItem(9, new ItemStack(ModItems.BINDER_PAGE.get(), 3));
        start.player.getInventory().setItem(1, new ItemStack(ModItems.BINDER.get()));
        start.sync();
        // Pick up the pages, then right-click them onto the album in its slot, twice.
        var menu = start.client.player.inventoryMenu;
        // Button 0 picks up all three pages. Button 1 is a right-click that puts one page onto the
        // album each time, so two pages are added.
        click(menu, slotOf(start, 9).index, 0);
        for (int i = 0; i < 2; i++) click(menu, slotOf(start, 0).index, 1);
        // A page is for albums only: right-clicked onto a small binder it stays on the cursor.
        click(menu, slotOf(start, 1).index, 1);
        assertTrue(told("tcgpacks.binder_page.album_only"));
        assertEquals(1, start.player.inventoryMenu.getCarried().getCount());
        // The page refused by the small binder goes back into inventory slot 9.
        click(menu, slotOf(start, 9).index, 0);
        assertEquals(2, BinderPageItem.extra(album));
        assertTrue(start.player.inventoryMenu.getCarried().isEmpty());
        assertEquals(BinderPageItem.capacity(album), Binder.sleeves(Binder.data(album)));
        // After two extra pages the sleeve count matches the album's capacity.
        assertEquals(126, Binder.sleeves(Binder.data(album)));
    }

    private void click(net.minecraft.world.inventory.AbstractContainerMenu menu, int slot, int button) {
        // Going through the client game mode sends the click to the server as in play. sync()
        // waits for the result.
        start.client.gameMode.handleInventoryMouseClick(menu.containerId, slot, button,
                net.minecraft.world.inventory.ClickType.PICKUP, start.client.player);
        start.sync();
    }
}
