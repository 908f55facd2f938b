/*
 * Draws text from a single glyph-sheet image using per-character metrics loaded from a font
 * resource. The constructor fills a six-byte record per glyph and a 256-entry table that maps a
 * character's low byte to its record offset. charWidth, stringWidth and drawString all read
 * metrics through that table. Five marker characters add no width; their glyph is drawn over the
 * next character instead.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  public Image image;
  /**
   * Six bytes per glyph, as drawString reads them: source x and y in the sheet, glyph width, glyph
   * height, vertical offset from the draw y, and horizontal advance.
   */
  public byte geometry[];
  /**
   * Codes that the resource does not list stay 0, so they share the first glyph's record.
   */
  public short char_index[];
  // glyph offsets of the marker characters whose glyph is drawn over the following character
  public int acuteIdx;
  public int diaeresisIdx;
  public int graveIdx;
  public int circumflexIdx;
  public int tildeIdx;
  public int height;

  public BitmapFont(String path) {
    int charCount, i, len, geo;
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
      dis.readByte();
      len = dis.readInt();
      byte buf[] = new byte[len];
      GameCanvas.readFully(dis, buf, 0, len);
      image = Image.createImage(buf, 0, len);
      // The stored count is one less than the number of glyphs, so a byte of 255 means 256 glyphs.
      charCount = (dis.readByte() & 255) + 1;
      geometry = new byte[charCount * 6];
      char_index = new short[256];
      height = 0;
      i = 0;
      while (i < charCount) {
        geo = i * 6;
        len = dis.readByte() & 255;
        geometry[geo + 0] = dis.readByte();
        geometry[geo + 1] = dis.readByte();
        geometry[geo + 2] = dis.readByte();
        geometry[geo + 3] = dis.readByte();
        if (geometry[geo + 3] > height)
          height = geometry[geo + 3];
        geometry[geo + 4] = dis.readByte();
        geometry[geo + 5] = dis.readByte();
        char_index[len] = (short) geo;
        i++;
      }
      dis.close();
      acuteIdx = char_index['\u00b4'];
      diaeresisIdx = char_index[168];
      graveIdx = char_index['`'];
      circumflexIdx = char_index['^'];
      tildeIdx = char_index['~'];
    } catch (Exception e) {
    }
  }

  public final int charWidth(char c) {
    return geometry[char_index[c & 255] + 5];
  }

  public final int stringWidth(String str) {
    int i, id, w, len;
    w = 0;
    i = 0;
    for (len = str.length(); len != 0; --len) {
      // marker characters draw nothing of their own, so they add no width
      if ((id = char_index[str.charAt(i) & 255]) == acuteIdx || id == diaeresisIdx
          || id == graveIdx || id == circumflexIdx || id == tildeIdx) {
        i++;
        continue;
      }
      // The last character counts its visible width instead of its advance, so trailing spacing is
      // left out; a glyph with advance 7 followed by a final glyph 5 wide gives 12.
      w += len > 1 ? geometry[id + 5] : geometry[id + 2];
      i++;
    }
    return w;
  }

  public final void drawString(Graphics g, String s, int x, int y, int anchor) {
    int w, w_sizeclip, h_sizeclip;
    int x_clip, y_clip;
    int i, len, pasted, wid_pasted;
    pasted = 0;
    w = 0;
    int j = 0;
    if ((anchor & 15) != 0) {
      j = stringWidth(s);
      j >>= 1;
    }
    // The low anchor nibble times half the width moves x left; with HCENTER (1) and a width of 40,
    // x moves left by 20.
    x -= j * (anchor & 15);
    w = 0;
    if ((anchor & 240) != 0)
      w = height >> 1;
    // The high nibble times half the font height moves y up in the same way.
    y -= w * (anchor >> 4 & 15);
    x_clip = g.getClipX();
    y_clip = g.getClipY();
    w_sizeclip = g.getClipWidth();
    h_sizeclip = g.getClipHeight();
    i = 0;
    for (len = s.length(); len != 0; --len) {
      char c;
      // marker characters select the glyph drawn over the next character
      switch (c = s.charAt(i)) {
        case 168:
          pasted = diaeresisIdx;
          break;
        case 96:
          pasted = graveIdx;
          break;
        case 94:
          pasted = circumflexIdx;
          break;
        case 126:
          pasted = tildeIdx;
          break;
        case 180:
          pasted = acuteIdx;
          break;
        default:
          // Only the low byte counts, as in charWidth.
          short id2 = char_index[c & 255];
          // Restore the caller's clip and narrow it to the glyph's box at the destination, then
          // draw the whole sheet offset so that only this glyph shows.
          g.setClip(x_clip, y_clip, w_sizeclip, h_sizeclip);
          g.clipRect(x, y + geometry[id2 + 4], geometry[id2 + 2], geometry[id2 + 3]);
          g.drawImage(image, x - geometry[id2 + 0], y + geometry[id2 + 4] - geometry[id2 + 1], 0);
          if (pasted != 0) {
            // The overlay lines up with the right edge of the base character's advance, and it is
            // cleared so it is drawn only once.
            wid_pasted = x + geometry[id2 + 5] - geometry[pasted + 5];
            w = y + geometry[pasted + 4];
            g.setClip(x_clip, y_clip, w_sizeclip, h_sizeclip);
            g.clipRect(wid_pasted, w, geometry[pasted + 2], geometry[pasted + 3]);
            g.drawImage(image, wid_pasted - geometry[pasted + 0], w - geometry[pasted + 1], 0);
            pasted = 0;
          }
          x += geometry[id2 + 5];
          break;
      }
      i++;
    }
    g.setClip(x_clip, y_clip, w_sizeclip, h_sizeclip);
  }
}
