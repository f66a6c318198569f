/*
 * Checks that no tune plays once sound is turned off, whether by the title's toggle or by
 * answering no to the sound question. playing reads the SoundPlayer class's current sound and its
 * playing flag, where a null current sound counts as nothing playing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Sound off: no tune plays after choosing sound off, or after toggling it off.
 */
public class SoundTest {

    private static boolean playing() {
        Object sound = Emu.get(Emu.gameClass("SoundPlayer"), "current");
        return sound != null && ((Boolean) Emu.get(sound, "playing")).booleanValue();
    }

    @Test
    public void soundOffAtTheQuestionAndByTheToggle() {
        Displayable splash = (Displayable) Emu.splash();
        Emu.shows(splash);
        // The title tune must first be heard playing, so that the toggle's effect can be seen.
        Emu.waitFor("the title tune", SoundTest::playing);
        Emu.command(splash, "soundToggleCommand");
        assertFalse("toggled off, the tune stops", playing());

        // 5 with FIRE on the title brings up the sound question, whose off command is then chosen.
        Emu.call(splash, "handleKey", Integer.valueOf(53), Integer.valueOf(8));
        Emu.command(splash, "soundOffCommand");
        Emu.shows(List.class);
        Emu.reach(11);
        // The second entry of the settings array is 0 once sound is off.
        assertEquals(0, ((int[]) Emu.get(Emu.gameClass("BaseScreen"), "SURVIVOR_SETTINGS"))[1]);
        assertFalse("the mode list's tune is not played", playing());
        Emu.choose("modeList", 1);
        Emu.firstRound();
        assertFalse("nor the verdict's", playing());
    }
}
