/*
 * Draws a card box's contents as a scrolling grid over the mirror held by the menu, and turns grid
 * clicks into action packets for the server instead of moving items locally. Derived state is
 * rebuilt only in refresh(): it reads the mirror, takes the day's prices, applies the query built
 * from the search text and static filters, recomputes both summaries and clamps the scroll row. It
 * runs from init, from each search or filter change, and from containerTick when the mirror
 * version or market day changes. Grid drawing, hovering and clicking all map points to shown-list
 * indices through the same row offset and cell size.
 */
package com.obnerel.tcgpacks.cardbox.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.cardbox.CardBoxMenu;
import com.obnerel.tcgpacks.cardbox.CardBoxPayloads;
import com.obnerel.tcgpacks.cardbox.CardBoxView;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The box's contents as a scrollable grid, with search, sort and filters. An empty grid names why it is empty,
 * and a mirror that has not arrived yet shows a loading note.
 */
public class CardBoxScreen extends AbstractContainerScreen<CardBoxMenu> {

    // Colours (ARGB)
    private static final int PANEL = 0xffc6c6c6;
    private static final int LIGHT = 0xffffffff;
    private static final int SHADOW = 0xff555555;
    private static final int SLOT_DARK = 0xff373737;
    private static final int SLOT_FILL = 0xff8b8b8b;
    private static final int GRID_BG = 0xff2b2b2b;
    private static final int CELL_BG = 0xff3a3a3a;
    private static final int HOVER = 0x60ffffff;
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x6a6a6a;
    private static final int GRID_TEXT = 0xb0b0b0;

    /**
     * Left edge of the scrollbar, relative to the panel; its track spans the grid's full height.
     */
    private static final int SCROLL_X = 227;
    private static final int SCROLL_W = 6;
    private static final int GRID_H = CardBoxMenu.ROWS * CardBoxMenu.CELL;

    // The view settings are static, so they carry over between card box screens on this client.
    private static CardBoxView.Sort sort = CardBoxView.Sort.SET;
    private static boolean descending;
    private static String setFilter;
    private static Rarity rarityFilter;
    private static Variant variantFilter;
    private static boolean foilOnly;

    private String search = "";
    private EditBox searchBox;

    /**
     * Every entry in the mirror, unfiltered; the filter buttons build their choices from this
     * list.
     */
    private List<CardBoxContents.Entry> entries = List.of();
    /**
     * The filtered and sorted entries actually laid out in the grid, in cell order.
     */
    private List<CardBoxContents.Entry> shown = List.of();
    /**
     * Totals for the whole box; filtered holds the same totals for the shown entries only.
     */
    private CardBoxView.Summary all = new CardBoxView.Summary(0, 0, 0);
    private CardBoxView.Summary filtered = all;
    /**
     * Price per card, with -1 meaning no price is known, which is the case while no level is
     * loaded.
     */
    private ToLongFunction<CardRef> prices = r -> -1;
    /**
     * Built lazily by icon() and never cleared, so each card's stack is created once per screen.
     */
    private final Map<CardRef, ItemStack> icons = new HashMap<>();

    /**
     * Starts at -1, so the first tick after opening sees a version mismatch and refreshes again.
     */
    private int seenVersion = -1;
    private LocalDate seenDay;
    /**
     * Index of the top visible grid row, kept between 0 and maxRow().
     */
    private int row;
    private boolean dragging;
    /**
     * Counts ticks on which the mirror version was unchanged; every 20th one triggers a market-day
     * check.
     */
    private int ticks;

    public CardBoxScreen(CardBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = CardBoxMenu.WIDTH;
        imageHeight = CardBoxMenu.HEIGHT;
        inventoryLabelX = CardBoxMenu.INV_X;
        inventoryLabelY = 163;
    }

    private CardBoxView.Query query() {
        return new CardBoxView.Query(search, setFilter, rarityFilter, variantFilter, foilOnly, sort, descending);
    }

    /** Re-reads the mirror and re-derives everything the filters can change. */
    private void refresh() {
        Level level = Minecraft.getInstance().level;
        // The day is fetched first because the price lookup depends on it; without a level, no day
        // and no prices.
        seenDay = level == null ? null : Market.today(level);
        prices = seenDay == null ? r -> -1 : CardBoxView.prices(seenDay);
        entries = menu.mirror().entries();
        seenVersion = menu.mirror().version();
        // Prices are passed in so that value-based sorting and filtering see the same day's prices
        // as the summaries.
        shown = CardBoxView.apply(entries, query(), prices);
        all = CardBoxView.summary(entries, prices);
        filtered = CardBoxView.summary(shown, prices);
        // When filtering or removals shrink the list, this pulls the row back so the view never
        // scrolls past the last row.
        row = Math.max(0, Math.min(row, maxRow()));
    }

    /**
     * Ceiling division of shown entries by columns gives the filled row count; the grid shows ROWS
     * at once, so the top row can go at most that many lower. For example, 25 entries in 9 columns
     * fill 3 rows, which fit entirely in 4 visible rows, so the result is 0.
     */
    private int maxRow() {
        int rows = (shown.size() + CardBoxMenu.COLUMNS - 1) / CardBoxMenu.COLUMNS;
        return Math.max(0, rows - CardBoxMenu.ROWS);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A changed mirror version refreshes at once; otherwise the market day is checked only
        // once a second so prices follow a day change without a date lookup every tick.
        if (menu.mirror().version() != seenVersion) {
            refresh();
        } else if (++ticks % 20 == 0) {
            Level level = Minecraft.getInstance().level;
            if (level != null && !Market.today(level).equals(seenDay)) {
                refresh();
            }
        }
    }

    /** Cached per card. */
    private ItemStack icon(CardRef ref) {
        // Count 1 is enough because the grid draws the box's own count in place of the stack's.
        return icons.computeIfAbsent(ref, r -> CardBoxBlockEntity.cardStack(r, 1));
    }

    private CardBoxContents.Entry entryAt(double mouseX, double mouseY) {
        int index = cellAt(mouseX, mouseY);
        // Null both outside the grid and over empty cells past the end of the shown list.
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    /** Index into the shown list for the cell under a point, or -1 outside the grid; may be past the list's end. */
    private int cellAt(double mouseX, double mouseY) {
        double x = mouseX - leftPos - CardBoxMenu.GRID_X;
        double y = mouseY - topPos - CardBoxMenu.GRID_Y;
        if (x < 0 || y < 0 || x >= CardBoxMenu.COLUMNS * CardBoxMenu.CELL || y >= GRID_H) {
            return -1;
        }
        // The casts bind before the division, so each axis is floored to a whole cell, and row
        // shifts the result down by the scrolled-off rows.
        return (row + (int) y / CardBoxMenu.CELL) * CardBoxMenu.COLUMNS + (int) x / CardBoxMenu.CELL;
    }

    @Override
    protected void init() {
        super.init();
        refresh();
        int x = leftPos;
        int y = topPos;

        // The search text and its focus survive a re-init of the screen.
        boolean focused = searchBox != null && searchBox.isFocused();
        searchBox = new EditBox(font, x + 8, y + 28, 104, 14,
                Component.translatable("tcgpacks.card_box.search"));
        searchBox.setMaxLength(40);
        searchBox.setHint(Component.translatable("tcgpacks.card_box.search")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // The value is set before the responder exists, so restoring the text neither resets the
        // scroll nor triggers a refresh.
        searchBox.setValue(search);
        searchBox.setTooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.search_tooltip")));
        searchBox.setResponder(text -> {
            // The equality check keeps edits that leave the text the same from jumping the grid
            // back to the top.
            if (!text.equals(search)) {
                search = text;
                row = 0;
                refresh();
            }
        });
        addRenderableWidget(searchBox);
        if (focused) {
            setFocused(searchBox);
        }

        // Each button below edits a static setting, relabels itself and then requeries; the labels
        // read the static fields, so they also show the right state after a re-init.
        addRenderableWidget(Button.builder(sortLabel(), b -> {
            sort = cycle(CardBoxView.Sort.values(), sort);
            b.setMessage(sortLabel());
            requery();
        }).bounds(x + 116, y + 27, 96, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.sort_tooltip"))).build());

        addRenderableWidget(Button.builder(Component.literal(descending ? "▼" : "▲"), b -> {
            descending = !descending;
            b.setMessage(Component.literal(descending ? "▼" : "▲"));
            requery();
        }).bounds(x + 214, y + 27, 18, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.direction_tooltip"))).build());

        addRenderableWidget(Button.builder(setLabel(), b -> {
            // The null first entry stands for "all sets", and the choices come from the sets
            // present in the box right now; a filter kept from another box that is not among them
            // makes cycle() fall back to "all".
            List<String> options = new java.util.ArrayList<>();
            options.add(null);
            options.addAll(CardBoxView.sets(entries));
            setFilter = cycle(options, setFilter);
            b.setMessage(setLabel());
            requery();
        }).bounds(x + 8, y + 45, 64, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.filter_tooltip"))).build());

        addRenderableWidget(Button.builder(rarityLabel(), b -> {
            List<Rarity> options = new java.util.ArrayList<>();
            options.add(null);
            options.addAll(CardBoxView.rarities(entries));
            rarityFilter = cycle(options, rarityFilter);
            b.setMessage(rarityLabel());
            requery();
        }).bounds(x + 74, y + 45, 64, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.filter_tooltip"))).build());

        addRenderableWidget(Button.builder(variantLabel(), b -> {
            List<Variant> options = new java.util.ArrayList<>();
            options.add(null);
            options.addAll(CardBoxView.variants(entries));
            variantFilter = cycle(options, variantFilter);
            b.setMessage(variantLabel());
            requery();
        }).bounds(x + 140, y + 45, 56, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.filter_tooltip"))).build());

        addRenderableWidget(Button.builder(foilLabel(), b -> {
            foilOnly = !foilOnly;
            b.setMessage(foilLabel());
            requery();
        }).bounds(x + 198, y + 45, 34, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.foil_tooltip"))).build());

        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.card_box.store_all"),
                b -> send(CardBoxMenu.Action.STORE_ALL, null))
                .bounds(x + 128, y + 174 - 16, 104, 14)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.card_box.store_all_tooltip"))).build());
    }

    /**
     * Any change to the query returns to the top, since the old row may not exist in the new list.
     */
    private void requery() {
        row = 0;
        refresh();
    }

    /**
     * Shift steps backwards and the step wraps at both ends. With options [null, A, B], a plain
     * click on B gives floorMod(3, 3) = 0, which is null, and a shift-click on null gives
     * floorMod(-1, 3) = 2, which is B. A value not in the list resets to the first option.
     */
    private static <T> T cycle(List<T> options, T now) {
        int i = options.indexOf(now);
        int step = hasShiftDown() ? -1 : 1;
        return options.get(i < 0 ? 0 : Math.floorMod(i + step, options.size()));
    }

    private static <T> T cycle(T[] options, T now) {
        return cycle(List.of(options), now);
    }

    private static Component sortLabel() {
        return Component.translatable("tcgpacks.card_box.sort." + sort.key);
    }

    private static Component setLabel() {
        if (setFilter == null) {
            return Component.translatable("tcgpacks.card_box.filter.all_sets");
        }
        CardSet set = CardSets.get(setFilter);
        // A set id that no longer resolves to a registered set is shown as its raw id.
        return set == null ? Component.literal(setFilter) : set.displayName();
    }

    private static Component rarityLabel() {
        return rarityFilter == null
                ? Component.translatable("tcgpacks.card_box.filter.all_rarities")
                : Component.translatable(rarityFilter.translationKey());
    }

    private static Component variantLabel() {
        if (variantFilter == null) {
            return Component.translatable("tcgpacks.card_box.filter.all_prints");
        }
        return variantFilter == Variant.UNLIMITED
                ? Component.translatable("tcgpacks.card_box.filter.unlimited")
                : variantFilter.label();
    }

    private static Component foilLabel() {
        return Component.translatable("tcgpacks.card_box.filter.foil")
                .withStyle(foilOnly ? ChatFormatting.GOLD : ChatFormatting.WHITE);
    }

    /**
     * The client never edits the box itself; the server applies the action, and the result comes
     * back through the mirror's version.
     */
    private void send(CardBoxMenu.Action action, CardRef card) {
        PacketDistributor.sendToServer(CardBoxPayloads.Action.of(action, card));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int cell = cellAt(mouseX, mouseY);
        if (cell >= 0 && (button == 0 || button == 1)) {
            // An occupied cell is not required here, so a carried stack can be dropped on empty
            // space in the grid.
            if (!menu.getCarried().isEmpty()) {
                // Any click on the grid with a card in hand inserts the carried stack.
                send(CardBoxMenu.Action.INSERT_CARRIED, null);
            } else if (cell < shown.size()) {
                // Shift takes the whole stack of that card, otherwise a single card.
                send(hasShiftDown() ? CardBoxMenu.Action.TAKE_STACK : CardBoxMenu.Action.TAKE_ONE,
                        shown.get(cell).card());
            }
            // Grid clicks are consumed even on empty cells so the container screen does not also
            // treat them as clicks outside a slot.
            return true;
        }
        if (overScrollbar(mouseX, mouseY) && button == 0) {
            dragging = true;
            scrollTo(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Reset for any button so a drag cannot stay active after the mouse is released.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            scrollTo(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only wheel movement above this line scrolls the grid; lower down the event falls through
        // to the normal handling. Scrolling up moves one row toward the top.
        if (mouseY < topPos + 174 - 18 && scrollY != 0) {
            row = Math.max(0, Math.min(maxRow(), row + (scrollY > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean overScrollbar(double mouseX, double mouseY) {
        double x = mouseX - leftPos - SCROLL_X;
        double y = mouseY - topPos - CardBoxMenu.GRID_Y;
        return x >= 0 && x < SCROLL_W && y >= 0 && y < GRID_H;
    }

    private void scrollTo(double mouseY) {
        int max = maxRow();
        int thumb = 15;
        // The mouse is offset by half the thumb so the pointer holds the thumb's centre, then
        // scaled over the distance the thumb can travel. A pointer at the grid top plus 7 gives 0,
        // which is row 0; a pointer at GRID_H - 8 below the top gives 1, which is maxRow().
        double f = (mouseY - topPos - CardBoxMenu.GRID_Y - thumb / 2) / (double) (GRID_H - thumb);
        row = (int) Math.round(Math.max(0, Math.min(1, f)) * max);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes, even while the search box has focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // While the box has focus it keeps keys it can consume, so typing letters such as the
        // inventory key does not reach the container screen's own key handling.
        if (searchBox.isFocused() && (searchBox.keyPressed(keyCode, scanCode, modifiers) || searchBox.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Card tooltips are suppressed while a stack is carried, matching the click behaviour that
        // inserts rather than takes.
        CardBoxContents.Entry hovered = menu.getCarried().isEmpty() ? entryAt(mouseX, mouseY) : null;
        if (hovered != null) {
            // The card's own tooltip first, then the box's lines.
            List<Component> tip = new java.util.ArrayList<>(getTooltipFromItem(minecraft, icon(hovered.card())));
            tip.add(Component.translatable("tcgpacks.card_box.in_box", number(hovered.count()))
                    .withStyle(ChatFormatting.WHITE));
            long p = prices.applyAsLong(hovered.card());
            // The check skips unknown prices of -1 and free cards, and a single card gets no
            // combined line since its price already appears in the card's own tooltip.
            if (p > 0 && hovered.count() > 1) {
                tip.add(Component.translatable("tcgpacks.card_box.together", MoneyAPI.format(p * hovered.count()))
                        .withStyle(ChatFormatting.YELLOW));
            }
            tip.add(Component.translatable("tcgpacks.card_box.take_hint").withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        } else if (overSummary(mouseX, mouseY)) {
            List<Component> tip = new java.util.ArrayList<>();
            tip.add(Component.translatable("tcgpacks.card_box.summary_all", number(all.cards()), number(all.distinct()),
                    MoneyAPI.format(all.value())));
            tip.add(Component.translatable("tcgpacks.card_box.summary_shown", number(filtered.cards()),
                    number(filtered.distinct()), MoneyAPI.format(filtered.value())).withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("tcgpacks.card_box.capacity", number(menu.mirror().capacity()))
                    .withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        } else {
            renderTooltip(g, mouseX, mouseY);
        }
    }

    /**
     * The band at the top of the panel where the title, fill and summary lines are drawn.
     */
    private boolean overSummary(int mouseX, int mouseY) {
        return mouseX >= leftPos + 8
                && mouseX < leftPos + imageWidth - 8
                && mouseY >= topPos + 5
                && mouseY < topPos + 26;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        panel(g, x, y, imageWidth, imageHeight);

        for (Slot slot : menu.slots) {
            slot(g, x + slot.x, y + slot.y);
        }

        // The grid: a bordered inset, one cell per shown card.
        int gx = x + CardBoxMenu.GRID_X;
        int gy = y + CardBoxMenu.GRID_Y;
        int gw = CardBoxMenu.COLUMNS * CardBoxMenu.CELL;
        // A one-pixel black border drawn first, then overpainted inside by the grid background.
        g.fill(gx - 1, gy - 1, gx + gw + 1, gy + GRID_H + 1, 0xff000000);
        g.fill(gx, gy, gx + gw, gy + GRID_H, GRID_BG);

        int hoveredCell = cellAt(mouseX, mouseY);
        for (int r = 0; r < CardBoxMenu.ROWS; r++) {
            for (int c = 0; c < CardBoxMenu.COLUMNS; c++) {
                // Same mapping as cellAt, so the highlighted cell and the clicked cell agree.
                int index = (row + r) * CardBoxMenu.COLUMNS + c;
                int cx = gx + c * CardBoxMenu.CELL;
                int cy = gy + r * CardBoxMenu.CELL;
                // Inset by one pixel on each side, which leaves a grid-coloured gap between
                // neighbouring cells.
                g.fill(cx + 1, cy + 1, cx + CardBoxMenu.CELL - 1, cy + CardBoxMenu.CELL - 1, CELL_BG);
                if (index < shown.size()) {
                    CardBoxContents.Entry e = shown.get(index);
                    ItemStack stack = icon(e.card());
                    g.renderItem(stack, cx + 1, cy + 1);
                    // Counts above one are drawn in compact form.
                    g.renderItemDecorations(font, stack, cx + 1, cy + 1,
                            e.count() > 1 ? compact(e.count()) : null);
                }
                if (index == hoveredCell) {
                    g.fill(cx + 1, cy + 1, cx + CardBoxMenu.CELL - 1, cy + CardBoxMenu.CELL - 1, HOVER);
                }
            }
        }

        // Scrollbar.
        int sx = x + SCROLL_X;
        g.fill(sx, gy - 1, sx + SCROLL_W, gy + GRID_H + 1, 0xff000000);
        g.fill(sx + 1, gy, sx + SCROLL_W - 1, gy + GRID_H, SHADOW);
        int max = maxRow();
        // The thumb moves through GRID_H - 15 pixels in proportion to row / max; with nothing to
        // scroll it stays at the top.
        int thumbY = gy + (max == 0 ? 0 : Math.round((GRID_H - 15) * (float) row / max));
        // A dim thumb when the list fits the grid, a bright one when it can scroll.
        g.fill(sx + 1, thumbY, sx + SCROLL_W - 1, thumbY + 15, max == 0 ? SLOT_FILL : 0xffe0e0e0);

        if (shown.isEmpty()) {
            // Loading comes first, before any mirror has arrived; after that an empty box and a
            // filter that hides everything get different messages.
            Component msg = Component.translatable(!menu.mirror().received()
                    ? "tcgpacks.card_box.loading"
                    : entries.isEmpty() ? "tcgpacks.card_box.empty" : "tcgpacks.card_box.no_match");
            g.drawCenteredString(font, Language.getInstance().getVisualOrder(fit(msg, gw - 8)),
                    gx + gw / 2, gy + GRID_H / 2 - 4, GRID_TEXT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates here are relative to the panel's top-left corner.
        g.drawString(font, title, 8, 6, LABEL, false);

        Component fill = Component.translatable("tcgpacks.card_box.fill",
                number(all.cards()), number(menu.mirror().capacity()));
        // Right-aligned by subtracting the text width from the panel's inner right edge.
        g.drawString(font, fill, imageWidth - 8 - font.width(fill), 6, LABEL, false);

        // Distinct cards and total value, trimmed to the panel's width.
        Component line = Component.translatable("tcgpacks.card_box.summary",
                number(all.distinct()), MoneyAPI.format(all.value()));
        // Trimmed so long values or translations never run off the panel.
        g.drawString(font, Language.getInstance().getVisualOrder(fit(line, imageWidth - 2 * 8)),
                8, 17, MUTED, false);

        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }

    /**
     * Below 1000 the number is printed in full; up to 9999 it has one truncated decimal; from
     * there on it is whole thousands. For example 1200 gives "1.2k", 1000 gives "1k", 1999 gives
     * "1.9k" and 12345 gives "12k".
     */
    private static String compact(int n) {
        if (n < 1000) {
            return Integer.toString(n);
        }
        if (n < 10000) {
            int tenths = n / 100; // one decimal below 10k, e.g. 1200 -> "1.2k"
            return tenths % 10 == 0 ? (tenths / 10) + "k" : (tenths / 10) + "." + (tenths % 10) + "k";
        }
        return (n / 1000) + "k";
    }

    /** Formatted for the locale of the client's selected language. */
    private static String number(long n) {
        // The game's language codes use underscores, such as "en_us", while Locale.forLanguageTag
        // expects hyphens.
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        java.util.Locale locale = code == null
                ? java.util.Locale.ROOT
                : java.util.Locale.forLanguageTag(code.replace('_', '-'));
        // The integer instance rounds to whole numbers and adds the locale's grouping separators.
        return java.text.NumberFormat.getIntegerInstance(locale).format(n);
    }

    private FormattedText fit(Component text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Room for the ellipsis is taken off before cutting, so the cut text plus "…" stays within
        // width.
        return FormattedText.composite(font.substrByWidth(text, width - font.width("…")), FormattedText.of("…"));
    }

    /**
     * Drawn back to front: a black outline, light top and left edges, shadowed bottom and right
     * edges, then the inner fill painted over the overlap.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xff000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, LIGHT);
        g.fill(x + 1, y + 1, x + 3, y + h - 1, LIGHT);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, PANEL);
    }

    private static void slot(GuiGraphics g, int x, int y) {
        // A dark frame reaching one pixel up and left of the slot, a light one-pixel edge at the
        // bottom and right, then the 16×16 fill.
        g.fill(x - 1, y - 1, x + 17, y + 17, SLOT_DARK);
        g.fill(x, y, x + 17, y + 17, LIGHT);
        g.fill(x, y, x + 16, y + 16, SLOT_FILL);
    }
}
