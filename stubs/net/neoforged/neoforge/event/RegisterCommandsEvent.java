// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCommandsEvent: the time to add commands to the dispatcher.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

/** Posted when the server builds its commands. */
public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** The dispatcher to register commands on. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
