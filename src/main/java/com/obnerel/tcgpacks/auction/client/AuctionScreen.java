/*
 * Shows a server-sent auction snapshot (lots, prices, results, balance and a status word) and
 * turns clicks into Act packets that bid on a lot or collect pickups. Each new snapshot goes
 * through show, which either opens the screen or swaps the state into the open one and rebuilds
 * its widgets, keeping the chosen lot by id. init builds the bid field and buttons from the
 * selected lot, and render lays out all text every frame. Both use the same geometry constants as
 * mouseClicked and renderBackground, so hit areas and drawing stay aligned. Prices arrive in
 * cents, while the bid field shows whole units.
 */
package com.obnerel.tcgpacks.auction.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.auction.AuctionHouse;
import com.obnerel.tcgpacks.auction.AuctionNetwork;
import com.obnerel.tcgpacks.client.GuiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

// The auction GUI. It draws the server's {@link AuctionNetwork.State} snapshot and sends bid and collect
// actions back to the server.
public class AuctionScreen extends Screen {
    /**
     * Panel size and list geometry. INNER is the text width between 8-pixel margins (330 - 16 =
     * 314), and the list shows ROWS rows of ROW pixels (120 pixels tall) starting LIST_TOP below
     * the panel top. Changing any of these moves the click hit-test as well as the drawing.
     */
    private static final int W = 330, H = 248, INNER = W - 16, ROW = 20, ROWS = 6, LIST_TOP = 38;

    /**
     * Opaque ARGB colours used with fill for the panel's bevel.
     */
    private static final int PANEL = 0xFFC6C6C6, LIGHT = 0xFFFFFFFF, SHADOW = 0xFF555555;
    /**
     * Text colours for drawString, written without an alpha byte, unlike the fill colours.
     */
    private static final int LABEL = 0x404040, GOOD = 0x2E8B2E, BAD = 0xC03030, GOLD = 0xB8860B;

    private AuctionNetwork.State state;
    /**
     * -1 means nothing is chosen. Readers still bounds-check it, because a new snapshot can shrink
     * the list.
     */
    private int selected = -1;   // index into state.lots()
    /**
     * Index of the first visible row, kept between 0 and lots - ROWS by mouseScrolled.
     */
    private int scroll;
    /**
     * Created anew on every init, so its text resets whenever widgets are rebuilt.
     */
    private EditBox bid;

    public AuctionScreen(AuctionNetwork.State state) {
        super(Component.translatable("tcgpacks.auction.title"));
        this.state = state;
    }

    // Open the menu, or refresh it in place with the new snapshot.
    // Re-selects the same item by id, since the lot list can differ between snapshots.
    public static void show(AuctionNetwork.State state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof AuctionScreen open) {
            // The id must be read before state is replaced, since selectedId indexes the old list.
            int keep = open.selectedId();
            open.state = state;
            open.selected = -1;
            // If the id is gone the selection stays -1. If several lots share it, the last one
            // wins.
            for (int i = 0; i < state.lots().size(); i++) if (state.lots().get(i).id() == keep) open.selected = i;
            // Re-runs init so the bid field's suggestion and the enabled buttons follow the new
            // snapshot.
            open.rebuildWidgets();
        } else mc.setScreen(new AuctionScreen(state));
    }

    private int selectedId() {
        return selected >= 0 && selected < state.lots().size() ? state.lots().get(selected).id() : -1;
    }

    /**
     * Centres the panel. For example, a 854-wide screen gives left = (854 - 330) / 2 = 262.
     */
    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    private AuctionNetwork.LotView chosen() {
        return selected >= 0 && selected < state.lots().size() ? state.lots().get(selected) : null;
    }

    @Override
    protected void init() {
        int left = left(), top = top();
        // The bid controls row sits 56 pixels above the panel's bottom, at top + 192.
        int y = top + H - 56;
        AuctionNetwork.LotView lot = chosen();
        bid = new EditBox(font, left + 8, y, 90, 18, Component.translatable("tcgpacks.auction.bid"));
        // Only digits, dots and commas can be typed, and the field may be empty.
        bid.setFilter(s -> s.matches("[0-9.,]*"));
        bid.setMaxLength(14);
        // Open the field at the larger of the opening price and your standing max plus one step.
        if (lot != null) bid.setValue(dollars(Math.max(lot.minimum(),
                lot.yourMax() > 0 ? lot.yourMax() + AuctionHouse.increment(lot.yourMax()) : 0)));
        // With no lot chosen the field is disabled and left empty.
        bid.active = lot != null;
        addRenderableWidget(bid);
        addRenderableWidget(Button.builder(Component.literal("-"), b -> step(-1))
                .bounds(left + 100, y, 16, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> step(1))
                .bounds(left + 118, y, 16, 18).build());
        Button go = Button.builder(Component.translatable("tcgpacks.auction.bid"), b -> sendBid())
                .bounds(left + 138, y, 70, 18).build();
        go.active = lot != null;
        addRenderableWidget(go);

        Component collectLabel = Component.translatable("tcgpacks.auction.collect", state.pickups());
        // The action is sent as its enum ordinal, with zero for the lot id and amount.
        Button collect = Button.builder(collectLabel, b -> PacketDistributor.sendToServer(
                new AuctionNetwork.Act(AuctionNetwork.Action.COLLECT.ordinal(), 0, 0))).bounds(left + 8, top + H - 26, collectWidth(), 20).build();
        // Collect is disabled when nothing is waiting.
        collect.active = state.pickups() > 0;
        addRenderableWidget(collect);
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.auction.close"), b -> onClose())
                .bounds(left + W - 78, top + H - 26, 70, 20).build());
    }

    // The collect button's label, and the status text's start, both depend on how many pickups are waiting.
    private int collectWidth() {
        // At least 70 pixels, otherwise the label width plus 12 pixels of padding. render uses the
        // same value to place the status text.
        return Math.max(70, font.width(Component.translatable("tcgpacks.auction.collect", state.pickups())) + 12);
    }

    /**
     * Integer division drops the cents and negatives clamp to 0. For example, 12599 cents gives
     * "125".
     */
    private static String dollars(long cents) { return Long.toString(Math.max(0, cents / 100)); }

    /**
     * Parsed afresh on every call, including every frame in render.
     */
    private long amount() { return AuctionHouse.parseBid(bid.getValue()); }

    // The +/- buttons move by AuctionHouse's increment and never go below the opening price.
    private void step(int dir) {
        AuctionNetwork.LotView lot = chosen();
        if (lot == null) return;
        long a = amount();
        // The step size is taken from the larger of the typed amount and the minimum, so an empty
        // or low field steps at the opening price's scale.
        long next = a + dir * AuctionHouse.increment(Math.max(a, lot.minimum()));
        // The result is clamped to the minimum, so "-" at the opening price leaves the field
        // unchanged.
        bid.setValue(dollars(Math.max(lot.minimum(), next)));
    }

    private void sendBid() {
        AuctionNetwork.LotView lot = chosen();
        // The amount is sent as parsed, with no comparison to the minimum on this side.
        if (lot != null) PacketDistributor.sendToServer(
                new AuctionNetwork.Act(AuctionNetwork.Action.BID.ordinal(), lot.id(), amount()));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int left = left(), top = top() + LIST_TOP;
        // The hit area spans the list frame's width and the ROWS * ROW pixels of rows.
        if (mx >= left + 6 && mx < left + W - 6 && my >= top && my < top + ROW * ROWS) {
            // Example: with scroll 2, a click 45 pixels below the list top hits row 45 / 20 = 2,
            // which is lot index 4.
            int i = scroll + (int) ((my - top) / ROW);
            // Clicks on empty rows fall through to the widgets. A hit rebuilds them so the bid
            // field shows the new lot's suggestion.
            if (i < state.lots().size()) { selected = i; rebuildWidgets(); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int max = Math.max(0, state.lots().size() - ROWS);
        // Moves one row per wheel event whatever its magnitude, with wheel-up (positive dy)
        // scrolling back. With 10 lots, scroll stays within 0 to 4.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
        // Always consumes the event, even when the scroll is already at a limit.
        return true;
    }

    // Draws the bevelled panel and the lot list's frame over the default background.
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int left = left(), top = top();
        // A black outline, then the grey panel inset by one pixel, light top and left edges, and
        // shadow bottom and right edges.
        g.fill(left, top, left + W, top + H, 0xFF000000);
        g.fill(left + 1, top + 1, left + W - 1, top + H - 1, PANEL);
        g.fill(left + 1, top + 1, left + W - 1, top + 2, LIGHT);
        g.fill(left + 1, top + 1, left + 2, top + H - 1, LIGHT);
        g.fill(left + 1, top + H - 2, left + W - 1, top + H - 1, SHADOW);
        g.fill(left + W - 2, top + 1, left + W - 1, top + H - 1, SHADOW);
        // A darker frame one pixel above and below the list rows; the row fills in render leave
        // its edges showing.
        g.fill(left + 6, top + LIST_TOP - 1, left + W - 6, top + LIST_TOP + ROW * ROWS + 1, 0xFF8B8B8B);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the text below is painted over them.
        super.render(g, mouseX, mouseY, partialTick);
        int left = left(), top = top(), x = left + 8;

        // The results label sits at the right of the header line; the header is fitted into the room left of it.
        Component results = Component.translatable("tcgpacks.auction.results");
        int rx = left + W - 8 - font.width(results);

        Component header = Component.translatable("tcgpacks.auction.header", state.number(), state.until(), state.daysLeft());
        // With no results, the header gets the full inner width.
        int headerRoom = state.results().isEmpty() ? INNER : rx - 8 - x;
        g.drawString(font, GuiText.fit(font, header, headerRoom), x, top + 7, LABEL, false);
        if (!state.results().isEmpty()) g.drawString(font, results, rx, top + 7, GOLD, false);

        // The balance is right-aligned on the second row; the premium line is fitted into what it leaves.
        String balance = GuiText.money(font, state.balance(), 157);
        Component balanceLine = Component.translatable("tcgpacks.auction.balance", balance);
        int bw = font.width(balanceLine);
        g.drawString(font, balanceLine, left + W - 8 - bw, top + 20, 0x606060, false);
        Component premium = Component.translatable("tcgpacks.auction.premium", state.premiumPercent());
        g.drawString(font, GuiText.fit(font, premium, INNER - bw - 8), x, top + 20, 0x606060, false);
        // Untrimmed widths are compared with the same room that fit used. These flags decide later
        // whether a tooltip shows the full text.
        boolean headerCut = font.width(header) > headerRoom;
        boolean premiumCut = font.width(premium) > INNER - bw - 8;

        int y = top + LIST_TOP;
        if (state.lots().isEmpty())
            g.drawString(font, Component.translatable("tcgpacks.auction.empty"), x + 4, y + 6, LABEL, false);

        ItemStack hover = null;
        // Draws only the visible window [scroll, scroll + ROWS), capped at the list size.
        for (int i = scroll; i < Math.min(state.lots().size(), scroll + ROWS); i++) {
            AuctionNetwork.LotView l = state.lots().get(i);
            int ry = y + (i - scroll) * ROW;
            // The selected row's colour beats the grail colour, which beats the default grey.
            g.fill(left + 7, ry, left + W - 7, ry + ROW - 1, i == selected ? 0xFFE8E0C8 : l.grail() ? 0xFFF3E5B0 : 0xFFDADADA);
            g.renderItem(l.item(), x, ry + 1);
            // The item tooltip triggers only over the 16x16 icon.
            if (mouseX >= x && mouseX < x + 16 && mouseY >= ry + 1 && mouseY < ry + 17) hover = l.item();
            String name = font.plainSubstrByWidth(l.item().getHoverName().getString(), 120);
            g.drawString(font, name, x + 20, ry + 2, l.grail() ? GOLD : LABEL, false);
            g.drawString(font, Component.translatable("tcgpacks.auction.estimate",
                    MoneyAPI.format(l.estimate())),
                    x + 20, ry + 11, 0x707070, false);
            // Current price if there is one, otherwise the opening price.
            Component price = l.price() > 0 ? Component.literal(MoneyAPI.format(l.price()))
                    : Component.translatable("tcgpacks.auction.opening", MoneyAPI.format(l.minimum()));
            g.drawString(font, price, x + 160, ry + 2, LABEL, false);
            AuctionNetwork.Lead lead = l.leading();
            // YOU is green, NONE is grey, and any other lead is red.
            int colour = lead == AuctionNetwork.Lead.YOU ? GOOD : lead == AuctionNetwork.Lead.NONE ? 0x707070 : BAD;
            // The key is built from the constant's name, for example YOU gives
            // tcgpacks.auction.lead.you, so renaming a Lead constant needs a new translation key.
            g.drawString(font, Component.translatable("tcgpacks.auction." + "lead." + lead.name().toLowerCase(Locale.ROOT)), x + 160, ry + 11, colour, false);
        }

        AuctionNetwork.LotView lot = chosen();
        // Just below the list: top + 38 + 120 + 5 = top + 163.
        int by = top + LIST_TOP + ROW * ROWS + 5;
        if (lot != null) {
            // The typed bid with the premium added, recomputed from the field every frame.
            long held = AuctionHouse.withPremiumClient(amount(), state.premiumPercent());
            Component minimum = Component.translatable("tcgpacks.auction.minimum",
                    MoneyAPI.format(lot.minimum()), MoneyAPI.format(held));
            // Falls back to compact money when the full amounts are too wide. fit still trims
            // whatever remains too long.
            if (font.width(minimum) > INNER)
                minimum = Component.translatable("tcgpacks.auction.minimum",
                        GuiText.compactMoney(lot.minimum()), GuiText.compactMoney(held));
            g.drawString(font, GuiText.fit(font, minimum, INNER), x, by, LABEL, false);
            if (lot.yourMax() > 0) g.drawString(font, GuiText.fit(font, GuiText.moneyLine(font,
                            "tcgpacks.auction.your_max", lot.yourMax(), INNER), INNER),
                    x, by + 11, GOOD, false);
        } else g.drawString(font, GuiText.fit(font, Component.translatable("tcgpacks.auction.choose"), INNER), x, by, 0x707070, false);

        if (!state.status().isEmpty()) {
            // Only "leading" and "collected" show green; any other status is red. The status also
            // forms its translation key.
            boolean good = state.status().equals("leading") || state.status().equals("collected");
            // Start right of the collect button, whose width follows the pickup count, and fit the text
            // into the room left before the close button.
            int sx = left + 8 + collectWidth() + 6;
            // Example: a 70-wide collect button gives sx = left + 84, so room = 330 - 78 - 6 - 84
            // = 162.
            int room = left + W - 78 - 6 - sx;
            g.drawString(font, GuiText.fit(font, Component.translatable("tcgpacks.auction.status." + state.status()), room),
                    sx, top + H - 20, good ? GOOD : BAD, false);
        }
        // At most one tooltip per frame, in priority order: hovered item, cut header, cut premium
        // line, then results.
        if (hover != null) g.renderTooltip(font, hover, mouseX, mouseY);
        else if (headerCut && mouseX >= x && mouseX < x + headerRoom && mouseY >= top + 5 && mouseY < top + 16)
            g.renderTooltip(font, header, mouseX, mouseY);
        else if (premiumCut && mouseX >= x && mouseX < left + W - 8 - bw
                && mouseY >= top + 18 && mouseY < top + 29) g.renderTooltip(font, premium, mouseX, mouseY);
        else if (!state.results().isEmpty() && mouseX >= rx && mouseY >= top + 5 && mouseY < top + 17) {
            // One tooltip line per result: passed, sold, or won by a named bidder.
            List<Component> lines = new ArrayList<>();
            lines.add(results.copy().withStyle(ChatFormatting.GOLD));
            // A hammer of zero or less means passed, an empty winner means sold, and otherwise won
            // by the named bidder.
            for (AuctionNetwork.ResultView r : state.results()) lines.add(r.hammer() <= 0
                    ? Component.translatable("tcgpacks.auction.result.passed", r.name())
                    : r.winner().isEmpty()
                    ? Component.translatable("tcgpacks.auction.result.sold", r.name(), MoneyAPI.format(r.hammer()))
                    : Component.translatable("tcgpacks.auction.result.won", r.name(),
                    MoneyAPI.format(r.hammer()), r.winner()));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /**
     * Returning false keeps the game running while the auction screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
