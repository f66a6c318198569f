/*
 * Keeps a bank of sixteen Nokia Sound clips read from s.bin through the canvas given to setGame,
 * and plays one at a time. setGame must come before loadSounds, since each clip's bytes are read
 * through that canvas. play stops the current clip, then starts and remembers the new one; when
 * sound is disabled it still records the index and loop count but plays nothing.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer {
    private static boolean enabled;
    private static Sound current;
    private static Sound[] sounds;
    public static int loopCount;
    public static int playingIndex;
    private static SurvivorCanvas game;

    public SoundPlayer() {
    }

    public static void loadSounds(MIDlet midlet) throws Exception {
        sounds = new Sound[16];
        for (int i = 0; i < 16; i++) {
            sounds[i] = new Sound(game.readSpriteBytes(i, "s.bin"), 1);
            sounds[i].setGain(60);
        }
    }

    public static void setGame(SurvivorCanvas canvas) {
        game = canvas;
    }

    public static void loadSoundsSafely(MIDlet midlet) {
        try {
            loadSounds(midlet);
        } catch (Exception e) {
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on && current != null) {
            current.stop();
        }
    }

    public static void stopAndReset(boolean resetIndex) {
        if (current != null) {
            current.stop();
            current = null;
        }
        if (resetIndex) {
            playingIndex = -1;
        }
    }

    public static void playFirst() {
        playSound(0);
    }

    public static void stop() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    /**
     * A loops value of -1 is kept in loopCount but played as 100 repeats.
     */
    public static void play(int idx, int loops) {
        loopCount = loops;
        if (loops == -1) {
            loops = 100;
        }
        if (enabled) {
            stopAndReset(true);
            sounds[idx].play(loops);
            current = sounds[idx];
        }
        playingIndex = idx;
    }

    public static void playSound(int idx) {
        play(idx, 1);
    }

    static {
        enabled = true;
        current = null;
        playingIndex = -1;
    }
}
