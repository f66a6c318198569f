/*
 * Word-wraps text into a fixed array of lines, each with a colour code, and draws one page of
 * those lines inside a box, scrolling a page at a time. setLayout fixes the font and box and must
 * run before setText or paint, because wrapping and page size depend on the font and the inner
 * width. setText fills in placeholders, splits on newlines and wraps, appending after any lines
 * already held, so callers clear first to replace the content. paint draws nothing until setText
 * has run since the last setLayout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {
    private int innerWidth;
    private int innerHeight;
    private Font font;
    private int[] lineColors;
    private int width;
    private int height;
    private int x;
    private int y;
    private int lineCount;
    private String[] lines;
    private int linesPerPage;
    private int scrollOffset;
    private boolean ready;
    /**
     * Capacity of both the line and the colour arrays.
     */
    private static final int MAX_LINES = 60;

    public TextPanel() {
        ready = false;
        lineColors = new int[MAX_LINES];
        lines = new String[MAX_LINES];
    }

    /**
     * The inner area is 2 pixels in from each edge, and linesPerPage is the inner height divided
     * by the font height, rounded down; for example h=60 with a 12-pixel font gives 56/12 = 4
     * lines. Clearing ready keeps paint blank until new text is set.
     */
    public void setLayout(Font f, int left, int top, int w, int h) {
        ready = false;
        font = f;
        width = w;
        innerWidth = w - 4;
        innerHeight = h - 4;
        height = h;
        x = left;
        y = top;
        linesPerPage = innerHeight / font.getHeight();
        lineCount = 0;
        scrollOffset = 0;
        for (int idx = 0; idx < 50; idx++) {
            lines[idx] = null;
        }
    }

    public void clear() {
        lineCount = 0;
        scrollOffset = 0;
        for (int idx = 0; idx < 50; idx++) {
            lines[idx] = null;
        }
    }

    /**
     * Only the first occurrence is replaced; if search is absent, s comes back unchanged.
     */
    private static String replaceFirst(String s, String search, String replacement) {
        int idx = s.indexOf(search);
        return idx >= 0 ? s.substring(0, idx)
                + replacement + s.substring(idx + search.length()) : s;
    }

    /**
     * With exactly one parameter, "%U" is replaced; otherwise each params[i] replaces the first
     * "%iU" (%0U, %1U, ...). Wrapped lines are appended at lineCount, so calling this twice
     * without clear stacks both texts.
     */
    public void setText(String text, String[] params, int color) {
        if (params != null) {
            if (params.length != 1) {
                for (int i = 0; i < params.length; i++) {
                    text = replaceFirst(text, "%" + i + "U", params[i]);
                }
            } else {
                text = replaceFirst(text, "%U", params[0]);
            }
        }
        int lineStart = 0;
        String delimiter = "\n";
        while (lineStart < text.length()) {
            int lineEnd = text.indexOf(delimiter, lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String fullLine = text.substring(lineStart, lineEnd);
            // wordStart marks the start of the pending output line, scanPos is where the next
            // space search begins, and lastBreak is the last space whose prefix was found to fit.
            int wordStart = 0;
            int scanPos = 0;
            int lastBreak = -1;
            while (wordStart < fullLine.length()) {
                int spacePos = fullLine.indexOf(' ', scanPos);
                // Drops one leading space of a pending line, so a line broken at a space does not
                // start with that space.
                if (spacePos == scanPos && scanPos == wordStart) {
                    scanPos++;
                    wordStart++;
                    spacePos = fullLine.indexOf(' ', scanPos);
                }
                if (spacePos < 0) {
                    spacePos = fullLine.length();
                }
                // If the text up to the next space is too wide, it breaks at the last space that
                // fitted, when one lies inside the pending line.
                if (font.stringWidth(fullLine.substring(wordStart, spacePos)) > innerWidth) {
                    if (lastBreak >= wordStart) {
                        addLine(fullLine.substring(wordStart, lastBreak), color);
                        wordStart = lastBreak;
                        scanPos = lastBreak;
                    } else {
                        // No usable space exists, so the word alone is too wide; breakPos moves
                        // back one character at a time from just before the space until the prefix
                        // fits.
                        int breakPos = spacePos - 1;
                        while (font.stringWidth(fullLine.substring(wordStart, breakPos)) > innerWidth) {
                            breakPos--;
                        }
                        addLine(fullLine.substring(wordStart, breakPos), color);
                        wordStart = breakPos;
                        scanPos = breakPos;
                    }
                } else if (spacePos == fullLine.length()) {
                    lastBreak = -1;
                    addLine(fullLine.substring(wordStart, spacePos), color);
                    wordStart = spacePos;
                    scanPos = spacePos;
                } else {
                    // The text so far fits, so this space is remembered as a break point and the
                    // scan moves past it.
                    lastBreak = spacePos;
                    scanPos = spacePos + 1;
                }
            }
            lineStart = lineEnd + delimiter.length();
        }
        // Slots past the new end are nulled so that stale lines from earlier text are not kept.
        for (int i = lineCount; i < MAX_LINES; i++) {
            lines[i] = null;
        }
        ready = true;
    }

    /**
     * Adds no wrapping and no bounds check; the arrays hold MAX_LINES entries, so a further line
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addLine(String text, int color) {
        lineColors[lineCount] = color;
        lines[lineCount++] = text;
    }

    /**
     * Scrolls by whole pages; for example, with 10 lines and 4 per page, the offsets go 0, 4, 8,
     * and at 8 isAtEnd holds because 8+4 >= 10.
     */
    public void scrollUp() {
        if (!isAtStart()) {
            scrollOffset -= linesPerPage;
        }
    }

    public void scrollDown() {
        if (!isAtEnd()) {
            scrollOffset += linesPerPage;
        }
    }

    public boolean isAtEnd() {
        return scrollOffset + linesPerPage >= lineCount;
    }

    public boolean isAtStart() {
        return scrollOffset <= 0;
    }

    public void resetScroll() {
        scrollOffset = 0;
    }

    public void paint(Graphics g, boolean centered) {
        if (!ready) {
            return;
        }
        // Shift binds looser than subtraction, so this is (height - innerHeight) / 2, which is 2
        // pixels with the inset set in setLayout.
        int drawY = y + (height - innerHeight >> 1);
        int drawX = x + (width - innerWidth >> 1);
        int start = scrollOffset;
        // The last page can be short, so end is clamped to lineCount.
        int end = start + linesPerPage <= lineCount
                ? start + linesPerPage
                : lineCount;
        g.setFont(font);
        for (int i = scrollOffset; i < end; i++) {
            // The colour code selects an RGB value; any other code keeps whatever colour the
            // Graphics already had.
            switch (lineColors[i]) {
            case 0:
                g.setColor(251, 250, 170);
                break;
            case 1:
                g.setColor(0, 0, 0);
                break;
            case 2:
                g.setColor(255, 255, 0);
                break;
            }
            // The clip is reset before every line, to the 128 by 128 area.
            g.setClip(0, 0, 128, 128);
            // When centered, each line is offset by half of the leftover inner width.
            if (centered) {
                int tw = font.stringWidth(lines[i]);
                g.drawString(lines[i], drawX + (innerWidth - tw >> 1), drawY,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(lines[i], drawX, drawY,
                        Graphics.LEFT | Graphics.TOP);
            }
            drawY += font.getHeight();
        }
    }
}
