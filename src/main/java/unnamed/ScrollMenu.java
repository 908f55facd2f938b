/*
 * Lays out and draws a vertical list of menu labels. It either paints every row each frame with a
 * highlighted selection, or goes through two cached off-screen images that are scrolled and only
 * partly redrawn. The constructor sizes the list, centres the first item and fills the static
 * label cache through setItems, which paintScrolled reads. The cache and buffers are static, so
 * any instance's paintScrolled draws the labels of the menu built last, and clearCache empties
 * them. Selection moves only in mode 0.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu {

  public int x, y, height, width;
  public byte itemHeight;
  public String items[];
  public byte selected, mode;
  public short scrollOffset, firstItemY;
  public BitmapFont font;
  public Font systemFont;
  /**
   * A value of 1 marks an entry that selection skips and that is painted grey.
   */
  public byte[] disabled;
  public boolean visible;
  public boolean fancy;
  public static short itemCount = 0;
  public static short itemX[] = null;
  public static String labels[] = null;
  public static int listWidth;
  public static int listHeight;
  /**
   * Offset at which the buffer was last drawn; setting it to MAX_VALUE forces a full redraw.
   */
  public static int lastOffset;
  public static Image buffer = null;
  public static Image backBuffer = null;
  public static int rowHeight;

  public ScrollMenu(String[] content, int w, int h, int x, int y, byte mode, BitmapFont f, boolean fancy) {
    this.fancy = fancy;
    this.width = w;
    // A zero width or height means the full board size.
    if (w == 0) {
      this.width = App.game.boardWidth;
    }
    this.items = content;
    this.font = f;
    if (f == null) {
      systemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      itemHeight = (byte) (systemFont.getHeight() + 4);
    } else {
      itemHeight = (byte) (f.height + 4);
    }
    if (h == 0) {
      height = App.game.boardHeight;
      // Centres the block of items; a canvas 200 high, items 14 high and 5 items give (200-70)>>1
      // = 65.
      firstItemY = (short) ((GameCanvas.canvas.getHeight() - (itemHeight * content.length)) >> 1);
    } else {
      height = h;
      firstItemY = (short) (y + ((h - (itemHeight * content.length)) >> 1));
      // When the items overflow the given height, the list starts at the top edge rather than
      // above it.
      if (firstItemY < y) {
        firstItemY = (short) y;
      }
    }
    this.x = x;
    this.y = y;
    this.mode = mode;

    // Mode 1 starts at offset 0 and mode 2 at the given height; mode 0 keeps the default 0.
    if (mode == 1) {
      this.scrollOffset = 0;
    }
    if (mode == 2) {
      this.scrollOffset = (short) h;
    }
    disabled = new byte[content.length];
    visible = true;
    setItems(content, this.width, this.height);
  }

  public final void clearItems() {
    for (int i = 0; i < items.length; i++) {
      items[i] = null;
    }
    clearCache();
  }

  public final void selectNext() {
    if (mode == 0) {
      // Wraps around and skips disabled entries; at least one entry must be enabled for the loop
      // to end.
      do {
        selected++;
        if (selected >= items.length) {
          selected = 0;
        }
      } while (disabled[selected] == 1);
    }
  }

  public final void selectPrevious() {
    if (mode == 0) {
      do {
        selected--;
        if (selected < 0) {
          selected = (byte) (items.length - 1);
        }
      } while (disabled[selected] == 1);
    }
  }

  public final void paint(Graphics g) {
    int i, len, itemY, firstItem, clip;
    try {
      g.setClip(x, y, width, height);
      if (fancy) {
        g.setColor(0x8D2828);
        g.fillRect(x, y, width, height);
        if (scrollOffset >= 0) {
          // Splits the offset into whole items skipped and a pixel remainder; an offset of 30 with
          // item height 14 gives item 2 and remainder 2. A negative offset skips no items and
          // moves the rows down by that amount outside mode 0.
          firstItem = scrollOffset / itemHeight;
          clip = scrollOffset % itemHeight;
        } else {
          firstItem = 0;
          clip = scrollOffset;
        }
        len = items.length;

        if (mode == 0) {
          // In mode 0 the skipped items keep their unscrolled position, so the remainder is not
          // applied.
          itemY = firstItemY + (itemHeight * firstItem);
        } else {
          itemY = firstItemY - clip;
        }
        if (systemFont != null) g.setFont(systemFont);
        g.setColor(0x601316);
        for (i = firstItem; i < len; i++) {
          if (disabled[i] == 0) {
            if (i == selected && mode == 0) {
              g.setColor(0x601316);
              g.fillRect(x, itemY - 2, width, itemHeight);
              g.setColor(0xFFFFFF);
            } else {
              g.setColor(0xA9A9A8);
            }
          } else {
            g.setColor(0xA9A9A8);
          }
          if (font != null) {
            font.drawString(g, items[i], GameCanvas.canvas.getWidth() >> 1, itemY, Graphics.HCENTER);
          } else {
            g.drawString(items[i], GameCanvas.canvas.getWidth() >> 1, itemY, Graphics.HCENTER | Graphics.TOP);
          }
          itemY += itemHeight;
          // Stops once the next row would start below the bottom edge.
          if (itemY > (y + height)) {
            return;
          }
        }
        return;
      }
      paintScrolled(g, x, y, scrollOffset, 0x7D0509);
      return;
    } catch (Exception e) {
      System.out.println("ScrollMenu:" + e.toString());
    }

  }

  private void setItems(String[] ai, int w, int h) {
    // Forces the next paintScrolled call to redraw the whole buffer.
    lastOffset = 0x7fffffff;
    listWidth = w;
    listHeight = h;
    labels = ai;
    itemCount = (short) ai.length;
    // The shared x array is reallocated only when it is too short for the labels.
    if (itemX == null || itemX.length < ai.length) {
      itemX = new short[itemCount];
    }
    if (this.font != null) {
      for (int i = 0; i < itemCount; i++) {
        // Each label's x centres it within the list width.
        itemX[i] = (short) ((w - this.font.stringWidth(labels[i])) >> 1);
      }
    } else {
      for (int i = 0; i < itemCount; i++) {
        itemX[i] = (short) ((w - this.systemFont.stringWidth(labels[i])) >> 1);
      }
    }
  }

  private static void clearCache() {
    // With itemCount at 0, paintScrolled draws nothing until setItems runs again.
    itemCount = 0;
    if (itemCount != 0) {
      for (int i = 0; i < itemCount; i++) {
        labels[i] = null;
      }
      labels = null;
      backBuffer = null;
      buffer = null;
    }
    buffer = backBuffer = null;
  }

  public final void paintScrolled(Graphics g, int x, int y, int offsetY, int stripeColor) {
    int lastItem, item, firstRow, lastRow, firstItem, rowStart, rowEnd;
    if (itemCount == 0) {
      return;
    }
    // we need to redraw the list over the buffer.
    if (offsetY != lastOffset) {

      if (buffer == null) {

        buffer = Image.createImage(listWidth, listHeight);
        backBuffer = Image.createImage(listWidth, listHeight);
      }

      // The scroll distance decides how many pixel rows must be repainted; the cap at listHeight
      // makes a large jump repaint everything.
      int dy = Math.abs(lastOffset - offsetY);
      // moved too much, beyond buffer.
      dy = Math.min(dy, listHeight);

      // the uncovered pixel rows are at the bottom
      if (offsetY < lastOffset) {
        rowEnd = (-offsetY + listHeight - 1);
        rowStart = rowEnd - dy + 1;
      } else // the uncovered pixel rows are at the top
      {
        rowStart = (-offsetY);
        rowEnd = rowStart + dy - 1;
      }


      if (this.font != null) {
        rowHeight = this.font.height + 3;
      } else {
        rowHeight = systemFont.getHeight() + 3;
      }
      // Maps the uncovered rows to item indices; rows 20 to 33 with a rowHeight of 13 cover items
      // 1 and 2.
      firstRow = rowStart / rowHeight;
      lastRow = rowEnd / rowHeight;
      // Clamp so aren't out of range.
      firstItem = clamp(firstRow, 0, itemCount - 1);
      lastItem = clamp(lastRow, 0, itemCount - 1);

      Graphics ag = backBuffer.getGraphics();
      // Shifts the previous image by the scroll distance so that rows already drawn are reused.
      ag.drawImage(buffer, 0, offsetY - lastOffset, 0);
      lastOffset = offsetY;

      ag.setColor(stripeColor);
      // Blank the uncovered strip before labels are drawn into it.
      ag.fillRect(0, (rowStart + offsetY), listWidth,
              (rowEnd - rowStart + 1));
      // Converts the first item's row back to buffer coordinates.
      rowStart = offsetY + (firstItem * rowHeight); // pixel

      if (this.font != null) {
        for (item = firstItem; item <= lastItem; item++) {
          this.font.drawString(ag,
                  labels[item],
                  itemX[item],
                  rowStart, 0);
          rowStart += rowHeight;
        }
      } else {
        for (item = firstItem; item <= lastItem; item++) {
          ag.drawString(labels[item],
                  itemX[item],
                  rowStart, 0);
          rowStart += rowHeight;
        }
      }
      // swap the buffers
      Image tmp = buffer;
      buffer = backBuffer;
      backBuffer = tmp;
    }
    g.drawImage(buffer, x, y, 0);
  }

  private static int clamp(int val, int min, int max) {

    // Reversed bounds are swapped first, so the result always lies between them.
    if (min > max) {
      int tmp = min;
      min = max;
      max = tmp;
    }
    if (val < min) {
      val = min;
    }
    if (val > max) {
      val = max;
    }
    return val;
  }
}
