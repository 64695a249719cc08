// The start: does the host's part of launching the mod (loader, integrated server, client, console); no real counterpart.
package host;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.JadeIds;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.IElement;
import snownee.jade.impl.Registrations;
import snownee.jade.impl.Tooltip;

/**
 * Boots TCG Packs as a single-player game would: loads the mod, fires the
 * registration and setup events, starts the server with one player, joins
 * the client to it, then runs console lines as operator commands. Tests boot
 * the mod through {@link #boot()} too.
 */
public final class Start {
    public static final String MOD_ID = "tcgpacks";
    private static final String PACKAGE = "com.obnerel.tcgpacks";
    private static final IPluginConfig JADE_CONFIG = new IPluginConfig() { };

    private static Start booted;

    public final ModContainer mod;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    /** Jade's registrations of the mod's plugins; null without Jade. */
    @Nullable
    private final Registrations jade;

    private Start(ModContainer mod, MinecraftServer server, ServerPlayer player, Minecraft client,
                  @Nullable Registrations jade) {
        this.mod = mod;
        this.server = server;
        this.player = player;
        this.client = client;
        this.jade = jade;
    }

    /**
     * Boots the mod once; later calls return the same game. The optional mods
     * installed beside it are named in the system property {@code standin.mods}.
     */
    public static synchronized Start boot() {
        if (booted != null) return booted;
        for (String id : System.getProperty("standin.mods", "").split(",")) {
            if (!id.isBlank()) ModList.get().setLoaded(id.trim(), true);
        }
        ModLoader.loadMod("tycooncalendar", "com.obnerel.tycooncalendar"); // the stand-in's /kalender command
        ModContainer mod = ModLoader.loadMod(MOD_ID, PACKAGE);
        ModLoader.fireRegistration();
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        ModLoader.postEvent(new RegisterCapabilitiesEvent());
        ModLoader.setup();
        ModLoader.postEvent(new RegisterMenuScreensEvent());
        ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers());
        ModLoader.postEvent(new ModelEvent.RegisterAdditional());
        Registrations jade = ModList.get().isLoaded("jade") ? Registrations.load(ModLoader.scan(PACKAGE)) : null;

        IntegratedServer server = new IntegratedServer();
        server.startServer();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());

        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        ClientPacketListener connection = new ClientPacketListener();
        // The player's own source (feedback to the player's chat), with a single-player owner's operator rights.
        connection.setCommandSink(line -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack()
                .withSource(player).withEntity(player).withPosition(player.position()), line));
        client.player = new LocalPlayer(client, client.level, connection, profile);
        client.level.addPlayer(client.player);
        client.gameMode = new MultiPlayerGameMode(client);
        client.setSingleplayerServer(server);
        WorldOpenFlows.setHost(new WorldOpenFlows.Host() {
            @Override
            public boolean open(String levelId) {
                client.setScreen(null);
                return true;
            }

            @Override
            public boolean create(String levelId, LevelSettings settings, WorldOptions options,
                                  Function<RegistryAccess, WorldDimensions> dimensions) {
                return open(levelId);
            }
        });
        join(server, player, client);
        server.getPlayerList().placeNewPlayer(player);
        booted = new Start(mod, server, player, client, jade);
        return booted;
    }

    /** Joins the client to the player: payloads both ways, menus and their slots, menu clicks. */
    private static void join(MinecraftServer server, ServerPlayer player, Minecraft client) {
        ServerLevel.blockUpdateHook = (level, pos, before, after) -> {
            if (level != player.serverLevel()) return;
            client.level.setBlock(pos, after, Block.UPDATE_NONE);
            BlockEntity source = level.getBlockEntity(pos);
            BlockEntity copy = client.level.getBlockEntity(pos);
            if (source != null && copy != null) {
                copy.handleUpdateTag(source.getUpdateTag(server.registryAccess()), server.registryAccess());
            }
        };
        player.inventoryMenu.setSynchronizer(new Mirror(client.player.inventoryMenu, server.registryAccess()));
        PacketDistributor.route(() -> player, p -> p == player ? client.player : null,
                () -> server.getPlayerList().getPlayers());
        ServerPlayer.clientHook = new ServerPlayer.ClientHook() {
            @Override
            public void opened(ServerPlayer p, AbstractContainerMenu menu, Component title,
                               RegistryFriendlyByteBuf extraData) {
                if (p != player) return;
                AbstractContainerMenu mirror = extraData == null
                        ? menu.getType().create(menu.containerId, client.player.getInventory())
                        : menu.getType().create(menu.containerId, client.player.getInventory(), extraData);
                menu.setSynchronizer(new Mirror(mirror, server.registryAccess()));
                menu.sendAllDataToRemote();
                if (!MenuScreens.create(castType(menu), client, castMenu(mirror), title)) {
                    client.player.containerMenu = mirror;
                }
            }

            @Override
            public void closed(ServerPlayer p) {
                if (p != player) return;
                client.player.containerMenu = client.player.inventoryMenu;
                client.setScreen(null);
            }

            @Override
            public void message(ServerPlayer p, Component message, boolean overlay) {
                if (p != player) return;
                client.player.displayClientMessage(message, overlay);
            }
        };
        client.gameMode.setServerLink(new MultiPlayerGameMode.ServerLink() {
            @Override
            public void slotClicked(int containerId, int slotId, int button, ClickType clickType) {
                if (player.containerMenu.containerId != containerId) return;
                player.containerMenu.clicked(slotId, button, clickType, player);
                player.containerMenu.broadcastChanges();
            }

            @Override
            public void buttonClicked(int containerId, int buttonId) {
                if (player.containerMenu.containerId != containerId) return;
                if (player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
            }

            @Override
            public void containerClosed(int containerId) {
                if (player.containerMenu.containerId == containerId) player.doCloseContainer();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> net.minecraft.world.inventory.MenuType<T> castType(
            AbstractContainerMenu menu) {
        return (net.minecraft.world.inventory.MenuType<T>) menu.getType();
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> T castMenu(AbstractContainerMenu menu) {
        return (T) menu;
    }

    /** Carries a server menu's slots, carried stack and data to its client twin, stacks through the slot codec. */
    private record Mirror(AbstractContainerMenu client, RegistryAccess registries) implements ContainerSynchronizer {
        private ItemStack wire(ItemStack stack) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
            return ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        }

        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried,
                                    int[] data) {
            client.initializeContents(menu.getStateId(), items.stream().map(this::wire).toList(), wire(carried));
            for (int i = 0; i < data.length; i++) client.setData(i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            client.setItem(slot, menu.getStateId(), wire(stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            client.setCarried(wire(stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int index, int value) {
            client.setData(index, value);
        }
    }

    /** Runs ticks of the server, then of the client. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> false);
            sync();
            client.tick();
            if (client.screen != null) client.screen.render(new GuiGraphics(), 0, 0, 1.0F);
        }
    }

    /** Sends the player's changed slots, the time and the game mode to the client, as the server does each tick. */
    public void sync() {
        PacketDistributor.flush();
        client.level.setGameTime(player.level().getGameTime());
        client.level.setDayTime(player.level().getDayTime());
        client.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
    }

    /** The player uses what the hand holds in the air: first on the client, then on the server. */
    public InteractionResult useItem(InteractionHand hand) {
        sync();
        ItemStack held = client.player.getItemInHand(hand);
        if (!held.isEmpty()) held.use(client.level, client.player, hand);
        InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), player.getItemInHand(hand), hand);
        sync();
        return result;
    }

    /** The player uses what the main hand holds on the middle of a face of a block: on the client, then the server. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        return useItemOn(pos, face, Vec3.atCenterOf(pos).relative(face, 0.5));
    }

    /**
     * The player uses what the main hand holds on a point of a face of a block: first on the client, then on the
     * server, which answers with the clicked block and the one before the face as it has them.
     */
    public InteractionResult useItemOn(BlockPos pos, Direction face, Vec3 point) {
        sync();
        BlockHitResult hit = new BlockHitResult(point, face, pos, false);
        client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
        ServerLevel level = player.serverLevel();
        InteractionResult result = player.gameMode.useItemOn(player, level, player.getMainHandItem(),
                InteractionHand.MAIN_HAND, hit);
        for (BlockPos at : List.of(pos, pos.relative(face))) {
            ServerLevel.blockUpdateHook.updated(level, at, level.getBlockState(at), level.getBlockState(at));
        }
        sync();
        return result;
    }

    /** The player uses an entity with the main hand, on the server. */
    public InteractionResult interactOn(Entity target) {
        InteractionResult result = target.interact(player, InteractionHand.MAIN_HAND);
        sync();
        return result;
    }

    /** The player breaks a block. */
    public boolean breakBlock(BlockPos pos) {
        boolean broken = player.gameMode.destroyBlock(pos);
        sync();
        return broken;
    }

    /** What Jade shows for a looked-at block: the tooltip's lines and its icon. */
    public record Look(List<String> lines, @Nullable IElement icon) {
    }

    /**
     * The player looks at a block, as Jade sees it: the server's data providers write the block's data, then on
     * the client the name line comes first, the tooltip providers add theirs and the icon providers pick the icon.
     * Without Jade nothing is shown.
     */
    public Look look(BlockPos pos) {
        if (jade == null) return new Look(List.of(), null);
        CompoundTag data = new CompoundTag();
        for (IServerDataProvider<BlockAccessor> p : jade.dataProviders(player.level().getBlockState(pos).getBlock())) {
            p.appendServerData(data, BlockAccessor.of(player.level(), pos, data));
        }
        BlockAccessor seen = BlockAccessor.of(client.level, pos, data.copy());
        Tooltip tooltip = new Tooltip();
        tooltip.add(0, seen.getBlock().getName(), JadeIds.CORE_OBJECT_NAME);
        for (IBlockComponentProvider p : jade.componentProviders(seen.getBlock())) {
            p.appendTooltip(tooltip, seen, JADE_CONFIG);
        }
        IElement icon = null;
        for (IBlockComponentProvider p : jade.iconProviders(seen.getBlock())) icon = p.getIcon(seen, JADE_CONFIG, icon);
        return new Look(tooltip.lines().stream().map(l -> l.text().getString()).toList(), icon);
    }

    /** Runs a console line as an operator command and gives back the feedback lines. */
    public List<String> command(String line) {
        CommandSourceStack source = server.createCommandSourceStack();
        int before = source.feedback().size();
        server.getCommands().performPrefixedCommand(source, line);
        List<String> out = new ArrayList<>();
        for (Component c : source.feedback().subList(before, source.feedback().size())) out.add(c.getString());
        return out;
    }

    /** The short count line printed at start. */
    public String counts() {
        return String.format("%s: %d blocks, %d items, %d block entity types, %d menu types, %d components, "
                        + "%d sets", MOD_ID,
                count(BuiltInRegistries.BLOCK), count(BuiltInRegistries.ITEM),
                count(BuiltInRegistries.BLOCK_ENTITY_TYPE), count(BuiltInRegistries.MENU),
                count(BuiltInRegistries.DATA_COMPONENT_TYPE), com.obnerel.tcgpacks.card.CardSets.all().size());
    }

    /** The mod's own entries of a registry. */
    private static long count(net.minecraft.core.Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).count();
    }

    /** Boots, prints the count line, then runs each line of standard input as a command. */
    public static void main(String[] args) throws IOException {
        Start start = boot();
        System.out.println(start.counts());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            for (String out : start.command(line.trim())) System.out.println(out);
            start.tick(1);
        }
        start.server.stopServer();
    }
}
