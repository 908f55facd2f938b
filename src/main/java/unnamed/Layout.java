package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Layout constants of the menu screen, in pixels for a 176x220 canvas.
 */
public final class Layout {

  // style of the system font the menu asks for
  public static final int fontStyle = Font.STYLE_BOLD;
  // how far the roller's paper opens above and below rollerTop at first
  public static final int gap = 8;
  // inset of the paper from the sides of the roller image
  public static final int margin = 8;
  // the top the paper rises to on a text page, and the top of its text
  public static final int edge = 24;
  // pixels per frame that the paper rises and the text scrolls
  public static final int scrollStep = 4;
}
