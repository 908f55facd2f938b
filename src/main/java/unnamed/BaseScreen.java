package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs: it is shown and loaded by setScreen, handed the key presses and
 * updated and painted once a frame. The bodies here do nothing.
 */
public abstract class BaseScreen {

  // Loads what the screen shows
  public void load() {
  }

  // Frees what load made
  public void unload() {
  }

  public boolean onShow() {
    return true;
  }

  /**
   * Called by setScreen before unload, when another screen is made current in its place.
   */
  public void onHide() {
  }

  public void keyPressed(int code) {
  }

  // Called when the game is paused by the platform
  public void setSuspended(boolean suspended) {
  }

  /**
   * Called once a frame, after that frame's key presses have been handed to keyPressed.
   */
  public void update() {
  }

  public void paint(Graphics g) {
  }
}
