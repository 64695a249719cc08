// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game HUD, here its chat and action-bar messages.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final List<Component> overlayMessages = new ArrayList<>();
    @Nullable
    private Component overlayMessage;

    public Gui() {
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows a message above the hotbar. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        overlayMessages.add(message);
    }

    /** Host hook: the action-bar message shown last, or null. */
    @Nullable
    public Component overlayMessage() {
        return overlayMessage;
    }
}
