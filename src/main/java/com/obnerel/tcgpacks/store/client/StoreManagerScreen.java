/*
 * A client-side screen where the store's owner edits per-product prices and a store-wide markup
 * percentage, and sees the store's traffic summary. The server's Open payload supplies the rows,
 * the markup and the traffic. Edits go into a local price map keyed by product, and refilter
 * narrows the rows to the current filter and search. Each rebuild lays out widgets for one page of
 * those rows starting at offset. Nothing reaches the server until onClose, which compares the
 * local map with the prices first received and sends only the differences plus the markup in one
 * Prices packet.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.store.Customer;
import com.obnerel.tcgpacks.store.PriceClerk;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.StoreManager;
import com.obnerel.tcgpacks.store.StoreRating;
import com.obnerel.tcgpacks.store.StoreTraffic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The store manager screen: per-product prices, a markup applied to all visible rows,
 * and a summary of the store's customer traffic.
 */
public class StoreManagerScreen extends Screen {
    /**
     * Panel size in GUI pixels; init and both render methods centre the panel by subtracting these
     * from the screen size.
     */
    private static final int W = 316;
    private static final int H = 254;

    /**
     * The list shows ROWS rows of ROW_H pixels each, so the list area is 120 pixels tall starting
     * LIST_Y below the panel top.
     */
    private static final int ROWS = 6;
    private static final int ROW_H = 20;
    private static final int LIST_Y = 86;
    private static final int FILTER_Y = 56;
    private static final int FILTER_W = 112;
    /** Y of the traffic summary line. */
    private static final int INFO_Y = 41;

    /**
     * Column x offsets from the panel's left edge. C_MARKET, C_CHANCE and C_STOCK are right edges
     * because those columns are drawn through right(); the others are left edges.
     */
    private static final int C_NAME = 8;
    private static final int C_MARKET = 150;
    private static final int C_MINUS = 156;
    private static final int C_BOX = 170;
    private static final int BOX_W = 50;
    private static final int C_PLUS = 222;
    private static final int C_MARKET_BTN = 236;
    private static final int C_CHANCE = 276;
    private static final int C_STOCK = 308;

    /**
     * Fill colours carry a full alpha byte; the text colours below are plain RGB.
     */
    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int LIST_BG = 0xFF2B2B2B;
    private static final int LIST_ALT = 0xFF333333;
    private static final int TAB_OFF = 0xFFA8A8A8;
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x9A9A9A;
    private static final int WHITE = 0xFFFFFF;
    private static final int GOOD = 0x6CCB6C;
    private static final int WARN = 0xE0A040;
    private static final int BAD = 0xFF6060;

    private enum Filter {
        /** Everything except the cards themselves. */
        ALL("all"),
        SEALED("sealed"),
        /** Lists nothing; cards are priced at the register by the markup. */
        CARDS("cards");

        /**
         * Suffix of the translation key for the filter button's label.
         */
        final String key;

        Filter(String key) {
            this.key = key;
        }

        /**
         * As coded, ALL and SEALED both show every non-card product, and CARDS shows nothing.
         */
        boolean shows(Product p) {
            return this != CARDS && !p.isCard();
        }
    }

    /** Sticky across opens. */
    private static Filter filter = Filter.ALL;

    /** Tab keys; only the first tab is usable. */
    private static final String[] TABS = {"prices", "orders", "accounts"};

    /**
     * The server's opening snapshot; its markup and traffic are read again at render and close
     * time.
     */
    private final StoreManager.Open payload;

    /**
     * Every product row the server sent, in the server's order; filtering never changes this list,
     * only shown.
     */
    private final List<StoreManager.Row> rows;

    /** {@link #rows} behind the filter and search. */
    private final List<StoreManager.Row> shown = new ArrayList<>();

    /**
     * Rebuilt on every init, so the typed text lives in searchText rather than in the widget.
     */
    private EditBox search;
    private String searchText = "";
    /** Where the caret should be the next time widgets are built. */
    private boolean searchFocused;

    /** What is in each box, kept across filter/search changes within the open screen. */
    private final Map<Product, Long> prices = new HashMap<>();
    /**
     * Prices as first received, the baseline onClose compares against; nothing in the screen
     * writes to it after construction.
     */
    private final Map<Product, Long> sent = new HashMap<>();

    /**
     * Index into shown of the first visible row, kept between 0 and shown.size() - ROWS.
     */
    private int offset;

    /**
     * Like search, the box is recreated on each rebuild, so percentText keeps the typed value,
     * valid or not.
     */
    private EditBox percent;
    private String percentText;

    /**
     * Both maps start with each row's received price, so a product counts as changed only once its
     * box value moves away from it.
     */
    public StoreManagerScreen(StoreManager.Open payload) {
        super(Component.translatable("block.tcgpacks.store_manager"));
        this.payload = payload;
        this.rows = payload.rows();
        this.percentText = String.valueOf(payload.markupPercent());
        for (StoreManager.Row row : rows) {
            prices.put(row.product(), row.price());
            sent.put(row.product(), row.price());
        }
        // Runs before init so the first layout already has the filtered rows.
        refilter();
    }

    /**
     * A row must pass the filter and, when the search is not blank, contain the search text
     * case-insensitively in its name followed by a space and its set name. The final clamp keeps
     * offset in range after the list shrinks: with 10 shown rows and offset 6 it becomes 4, and
     * with 4 rows it becomes 0.
     */
    private void refilter() {
        shown.clear();
        String needle = searchText.trim().toLowerCase(Locale.ROOT);
        for (StoreManager.Row row : rows) {
            Product p = row.product();
            if (!filter.shows(p)) {
                continue;
            }
            if (!needle.isEmpty()
                    && !(p.name().getString() + " "
                            + p.setName().getString())
                            .toLowerCase(Locale.ROOT)
                            .contains(needle)) {
                continue;
            }
            shown.add(row);
        }
        offset = Math.max(0, Math.min(offset, shown.size() - ROWS));
    }

    /**
     * Null while no world is loaded on the client.
     */
    private static Level level() {
        return Minecraft.getInstance().level;
    }

    /**
     * Returns -1 without a world; every caller treats a value of 0 or below as having no market
     * price.
     */
    private static long market(Product p) {
        Level level = level();
        return level == null ? -1L : p.market(level);
    }

    @Override
    protected void init() {
        // Top-left corner of the centred panel, recomputed on each call because the screen size
        // can change between rebuilds.
        int left = (width - W) / 2;
        int top = (height - H) / 2;

        addRenderableWidget(Button.builder(
                        Component.translatable("tcgpacks.store.manager.filter." + filter.key),
                        b -> {
                            // Cycles ALL, SEALED, CARDS and back to ALL by ordinal; the static
                            // field keeps the choice for the next time the screen opens.
                            filter = Filter.values()[(filter.ordinal() + 1) % Filter.values().length];
                            offset = 0;
                            refilter();
                            rebuildWidgets();
                        })
                .bounds(left + 8, top + FILTER_Y, FILTER_W, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.manager.filter_tooltip")))
                .build());

        // The search box fills the rest of the filter row, from 6 pixels after the filter button
        // to 8 pixels inside the panel's right edge.
        int boxX = left + 8 + FILTER_W + 6;
        search = new EditBox(font, boxX, top + FILTER_Y + 1, left + W - 8 - boxX, 14,
                Component.translatable("tcgpacks.store.manager.search"));
        search.setMaxLength(40);
        search.setHint(Component.translatable("tcgpacks.store.manager.search")
                .withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(searchText);
        // Only a real change in the text refilters and rebuilds, and each change jumps back to the
        // first page.
        search.setResponder(text -> {
            if (!text.equals(searchText)) {
                searchText = text;
                offset = 0;
                refilter();
                // Rebuilding drops the caret unless it is carried over.
                searchFocused = true;
                rebuildWidgets();
            }
        });
        addRenderableWidget(search);
        // The flag is cleared once used, so later rebuilds from scrolling or the filter button do
        // not pull focus into the search box.
        if (searchFocused) {
            setFocused(search);
            search.setFocused(true);
            searchFocused = false;
        }

        // Widgets exist only for the visible page; on a short last page the loop stops at the end
        // of shown.
        for (int i = 0; i < ROWS && offset + i < shown.size(); i++) {
            Product p = shown.get(offset + i).product();
            // The +3 centres the 14-pixel-high widgets in the 20-pixel row.
            int y = top + LIST_Y + i * ROW_H + 3;

            EditBox box = new EditBox(font, left + C_BOX, y, BOX_W, 14,
                    Component.translatable("tcgpacks.store.manager.your_price"));
            box.setMaxLength(10);
            long m = market(p);
            // The empty box shows the market price as a grey hint, or "-" when there is none, so
            // an unset price still shows what the row sells for.
            box.setHint(Component.literal(m > 0 ? plain(m) : "-").withStyle(ChatFormatting.DARK_GRAY));
            // A stored 0 means unset and shows as an empty box, letting the hint through.
            box.setValue(prices.get(p) > 0 ? plain(prices.get(p)) : "");
            // Invalid text turns the box red and leaves the stored price as it was; valid text is
            // stored clamped to 0 through 10,000,000 cents, and an emptied box parses to 0, which
            // unsets the price.
            box.setResponder(text -> {
                Long cents = parse(text);
                box.setTextColor(cents == null ? 0xFF6060 : 0xE0E0E0);
                if (cents != null) {
                    prices.put(p, Math.max(0, Math.min(10_000_000L, cents)));
                }
            });
            addRenderableWidget(Button.builder(Component.literal("-"), b -> step(p, box, -1))
                    .bounds(left + C_MINUS, y, 13, 14)
                    .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.manager.step_hint")))
                    .build());
            addRenderableWidget(box);
            addRenderableWidget(Button.builder(Component.literal("+"), b -> step(p, box, 1))
                    .bounds(left + C_PLUS, y, 13, 14)
                    .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.manager.step_hint")))
                    .build());

            // Clears the price so the row sells at market.
            addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.manager.market_button"),
                            b -> {
                                // Setting the box to empty re-fires its responder, which parses ""
                                // to 0 and stores the same value.
                                prices.put(p, 0L);
                                box.setValue("");
                            })
                    .bounds(left + C_MARKET_BTN, y, 24, 14)
                    .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.manager.market_tooltip")))
                    .build());
        }

        // Only when there is more than one page.
        if (shown.size() > ROWS) {
            // These buttons move a whole page, while the mouse wheel moves one row.
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> scroll(-ROWS))
                    .bounds(left + W - 36, top + LIST_Y + ROWS * ROW_H + 3, 14, 12)
                    .build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> scroll(ROWS))
                    .bounds(left + W - 20, top + LIST_Y + ROWS * ROW_H + 3, 14, 12)
                    .build());
        }

        // Top of the bottom bar, 26 pixels above the panel's lower edge; render uses the same
        // value to place the markup label.
        int by = top + H - 26;
        // The percent box starts just after the width of the markup label that render draws at
        // left + 8.
        percent = new EditBox(font, left + 8 + font.width(Component.translatable("tcgpacks.store.manager.all_markup")) + 4,
                by + 3, 30, 14, Component.translatable("tcgpacks.store.manager.all_markup"));
        // Four characters are enough for the accepted range, from "-90" to "1000".
        percent.setMaxLength(4);
        percent.setValue(percentText);
        percent.setResponder(t -> percentText = t);
        addRenderableWidget(percent);

        // The 14-pixel gap leaves room for the "%" that render draws 3 pixels after the box.
        int after = percent.getX() + percent.getWidth() + 14;
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.manager.apply"),
                        b -> applyMarkup())
                .bounds(after, by + 2, 60, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.manager.apply_tooltip")))
                .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W - 8 - 60, by + 2, 60, 16)
                .build());

        addRenderableWidget(Button.builder(
                Component.translatable("tcgpacks.store.manager.clerk"), b -> {
                    // Save pending prices before switching to the clerk.
                    onClose();
                    // The clerk action is sent as its ordinal together with this block's position.
                    PacketDistributor.sendToServer(new PriceClerk.Act(payload.pos(), PriceClerk.Action.OPEN.ordinal()));
                })
                .bounds(left + W - 8 - 70, top + 19, 70, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.manager.clerk_tooltip")))
                .build());
    }

    /**
     * Clamps to the last full page, so with 14 shown rows the largest offset is 8, and a step from
     * 6 by +6 lands on 8 rather than 12; no rebuild happens when the offset does not move.
     */
    private void scroll(int by) {
        int max = Math.max(0, shown.size() - ROWS);
        int next = Math.max(0, Math.min(max, offset + by));
        if (next != offset) {
            offset = next;
            rebuildWidgets();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is consumed only when there is more than one page; wheel-up (positive scrollY)
        // moves one row toward the top.
        if (shown.size() > ROWS && scrollY != 0) {
            scroll(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Plain clicks step ten cents, shift a dollar and ctrl ten dollars. */
    private void step(Product p, EditBox box, int sign) {
        // Sizes are in cents, and ctrl is checked before shift, so ctrl+shift steps ten dollars.
        long size = hasControlDown() ? 1000 : hasShiftDown() ? 100 : 10;
        // An empty box steps off the market price.
        long now = prices.get(p) > 0 ? prices.get(p) : Math.max(0, market(p));
        // The result never drops below 1 cent, so stepping down cannot turn a set price back into
        // market. For example, an empty box over a 395-cent market plus a shift-click gives 495.
        long next = Math.max(1, Math.min(10_000_000L, now + sign * size));
        prices.put(p, next);
        box.setValue(plain(next));
    }

    /**
     * Fills every visible box from the percentage, off each row's market price.
     * Local until the screen closes.
     */
    private void applyMarkup() {
        // A percentage that does not parse or is out of range makes the click do nothing.
        Long pct = parsePercentOrNull();
        if (pct == null) {
            return;
        }
        for (StoreManager.Row row : shown) {
            long m = market(row.product());
            // Rows with no market price keep whatever price they had.
            if (m <= 0) {
                continue;
            }
            // A 0 % markup clears the price so the row follows market. Otherwise, market 400 at
            // +25 gives round(400 * 125 / 100.0) = 500, and at -90 gives 40, with a floor of 1
            // cent.
            prices.put(row.product(), pct == 0 ? 0 : Math.max(1, Math.round(m * (100.0 + pct) / 100.0)));
        }
        // Rebuilding refills the boxes from the updated map.
        rebuildWidgets();
    }

    // -----------------------------------------------------------------------
    // Money
    // -----------------------------------------------------------------------

    private Long parsePercentOrNull() {
        Long pct;
        try {
            // A leading "+" and a trailing "%" are stripped, so "+15%" reads as 15.
            pct = Long.parseLong(percentText.trim().replace("%", "").replace("+", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        // Values outside -90 through 1000 count as unusable, the same as unparseable text.
        return (pct >= -90 && pct <= 1000) ? pct : null;
    }

    private static String plain(long cents) {
        // Cents to a dollar string with two decimals, such as 1234 to "12.34"; callers pass only
        // positive amounts.
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    /** Locale-independent: a German keyboard offers "2,5", and both spellings mean $2.50. */
    static Long parse(String text) {
        // Spaces and "$" are removed and commas become points, so "$ 2,5" becomes "2.5" and then
        // 250; "1,000.50" turns into "1.000.50", which fails to parse and gives null.
        String t = text.trim().replace("$", "").replace(",", ".").replace(" ", "");
        if (t.isEmpty()) {
            // Empty input means unset (0), not invalid.
            return 0L;
        }
        try {
            BigDecimal value = new BigDecimal(t);
            if (value.signum() < 0) {
                return null;
            }
            // Fractions of a cent round half up, so "1.005" becomes 101. A value too large for a
            // long throws ArithmeticException and, like malformed text or a negative number,
            // returns null.
            return value.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int left = (width - W) / 2;
        int top = (height - H) / 2;
        panel(g, left, top, W, H);
        drawTabs(g, left, top);

        // Banded rows.
        int lx = left + 6;
        int ly = top + LIST_Y;
        g.fill(lx, ly, left + W - 6, ly + ROWS * ROW_H, LIST_BG);
        // Every second row gets the lighter band, and only while that row holds an entry, so empty
        // rows at the end stay plain.
        for (int i = 1; i < ROWS && offset + i < shown.size(); i += 2) {
            g.fill(lx, ly + i * ROW_H, left + W - 6, ly + (i + 1) * ROW_H, LIST_ALT);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything below is drawn after super.render, so this text sits over the background and
        // widgets.
        super.render(g, mouseX, mouseY, partialTick);
        int left = (width - W) / 2;
        int top = (height - H) / 2;

        g.drawString(font, title, left + 8, top + 7, LABEL, false);

        // The in-game date, right-aligned in the title bar.
        Level level = level();
        if (level != null) {
            LocalDate today = Market.today(level);
            Component date = Component.translatable("tcgpacks.store.manager.today",
                    today.getDayOfMonth(), today.getMonthValue(), today.getYear());
            // Right-aligned by subtracting the date's width from the panel's inner right edge.
            g.drawString(font, date, left + W - 8 - font.width(date), top + 7, LABEL, false);
        }

        // Column headers sit 10 pixels above the list, each aligned the same way as the values
        // under it.
        int hy = top + LIST_Y - 10;
        g.drawString(font, Component.translatable("tcgpacks.store.manager.col.product"), left + C_NAME, hy, LABEL, false);
        right(g, Component.translatable("tcgpacks.store.manager.col.market"), left + C_MARKET, hy, LABEL);
        g.drawString(font, Component.translatable("tcgpacks.store.manager.col.price"), left + C_BOX, hy, LABEL, false);
        right(g, Component.translatable("tcgpacks.store.manager.col.chance"), left + C_CHANCE, hy, LABEL);
        right(g, Component.translatable("tcgpacks.store.manager.col.stock"), left + C_STOCK, hy, LABEL);

        int ly = top + LIST_Y;
        Product tipProduct = null;
        for (int i = 0; i < ROWS && offset + i < shown.size(); i++) {
            StoreManager.Row row = shown.get(offset + i);
            int ry = ly + i * ROW_H;
            Product p = row.product();
            long market = market(p);

            // Clamped so a long product name leaves room for the market column.
            g.drawString(font, Language.getInstance().getVisualOrder(fit(p.name(), C_MARKET - C_NAME - 50)),
                    left + C_NAME, ry + 6, WHITE, false);
            // The hover area matches the name's clamped width: from C_NAME to 50 pixels before the
            // market column's right edge.
            if (mouseX >= left + C_NAME && mouseX < left + C_MARKET - 50
                    && mouseY >= ry && mouseY < ry + ROW_H) {
                tipProduct = p;
            }

            // Shows the market price, or "-" when there is none.
            right(g, Component.literal(market > 0 ? GuiText.money(font, market, 48) : "-"),
                    left + C_MARKET, ry + 6, MUTED);

            // Chance a customer buys at your price, or at market when the box is unset.
            long own = prices.getOrDefault(p, 0L);
            // An unset price (0) is judged at market, so the chance shown is what the row would
            // get if it sold at market.
            long price = own > 0 ? own : market;
            if (market > 0 && price > 0) {
                // Customer.buyChance receives the price as a multiple of market, such as 1.25 for
                // 500 cents against 400.
                double chance = Customer.buyChance((double) price / market);
                // Green from 0.85 up, amber above 0.2, and red at 0.2 and below.
                int colour = chance >= 0.85 ? GOOD : chance > 0.2 ? WARN : BAD;
                right(g, Component.literal(Math.round(chance * 100) + " %"), left + C_CHANCE, ry + 6, colour);
            } else {
                // No market price to compare against.
                right(g, Component.translatable("tcgpacks.store.manager.not_out"),
                        left + C_CHANCE, ry + 6, MUTED);
            }

            // Stock is greyed when nothing is left.
            right(g, Component.literal(String.valueOf(row.stock())),
                    left + C_STOCK, ry + 6, row.stock() > 0 ? WHITE : MUTED);
        }

        if (filter == Filter.CARDS) {
            // Cards have no rows: explain the register markup instead.
            Long pct = parsePercentOrNull();
            // A valid typed percentage appears in the note straight away; otherwise the note shows
            // the markup the server sent.
            Component note = Component.translatable("tcgpacks.store.manager.cards_at_register",
                    pct == null ? (long) payload.markupPercent() : (long) pct);
            List<FormattedCharSequence> lines = font.split(note, W - 40);
            // Lines are 10 pixels apart, so starting 5 pixels per line above the list's middle
            // centres the block; two lines start 10 pixels above it.
            int y = ly + ROWS * ROW_H / 2 - lines.size() * 5;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, left + W / 2 - font.width(line) / 2, y, WHITE, false);
                y += 10;
            }
        } else if (shown.isEmpty()) {
            // Tells apart a store with no products from a filter or search that matched none.
            g.drawCenteredString(font, Component.translatable(rows.isEmpty()
                            ? "tcgpacks.store.manager.empty" : "tcgpacks.store.manager.no_match"),
                    left + W / 2, ly + ROWS * ROW_H / 2 - 4, MUTED);
        }

        int below = ly + ROWS * ROW_H + 5;
        g.drawString(font, Language.getInstance().getVisualOrder(
                        fit(Component.translatable("tcgpacks.store.manager.hint"), W - 60)),
                left + 8, below, LABEL, false);

        if (shown.size() > ROWS) {
            // Ceiling division: 14 rows give 3 pages. After wheel scrolling the offset need not be
            // a page multiple, and offset 4 still shows page 1.
            int pages = (shown.size() + ROWS - 1) / ROWS;
            Component page = Component.literal((offset / ROWS + 1) + "/" + pages);
            g.drawString(font, page, left + W - 8 - 32 - font.width(page), below, LABEL, false);
        }

        // Same bottom-bar position init uses for the percent box.
        int by = top + H - 26;
        g.drawString(font, Component.translatable("tcgpacks.store.manager.all_markup"),
                left + 8, by + 6, LABEL, false);
        // Skipped if the box has not been built yet.
        if (percent != null) {
            g.drawString(font, "%", percent.getX() + percent.getWidth() + 3, by + 6, LABEL, false);
        }

        // Hover tooltips come after the rest of the content so they draw on top of it.
        drawTraffic(g, left, top, mouseX, mouseY);
        tabTooltip(g, left, top, mouseX, mouseY);

        // The product tooltip is drawn last, over everything else, listing the product name and
        // grey set name as passed through ShelfScreen.withDistributor.
        if (tipProduct != null) {
            g.renderComponentTooltip(font,
                    ShelfScreen.withDistributor(tipProduct,
                            List.of(tipProduct.name(), tipProduct.setName().copy().withStyle(ChatFormatting.GRAY))),
                    mouseX, mouseY);
        }
    }

    /** The store's traffic summary line, with a detailed tooltip on hover. */
    private void drawTraffic(GuiGraphics g, int left, int top, int mouseX, int mouseY) {
        StoreTraffic t = payload.traffic();
        Locale locale = locale();
        // Turns the star rating's traffic multiplier into a whole-number percentage, so a factor
        // of 1.15 shows as 15.
        int bonus = (int) Math.round((StoreRating.trafficFactor(t.stars()) - 1.0) * 100);
        // Decimals use the game language's locale, so the decimal separator matches the rest of
        // the translated text.
        Component line = Component.translatable("tcgpacks.store.manager.traffic",
                        t.kinds(), t.floor(), t.capacity(),
                        String.format(locale, "%.1f", t.perMinute()),
                        String.format(locale, "%.2f", t.reputation()))
                .copy().append(Component.translatable("tcgpacks.store.manager.traffic.stars",
                        t.stars(), bonus));
        int x = left + C_NAME;
        int y = top + INFO_Y;
        // Clamped with an ellipsis to the panel's inner width.
        g.drawString(font, Language.getInstance().getVisualOrder(fit(line, W - 16)), x, y, LABEL, false);

        // The hover band covers the 9-pixel text line plus a pixel above it, across the whole
        // inner width of the panel.
        if (mouseX >= x && mouseX < left + W - C_NAME
                && mouseY >= y - 1 && mouseY < y + 9) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("tcgpacks.store.manager.traffic.kinds", t.kinds(), t.stock()));
            tip.add(Component.translatable("tcgpacks.store.manager.traffic.floor", t.floor(), t.capacity()));
            // The second value is the average number of seconds between customers, 60 / perMinute,
            // so 2.0 per minute shows 30. A zero rate shows "-" instead of dividing by zero.
            tip.add(Component.translatable("tcgpacks.store.manager.traffic.rate",
                    String.format(locale, "%.1f", t.perMinute()),
                    t.perMinute() > 0 ? String.format(locale, "%.0f", 60.0 / t.perMinute()) : "-"));
            tip.add(Component.translatable("tcgpacks.store.manager.traffic.reputation",
                    String.format(locale, "%.2f", t.reputation())));
            tip.add(Component.translatable("tcgpacks.store.manager.traffic.rating", t.stars(), bonus));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    private static Locale locale() {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // Game language codes use underscores, such as "de_de", which become a hyphenated language
        // tag; no selection falls back to Locale.ROOT.
        return code == null ? Locale.ROOT : Locale.forLanguageTag(code.replace('_', '-'));
    }

    /** The tab bar; only the prices tab is open. */
    private void drawTabs(GuiGraphics g, int left, int top) {
        int x = left + 8;
        int y = top + 20;
        for (int i = 0; i < TABS.length; i++) {
            Component label = Component.translatable("tcgpacks.store.manager.tab." + TABS[i]);
            // Each tab is as wide as its label plus 8 pixels of padding on each side; tabTooltip
            // must compute the same widths to hit the same areas.
            int w = font.width(label) + 16;
            boolean open = i == 0;
            // Three stacked fills draw outline, highlight and face; the open tab has a black
            // outline and white highlight, and the others are greyed.
            g.fill(x, y, x + w, y + 16, open ? 0xFF000000 : 0xFF6A6A6A);
            g.fill(x + 1, y + 1, x + w - 1, y + 16, open ? LIGHT : 0xFFA8A8A8);
            g.fill(x + 2, y + 2, x + w - 1, y + 16, open ? PANEL : TAB_OFF);
            g.drawString(font, label, x + 8, y + 5, open ? LABEL : 0x7A7A7A, false);
            x += w + 2;
        }
        // A one-pixel rule under the tab row separates it from the panel body.
        g.fill(left + 6, y + 16, left + W - 6, y + 17, 0xFF8A8A8A);
    }

    /** A locked tab says so instead of pretending to exist. */
    private void tabTooltip(GuiGraphics g, int left, int top, int mouseX, int mouseY) {
        int x = left + 8;
        int y = top + 20;
        for (int i = 0; i < TABS.length; i++) {
            int w = font.width(Component.translatable("tcgpacks.store.manager.tab." + TABS[i])) + 16;
            // The first tab is skipped because it is the open one.
            if (i > 0 && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 16) {
                g.renderTooltip(font,
                        Component.translatable("tcgpacks.store.manager.tab.later"), mouseX, mouseY);
            }
            x += w + 2;
        }
    }

    private void right(GuiGraphics g, Component text, int rightX, int y, int colour) {
        // Draws so the text ends at rightX.
        g.drawString(font, text, rightX - font.width(text), y, colour, false);
    }

    private FormattedText fit(Component text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Cuts to the width minus the ellipsis' own width, so the text plus "…" still fits within
        // width.
        return FormattedText.composite(font.substrByWidth(text, width - font.width("…")), FormattedText.of("…"));
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Black outline and grey face, then a white bevel on the top and left and a dark one on
        // the bottom and right.
        g.fill(x, y, x + w, y + h, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, LIGHT);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, LIGHT);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }

    @Override
    public void onClose() {
        // Only prices that differ from what the server sent are saved.
        List<StoreManager.Line> changed = new ArrayList<>();
        for (Map.Entry<Product, Long> e : prices.entrySet()) {
            // Compared with equals because the boxed Longs can be distinct objects even when their
            // values match.
            if (!e.getValue().equals(sent.get(e.getKey()))) {
                changed.add(new StoreManager.Line(e.getKey(), e.getValue()));
            }
        }
        Long typed = parsePercentOrNull();
        // An invalid or out-of-range percentage keeps the server's markup.
        int percentToSave = typed != null ? typed.intValue() : payload.markupPercent();
        // No packet is sent when neither a price nor the markup changed.
        if (!changed.isEmpty() || percentToSave != payload.markupPercent()) {
            PacketDistributor.sendToServer(new StoreManager.Prices(payload.pos(), changed, percentToSave));
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open, so the date and traffic
        // shown here keep moving.
        return false;
    }
}
