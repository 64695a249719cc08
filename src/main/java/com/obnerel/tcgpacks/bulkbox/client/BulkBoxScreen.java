package com.obnerel.tcgpacks.bulkbox.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.bulkbox.BulkBoxMenu;
import com.obnerel.tcgpacks.store.client.ShelfScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The bulk box: six rows of its cards at a time, scrolled with the wheel or
 * the arrows (each step a menu button with the new top row), and on the sale
 * box a price strip whose buttons step the price.
 */
public class BulkBoxScreen extends AbstractContainerScreen<BulkBoxMenu> {
    private static final int LABEL = 0x404040;
    private static final int BAR = 0xFF555555;
    private static final int KNOB = 0xFFE0E0E0;
    /** Left edge of the scroll bar. */
    private static final int BAR_X = 174;
    private static final String[] STEP_LABELS = {"-1$", "-10", "-1", "+1", "+10", "+1$"};

    /** The top row shown; the client keeps it, the server's window follows the buttons. */
    private int row;

    public BulkBoxScreen(BulkBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 186;
        imageHeight = BulkBoxMenu.top(menu.isSale()) + 204;
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        int y = topPos + BulkBoxMenu.top(menu.isSale());
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> scroll(-1))
                .bounds(leftPos + BAR_X - 1, y - 12, 11, 11).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> scroll(1))
                .bounds(leftPos + BAR_X - 1, y + BulkBoxMenu.VISIBLE_ROWS * 18 + 1, 11, 11).build());
        if (!menu.isSale()) return;
        for (int i = 0; i < BulkBoxMenu.STEPS.length; i++) {
            int id = BulkBoxMenu.PRICE_BUTTON + i;
            int x = leftPos + 8 + i * 20 + (i >= BulkBoxMenu.STEPS.length / 2 ? 46 : 0);
            addRenderableWidget(Button.builder(Component.literal(STEP_LABELS[i]), b -> click(id))
                    .bounds(x, topPos + 17, 19, 14).build());
        }
    }

    /** Moves the window by rows, as far as it goes. */
    private void scroll(int rows) {
        int next = Math.max(0, Math.min(BulkBoxMenu.MAX_ROW, row + rows));
        if (next == row) return;
        row = next;
        click(row);
    }

    /** Sends one button press to the server, which acts on the box. */
    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            scroll(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        ShelfScreen.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) ShelfScreen.slot(g, leftPos + slot.x, topPos + slot.y);
        // Where the window stands among all the rows.
        int y = topPos + BulkBoxMenu.top(menu.isSale());
        int h = BulkBoxMenu.VISIBLE_ROWS * 18;
        g.fill(leftPos + BAR_X, y, leftPos + BAR_X + 8, y + h, BAR);
        int knob = 15;
        int ky = y + (h - knob) * row / BulkBoxMenu.MAX_ROW;
        g.fill(leftPos + BAR_X + 1, ky, leftPos + BAR_X + 7, ky + knob, KNOB);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, LABEL, false);
        g.drawString(font, Component.translatable("tcgpacks.bulk_box.rows", row + 1,
                row + BulkBoxMenu.VISIBLE_ROWS), 100, 6, LABEL, false);
        if (menu.isSale()) {
            Component price = Component.literal(MoneyAPI.format(menu.price()));
            g.drawString(font, price, 8 + 3 * 20 + 23 - font.width(price) / 2, 20, LABEL, false);
        }
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
