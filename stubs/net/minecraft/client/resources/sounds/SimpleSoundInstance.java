// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a one-shot sound with volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    /**
     * Keeps nothing; Minecraft's instance holds its sound, volume and pitch.
     */
    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), volume, pitch);
    }
}
