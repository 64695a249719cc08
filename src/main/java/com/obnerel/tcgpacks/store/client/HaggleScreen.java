/*
 * Client screen for bargaining with a seller. It draws the lot, the money figures and the seller's
 * reply from a Seller.State, and turns the player's bid, accept or decline into a Seller.Act
 * packet to the server. The state arrives through the constructor and later through update, which
 * swaps it and rebuilds the widgets; only the bid text is changed locally. The lot summary and its
 * worth come from the state's goods and the current market day, and are cached until either
 * changes. The layout is a fixed 248 by 228 panel, centred, and every widget and drawing call
 * takes its position from the same left and top.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.store.Seller;
import com.obnerel.tcgpacks.store.SellerSummary;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Haggling with a seller over a lot: the goods, the books (worth, balance,
 * ask, asking price), what the seller says, their patience and the bid row.
 *
 * A lot that fits is laid out slot by slot. A larger one is shown as a
 * summary: the top lines, the packages, then a row of sorts with counts.
 */
public class HaggleScreen extends Screen {
    /**
     * Panel size and vertical offsets, in pixels from the panel's top left. Goods slots use a
     * 19-pixel pitch, an 18-pixel slot plus a 1-pixel gap, with twelve to a row.
     */
    private static final int W = 248;
    private static final int H = 228;
    private static final int LOT_Y = 18;
    private static final int GOODS_Y = 30;
    private static final int PER_ROW = 12;
    private static final int ROWS = 2;
    private static final int INFO_Y = 72;
    private static final int INFO_STEP = 11;
    /**
     * The lower sections chain down from the four info lines. SPEECH_Y is 72 + 44 + 1 = 117,
     * patience sits at 155, the bid row at 169 and the note at 188, while the buttons are pinned
     * at 200, 28 above the bottom.
     */
    private static final int SPEECH_Y = INFO_Y + INFO_STEP * 4 + 1;
    private static final int SPEECH_H = 34;
    private static final int PATIENCE_Y = SPEECH_Y + SPEECH_H + 4;
    private static final int BID_Y = PATIENCE_Y + 14;
    private static final int NOTE_Y = BID_Y + 19;
    private static final int BUTTONS_Y = H - 28;
    private static final int INNER = W - 16;
    private static final int GAP = 8;

    /**
     * Fill colours carry a full alpha byte, whereas the text colours from LABEL down are given as
     * plain RGB.
     */
    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int SPEECH_BG = 0xFF2B2B2B;
    private static final int LABEL = 0x404040;
    private static final int GOOD = 0x2E8B2E;
    private static final int WARN = 0xC07000;
    private static final int BAD = 0xC03030;

    /**
     * Replaced wholesale by update; the screen never edits it.
     */
    private Seller.State state;
    private EditBox bid;
    /**
     * The bid as typed, held outside the EditBox so it survives rebuildWidgets after each update
     * and can be stepped even when no box exists.
     */
    private String bidText;
    /** Cached summary. Rebuilt when the state changes, or when a day passes. */
    private SellerSummary summary;
    /**
     * Compared by identity, so any new State object from update forces a rebuild, even if its
     * goods are equal.
     */
    private Seller.State summaryOf;
    private LocalDate summaryDay;

    public HaggleScreen(Seller.State state) {
        super(Component.translatable("tcgpacks.store.seller.title", state.name()));
        this.state = state;
        // Opening bid is the last bid if there is one, else 70% of worth, at least 1. A worth of
        // 1000 gives 700, shown as "7.00"; with no level loaded, worth is 0 and the bid starts at
        // 1, shown as "0.01".
        long start = state.lastBid() > 0
                ? state.lastBid()
                : Math.max(1, Math.round(worth() * 0.7));
        this.bidText = plain(start);
    }

    /** Which customer this screen is about, so the store can feed it its own. */
    public UUID customer() {
        return state.customer();
    }

    /** The store answered: take the new state and rebuild the widgets. */
    public void update(Seller.State next) {
        // rebuildWidgets reruns init, which reseeds the bid box from bidText, so what the player
        // typed is kept across updates.
        this.state = next;
        rebuildWidgets();
    }

    // ---- The lot ----

    private static Level level() {
        return Minecraft.getInstance().level;
    }

    /**
     * The summary is kept between frames and rebuilt only when the state or
     * the market day changes.
     */
    private SellerSummary summary() {
        Level level = level();
        // Without a level the day falls back to LocalDate.MIN, so a summary can still be built and
        // compared.
        LocalDate day = level == null ? LocalDate.MIN : Market.today(level);
        if (summary == null || summaryOf != state || !day.equals(summaryDay)) {
            summary = SellerSummary.of(state.lotType(), state.goods(), day);
            summaryOf = state;
            summaryDay = day;
        }
        return summary;
    }

    private long worth() {
        // With no level loaded, worth is 0 and the summary is not touched.
        return level() == null ? 0 : summary().value();
    }

    /**
     * One slot to draw: the position of its 18-pixel background, the stack, an optional count
     * badge that replaces the stack's own decoration, and extra tooltip lines.
     */
    private record Slot(int x, int y, ItemStack stack, String count, List<Component> extra) {
    }

    /** The slots for the lot: laid out plainly when it fits, otherwise summarised. */
    private List<Slot> slots(int left, int top) {
        List<Slot> out = new ArrayList<>();
        List<ItemStack> goods = state.goods();
        // Lots that SellerSummary does not flag as summarised for 24 slots are laid out one stack
        // per slot in index order; index 13, for instance, lands in column 1 of row 1.
        if (!SellerSummary.summarised(goods, PER_ROW * ROWS)) {
            for (int i = 0; i < goods.size(); i++) {
                out.add(new Slot(left + GAP + (i % PER_ROW) * 19, top + GOODS_Y + (i / PER_ROW) * 19,
                        goods.get(i), null, List.of()));
            }
            return out;
        }
        SellerSummary s = summary();
        int x = left + GAP;
        // First row: the top lines, then the packages while they fit.
        for (SellerSummary.Line line : s.top()) {
            out.add(new Slot(x, top + GOODS_Y, line.stack(), shortCount(line.count()), total(line)));
            x += 19;
        }
        if (!s.top().isEmpty()) {
            // An extra 8-pixel gap separates the top lines from the packages, but only when there
            // are top lines.
            x += GAP;
        }
        for (ItemStack p : s.packages()) {
            // Stops once the next 18-pixel slot would pass left + 240, the panel's inner right
            // edge; the remaining packages are not drawn.
            if (x + 18 > left + W - GAP) {
                break;
            }
            out.add(new Slot(x, top + GOODS_Y, p, null, List.of()));
            x += 19;
        }
        // Second row: the sorts, the last one noting how many more are not shown.
        int shown = Math.min(s.sorts().size(), PER_ROW);
        for (int i = 0; i < shown; i++) {
            SellerSummary.Line line = s.sorts().get(i);
            // Copied into an ArrayList because total returns an unmodifiable List.of.
            List<Component> extra = new ArrayList<>(total(line));
            if (i == shown - 1 && s.sorts().size() > shown) {
                extra.add(Component.translatable("tcgpacks.store.seller.more",
                        s.sorts().size() - shown).withStyle(ChatFormatting.GRAY));
            }
            out.add(new Slot(left + GAP + i * 19, top + GOODS_Y + 19, line.stack(), shortCount(line.count()), extra));
        }
        return out;
    }

    /**
     * Tooltip line giving the count and the money value of count times each, formatted by
     * MoneyAPI.
     */
    private static List<Component> total(SellerSummary.Line line) {
        return List.of(Component.translatable("tcgpacks.store.seller.line_total",
                line.count(), MoneyAPI.format(line.each() * line.count())).withStyle(ChatFormatting.GRAY));
    }

    /** Compact count for a slot badge: thousands are shown as e.g. 1.2k. */
    static String shortCount(long n) {
        // Below a thousand, including zero and negatives, the number is shown as is.
        if (n < 1_000) {
            return Long.toString(n);
        }
        // Locale.ROOT keeps the decimal point a dot whatever the player's locale; 56_000 becomes
        // "56.0k".
        return String.format(Locale.ROOT, "%.1fk", n / 1000.0);
    }

    /** One line describing the lot: its type and counts. */
    private Component lotLine() {
        SellerSummary s = summary();
        MutableComponent line = Component.translatable(s.type().translationKey());
        // Each count segment appears only when non-zero and is preceded by " · ", so a lot with
        // all counts at zero yields just the type name.
        if (s.cards() > 0) {
            line.append(" · ").append(Component.translatable("tcgpacks.store.seller.count.cards",
                    s.cards(), s.distinct()));
        }
        if (s.sealed() > 0) {
            line.append(" · ").append(Component.translatable(
                    "tcgpacks.store.seller.count.sealed", s.sealed()));
        }
        if (s.pieces() > 0) {
            line.append(" · ").append(Component.translatable(
                    "tcgpacks.store.seller.count.pieces", s.pieces()));
        }
        return line;
    }

    // ---- Screen ----

    @Override
    protected void init() {
        // Centre the panel; every later position is an offset from these two.
        int left = (width - W) / 2;
        int top = (height - H) / 2;
        // A finished haggle only offers Close. The bid box is not recreated here, which is why
        // keyPressed also checks done.
        if (state.done()) {
            addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.seller.close"), b -> onClose())
                    .bounds(left + W / 2 - 40, top + BUTTONS_Y, 80, 20)
                    .build());
            return;
        }
        // Bid row: step down, the amount, step up, then the bid button filling
        // the rest. Ctrl and shift make the steps larger.
        int labelW = Math.min(60, font.width(Component.translatable("tcgpacks.store.seller.your_bid")));
        int minusX = left + GAP + labelW + 6;
        addRenderableWidget(Button.builder(Component.literal("-"), b -> step(-1))
                .bounds(minusX, top + BID_Y, 16, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.seller.step")))
                .build());
        int boxW = 72;
        bid = new EditBox(font, minusX + 18, top + BID_Y + 1, boxW - 2, 14,
                Component.translatable("tcgpacks.store.seller.your_bid"));
        bid.setMaxLength(12);
        bid.setValue(bidText);
        // Every edit is copied into bidText. The text turns red while it does not parse to a
        // positive amount, which is also when send refuses to bid.
        bid.setResponder(text -> {
            bidText = text;
            Long cents = StoreManagerScreen.parse(text);
            bid.setTextColor(cents != null && cents > 0 ? 0xE0E0E0 : 0xFF6060);
        });
        addRenderableWidget(bid);
        int plusX = minusX + 18 + boxW;
        addRenderableWidget(Button.builder(Component.literal("+"), b -> step(1))
                .bounds(plusX, top + BID_Y, 16, 16)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.seller.step")))
                .build());
        int bidX = plusX + 20;
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.seller.bid"), b -> send(Seller.Action.BID))
                .bounds(bidX, top + BID_Y - 2, left + W - GAP - bidX, 20)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.seller.bid_tooltip")))
                .build());

        // Accept takes 136 pixels. If the full asking price does not fit within 128 of them, the
        // compact money form is used instead.
        int accept = 136;
        Component acceptText = Component.translatable("tcgpacks.store.seller.accept", MoneyAPI.format(state.asking()));
        if (font.width(acceptText) > accept - 8) {
            acceptText = Component.translatable("tcgpacks.store.seller.accept", com.obnerel.tcgpacks.client.GuiText.compactMoney(state.asking()));
        }
        addRenderableWidget(Button.builder(acceptText, b -> send(Seller.Action.ACCEPT))
                .bounds(left + GAP, top + BUTTONS_Y, accept, 20)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.seller.accept_tooltip")))
                .build());
        // Decline fills the rest, 248 − 136 − 16 − 4 = 92 pixels, ending at the same right margin
        // of 8.
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.seller.decline"), b -> send(Seller.Action.DECLINE))
                .bounds(left + GAP + accept + 4, top + BUTTONS_Y, W - accept - GAP * 2 - 4, 20)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.seller.decline_tooltip")))
                .build());
    }

    private void step(int sign) {
        // Step size is in the amount's smallest units: 10 plain, 100 with shift, 1000 with ctrl,
        // and ctrl wins when both are held. Since plain divides by 100, these read as 0.10, 1.00
        // and 10.00.
        long size = hasControlDown() ? 1_000 : hasShiftDown() ? 100 : 10;
        Long now = StoreManagerScreen.parse(bidText);
        // An unparsable amount counts as 0, and the result is clamped to at least 1. Stepping down
        // from 5 by 10 gives 1, shown as "0.01".
        long next = Math.max(1, (now == null ? 0 : now) + sign * size);
        bidText = plain(next);
        if (bid != null) {
            bid.setValue(bidText);
        }
    }

    private void send(Seller.Action action) {
        // Accept and decline carry no amount. Only a bid reads the box, and an empty, unparsable
        // or non-positive bid sends nothing.
        long amount = 0;
        if (action == Seller.Action.BID) {
            Long cents = StoreManagerScreen.parse(bidText);
            if (cents == null || cents <= 0) {
                return;
            }
            amount = cents;
        }
        // The action travels as its ordinal, so the order of the Seller.Action constants is part
        // of the message.
        PacketDistributor.sendToServer(new Seller.Act(state.customer(), action.ordinal(), amount));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // 257 and 335 are GLFW's Enter and keypad Enter. They place a bid only while the bid box
        // has focus and the haggle is still open; otherwise the key goes to the default handling.
        if ((key == 257 || key == 335) && bid != null && bid.isFocused() && !state.done()) {
            send(Seller.Action.BID);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int left = (width - W) / 2;
        int top = (height - H) / 2;
        // A one-pixel black border, then the grey panel with a white top and left edge and a dark
        // bottom and right edge for a raised look.
        g.fill(left, top, left + W, top + H, 0xFF000000);
        g.fill(left + 1, top + 1, left + W - 1, top + H - 1, PANEL);
        g.fill(left + 1, top + 1, left + W - 1, top + 2, LIGHT);
        g.fill(left + 1, top + 1, left + 2, top + H - 1, LIGHT);
        g.fill(left + 1, top + H - 2, left + W - 1, top + H - 1, SHADOW);
        g.fill(left + W - 2, top + 1, left + W - 1, top + H - 1, SHADOW);

        // Slot backgrounds for the lot; an empty lot still gets one.
        List<Slot> slots = slots(left, top);
        // Slot backgrounds are drawn here, before widgets and items, so render can draw the items
        // on top.
        if (slots.isEmpty()) {
            g.fill(left + GAP, top + GOODS_Y, left + GAP + 18, top + GOODS_Y + 18, SLOT);
        }
        for (Slot s : slots) {
            g.fill(s.x(), s.y(), s.x() + 18, s.y() + 18, SLOT);
        }

        // Background of the speech box.
        g.fill(left + 6, top + SPEECH_Y, left + W - 6, top + SPEECH_Y + SPEECH_H, SPEECH_BG);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int left = (width - W) / 2;
        int top = (height - H) / 2;

        g.drawString(font, com.obnerel.tcgpacks.client.GuiText.fit(font, title, INNER), left + GAP, top + 7, LABEL, false);
        // The lot line, only when there are goods.
        Component lot = state.goods().isEmpty() ? null : lotLine();
        if (lot != null) {
            g.drawString(font, com.obnerel.tcgpacks.client.GuiText.fit(font, lot, INNER), left + GAP, top + LOT_Y, LABEL, false);
        }

        Slot hovered = null;
        for (Slot s : slots(left, top)) {
            // Items are 16 pixels, so each sits one pixel inside its 18-pixel slot, and hover is
            // tested on that 16-pixel square.
            int x = s.x() + 1;
            int y = s.y() + 1;
            g.renderItem(s.stack(), x, y);
            if (s.count() != null) {
                // Summary badges replace the stack's own count, and a badge of "1" is blanked so
                // single items show no number.
                g.renderItemDecorations(font, s.stack(), x, y, "1".equals(s.count()) ? "" : s.count());
            } else {
                g.renderItemDecorations(font, s.stack(), x, y);
            }
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                hovered = s;
            }
        }
        if (state.goods().isEmpty()) {
            g.drawString(font, Component.translatable("tcgpacks.store.seller.nothing_left"),
                    left + GAP + 22, top + GOODS_Y + 5, LABEL, false);
        }

        // The books, one line each, fitted to the inner width.
        long worth = worth();
        // Asking price is coloured against worth. With worth 1000, asking up to 1000 is green, up
        // to 1200 amber and above that red; when worth is unknown it keeps the plain label colour.
        int askingColour = worth <= 0 ? LABEL
                : state.asking() <= worth ? GOOD
                : state.asking() <= worth * 1.2 ? WARN : BAD;
        infoLine(g, "tcgpacks.store.seller.worth", worth, left, top + INFO_Y, LABEL);
        // Balance turns red when it cannot cover the asking price.
        infoLine(g, "tcgpacks.store.seller.balance", state.balance(), left, top + INFO_Y + INFO_STEP,
                state.balance() < state.asking() ? BAD : LABEL);
        infoLine(g, "tcgpacks.store.seller.ask", state.ask(), left, top + INFO_Y + INFO_STEP * 2, LABEL);
        infoLine(g, "tcgpacks.store.seller.asking", state.asking(), left, top + INFO_Y + INFO_STEP * 3, askingColour);

        // What the seller says, or the status when there is nothing said.
        Component said = !state.line().getString().isEmpty()
                ? Component.literal("„").append(state.line()).append("“")
                : Component.translatable("tcgpacks.store.seller.status." + (state.status().isEmpty() ? "waiting" : state.status()));
        // Quoted speech or, with none, a status message keyed by the status name, using "waiting"
        // when the status is empty; it is wrapped to 228 pixels.
        List<FormattedCharSequence> lines = font.split(FormattedText.composite(said), W - 20);
        // A single line is nudged down 7 pixels to sit centred in the 34-pixel box; lines beyond
        // three are dropped.
        int ly = top + SPEECH_Y + 4 + (lines.size() == 1 ? 7 : 0);
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.drawString(font, lines.get(i), left + 10, ly + i * 10, 0xFFFFFF, false);
        }

        if (!state.done()) {
            drawPatience(g, left + GAP, top + PATIENCE_Y);
            g.drawString(font, com.obnerel.tcgpacks.client.GuiText.fit(font, Component.translatable("tcgpacks.store.seller.your_bid"), 60),
                    left + GAP, top + BID_Y + 4, LABEL, false);
            // The no-money note takes precedence over the last-bid reminder on the same line.
            if ("no_money".equals(state.status())) {
                g.drawString(font, com.obnerel.tcgpacks.client.GuiText.fit(font, Component.translatable("tcgpacks.store.seller.status.no_money"), INNER),
                        left + GAP, top + NOTE_Y, BAD, false);
            } else if (state.lastBid() > 0) {
                g.drawString(font, com.obnerel.tcgpacks.client.GuiText.moneyLine(font, "tcgpacks.store.seller.last_bid", state.lastBid(), INNER),
                        left + GAP, top + NOTE_Y, LABEL, false);
            }
        } else {
            // The closing message is keyed by status, falling back to "gone"; it is green only for
            // "deal".
            Component end = Component.translatable("tcgpacks.store.seller.end." + (state.status().isEmpty() ? "gone" : state.status()));
            // Width is capped at the inner width so the centring matches the fitted text.
            int ew = Math.min(INNER, font.width(end));
            g.drawString(font, com.obnerel.tcgpacks.client.GuiText.fit(font, end, INNER),
                    left + (W - ew) / 2, top + PATIENCE_Y + 8, "deal".equals(state.status()) ? GOOD : BAD, false);
        }

        // The lot line's full text shows as a tooltip only when no item is hovered, GuiText.cut
        // returns true for it at the inner width, and the mouse is over its 10-pixel band.
        if (hovered == null && lot != null && com.obnerel.tcgpacks.client.GuiText.cut(font, lot, INNER)
                && mouseX >= left + GAP && mouseX < left + W - GAP
                && mouseY >= top + LOT_Y - 1 && mouseY < top + LOT_Y + 9) {
            g.renderTooltip(font, lot, mouseX, mouseY);
        }
        if (hovered != null) {
            // Item tooltip first, then the slot's extra lines, such as the line total or the count
            // of hidden sorts.
            java.util.List<Component> tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), hovered.stack()));
            tip.addAll(hovered.extra());
            g.renderTooltip(font, tip, hovered.stack().getTooltipImage(), mouseX, mouseY);
        }
    }

    /** One line of the books, fitted to the inner width. */
    private void infoLine(GuiGraphics g, String key, long cents, int left, int y, int colour) {
        g.drawString(font, com.obnerel.tcgpacks.client.GuiText.fit(font, com.obnerel.tcgpacks.client.GuiText.moneyLine(font, key, cents, INNER), INNER),
                left + GAP, y, colour, false);
    }

    /** Notches for how much of their patience is left, and the mood in words. */
    private void drawPatience(GuiGraphics g, int x, int y) {
        Component label = Component.translatable("tcgpacks.store.seller.patience");
        g.drawString(font, label, x, y, LABEL, false);
        int bx = x + font.width(label) + 4;
        // The notch count is at least the remaining patience, so a patience above rounds still
        // fits the row.
        int rounds = Math.max(state.rounds(), state.patience());
        // With 6 rounds, a patience of 4 is green, 3 is amber (3 × 2 ≤ 6), and 1 or less is red.
        int colour = state.patience() <= 1 ? 0xFFC03030
                : state.patience() * 2 <= rounds ? 0xFFE0A040 : 0xFF40A040;
        // Each notch is 8 pixels with a black rim, spaced 10 apart. The first patience notches are
        // coloured and the rest are slot grey.
        for (int i = 0; i < rounds; i++) {
            g.fill(bx + i * 10, y, bx + i * 10 + 8, y + 8, 0xFF000000);
            g.fill(bx + i * 10 + 1, y + 1, bx + i * 10 + 7, y + 7, i < state.patience() ? colour : SLOT);
        }
        // The mood in words, next to the notches.
        String mood = state.patience() <= 1 ? "last" : state.patience() * 2 <= rounds ? "impatient" : "calm";
        g.drawString(font, Component.translatable("tcgpacks.store.seller.mood." + mood),
                bx + rounds * 10 + 4, y, state.patience() <= 1 ? BAD : state.patience() * 2 <= rounds ? WARN : GOOD, false);
    }

    /**
     * Formats hundredths as a plain decimal for the bid box: 12345 becomes "123.45" and 5 becomes
     * "0.05".
     */
    private static String plain(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    /**
     * Keeps the game running while the screen is open, even in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
