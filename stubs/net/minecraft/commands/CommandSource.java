// Stand-in for Minecraft's net.minecraft.commands.CommandSource: who hears a command's feedback.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Receives the messages commands send, and says which kinds it wants. */
public interface CommandSource {
    void sendSystemMessage(Component component);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
