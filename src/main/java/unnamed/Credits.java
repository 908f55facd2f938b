package unnamed;

import app.App;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The credits text scrolls down the board one pixel per update, then the screen returns to the
 * menu.
 */
public final class Credits extends BaseScreen {

  // All the credits text
  public String[] lines;
  // Color for each line
  public int[] lineColors;
  // Credits color pallette
  public int[] palette = {0xffffff, 0xc5c4c2, 0xf3f3f2};
  public BitmapFont font;
  public int scrollY;
  public int lineSpacing;

  public final boolean isScrollable() {
    return true;
  }

  public final void reset() {
  }

  // Loads the credits screen
  public final void load() {
    super.load();

    font = new BitmapFont("/amarilla.fnt"); // Custom font
    // The wrapped file must load and give at least three lines for the prefix below. For example,
    // an elapsed value of 125400 prefixes "125 ".
    lines = App.loadLines("/" + MenuScreen.language + "_end.txt", font,
            App.game.boardWidth, null); 
    // prefix the elapsed seconds to the line 3 lines up from the end
    lines[lines.length - 3] =
            (App.game.elapsed / 1000) + " " + lines[lines.length - 3];
    // Reverse the order of the lines
    String[] tempLines = new String[lines.length];
    // The lines are reversed so index 0 is the bottom line. paint walks upward from scrollY,
    // keeping file order from top to bottom.
    for (int i = 0; i < lines.length; i++) {
      tempLines[i] = lines[lines.length - i - 1];
    }
    
    // Put the lines into an array
    lines = tempLines;
    // Color attribute array
    lineColors = new int[lines.length];
    // The line spacing
    lineSpacing = font.height + 5;
    // Begin from top of the screen
    scrollY = 0;
    // Randomly generate a line's color
    Random r = new Random();
    for (int i = 0; i < lineColors.length; i++) {
      // nextInt() % 3 lies in -2..2, and negating gives an index 0..2; for example, -7 % 3 = -1
      // becomes 1.
      lineColors[i] = r.nextInt() % 3;
      if (lineColors[i] < 0) {
        lineColors[i] = -lineColors[i];
      }
      lineColors[i] = palette[lineColors[i]];
    }
  }

  // Unloads the credits screen
  public final void unload() {
    super.unload();
    // Remove the array
    for (int i = 0; i < lines.length; i++) {
      lines[i] = null;
    }
    lines = null;
    System.gc();
  }
 
  // Scrolls the credits by one pixel
  public final void update() {
    scrollY++;
  }

  public final void paint(Graphics g) {
    int l = scrollY,
            i = 0;
    // Clear the screen
    g.setColor(0x000000);
    g.fillRect(App.game.boardLeft, App.game.boardTop, App.game.boardWidth,
            App.game.boardHeight);
    g
            .setClip(App.game.boardLeft, App.game.boardTop, App.game.boardWidth,
            App.game.boardHeight);
    // Paint the lines from the scroll position upwards
    while (i < lines.length && l > -lineSpacing) {
      // Don't draw lines that are not seen on the screen
      if (l > GameCanvas.canvas.getHeight()) {
        l -= lineSpacing;
        i++;
        continue;
      }
      // Set the color of the line
      g.setColor(lineColors[i]);
      // Draw a string at computed coordinates
      font.drawString(g, lines[i], GameCanvas.canvas.getWidth() >> 1,
              l + App.game.boardTop, Graphics.HCENTER);
      // Layout each line
      l -= lineSpacing;
      i++;
    }
    // If the last of the lines have come and gone, go back to the menu
    if (l > App.game.boardHeight) {
      GameCanvas.canvas.setScreen(App.menu);
    }
  }

  // Handles a key press
  public final void keyPressed(int keyCode) {
    if (keyCode == GameCanvas.canvas.keyCodes[13]
        || keyCode == GameCanvas.canvas.keyCodes[14]
        || keyCode == GameCanvas.canvas.keyCodes[12]
        || keyCode == GameCanvas.canvas.keyCodes[4]) {
      // Skip keys work only after scrollY passes half the canvas height, for example 160 on a
      // 320-pixel canvas.
      if (scrollY > GameCanvas.canvas.getHeight() >> 1) {
        App.game.changeState(BoardScreen.STATE_OPENSOLUTION);
      }
    }
  }

  public final void setMuted(boolean enabled) {
    // enabled means sound on, so muted gets its negation.
    GameCanvas.canvas.soundMode = 0;
    GameCanvas.canvas.muted = !enabled;
  }
}
