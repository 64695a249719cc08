/*
 * Shows one trade proposal from a Trader.State: the offered items against the wanted item, their
 * values, the cash difference, a speech text and a status. Accept and decline send a Trader.Act
 * packet with the customer id and the action's ordinal. update swaps in a new state and rebuilds
 * the widgets, so the buttons follow done(). render reads the current state every frame, and
 * renderBackground draws the frame and speech box underneath.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.store.Trader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TradeScreen extends Screen {

    private static final int W = 232;
    private static final int H = 170;
    /**
     * Vertical offsets of each section, measured from top().
     */
    private static final int ITEMS_Y = 34;
    private static final int VALUE_Y = 56;
    private static final int CASH_Y = 82;
    private static final int SPEECH_Y = 96;
    private static final int SPEECH_H = 32;
    private static final int BUTTONS_Y = 142;
    private static final int H_INNER = W - 20;

    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int SPEECH_BG = 0xFF2B2B2B;
    private static final int LABEL = 0x404040;
    private static final int GOOD = 0x2E8B2E;
    private static final int BAD = 0xC03030;

    /**
     * Not final: update replaces it whenever a newer snapshot arrives.
     */
    private Trader.State state;

    public TradeScreen(Trader.State state) {
        super(Component.translatable("tcgpacks.store.trade.title", state.name()));
        this.state = state;
    }

    public UUID customer() {
        return state.customer();
    }

    /**
     * rebuildWidgets re-runs init, so the button set matches next.done() rather than the old
     * state.
     */
    public void update(Trader.State next) {
        this.state = next;
        rebuildWidgets();
    }

    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override
    protected void init() {
        int x = left();
        int y = top() + BUTTONS_Y;
        // A finished trade gets a single centred close button. The return skips adding accept and
        // decline.
        if (state.done()) {
            addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.seller.close"), b -> onClose())
                    .bounds(x + W / 2 - 50, y, 100, 20).build());
            return;
        }
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.trade.accept"),
                        b -> send(Trader.Action.ACCEPT))
                .bounds(x + 10, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.store.seller.decline"),
                        b -> send(Trader.Action.DECLINE))
                .bounds(x + W - 110, y, 100, 20).build());
    }

    /**
     * The action travels as its ordinal, so reordering Trader.Action changes what existing numbers
     * mean on the receiving side.
     */
    private void send(Trader.Action action) {
        PacketDistributor.sendToServer(new Trader.Act(state.customer(), action.ordinal()));
    }

    /**
     * Offer slots sit 22px apart starting 12px in, so slot 2 is at left + 56. The wanted slot is
     * 30px from the right edge.
     */
    private int offerX(int i) { return left() + 12 + i * 22; }
    private int wantedX() { return left() + W - 30; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int x = left();
        int y = top();

        g.drawString(font, GuiText.fit(font, title, W - 16), x + 8, y + 6, LABEL, false);
        g.drawString(font, Component.translatable("tcgpacks.store.trade.offers"), x + 10, y + 22, LABEL, false);
        Component wants = Component.translatable("tcgpacks.store.trade.wants");
        g.drawString(font, wants, x + W - 10 - font.width(wants), y + 22, LABEL, false);

        for (int i = 0; i < state.offer().size(); i++) {
            // The slot backdrop extends one pixel around the 16px item.
            g.fill(offerX(i) - 1, y + ITEMS_Y - 1, offerX(i) + 17, y + ITEMS_Y + 17, SLOT);
            g.renderItem(state.offer().get(i), offerX(i), y + ITEMS_Y);
        }
        g.fill(wantedX() - 1, y + ITEMS_Y - 1, wantedX() + 17, y + ITEMS_Y + 17, SLOT);
        g.renderItem(state.wanted(), wantedX(), y + ITEMS_Y);
        g.drawString(font, Component.literal("⇄"), x + W / 2 - 4, y + ITEMS_Y + 4, LABEL, false);

        g.drawString(font, GuiText.fit(font,
                        GuiText.moneyLine(font, "tcgpacks.store.trade.worth", state.offerWorth(), W - 20),
                        W - 20),
                x + 10, y + VALUE_Y, LABEL, false);
        // The full money format is tried first. If it is wider than 212px, the line is rebuilt
        // with compact amounts.
        Component right = Component.translatable("tcgpacks.store.trade.worth_price",
                MoneyAPI.format(state.wantedMarket()), MoneyAPI.format(state.wantedPrice()));
        if (font.width(right) > W - 20) right = Component.translatable("tcgpacks.store.trade.worth_price",
                GuiText.compactMoney(state.wantedMarket()), GuiText.compactMoney(state.wantedPrice()));
        // rw is capped at the fitted width, so the right-aligned text never starts left of the
        // 10px margin.
        int rw = Math.min(W - 20, font.width(right));
        g.drawString(font, GuiText.fit(font, right, W - 20),
                x + W - 10 - rw, y + VALUE_Y + 11, LABEL, false);

        // The sign picks the wording: positive uses she_pays, negative uses you_pay with the
        // amount negated, and zero uses even. Zero and positive are drawn green.
        Component cash = state.cash() > 0
                ? GuiText.moneyLine(font, "tcgpacks.store.trade.she_pays", state.cash(), W - 20)
                : state.cash() < 0
                ? GuiText.moneyLine(font, "tcgpacks.store.trade.you_pay", -state.cash(), W - 20)
                : Component.translatable("tcgpacks.store.trade.even");
        int cw = Math.min(W - 20, font.width(cash));
        g.drawString(font, GuiText.fit(font, cash, W - 20), x + (W - cw) / 2, y + CASH_Y,
                state.cash() >= 0 ? GOOD : BAD);

        if (!state.line().getString().isEmpty()) {
            // Wraps the speech text to 212px and draws at most three 10px lines inside the 32px
            // speech box.
            List<FormattedCharSequence> lines = font.split(state.line(), W - 20);
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.drawString(font, lines.get(i), x + 10, y + SPEECH_Y + 2 + i * 10, 0xFFFFFF, false);
            }
        }

        if (!state.status().isEmpty()) {
            // The status string is used as a translation key suffix. Only "deal" is drawn green,
            // and the line sits 11px above the buttons.
            Component status = Component.translatable("tcgpacks.store.trade.status." + state.status());
            int sw = Math.min(W - 20, font.width(status));
            g.drawString(font, GuiText.fit(font, status, W - 20), x + (W - sw) / 2, y + BUTTONS_Y - 11,
                    "deal".equals(state.status()) ? GOOD : BAD, false);
        }

        // The wanted slot is checked after the offers, so it wins if the hit boxes ever overlap.
        ItemStack hovered = ItemStack.EMPTY;
        for (int i = 0; i < state.offer().size(); i++) {
            if (in(mouseX, mouseY, offerX(i), y + ITEMS_Y)) hovered = state.offer().get(i);
        }
        if (in(mouseX, mouseY, wantedX(), y + ITEMS_Y)) hovered = state.wanted();
        if (!hovered.isEmpty()) {
            List<Component> tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), hovered));
            g.renderTooltip(font, tip, hovered.getTooltipImage(), mouseX, mouseY);
        }
    }

    /**
     * Hit test for a 16x16 item slot with an inclusive top-left corner and an exclusive
     * bottom-right corner.
     */
    private static boolean in(int mx, int my, int x, int y) {
        return mx >= x && mx < x + 16 && my >= y && my < y + 16;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int l = left();
        int t = top();
        g.fill(l, t, l + W, t + H, 0xFF000000);
        g.fill(l + 1, t + 1, l + W - 1, t + H - 1, PANEL);
        g.fill(l + 1, t + 1, l + W - 1, t + 2, LIGHT);
        g.fill(l + 1, t + 1, l + 2, t + H - 1, LIGHT);
        g.fill(l + 1, t + H - 2, l + W - 1, t + H - 1, SHADOW);
        g.fill(l + W - 2, t + 1, l + W - 1, t + H - 1, SHADOW);
        // The dark speech box is drawn in the background pass, so the speech text drawn in render
        // sits on top of it.
        g.fill(l + 6, t + SPEECH_Y, l + W - 6, t + SPEECH_Y + SPEECH_H, SPEECH_BG);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
