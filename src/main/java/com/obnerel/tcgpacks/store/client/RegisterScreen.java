package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.store.Cashier;
import com.obnerel.tcgpacks.store.RegisterMenu;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The register's panel, stacked top to bottom: the cashier line with its
 * hire button, the account rows, the buying settings with their steppers,
 * a status line, and the bin and player inventory at the bottom.
 */
public class RegisterScreen extends AbstractContainerScreen<RegisterMenu> {

    private static final int LABEL = 0x404040;
    private static final int HINT = 0x606060;
    // Status and value colours: green when fine, red otherwise.
    private static final int GOOD = 0x2E7D32;
    private static final int BAD = 0xB71C1C;
    private static final int LINE = 0xFF8B8B8B;

    // Row positions of the panel, top to bottom.
    private static final int ROW_CASHIER = 20;
    private static final int ROW_WAGE = 33;
    private static final int ROW_SERVED = 43;
    private static final int ROW_BALANCE = 53;
    // The line that parts the account rows from the buying settings.
    private static final int SEPARATOR = 64;
    private static final int ROW_HEADING = 68;
    private static final int ROW_PERCENT = 83;
    private static final int ROW_LOT = 98;
    private static final int ROW_DAY = 113;
    private static final int ROW_TODAY = 127;
    private static final int ROW_STATUS = 138;

    private static final int BUTTON = 14;
    private static final int HIRE_W = 64;

    /**
     * A state that came while no matching register screen was open; only the latest is kept, and
     * the constructor always clears it, so it is claimed by at most one screen.
     */
    @Nullable
    private static Cashier.State pending;
    /**
     * Null until the server sends a state; until then the name and wage show an ellipsis and the
     * hire tooltip uses 3 seconds.
     */
    @Nullable
    private Cashier.State state;
    private Button hire;

    public RegisterScreen(RegisterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = RegisterMenu.WIDTH;
        imageHeight = RegisterMenu.HEIGHT;
        // The x of 35 lines the inventory label up with the bin label drawn in renderLabels.
        inventoryLabelX = 35;
        inventoryLabelY = 217;
        // A state that arrived before this screen was built is claimed if it
        // belongs to the same register.
        if (pending != null && pending.pos().equals(menu.pos())) {
            state = pending;
        }
        // Cleared even when not claimed, so a state for another register cannot be picked up by a
        // later screen.
        pending = null;
    }

    /** The received state, routed to the open panel if it is ours, else kept for the next one. */
    public static void show(Cashier.State state) {
        Minecraft mc = Minecraft.getInstance();
        // Routed to the open screen only when its position matches; otherwise the state replaces
        // any earlier pending one.
        if (mc.screen instanceof RegisterScreen screen
                && screen.menu.pos().equals(state.pos())) {
            show(state, screen);
        } else {
            pending = state;
        }
    }

    /**
     * Sets the state without checking the position, so callers must pass a screen for the same
     * register.
     */
    public static void show(Cashier.State state, RegisterScreen screen) {
        screen.state = state;
    }

    @Override
    protected void init() {
        super.init();
        // Right edge for the hire button and the steppers: 8 px in from the panel's right side.
        int right = leftPos + imageWidth - 8;

        // Hiring or firing goes to the server at once.
        hire = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // The action is picked from the hired flag at the moment of the press. It is sent as
            // an ordinal, so the order of Cashier.Action must match on both sides.
            Cashier.Action action = menu.hired() ? Cashier.Action.FIRE : Cashier.Action.HIRE;
            PacketDistributor.sendToServer(
                    new Cashier.Act(menu.pos(), action.ordinal()));
        }).bounds(right - HIRE_W, topPos + ROW_CASHIER - 4, HIRE_W, BUTTON).build());

        Tooltip percentTip = Tooltip.create(
                Component.translatable("tcgpacks.store.cashier.buy.percent_tooltip"));
        Tooltip moneyTip = Tooltip.create(
                Component.translatable("tcgpacks.store.cashier.buy.money_tooltip"));

        // Stepper pairs for the buying percentage, the lot limit and the day
        // limit, each pressed as a menu button id, placed at the right end of
        // their rows.
        addRenderableWidget(Button.builder(Component.literal("-"), b -> click(0))
                .bounds(right - 2 * BUTTON - 2, topPos + ROW_PERCENT - 3, BUTTON, BUTTON)
                .tooltip(percentTip).build());
        // The percentage steppers use button ids 0 and 1; the money steppers use 10 to 15 and 20
        // to 25.
        addRenderableWidget(Button.builder(Component.literal("+"), b -> click(1))
                .bounds(right - BUTTON, topPos + ROW_PERCENT - 3, BUTTON, BUTTON)
                .tooltip(percentTip).build());
        addRenderableWidget(Button.builder(Component.literal("-"), b -> money(10, -1))
                .bounds(right - 2 * BUTTON - 2, topPos + ROW_LOT - 3, BUTTON, BUTTON)
                .tooltip(moneyTip).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> money(10, 1))
                .bounds(right - BUTTON, topPos + ROW_LOT - 3, BUTTON, BUTTON)
                .tooltip(moneyTip).build());
        addRenderableWidget(Button.builder(Component.literal("-"), b -> money(20, -1))
                .bounds(right - 2 * BUTTON - 2, topPos + ROW_DAY - 3, BUTTON, BUTTON)
                .tooltip(moneyTip).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> money(20, 1))
                .bounds(right - BUTTON, topPos + ROW_DAY - 3, BUTTON, BUTTON)
                .tooltip(moneyTip).build());
    }

    /** A money stepper: shift and ctrl pick larger steps, encoded after the base id. */
    private void money(int base, int sign) {
        // Step size 0 to 2, with ctrl taking precedence over shift. Minus maps to base+2, base+1
        // or base+0, and plus to base+3, base+4 or base+5. For example, base 10 with ctrl and plus
        // gives 15, and shift with minus gives 11.
        int size = hasControlDown() ? 2 : hasShiftDown() ? 1 : 0;
        click(base + (sign > 0 ? 3 + size : 2 - size));
    }

    /** Sends a button press to the menu on the server. */
    private void click(int id) {
        // Without a client or game mode, the press is dropped.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The label and tooltip are rebuilt every frame, so they follow the hired flag as the menu
        // syncs it.
        hire.setMessage(Component.translatable(
                menu.hired() ? "tcgpacks.store.cashier.fire" : "tcgpacks.store.cashier.hire"));
        hire.setTooltip(Tooltip.create(Component.translatable(
                "tcgpacks.store.cashier.info", state == null ? 3 : state.seconds())));

        super.render(g, mouseX, mouseY, partialTick);
        // Called after super.render so the tooltip draws over the widgets.
        renderTooltip(g, mouseX, mouseY);

        int inner = imageWidth - 16;
        // A status too long for its row is cut; hovering the row shows it whole.
        Component status = status();
        // The hover box is the status row: inner wide from 8 px in, and 9 px tall. The full text
        // wraps at 200 px.
        if (GuiText.cut(font, status, inner) && mouseX >= leftPos + 8
                && mouseX < leftPos + 8 + inner
                && mouseY >= topPos + ROW_STATUS
                && mouseY < topPos + ROW_STATUS + 9) {
            g.renderTooltip(font, font.split(status, 200), mouseX, mouseY);
        }
    }

    /** The status line: the server's last status if any, else a hint from the menu. */
    private Component status() {
        // The server's status is a key suffix; an empty status falls through to the hints.
        if (state != null && !state.status().isEmpty())
            return Component.translatable("tcgpacks.store.cashier.status." + state.status());
        if (!menu.hired())
            return Component.translatable("tcgpacks.store.cashier.buy.hint_nobody");
        // Any percentage of 0 or below counts as off.
        return Component.translatable(menu.percent() <= 0
                ? "tcgpacks.store.cashier.buy.hint_off" : "tcgpacks.store.cashier.buy.hint_on");
    }

    private int statusColour() {
        if (state == null || state.status().isEmpty()) return HINT;
        // Only "hired" and "fired" show green; any other non-empty status shows red.
        return state.status().equals("hired") || state.status().equals("fired")
                ? GOOD : BAD;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        ShelfScreen.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // The line parting the account rows from the buying settings.
        g.fill(leftPos + 8, topPos + SEPARATOR, leftPos + imageWidth - 8,
                topPos + SEPARATOR + 1, LINE);
        for (Slot slot : menu.slots)
            ShelfScreen.slot(g, leftPos + slot.x, topPos + slot.y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        int x = 8;
        int inner = imageWidth - 16;
        g.drawString(font, GuiText.fit(font, title, inner), x, 6, LABEL, false);

        // Who stands behind the register, left of the hire button.
        boolean hired = menu.hired();
        Component who = hired
                ? Component.translatable("tcgpacks.store.cashier.hired",
                        state == null ? "\u2026" : state.name())
                : Component.translatable("tcgpacks.store.cashier.none");
        // The name is cut to leave the hire button's width plus a 6 px gap, so it never runs under
        // the button.
        g.drawString(font, GuiText.fit(font, who, inner - HIRE_W - 6), x, ROW_CASHIER,
                hired ? GOOD : LABEL, false);

        // Wage, customers served and balance; the wage shows an ellipsis
        // until a state has arrived.
        long wage = state == null ? -1 : state.wage();
        // A wage of -1 stands for no state yet and shows an ellipsis; 0 shows the no-wage text.
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.wage_label"),
                wage < 0 ? "\u2026"
                        : wage == 0 ? Component.translatable("tcgpacks.store.cashier.wage_none").getString()
                                : GuiText.money(font, wage, inner / 2),
                x, ROW_WAGE, inner, LABEL, LABEL);
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.served_label"),
                Integer.toString(menu.served()), x, ROW_SERVED, inner, LABEL, LABEL);
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.balance_label"),
                GuiText.money(font, menu.balance(), inner / 2), x, ROW_BALANCE, inner, LABEL, LABEL);

        // The buying settings; a percentage of 0 means nothing is bought.
        g.drawString(font, GuiText.fit(font,
                        Component.translatable("tcgpacks.store.cashier.buy.title"), inner),
                x, ROW_HEADING, LABEL, false);

        // The value column sits left of the steppers it describes
        // (14 wide, 2px apart, against the right edge).
        int settings = inner - 2 * BUTTON - 2 - 6;

        int percent = menu.percent();
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.buy.percent"),
                percent <= 0 ? Component.translatable("tcgpacks.store.cashier.buy.off").getString()
                        : Component.translatable("tcgpacks.store.cashier.buy.percent_value", percent)
                                .getString(),
                x, ROW_PERCENT, settings, LABEL,
                percent <= 0 ? BAD : GOOD);

        // The limits for one lot and for a day's buying.
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.buy.max_lot"),
                GuiText.money(font, menu.maxLot(), settings / 2), x, ROW_LOT, settings, LABEL, LABEL);
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.buy.max_day"),
                GuiText.money(font, menu.maxDay(), settings / 2), x, ROW_DAY, settings, LABEL, LABEL);

        // The day so far: lots bought and money spent.
        GuiText.row(g, font, Component.translatable("tcgpacks.store.cashier.buy.today"),
                Component.translatable("tcgpacks.store.cashier.buy.today_value",
                        menu.lotsToday(), GuiText.money(font, menu.spentToday(), inner / 3)).getString(),
                x, ROW_TODAY, inner, LABEL, LABEL);
        g.drawString(font, GuiText.fit(font, status(), inner), x, ROW_STATUS, statusColour(), false);

        // The bin's label, above the bin slots.
        g.drawString(font, GuiText.fit(font,
                        Component.translatable("tcgpacks.store.cashier.buy.bin"), inner),
                35, 149, LABEL, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
