package unnamed;

import static org.junit.Assert.fail;

import app.App;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, in this JVM, and drives it with keys.
 */
final class Game {

  // indexes into GameCanvas.keyCodes
  static final int STAR = 5, UP = 8, DOWN = 9, LEFT = 10, RIGHT = 11, FIRE = 12, SOFT_LEFT = 13,
      SOFT_RIGHT = 14;

  // the menu states seen while the MIDlet started, in order
  static final List<Byte> startStates = new ArrayList<>();

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet and waits for the language list. */
  static void start() {
    // Runs in this JVM, so the tests read App's fields directly.
    Headless.main(new String[] {"--usesystemclassloader", "--quiet", "app.App"});
    await(() -> {
      byte s = App.menu.state;
      // A state is recorded only when it differs from the last one; a state shorter than one 5 ms
      // poll can go unrecorded.
      if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != s) {
        startStates.add(s);
      }
      return s == MenuScreen.STATE_LANG;
    });
  }

  /** Starts the MIDlet, chooses the language in row row of the list and waits for the main menu. */
  static void startInMainMenu(int row) {
    start();
    for (int i = 1; i <= row; i++) {
      // A final copy for the lambda.
      int top = i;
      // The key is held until menuTop reaches i, so each pass moves exactly one row.
      hold(DOWN, () -> App.menu.menuTop == top);
    }
    hold(FIRE, () -> App.menu.state != MenuScreen.STATE_LANG);
    await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU && App.menu.splash != null);
  }

  /** Waits, at most 30 s, for c to hold; an exception counts as not yet. */
  static void await(Condition c) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      try {
        if (c.holds()) {
          return;
        }
      } catch (Exception e) {
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * A tap of the key with index i of keyCodes: pressed and released before the next frame, so the
   * screen is handed the press and does not see the key held.
   */
  static void press(int i) {
    key(GameCanvas.canvas.keyCodes[i]);
  }

  static void key(int code) {
    // The loop takes the key snapshot under the same lock, so it sees both calls or neither: the
    // screen gets the press, and held is already false.
    synchronized (GameCanvas.canvas) {
      GameCanvas.canvas.keyPressed(code);
      GameCanvas.canvas.keyReleased(code);
    }
  }

  /** Holds the key with index i of keyCodes until c holds, then releases it. */
  static void hold(int i, Condition c) {
    // Not under the lock, so frames run while the key is held.
    GameCanvas.canvas.keyPressed(GameCanvas.canvas.keyCodes[i]);
    await(c);
    GameCanvas.canvas.keyReleased(GameCanvas.canvas.keyCodes[i]);
  }

  static BaseScreen screen() throws Exception {
    // Reflection, since the field is private.
    Field f = GameCanvas.class.getDeclaredField("screen");
    f.setAccessible(true);
    return (BaseScreen) f.get(GameCanvas.canvas);
  }

  /** Waits for the board to be the current screen, in the given state. */
  static void awaitBoard(int state) {
    await(() -> screen() == App.game && App.game.state == state);
  }

  /** Waits for the menu screen to be current, on its main menu. */
  static void awaitMainMenu() {
    await(() -> screen() == App.menu && App.menu.state == MenuScreen.STATE_MAIN_MENU);
  }

  /** On the main menu, moves right until entry is selected. */
  static void menuTo(int entry) {
    // The menu skips hidden entries, so one press may move by more than one.
    while (App.menu.selection != entry) {
      int before = App.menu.selection;
      press(RIGHT);
      await(() -> App.menu.selection != before);
    }
  }

  /** From the main menu, starts a new game and waits for its board. */
  static void newGame() {
    awaitMainMenu();
    menuTo(0);
    // Read before the press: with a game started, New game asks first. The confirm starts on No,
    // so down then fire picks Yes.
    boolean asks = App.game.started;
    press(FIRE);
    if (asks) {
      await(() -> App.menu.state == MenuScreen.STATE_CONFIRM2);
      press(DOWN);
      press(FIRE);
    }
    awaitBoard(0);
  }

  /** Moves the board's cursor to (row, col) with the arrow keys. */
  static void moveTo(int row, int col) {
    BoardScreen b = App.game;
    while (b.cursorRow != row || b.cursorCol != col) {
      // Row and column in one int; this holds while boards have fewer than 100 columns.
      int before = b.cursorRow * 100 + b.cursorCol;
      // Down until the row matches, then right, relying on the board's wrap.
      press(b.cursorRow != row ? DOWN : RIGHT);
      await(() -> b.cursorRow * 100 + b.cursorCol != before);
    }
  }

  /** Writes digit d (0 clears) in the cell at (row, col), and waits until it stands there. */
  static void write(int row, int col, int d) {
    moveTo(row, col);
    // The number keys' codes equal their characters, '0' to '9'.
    key('0' + d);
    // abs, since a flagged digit is stored negated.
    await(() -> Math.abs(App.game.marks[row][col]) == d);
  }

  /** Opens the in-game menu (unless it is open), selects entry and chooses it. */
  static void gameMenu(int entry) {
    // State 1 is the open in-game menu, which SOFT_LEFT opens.
    if (App.game.state != 1) {
      press(SOFT_LEFT);
      awaitBoard(1);
    }
    while (App.game.menu.selected != entry) {
      int before = App.game.menu.selected;
      press(DOWN);
      await(() -> App.game.menu.selected != before);
    }
    press(FIRE);
  }
}
