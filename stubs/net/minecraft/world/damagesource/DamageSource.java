// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: what caused some damage.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/** A kind of damage and the entity that caused it (if any). */
public class DamageSource {
    private final String msgId;

    public DamageSource(String msgId, @Nullable Entity causingEntity) {
        this.msgId = msgId;
    }

    public DamageSource(String msgId) {
        this(msgId, null);
    }

    /** True for damage that ignores invulnerability (the void, /kill). */
    public boolean bypassesInvulnerability() {
        return msgId.equals("outOfWorld") || msgId.equals("genericKill");
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
