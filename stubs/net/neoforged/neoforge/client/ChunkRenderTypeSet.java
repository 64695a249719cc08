// Stand-in for NeoForge's net.neoforged.neoforge.client.ChunkRenderTypeSet: the chunk render types a model uses.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/**
 * Iterates render types in the order given, unlike NeoForge, which iterates them in chunk layer
 * order.
 */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Iterable<RenderType> types) {
        this.types = new LinkedHashSet<>();
        types.forEach(this.types::add);
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
