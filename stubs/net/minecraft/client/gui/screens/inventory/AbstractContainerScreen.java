// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a menu whose slot clicks go to the menu.
package net.minecraft.client.gui.screens.inventory;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    @Nullable
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = playerInventory.getDisplayName();
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    /** Centres the image in the window. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(leftPos, topPos, 0.0F);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                renderSlot(guiGraphics, slot);
            }
            if (isHovering(slot, mouseX, mouseY) && slot.isActive()) {
                hoveredSlot = slot;
            }
        }
        renderLabels(guiGraphics, mouseX, mouseY);
        guiGraphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    protected void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        ItemStack stack = slot.getItem();
        guiGraphics.renderItem(stack, slot.x, slot.y);
        guiGraphics.renderItemDecorations(font, stack, slot.x, slot.y);
    }

    /** The hovered slot's item tooltip, when nothing is carried. */
    protected void renderTooltip(GuiGraphics guiGraphics, int x, int y) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            guiGraphics.renderTooltip(font, hoveredSlot.getItem(), x, y);
        }
    }

    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        return isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double mx = mouseX - leftPos;
        double my = mouseY - topPos;
        return mx >= x - 1 && mx < x + width + 1 && my >= y - 1 && my < y + height + 1;
    }

    @Nullable
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    @Nullable
    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + imageWidth
                || mouseY >= guiTop + imageHeight;
    }

    /** Tracks the slot under the mouse. */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        hoveredSlot = findSlot(mouseX, mouseY);
    }

    /** Widgets first; then a click on a slot (or outside the image) goes to the menu. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        hoveredSlot = slot;
        boolean outside = slot == null && hasClickedOutside(mouseX, mouseY, leftPos, topPos, button);
        if (slot == null && !outside) {
            return false;
        }
        int slotId = slot != null ? slot.index : -999;
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            slotClicked(slot, slotId, button, ClickType.CLONE);
        } else if (button == 0 || button == 1) {
            if (slot != null && hasShiftDown()) {
                slotClicked(slot, slotId, button, ClickType.QUICK_MOVE);
            } else {
                slotClicked(slot, slotId, button, ClickType.PICKUP);
            }
        }
        return true;
    }

    /** Sends the click to the server-side menu through the game mode. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.index;
        }
        if (minecraft != null && minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, mouseButton, type,
                    minecraft.player);
        }
    }

    /** Escape or the inventory key closes; number keys swap with the hotbar; Q drops. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        if (hoveredSlot != null && keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9
                && menu.getCarried().isEmpty()) {
            slotClicked(hoveredSlot, hoveredSlot.index, keyCode - GLFW.GLFW_KEY_1, ClickType.SWAP);
            return true;
        }
        if (hoveredSlot != null && hoveredSlot.hasItem() && keyCode == GLFW.GLFW_KEY_Q) {
            slotClicked(hoveredSlot, hoveredSlot.index, hasControlDown() ? 1 : 0, ClickType.THROW);
            return true;
        }
        return false;
    }

    @Override
    public final void tick() {
        super.tick();
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (minecraft != null && minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }

    /** Closes the menu on both sides, then the screen. */
    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }
}
