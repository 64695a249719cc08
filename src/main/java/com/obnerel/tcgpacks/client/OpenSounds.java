package com.obnerel.tcgpacks.client;

import com.obnerel.tcgpacks.open.HitTier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;

/**
 * The pack-opening sounds. A small queue of delayed one-shots keeps the whole choreography in one place
 * and reads top to bottom rather than as scattered timers.
 */
final class OpenSounds {

    /**
     * A cue's time is an absolute Util.getMillis() deadline, not a delay, so the queue can be
     * scanned against one clock reading.
     */
    private record Cue(long at, SoundEvent sound, float pitch, float volume) { }

    private final List<Cue> queue = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    /** Note-block semitones as a pitch multiplier. */
    static float note(int semitones) {
        // Minecraft's note blocks run two octaves: pitch 1.0 is note 12, pitch 2.0 is note 24.
        return (float) Math.pow(2.0, (semitones - 12) / 12.0);
    }

    /** Queues a sound to play {@code delayMs} from now. */
    void play(long delayMs, SoundEvent sound, float pitch, float volume) {
        queue.add(new Cue(Util.getMillis() + delayMs, sound, pitch, volume));
    }

    /** Fires anything due, scaled by the configured volume. */
    void update() {
        if (queue.isEmpty()) return;
        long now = Util.getMillis();
        float master = OpenFxConfig.volume();
        Iterator<Cue> it = queue.iterator();
        while (it.hasNext()) {
            Cue c = it.next();
            // The queue stays in insertion order, not time order, so every cue is checked rather
            // than stopping at the first one not yet due.
            if (c.at() > now) continue;
            // Removed before the volume check so a due cue is consumed exactly once, even when it
            // ends up silent.
            it.remove();
            float v = c.volume() * master;
            // At a master volume of zero every due cue is dropped here, and none of them plays
            // later if the volume is raised.
            if (v <= 0.001f) continue;
            // Pitch is clamped to 0.5–2.0 and volume capped at 1.0, so callers may pass values
            // outside those ranges.
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(c.sound(), Math.max(0.5f, Math.min(2.0f, c.pitch())),
                            Math.min(1.0f, v)));
        }
    }

    void clear() {
        queue.clear();
    }

    /** The peel-open. */
    void tear() {
        play(0,     SoundEvents.BUNDLE_INSERT, 1.30f, 0.80f);
        play(90,    SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.50f, 0.90f);
        play(110,   SoundEvents.SHEEP_SHEAR, 1.70f, 0.45f);
        play(220,   SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.80f, 0.60f);
        play(380,   SoundEvents.BOOK_PAGE_TURN, 0.80f, 0.9f);
        play(470,   SoundEvents.BOOK_PAGE_TURN, 1.00f, 0.6f);
    }

    /** One card drawn, with a slightly random pitch. */
    void pull() {
        play(0, SoundEvents.BOOK_PAGE_TURN, 1.05f + random.nextFloat() * 0.3f, 0.75f);
    }

    /**
     * The build-up before a reveal: drum beats, louder each time, with gaps that tighten as they go.
     */
    void suspense(HitTier tier, long ms) {
        int beats = tier == HitTier.HUGE ? 7 : 3;
        long t = 0;
        // The first gap is the even share plus some slack, e.g. ms = 1000 gives 1000/8 + 90 = 215
        // for HUGE and 1000/4 + 40 = 290 otherwise.
        long gap = ms / (beats + 1) + (tier == HitTier.HUGE ? 90 : 40);
        // Beats stop 60 ms before the end, so a short ms gives fewer beats than the tier asks for.
        for (int i = 0; i < beats && t < ms - 60; i++) {
            play(t, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.60f, 0.7f + 0.05f * i);
            // This echo sits 110 ms after its beat and can land after ms.
            play(t + 110, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.45f + 0.05f * i);
            play(t + 40, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.70f + 0.15f * i, 0.25f + 0.06f * i);
            t += gap;
            // The gap shrinks by a quarter each beat, 215 → 161 → 120 → 110, and never drops below
            // 110.
            gap = Math.max(110, gap * 3 / 4);
        }
    }

    /**
     * The reveal. A page turn for the card sliding out, then something bigger the bigger the hit.
     */
    void reveal(HitTier tier) {
        // The card sliding out of the bundle.
        play(0, SoundEvents.BOOK_PAGE_TURN, 1.4f, 0.6f);

        switch (tier) {
            case NICE -> play(0, SoundEvents.NOTE_BLOCK_BELL.value(), note(18), 0.35f);
            case HOLO -> {
                play(0, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f);
                play(80, SoundEvents.AMETHYST_BLOCK_CHIME, 1.26f, 0.9f);
                play(160, SoundEvents.AMETHYST_BLOCK_CHIME, 1.50f, 0.8f);
                play(40, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.3f, 0.5f);
                play(200, SoundEvents.NOTE_BLOCK_CHIME.value(), note(18), 0.5f);
            }
            case BIG -> {
                play(0, SoundEvents.PLAYER_LEVELUP, 1.0f, 0.7f);
                int[] arp = {6, 10, 13, 18};
                for (int i = 0; i < arp.length; i++) {
                    play(i * 90, SoundEvents.NOTE_BLOCK_CHIME.value(), note(arp[i]), 0.8f);
                    play(i * 90 + 20, SoundEvents.NOTE_BLOCK_BELL.value(), note(arp[i]), 0.35f);
                }
                play(380, SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 1.0f);
                play(520, SoundEvents.AMETHYST_BLOCK_CHIME, 1.8f, 0.8f);
            }
            case HUGE -> {
                play(0, SoundEvents.TOTEM_USE, 1.15f, 0.45f);
                play(0, SoundEvents.PLAYER_LEVELUP, 0.80f, 0.8f);
                // A rising arpeggio, capped at the top note-block pitch.
                int[] arp = {6, 10, 13, 18, 22, 25};
                for (int i = 0; i < arp.length; i++) {
                    // The cap turns 25 into 24, which is pitch 2.0, the top of the clamp in
                    // update().
                    play(120 + i * 110, SoundEvents.NOTE_BLOCK_BELL.value(), note(Math.min(24, arp[i])), 0.9f);
                    play(180 + i * 110, SoundEvents.NOTE_BLOCK_CHIME.value(), note(Math.min(24, arp[i])), 0.7f);
                }
                play(820, SoundEvents.PLAYER_LEVELUP, 1.30f, 0.7f);
                // Chimes that keep arriving at random after the arpeggio is done.
                for (int i = 0; i < 6; i++) {
                    // Each chime is 140 ms apart plus 0–59 ms of jitter, so they fall between 900
                    // and 1659 ms.
                    play(900 + i * 140 + random.nextInt(60), SoundEvents.AMETHYST_BLOCK_CHIME,
                            1.2f + random.nextFloat() * 0.7f, 0.7f);
                }
            }
            // Any other tier gets only the page turn.
            default -> { }
        }
    }

    /** The quiet confirmation once the pack is done, with a chime if anything was a hit. */
    void summary(boolean hit) {
        play(0, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0f, 0.4f);
        if (hit) play(60, SoundEvents.NOTE_BLOCK_CHIME.value(), note(18), 0.35f);
    }
}
