// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool: a weighted pool of elements.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.util.RandomSource;

/**
 * A pool of elements with weights: {@code rawTemplates} as given, {@code templates} with each element repeated
 * by its weight, and the cached {@code maxSize} (the mod edits these three fields by reflection).
 */
public class StructureTemplatePool {
    private List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();
    private int maxSize = Integer.MIN_VALUE;

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = new ArrayList<>(rawTemplates);
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) templates.add(entry.getFirst());
        }
    }

    /** The elements, each repeated by its weight, in a shuffled order. */
    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> shuffled = new ArrayList<>(templates);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            StructurePoolElement swap = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, swap);
        }
        return shuffled;
    }

    /** How elements follow the ground. */
    public enum Projection {
        TERRAIN_MATCHING,
        RIGID
    }
}
