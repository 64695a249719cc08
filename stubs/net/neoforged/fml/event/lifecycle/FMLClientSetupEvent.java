// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: client-only setup after common setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

/** Client setup, fired on each mod's bus on the client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
