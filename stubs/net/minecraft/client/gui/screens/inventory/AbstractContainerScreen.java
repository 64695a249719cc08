// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a menu whose slot clicks go to the menu.
package net.minecraft.client.gui.screens.inventory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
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
    private final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    private boolean isQuickCrafting;
    private int quickCraftingButton;
    private int quickCraftingType;
    private boolean skipNextRelease;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = playerInventory.getDisplayName();
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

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
        // Only slot items and labels are drawn over the background here; Minecraft also draws the
        // hover highlight, the carried stack at the cursor and the drag preview.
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

    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + imageWidth
                || mouseY >= guiTop + imageHeight;
    }

    /**
     * Widgets first. With nothing carried, a click on a slot (or outside the image) goes to the menu at once;
     * with a carried stack, the press starts a drag and the release places it.
     */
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
        int slotId = slot != null ? slot.index : AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        if (isQuickCrafting) {
            return true;
        }
        if (menu.getCarried().isEmpty()) {
            // Any middle press clones here, while Minecraft checks the rebindable pick-block key;
            // double-click gathering (PICKUP_ALL) is also not done in this stub.
            if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
                slotClicked(slot, slotId, button, ClickType.CLONE);
            } else if (slot != null && hasShiftDown()) {
                slotClicked(slot, slotId, button, ClickType.QUICK_MOVE);
            } else {
                slotClicked(slot, slotId, button, slot == null ? ClickType.THROW : ClickType.PICKUP);
            }
            skipNextRelease = true;
        } else {
            isQuickCrafting = true;
            quickCraftingButton = button;
            quickCraftSlots.clear();
            quickCraftingType = button == 0 ? 0 : button == 1 ? 1 : 2;
        }
        return true;
    }

    /** Dragging a carried stack over slots collects them for spreading. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Slot slot = findSlot(mouseX, mouseY);
        ItemStack carried = menu.getCarried();
        if (isQuickCrafting && slot != null && !carried.isEmpty()
                && (carried.getCount() > quickCraftSlots.size() || quickCraftingType == 2)
                && AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                && menu.canDragTo(slot)) {
            quickCraftSlots.add(slot);
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY) || isQuickCrafting;
    }

    /** Ends a drag: spreads over the dragged slots, or places the carried stack on the slot under the mouse. */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        super.mouseReleased(mouseX, mouseY, button);
        Slot slot = findSlot(mouseX, mouseY);
        int slotId = slot != null ? slot.index : -1;
        if (slot == null && hasClickedOutside(mouseX, mouseY, leftPos, topPos, button)) {
            slotId = AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        }
        if (isQuickCrafting && quickCraftingButton != button) {
            isQuickCrafting = false;
            quickCraftSlots.clear();
            skipNextRelease = true;
            return true;
        }
        if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        }
        if (isQuickCrafting && !quickCraftSlots.isEmpty()) {
            int outsideId = AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
            slotClicked(null, outsideId, quickCraftMask(0, quickCraftingType), ClickType.QUICK_CRAFT);
            for (Slot dragged : List.copyOf(quickCraftSlots)) {
                slotClicked(dragged, dragged.index, quickCraftMask(1, quickCraftingType), ClickType.QUICK_CRAFT);
            }
            slotClicked(null, outsideId, quickCraftMask(2, quickCraftingType), ClickType.QUICK_CRAFT);
        } else if (!menu.getCarried().isEmpty()) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
                slotClicked(slot, slotId, button, ClickType.CLONE);
            } else {
                boolean quickMove = slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && hasShiftDown();
                slotClicked(slot, slotId, button, quickMove ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            }
        }
        isQuickCrafting = false;
        quickCraftSlots.clear();
        return true;
    }

    /** The button value of a drag step: the step (start, slot, end) and the drag kind. */
    private static int quickCraftMask(int header, int type) {
        return header & 3 | (type & 3) << 2;
    }

    /** Sends the click to the server-side menu through the game mode (without one, to this menu). */
    protected void slotClicked(@Nullable Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.index;
        }
        // With no client or player the click is dropped, and with no game mode it goes straight to
        // this menu; Minecraft always sends it through the game mode.
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, mouseButton, type,
                    minecraft.player);
        } else {
            menu.clicked(slotId, mouseButton, type, minecraft.player);
        }
    }

    /** Escape or the inventory key closes; number keys swap with the hotbar; Q drops. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Keys are fixed here (E, 1 to 9, Q), whereas Minecraft reads the rebindable inventory,
        // hotbar and drop bindings and also swaps with the offhand.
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
        // Runs on every tick here; Minecraft calls containerTick only while the player is alive
        // and not removed, and otherwise closes the container.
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
