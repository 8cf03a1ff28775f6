/**
 * Draws a list of text lines in a clipped vertical band with an optional proportional scrollbar,
 * plus decorative frame and corner art, into an ImageBank. setContent loads the lines and layout
 * and resets the scroll state. draw paints the visible lines and recomputes viewHeight and
 * minOffset from bottom - top and the line count. scroll and isScrolledPastEnd read those values,
 * so they see the real sizes only after a draw. The scrollbarDrawn flag links the calls: scroll
 * clears it, and draw skips repainting while it is set unless alwaysRedraw is true.
 */
public final class TextScroller {

    public boolean scrollbarDrawn = false;
    public String lines[];
    public int scrollOffset;
    public int minOffset;
    public int viewHeight;
    public int textX;
    public int bottom;
    public boolean showScrollbar = false;
    public int top;
    public int scrollbarX;

    public final void drawFrame(ImageBank image, int x, int y, int width, int height) {
        // The interior is filled first, then edge lines are layered on top. The horizontal edges
        // stop 7 pixels from each side and the vertical edges stop 8 pixels from top and bottom,
        // leaving room for the 8x9 corner pieces taken from image 23.
        image.setArgbColor(-3247447);
        image.fillRectangle(x + 4, y + 5, width - 6, height - 9);
        image.setArgbColor(-8114591);
        image.drawLine(x + 1, y + 8, x + 1, y + height - 8);
        image.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
        image.setArgbColor(-8715189);
        image.drawLine(x + 2, y + 8, x + 2, y + height - 8);
        image.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
        image.drawLine(x + 7, y + height - 4, x + width - 7, y + height - 4);
        image.setArgbColor(-12509856);
        image.drawLine(x + 7, y + 2, x + width - 7, y + 2);
        image.drawLine(x + 7, y + height - 3, x + width - 7, y + height - 3);
        image.setArgbColor(-13432789);
        image.drawRectangle(x + 3, y + 4, width - 6, height - 9);
        image.drawLine(x + 7, y + 4, x + width - 7, y + 4);
        image.drawLine(x + 7, y + height - 5, x + width - 7, y + height - 5);
        image.drawLine(x, y + 8, x, y + height - 8);
        image.drawLine(x + width, y + 8, x + width, y + height - 8);
        image.setArgbColor(-1345905);
        image.drawLine(x + 7, y + 3, x + width - 7, y + 3);
        image.drawImageOffset(23, x, y, 8, 9, 0, 0);
        image.drawTransformedRegion(23, x + width - 8, y, 8, 9, 0, 0, 1);
        image.drawTransformedRegion(23, x, y + height - 9, 8, 9, -8, 0, 1);
        image.drawImageOffset(23, x + width - 8, y + height - 9, 8, 9, -8, 0);
    }

    public final void drawCorners(ImageBank image, int x, int y, int spread) {
        // The four 11x10 pieces sit around a 24-pixel square grown by spread on every side, so a
        // larger spread pushes the corners outward.
        image.drawImageOffset(23, x - spread, y - spread, 11, 10, -30, 0);
        image.drawTransformedRegion(23, x + spread + 24 - 8, y - spread, 11, 10, -30, 0, 1);
        image.drawTransformedRegion(23, x - spread, y + spread + 24 - 8, 11, 10, -30, 0, 2);
        image.drawImageOffset(23, x + spread + 24 - 8, y + spread + 24 - 8, 11, 10, -41, 0);
    }

    // layout holds: text x, top, scrollbar x, bottom, line height
    public final void setContent(String newLines[], boolean scrollable, int layout[], GameState gameState, boolean alwaysRedraw) {

        scrollbarDrawn = false;

        lines = newLines;

        scrollOffset = 0;
        // This is a placeholder until the first draw computes the real minimum from the content
        // height.
        minOffset = -3;
        viewHeight = 0;

        showScrollbar = scrollable;

        textX = layout[0];
        top = layout[1];
        scrollbarX = layout[2];
        bottom = layout[3];
        this.lineHeight = layout[4];

        this.gameState = gameState;
        this.alwaysRedraw = alwaysRedraw;
    }

    public final boolean isScrolledPastEnd() {
        // For example, with a 100-pixel view and 300 pixels of content, minOffset is -200, so this
        // is true once scrollOffset is -300 or lower. That can only happen when showScrollbar is
        // false, because scroll otherwise clamps at minOffset.
        return scrollOffset <= minOffset - viewHeight;
    }

    public final void scroll(int by) {

        if(lines != null) {

            // Scrolling is allowed only when the content overflows the view by at least one font
            // height.
            if (minOffset <= -this.gameState.primaryFont.height ) {

                scrollOffset += by;

                if (showScrollbar) {
                    // Only scrollable content is clamped at the bottom; otherwise the offset can
                    // fall without limit, though it is always capped at 0 below.
                    if (scrollOffset < minOffset)
                        scrollOffset = minOffset;
                }

                if (scrollOffset > 0)
                    scrollOffset = 0;

                scrollbarDrawn = false;
            }
        }
    }

    public final void draw(ImageBank image) {

        if (lines != null && (!scrollbarDrawn || this.alwaysRedraw)) {

            for (short i = 0; i < lines.length; i++) {
                // A line is drawn when its top y lies in [top, bottom), so a line starting just
                // above bottom can overhang it.
                if (top + this.lineHeight * i + scrollOffset >= top && top + this.lineHeight * i + scrollOffset < bottom) {
                    this.gameState.primaryFont.draw(image, textX, top + this.lineHeight * i + scrollOffset, lines[i]);
                }
            }

            viewHeight = (short) (bottom - top);

            short height = (short) (lines.length * this.lineHeight);

            // With bottom - top = 100 and 20 lines of 15 pixels, minOffset = 100 - 300 = -200.
            minOffset = (short) (viewHeight - height);

            if (showScrollbar && minOffset < -this.gameState.primaryFont.height) {

                image.setClip(0, 0, 1000, 1000);
                image.setArgbColor(-6745822);

                image.drawLine(scrollbarX - 1, top, scrollbarX - 1, bottom);
                image.setArgbColor(-7492);
                // The thumb is scaled by view/content. For example, at offset -100 in that case, y
                // = top + 100*100/300 + 1 = top + 34, and the height is 100*100/300 = 33.
                image.fillRectangle(scrollbarX - 2, top + (-scrollOffset * viewHeight) / height + 1,
                        2, (viewHeight * viewHeight) / height);

                scrollbarDrawn = true;
            }
        }
    }
    /**
     * lineHeight, gameState and alwaysRedraw are assigned only by setContent, and draw and scroll
     * dereference gameState.
     */
    public int lineHeight;
    public GameState gameState;
    public boolean alwaysRedraw;
}
