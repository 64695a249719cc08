// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent: an explosion in a level.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** An explosion in a level. */
public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** The explosion has worked out what it hits; listeners may remove blocks and entities from the lists. */
    public static class Detonate extends ExplosionEvent {
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) {
            super(level, explosion);
        }

        /** The blocks it will destroy (the explosion's own, mutable list). */
        public List<BlockPos> getAffectedBlocks() {
            return getExplosion().getToBlow();
        }
    }
}
