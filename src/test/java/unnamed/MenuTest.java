/*
 * Runs in name order against one MIDlet that is started once for the class, so each test begins
 * where the previous one left the menu screen. The tests cover start-up, the language list and its
 * exit prompt, and choosing Spanish. They then go through the main menu's entries and text pages,
 * and the loadLines and BitmapFont helpers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import app.App;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the language list, the main menu, its text pages and the music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void startMidlet() {
    start();
  }

  @Test
  public void a_startShowsOperatorIntroThenLanguages() {
    // startStates records each state only when it differs from the last one seen while start
    // waited, so this is the exact order up to the language list.
    assertEquals(Arrays.asList(MenuScreen.STATE_OPERATOR, MenuScreen.STATE_SPLASH, MenuScreen.STATE_LANG),
        startStates);
    assertEquals("English", App.menu.menuTexts[0]);
    assertEquals("Espa~nol", App.menu.menuTexts[2]);
    assertEquals(2, App.menu.menuCount);
  }

  @Test
  public void b_languageListBackAsksToExitAndNoReturns() {
    // With row 1 selected, the exit prompt below is in Spanish; menuScrollPos 0 means the list has
    // stopped scrolling.
    hold(DOWN, () -> App.menu.menuTop == 1);
    await(() -> App.menu.menuScrollPos == 0);
    // Each pass answers No a different way: fire on the highlighted No, then the back soft key.
    for (int no : new int[] {FIRE, SOFT_RIGHT}) {
      hold(SOFT_RIGHT, () -> App.menu.state == MenuScreen.STATE_CONFIRM && App.menu.wrappedLines != null);
      assertEquals("\u00bfSalir del juego?", App.menu.wrappedLines[0]);
      // "No" held as a person holds it: the list comes back on the same row, and while the key is
      // still held the list scrolls, without choosing a language or asking again
      GameCanvas.canvas.keyPressed(GameCanvas.canvas.keyCodes[no]);
      // The frame that sets loadState back from 0 clears the held flags, so the No key that is
      // still down does not count as held. It neither chooses a language nor opens the prompt
      // again.
      await(() -> App.menu.state == MenuScreen.STATE_LANG && GameCanvas.canvas.loadState != 0);
      assertEquals(1, App.menu.menuTop);
      hold(UP, () -> App.menu.menuTop == 0 && App.menu.menuScrollPos == 0);
      hold(DOWN, () -> App.menu.menuTop == 1 && App.menu.menuScrollPos == 0);
      GameCanvas.canvas.keyReleased(GameCanvas.canvas.keyCodes[no]);
      assertEquals(MenuScreen.STATE_LANG, App.menu.state);
      assertNotNull(App.menu.menuTexts);
    }
  }

  @Test
  public void c_choosingALanguageShowsItsMainMenu() {
    hold(DOWN, () -> App.menu.menuTop == 1);
    await(() -> App.menu.menuScrollPos == 0);
    // Holding fire picks Spanish; the logo animation plays before the main menu appears.
    hold(FIRE, () -> App.menu.state == MenuScreen.STATE_LOGO_ANIM);
    await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU && App.menu.splash != null);
    assertEquals("es", MenuScreen.language);
    assertEquals("Nueva partida", App.menu.texts[App.menu.selection]);
    assertEquals("Continuar", App.game.submenuItems[0]);
  }

  @Test
  public void d_musicPlaysAndSoundTurnsOff() {
    await(() -> ((Player) App.menu.music).getState() == Player.STARTED);
    Player music = (Player) App.menu.music;
    // Entry 2 toggles sound: turning it off stops the started player, and turning it on starts it
    // again.
    menuTo(2);
    press(FIRE);
    await(() -> !App.game.soundOn);
    assertTrue(music.getState() != Player.STARTED);
    press(FIRE);
    await(() -> App.game.soundOn && music.getState() == Player.STARTED);
  }

  @Test
  public void e_browsingSkipsContinueWithoutAGameAndSoundWithoutMusic() {
    // With no game started, moving right from entry 0 skips Continue (1). With music null it also
    // skips the sound entry (2), and moving left from 0 wraps to 8.
    menuTo(0);
    press(RIGHT);
    await(() -> App.menu.selection == 2);
    press(LEFT);
    await(() -> App.menu.selection == 0);
    Object music = App.menu.music;
    App.menu.music = null;
    press(RIGHT);
    await(() -> App.menu.selection == 3);
    press(LEFT);
    await(() -> App.menu.selection == 0);
    press(LEFT);
    await(() -> App.menu.selection == 8);
    App.menu.music = music;
  }

  @Test
  public void f_boardSizeAndDifficultyCycle() {
    menuTo(3);
    // Each fire steps the board size through five values and the difficulty through three, so five
    // and three presses return to 0.
    for (int i = 1; i <= 5; i++) {
      int level = i % 5;
      press(FIRE);
      await(() -> App.game.level == level);
    }
    menuTo(4);
    for (int i = 1; i <= 3; i++) {
      int variant = i % 3;
      press(FIRE);
      await(() -> App.game.variant == variant);
    }
    assertEquals(MenuScreen.STATE_MAIN_MENU, App.menu.state);
  }

  @Test
  public void g_recordsHelpAndAboutUnrollScrollAndClose() {
    menuTo(5);
    App.game.bestTimes[4] = 65432;
    press(FIRE);
    await(() -> App.menu.state == MenuScreen.STATE_TEXT && App.menu.rollerY == Layout.edge);
    assertEquals("R\u00b4ecords:", App.menu.lines[0]);
    // The record set above is in milliseconds: 65432 / 1000 gives the 65 shown.
    assertEquals("Normal  65 s", App.menu.lines[11]);
    // The lowest offset is 32 rows of rowHeight, less the room from Layout.edge to rollerBottom;
    // holding DOWN must stop exactly there.
    int max = -32 * ScrollMenu.rowHeight + (App.menu.rollerBottom - Layout.edge);
    hold(DOWN, () -> App.menu.scrollOffset == max);
    hold(UP, () -> App.menu.scrollOffset > max);
    press(SOFT_RIGHT);
    await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU);
    assertNull(App.menu.scrollMenu);
    assertEquals(0, App.menu.scrollOffset);

    for (int entry = 6; entry <= 7; entry++) {
      menuTo(entry);
      press(FIRE);
      await(() -> App.menu.state == MenuScreen.STATE_TEXT && App.menu.rollerY == Layout.edge);
      String file = entry == 6 ? "/es_help.txt" : "/es_about.txt";
      assertArrayEquals(App.loadLines(file, App.menu.bitmapFont, App.menu.roller.getWidth() - 2 * Layout.margin, null),
          App.menu.lines);
      assertTrue(App.menu.lines.length > 3);
      press(SOFT_RIGHT);
      await(() -> App.menu.state == MenuScreen.STATE_MAIN_MENU);
    }
  }

  @Test
  public void h_loadLinesBreaksLines() {
    BitmapFont f = App.menu.bitmapFont;
    int a = f.charWidth('a');
    int room = 4 * a + f.charWidth(' ');
    // The width room holds "aaaa" plus a space but not "aa aaaa", so the line breaks at the space.
    // Without spaces, width 3a cuts every three chars (3+3+2). A newline breaks too, width 0
    // splits only at newlines, given text ignores the path, and null text reads the file.
    assertArrayEquals(new String[] {"aa", "aaaa"}, App.loadLines(null, f, room, "aa aaaa"));
    assertArrayEquals(new String[] {"aaa", "aaa", "aa"}, App.loadLines(null, f, 3 * a, "aaaaaaaa"));
    assertArrayEquals(new String[] {"ab", "c d"}, App.loadLines(null, f, 100, "ab\nc d"));
    assertArrayEquals(new String[] {"a long line", "b"}, App.loadLines(null, f, 0, "a long line\nb"));
    assertArrayEquals(new String[] {"given"}, App.loadLines("/lang.txt", null, 0, "given"));
    assertArrayEquals(new String[] {"ab", "\u00f1\u20ac", ""}, App.loadLines("/unicode.txt", null, 0, null));
  }

  @Test
  public void i_stringWidthSkipsTheAccentMarkerAndEndsOnTheClipWidth() {
    BitmapFont f = App.menu.bitmapFont;
    // This entry is b's clip width; stringWidth counts the last char by its clip width, not its
    // advance.
    int clipB = f.geometry[f.char_index['b'] + 2];
    assertTrue(clipB != f.charWidth('b'));
    assertEquals(f.charWidth('a') + clipB, f.stringWidth("ab"));
    assertEquals(f.charWidth('a') + clipB, f.stringWidth("\u00b4ab"));
    assertEquals(clipB, f.stringWidth("b"));
    // a char above 255, as a two-byte text file gives, draws as its low byte
    int[][] pixels = new int[2][400];
    String[] texts = {"\u0141", "A"};
    for (int k = 0; k < 2; k++) {
      Image shot = Image.createImage(20, 20);
      f.drawString(shot.getGraphics(), texts[k], 0, 0, 0);
      shot.getRGB(pixels[k], 0, 20, 0, 0, 20, 20);
    }
    assertArrayEquals(pixels[1], pixels[0]);
  }
}
