/*
 * Plays into a new game, leaves it for the main menu and exits through the confirmation prompt. It
 * then checks that a fresh BoardScreen's loadGame, run as the next start runs it, reads back each
 * field of the game left behind.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import app.App;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit: the game in progress is saved, and the next start takes it up again.
 */
public class ExitTest {

  @Test
  public void exitSavesTheGameForTheNextStart() {
    startInMainMenu(0);
    newGame();
    BoardScreen b = App.game;
    int[] cell = PlayTest.firstOpenCell();
    int r = cell[0], c = cell[1];
    // solution % 9 + 1 never equals the solution (9 gives 1, 4 gives 5), so a wrong entry is saved
    // as well.
    write(r, c, b.solution[r][c] % 9 + 1);
    moveTo(r, c + 1);
    press(SOFT_RIGHT);
    key('8');
    key('9');
    // Pencil mode sets bit 0 and the digits 8 and 9 set their own bits: 1 + 256 + 512 = 769.
    await(() -> b.pencilMarks[r][c + 1] == (1 | 1 << 8 | 1 << 9));
    b.bestTimes[7] = 4321;
    gameMenu(1);
    awaitMainMenu();

    menuTo(8);
    press(FIRE);
    await(() -> App.menu.state == MenuScreen.STATE_CONFIRM && App.menu.wrappedLines != null);
    assertEquals("Exit the game?", App.menu.wrappedLines[0]);
    // Fire on the first prompt answers No and leaves entry 8 selected; the second time, DOWN
    // before fire leads to closing.
    press(FIRE);
    await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU);
    assertEquals(8, App.menu.selection);
    press(FIRE);
    await(() -> App.menu.state == MenuScreen.STATE_CONFIRM);
    press(DOWN);
    press(FIRE);
    await(() -> App.menu.state == MenuScreen.STATE_CLOSING);
    await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof App));
    assertFalse(GameCanvas.canvas.running);

    // what App.startApp does on the next start
    BoardScreen next = new BoardScreen();
    next.loadGame();
    assertTrue(next.started);
    assertEquals(b.level, next.level);
    assertEquals(b.variant, next.variant);
    assertEquals(b.elapsed, next.elapsed);
    assertEquals(r, next.cursorRow);
    assertEquals(c + 1, next.cursorCol);
    assertArrayEquals(b.cellData, next.cellData);
    assertArrayEquals(b.solution, next.solution);
    assertArrayEquals(b.marks, next.marks);
    assertArrayEquals(b.pencilMarks, next.pencilMarks);
    assertArrayEquals(b.bestTimes, next.bestTimes);
  }
}
