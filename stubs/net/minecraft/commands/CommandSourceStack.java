// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The context a command runs in. Feedback goes to the command source and is also kept, in order, so that a
 * console can print it ({@link #feedback()}); copies made with {@code with...} share that record.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final boolean silent;
    private final List<Component> feedback;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server,
            @Nullable Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false,
                Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server,
            @Nullable Entity entity, boolean silent, List<Component> feedback) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.feedback = feedback;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName,
                displayName, server, entity, silent, feedback);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel,
                entity.getName().getString(), entity.getDisplayName(), server, entity, silent, feedback);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, rotation, level, permissionLevel, textName,
                displayName, server, entity, silent, feedback);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) {
            throw CommandSyntaxException.of("An entity is required to run this command here", null, -1);
        }
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw CommandSyntaxException.of("A player is required to run this command here", null, -1);
    }

    /** Tells the source of a success; the message is made only when it is shown. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // The allowLogging flag is ignored here, while Minecraft, when it is set and the source
        // informs admins, also broadcasts the message to operators.
        if (silent) {
            return;
        }
        Component text = message.get();
        feedback.add(text);
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(text);
        }
    }

    public void sendFailure(Component message) {
        if (silent) {
            return;
        }
        feedback.add(message);
        if (source.acceptsFailure()) {
            // Sent unstyled here, while Minecraft shows failure messages in red.
            source.sendSystemMessage(message);
        }
    }

    /** Host-internal: every message sent through this source and its copies, oldest first. */
    public List<Component> feedback() {
        synchronized (feedback) {
            return List.copyOf(feedback);
        }
    }
}
