/*
 * Boots the mod in the test host and checks what it registered and what its console commands
 * reply. The load test checks blocks and items by id, menu screens, configs, a handler for each
 * payload class found among the compiled classes, and that the host's count report matches the
 * card sets. The payload check walks target/classes, loads each class without running static
 * initialisers and reads its static TYPE field by reflection; the command test reads the replies
 * the host returns as translation keys.
 */
package com.obnerel.tcgpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.deko.DekoCatalog;
import com.obnerel.tcgpacks.store.Fixture;

import host.Start;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** S1 and S2: the mod loads in the host, and the console runs its commands. */
class StartTest {

    /**
     * Every id checked lives in the mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, path);
    }

    @Test
    void theModLoads() throws IOException {
        // Each test calls Start.boot itself, so neither depends on the other running first.
        Start start = Start.boot();

        // Blocks with items, fixtures and deco pieces from the data files included.
        for (String name : List.of("shelf", "shop_sign", "tcg_shop", "card_box", "bulk_box", "pack_opener")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(name)), name);
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(name)), name + " item");
        }
        // The third entry of each row from Fixture.blocks() is checked as a block id.
        for (String[] fixture : Fixture.blocks()) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(fixture[2])), fixture[2]);
        }
        for (DekoCatalog.Piece piece : DekoCatalog.all()) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(piece.name())), piece.name());
        }
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("shop_sign")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("condition")));
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main")));

        // Every menu type has its screen.
        for (MenuType<?> type : BuiltInRegistries.MENU) {
            if (BuiltInRegistries.MENU.getKey(type).getNamespace().equals(TCGPacks.MODID)) {
                assertNotNull(MenuScreens.getConstructor(type), "screen for " + BuiltInRegistries.MENU.getKey(type));
            }
        }

        // Both configs, and a handler for every payload the mod declares.
        List<ModConfig.Type> configs = start.mod.getConfigs().stream().map(ModConfig::getType).toList();
        // The list of types is the failure message, so a missing config shows what was there.
        assertTrue(configs.contains(ModConfig.Type.COMMON) && configs.contains(ModConfig.Type.CLIENT), configs::toString);
        int payloads = 0;
        for (Class<?> c : modClasses()) {
            // Interfaces and classes that are not payloads are skipped.
            if (!CustomPacketPayload.class.isAssignableFrom(c) || c.isInterface()) continue;
            ResourceLocation type = payloadType(c);
            // Classes without a static TYPE field give null and are not counted.
            if (type == null) continue;
            payloads++;
            // A handler in either direction counts.
            assertTrue(NetworkRegistry.toServer(type) != null || NetworkRegistry.toClient(type) != null,
                    "handler for " + type);
        }
        // Fails if the scan finds ten payloads or fewer, so a scan that turns up few or none
        // cannot pass unnoticed.
        assertTrue(payloads > 10, "payloads found: " + payloads);

        // The report must contain the set count as text: with 12 sets it must contain "12 sets".
        assertEquals(CardSets.ids().size(), CardSets.all().size());
        assertTrue(start.counts().contains(CardSets.all().size() + " sets"), start.counts());
    }

    @Test
    void consoleCommandsAnswer() {
        Start start = Start.boot();
        // Every line of the stock report must mention the set it was asked for.
        List<String> stock = start.command("tcgstock show base1");
        assertFalse(stock.isEmpty());
        assertTrue(stock.stream().allMatch(line -> line.contains("base1")), stock::toString);
        // The host returns translation keys rather than text, so the auction reply is matched by
        // its key and opening bracket.
        assertTrue(start.command("tcgauction show").get(0).startsWith("tcgpacks.command.auction.show["));
        // Clearing comes first, so the following show must report none.
        assertEquals(List.of("tcgpacks.command.grail.cleared"), start.command("tcggrail clear"));
        assertEquals(List.of("tcgpacks.command.grail.none"), start.command("tcggrail show"));
    }

    /** The mod's compiled classes, loaded by name. */
    private static List<Class<?>> modClasses() throws IOException {
        // Resolved against the working directory, so the classes must already be compiled there.
        Path root = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(root.resolve("com/obnerel/tcgpacks"))) {
            // A file path becomes a binary class name:
            // target/classes/com/obnerel/tcgpacks/Config.class gives com.obnerel.tcgpacks.Config,
            // and nested classes keep their $ form.
            return files.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", ""))
                    .map(StartTest::load)
                    .filter(c -> c != null)
                    .toList();
        }
    }

    private static Class<?> load(String name) {
        try {
            // Loads without initialising, so no static initialiser runs; a class that cannot be
            // found or linked gives null and is filtered out.
            return Class.forName(name, false, StartTest.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static ResourceLocation payloadType(Class<?> c) {
        try {
            // The field may be private, hence setAccessible, and is read with a null receiver
            // because it is static.
            Field f = c.getDeclaredField("TYPE");
            if (!Modifier.isStatic(f.getModifiers())) return null;
            f.setAccessible(true);
            return ((CustomPacketPayload.Type<?>) f.get(null)).id();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
