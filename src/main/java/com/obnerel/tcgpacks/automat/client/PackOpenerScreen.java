/*
 * Draws the pack opener's panel, progress bar and status lines from the menu's synced data. Its
 * on/off and pace buttons are sent to the server by id, where the menu's clickMenuButton calls
 * toggle or nextPace on the machine. init creates the two buttons that render relabels every
 * frame, so init has to run first. renderBg draws the slots and the bar before renderLabels adds
 * the text on top.
 */
package com.obnerel.tcgpacks.automat.client;

import com.obnerel.tcgpacks.automat.PackOpenerBlockEntity;
import com.obnerel.tcgpacks.automat.PackOpenerMenu;
import com.obnerel.tcgpacks.store.client.ShelfScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Watches the opener work, switches it on or off and sets its pace.
 */
public class PackOpenerScreen extends AbstractContainerScreen<PackOpenerMenu> {
  /**
   * Shared text grey; GOOD and BAD colour only the status line.
   */
  static final int LABEL = 0x404040;

  static final int GOOD = 0x2E7D32;

  static final int BAD = 0xB71C1C;

  private Button toggle;
  private Button pace;

  public PackOpenerScreen(PackOpenerMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    imageWidth = 176;
    imageHeight = 217;
    inventoryLabelY = 123;
  }

  @Override
  protected void init() {
    super.init();

    int buttonWidth = 54;
    // Both buttons are right-aligned along the top edge. Pace spans leftPos + 115 to leftPos +
    // 169, and the 40-wide toggle, with a 2-pixel gap, starts at leftPos + 176 - 7 - 40 - 2 - 54 =
    // leftPos + 73.
    toggle = addRenderableWidget(
        Button.builder(Component.empty(), button -> click(PackOpenerMenu.TOGGLE))
            .bounds(leftPos + imageWidth - 7 - 40 - 2 - buttonWidth, topPos + 4, 40, 14).build());
    pace = addRenderableWidget(
        Button.builder(Component.empty(), button -> click(PackOpenerMenu.PACE))
            .bounds(leftPos + imageWidth - 7 - buttonWidth, topPos + 4, buttonWidth, 14)
            .tooltip(Tooltip.create(Component.translatable("tcgpacks.pack_opener.pace_tooltip")))
            .build());
  }

  /** Sends one button press to the server, which acts on the machine. */
  private void click(int id) {
    if (minecraft != null && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Relabelled every frame from the synced data, so a change made on the server shows without
    // reopening the screen.
    toggle.setMessage(Component.translatable(menu.enabled() ? "tcgpacks.machine.on" : "tcgpacks.machine.off"));
    pace.setMessage(Component.translatable("tcgpacks.machine.seconds", menu.seconds()));

    super.render(graphics, mouseX, mouseY, partialTick);
    renderTooltip(graphics, mouseX, mouseY);
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    ShelfScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight);

    for (Slot slot : menu.slots) {
      ShelfScreen.slot(graphics, leftPos + slot.x, topPos + slot.y);
    }

    // Progress bar under the input row.
    int x = leftPos + 8;
    // y 50 lies just below the 16-pixel input slots at y 30 and above the output rows starting at
    // y 66.
    int y = topPos + PackOpenerMenu.INPUT_Y + 20;
    int w = 160;
    graphics.fill(x, y, x + w, y + 4, 0xFF555555);
    // Progress is clamped to 0 to 100 before scaling, so out-of-range data cannot draw past the
    // grey track; for example, 45 fills 160 * 45 / 100 = 72 pixels.
    graphics.fill(x, y, x + w * Math.max(0, Math.min(100, menu.progress())) / 100, y + 4, 0xFF4CAF50);
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    graphics.drawString(font, title, 8, 6, LABEL, false);

    PackOpenerBlockEntity.Status status = menu.status();
    int colour = switch (status) {
      case OPENING -> GOOD;
      case FULL -> BAD;
      default -> LABEL;
    };
    graphics.drawString(
        font, Component.translatable("tcgpacks.pack_opener.status." + status.name().toLowerCase()), 8, 19, colour, false);

    // The opened total is drawn at y 56, between the bar and the first output row.
    graphics.drawString(font, Component.translatable("tcgpacks.pack_opener.opened", menu.opened()), 8, 56, LABEL, false);

    graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
  }
}
