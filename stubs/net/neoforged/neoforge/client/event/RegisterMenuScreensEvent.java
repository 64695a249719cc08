// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent: binds menu types to their screens.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    public RegisterMenuScreensEvent() {
    }

    /** Binds the menu type to the constructor the client uses when such a menu opens (U bounded as in MenuScreens). */
    public <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        MenuScreens.register(menuType, screenConstructor);
    }
}
