// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: menu type -> screen constructor, used when a menu opens.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    /** Host hook: binds a menu type to its screen (RegisterMenuScreensEvent fills this). */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Host hook: the constructor registered for the type, or null. */
    @Nullable
    public static ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
        return SCREENS.get(type);
    }

    /** Builds the screen for the client menu (when one is registered) and opens it; the player's open menu becomes it. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean create(MenuType<T> type, Minecraft minecraft,
            T menu, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null || minecraft.player == null) {
            return false;
        }
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
        return true;
    }

    /**
     * Makes a menu's screen. U is bounded by Screen only (not also MenuAccess as in Minecraft) so that javac can
     * infer the implicitly typed lambdas the mod registers.
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
