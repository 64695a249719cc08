// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: a widget's hover text.
package net.minecraft.client.gui.components;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    /** The text wrapped to the tooltip width, as it is drawn. */
    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return minecraft.font.split(message, 170);
    }
}
