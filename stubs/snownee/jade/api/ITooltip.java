// Stand-in for Jade's snownee.jade.api.ITooltip: the lines of a Jade tooltip.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The lines of a tooltip, each optionally tagged with an id. */
public interface ITooltip {

    /** Appends a line. */
    void add(Component component);

    /** Inserts a line at an index, tagged with an id. */
    void add(int index, Component component, ResourceLocation tag);

    /** Replaces the text of the lines tagged with the id; false when no line carried it. */
    boolean replace(ResourceLocation tag, Component component);
}
