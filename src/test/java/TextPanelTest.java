/*
 * Builds a TextPanel by reflection, lays it out with a small bold proportional font at a given
 * width and height, and checks how setText fills in %U parameters, wraps words to the width,
 * breaks at newlines, and pages up and down. The helpers share the one font, which the wrap test
 * also uses to measure each line.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * TextPanel: parameters, wrapping to the width, line breaks and paging.
 */
public class TextPanelTest {

    /**
     * The arguments are the MIDP constants for a proportional face, bold style and small size.
     */
    private final Font font = Font.getFont(64, 1, 8);

    private Object panel(int width, int height) {
        // The MIDlet is started before the TextPanel class is loaded.
        Emu.midlet();
        try {
            Object panel = Emu.gameClass("TextPanel").newInstance();
            Emu.call(panel, "setLayout", font, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(width), Integer.valueOf(height));
            return panel;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setText(Object panel, String text, String[] params) {
        // The last argument to setText is always 0 in these tests.
        Emu.call(panel, "setText", text, params, Integer.valueOf(0));
    }

    private static boolean is(Object panel, String method) {
        return ((Boolean) Emu.call(panel, method)).booleanValue();
    }

    @Test
    public void parametersAreFilledIn() {
        Object panel = panel(128, 100);
        setText(panel, "Score: %U", new String[] { "42" });
        setText(panel, "Player %0U, press %1U or %2U", new String[] { "2", "5", "8" });
        setText(panel, "%U stays", null);
        // The three calls' lines all appear in order, so each setText adds to the panel's lines;
        // %U takes the first parameter, %0U to %2U take theirs by index, and with null parameters
        // %U stays as written.
        assertEquals("Score: 42\nPlayer 2, press 5 or 8\n%U stays\n", Emu.lines(panel));
    }

    @Test
    public void linesWrapAtSpacesAndBreakAtNewlines() {
        Object panel = panel(64, 100);
        setText(panel, "one two three four five six seven\nend", null);
        String[] lines = Emu.lines(panel).split("\n");
        assertTrue(lines.length > 2);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            // Each line is at most 60 pixels wide, four less than the panel's 64.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
            words.append(lines[i].trim()).append(' ');
        }
        // The trimmed lines joined by spaces give the words back in order, so wrapping loses or
        // splits no word.
        assertEquals("one two three four five six seven end ", words.toString());
        assertEquals("end", lines[lines.length - 1]);
    }

    @Test
    public void pagesScrollDownToTheEndAndBack() {
        // The height fits two lines plus 4, so the five lines make three pages.
        Object panel = panel(128, 4 + 2 * font.getHeight());
        setText(panel, "1\n2\n3\n4\n5", null);
        assertTrue(is(panel, "isAtStart"));
        assertFalse(is(panel, "isAtEnd"));
        Emu.call(panel, "scrollDown");
        Emu.call(panel, "scrollDown");
        assertTrue(is(panel, "isAtEnd"));
        assertFalse(is(panel, "isAtStart"));
        Emu.call(panel, "scrollDown");
        assertEquals("no paging past the end", 4, Emu.getInt(panel, "scrollOffset"));
        Emu.call(panel, "scrollUp");
        assertEquals(2, Emu.getInt(panel, "scrollOffset"));
        Emu.call(panel, "resetScroll");
        assertTrue(is(panel, "isAtStart"));
    }
}
