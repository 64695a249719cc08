package com.obnerel.tcgpacks.store.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.store.PriceClerk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The clerk terminal: the job toggles and their numbers, and what the clerk
 * did today. Every change is sent to the server as a packet.
 *
 * <p>The budget and reserve fields hold dollars. A bare number is dollars,
 * a {@code $} and spaces are ignored, and a comma reads as a decimal point.</p>
 */
public class ClerkScreen extends Screen {
    private static final int W = 300;
    private static final int H = 304;
    /** The usable width of the panel, and the inset of everything on it. */
    private static final int INNER = W - 16;

    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x606060;
    private static final int GOOD = 0x2E8B2E;
    private static final int BAD = 0xC03030;

    private PriceClerk.State state;
    private EditBox budget, reserve;
    private String budgetText, reserveText;
    private List<Component> pendingTip;

    public ClerkScreen(PriceClerk.State state) {
        super(Component.translatable("tcgpacks.store.clerk.title"));
        this.state = state;
        budgetText = dollars(state.settings().budget());
        reserveText = dollars(state.settings().reserve());
    }

    /**
     * Open the screen, or refresh the open one when it shows the same block.
     * A refresh rebuilds the widgets from the new state; the typed amounts
     * are kept, since the fields are rebuilt from the stored text.
     */
    public static void show(PriceClerk.State state) {
        Minecraft mc = Minecraft.getInstance();
        // A refresh only replaces the state when the open screen is for the same block position; a
        // packet for any other block opens a fresh screen.
        if (mc.screen instanceof ClerkScreen clerk && clerk.state.pos().equals(state.pos())) {
            clerk.state = state;
            // rebuildWidgets runs init again, and init rebuilds the amount fields from budgetText
            // and reserveText, so half-typed amounts survive a refresh.
            clerk.rebuildWidgets();
        } else {
            mc.setScreen(new ClerkScreen(state));
        }
    }

    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override
    protected void init() {
        int left = left(), top = top();
        PriceClerk.Settings s = state.settings();
        int half = (INNER - 4) / 2;

        // Row at y 62: pricing and restocking.
        toggle(left + 8, top + 62, half, "prices", s.prices(),
            () -> send(new PriceClerk.Settings(!s.prices(), s.restock(), s.useStock(),
                s.order(), s.budget(), s.reserve(), s.threshold(), s.seconds())));
        // The second column starts 4 px right of the first: 8 + half + 4.
        toggle(left + 12 + half, top + 62, half, "restock", s.restock(),
            () -> send(new PriceClerk.Settings(s.prices(), !s.restock(), s.useStock(),
                s.order(), s.budget(), s.reserve(), s.threshold(), s.seconds())));
        // Row at y 84: using stock and ordering.
        toggle(left + 8, top + 84, half, "use_stock", s.useStock(),
            () -> send(new PriceClerk.Settings(s.prices(), s.restock(), !s.useStock(),
                s.order(), s.budget(), s.reserve(), s.threshold(), s.seconds())));
        toggle(left + 12 + half, top + 84, half, "order", s.order(),
            () -> send(new PriceClerk.Settings(s.prices(), s.restock(), s.useStock(),
                !s.order(), s.budget(), s.reserve(), s.threshold(), s.seconds())));

        // Row at y 108: budget and reserve, each field placed right after its label.
        int by = top + 108;
        // The field follows its label plus 4 px, with the label's width capped at half - 60. With
        // half = 140 that cap is 80, so the 56-wide field ends at 140, inside the column.
        budget = amountBox(left + 8 + Math.min(half - 60,
                font.width(Component.translatable("tcgpacks.store.clerk.budget"))) + 4, by,
            budgetText, t -> budgetText = t, "tcgpacks.store.clerk.budget_tooltip");
        int rx = left + 12 + half;
        reserve = amountBox(rx + Math.min(half - 60,
                font.width(Component.translatable("tcgpacks.store.clerk.reserve"))) + 4, by,
            reserveText, t -> reserveText = t, "tcgpacks.store.clerk.reserve_tooltip");

        addRenderableWidget(Button.builder(
                Component.translatable("tcgpacks.store.clerk.threshold", s.threshold()),
                b -> {
                    // Takes the first entry larger than the current threshold, or the first entry
                    // when none is larger. This steps upward only while THRESHOLDS is in ascending
                    // order.
                    int next = PriceClerk.THRESHOLDS[0];
                    for (int i = 0; i < PriceClerk.THRESHOLDS.length; i++) {
                        if (PriceClerk.THRESHOLDS[i] > s.threshold()) { next = PriceClerk.THRESHOLDS[i]; break; }
                    }
                    send(s.withThreshold(next));
                })
                .bounds(left + 8, top + 128, half, 18)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.clerk.threshold_tooltip")))
                .build());

        // Sends the typed amounts; the other buttons send as soon as they are clicked.
        addRenderableWidget(Button.builder(
                Component.translatable("tcgpacks.store.clerk.apply"),
                b -> send(current()))
                .bounds(left + 12 + half, top + 128, half, 18).build());

        addRenderableWidget(Button.builder(speedLabel(s),
                b -> send(s.withSeconds(nextSpeed(s.seconds()))))
                .bounds(left + 8, top + 150, INNER, 18)
                .tooltip(Tooltip.create(Component.translatable("tcgpacks.store.clerk.speed_tooltip")))
                .build());

        // Fire when a clerk is hired, hire otherwise.
        PriceClerk.Action action = state.hired() ? PriceClerk.Action.FIRE : PriceClerk.Action.HIRE;
        // The action is read once here, so a hire or fire that changes it takes effect only after
        // the server's refresh rebuilds the widgets.
        addRenderableWidget(Button.builder(
                Component.translatable(state.hired()
                    ? "tcgpacks.store.clerk.fire" : "tcgpacks.store.clerk.hire"),
                b -> PacketDistributor.sendToServer(
                    new PriceClerk.Act(state.pos(), action.ordinal())))
            .bounds(left + 8, top + H - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.cashier.close"),
                b -> onClose())
            .bounds(left + W - 8 - 80, top + H - 28, 80, 20).build());
    }

    private Component speedLabel(PriceClerk.Settings s) {
        // Zero or less means no speed of its own, so the label shows the state's effective seconds
        // instead.
        return s.seconds() > 0
            ? Component.translatable("tcgpacks.store.clerk.speed", s.seconds())
            : Component.translatable("tcgpacks.store.clerk.speed_default", state.seconds());
    }

    /** The next speed step above the current one, wrapping round to the first. */
    private static int nextSpeed(int current) {
        // Same stepping rule as the threshold button: the first larger entry, else the first
        // entry.
        for (int speed : PriceClerk.SPEEDS) {
            if (speed > current) return speed;
        }
        return PriceClerk.SPEEDS[0];
    }

    private void toggle(int x, int y, int w, String key, boolean on, Runnable click) {
        Component label = Component.translatable("tcgpacks.store.clerk.job." + key)
            .append(": ").append(Component.translatable(on
                ? "tcgpacks.store.clerk.on" : "tcgpacks.store.clerk.off"));
        // The tooltip explains what the job does.
        addRenderableWidget(Button.builder(label, b -> click.run())
            .bounds(x, y, w, 18)
            .tooltip(Tooltip.create(Component.translatable(
                "tcgpacks.store.clerk.job." + key + ".tooltip")))
            .build());
    }

    private EditBox amountBox(int x, int y, String value, Consumer<String> responder,
                              String tooltip) {
        // A fixed-width field; the text turns red while it does not parse.
        EditBox box = new EditBox(font, x, y, 56, 14,
            Component.translatable(tooltip));
        // Nine characters also keep the parsed amount well inside the range of a long.
        box.setMaxLength(9);
        box.setValue(value);
        box.setResponder(t -> {
            responder.accept(t);
            // An empty field also shows red, since cents gives null for it.
            box.setTextColor(cents(t) == null ? 0xFF6060 : 0xE0E0E0);
        });
        box.setTooltip(Tooltip.create(Component.translatable(tooltip)));
        addRenderableWidget(box);
        return box;
    }

    private PriceClerk.Settings current() {
        PriceClerk.Settings s = state.settings();
        Long b = cents(budgetText), r = cents(reserveText);
        // A field that does not parse keeps the stored amount rather than clearing it.
        return s.withAmounts(b == null ? s.budget() : b, r == null ? s.reserve() : r);
    }

    private void send(PriceClerk.Settings settings) {
        // Carry the on-screen amounts along, so flipping a toggle never
        // throws away a number that was being edited.
        Long b = cents(budgetText), r = cents(reserveText);
        // The typed amounts replace the ones in the settings being sent, even for an unrelated
        // toggle, because those settings came from the last server state.
        PriceClerk.Settings withAmounts = settings.withAmounts(
            b == null ? settings.budget() : b, r == null ? settings.reserve() : r);
        PacketDistributor.sendToServer(new PriceClerk.Configure(state.pos(), withAmounts));
    }

    /**
     * Parse a field's dollars to cents. Reads {@code "50"}, {@code "$50"} and
     * {@code "50.00"} the same way; an empty, negative or unreadable entry
     * gives {@code null}.
     */
    static Long cents(String text) {
        // "$1 234,5" becomes "1234.5", which is 123450 cents. A comma can only be a decimal point
        // here, so "1,234.50" becomes "1.234.50" and gives null.
        String t = text.trim().replace("$", "").replace(" ", "").replace(',', '.');
        if (t.isEmpty()) return null;
        try {
            BigDecimal d = new BigDecimal(t);
            // Negative amounts are refused; "-0" has signum 0 and reads as 0 cents.
            if (d.signum() < 0) return null;
            // Fractions of a cent round half up: "0.005" gives 1 cent. Exponent forms also parse,
            // so "1e3" is 100000 cents. A result beyond a long throws ArithmeticException and
            // gives null.
            return d.movePointRight(2).setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return null;
        }
    }

    /** Cents as the number itself — no symbol, since the field has none. */
    private static String dollars(long cents) {
        // 5000 cents gives "50", while 1250 cents gives "12.50", because the scale of 2 keeps the
        // trailing zero. Either form parses back to the same cents.
        return cents % 100 == 0
            ? String.valueOf(cents / 100)
            : BigDecimal.valueOf(cents).movePointLeft(2).toPlainString();
    }

    @Override
    public void onClose() {
        // Save whatever was typed, but only send when something changed.
        PriceClerk.Settings now = current();
        // The comparison uses the typed amounts, so closing without changes sends nothing.
        if (!now.equals(state.settings())) {
            PacketDistributor.sendToServer(new PriceClerk.Configure(state.pos(), now));
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        int left = left(), top = top();
        // A black outline, then the grey panel, with a light edge on the top and left and a shadow
        // edge on the bottom and right.
        g.fill(left, top, left + W, top + H, 0xFF000000);
        g.fill(left + 1, top + 1, left + W - 1, top + H - 1, PANEL);
        g.fill(left + 1, top + 1, left + W - 1, top + 2, LIGHT);
        g.fill(left + 1, top + 1, left + 2, top + H - 1, LIGHT);
        g.fill(left + 1, top + H - 2, left + W - 1, top + H - 1, SHADOW);
        g.fill(left + W - 2, top + 1, left + W - 1, top + H - 1, SHADOW);
    }

    /**
     * Draw a fitted line; on hover, offer the whole of it as a tooltip when
     * cut, plus the extra line if there is one.
     */
    private void hint(GuiGraphics g, Component text, int x, int y, int colour,
                      Component extra, int mouseX, int mouseY) {
        g.drawString(font, GuiText.fit(font, text, INNER), x, y, colour, false);
        boolean cut = GuiText.cut(font, text, INNER);
        // The hover area is the full fitted width, from one pixel above the line to nine pixels
        // below its top.
        if ((cut || extra != null)
                && mouseX >= x && mouseX < x + INNER && mouseY >= y - 1 && mouseY < y + 9) {
            // The tip is drawn at the end of render so it sits above everything. When hovered
            // lines overlap, the last one drawn wins.
            pendingTip = new ArrayList<>();
            if (cut) pendingTip.add(text);
            if (extra != null) pendingTip.add(extra);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int left = left(), top = top();
        int x = left + 8;

        int y = top + 7;
        g.drawString(font, GuiText.fit(font, title, INNER), x, y, LABEL, false);
        y += 14;

        // Three cases: nobody hired, hired and at this block, and hired but elsewhere.
        Component who = !state.hired()
            ? Component.translatable("tcgpacks.store.clerk.none")
            : state.here()
                ? Component.translatable("tcgpacks.store.clerk.hired", state.name())
                : Component.translatable("tcgpacks.store.clerk.elsewhere", state.name());
        g.drawString(font, GuiText.fit(font, who, INNER), x, y,
            state.hired() ? GOOD : LABEL, false);
        y += 11;

        g.drawString(font, GuiText.fit(font, state.wage() > 0
                ? GuiText.moneyLine(font, "tcgpacks.store.clerk.wage", state.wage(), INNER)
                : Component.translatable("tcgpacks.store.cashier.wage_free"), INNER),
            x, y, LABEL, false);
        y += 11;
        // The percent sits right-aligned on the balance line; the balance is
        // fitted into the room left beside it.
        Component percent = Component.translatable("tcgpacks.store.clerk.percent",
            (state.percent() >= 0 ? "+" : "") + state.percent());
        // The balance gets INNER - pw - 8 pixels, which leaves an 8 px gap before the
        // right-aligned percent.
        int pw = font.width(percent);
        g.drawString(font, percent, left + W - 8 - pw, y, LABEL, false);
        g.drawString(font, GuiText.fit(font,
                GuiText.moneyLine(font, "tcgpacks.store.cashier.balance", state.balance(), INNER - pw - 8),
                INNER - pw - 8), x, y, LABEL, false);

        // The amount fields' labels, each fitted into the room left of its field.
        int half = (INNER - 4) / 2;
        // Three pixels below the fields' top at 108, so the text sits centred against the 14-high
        // boxes.
        int by = top + 111;
        // 140 - 56 - 4 = 80, the same cap init uses to place the fields, so labels never run under
        // them.
        int labelRoom = half - 56 - 4;
        g.drawString(font, GuiText.fit(font, Component.translatable("tcgpacks.store.clerk.budget"), labelRoom),
            x, by, LABEL, false);
        g.drawString(font, GuiText.fit(font, Component.translatable("tcgpacks.store.clerk.reserve"), labelRoom),
            left + 12 + half, by, LABEL, false);

        // Today's work, then the stock sources, one fitted line each.
        y = top + 176;
        // The day's spend in full when it fits, in compact form otherwise.
        Component today = Component.translatable("tcgpacks.store.clerk.today",
            state.changed(), state.restocked(), state.ordered(),
            MoneyAPI.format(state.spent()));
        // The compact money form is tried only when the full line is wider than the panel.
        if (font.width(today) > INNER) {
            today = Component.translatable("tcgpacks.store.clerk.today",
                state.changed(), state.restocked(), state.ordered(),
                GuiText.compactMoney(state.spent()));
        }
        hint(g, today, x, y, LABEL, null, mouseX, mouseY);
        y += 11;
        // How many cabinets supply stock, and whether wholesale is unlimited.
        hint(g, Component.translatable("tcgpacks.store.clerk.sources",
                state.cabinets(),
                Component.translatable(state.unlimited()
                    ? "tcgpacks.store.clerk.wholesale.unlimited"
                    : "tcgpacks.store.clerk.wholesale.normal")),
            x, y, LABEL, null, mouseX, mouseY);
        // The row for the unavailable count is reserved even when that line is not drawn, so the
        // info text does not move.
        y += 11;
        if (state.unavailable() > 0) {
            // A single count line, with an explanation in the tooltip.
            hint(g, Component.translatable("tcgpacks.store.clerk.unavailable",
                    state.unavailable()),
                x, y, BAD,
                Component.translatable("tcgpacks.store.clerk.unavailable_tooltip"),
                mouseX, mouseY);
        }

        // The info text is wrapped into the space above the status line.
        y += 13;
        // 42 px above the bottom, clear of the buttons at H - 28.
        int statusY = top + H - 42;
        // With the lines above, y ends at top + 211, so (262 - 2 - 211) / 9 gives 5 wrapped lines.
        // At least one line is always allowed.
        GuiText.wrap(g, font, Component.translatable("tcgpacks.store.clerk.info", state.seconds()),
            x, y, INNER, Math.max(1, (statusY - 2 - y) / 9), MUTED);

        if (!state.status().isEmpty()) {
            // Only hired, fired and saved count as success; any other status shows in red.
            boolean good = state.status().equals("hired") || state.status().equals("fired")
                || state.status().equals("saved");
            Component status = Component.translatable(
                "tcgpacks.store.clerk.status." + state.status());
            hint(g, status, x, statusY, good ? GOOD : BAD, null, mouseX, mouseY);
        }

        if (pendingTip != null) {
            g.renderComponentTooltip(font, pendingTip, mouseX, mouseY);
            // Cleared every frame, so a tip shows only while its line is hovered.
            pendingTip = null;
        }
    }
}
