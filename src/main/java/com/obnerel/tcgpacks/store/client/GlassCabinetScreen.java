/*
 * Draws the glass cabinet's container panel: a wood-framed glass pane behind the cabinet slots, a
 * board under each of three slot rows, and a frame for every menu slot, with the labels on top.
 * Sizes and slot positions come from GlassCabinetMenu, so the drawing follows its layout.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.store.GlassCabinetMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The glass cabinet's screen: its slots drawn on shelves behind glass, over the player inventory. */
public class GlassCabinetScreen extends AbstractContainerScreen<GlassCabinetMenu> {
    private static final int WOOD = 0xFF4A3220;
    private static final int GLASS = 0xFFB8D4DC;
    private static final int SHELF = -2560784;
    private static final int LABEL = 0x404040;

    public GlassCabinetScreen(GlassCabinetMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel size comes from the menu so the background matches its slot positions.
        imageWidth = GlassCabinetMenu.WIDTH;
        imageHeight = GlassCabinetMenu.HEIGHT;
        inventoryLabelX = GlassCabinetMenu.INV_X;
        inventoryLabelY = 83;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Called after super.render so the hovered slot's tooltip draws above the panel and items.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        ShelfScreen.panel(g, x, y, imageWidth, imageHeight);
        // The pane spans from 8 left of slot 0 to 24 right of slot 1's x (its 16 pixels and an
        // 8-pixel margin), and from 4 above slot 0 to 20 below slot 5's y.
        int x0 = x + GlassCabinetMenu.slotX(0) - 8;
        int x1 = x + GlassCabinetMenu.slotX(1) + 24;
        int y0 = y + GlassCabinetMenu.slotY(0) - 4;
        int y1 = y + GlassCabinetMenu.slotY(5) + 20;
        // A wooden frame around the glass behind the cabinet's slots.
        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, WOOD);
        g.fill(x0, y0, x1, y1, GLASS);
        // A shelf board under each of the three rows.
        for (int row = 0; row < 3; row++) {
            // Row r starts at slot r * 2; its board lies just below the 16-pixel slot.
            int sy = y + GlassCabinetMenu.slotY(row * 2) + 17;
            g.fill(x0, sy, x1, sy + 2, SHELF);
        }
        // Slot frames go last so they sit over the glass and the boards.
        for (Slot slot : menu.slots) ShelfScreen.slot(g, x + slot.x, y + slot.y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel's corner.
        g.drawString(font, title, 8, 6, LABEL, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
