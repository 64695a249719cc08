// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: the volume category of a sound.
package net.minecraft.sounds;

/** Sound categories, each with its own volume slider. */
public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE
}
