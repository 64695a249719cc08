/*
 * Draws the showcase menu: the shared panel, a felt tray with a glass rim framing the card slot
 * grid, every slot frame, the title, a hint cut to fit, and the inventory title. In render,
 * tooltips are drawn after the rest of the screen.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.store.ShowcaseMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The card tray interface, with the player inventory below. */
public class ShowcaseScreen extends AbstractContainerScreen<ShowcaseMenu> {

    private static final int FELT = 0xFF1F3A34;
    private static final int FELT_DARK = 0xFF152824;
    private static final int GLASS = 0xFFB8D4DC;
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x707070;

    public ShowcaseScreen(ShowcaseMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 176;
        imageHeight = 190;
        inventoryLabelX = ShowcaseMenu.INV_X;
        inventoryLabelY = 97;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn last so the tooltip covers everything super.render has drawn.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        ShelfScreen.panel(g, x, y, imageWidth, imageHeight);

        // The tray: felt behind a glass sill, framing the slot grid.
        int gx = x + ShowcaseMenu.GRID_X - 5;
        // The tray starts 5px left of and above the grid origin, and its fixed 86 by 66 size sets
        // how far it reaches past the slots.
        int gy = y + ShowcaseMenu.GRID_Y - 5;
        int gw = 86;
        int gh = 66;
        // The glass fill is 1px larger on every side and is drawn first. Once the felt covers its
        // inside, only that rim stays visible.
        g.fill(gx - 1, gy - 1, gx + gw + 1, gy + gh + 1, GLASS);
        g.fill(gx, gy, gx + gw, gy + gh, FELT);
        // A dark line along the top edge of the felt.
        g.fill(gx, gy, gx + gw, gy + 1, FELT_DARK);

        for (Slot slot : menu.slots) ShelfScreen.slot(g, x + slot.x, y + slot.y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, LABEL, false);
        g.drawString(font,
                Language.getInstance()
                        .getVisualOrder(fit(Component.translatable("tcgpacks.store.showcase.gui_hint"), imageWidth - 16)),
                8, 17, MUTED, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }

    /**
     * Works the same way as the sealed shelf's fit: text wider than width is trimmed to width
     * minus the ellipsis, and the ellipsis is appended.
     */
    private FormattedText fit(Component text, int width) {
        if (font.width(text) <= width) return text;
        return FormattedText.composite(
                font.substrByWidth(text, width - font.width("…")),
                FormattedText.of("…"));
    }
}
