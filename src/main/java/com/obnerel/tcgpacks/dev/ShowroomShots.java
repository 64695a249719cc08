/*
 * Runs an unattended screenshot session on the client. A static initializer reads a system
 * property, picks the matching shots into queue and arms the state machine. After that, each
 * client tick advances through the stages TITLE, LOADING, SETUP, SHOOT, QUIT and OFF, with wait
 * counting down ticks inside a stage. Along the way it opens or creates a flat world and sends
 * commands to fix time and weather and to build the showroom. For each shot it teleports the
 * player, optionally opens a block menu or screen, and saves the frame as an image, then it stops
 * the client. If the property is not set, stage stays OFF and every tick returns at once.
 */
package com.obnerel.tcgpacks.dev;

import com.obnerel.tcgpacks.TCGPacks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Der Showroom: fährt beim Start automatisch die geplanten Aufnahmen ab und
 * speichert sie als showroom_*.png im Spielordner.
 *
 * <p>Gestartet wird mit {@code -Dtcgpacks.showroom=all} oder einer
 * kommagetrennten Liste von Aufnahmenamen. Gibt es die Welt "showroom" noch
 * nicht, wird sie flach erzeugt.
 *
 * <p>Alle Koordinaten sind relativ zum Ursprung 0 -60 0.
 */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class ShowroomShots {

    private static final String PROPERTY = "tcgpacks.showroom";
    private static final String WORLD = "showroom";
    /**
     * OX, OY and OZ must match the coordinates in the "tcgshowroom 0 -60 0" command sent during
     * SETUP. Shot positions and GUI block offsets are added to this origin.
     */
    private static final int OX = 0;
    private static final int OY = -60;
    private static final int OZ = 0;
    /**
     * Subtracted in moveTo because tp places the feet, while shot y values describe the eye. 1.62
     * is the standard player eye height.
     */
    private static final double EYE = 1.62;

    /** Eine Aufnahme: Position relativ zum Ursprung, Blickrichtung und
     *  optional ein Block-Menü oder ein Bildschirm, der dabei offen ist. */
    record Shot(String name, double x, double y, double z, float yaw, float pitch,
                net.minecraft.core.BlockPos gui,
                java.util.function.Supplier<net.minecraft.client.gui.screens.Screen> screen) {
        /**
         * A camera-only shot, with no block menu and no screen.
         */
        Shot(String name, double x, double y, double z, float yaw, float pitch) {
            this(name, x, y, z, yaw, pitch, null, null);
        }
        Shot(String name, double x, double y, double z, float yaw, float pitch,
             net.minecraft.core.BlockPos gui) {
            this(name, x, y, z, yaw, pitch, gui, null);
        }
        /**
         * Screen shots all share one fixed camera position and direction, which only shows behind
         * the opened screen.
         */
        Shot(String name, java.util.function.Supplier<net.minecraft.client.gui.screens.Screen> s) {
            this(name, 8.0, 2.4, 6.0, 180.0f, 10.0f, null, s);
        }
    }

    /** Reihenfolge der Aufnahmen. Name wird zum Dateinamen. */
    static final List<Shot> SHOTS = List.of(
            new Shot("laden", 15.5, 4.2, 11.5, 135, 28),
            new Shot("laden_links", 0.5, 4.2, 11.5, -135, 28),
            new Shot("regal_ware_a", 1.0, 1.7, 3.6, 180, 8),
            new Shot("regal_ware_b", 3.0, 1.7, 3.6, 180, 8),
            new Shot("regal_ware_c", 5.0, 1.7, 3.6, 180, 8),
            new Shot("regal_ware_d", 7.0, 1.7, 3.6, 180, 8),
            new Shot("regal_ware_schraeg", 5.5, 2.2, 3.2, 150, 18),
            new Shot("regal_ware_nah", 1.0, 1.4, 1.8, 180, 5),
            new Shot("regal_booster", 10.5, 1.4, 3.0, 180, 10),
            new Shot("regal_booster_nah", 10.5, 1.2, 1.4, 180, 12),
            new Shot("vitrine", 14.0, 1.9, 2.4, 180, 40),
            new Shot("vitrine_schraeg", 12.0, 1.8, 2.6, 150, 30),
            new Shot("theke", 3.5, 2.0, 7.5, 180, 25),
            new Shot("theke_schraeg", 8.5, 2.1, 7.5, 145, 22),
            new Shot("displays", 12.0, 1.7, 7.0, 180, 28),
            new Shot("displays_nah", 11.5, 1.2, 6.0, 165, 22),
            new Shot("werkstatt", 3.0, 1.9, 11.2, 180, 25),
            new Shot("deko", 9.5, 1.7, 11.2, 180, 15),
            new Shot("wand", 12.5, 1.8, 4.0, 180, -8),
            new Shot("pruefer", 14.5, 2.5, 2.0, 180, 0),
            new Shot("sport", 4.0, 2.2, 8.2, 0, 22),
            new Shot("sport_nah", 6.0, 1.5, 9.7, 0, 25),
            new Shot("sport_vitrine", 1.8, 1.7, 9.9, 0, 45),
            new Shot("duel", 10.0, 2.2, 8.2, 0, 22),
            new Shot("duel_nah", 10.0, 1.5, 9.7, 0, 30),
            new Shot("dorfladen", -6.0, 3.5, 25.5, -117, 10),
            new Shot("dorfladen_innen", 4.3, 1.7, 23.2, -123, 12),
            new Shot("dorfladen_theke", 6.5, 1.8, 21.5, -100, 15),
            new Shot("moebel", 36.5, 4.3, 9.5, 135, 28),
            new Shot("moebel_hoch", 22.0, 1.9, 3.8, 180, 5),
            new Shot("moebel_waren", 28.5, 1.9, 3.4, 180, 5),
            new Shot("moebel_lochwand", 33.5, 1.5, 2.3, 180, 0),
            new Shot("moebel_gondel", 22.0, 2.3, 7.4, 180, 30),
            new Shot("moebel_gondel_hinten", 22.0, 2.3, 2.6, 0, 30),
            new Shot("moebel_tisch", 23.0, 2.4, 6.2, 0, 38),
            new Shot("moebel_booster", 29.5, 1.4, 2.0, 180, 10),
            new Shot("bulkbox", 2.5, 2.4, 11.2, 180, 40),
            new Shot("bulkbox_nah", 3.4, 1.4, 10.6, 150, 35),
            new Shot("bulkbox_gui", 2.5, 2.4, 11.2, 180, 40, Showroom.BULK_BOX),
            new Shot("bulkbox_verkauf_gui", 2.5, 2.4, 11.2, 180, 40, Showroom.BULK_SALE_BOX),
            new Shot("gui_seller", ShowroomScreens::seller),
            new Shot("gui_seller_no_money", ShowroomScreens::sellerNoMoney),
            new Shot("gui_seller_done", ShowroomScreens::sellerDone),
            new Shot("gui_trade", ShowroomScreens::trade),
            new Shot("gui_auction", ShowroomScreens::auction),
            new Shot("gui_clerk", ShowroomScreens::clerk),
            new Shot("gui_register", ShowroomScreens::register),
            new Shot("gui_rating", ShowroomScreens::rating),
            new Shot("gui_rating_closed", ShowroomScreens::ratingClosed),
            new Shot("palette", 13.5, 2.4, 7.0, 0, 18),
            new Shot("palette_seite", 11.0, 2.0, 8.4, -45, 12),
            new Shot("palette_oben", 13.5, 4.0, 8.4, 0, 55)
    );

    /**
     * Stages run in declaration order, except that LOADING jumps straight to QUIT when the world
     * does not load in time.
     */
    private enum Stage { TITLE, LOADING, SETUP, SHOOT, QUIT, OFF }

    /**
     * Stays OFF unless the static initializer finds the property. It returns to OFF once QUIT has
     * counted down.
     */
    private static Stage stage = Stage.OFF;
    /**
     * Ticks left before the current stage acts. The countdown happens by pre-decrement inside
     * tick.
     */
    private static int wait;
    /**
     * Index of the current shot in queue. At the end it equals the number of frames captured,
     * which QUIT logs.
     */
    private static int shot;
    private static List<Shot> queue = List.of();
    /**
     * Makes sure the world is opened only once, even if a TitleScreen appears again later, for
     * example from the callback passed to openWorld.
     */
    private static boolean opened;

    static {
        // "all", in any case and with surrounding spaces, queues every shot. Otherwise the value
        // is split on commas, each name is trimmed and matched case-insensitively, and unknown
        // names are dropped. Queue order follows the property, and a repeated name is queued
        // twice. For example, "deko, LADEN,foo" queues deko and then laden.
        String wanted = System.getProperty(PROPERTY);
        if (wanted != null && !wanted.isBlank()) {
            List<Shot> list = new java.util.ArrayList<>();
            if (wanted.trim().equalsIgnoreCase("all")) {
                list.addAll(SHOTS);
            } else {
                for (String name : wanted.split(",")) {
                    SHOTS.stream().filter(s -> s.name().equalsIgnoreCase(name.trim()))
                            .findFirst().ifPresent(list::add);
                }
            }
            queue = list;
            stage = Stage.TITLE;
            TCGPacks.LOGGER.info("Showroom: {} Aufnahmen geplant", list.size());
        }
    }

    private ShowroomShots() {}

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (stage == Stage.OFF) return;
        Minecraft mc = Minecraft.getInstance();

        switch (stage) {
            case TITLE -> {
                // Turning off pauseOnLostFocus keeps an unfocused window from pausing the game,
                // which would stop the shots. The 1200 ticks give about one minute at 20 ticks per
                // second for the world to load.
                if (mc.screen instanceof TitleScreen && !opened) {
                    opened = true;
                    mc.options.pauseOnLostFocus = false;
                    open(mc);
                    stage = Stage.LOADING;
                    wait = 1200;
                }
            }
            case LOADING -> {
                // Ein nach dem Laden noch offener Bildschirm wird geschlossen.
                if (mc.level != null && mc.player != null && mc.screen != null
                        && !(mc.screen instanceof TitleScreen)) {
                    mc.setScreen(null);
                    return;
                }
                if (mc.level != null && mc.player != null && mc.screen == null) {
                    stage = Stage.SETUP;
                    wait = 40;
                } else if (--wait <= 0) {
                    TCGPacks.LOGGER.error("Showroom: Welt nicht geladen");
                    stage = Stage.QUIT;
                }
            }
            case SETUP -> {
                // Runs after a 40-tick settle. Hiding the GUI removes the HUD from the images. The
                // world was created with commands allowed, which these calls rely on. Spectator
                // mode lets the camera pass through blocks. The first shot gets 100 ticks instead
                // of 30 so the showroom has time to be built.
                if (--wait <= 0 && mc.player != null) {
                    // Feste Tageszeit und klares Wetter für alle Aufnahmen.
                    mc.options.hideGui = true;
                    var conn = mc.player.connection;
                    conn.sendCommand("gamerule doDaylightCycle false");
                    conn.sendCommand("gamerule doWeatherCycle false");
                    conn.sendCommand("time set noon");
                    conn.sendCommand("weather clear");
                    conn.sendCommand("gamemode spectator");
                    conn.sendCommand("kalender start 2025-06-01 force");
                    conn.sendCommand("tcgshowroom 0 -60 0");
                    shot = 0;
                    stage = Stage.SHOOT;
                    wait = 100;
                    moveTo(mc);
                }
            }
            case SHOOT -> {
                if (mc.player == null) return;
                // With wait starting at 30, ticks 29 to 1 return here. At 15 the teleport is sent
                // again, in case the first one raced. At 10 the shot's block menu or screen opens.
                // The frame is grabbed on the tick where wait reaches 0, which is 29 ticks after
                // the shot began.
                if (--wait > 0) {
                    if (wait == 15) moveTo(mc);
                    if (wait == 10 && shot < queue.size() && queue.get(shot).gui() != null)
                        openGui(mc, queue.get(shot).gui());
                    if (wait == 10 && shot < queue.size() && queue.get(shot).screen() != null)
                        mc.setScreen(queue.get(shot).screen().get());
                    return;
                }
                // The end check comes after the countdown, so after the last shot another 30 ticks
                // pass before QUIT starts with 10 more.
                if (shot >= queue.size()) {
                    stage = Stage.QUIT;
                    wait = 10;
                    return;
                }
                Shot s = queue.get(shot);
                Screenshot.grab(mc.gameDirectory, "showroom_" + s.name() + ".png",
                        mc.getMainRenderTarget(),
                        message -> TCGPacks.LOGGER.info("Showroom: {} - {}", s.name(), message.getString()));
                // Closes the block menu or screen right after the grab, so the next shot starts
                // with a clear view.
                if (s.gui() != null && mc.player != null) mc.player.closeContainer();
                if (s.screen() != null) mc.setScreen(null);
                shot++;
                // moveTo is sent immediately, using the already incremented index, so the camera
                // heads to the next shot while its 30 ticks run.
                wait = 30;
                moveTo(mc);
            }
            case QUIT -> {
                if (--wait <= 0) {
                    // Setting OFF before stop means any tick that still arrives returns at once.
                    stage = Stage.OFF;
                    TCGPacks.LOGGER.info("Showroom: fertig, {} Aufnahmen", shot);
                    mc.stop();
                }
            }
            default -> {
            }
        }
    }

    private static void moveTo(Minecraft mc) {
        if (shot >= queue.size() || mc.player == null) return;
        Shot s = queue.get(shot);
        mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                "tp @s %.2f %.2f %.2f %.1f %.1f",
                OX + s.x(), OY + s.y() - EYE,
                OZ + s.z(), s.yaw(), s.pitch()));
    }

    /** Öffnet das Menü eines Blocks über den integrierten Server, ohne dass
     *  der Spieler davor steht. */
    private static void openGui(Minecraft mc, net.minecraft.core.BlockPos rel) {
        // Works only in single player, where the integrated server exists. The rel offset is
        // resolved against the origin.
        var server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        java.util.UUID id = mc.player.getUUID();
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(OX, OY, OZ).offset(rel);
        // The block entity and menu live on the server, so the lookup runs on the server thread
        // and finds the player by UUID. If that block holds no MenuProvider, nothing opens.
        server.execute(() -> {
            net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) return;
            if (p.level().getBlockEntity(pos) instanceof net.minecraft.world.MenuProvider mp)
                p.openMenu(mp);
        });
    }

    /**
     * An existing world is reopened, and the callback falls back to a new TitleScreen. Otherwise a
     * flat creative world is created on peaceful difficulty, with commands allowed and the
     * daylight cycle, weather cycle and mob spawning switched off. WorldOptions sets seed 0, with
     * no structures and no bonus chest.
     */
    private static void open(Minecraft mc) {
        // Erzeugen nur beim allerersten Mal, danach wird die Welt geöffnet.
        if (mc.getLevelSource().levelExists(WORLD)) {
            mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
            return;
        }
        GameRules rules = new GameRules();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                false, Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);
        WorldOptions options = new WorldOptions(0L, false, false);
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, options,
                access -> access.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                        .value().createWorldDimensions(),
                new TitleScreen());
    }

    /** Namen aller Aufnahmen. */
    public static List<String> names() {
        // Lists every defined shot in SHOTS order, not only the queued ones. Each call returns a
        // new list.
        List<String> out = new java.util.ArrayList<>();
        SHOTS.forEach(s -> out.add(s.name()));
        return out;
    }

    /**
     * True from the moment the property arms the run until QUIT has finished.
     */
    static boolean active() { return stage != Stage.OFF; }
}
