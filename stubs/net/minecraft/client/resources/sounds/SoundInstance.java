// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound to play.
package net.minecraft.client.resources.sounds;

/**
 * Declares nothing here, unlike Minecraft's, which gives a sound's location, volume, pitch and
 * position.
 */
public interface SoundInstance {
}
