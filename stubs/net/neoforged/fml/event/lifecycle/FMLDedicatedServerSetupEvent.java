// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent: dedicated-server-only setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

/** Dedicated server setup, fired on each mod's bus on a dedicated server only. */
public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent(ModContainer container) {
        super(container);
    }
}
