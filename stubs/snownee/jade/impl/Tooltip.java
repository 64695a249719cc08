// Stand-in for Jade's tooltip (snownee.jade.impl): a plain list of lines, each with an optional tag.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.ITooltip;

/** A tooltip holding its lines. */
public final class Tooltip implements ITooltip {

    /** One line and its tag (may be null). */
    public record Line(Component text, ResourceLocation tag) {
    }

    private final List<Line> lines = new ArrayList<>();

    @Override
    public void add(Component component) {
        lines.add(new Line(component, null));
    }

    @Override
    public void add(int index, Component component, ResourceLocation tag) {
        lines.add(Math.max(0, Math.min(index, lines.size())), new Line(component, tag));
    }

    @Override
    public boolean replace(ResourceLocation tag, Component component) {
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (Objects.equals(lines.get(i).tag(), tag)) {
                lines.set(i, new Line(component, tag));
                found = true;
            }
        }
        return found;
    }

    /** The lines so far. */
    public List<Line> lines() {
        return lines;
    }
}
