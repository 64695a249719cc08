// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a labelled button that runs its OnPress.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    public static final int DEFAULT_WIDTH = 150;
    public static final int DEFAULT_HEIGHT = 20;

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    protected Button(Builder builder) {
        // No narration function is passed, unlike Minecraft's Button, which also hands the
        // builder's narration to its constructor.
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress);
        setTooltip(builder.tooltip);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void onPress() {
        onPress.onPress(this);
    }

    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds a button: position, size and tooltip. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        @Nullable
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(@Nullable Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            return new Button(this);
        }
    }
}
