// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who asks for a block shape.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/** The entity (if any) a shape is asked for. */
public interface CollisionContext {
    CollisionContext EMPTY = new EntityCollisionContext(null);

    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** The context of an entity (or none). */
    final class EntityCollisionContext implements CollisionContext {
        EntityCollisionContext(@Nullable Entity entity) {
        }
    }
}
