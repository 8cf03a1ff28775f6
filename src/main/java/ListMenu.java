/**
 * Draws a vertically scrolling list of strings inside a bordered frame, with corner markers and an
 * optional scroll bar, taking the frame corners and markers from image 23 as a sprite sheet. init
 * takes the layout from data (item x, first y, bar x, bottom y, item spacing) and resets
 * scrolling. drawItems paints the visible items and derives viewHeight and minOffset from that
 * layout, and scroll and isAtEnd rely on those values. scrollOffset is zero or negative and shifts
 * every item up by that many pixels. drawn is set only after the scroll bar is drawn, so only
 * lists with a bar skip repeated drawing, until scroll clears it or unless alwaysRedraw is set.
 * With a view of 100 and 8 items spaced 20 apart, the items take 160 pixels and minOffset is -60.
 * At scrollOffset -30 the bar's thumb starts 30*100/160+1 = 19 pixels below startY and is
 * 100*100/160 = 62 pixels long. scroll does nothing until the list overflows the view by more than
 * one line height. Without a bar, scrolling is bounded only at 0.
 */
public final class ListMenu {

   public boolean drawn = false;
   public boolean clamped = false;
   public String[] items;
   public int scrollOffset;
   public int minOffset;
   public int viewHeight;
   public int itemX;
   public int startY;
   public int barX;
   public int endY;
   public int itemSpacing;
   public Settings settings;
   public boolean alwaysRedraw;
   
   public final void drawFrame(final ImageRenderer g, final int x, final int y, final int w, final int h) {
      g.setArgbColor(0xffce72a9);
      g.fillRect(x + 4, y + 5, w - 6, h - 9);
      // Left and right borders
      g.setArgbColor(0xff842e61);
      g.drawLine(x + 1, y + 8, x + 1, y + h - 8);
      g.drawLine(x + w - 1, y + 8, x + w - 1, y + h - 8);
      g.setArgbColor(0xff7b044b);
      g.drawLine(x + 2, y + 8, x + 2, y + h - 8);
      g.drawLine(x + w - 2, y + 8, x + w - 2, y + h - 8);
      g.drawLine(x + 7, y + h - 4, x + w - 7, y + h - 4);
      // Top and bottom borders
      g.setArgbColor(0xff411d60);
      g.drawLine(x + 7, y + 2, x + w - 7, y + 2);
      g.drawLine(x + 7, y + h - 3, x + w - 7, y + h - 3);
      // Outline
      g.setArgbColor(0xff33082b);
      g.drawRectOutline(x + 3, y + 4, w - 6, h - 9);
      g.drawLine(x + 7, y + 4, x + w - 7, y + 4);
      g.drawLine(x + 7, y + h - 5, x + w - 7, y + h - 5);
      g.drawLine(x, y + 8, x, y + h - 8);
      g.drawLine(x + w, y + 8, x + w, y + h - 8);
      g.setArgbColor(0xffeb768f);
      g.drawLine(x + 7, y + 3, x + w - 7, y + 3);
      // Corners
      g.drawImageAt(23, x, y, 8, 9, 0, 0);
      g.drawTransformedRegion(23, x + w - 8, y, 8, 9, 0, 0, 1);
      g.drawTransformedRegion(23, x, y + h - 9, 8, 9, -8, 0, 1);
      g.drawImageAt(23, x + w - 8, y + h - 9, 8, 9, -8, 0);
   }

   public final void drawCorners(final ImageRenderer g, final int x, final int y, final int spread) {
      g.drawImageAt(23, x - spread, y - spread, 11, 10, -30, 0);
      g.drawTransformedRegion(23, x + spread + 24 - 8, y - spread, 11, 10, -30, 0, 1);
      g.drawTransformedRegion(23, x - spread, y + spread + 24 - 8, 11, 10, -30, 0, 2);
      g.drawImageAt(23, x + spread + 24 - 8, y + spread + 24 - 8, 11, 10, -41, 0);
   }

   public final void init(final String[] menuItems, final boolean hasScrollBar, final int[] data,
         final Settings settings, final boolean alwaysRedraw) {
      drawn = false;
      items = menuItems;
      scrollOffset = 0;
      minOffset = -3;
      viewHeight = 0;
      clamped = hasScrollBar;
      itemX = data[0];
      startY = data[1];
      barX = data[2];
      endY = data[3];
      itemSpacing = data[4];
      this.settings = settings;
      this.alwaysRedraw = alwaysRedraw;
   }

   public final boolean isAtEnd() {
      return scrollOffset <= minOffset - viewHeight;
   }

   public final void scroll(final int direction) {
      if (items == null || minOffset > -settings.primaryText.lineHeight) {
         return;
      }
      scrollOffset += direction;
      if (clamped && scrollOffset < minOffset) {
         scrollOffset = minOffset;
      }
      if (scrollOffset > 0) {
         scrollOffset = 0;
      }
      drawn = false;
   }

   public final void drawItems(final ImageRenderer g) {
      if (items == null || (drawn && !alwaysRedraw)) {
         return;
      }
      for (short i = 0; i < items.length; ++i) {
         if (startY + (itemSpacing * i) + scrollOffset >= startY
            && startY + (itemSpacing * i) + scrollOffset < endY) {
            settings.primaryText.drawString(g, itemX, startY + (itemSpacing * i)
               + scrollOffset, items[i]);
         }
      }
      viewHeight = (short)(endY - startY);
      final short allItemsHeight = (short)(items.length * itemSpacing);
      minOffset = (short)(viewHeight - allItemsHeight);
      if (!clamped || minOffset >= -settings.primaryText.lineHeight) {
         return;
      }
      // Scroll bar
      g.setClipRect(0, 0, 1000, 1000);
      g.setArgbColor(0xff991122);
      g.drawLine(barX - 1, startY, barX - 1, endY);
      g.setArgbColor(0xffffe2bc);
      g.fillRect(barX - 2, startY + ((-scrollOffset * viewHeight)
         / allItemsHeight) + 1, 2, ((viewHeight * viewHeight) / allItemsHeight));
      drawn = true;
   }
}
