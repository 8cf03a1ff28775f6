/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the flips and the
 * ARGB colour the game's Nokia-port classes call, drawn through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    int FLIP_VERTICAL = 0x4000;

    void setARGBColor(int argbColor);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
