// Stand-in for Jade's snownee.jade.api.JadeIds: ids of Jade's own providers and tooltip parts.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** Ids of Jade's built-in parts. */
public final class JadeIds {

    /** The object's name line. */
    public static final ResourceLocation CORE_OBJECT_NAME = ResourceLocation.fromNamespaceAndPath("jade", "object_name");

    private JadeIds() {
    }
}
