/*
 * Draws the booster buyer's panel and turns each button into a numbered menu click sent to the
 * server, which changes the machine; the screen keeps no machine state of its own. Every frame it
 * reads the menu's synced values: render relabels the on/off and pace buttons first, then
 * renderLabels rebuilds the set name, amount, reserve, price, total and status lines. init must
 * run before render, because render writes to the two buttons that init creates.
 */
package com.obnerel.tcgpacks.automat.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.automat.BoosterBuyerBlockEntity;
import com.obnerel.tcgpacks.automat.BoosterBuyerMenu;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.store.client.ShelfScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Configures and watches the booster buyer: the booster kind, the amount, the pace and
 * the money kept in reserve.
 */
public class BoosterBuyerScreen extends AbstractContainerScreen<BoosterBuyerMenu> {
  /**
   * Kept so render can relabel them each frame; the other buttons have fixed labels.
   */
  private Button toggle;
  private Button pace;

  public BoosterBuyerScreen(BoosterBuyerMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    imageWidth = 176;
    imageHeight = 249;
    inventoryLabelY = 155;
  }

  @Override
  protected void init() {
    super.init();

    // The right edge of the content area, 7 pixels in from the panel edge (leftPos + 169). The
    // right-hand buttons are placed by subtracting their widths from it.
    int right = leftPos + imageWidth - 7;

    toggle = addRenderableWidget(
        Button.builder(Component.empty(), button -> click(BoosterBuyerMenu.TOGGLE))
            .bounds(right - 40, topPos + 4, 40, 14).build());

    // The name line between these two arrows is centred in the space they leave.
    addRenderableWidget(Button.builder(Component.literal("<"), button -> click(BoosterBuyerMenu.PREV))
        .bounds(leftPos + 7, topPos + 20, 14, 14).build());
    addRenderableWidget(Button.builder(Component.literal(">"), button -> click(BoosterBuyerMenu.NEXT))
        .bounds(right - 14, topPos + 20, 14, 14).build());

    addRenderableWidget(Button.builder(Component.literal("-"), button -> click(BoosterBuyerMenu.LESS))
        .bounds(leftPos + 82, topPos + 38, 14, 14).build());
    addRenderableWidget(Button.builder(Component.literal("+"), button -> click(BoosterBuyerMenu.MORE))
        .bounds(leftPos + 98, topPos + 38, 14, 14).build());

    pace = addRenderableWidget(
        Button.builder(Component.empty(), button -> click(BoosterBuyerMenu.PACE))
            .bounds(right - 54, topPos + 38, 54, 14)
            .tooltip(Tooltip.create(Component.translatable("tcgpacks.booster_buyer.pace_tooltip")))
            .build());

    // Shift and control make the step larger.
    addRenderableWidget(Button.builder(Component.literal("-"), button -> reserve(-1))
        .bounds(right - 30, topPos + 56, 14, 14)
        .tooltip(Tooltip.create(Component.translatable("tcgpacks.booster_buyer.reserve_tooltip"))).build());
    addRenderableWidget(Button.builder(Component.literal("+"), button -> reserve(1))
        .bounds(right - 14, topPos + 56, 14, 14)
        .tooltip(Tooltip.create(Component.translatable("tcgpacks.booster_buyer.reserve_tooltip"))).build());
  }

  /** Steps the reserve, the held modifier key deciding how large a step it is. */
  private void reserve(int sign) {
    // The step size is 0 with no key, 1 with shift and 2 with control, and control wins if both
    // are held. Plus maps to RESERVE offsets 3, 4 and 5, and minus to 2, 1 and 0, so the six ids
    // mirror around the middle; for example, shift with minus sends RESERVE + 1.
    int size = hasControlDown() ? 2 : hasShiftDown() ? 1 : 0;
    int index = sign > 0 ? 3 + size : 2 - size;
    click(BoosterBuyerMenu.RESERVE + index);
  }

  /** Sends one button press to the server, which acts on the machine. */
  private void click(int id) {
    // If either is null, the press is dropped instead of being sent.
    if (minecraft != null && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Labels come from the synced data just before drawing, so a change made on the server shows
    // on the next frame.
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
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    int label = 0x404040;

    graphics.drawString(font, title, 8, 6, label, false);

    String id = menu.setId();
    // A missing set id and an id with no registered set both lead to the choose prompt.
    CardSet set = id == null ? null : CardSets.get(id);
    Component what = set == null
        ? Component.translatable("tcgpacks.booster_buyer.choose")
        : BoosterPackItem.kindName(set, menu.variant());
    // The name gets the 128 pixels between the arrow buttons, starting at x 24. A shorter name is
    // centred: a 60-pixel name is drawn at x = 24 + (128 - 60) / 2 = 58. A longer name is cut to
    // fit and drawn from x 24.
    int width = imageWidth - 48;
    int ww = Math.min(width, font.width(what));
    graphics.drawString(font, GuiText.fit(font, what, width), 8 + 16 + (width - ww) / 2, 23, label, false);

    graphics.drawString(font, Component.translatable(
        "tcgpacks.booster_buyer.amount", menu.amount()), 8, 41, label, false);

    // The reserve line leaves room for its two buttons on the right.
    int inner = imageWidth - 16;
    // Fitting to inner - 36 = 124 pixels ends the text at x 132, clear of the reserve buttons that
    // start at x 139.
    graphics.drawString(font, GuiText.fit(font, GuiText.moneyLine(font,
        "tcgpacks.booster_buyer.reserve", menu.reserve(), inner - 36), inner - 36), 8, 59, label, false);

    // A negative price shows the not-sold line instead of the two amounts.
    long price = menu.price();
    Component priceLine = price < 0
        ? Component.translatable("tcgpacks.booster_buyer.not_sold")
        : Component.translatable("tcgpacks.booster_buyer.price", MoneyAPI.format(price), MoneyAPI.format(menu.balance()));
    // When both amounts in full do not fit on one line, shorter forms are used.
    if (price >= 0 && font.width(priceLine) > inner) {
      priceLine = Component.translatable("tcgpacks.booster_buyer.price",
          GuiText.money(font, price, 50), GuiText.compactMoney(menu.balance()));
    }
    graphics.drawString(font, GuiText.fit(font, priceLine, inner), 8, 73, label, false);

    BoosterBuyerBlockEntity.Status status = menu.status();
    // Green for a purchase, red for the four stop states, label grey for anything else.
    int colour = switch (status) {
      case BOUGHT -> 0x2E7D32;
      case NOT_SOLD, SOLD_OUT, NO_MONEY, FULL -> 0xB71C1C;
      default -> label;
    };

    // The total is right-aligned in full; the status is cut to the room left.
    Component bought = Component.translatable("tcgpacks.booster_buyer.bought", menu.bought());
    // The total ends at x 168. The status gets the width left over minus a 6-pixel gap, so a
    // 50-pixel total leaves it 160 - 50 - 6 = 104 pixels.
    int bw = font.width(bought);
    graphics.drawString(font, bought, 8 + inner - bw, 85, label, false);
    graphics.drawString(font,
        GuiText.fit(font, Component.translatable("tcgpacks.booster_buyer.status." + status.name().toLowerCase()),
        inner - bw - 6), 8, 85, colour, false);

    graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, label, false);
  }
}
