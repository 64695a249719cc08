// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher, the game's own commands the mod sends, and the node builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds the dispatcher; building one registers the game's commands, then posts RegisterCommandsEvent for the mods'. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerGameCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * The game's commands in the forms the mod sends them, for game masters: {@code tp @s <x y z> <yaw> <pitch>},
     * {@code gamemode <mode>}, {@code time set noon}, {@code weather clear} and {@code gamerule <rule> true|false}.
     */
    private void registerGameCommands() {
        // Only the literal @s target and plain numbers for yaw and pitch parse here, while
        // Minecraft takes any entity selector and a rotation argument that also allows ~ offsets.
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("@s").then(argument("location", Vec3Argument.vec3())
                        .then(argument("yaw", FloatArgumentType.floatArg())
                                .then(argument("pitch", FloatArgumentType.floatArg()).executes(c -> {
                                    Entity entity = c.getSource().getEntityOrException();
                                    Vec3 to = Vec3Argument.getVec3(c, "location");
                                    entity.moveTo(to.x, to.y, to.z, FloatArgumentType.getFloat(c, "yaw"),
                                            FloatArgumentType.getFloat(c, "pitch"));
                                    c.getSource().sendSuccess(() -> Component.translatable(
                                            "commands.teleport.success.location.single", entity.getDisplayName(),
                                            String.format(Locale.ROOT, "%f", to.x),
                                            String.format(Locale.ROOT, "%f", to.y),
                                            String.format(Locale.ROOT, "%f", to.z)), true);
                                    return 1;
                                }))))));

        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode")
                .requires(s -> s.hasPermission(LEVEL_GAMEMASTERS));
        for (GameType mode : GameType.values()) {
            gamemode.then(literal(mode.getName()).executes(c -> {
                // Reports success and returns 1 even for a player already in that mode, where
                // Minecraft skips the message and counts 0 for such a player.
                c.getSource().getPlayerOrException().setGameMode(mode);
                c.getSource().sendSuccess(() -> Component.translatable("commands.gamemode.success.self",
                        Component.translatable("gameMode." + mode.getName())), true);
                return 1;
            }));
        }
        dispatcher.register(gamemode);

        dispatcher.register(literal("time").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("set").then(literal("noon").executes(c -> {
                    for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(6000);
                    c.getSource().sendSuccess(() -> Component.translatable("commands.time.set", 6000), true);
                    return 6000;
                }))));

        dispatcher.register(literal("weather").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("clear").executes(c -> {
                    // Five minutes, though the stand-in counts no weather down.
                    c.getSource().getServer().overworld().setWeatherParameters(6000, 0, false, false);
                    c.getSource().sendSuccess(() -> Component.translatable("commands.weather.set.clear"), true);
                    return 1;
                })));

        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule")
                .requires(s -> s.hasPermission(LEVEL_GAMEMASTERS));
        for (GameRules.Key<GameRules.BooleanValue> rule : List.of(GameRules.RULE_DAYLIGHT, GameRules.RULE_WEATHER_CYCLE)) {
            gamerule.then(literal(rule.getId()).then(argument("value", BoolArgumentType.bool()).executes(c -> {
                GameRules.BooleanValue value = c.getSource().getServer().getGameRules().getRule(rule);
                value.set(BoolArgumentType.getBool(c, "value"), c.getSource().getServer());
                c.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.set", rule.getId(),
                        value.serialize()), true);
                // Returns 1 even when the rule is set false, where Minecraft returns the value's
                // command result, 0 for false.
                return 1;
            })));
        }
        dispatcher.register(gamerule);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed command line (a leading '/' is dropped); errors are sent to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Sent as one literal of the full exception message, where Minecraft sends the raw
            // message plus, when the input is known, a context line.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
