// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client, with its player, level, screen and font.
package net.minecraft.client;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** The scaled window size every screen is laid out in. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final File gameDirectory = new File(".");

    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final RenderTarget mainRenderTarget = new RenderTarget(GUI_WIDTH, GUI_HEIGHT);
    private final Set<Integer> heldKeys = new HashSet<>();
    private ResourceManager resourceManager;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private LevelStorageSource levelSource;
    private boolean running = true;

    protected Minecraft() {
    }

    /** The one client. */
    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Closes the current screen (its removed() runs) and opens the next one, laid out at the window size;
     * with no level, null means the title screen.
     */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) {
            screen.removed();
        }
        if (next == null && level == null) {
            next = new TitleScreen();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** The client's resources; none are shipped, so every lookup answers "absent" unless the host sets one. */
    public ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = ResourceManager.Empty.INSTANCE;
        }
        return resourceManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host hook: the server this client plays on. */
    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public LevelStorageSource getLevelSource() {
        if (levelSource == null) {
            levelSource = LevelStorageSource.createDefault(new File(gameDirectory, "saves").toPath());
        }
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, getLevelSource());
    }

    /** Asks the client to stop. */
    public void stop() {
        running = false;
    }

    /** Host hook: whether stop() has not been called. */
    public boolean isRunning() {
        return running;
    }

    /** Host hook: presses or releases a key (GLFW code), as read by Screen.hasShiftDown() and friends. */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
    }

    /** Host hook: whether the key (GLFW code) is held. */
    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }
}
