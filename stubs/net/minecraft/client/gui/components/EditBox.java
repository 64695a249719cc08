// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with cursor, filter and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Component hint;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** Sets the text when the filter accepts it (cut to the max length), cursor at the end; tells the responder. */
    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    /** Inserts text at the cursor, within the max length and when the filter accepts the result. */
    public void insertText(String textToWrite) {
        String allowed = filterText(textToWrite);
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        if (allowed.length() > room) {
            allowed = allowed.substring(0, room);
        }
        String next = value.substring(0, cursorPos) + allowed + value.substring(cursorPos);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursorPos += allowed.length();
        onValueChange(value);
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (allowed(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean allowed(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    /** Deletes characters before (negative) or after (positive) the cursor. */
    public void deleteChars(int num) {
        if (value.isEmpty()) {
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + num));
        int from = Math.min(target, cursorPos);
        int to = Math.max(target, cursorPos);
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int pos, boolean select) {
        // The select flag is ignored and no selection is kept, whereas Minecraft extends a
        // highlighted range when it is true.
        setCursorPosition(pos);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public boolean canConsumeInput() {
        // There is no editable flag here, so a visible, focused box always takes input, unlike
        // Minecraft's, which also requires it to be editable.
        return visible && isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only these six keys are handled; Minecraft also handles select-all, copy, paste, cut and
        // Ctrl word movement.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                deleteChars(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                deleteChars(1);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                moveCursor(-1, false);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursor(1, false);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(false);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(false);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (!allowed(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /** A click inside takes the focus and puts the cursor at the end. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // The cursor always goes to the end of the value; Minecraft places it at the character
        // under the mouse.
        moveCursorToEnd(false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width
                && mouseY < getY() + height;
    }

    /** Records the text shown: the value, or the hint while empty and unfocused. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is recorded, and the whole value rather than the part that fits the box;
        // the border, cursor and selection highlight that Minecraft draws are skipped.
        if (!value.isEmpty()) {
            guiGraphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, textColor);
        } else if (hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, textColor);
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        setCursorPosition(cursorPos);
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
