// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: mods attach capability providers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once on the mod bus after registration; providers registered here answer level lookups. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    /** Offers a capability for every block entity of a type. */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntityProvider(blockEntityType, provider);
    }
}
