/*
 * Runs in name order in English, with each test taking up the board and screens the previous one
 * left. assertBoardKeepsTheRules, runSum, runLength and digitSets recompute the clues, run lengths
 * and digit sets from cellData and solution. The tests compare those with what BoardScreen builds
 * and shows for new boards, play, the periodic check, the clue list, the in-game menu, pause and
 * completion.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import app.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A game: its board, the play, the clue list, the in-game menu, pause and completion.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  @BeforeClass
  public static void startInEnglish() {
    startInMainMenu(0);
  }

  /** Row 0 and column 0 are walls, every clue is its run's sum and no digit repeats in a run. */
  static void assertBoardKeepsTheRules(BoardScreen b) {
    // cellData 0 is an open cell holding a solution digit 1-9. A nonzero cell is a wall: -1 when
    // no run follows it, otherwise the low byte is the across clue and the next byte the down
    // clue. For example, 9 << 8 = 2304 means down 9 and across 0.
    for (int i = 0; i < b.rows; i++) {
      for (int j = 0; j < b.cols; j++) {
        short cell = b.cellData[i][j];
        if (i == 0 || j == 0) {
          assertTrue(cell != 0);
        }
        if (cell == 0) {
          assertTrue(b.solution[i][j] >= 1 && b.solution[i][j] <= 9);
          continue;
        }
        int across = runSum(b, i, j, 0, 1), down = runSum(b, i, j, 1, 0);
        if (across == 0 && down == 0) {
          assertEquals(-1, cell);
        } else {
          assertEquals(across, cell & 0xff);
          assertEquals(down, (cell >> 8) & 0xff);
        }
      }
    }
  }

  /** The sum of the run after the cell (i, j) in direction (di, dj), asserting distinct digits. */
  static int runSum(BoardScreen b, int i, int j, int di, int dj) {
    int sum = 0, used = 0;
    // Starts on the cell after (i, j) and walks in direction (di, dj) until it reaches a wall or
    // the edge. The used bitmask catches a repeated digit, e.g. 4 and 4 both set bit 4.
    for (i += di, j += dj; i < b.rows && j < b.cols && b.cellData[i][j] == 0; i += di, j += dj) {
      assertEquals(0, used & (1 << b.solution[i][j]));
      used |= 1 << b.solution[i][j];
      sum += b.solution[i][j];
    }
    return sum;
  }

  static int runLength(BoardScreen b, int i, int j, int di, int dj) {
    int n = 0;
    // Steps back to the first open cell of the run, so any cell of a run gives the whole run's
    // length.
    while (i - di >= 0 && j - dj >= 0 && b.cellData[i - di][j - dj] == 0) {
      i -= di;
      j -= dj;
    }
    for (; i < b.rows && j < b.cols && b.cellData[i][j] == 0; i += di, j += dj) {
      n++;
    }
    return n;
  }

  /** Every set of n distinct digits adding up to sum, in increasing order, as "a+b+c". */
  static void digitSets(List<String> out, int n, int sum) {
    // a run of one cell lists none
    if (n > 1) {
      digitSets(out, n, sum, 1, "");
    }
  }

  /**
   * Picks digits in increasing order, each after from, so 2+2 and 3+1 never appear; for n = 2 and
   * sum 4 only "1+3" results. substring(1) drops the leading "+".
   */
  static void digitSets(List<String> out, int n, int sum, int from, String prefix) {
    if (n == 0) {
      if (sum == 0) {
        out.add(prefix.substring(1));
      }
      return;
    }
    for (int d = from; d <= 9 && d <= sum; d++) {
      digitSets(out, n - 1, sum - d, d + 1, prefix + "+" + d);
    }
  }

  static int[] firstOpenCell() {
    for (int i = 0; i < App.game.rows; i++) {
      for (int j = 0; j < App.game.cols; j++) {
        // The scan is row-major and cells of one run share a length, so the first match is the
        // first cell of an across run of two or more. That lets the tests also use (r, c+1).
        if (App.game.cellData[i][j] == 0 && runLength(App.game, i, j, 0, 1) > 1) {
          return new int[] {i, j};
        }
      }
    }
    throw new AssertionError("no open cell");
  }

  /** Waits until the board has been checked at least once more. */
  static void awaitCheck() {
    // last is updated on each poll, so any rise of tickCounter between two polls ends the wait.
    int[] last = {App.game.tickCounter};
    await(() -> {
      int now = App.game.tickCounter, before = last[0];
      last[0] = now;
      return now > before;
    });
  }

  @Test
  public void a_newGameMakesABoardOfTheChosenSizeAndDifficulty() {
    menuTo(3);
    // Two fires take the size from 0 to 2 and one takes the difficulty to 1; size 2 gives 10 rows
    // of 8 columns.
    press(FIRE);
    press(FIRE);
    await(() -> App.game.level == 2);
    menuTo(4);
    press(FIRE);
    await(() -> App.game.variant == 1);
    newGame();
    assertTrue(App.game.started);
    assertEquals(10, App.game.cellData.length);
    assertEquals(8, App.game.cellData[0].length);
    // prevLevel and prevVariant hold the settings the board was made with.
    assertEquals(2, App.game.prevLevel);
    assertEquals(1, App.game.prevVariant);
    assertBoardKeepsTheRules(App.game);
  }

  @Test
  public void b_boardsOfEverySizeAndDifficultyKeepTheRules() {
    for (byte level = 0; level < 5; level++) {
      for (byte variant = 0; variant < 3; variant++) {
        press(SOFT_LEFT);
        awaitBoard(1);
        // The settings are changed while the in-game menu is open, then New game (3) makes a board
        // with them. The wait for a new cellData array ensures the board checked is the new one.
        App.game.level = level;
        App.game.variant = variant;
        short[][] before = App.game.cellData;
        gameMenu(3);
        await(() -> App.game.cellData != before && App.game.state == 0);
        // levelSizes[level] holds columns first, then rows.
        assertEquals(App.game.levelSizes[level][1], App.game.cellData.length);
        assertEquals(App.game.levelSizes[level][0], App.game.cellData[0].length);
        assertBoardKeepsTheRules(App.game);
      }
    }
  }

  @Test
  public void c_playMovesWrapsWritesClearsAndPencils() {
    BoardScreen b = App.game;
    moveTo(0, 0);
    // LEFT from column 0 wraps to the last column and UP from row 0 wraps to the last row; DOWN
    // from there wraps back to 0.
    press(LEFT);
    await(() -> b.cursorCol == b.cols - 1);
    press(RIGHT);
    press(UP);
    await(() -> b.cursorCol == 0 && b.cursorRow == b.rows - 1);
    press(DOWN);
    await(() -> b.cursorRow == 0);

    int[] cell = firstOpenCell();
    int r = cell[0], c = cell[1];
    write(r, c, 5);
    write(r, c, 0);
    // SOFT_RIGHT turns pencil mode on (bit 0), '3' toggles bit 3 on and off, and SOFT_RIGHT again
    // clears the marks.
    press(SOFT_RIGHT);
    await(() -> (b.pencilMarks[r][c] & 1) == 1);
    key('3');
    await(() -> b.pencilMarks[r][c] == (1 | 1 << 3));
    key('3');
    press(SOFT_RIGHT);
    await(() -> b.pencilMarks[r][c] == 0);
    assertEquals(0, b.marks[r][c]);

    // the same digit twice in a run is flagged by the periodic check
    write(r, c, 4);
    write(r, c + 1, 4);
    // The repeated 4 shows up as negative marks in both cells; clearing one restores the other.
    await(() -> b.marks[r][c] == -4 && b.marks[r][c + 1] == -4);
    write(r, c + 1, 0);
    await(() -> b.marks[r][c] == 4);
    write(r, c, 0);
  }

  @Test
  public void d_periodicCheckFlagsRunsAgainstTheirClues() {
    BoardScreen b = App.game;
    // a 3x3 block of open cells at rows and columns 1-3, every run summing to 9
    byte[][] digits = {{2, 3, 4}, {4, 2, 3}, {3, 4, 2}};
    // The board is rebuilt from the main menu, where it is not current, and Continue then takes it
    // up again.
    gameMenu(1);
    awaitMainMenu();
    for (int i = 0; i < b.rows; i++) {
      for (int j = 0; j < b.cols; j++) {
        boolean open = i >= 1 && i <= 3 && j >= 1 && j <= 3;
        b.cellData[i][j] = (short) (open ? 0 : -1);
        b.solution[i][j] = open ? digits[i - 1][j - 1] : 0;
        b.marks[i][j] = 0;
        b.pencilMarks[i][j] = 0;
      }
    }
    for (int k = 1; k <= 3; k++) {
      // Each column of the block gets a down clue of 9 and each row an across clue of 9.
      b.cellData[0][k] = 9 << 8;
      b.cellData[k][0] = 9;
    }
    // Continue
    press(FIRE);
    awaitBoard(0);

    // The fourth value is 1 when the row's nonzero digits must be flagged, i.e. negative. A row
    // adding up to 11 over its clue of 9 is flagged even with a blank cell; a full row of 6 is
    // flagged; 1+0+2 is not.
    int[][] cases = {
        {1, 0, 2, 0}, // under the clue with a cell blank: not flagged
        {1, 0, 1, 1}, // a repeated digit
        {5, 0, 6, 1}, // over the clue with a cell blank
        {1, 2, 3, 1}, // the run full and under its clue
        {2, 3, 4, 0}, // the run full and right
    };
    for (int[] t : cases) {
      for (int k = 0; k < 3; k++) {
        write(1, k + 1, t[k]);
      }
      awaitCheck();
      for (int k = 0; k < 3; k++) {
        assertEquals(t[3] == 1 && t[k] != 0 ? -t[k] : t[k], b.marks[1][k + 1]);
      }
    }
    // a column over its clue flags its own digits, not the others of the right row it crosses
    write(2, 1, 8);
    awaitCheck();
    assertArrayEquals(new byte[] {-2, 3, 4}, new byte[] {b.marks[1][1], b.marks[1][2], b.marks[1][3]});
    assertEquals(-8, b.marks[2][1]);
    for (int i = 2; i <= 3; i++) {
      for (int j = 1; j <= 3; j++) {
        // The last cell is left blank so the check finds the board right but unfinished, with
        // state still 0; writing it completes the game and the credits follow.
        if (i < 3 || j < 3) {
          write(i, j, digits[i - 1][j - 1]);
        }
      }
    }
    awaitCheck();
    assertEquals(0, b.state);
    write(3, 3, 2);
    await(() -> screen() == App.credits);
    awaitMainMenu();
    assertFalse(b.started);
    // the game was continued: the main menu no longer stands on the hidden Continue
    assertEquals(0, App.menu.selection);
  }

  @Test
  public void e_clueListShowsTheDigitSetsOfBothRuns() {
    BoardScreen b = App.game;
    newGame();
    // A STAR press here must leave the board in state 0 before the cursor moves right.
    press(STAR);
    press(RIGHT);
    await(() -> b.cursorCol == 1);
    assertEquals(0, b.state);
    for (int i = 1; i < b.rows; i++) {
      for (int j = 1; j < b.cols; j++) {
        // Only the first cell of an across run is visited, so the clue comes from runSum starting
        // at the wall before it.
        if (b.cellData[i][j] != 0 || b.cellData[i][j - 1] == 0) {
          continue;
        }
        List<String> expected = new ArrayList<>();
        expected.add("Across");
        digitSets(expected, runLength(b, i, j, 0, 1), runSum(b, i, j - 1, 0, 1));
        expected.add("\n");
        expected.add("Down");
        int top = i;
        // Walks up to the first cell of the down run, whose wall above holds the down clue.
        while (b.cellData[top - 1][j] == 0) {
          top--;
        }
        digitSets(expected, runLength(b, i, j, 1, 0), runSum(b, top - 1, j, 1, 0));
        moveTo(i, j);
        press(STAR);
        awaitBoard(11);
        assertEquals(expected, new ArrayList<Object>(b.textLines));
        // textScrollMin is negative when the list is longer than its room; holding DOWN scrolls to
        // the end.
        if (b.textScrollMin < 0) {
          hold(DOWN, () -> b.textScroll == b.textScrollMin);
        }
        press(FIRE);
        awaitBoard(0);
      }
    }
  }

  @Test
  public void f_inGameMenuContinuesLeavesRestartsRenewsSolvesAndHelps() throws Exception {
    BoardScreen b = App.game;
    int[] cell = firstOpenCell();
    write(cell[0], cell[1], 9);
    press(SOFT_LEFT);
    awaitBoard(1);
    assertArrayEquals(new String[] {"Continue", "Main menu", "Restart", "New game", "Solve", "Help"},
        b.menu.items);
    // the items are painted, the selected one on its bar
    Image shot = Image.createImage(GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
    b.menu.paint(shot.getGraphics());
    int[] pixel = new int[1];
    // A pixel just above the first item, inside the selected item's bar, must have the bar's
    // colour.
    shot.getRGB(pixel, 0, 1, b.boardLeft + 1, b.menu.firstItemY - 1, 1, 1);
    assertEquals(0x601316, pixel[0] & 0xffffff);
    // with no bitmap font the items are painted in the system font, the selected one in white
    ScrollMenu plain = new ScrollMenu(b.submenuItems, 0, 0, b.boardLeft, b.boardTop, (byte) 0, null, true);
    plain.paint(shot.getGraphics());
    int[] bar = new int[plain.width * plain.itemHeight];
    shot.getRGB(bar, 0, plain.width, plain.x, plain.firstItemY - 2, plain.width, plain.itemHeight);
    assertTrue(Arrays.stream(bar).anyMatch(p -> (p & 0xffffff) == 0xffffff));
    press(SOFT_RIGHT);
    awaitBoard(0);
    assertEquals(cell[0], b.cursorRow);
    assertEquals(cell[1], b.cursorCol);

    short[][] board = b.cellData;
    gameMenu(1);
    awaitMainMenu();
    // Main menu marks the game as left and selects Continue. SOFT_RIGHT on the main menu returns
    // to the board, and Continue keeps the same board array and the 9 written in it.
    assertTrue(b.exitRequested);
    assertEquals("Continue", App.menu.texts[App.menu.selection]);
    press(SOFT_RIGHT);
    awaitBoard(0);
    gameMenu(1);
    awaitMainMenu();
    press(FIRE);
    awaitBoard(0);
    assertSame(board, b.cellData);
    assertEquals(9, Math.abs(b.marks[cell[0]][cell[1]]));

    // Restart (2) clears the written digits; New game (3) replaces cellData.
    gameMenu(2);
    await(() -> b.marks[cell[0]][cell[1]] == 0);
    gameMenu(3);
    await(() -> b.cellData != board && b.state == 0);

    int[] right = firstOpenCell();
    write(right[0], right[1], b.solution[right[0]][right[1]]);
    // One digit written right and one wrong (solution % 9 + 1), then Solve (4) shows the solution
    // in state 6.
    write(right[0], right[1] + 1, b.solution[right[0]][right[1] + 1] % 9 + 1);
    gameMenu(4);
    awaitBoard(6);
    assertTrue(b.showingSolution);
    for (int i = 1; i < b.rows; i++) {
      for (int j = 1; j < b.cols; j++) {
        if (b.cellData[i][j] == 0) {
          // only a digit the player wrote right is not flagged
          int sign = i == right[0] && j == right[1] ? 1 : -1;
          assertEquals(sign * b.solution[i][j], b.marks[i][j]);
        }
      }
    }
    // from the solution, Restart and Solve are disabled and skipped; the selection wraps
    press(SOFT_LEFT);
    awaitBoard(1);
    int[] seen = new int[5];
    for (int k = 0; k < 5; k++) {
      int before = b.menu.selected;
      press(DOWN);
      await(() -> b.menu.selected != before);
      seen[k] = b.menu.selected;
    }
    // Going down from Continue passes 1, 3 and 5, skips 2 and 4, and wraps to 0.
    assertArrayEquals(new int[] {1, 3, 5, 0, 1}, seen);
    // Two UP presses from 1 pass 0 and wrap back to 5, Help.
    press(UP);
    press(UP);
    await(() -> b.menu.selected == 5);

    press(FIRE);
    await(() -> screen() == App.menu && App.menu.state == MenuScreen.STATE_TEXT);
    assertEquals("Fill the white cells with", App.menu.lines[0]);
    press(SOFT_RIGHT);
    awaitBoard(6);
    // a new game from the solution view is a game in progress, which exit saves
    gameMenu(3);
    await(() -> b.state == 0 && !b.showingSolution);
    assertTrue(b.started);
  }

  @Test
  public void g_changingBoardOrDifficultyDuringAGameAsksAndNoRestoresBoth() {
    gameMenu(1);
    newGame();
    gameMenu(1);
    awaitMainMenu();
    byte level = App.game.level, variant = App.game.variant;
    // No is chosen with fire on the highlighted No, then with back
    int[] no = {FIRE, SOFT_RIGHT};
    for (int k = 0; k < 2; k++) {
      menuTo(3 + k);
      press(FIRE);
      await(() -> App.menu.state == MenuScreen.STATE_CONFIRM2);
      // The changed setting is already in place while the prompt asks; No must put both settings
      // back.
      assertTrue(App.game.level != level || App.game.variant != variant);
      press(no[k]);
      await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU);
      assertEquals(level, App.game.level);
      assertEquals(variant, App.game.variant);
    }
    // Continue (1) returns to the game still in progress.
    menuTo(1);
    press(FIRE);
    awaitBoard(0);
  }

  @Test
  public void h_pausedGameShowsThePausedScreenAndItsClockStops() throws Exception {
    BoardScreen b = App.game;
    // pauseApp stops the loop and puts the board in state 15. After a paused second and startApp,
    // FIRE resumes play, and elapsed must grow by less than 1000, so the paused time is not
    // counted.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(15, b.state);
    assertFalse(GameCanvas.canvas.running);
    int elapsed = b.elapsed;
    long pausedAt = System.currentTimeMillis();
    await(() -> System.currentTimeMillis() > pausedAt + 1000);
    MIDletBridge.getMIDletAccess().startApp();
    assertTrue(GameCanvas.canvas.running);
    assertSame(b, screen());
    assertEquals(15, b.state);
    press(FIRE);
    awaitBoard(0);
    await(() -> b.elapsed > elapsed);
    assertTrue(b.elapsed < elapsed + 1000);
    await(() -> App.menu.music != null);

    gameMenu(1);
    awaitMainMenu();
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    // Pausing on the main menu brings up the menu's paused state; FIRE returns to the main menu
    // with music.
    await(() -> App.menu.state == MenuScreen.STATE_PAUSED);
    press(FIRE);
    await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU && App.menu.music != null);
  }

  @Test
  public void i_solvedBoardRecordsItsTimeAndShowsTheEndText() throws Exception {
    BoardScreen b = App.game;
    menuTo(1);
    press(FIRE);
    awaitBoard(0);
    // The best time index is level * 3 + variant, e.g. level 2 and variant 1 give 7.
    int best = b.level * 3 + b.variant;
    for (int i = 1; i < b.rows; i++) {
      for (int j = 1; j < b.cols; j++) {
        if (b.cellData[i][j] == 0) {
          write(i, j, b.solution[i][j]);
        }
      }
    }
    await(() -> screen() == App.credits);
    assertFalse(b.started);
    assertEquals(b.elapsed, b.bestTimes[best]);
    String[] lines = App.credits.lines;
    // The credits show whole seconds: 65432 ms would read "65 seconds".
    assertEquals(b.elapsed / 1000 + " seconds", lines[2]);
    assertEquals("Well done!", lines[lines.length - 1]);
    // the skip keys wait for half the scroll
    press(FIRE);
    await(() -> App.credits.scrollY > 10);
    assertSame(App.credits, screen());
    await(() -> App.credits.scrollY > GameCanvas.canvas.getHeight() / 2);
    press(FIRE);
    awaitBoard(6);
    assertTrue(b.showingSolution);
  }
}
