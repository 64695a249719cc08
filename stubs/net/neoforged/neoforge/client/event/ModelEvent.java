// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent: model registration and baking on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** Collects extra standalone models to load. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models;

        public RegisterAdditional(Set<ModelResourceLocation> models) {
            this.models = models;
        }

        public RegisterAdditional() {
            this(new LinkedHashSet<>());
        }

        public void register(ModelResourceLocation model) {
            models.add(model);
        }
    }
}
