// Stand-in for Jade's snownee.jade.api.IJadeProvider: anything Jade calls, known by a unique id.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** A provider Jade knows by its id. */
public interface IJadeProvider {

    /** The provider's unique id. */
    ResourceLocation getUid();
}
