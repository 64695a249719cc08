/*
 * Client screen for a storage cabinet whose contents exist only as a mirrored list of entries, not
 * as container slots. refresh() reads the menu mirror's entries and version, builds the current
 * day's price function, and passes both with the search and filter query to StorageCabinetView to
 * produce the visible list `shown` and two summaries. containerTick calls refresh when the mirror
 * version moves or, checked every 20 counted ticks, when the market day changes. Clicks on the
 * grid map screen coordinates to an index into `shown` and send action payloads to the server
 * instead of moving items locally. Sort and filter state is static and outlives one screen
 * instance, while the search text and scroll row belong to each instance.
 */
package com.obnerel.tcgpacks.cabinet.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.cabinet.StorageCabinetMenu;
import com.obnerel.tcgpacks.cabinet.StorageCabinetPayloads;
import com.obnerel.tcgpacks.cabinet.StorageCabinetView;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 * Grid GUI showing the whole cabinet inventory in a scrollable, creative-style slot grid.
 *
 * <p>Each cell is a virtual slot: clicking pulls one card of that entry onto the
 * cursor, shift-clicking pulls a stack, and clicking while carrying cards puts
 * them into the cabinet. Above the grid sit search, sort and filter controls. The
 * menu's client-side mirror of the cabinet keeps the view live and lets search,
 * sort, filtering, paging and summary totals run locally.</p>
 */
public class StorageCabinetScreen extends AbstractContainerScreen<StorageCabinetMenu> {

    /**
     * Fill colours are packed ARGB with a full alpha byte; HOVER is translucent so the item under
     * a hovered cell stays visible.
     */
    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int SLOT_FILL = 0xFF8B8B8B;
    private static final int GRID_BG = 0xFF2B2B2B;
    private static final int CELL_BG = 0xFF3A3A3A;
    private static final int HOVER = 0x60FFFFFF;
    /**
     * LABEL, MUTED and GRID_TEXT are used only as text colours for drawString and
     * drawCenteredString.
     */
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x6A6A6A;
    private static final int GRID_TEXT = 0xB0B0B0;

    /** Scrollbar track geometry, relative to the GUI origin. */
    private static final int SCROLL_X = 227;
    /**
     * Both overScrollbar and renderBg use this width, so the hit area and the drawn track cover
     * the same columns.
     */
    private static final int SCROLL_W = 6;
    /** Grid viewport height: five 18 px cell rows. */
    private static final int GRID_H = 90;

    // Filter choices persist across openings of the GUI for the client session.
    private static StorageCabinetView.Sort sort = StorageCabinetView.Sort.SET;
    /**
     * False means ascending; the direction button flips it and its arrow.
     */
    private static boolean descending;
    /**
     * A null value in any of these three filters means "all", and is the first choice each filter
     * button cycles through.
     */
    private static StorageCabinetContents.Type typeFilter;
    private static String setFilter;
    private static Variant variantFilter;

    /**
     * Per instance, so it starts empty for each new screen; init restores it into the rebuilt
     * search box after a resize.
     */
    private String search = "";

    private EditBox searchBox;

    /** Mirror contents at the last refresh; search/sort run over this without re-querying. */
    private List<StorageCabinetContents.Entry> entries = List.of();
    /** {@link #entries} after the current filters and sort, paged into the grid. */
    private List<StorageCabinetContents.Entry> shown = List.of();
    /**
     * Empty placeholder until refresh fills in real totals; filtered starts as the same object.
     */
    private StorageCabinetView.Summary all = new StorageCabinetView.Summary(0, 0, 0);
    private StorageCabinetView.Summary filtered = all;
    /**
     * Returns -1 for every kind until a market day is known; render shows a combined value only
     * when the price is above zero.
     */
    private ToLongFunction<StorageCabinetContents.Kind> prices = k -> -1;

    /**
     * Holds -1 until refresh records the mirror's version, which containerTick compares to spot
     * content changes.
     */
    private int seenVersion = -1;
    /**
     * Stays null with no level loaded; equals against null is false in containerTick, so a refresh
     * runs once a level appears.
     */
    private LocalDate seenDay;

    /** First visible row of the grid. */
    private int row;
    /**
     * Set only by a left-click on the scrollbar track and cleared on any mouse release.
     */
    private boolean dragging;
    /**
     * Advanced only on ticks where the mirror version is unchanged, so the day check runs every 20
     * such ticks.
     */
    private int ticks;

    public StorageCabinetScreen(StorageCabinetMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = StorageCabinetMenu.WIDTH;
        this.imageHeight = StorageCabinetMenu.HEIGHT;
        this.inventoryLabelX = StorageCabinetMenu.INV_X;
        // The inventory label uses a fixed row rather than one derived from INV_Y.
        this.inventoryLabelY = 163;
    }

    private StorageCabinetView.Query query() {
        // Snapshot of the search text, the three filters and the sort, built fresh on each
        // refresh.
        return new StorageCabinetView.Query(search, typeFilter, setFilter, variantFilter, sort, descending);
    }

    /**
     * Recompute prices and re-run the filter/sort pipeline over the mirrored contents.
     * Called on every cabinet change and when the market day changes, so prices stay current.
     */
    private void refresh() {
        // With no level there is no market day, so prices fall back to the -1 function.
        Level level = Minecraft.getInstance().level;
        seenDay = level == null ? null : Market.today(level);
        prices = seenDay == null ? k -> -1 : StorageCabinetView.prices(seenDay);
        // Recording the version together with the entries lets containerTick tell later whether
        // this list is stale.
        entries = menu.mirror().entries();
        seenVersion = menu.mirror().version();
        shown = StorageCabinetView.apply(entries, query(), prices);
        // Two summaries are kept: all covers every mirrored entry, filtered covers only what
        // passes the query.
        all = StorageCabinetView.summary(entries, prices);
        filtered = StorageCabinetView.summary(shown, prices);
        // A filter change can shrink the grid under the current scroll position.
        row = Math.max(0, Math.min(row, maxRow()));
    }

    private int maxRow() {
        // Ceiling division of entries by columns; if COLUMNS were 12, 61 entries would give (61 +
        // 11) / 12 = 6 rows.
        int rows = (shown.size() + StorageCabinetMenu.COLUMNS - 1) / StorageCabinetMenu.COLUMNS;
        // Rows beyond the visible ROWS are what can be scrolled; a list that fits the viewport
        // gives 0.
        return Math.max(0, rows - StorageCabinetMenu.ROWS);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A version change takes priority, and on that tick the counter is not advanced.
        if (menu.mirror().version() != seenVersion) {
            refresh(); // the mirrored contents changed
        } else if (++ticks % 20 == 0) {
            Level level = Minecraft.getInstance().level;
            // Market.today is asked only once per 20 counted ticks; a different day re-runs the
            // pipeline with new prices.
            if (level != null && !Market.today(level).equals(seenDay)) {
                refresh(); // a new market day brings new prices
            }
        }
    }

    /** The mirrored entry displayed under a mouse position, or {@code null} for an empty cell. */
    private StorageCabinetContents.Entry entryAt(double mouseX, double mouseY) {
        int index = cellAt(mouseX, mouseY);
        // Blank cells past the end of `shown` on the last page give null, as do positions outside
        // the grid.
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    /** The grid cell index under a mouse position, or {@code -1} outside the grid. */
    private int cellAt(double mouseX, double mouseY) {
        double x = mouseX - leftPos - StorageCabinetMenu.GRID_X;
        double y = mouseY - topPos - StorageCabinetMenu.GRID_Y;
        // The 216 width and GRID_H must match the drawn grid; negatives are rejected before the
        // int cast, since truncation toward zero would send -0.5 to cell 0.
        if (x < 0 || y < 0 || x >= 216 || y >= GRID_H) {
            return -1;
        }
        // Adds the scroll row to the viewport row; with 18 px cells, y = 40 and x = 50 give
        // viewport row 2, column 2, so index (row + 2) * COLUMNS + 2.
        return (row + (int) y / StorageCabinetMenu.CELL) * StorageCabinetMenu.COLUMNS + (int) x / StorageCabinetMenu.CELL;
    }

    @Override
    protected void init() {
        super.init();
        // Runs before the widgets are built so the grid, summaries and clamped row match the
        // mirror's current contents.
        refresh();
        int x = leftPos;
        int y = topPos;
        // init() reruns on every resize: keep the search text, focus, and filter labels.
        boolean focused = searchBox != null && searchBox.isFocused();
        // A new box is made on each init; the old box's focus was captured just above, before it
        // is replaced.
        searchBox = new EditBox(font, x + 8, y + 28, 104, 14,
                Component.translatable("tcgpacks.storage_cabinet.search"));
        searchBox.setMaxLength(40);
        searchBox.setHint(Component.translatable("tcgpacks.storage_cabinet.search").withStyle(ChatFormatting.DARK_GRAY));
        // The responder is attached only after this call, so restoring the text here does not
        // trigger a refresh.
        searchBox.setValue(search);
        searchBox.setTooltip(Tooltip.create(Component.translatable("tcgpacks.storage_cabinet.search_tooltip")));
        searchBox.setResponder(text -> {
            if (!text.equals(search)) { // setValue can replay the current text
                search = text;
                // A new search starts the grid again at its top row.
                row = 0;
                refresh();
            }
        });
        addRenderableWidget(searchBox);
        if (focused) {
            setFocused(searchBox);
        }
        addRenderableWidget(Button.builder(sortLabel(), b -> {
            // Walks every Sort value in declaration order; holding shift steps backward.
            sort = cycle(List.of(StorageCabinetView.Sort.values()), sort);
            b.setMessage(sortLabel());
            requery();
        }).bounds(x + 116, y + 27, 96, 16).tooltip(Tooltip.create(Component.translatable("tcgpacks.storage_cabinet.sort_tooltip"))).build());
        // The arrow glyph is the only indication of direction: down for descending, up for
        // ascending.
        addRenderableWidget(Button.builder(Component.literal(descending ? "▼" : "▲"), b -> {
            descending = !descending;
            b.setMessage(Component.literal(descending ? "▼" : "▲"));
            requery();
        }).bounds(x + 214, y + 27, 18, 16).tooltip(Tooltip.create(Component.translatable("tcgpacks.storage_cabinet.direction_tooltip"))).build());
        Tooltip filterTip = Tooltip.create(Component.translatable("tcgpacks.storage_cabinet.filter_tooltip"));
        addRenderableWidget(Button.builder(typeLabel(), b -> {
            // Options are rebuilt from the mirrored entries on each press, so only types now
            // present are offered; a filter no longer present is not found and cycle falls back to
            // null.
            List<StorageCabinetContents.Type> options = new ArrayList<>();
            options.add(null);
            options.addAll(StorageCabinetView.types(entries));
            typeFilter = cycle(options, typeFilter);
            b.setMessage(typeLabel());
            requery();
        }).bounds(x + 8, y + 45, 70, 16).tooltip(filterTip).build());
        addRenderableWidget(Button.builder(setLabel(), b -> {
            // The set list comes from StorageCabinetView.sets, which may include the "era:" keys
            // that setLabel names specially.
            List<String> options = new ArrayList<>();
            options.add(null);
            options.addAll(StorageCabinetView.sets(entries));
            setFilter = cycle(options, setFilter);
            b.setMessage(setLabel());
            requery();
        }).bounds(x + 80, y + 45, 84, 16).tooltip(filterTip).build());
        addRenderableWidget(Button.builder(variantLabel(), b -> {
            List<Variant> options = new ArrayList<>();
            options.add(null);
            options.addAll(StorageCabinetView.variants(entries));
            variantFilter = cycle(options, variantFilter);
            b.setMessage(variantLabel());
            requery();
        }).bounds(x + 166, y + 45, 66, 16).tooltip(filterTip).build());
        // Store-all carries no kind; its button sits just above the player inventory.
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.storage_cabinet.store_all"),
                b -> send(StorageCabinetMenu.Action.STORE_ALL, null))
                .bounds(x + 128, y + StorageCabinetMenu.INV_Y - 16, 104, 14)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.storage_cabinet.store_all_tooltip")))
                .build());
    }

    /** Changed a filter or the sort: re-run the pipeline and back to the first page. */
    private void requery() {
        // Unlike a mirror change, a query change always returns to the first row rather than only
        // clamping it.
        row = 0;
        refresh();
    }

    /** Cycle one step through {@code options} (starting after {@code now}); shift reverses. */
    private static <T> T cycle(List<T> options, T now) {
        // indexOf returns -1 for a value not in the list, which selects index 0 instead of
        // stepping.
        int i = options.indexOf(now);
        int step = hasShiftDown() ? -1 : 1;
        // floorMod wraps both ways: for [null, A, B], B forward gives floorMod(3, 3) = 0, null;
        // null with shift gives floorMod(-1, 3) = 2, B.
        return options.get(i < 0 ? 0 : Math.floorMod(i + step, options.size()));
    }

    private static Component sortLabel() {
        return Component.translatable("tcgpacks.storage_cabinet.sort." + sort.key);
    }

    private static Component typeLabel() {
        return Component.translatable(typeFilter == null
                ? "tcgpacks.storage_cabinet.filter.all_types"
                : "tcgpacks.storage_cabinet.type." + typeFilter.key);
    }

    private static Component setLabel() {
        if (setFilter == null) {
            return Component.translatable("tcgpacks.storage_cabinet.filter.all_sets");
        }
        // Values prefixed "era:" get fixed translated names; other values are looked up as card
        // sets, and an unknown id is shown as raw text.
        if ("era:classic".equals(setFilter)) {
            return Component.translatable("tcgpacks.storage_cabinet.era.classic");
        }
        if ("era:modern".equals(setFilter)) {
            return Component.translatable("tcgpacks.storage_cabinet.era.modern");
        }
        if ("era:sport".equals(setFilter)) {
            return Component.translatable("tcgpacks.storage_cabinet.era.sport");
        }
        if ("era:duel".equals(setFilter)) {
            return Component.translatable("tcgpacks.storage_cabinet.era.duel");
        }
        if ("era:arcane".equals(setFilter)) {
            return Component.translatable("tcgpacks.storage_cabinet.era.arcane");
        }
        CardSet set = CardSets.get(setFilter);
        return set == null ? Component.literal(setFilter) : set.displayName();
    }

    private static Component variantLabel() {
        if (variantFilter == null) {
            return Component.translatable("tcgpacks.storage_cabinet.filter.all_prints");
        }
        // UNLIMITED gets a label of its own here; other variants use their own label.
        return variantFilter == Variant.UNLIMITED
                ? Component.translatable("tcgpacks.storage_cabinet.filter.unlimited")
                : variantFilter.label();
    }

    private void send(StorageCabinetMenu.Action action, StorageCabinetContents.Kind kind) {
        // Kind is null for actions not tied to a grid entry, such as inserting the carried stack
        // or storing everything.
        PacketDistributor.sendToServer(StorageCabinetPayloads.Action.of(action, kind));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int cell = cellAt(mouseX, mouseY);
        // Any grid cell counts, including blank ones, and either the left or right button.
        if (cell >= 0 && (button == 0 || button == 1)) {
            if (!menu.getCarried().isEmpty()) {
                // Anything on the cursor goes into the cabinet, whichever button.
                send(StorageCabinetMenu.Action.INSERT_CARRIED, null);
            } else if (cell < shown.size()) {
                // Shift asks for a stack, otherwise one card; the server handles the move and the
                // mirror update later reaches refresh.
                send(hasShiftDown() ? StorageCabinetMenu.Action.TAKE_STACK : StorageCabinetMenu.Action.TAKE_ONE,
                        shown.get(cell).kind());
            }
            // A blank cell with an empty cursor sends nothing but still consumes the click, so the
            // base class never sees grid clicks.
            return true;
        }
        // Only the left button starts a drag, and the first scrollTo jumps the thumb to the click.
        if (overScrollbar(mouseX, mouseY) && button == 0) {
            dragging = true;
            scrollTo(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared before delegating, so a release anywhere ends a scrollbar drag.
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
        // Above the player inventory area: the wheel pages through the grid one row at a time.
        if (mouseY < topPos + StorageCabinetMenu.INV_Y - 18 && scrollY != 0) {
            // Wheel up (positive scrollY) moves one row toward the top; the result stays within
            // 0..maxRow.
            row = Math.max(0, Math.min(maxRow(), row + (scrollY > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Whether the mouse sits on the scrollbar track. */
    private boolean overScrollbar(double mouseX, double mouseY) {
        double x = mouseX - leftPos - SCROLL_X;
        double y = mouseY - topPos - StorageCabinetMenu.GRID_Y;
        // Shares the grid's vertical span, so the track is exactly as tall as the viewport.
        return x >= 0 && x < SCROLL_W && y >= 0 && y < GRID_H;
    }

    /** Move the thumb so its centre follows the mouse, mapping track position to a row. */
    private void scrollTo(double mouseY) {
        int max = maxRow();
        // The thumb is 15 px tall, leaving 75 px of travel; subtracting 7 centres the thumb on the
        // mouse. At 44.5 px into the track, f = (44.5 - 7) / 75 = 0.5.
        double f = (mouseY - topPos - StorageCabinetMenu.GRID_Y - 7) / (double) (GRID_H - 15);
        // f is clamped to 0..1 before scaling; with f = 0.5 and maxRow 4 the row becomes 2.
        row = (int) Math.round(Math.max(0, Math.min(1, f)) * max);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen even while the search box is focused.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // EditBox leaves Escape to the screen, so a focused field must get every key first;
        // the base class would otherwise run the inventory close-key check.
        if (searchBox.isFocused()
                && (searchBox.keyPressed(keyCode, scanCode, modifiers) || searchBox.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Hovering with an empty cursor inspects the cell's entry.
        StorageCabinetContents.Entry hovered = menu.getCarried().isEmpty()
                ? entryAt(mouseX, mouseY) : null;
        if (hovered != null) {
            ItemStack icon = hovered.kind().stack();
            // Copied into a mutable list so cabinet lines can be appended to the item's own
            // tooltip.
            List<Component> tip = new ArrayList<>(getTooltipFromItem(minecraft, icon));
            tip.add(Component.translatable("tcgpacks.storage_cabinet.in_cabinet", number(hovered.count()))
                    .withStyle(ChatFormatting.WHITE));
            long p = prices.applyAsLong(hovered.kind());
            // The combined value appears only with a known positive price and more than one card;
            // a price of 250 over 4 cards formats 1000.
            if (p > 0 && hovered.count() > 1) {
                tip.add(Component.translatable("tcgpacks.storage_cabinet.together",
                        MoneyAPI.format(p * hovered.count())).withStyle(ChatFormatting.YELLOW));
            }
            // The hint receives the card item's maximum stack size.
            tip.add(Component.translatable("tcgpacks.storage_cabinet.take_hint", icon.getMaxStackSize())
                    .withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        } else if (overSummary(mouseX, mouseY)) {
            // Lines list totals for the whole cabinet, then for the filtered view, then the
            // capacity.
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("tcgpacks.storage_cabinet.summary_all",
                    number(all.pieces()), number(all.distinct()), MoneyAPI.format(all.value())));
            tip.add(Component.translatable("tcgpacks.storage_cabinet.summary_shown",
                    number(filtered.pieces()), number(filtered.distinct()), MoneyAPI.format(filtered.value()))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.translatable("tcgpacks.storage_cabinet.capacity", number(menu.mirror().capacity()))
                    .withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        } else {
            // Neither case applies, so the usual tooltip for real player-inventory slots is drawn.
            renderTooltip(g, mouseX, mouseY);
        }
    }

    private boolean overSummary(int mouseX, int mouseY) {
        // Covers the title row and the summary line, inset 8 px from each side of the panel.
        return mouseX >= leftPos + 8 && mouseX < leftPos + imageWidth - 8 && mouseY >= topPos + 5 && mouseY < topPos + 26;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        panel(g, x, y, imageWidth, imageHeight);
        for (Slot slot : menu.slots) { // player inventory only; the cabinet has no real slots
            slot(g, x + slot.x, y + slot.y);
        }

        // Grid viewport: black moat, dark backdrop, then five rows of cells.
        int gx = x + StorageCabinetMenu.GRID_X;
        int gy = y + StorageCabinetMenu.GRID_Y;
        // Must equal the width cellAt accepts, or hover and clicks would not line up with the
        // cells.
        int gw = 216;
        // Filled one pixel wider on each side to give the grid a black border.
        g.fill(gx - 1, gy - 1, gx + gw + 1, gy + GRID_H + 1, 0xFF000000);
        g.fill(gx, gy, gx + gw, gy + GRID_H, GRID_BG);
        int hoveredCell = cellAt(mouseX, mouseY);
        for (int r = 0; r < StorageCabinetMenu.ROWS; r++) {
            for (int c = 0; c < StorageCabinetMenu.COLUMNS; c++) {
                // Same index formula as cellAt, so the highlighted cell is the one a click would
                // act on.
                int index = (row + r) * StorageCabinetMenu.COLUMNS + c;
                int cx = gx + c * StorageCabinetMenu.CELL;
                int cy = gy + r * StorageCabinetMenu.CELL;
                // The 1 px inset leaves the dark backdrop showing between cells; cells past
                // `shown` get only this background.
                g.fill(cx + 1, cy + 1, cx + StorageCabinetMenu.CELL - 1, cy + StorageCabinetMenu.CELL - 1, CELL_BG);
                if (index < shown.size()) {
                    StorageCabinetContents.Entry e = shown.get(index);
                    ItemStack stack = e.kind().stack();
                    g.renderItem(stack, cx + 1, cy + 1);
                    // A count badge only above one card, shortened by compact so large counts fit
                    // the cell.
                    g.renderItemDecorations(font, stack, cx + 1, cy + 1,
                            e.count() > 1 ? compact(e.count()) : null);
                }
                // Drawn after the item so the translucent highlight lies over it.
                if (index == hoveredCell) {
                    g.fill(cx + 1, cy + 1, cx + StorageCabinetMenu.CELL - 1, cy + StorageCabinetMenu.CELL - 1, HOVER);
                }
            }
        }

        // Scrollbar track with a fixed-height thumb.
        int sx = x + SCROLL_X;
        g.fill(sx, gy - 1, sx + SCROLL_W, gy + GRID_H + 1, 0xFF000000);
        g.fill(sx + 1, gy, sx + SCROLL_W - 1, gy + GRID_H, SHADOW);
        int max = maxRow();
        // Thumb offset scales the row over the 75 px travel: row 2 of maxRow 4 gives round(75 *
        // 0.5) = 38 px.
        int thumbY = gy + (max == 0 ? 0 : Math.round((GRID_H - 15) * (float) row / max));
        // A grey thumb marks that there is nothing to scroll; it then stays at the top.
        g.fill(sx + 1, thumbY, sx + SCROLL_W - 1, thumbY + 15, max == 0 ? SLOT_FILL : 0xFFE0E0E0);

        if (shown.isEmpty()) {
            // Loading before the mirror has received data, empty when the cabinet has no entries,
            // and no-match when filters hide all of them.
            Component msg = Component.translatable(!menu.mirror().received()
                    ? "tcgpacks.storage_cabinet.loading"
                    : entries.isEmpty() ? "tcgpacks.storage_cabinet.empty" : "tcgpacks.storage_cabinet.no_match");
            // Truncated to the grid width less margins and centred; the -4 lifts the text about
            // half a line.
            g.drawCenteredString(font, Language.getInstance().getVisualOrder(fit(msg, gw - 8)),
                    gx + gw / 2, gy + GRID_H / 2 - 4, GRID_TEXT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates here are relative to the GUI origin.
        g.drawString(font, title, 8, 6, LABEL, false);
        Component fill = Component.translatable("tcgpacks.storage_cabinet.fill",
                number(menu.mirror().used()), number(menu.mirror().capacity()));
        // The fill counter is right-aligned by measuring its width against the panel's right
        // margin.
        g.drawString(font, fill, imageWidth - 8 - font.width(fill), 6, LABEL, false);
        Component line = Component.translatable("tcgpacks.storage_cabinet.summary",
                number(all.pieces()), number(all.distinct()), MoneyAPI.format(all.value()));
        // The summary line is cut with an ellipsis so it never passes the panel's inner width.
        g.drawString(font, Language.getInstance().getVisualOrder(fit(line, imageWidth - 16)), 8, 17, MUTED, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }

    /**
     * A compact count for a cell badge: plain under 1000, truncated to tenths of a "k"
     * under 10 000, whole "k" above.
     */
    private static String compact(int n) {
        // Examples: 999 gives "999", 1234 gives "1.2k", 2000 gives "2k", 9999 gives "9.9k", 12345
        // gives "12k"; digits are truncated, never rounded.
        if (n < 1_000) {
            return Integer.toString(n);
        }
        if (n < 10_000) {
            int tenths = n / 100; // tenths of a thousand
            return tenths % 10 == 0 ? tenths / 10 + "k" : tenths / 10 + "." + tenths % 10 + "k";
        }
        return n / 1_000 + "k";
    }

    /** A number formatted for the player's language. */
    private static String number(long n) {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // The game's code uses an underscore, such as "en_us", which becomes the tag "en-us"; no
        // selection falls back to the root locale.
        Locale locale = code == null ? Locale.ROOT : Locale.forLanguageTag(code.replace('_', '-'));
        // Grouping separators follow that locale.
        return NumberFormat.getIntegerInstance(locale).format(n);
    }

    /** {@code text} cut to fit {@code width} px with an ellipsis, by the font's own measure. */
    private FormattedText fit(Component text, int width) {
        // Text that already fits is returned unchanged.
        if (font.width(text) <= width) {
            return text;
        }
        // Cuts to the width minus the ellipsis' own width, so text plus ellipsis stays within the
        // limit.
        return FormattedText.composite(font.substrByWidth(text, width - font.width("…")), FormattedText.of("…"));
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // A black outline, light top and left bevel, shadow bottom and right bevel, then the
        // centre repainted in panel grey.
        g.fill(x, y, x + w, y + h, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, LIGHT);
        g.fill(x + 1, y + 1, x + 3, y + h - 1, LIGHT);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, PANEL);
    }

    /** Vanilla-style sunken 16x16 item slot at ({@code x}, {@code y}). */
    private static void slot(GuiGraphics g, int x, int y) {
        // The dark square sets the top-left edge; the light fill one pixel lower right leaves only
        // a bottom-right edge before the slot body covers the rest.
        g.fill(x - 1, y - 1, x + 17, y + 17, SLOT_DARK);
        g.fill(x, y, x + 17, y + 17, LIGHT);
        g.fill(x, y, x + 16, y + 16, SLOT_FILL);
    }
}
