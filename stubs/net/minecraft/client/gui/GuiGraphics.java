// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws nothing, but remembers the text and items drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<String> strings = new ArrayList<>();
    private final List<List<String>> tooltips = new ArrayList<>();
    private final List<ItemStack> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Host convenience: graphics over the client with a buffer that discards everything. */
    public GuiGraphics() {
        this(Minecraft.getInstance(), new MultiBufferSource.BufferSource());
    }

    /** Host hook: every string drawn, in order. */
    public List<String> drawnStrings() {
        return strings;
    }

    /** Host hook: every tooltip drawn, as its lines. */
    public List<List<String>> drawnTooltips() {
        return tooltips;
    }

    /** Host hook: every item drawn, in order. */
    public List<ItemStack> drawnItems() {
        return items;
    }

    /** Host hook: whether any drawn string contains the text. */
    public boolean hasDrawn(String text) {
        for (String s : strings) {
            if (s.contains(text)) {
                return true;
            }
        }
        for (List<String> tip : tooltips) {
            for (String s : tip) {
                if (s.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Does nothing here; in Minecraft this tints later drawing with the given color.
     */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    /**
     * Scissor calls do nothing here, so strings drawn outside the box are still recorded, while
     * Minecraft clips them.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    /**
     * Draws and records nothing, where Minecraft fills the rectangle with the color.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    // Text: each call records the plain string and returns the x after it.

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        strings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    /** Draws the text wrapped to the width, one recorded string per line. */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // Tooltips: recorded as their lines.

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack),
                mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltips.add(List.of(text.getString()));
    }

    /**
     * The image component is ignored and only the text lines are recorded, while Minecraft also
     * draws the image.
     */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX,
            int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        List<String> out = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            out.add(Font.plain(line));
        }
        tooltips.add(out);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY) {
        List<String> out = new ArrayList<>();
        for (FormattedText line : lines) {
            out.add(line.getString());
        }
        tooltips.add(out);
    }

    // Images: nothing to draw.

    public void blit(ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /**
     * Both blit overloads draw and record nothing, so drawn textures leave no trace, unlike
     * Minecraft, which draws the region of the texture.
     */
    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    // Items: recorded.

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            items.add(stack);
        }
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    /** Records the count text drawn over the item (the given text, else the count when above one). */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        // Only the count text is recorded; the durability bar and cooldown overlay that Minecraft
        // also draws are left out.
        if (stack.isEmpty()) {
            return;
        }
        String shown = text != null ? text : stack.getCount() != 1 ? String.valueOf(stack.getCount()) : null;
        if (shown != null && !shown.isEmpty()) {
            strings.add(shown);
        }
    }
}
