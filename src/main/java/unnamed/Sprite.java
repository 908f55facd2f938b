/*
 * Plain data holder for a sprite sheet image, its frame sizes, grid and frame table.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite {  
  public short height;
  public short srcHeight;
  public short srcX;
  public short width;
  public short spacing;
  public Image sheet;
  public short cols;
  public short rows;
  public short[][] frames;
}
