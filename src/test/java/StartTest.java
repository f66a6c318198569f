/*
 * Walks the start of the MIDlet: the splash image, the title after a 4000 update, the sound
 * question's on and off commands after 5 with FIRE, and the Game mode list after sound on. A
 * second test opens Help and About and returns from each with OK, checks that the toggle command
 * swaps with its other label each time it is used, and ends with quit. soundEnabled reads the
 * static enabled flag of the SoundPlayer class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The start: splash, title, the sound question, the mode list; and the title's
 * Help, About, sound toggle and Exit.
 */
public class StartTest {

    private static boolean soundEnabled() {
        return ((Boolean) Emu.get(Emu.gameClass("SoundPlayer"), "enabled")).booleanValue();
    }

    @Test
    public void splashThenTitleThenSoundQuestionThenModeList() {
        Displayable splash = (Displayable) Emu.splash();
        Emu.shows(splash);
        assertNotNull("the splash image shows first", Emu.get(splash, "splashImage"));
        // The sound commands are absent while the splash image shows.
        assertFalse(Emu.commands(splash).contains(Emu.get(splash, "soundOnCommand")));

        // One update of 4000 with 0 clears the splash image, so the title shows.
        Emu.call(splash, "updateFrame", Integer.valueOf(4000), Integer.valueOf(0));
        assertNull("then the title", Emu.get(splash, "splashImage"));

        Emu.call(splash, "handleKey", Integer.valueOf(53), Integer.valueOf(8));
        assertTrue(Emu.commands(splash).contains(Emu.get(splash, "soundOnCommand")));
        assertTrue(Emu.commands(splash).contains(Emu.get(splash, "soundOffCommand")));

        Emu.command(splash, "soundOnCommand");
        List modes = (List) Emu.shows(List.class);
        assertEquals("Game mode", modes.getTitle());
        assertEquals("Single game", modes.getString(0));
        assertEquals("Tournament", modes.getString(1));
        assertTrue(soundEnabled());
    }

    @Test
    public void helpAboutSoundToggleAndExit() {
        Displayable splash = Emu.title();

        Emu.command(splash, "helpCommand");
        Form help = (Form) Emu.shows(Form.class);
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Survivor: win the challenges"));
        // OK is sent through commandAction with the help form as source, and the title must show
        // again.
        Emu.call(splash, "commandAction", Emu.get(splash, "okCommand"), help);
        Emu.shows(splash);

        Emu.command(splash, "aboutCommand");
        Form about = (Form) Emu.shows(Form.class);
        assertEquals("About", about.getTitle());
        Emu.call(splash, "commandAction", Emu.get(splash, "okCommand"), about);
        Emu.shows(splash);

        assertTrue(Emu.commands(splash).contains(Emu.get(splash, "soundToggleCommand")));
        Emu.command(splash, "soundToggleCommand");
        assertFalse(soundEnabled());
        // Only one of the two toggle commands is on the title at a time, and which one follows the
        // enabled setting.
        assertTrue("the label follows the setting", Emu.commands(splash).contains(Emu.get(splash, "soundToggleAltCommand")));
        assertFalse(Emu.commands(splash).contains(Emu.get(splash, "soundToggleCommand")));
        Emu.command(splash, "soundToggleAltCommand");
        assertTrue(soundEnabled());
        assertTrue(Emu.commands(splash).contains(Emu.get(splash, "soundToggleCommand")));

        Emu.command(splash, "quitCommand");
        // Quit marks the MIDlet destroyed, and the test then waits for the emulator to change its
        // current MIDlet.
        assertTrue(((Boolean) Emu.get(Emu.midlet(), "destroyed")).booleanValue());
        Emu.waitFor("the emulator's launcher", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emu.midlet());
    }
}
