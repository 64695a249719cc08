// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the server with its levels, players and tick loop.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels (the overworld first), player list, game rules, commands and tick count.
 * {@link #tickServer} runs one tick: tasks, then each level (time, scheduled ticks, block entities, entities).
 */
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** A server with an overworld and no players. */
    public MinecraftServer() {
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.playerList = new PlayerList(this);
        createLevel(Level.OVERWORLD);
        villagePools();
    }

    /** Vanilla's village house pools (world data from its data pack), with a house of weight 2 each. */
    private void villagePools() {
        var pools = registryAccess.registryOrThrow(net.minecraft.core.registries.Registries.TEMPLATE_POOL);
        for (String style : java.util.List.of("plains", "desert", "savanna", "snowy", "taiga")) {
            for (String path : java.util.List.of("village/" + style + "/houses", "village/" + style + "/zombie/houses")) {
                var house = net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement.single("minecraft:" + path
                        + "/" + style + "_small_house_1").apply(net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool.Projection.RIGID);
                net.minecraft.core.Registry.register(pools, "minecraft:" + path, new net.minecraft.world.level.levelgen.structure
                        .pools.StructureTemplatePool(java.util.List.of(com.mojang.datafixers.util.Pair.of(house, 2))));
            }
        }
    }

    /** Adds a level for a dimension (host side), or returns the one there. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
            return;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the tasks handed in from other threads. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One server tick: tasks, the Pre event, every level, the Post event. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** Saves the data of every level. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        return true;
    }

    /** Starts the server as Minecraft does: about to start, commands registered, starting, started. */
    public void startServer() {
        serverThread = Thread.currentThread();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Stops: stopping event, players logged out, everything saved, stopped event. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        saveEverything(true, true, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** The server console as a command source: full permission, in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), 4, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
