// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays sounds; here it keeps a list of those played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public SoundManager() {
    }

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Host hook: the sounds played so far. */
    public List<SoundInstance> played() {
        return played;
    }
}
