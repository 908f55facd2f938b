package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. The .s file is read with DataInputStream:
 * a short, the frame count; an int, the length of the PNG image, then its bytes; then for each
 * frame six shorts: its x and y in the image, its width and height, and the offset (x, then y)
 * from the point it is drawn at to its top left corner.
 */
public final class SpriteSheet {

  public Sprite[] regions;
  private Image image;
  // per frame: x and y in the image, then the x and y offset from the point it is drawn at
  private short[] placement;

  public final SpriteSheet load(String path) throws IOException {
    InputStream is = getClass().getResourceAsStream(path);
    if (is == null) {
      throw new IOException(path);
    }
    DataInputStream dis = new DataInputStream(is);
    try {
      int count = dis.readShort();
      int len = dis.readInt();
      // The whole PNG is read into memory, because createImage is given a byte array.
      byte buf[] = new byte[len];
      GameCanvas.readFully(dis, buf, 0, len);
      image = Image.createImage(buf, 0, len);
      regions = new Sprite[count];
      // Four shorts per frame: frame i keeps x and y at 4i and 4i+1, and its offset at 4i+2 and
      // 4i+3. Frame 2 uses 8 to 11.
      placement = new short[count * 4];
      for (int i = 0; i < count; i++) {
        regions[i] = new Sprite();
        placement[i * 4] = dis.readShort();
        placement[i * 4 + 1] = dis.readShort();
        // Width and height come between position and offset, as in the file.
        regions[i].width = dis.readShort();
        regions[i].height = dis.readShort();
        placement[i * 4 + 2] = dis.readShort();
        placement[i * 4 + 3] = dis.readShort();
      }
    } finally {
      // Closes the resource stream too, also when reading fails.
      dis.close();
    }
    return this;
  }

  /**
   * Draws one frame with its offset from (x, y), clipped to its size; the clip is restored after.
   * Every caller passes anchor 0, the frame's own offset places it.
   */
  public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    x += placement[frame * 4 + 2];
    y += placement[frame * 4 + 3];
    // clipRect intersects with the caller's clip, so a frame never draws outside it.
    g.clipRect(x, y, regions[frame].width, regions[frame].height);
    // The image is shifted so the frame's corner lands at (x, y). A frame at (32, 16) drawn at
    // (10, 20) puts the image at (-22, 4).
    g.drawImage(image, x - placement[frame * 4], y - placement[frame * 4 + 1], Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public final void release() {
    // After release, drawFrame throws until load is called again.
    image = null;
    regions = null;
    placement = null;
  }
}
