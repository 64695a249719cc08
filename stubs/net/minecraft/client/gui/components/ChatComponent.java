// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat, kept as a list.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public ChatComponent() {
    }

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Host hook: the messages shown so far, oldest first. */
    public List<Component> messages() {
        return messages;
    }
}
