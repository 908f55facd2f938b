package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.BoardScreen;
import unnamed.Credits;
import unnamed.GameCanvas;
import unnamed.MenuScreen;

/**
 * MIDlet entry point; the three screens are static so other classes reach them through App.
 */
public class App extends MIDlet {

  public static BoardScreen game;
  public static MenuScreen menu;
  public static Credits credits;

  // CRC-32 lookup table
  private static int[] crcTable = new int[256];
  static {
    int i, k, crc;
    for (i = 0; i < 256; i++) {
      // k starts at 8 and is pre-decremented, so each byte value gets exactly eight shift rounds;
      // entry 128 ends as 0xedb88320 and entry 0 stays 0.
      for (crc = i, k = 8; --k >= 0;)
        if ((crc & 1) != 0)
          crc = (crc >>> 1) ^ 0xedb88320;
        else
          crc >>>= 1;
      crcTable[i] = crc;
    }
  }

  public App() {
  }

  public final void startApp() throws MIDletStateChangeException {
    try {
      // startApp also runs on resume. Only the first call builds the canvas and screens; later
      // calls restore savedScreen.
      if (GameCanvas.canvas == null) {
        GameCanvas.create(this);
        GameCanvas.canvas.frameDelay = 60L;
        // game is built and loaded first because ScrollMenu and Credits read its board size.
        game = new BoardScreen();
        game.loadGame();
        menu = new MenuScreen();
        credits = new Credits();
        GameCanvas.canvas.setScreen(menu);
        menu.busy = false;
      } else {
        GameCanvas.canvas.setScreen(GameCanvas.canvas.savedScreen);
      }
    } catch (Exception e) {
      // Any failure is only printed, so startApp never throws to the platform.
      System.out.println("C:" + e.toString());
    }
  }

  public final void pauseApp() {
    // The platform may pause without hiding the canvas: suspend the screen as hideNotify does.
    GameCanvas.canvas.hideNotify();
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  /**
   * Generates an array of Strings from a text file, taking care of width,
   * newlines and breaks.
   */
  public static String[] loadLines(String s, BitmapFont font, int width, String text) {
    // buffer of the current line
    char temp[];
    // vector to store the lines
    Vector V;
    int BufLen, len;
    // result array
    String Lines[];
    // index used when moving the rest of a broken line
    int len_i;
    char c;
    // last space in the current string
    char c_last;
    int i, x, l;
    // whether the next character is read
    boolean advance;
    // to store character sizes
    int wTemp;
    DataInputStream dis = null;
    boolean unicode;
    InputStream is;
    is = null;
    BufLen = 256;
    temp = new char[BufLen];
    V = new Vector();
    Lines = null;
    len_i = len = x = 0;
    unicode = false;
    if (s != null && text == null)
      is = GameCanvas.canvas.getClass().getResourceAsStream(s);
    c = ' ';
    // charAt(0) is read before the loop, so the text index starts at 1.
    l = 1;
    // Given text wins over the resource. With text null, a resource must be found at s.
    if (is != null && text == null) {
      dis = new DataInputStream(is);
      try {
        i = dis.readByte() & 255;
        // Only the first byte is checked. 0xfe selects two-byte big-endian chars via readChar;
        // anything else reads one byte per char. An empty file leaves c as a space and yields one
        // line holding a space.
        if (i == 0xfe) { // 0xfeff = unicode BOM.
          dis.readByte();
          unicode = true;
          c = dis.readChar();
        } else {
          c = (char) i;
        }
      } catch (Exception e) {
      }
    } else {
      c = text.charAt(0);
    }
    c_last = 0;
    // step through the whole file
    try {
      while (true) {
        advance = true;
        temp[len] = c;
        if (c == ' ' || c == '\n')
          c_last = (char) len;
        // allow lines with length 0 (when width == 0)
        if (width != 0)
          wTemp = font.charWidth(c);
        else
          wTemp = 0;
        // line ends or character does not fit the line
        if (c == '\n' || (x + wTemp) > width) {
          // c_last < len means a space or newline lies before the current char. Example: width 30
          // with every glyph 6 wide turns "ab cdef" into "ab" and "cdef".
          if (width != 0 && c_last < len) {
            x = 0;
            // break at space
            if (c_last > 0) {
              V.addElement(new String(temp, 0, c_last));
              c_last++;
              len_i = 0;
              while (c_last < len) {
                x += font.charWidth(temp[len_i] = temp[c_last]);
                len_i++;
                c_last++;
              }
              len = len_i;
            }
            // char by char
            else {
              // With no earlier break point, or one only at index 0, the line is cut hard before
              // the char that did not fit.
              V.addElement(new String(temp, 0, len));
              len = 0;
            }
          } else {
            // This is reached for a newline, an overflowing space, or any break when width is 0.
            // The newline is dropped; an overflowing space is read again and starts the next line.
            V.addElement(new String(temp, 0, c_last));
            len = 0;
            x = 0;
          }
          c_last = 0;
          // a character that did not fit is placed again on the new line
          advance = c == '\n';
        }
        // paste it to the string buffer
        else {
          x += wTemp;
          len++;
        }
        // step to the next character
        if (advance) {
          if (text == null) {
            if (unicode)
              c = dis.readChar();
            else
              c = (char) (dis.readByte() & 255);
          } else {
            c = text.charAt(l++);
          }
        }
      }
    } catch (EOFException e) {
      // paste the last line
      V.addElement(new String(temp, 0, len));
      // strip unused capacity
      Lines = new String[V.size()];
      V.copyInto(Lines);
    } catch (Exception e) {
      // end of the given text reached
      if (text != null) {
        V.addElement(new String(temp, 0, len));
        // strip unused capacity
        Lines = new String[V.size()];
        V.copyInto(Lines);
      }
    }
    // close the file
    try {
      // dis is null in text mode; the catch absorbs that.
      dis.close();
    } catch (Exception e) {
    }
    // release memory
    V.removeAllElements();
    // Returns null when a file read stops on anything but end of file, for example a line longer
    // than the 256-char buffer.
    return Lines;
  }
}
