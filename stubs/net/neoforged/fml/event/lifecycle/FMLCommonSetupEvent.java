// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: setup on both sides after registration.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

/** Common setup, fired on each mod's bus after the registries are filled. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(ModContainer container) {
        super(container);
    }
}
