// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement: one entry of a template pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

/** One entry of a template pool: a template placed with a projection. */
public abstract class StructurePoolElement {
    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
    }

    /** A single-template element of the template {@code id}. */
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> single(String id) {
        return projection -> new Single(id, projection);
    }

    /** An element of one template. */
    static final class Single extends StructurePoolElement {
        private final String template;

        Single(String template, StructureTemplatePool.Projection projection) {
            super(projection);
            this.template = template;
        }

        @Override
        public String toString() {
            return "Single[" + template + "]";
        }
    }
}
