/*
 * Lists what a shop counter sells on the open tab and sends the server one buy request per click.
 * Every change of state (a tab click, a scroll step, a server answer through showResult) goes
 * through rebuildWidgets, which calls init again; init re-reads the lines from lines(), clamps
 * scroll and rebuilds the tab buttons and one buy button per visible row. render and renderLabels
 * draw from the same lines and scroll fields, so the text, the tooltips and the buttons always
 * match the same rows. Prices are worked out on the client through ShopTrade from the current
 * level, and the server's verdict comes back only through showResult.
 */
package com.obnerel.tcgpacks.shop.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.binder.BinderItem;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.shop.Furnishing;
import com.obnerel.tcgpacks.shop.FurnishingPrices;
import com.obnerel.tcgpacks.shop.ShopMenu;
import com.obnerel.tcgpacks.shop.ShopRequestPayload;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.client.ShelfScreen;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The distributor counter: what it sells today at wholesale, tab by tab
 * (boosters, boxes, sealed products; at the critter counter also binders and
 * furnishings), with the distributor's stock and a buy button per line. A
 * click buys one, shift-click a stack; the server's verdict shows at the foot.
 */
public class ShopScreen extends AbstractContainerScreen<ShopMenu> {
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x707070;
    private static final int GOOD = 0x2E7D32;
    private static final int BAD = 0xB71C1C;
    /**
     * ROWS lines are shown at once, each ROW_H pixels tall, starting LIST_Y pixels below the top
     * of the panel.
     */
    private static final int ROWS = 8;
    private static final int ROW_H = 16;
    private static final int LIST_Y = 36;

    /** The tabs, the last two only at the critter counter. */
    private enum Tab { BOOSTERS, BOXES, PRODUCTS, BINDERS, FURNISHINGS }

    /** One line: its name, price in cents, the thing for the tooltip, and the request for n of it. */
    private record Line(Component name, long price, @Nullable Product product,
                        IntFunction<ShopRequestPayload> request) {}

    /**
     * These fields live as long as the screen, so they survive each rebuild; only lines is
     * refilled by init.
     */
    private Tab tab = Tab.BOOSTERS;
    /**
     * Index of the first visible line, kept between 0 and lines.size() - ROWS whenever there are
     * more lines than rows.
     */
    private int scroll;
    private List<Line> lines = List.of();
    /**
     * Null until the server first answers, so no result line is drawn before that.
     */
    @Nullable private Component result;
    private boolean resultOk;

    public ShopScreen(ShopMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 256;
        // 36 + 8 * 16 + 30 = 194 pixels, which leaves 30 pixels under the list for the result line
        // drawn at imageHeight - 20.
        imageHeight = LIST_Y + ROWS * ROW_H + 30;
    }

    /** The server's answer to the last request. */
    public void showResult(Component message, boolean ok) {
        result = message;
        resultOk = ok;
        // Rebuilding also re-reads the lines, so prices and stock shown after a purchase are
        // fresh.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        super.init();
        lines = lines();
        // Clamps scroll after the list changes. With 10 lines the top is at most 2. With 3 lines,
        // 3 - 8 = -5, and Math.max lifts it to 0.
        scroll = Math.max(0, Math.min(scroll, lines.size() - ROWS));
        int x = leftPos + 8;
        // Tab buttons are 47 pixels wide on a 48-pixel pitch, so five tabs run from 8 to 248
        // inside the 256-pixel panel.
        for (Tab t : tabs()) {
            Button b = addRenderableWidget(Button.builder(Component.translatable(
                            "tcgpacks.shop.tab." + t.name().toLowerCase()), button -> {
                        tab = t;
                        scroll = 0;
                        rebuildWidgets();
                    }).bounds(x, topPos + 16, 47, 16).build());
            // The open tab's button is greyed out, which both marks it and stops a pointless
            // rebuild.
            b.active = t != tab;
            x += 48;
        }
        // One buy button per visible row, at x = 256 - 44 = 212 in the panel. The request is built
        // at click time: 16 when shift is held, else 1.
        for (int i = 0; i < ROWS && scroll + i < lines.size(); i++) {
            Line line = lines.get(scroll + i);
            addRenderableWidget(Button.builder(Component.translatable("tcgpacks.shop.buy"),
                            button -> PacketDistributor.sendToServer(line.request().apply(hasShiftDown() ? 16 : 1)))
                    .bounds(leftPos + imageWidth - 8 - 36, topPos + LIST_Y + i * ROW_H, 36, ROW_H - 1).build());
        }
    }

    /**
     * Only the critters counter gets the binder and furnishing tabs; the other counters get the
     * first three.
     */
    private List<Tab> tabs() {
        return menu.critters() ? List.of(Tab.values())
                : List.of(Tab.BOOSTERS, Tab.BOXES, Tab.PRODUCTS);
    }

    /** What the counter sells on the open tab, at today's wholesale prices. */
    private List<Line> lines() {
        // Before a client level exists there are no prices to compute, so the list is empty.
        Level level = minecraft == null ? null : minecraft.level;
        if (level == null) return List.of();
        boolean unlimited = menu.unlimited();
        List<Line> out = new ArrayList<>();
        switch (tab) {
            case BOOSTERS, BOXES -> {
                boolean box = tab == Tab.BOXES;
                for (CardSet set : CardSets.all()) {
                    // A set is listed only if it has boosters and this counter sells it; the boxes
                    // tab also drops sets whose box is null.
                    if (!set.hasBoosters() || !ShopTrade.sells(menu.counter(), set)) continue;
                    if (box && set.box() == null) continue;
                    for (Variant v : set.variants()) {
                        long price = box ? ShopTrade.boxPrice(level, set, v, unlimited)
                                : ShopTrade.boosterPrice(level, set, v, unlimited);
                        // A price of zero or less leaves the variant out of the list.
                        if (price <= 0) continue;
                        // The box line's product is the set's display, so the tooltip describes
                        // the box and not a single booster.
                        Product product = box ? Product.display(set.id(), v) : new Product(set.id(), v);
                        ShopRequestPayload.Action action = box ? ShopRequestPayload.Action.BUY_BOX
                                : ShopRequestPayload.Action.BUY_BOOSTER;
                        out.add(new Line(product.name(), price, product,
                                n -> ShopRequestPayload.of(action, set.id(), 0, n, v)));
                    }
                }
            }
            case PRODUCTS -> {
                for (SealedProduct p : CardSets.products()) {
                    if (!ShopTrade.sells(menu.counter(), p.set())) continue;
                    long price = ShopTrade.productPrice(level, p, unlimited);
                    if (price <= 0) continue;
                    out.add(new Line(p.displayName(), price, null, n -> ShopRequestPayload.of(
                            ShopRequestPayload.Action.BUY_PRODUCT, p.id(), 0, n, Variant.UNLIMITED)));
                }
            }
            // Binder prices come from the size itself, not from ShopTrade. The request always asks
            // for 1 and ignores n, so a shift-click still buys a single binder.
            case BINDERS -> {
                for (BinderItem.Size size : BinderItem.Size.values()) {
                    if (!size.sold()) continue;
                    out.add(new Line(size.label(), size.priceCents(), null, n -> ShopRequestPayload.of(
                            ShopRequestPayload.Action.BUY_BINDER, "", size.ordinal(), 1, Variant.UNLIMITED)));
                }
            }
            case FURNISHINGS -> {
                for (Furnishing.Entry e : Furnishing.all()) {
                    long price = FurnishingPrices.priceCents(e);
                    // Only -1 (no price) is skipped, so a free furnishing such as the bulk box is
                    // still listed, at a price of 0.
                    if (price < 0) continue;
                    out.add(new Line(e.stack().getHoverName(), price, null, n -> ShopRequestPayload.of(
                            ShopRequestPayload.Action.BUY_FURNISHING, e.name(), 0, n, Variant.UNLIMITED)));
                }
            }
        }
        return out;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A positive scrollY moves up one line, anything else down one. When everything fits (8
        // lines or fewer), the bound is negative and clamps to 0. Scroll then never changes and
        // the event passes on to super.
        int next = Math.max(0, Math.min(lines.size() - ROWS, scroll + (scrollY > 0 ? -1 : 1)));
        if (scrollY != 0 && next != scroll) {
            scroll = next;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Integer division maps the pointer to a row. The checks below keep it inside the list and
        // left of the buy buttons, which start 44 pixels from the right edge.
        int row = (mouseY - topPos - LIST_Y) / ROW_H;
        if (mouseX >= leftPos + 8 && mouseX < leftPos + imageWidth - 48 && mouseY >= topPos + LIST_Y
                && row < ROWS && scroll + row < lines.size()) {
            Line line = lines.get(scroll + row);
            // The product is null on every tab except boosters and boxes.
            // ShelfScreen.withDistributor receives it together with the name and price lines.
            List<Component> tip = List.of(line.name(), Component.literal(MoneyAPI.format(line.price())));
            g.renderComponentTooltip(font, ShelfScreen.withDistributor(line.product(), tip), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        ShelfScreen.panel(g, leftPos, topPos, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, as is usual for container
        // screens.
        g.drawString(font, title, 8, 6, LABEL, false);
        if (lines.isEmpty()) {
            // With nothing on sale, this shows the counter's next delivery date for today's market
            // day; if there is no level or no date, it shows a plain "nothing" note.
            LocalDate next = minecraft == null || minecraft.level == null ? null
                    : ShopTrade.nextGoods(menu.counter(), Market.today(minecraft.level));
            g.drawString(font, next == null ? Component.translatable("tcgpacks.shop.nothing")
                    : Component.translatable("tcgpacks.shop.next_goods", next.toString()), 8, LIST_Y + 4, MUTED, false);
        }
        for (int i = 0; i < ROWS && scroll + i < lines.size(); i++) {
            Line line = lines.get(scroll + i);
            int y = LIST_Y + i * ROW_H + 4;
            g.drawString(font, line.name(), 8, y, LABEL, false);
            String price = MoneyAPI.format(line.price());
            // The price is right-aligned to end at x = 204, 8 pixels before the buy button at 212.
            g.drawString(font, price, imageWidth - 52 - font.width(price), y, LABEL, false);
        }
        if (result != null) {
            // The result is green when the server reported success and red otherwise.
            g.drawString(font, result, 8, imageHeight - 20, resultOk ? GOOD : BAD, false);
        }
    }
}
