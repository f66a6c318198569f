package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. MIDP 2.0
 * Graphics has no alpha, so setARGBColor sets the colour from the RGB part.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }
}
