/*
 * Client-side screen that draws a village shop's buy and sell lists from a VillageShop.State
 * snapshot and turns left clicks on rows into VillageShop.Act packets sent to the server. rows()
 * builds a new list for the open tab on each call: from the state's lines when buying, or from a
 * scan of the local player's inventory priced by VillageShop.offer when selling. Rendering,
 * scrolling and hit-testing each call it, so they work on the same current list. show() brings in
 * new state, either by swapping it into an open screen for the same shop position or by opening a
 * fresh screen. The static selling flag and the per-screen scroll offset decide which slice of
 * rows is drawn and clicked.
 */
package com.obnerel.tcgpacks.village.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.village.VillageShop;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The village card shop screen. Two tabs: <em>Buy</em> lists the shop's stock lines with count
 * and price; <em>Sell</em> lists the player's inventory stacks the shop will take, with the
 * price offered for each. Clicks are sent to the server, which performs the trade.
 */
public class VillageShopScreen extends Screen {

    /**
     * Panel size in GUI pixels. left() and top() centre it, and the list area is W minus 16 wide,
     * starting 8 pixels in from the panel's left edge.
     */
    private static final int W = 300;
    private static final int H = 246;
    /**
     * Rows start LIST_Y below the panel top, and ROWS rows of ROW_H each are visible, so the list
     * is 160 pixels tall (8 × 20).
     */
    private static final int LIST_Y = 40;
    private static final int ROW_H = 20;
    private static final int ROWS = 8;

    /**
     * ARGB fill colours for the bevelled panel and rows. LABEL, GOOD and BAD have no alpha byte
     * and are passed only to drawString as text colours.
     */
    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int LIST_BG = 0xFF8B8B8B;
    private static final int ROW_BG = 0xFFA8A8A8;
    private static final int ROW_HOVER = 0xFFD8D8B0;
    private static final int LABEL = 0x404040;
    private static final int GOOD = 0x2E8B2E;
    private static final int BAD = 0xC03030;

    /** Which tab the player last had open; kept across screens, not saved. */
    private static boolean selling;

    /**
     * Not final because show() replaces it when a fresh snapshot arrives for the same shop
     * position.
     */
    private VillageShop.State state;
    /**
     * Index of the first visible row. It is clamped to 0..rows-ROWS in mouseScrolled and again on
     * each render.
     */
    private int scroll;

    public VillageShopScreen(VillageShop.State state) {
        super(Component.translatable("tcgpacks.village.title", state.name()));
        this.state = state;
    }

    /**
     * Open — or refresh — the shop screen for {@code state}. If a screen for the same shop is
     * already open, it takes the new state and rebuilds in place, keeping tab and scroll.
     */
    public static void show(VillageShop.State state) {
        Minecraft mc = Minecraft.getInstance();
        // Shops are matched by position only. A state for a different shop gets a new screen,
        // which starts at scroll 0, while the static selling flag carries over.
        if (mc.screen instanceof VillageShopScreen open && open.state.pos().equals(state.pos())) {
            open.state = state;
            // Re-runs init so the widgets are rebuilt for the new state. Scroll is kept and
            // re-clamped on the next render.
            open.rebuildWidgets();
        } else {
            mc.setScreen(new VillageShopScreen(state));
        }
    }

    /**
     * For example, a 427-wide window gives (427 - 300) / 2 = 63, using integer division.
     */
    private int left() {
        return (width - W) / 2;
    }

    private int top() {
        return (height - H) / 2;
    }

    @Override
    protected void init() {
        int left = left();
        int top = top();
        Button buy = addRenderableWidget(Button.builder(Component.translatable("tcgpacks.village.tab.buy"),
                b -> tab(false)).bounds(left + 8, top + 18, 80, 18).build());
        // The open tab's button is disabled, so only the other tab can be clicked. With selling
        // false, Buy is inactive and Sell is active.
        buy.active = selling;
        Button sell = addRenderableWidget(Button.builder(Component.translatable("tcgpacks.village.tab.sell"),
                b -> tab(true)).bounds(left + 90, top + 18, 80, 18).build());
        sell.active = !selling;
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.village.close"), b -> onClose())
                .bounds(left + W - 8 - 60, top + H - 26, 60, 20).build());
    }

    /**
     * Scroll resets because the two lists have unrelated lengths, and the rebuild flips which tab
     * button is active.
     */
    private void tab(boolean sellTab) {
        selling = sellTab;
        scroll = 0;
        rebuildWidgets();
    }

    // ---- the rows of the open tab -----------------------------------------------------------

    /** A list row: a buy line, or an inventory stack offered to the shop. */
    private record Row(ItemStack stack, int count, long money, int slot, VillageShop.Line line) {
    }

    /** The rows of the open tab: the stock lines, or the sellable inventory stacks. */
    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        // Buy rows carry their stock line, which the click handler needs for the product, and slot
        // -1. Sell rows carry the inventory slot and a null line, so each tab reads only its own
        // field.
        if (!selling) {
            for (VillageShop.Line line : state.lines()) {
                rows.add(new Row(line.icon(), line.count(), line.price(), -1, line));
            }
            return rows;
        }
        Minecraft mc = Minecraft.getInstance();
        Level level = level();
        // With no player or level there is nothing to price, so the sell tab shows as empty.
        if (mc.player == null || level == null) {
            return rows;
        }
        LocalDate today = Market.today(level);
        // Only the inventory's items list is scanned, and the slot sent on click is the index
        // within this list.
        List<ItemStack> inventory = mc.player.getInventory().items;
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.get(slot);
            // The per-item price for this stack at today's market and the shop's buy factor. Empty
            // stacks and stacks priced at zero or below get no row.
            long each = VillageShop.offer(today, stack, state.buyFactor());
            if (!stack.isEmpty() && each > 0) {
                rows.add(new Row(stack, stack.getCount(), each, slot, null));
            }
        }
        return rows;
    }

    private static Level level() {
        return Minecraft.getInstance().level;
    }

    // ---- input ------------------------------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel event moves one row whatever its magnitude, and scrolling up (positive
        // scrollY) lowers scroll. For example, 11 rows give max 3, so scroll stays in 0..3.
        int max = Math.max(0, rows().size() - ROWS);
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, max);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Row row = rowAt(mouseX, mouseY);
        // Only a left click on a row starts a trade. Other clicks fall through to super, so the
        // tab and close buttons, which lie outside the list box, still work.
        if (row != null && button == 0) {
            if (selling) {
                // One card per click; shift sells all.
                VillageShop.Action action = hasShiftDown() ? VillageShop.Action.SELL_ALL : VillageShop.Action.SELL;
                PacketDistributor.sendToServer(VillageShop.Act.of(state.pos(), action, row.slot()));
            } else {
                // The buy packet is built directly from the action's ordinal and the line's
                // product, with -1 in the slot position because no inventory slot is involved.
                PacketDistributor.sendToServer(new VillageShop.Act(
                        state.pos(), VillageShop.Action.BUY.ordinal(), row.line().product(), -1));
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Row rowAt(double mouseX, double mouseY) {
        int x = left() + 8;
        int y = top() + LIST_Y;
        // The hit area is the whole list box, so a click below the last row passes this test and
        // then yields null from the index check.
        if (mouseX < x || mouseX >= x + W - 16 || mouseY < y || mouseY >= y + ROWS * ROW_H) {
            return null;
        }
        // For example, a click 47 pixels into the list with scroll 2 gives 2 + 47 / 20 = 2 + 2 =
        // row 4.
        int i = scroll + (int) ((mouseY - y) / ROW_H);
        List<Row> rows = rows();
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- chrome -----------------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int left = left();
        int top = top();
        // Draws a black outline and a grey panel, then one-pixel light top and left edges and dark
        // bottom and right edges, then the darker list box one pixel outside the row area.
        g.fill(left, top, left + W, top + H, 0xFF000000);
        g.fill(left + 1, top + 1, left + W - 1, top + H - 1, PANEL);
        g.fill(left + 1, top + 1, left + W - 1, top + 2, LIGHT);
        g.fill(left + 1, top + 1, left + 2, top + H - 1, LIGHT);
        g.fill(left + 1, top + H - 2, left + W - 1, top + H - 1, SHADOW);
        g.fill(left + W - 2, top + 1, left + W - 1, top + H - 1, SHADOW);
        g.fill(left + 7, top + LIST_Y - 1, left + W - 7, top + LIST_Y + ROWS * ROW_H + 1, LIST_BG);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int left = left();
        int top = top();

        // The balance is capped at 90 pixels and right-aligned, and the title is fitted into the
        // remaining width minus an 8-pixel gap so the two do not overlap.
        Component available = Component.translatable("tcgpacks.village.available",
                GuiText.money(font, state.available(), 90));
        int meta = font.width(available);
        g.drawString(font, available, left + W - 8 - meta, top + 6, LABEL, false);
        g.drawString(font, GuiText.fit(font, title, W - 16 - meta - 8), left + 8, top + 6, LABEL, false);

        List<Row> rows = rows();
        // Re-clamped here because the sell list can shrink between frames, for example after a
        // sale, which could otherwise leave scroll past the end.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - ROWS));
        Row hovered = null;
        for (int i = 0; i < ROWS && scroll + i < rows.size(); i++) {
            Row row = rows.get(scroll + i);
            int x = left + 8;
            int y = top + LIST_Y + i * ROW_H;
            // The hover test excludes each row's last pixel line, which is the gap left between
            // row fills.
            boolean hover = mouseX >= x && mouseX < left + W - 8 && mouseY >= y && mouseY < y + ROW_H - 1;
            if (hover) {
                hovered = row;
            }
            g.fill(x, y, left + W - 8, y + ROW_H - 1, hover ? ROW_HOVER : ROW_BG);
            g.renderItem(row.stack(), x + 2, y + 1);
            g.drawString(font, font.plainSubstrByWidth(row.stack().getHoverName().getString(), 150),
                    x + 22, y + 6, 0x202020, false);
            g.drawString(font, "\u00D7" + row.count(), left + W - 118, y + 6, 0x303030, false);
            String money = GuiText.money(font, row.money(), 64);
            String shown = selling ? Component.translatable("tcgpacks.village.each", money).getString() : money;
            // On the buy tab, prices above state.available() are drawn in BAD. Sell-tab prices are
            // always drawn in GOOD.
            boolean afford = selling || row.money() <= state.available();
            g.drawString(font, shown, left + W - 12 - font.width(shown), y + 6, afford ? GOOD : BAD, false);
        }
        if (rows.isEmpty()) {
            g.drawWordWrap(font, Component.translatable(
                    selling ? "tcgpacks.village.no_cards" : "tcgpacks.village.empty"),
                    left + 14, top + LIST_Y + 8, W - 28, 0xF0F0F0);
        }

        int infoY = top + LIST_Y + ROWS * ROW_H + 5;
        Component info = selling
                ? Component.translatable("tcgpacks.village.info.sell",
                        Math.round(state.buyFactor() * 100.0), MoneyAPI.format(state.budgetLeft()))
                : Component.translatable("tcgpacks.village.info.buy",
                        Math.round((state.markup() - 1.0) * 100.0));
        GuiText.wrap(g, font, info, left + 8, infoY, W - 80, 2, 0x606060);

        if (!state.status().isEmpty()) {
            // The status string selects the message key. "bought" and "sold" are drawn in GOOD,
            // and any other non-empty status in BAD.
            boolean good = state.status().equals("bought") || state.status().equals("sold");
            g.drawString(font, GuiText.fit(font,
                    Component.translatable("tcgpacks.village.status." + state.status()), W - 80),
                    left + 8, top + H - 18, good ? GOOD : BAD, false);
        }

        if (hovered != null && !hovered.stack().isEmpty()) {
            // The item's own tooltip lines are copied into a new list so the tab's hint line can
            // be appended after them.
            List<Component> tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), hovered.stack()));
            tip.add(Component.translatable(selling ? "tcgpacks.village.hint.sell" : "tcgpacks.village.hint.buy")
                    .withStyle(ChatFormatting.GRAY));
            g.renderTooltip(font, tip, hovered.stack().getTooltipImage(), mouseX, mouseY);
        }
    }
}
