package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that runs the game: a loop thread updates and paints the current screen
 * every frameDelay ms and hands it the key presses. It also holds the helpers the screens share
 * for images, records and music.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Set once by create; the screens and the tests reach the canvas only through this field.
   */
  public static GameCanvas canvas;

  // Key codes by the index the screens use: 0-5 keys 2, 8, 4, 6, 5 and *, 6-7 unused, 8-12 up,
  // down, left, right and fire, 13-14 the left and right soft keys.
  public int[] keyCodes;
  public long frameDelay;
  // the loop updates and paints only while running
  public boolean running;
  // 0 while a screen is loading: set again when setScreen has finished, or when the frame in
  // which the screen set it to 0 has run
  public int loadState;
  public int soundMode;
  public boolean muted;
  // the screen that was current when the game was suspended
  public BaseScreen savedScreen;

  private BaseScreen screen;
  // null once the game has finished, which ends the loop
  private MIDlet midlet;
  // key presses that arrived since the last frame, not yet handed to the screen
  private int[] pending = new int[16];
  private int pendingCount;
  // by key index: held now, and pressed since the last loading frame
  private boolean[] held = new boolean[15];

  private GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    keyCodes = new int[] {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, KEY_STAR, 0, 0,
        getKeyCode(UP), getKeyCode(DOWN), getKeyCode(LEFT), getKeyCode(RIGHT), getKeyCode(FIRE),
        -6, -7};
  }

  /**
   * Makes the canvas, shows it on the MIDlet's display and starts its loop.
   */
  public static void create(MIDlet midlet) {
    canvas = new GameCanvas(midlet);
    Display.getDisplay(midlet).setCurrent(canvas);
    // The loop thread starts only after the canvas is current on the display.
    new Thread(canvas).start();
  }

  public void run() {
    // Same length as pending, so any pendingCount fits. Keys are handed to the screen outside the
    // lock, so key events are not held up while the screen handles them.
    int[] codes = new int[pending.length];
    int count;
    // Only finishSplash ends the loop. While running is false the thread keeps sleeping a frame at
    // a time.
    while (midlet != null) {
      long start = System.currentTimeMillis();
      if (running && screen != null) {
        synchronized (this) {
          count = pendingCount;
          System.arraycopy(pending, 0, codes, 0, count);
          pendingCount = 0;
        }
        for (int i = 0; i < count; i++) {
          screen.keyPressed(codes[i]);
        }
        screen.update();
        // Checked after update, since the screen sets loadState to 0 in keyPressed or update.
        if (loadState == 0) {
          // a loading frame: the keys held now are not seen until they are pressed again
          synchronized (this) {
            // Under the lock, so a keyPressed or keyReleased running now writes either before the
            // reset or into the new array.
            held = new boolean[held.length];
          }
          loadState = 1;
        }
        repaint();
        serviceRepaints();
      }
      try {
        // Sleeps the rest of the frame, and at least 1 ms even when the frame overran. With
        // frameDelay 50, a 30 ms frame sleeps 20 ms and a 70 ms frame sleeps 1 ms.
        Thread.sleep(Math.max(1, frameDelay - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    if (screen != null) {
      screen.paint(g);
    }
  }

  /**
   * The current screen is hidden and unloaded; s is shown, loaded and made current, and the loop
   * runs again.
   */
  public final void setScreen(BaseScreen s) {
    // The old screen is hidden and unloaded before the new one is shown and loaded.
    if (screen != null) {
      screen.onHide();
      screen.unload();
    }
    s.onShow();
    s.load();
    screen = s;
    // Ends any loading state, so the first frame of s sees the keys held now.
    loadState = 1;
    running = true;
  }

  /**
   * Suspends the current screen; App.startApp shows savedScreen again on resume.
   */
  public void hideNotify() {
    if (screen != null) {
      savedScreen = screen;
      screen.setSuspended(true);
    }
  }

  protected synchronized void keyPressed(int code) {
    // Presses beyond 16 in one frame are dropped.
    if (pendingCount < pending.length) {
      pending[pendingCount++] = code;
    }
    // Every index with this code is set, not only the first.
    for (int i = 0; i < keyCodes.length; i++) {
      if (keyCodes[i] == code) {
        held[i] = true;
      }
    }
  }

  protected synchronized void keyReleased(int code) {
    for (int i = 0; i < keyCodes.length; i++) {
      if (keyCodes[i] == code) {
        held[i] = false;
      }
    }
  }

  // Whether the key keyCodes[i] is held now and was pressed since the last loading frame
  public final boolean isKeyDown(int i) {
    // False during a loading frame even while the key is down.
    return held[i] && loadState != 0;
  }

  /**
   * Ends the game after the closing splash: the loop stops and, with destroy, the MIDlet too.
   */
  public final void finishSplash(boolean destroy) {
    // Kept because midlet is cleared before notifyDestroyed is called.
    MIDlet m = midlet;
    running = false;
    midlet = null;
    if (destroy) {
      m.notifyDestroyed();
    }
  }

  // A realized player for the resource, or null when none can be made
  public final Player createMidi(String path, String type) {
    try {
      Player p = Manager.createPlayer(getClass().getResourceAsStream(path), type);
      p.realize();
      return p;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Any failure is ignored, including a null player.
   */
  public final void playMidi(Object player, int loops) {
    try {
      ((Player) player).setLoopCount(loops);
      ((Player) player).start();
    } catch (Exception e) {
    }
  }

  public final void stopMidi(Object player) {
    try {
      ((Player) player).stop();
    } catch (Exception e) {
    }
  }

  /**
   * Unlike playMidi and stopMidi, an exception here reaches the caller.
   */
  public final void closeMidi(Object player) {
    ((Player) player).close();
  }

  // The image, or null when it cannot be loaded
  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * read may return fewer bytes than asked, so it is repeated; the stream ending first throws
   * EOFException.
   */
  public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(buf, off, len);
      if (n < 0) {
        throw new EOFException();
      }
      off += n;
      len -= n;
    }
  }

  // big-endian
  public static void putInt(int v, byte[] buf, int off) {
    // putInt(0x01020304) stores the bytes 01 02 03 04.
    buf[off] = (byte) (v >> 24);
    buf[off + 1] = (byte) (v >> 16);
    buf[off + 2] = (byte) (v >> 8);
    buf[off + 3] = (byte) v;
  }

  public static int getInt(byte[] buf, int off) {
    // The top byte is not masked, since its sign ends up in bit 31; the others are masked against
    // sign extension. The bytes FF FF FF FE give -2.
    return (buf[off] << 24) | ((buf[off + 1] & 255) << 16) | ((buf[off + 2] & 255) << 8)
        | (buf[off + 3] & 255);
  }

  /**
   * Replaces the record store name with one record for each row.
   */
  public static void saveRecord(String name, byte[][] rows) {
    try {
      // Deleted first so records from an earlier, longer save do not remain; a missing store is
      // ignored.
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      for (int i = 0; i < rows.length; i++) {
        rs.addRecord(rows[i], 0, rows[i].length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // The rows of the record store name, or null when there is none
  public static byte[][] loadRecord(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      // Reads the record ids 1 to n, as saveRecord adds them to a new store in row order.
      byte[][] rows = new byte[rs.getNumRecords()][];
      for (int i = 0; i < rows.length; i++) {
        rows[i] = rs.getRecord(i + 1);
      }
      rs.closeRecordStore();
      return rows;
    } catch (Exception e) {
      return null;
    }
  }
}
