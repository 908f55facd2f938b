/*
 * Runs the game's front end as one state machine held in the byte field state. The states cover an
 * operator image, an animated logo intro, a language list, a falling-logo animation, the main menu
 * with its text pages, confirmation dialogs, a pause screen and a closing splash. The canvas calls
 * update once per frame to advance timers and animations, paint to draw the current state, and
 * keyPressed for single key events; the language list and text scrolling instead poll held keys
 * inside update. load must run before layoutRollers, which reads the images it loads. Settings,
 * best times and start or resume requests go through App.game, and the chosen language code
 * prefixes the menu, help and about files read here.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MenuScreen extends BaseScreen
{
    public Font font;
    public static final byte STATE_OPERATOR = -1;
    public static final byte STATE_MAIN_MENU = 1; public static final byte STATE_OPTIONS = 2;
    public static final byte STATE_TEXT = 3;
    public static final byte STATE_CLOSING = 5; public static final byte STATE_LOADING = -6;
    public static final byte STATE_CONFIRM = -7; public static final byte STATE_LANG = -4;
    public static final byte STATE_LOGO_ANIM = -2; public static final byte STATE_SPLASH = 0;
    public static final byte STATE_PAUSED = -8; public static final byte STATE_CONFIRM2 = 9;
    /**
     * The constructor replaces this start value with STATE_OPERATOR. Only positive values are
     * states that setSuspended saves into returnState and restores after a pause.
     */
    public byte state = 1;   
    public static final byte MENU_MAIN = 0;
    public byte menuLevel;
    public static final byte CONFIRM_NEW_GAME = 12; public static final byte CONFIRM_MODE = 10;
    public static final byte CONFIRM_DIFFICULTY = 11; public static final byte CONFIRM_EXIT = 1;
    /**
     * Read by update when the loading delay runs out. NEXT_START_GAME hands over to the board, any
     * other value falls back to the main menu, and -2 marks a request already handled.
     */
    public byte nextAction;
    public static final byte CONFIRM_FROM_LANG = -4; public static final byte NEXT_START_GAME = 1;
    /**
     * Tells which question a confirmation dialog is asking, so applyAction can route the yes or no
     * answer.
     */
    public byte pendingAction;
    public Image splash;
    /**
     * On the main menu this is the shown entry, from 0 to maxSelection, and it also indexes texts
     * for the entry's label. In dialogs it is 0 or 1 for the two answers. In the loading state it
     * tells update whether to start a new board (0) or resume (1).
     */
    public byte selection = 0;
    public byte maxSelection;
    /**
     * Vertical shift of a text page in pixels. It is 0 at the top and grows negative as the page
     * scrolls down.
     */
    public int scrollOffset;
    public Image roller; public Image okIcon; public Image backIcon; public Image arrowIcon;
    /**
     * rollerTop is where the roller image would sit flush with the bottom of the screen. rollerY
     * and rollerBottom are the top and bottom edges of the parchment between the two roller
     * halves, and rollerY moves up while a text page unrolls.
     */
    public int rollerY; public int rollerTop; public int rollerX; public int rollerBottom;
    /**
     * Frames left to show the operator image, counted down in update.
     */
    private short splashTimer = 20;
    public byte delay;
    /**
     * Sideways sway of the main menu arrows in pixels, kept between -2 and 2 by update.
     */
    public byte arrowPhase = 2;
    public byte arrowStep = 1;
    /**
     * The MIDI player returned by the canvas. It is kept as Object and cast to Player where its
     * state is read.
     */
    public Object music;
    public long startTime;
    public Image mfImage; public Image copyImage; public Image pImage; public Image okImage; public Image backImage; public Image arrowImage; public Image labImage; public Image rImage;
    public Image menuImage;
    public int mfW; public int mfH; public int mfX; public int mfY;
    public int logoY;
    /**
     * Positions and falling speeds of the two copies of the p image in the logo animation.
     */
    public int logoVy; public int logoY2; public int logoVy2;
    public int stepDelay;
    /**
     * Code of the chosen language, read from an odd line of lang.txt and used as the prefix of the
     * menu, help and about file names.
     */
    public static String language;
    public String[] menuTexts;
    /**
     * Layout of the language list: menuCount rows, menuTop the row in the highlight band,
     * menuScrollPos the pixel offset of a scroll in progress, and menuScrollStep its speed per
     * frame.
     */
    public int menuCount; public int menuTop; public int menuScrollPos; public int menuScrollStep;
    public String[] texts;
    public int pauseCount = 0;
    /**
     * returnState is the state a key restores when the pause ends.
     */
    public byte returnState; public String[] wrappedLines; public byte[] flags; public ScrollMenu scrollMenu; public String[] lines;
    public BitmapFont bitmapFont;
    public boolean changeConfirmed; public boolean busy; public boolean showHelp;
    /**
     * The back image holds six slices stacked vertically. These fields give its width, the height
     * of one slice, and the bottom-right position where a single slice is shown.
     */
    public int backW; public int backSliceH; public int backX; public int bottomY;    
    /**
     * introX is the x position of the sliding corner piece of the mf image. labWidthNow is the
     * revealed width of the lab image, which grows up to labWidthMax.
     */
    public int introX; public int labWidthNow; public int labWidthMax; 
    public byte introPhase; 
    /**
     * introSlide and introTopH size the corner piece that slides in. introStep is the movement per
     * frame, and introLabY is the lab image's offset below mfY.
     */
    public int introSlide = 24; public int introTopH = 22; public int introStep = 8;
    public int introLabY = 22; public int labH; public long introTime;
    
    /**
     * Starts at the operator screen and picks the small system font with the style taken from
     * Layout. The font is set on the Graphics only while the main menu is painted.
     */
    public MenuScreen()
    {
        state = STATE_OPERATOR;
        font = Font.getFont(Font.FACE_SYSTEM, Layout.fontStyle, Font.SIZE_SMALL);
        font.getHeight(); 
        selection = 0;
    }

    /**
     * Resets the main menu each time the screen is shown, and returns true.
     */
    public final boolean onShow()
    {
        GameCanvas.canvas.loadState = 0; 
        
        delay = 2;
        changeConfirmed = false;
        
        menuLevel = MENU_MAIN;
        maxSelection = 8;
        
        // Entry 1 is the resume entry, which can only be reached once a game has started. Then it
        // becomes the default; otherwise a leftover 1 is moved back to 0.
        if (App.game.started) selection = 1; else if (selection == 1) selection = 0;
        
        flags = new byte[10];
        for (int i = 0; i < flags.length; ++i)
        {
            flags[i] = 0;
        }
        
        return true;
    }

    /**
     * Loads the shared bitmap font and the roller, ok, back and arrow images, then lays out the
     * rollers from their sizes. The loads must come first because layoutRollers reads these
     * images.
     */
    public final void load()
    {
        super.load();
        
        bitmapFont = new BitmapFont("/font.fnt");
        
        roller = GameCanvas.loadImage("/rodillo.png");
        okIcon = GameCanvas.loadImage("/ok.png");
        backIcon = GameCanvas.loadImage("/back.png");
        arrowIcon = GameCanvas.loadImage("/arrow.png");

        layoutRollers();
    }

    /**
     * Places the parchment from the screen and roller sizes. For example, with a screen of 240 by
     * 320, a roller image of 200 by 60 and Layout.gap 20, the result is rollerTop 260, rollerY
     * 240, rollerBottom 280 and rollerX 20.
     */
    private void layoutRollers()
    {
        rollerTop = GameCanvas.canvas.getHeight() - roller.getHeight();
        rollerY = rollerTop - Layout.gap;
        rollerBottom = rollerTop + Layout.gap; 
        rollerX = (GameCanvas.canvas.getWidth() - roller.getWidth()) >> 1;
        
        backW = backIcon.getWidth(); 
        // One sixth of the back image is a single slice. For example, an image 90 pixels high
        // gives slices of 15, shown from bottomY = screen height - 15.
        backSliceH = backIcon.getHeight() / 6; 
        backX = GameCanvas.canvas.getWidth() - backIcon.getWidth();
        bottomY = GameCanvas.canvas.getHeight() - backSliceH; 
    }

    /**
     * Drops the font's image and tables, the current background and the ok icon. The bitmapFont
     * object itself stays assigned, so the null checks on it in paint still pass.
     */
    public final void unload()
    {
        super.unload();
        
        if (bitmapFont != null)
        {
            bitmapFont.image = null;
            bitmapFont.geometry = null;          
            bitmapFont.char_index = null;          
        }
        
        splash = null;         
        okIcon = null;
    }
    
    /**
     * Lets another class drop the current background image. The operator, splash and main menu
     * branches of update load their image again when it is null.
     */
    public final void releaseSplash()
    {
        splash = null; 
    }

    /**
     * Handles one key event in the current state. While busy, nothing is handled, and any
     * exception from a handler is swallowed so that a key cannot stop the screen.
     */
    public final void keyPressed(int key)
    {
        try
        {
            if (busy) return;
            
            if (state == STATE_MAIN_MENU)
            {
                // Moving up wraps from 0 to maxSelection and steps past entries that are not
                // available: entry 2 when no music player exists, and entry 1 while no game has
                // started. For example, from 3 with no music and no game, 2 is skipped to 1 and
                // then 1 to 0.
                if (key == GameCanvas.canvas.keyCodes[10] || key == GameCanvas.canvas.keyCodes[2])          {
                    selection--; if (selection < 0) selection = maxSelection;
                    if (menuLevel == MENU_MAIN && selection == 2 && music == null) selection--;
                    if (menuLevel == MENU_MAIN && selection == 1 && !App.game.started) selection--;
                }
                // Moving down checks the same two entries in the opposite order so the skips
                // chain. For example, from 0 with no game and no music, 1 becomes 2 and then 2
                // becomes 3.
                if (key == GameCanvas.canvas.keyCodes[11] || key == GameCanvas.canvas.keyCodes[3])       {
                    selection++; if (selection > maxSelection) selection = 0;
                    if (menuLevel == MENU_MAIN && selection == 1 && !App.game.started) selection++;
                    if (menuLevel == MENU_MAIN && selection == 2 && music == null) selection++;
                }
                
                
                // While App.game.exitRequested is false, this key opens the exit question.
                // Otherwise it goes straight to loading with selection 1, which update treats as a
                // resume.
                if (key == GameCanvas.canvas.keyCodes[14])
                {
                    if (!App.game.exitRequested) { 
                        pendingAction = CONFIRM_EXIT;
                        state = STATE_CONFIRM;
                        // The dialog lines come from App.loadLines with no file name, the screen
                        // width and texts[25]. The dialog starts on answer 0.
                        wrappedLines = App.loadLines(null,bitmapFont, GameCanvas.canvas.getWidth(), texts[25]);
                        selection = 0;
                        return;
                    }
                    
                    state = STATE_LOADING;
                    nextAction = NEXT_START_GAME;
                    delay = 10;
                    selection = 1;
                    
                    return;
                }
                
                
                // Confirm keys act on the entry shown. MENU_MAIN is the only level handled.
                if (key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[13] || key == GameCanvas.canvas.keyCodes[4])
                {
                    switch (menuLevel)
                    {
                        case MENU_MAIN:
                        switch(selection)
                        {
                            // While a game is running, a new game first asks the texts[29]
                            // question. Otherwise it goes to loading with selection 0, which
                            // update turns into a fresh board.
                            case 0: 
                               if (App.game.started)
                                {
                                    state = STATE_CONFIRM2;
                                    wrappedLines = App.loadLines(null,bitmapFont, GameCanvas.canvas.getWidth(), texts[29]);
                                    pendingAction  = CONFIRM_NEW_GAME;
                                    selection = 0;
                                }
                                else {         
                                     state = STATE_LOADING;
                                     delay = 10;
                                     nextAction = NEXT_START_GAME;
                                }                                                               
                            break;
                            
                            case 1:                                 
                                state = STATE_LOADING;
                                nextAction = NEXT_START_GAME;
                                delay = 10;
                            break;
                             
                            case 2: 
                                // Entry 2 toggles sound and starts or stops the same player. This
                                // entry is skipped when music is null.
                                App.game.soundOn = !App.game.soundOn; if (App.game.soundOn) GameCanvas.canvas.playMidi(music,1); else GameCanvas.canvas.stopMidi(music); 
                            break; 
                             
                            case 3: 
                                // Entry 3 steps level through 0 to 4 and entry 4 steps variant
                                // through 0 to 2, both wrapping. confirmSettingChange may then ask
                                // about the running game, and a no answer puts both back from
                                // prevLevel and prevVariant.
                                App.game.level++; if (App.game.level >= 5) App.game.level = 0; 
                                confirmSettingChange();
                            break; 
                              
                            case 4: 
                                App.game.variant++; if (App.game.variant >= 3) App.game.variant = 0; 
                                confirmSettingChange();
                            break; 
                              
                            case 5: 
                                // Builds the best-times page. It has two header lines, then for
                                // each of the 5 levels a title, a blank line, three lines with
                                // texts 15 to 17 and a time, and another blank line, so 2 + 5 * 6
                                // = 32 lines fill the array exactly. k walks bestTimes from 0 to
                                // 14 in order.
                                lines = new String[32]; int index = 2; int k = 0;
                                lines[0] = texts[5] + ":";
                                lines[1] = ""; 
                                
                                for (int i1 = 0; i1 < 5; ++i1)
                                {
                                    lines[index++] = texts[3] + " " + texts[18 + i1] + "\n";
                                    lines[index++] = ""; 
                                    
                                    for (int j1 = 0; j1 < 3; ++j1)
                                    {
                                        lines[index] = texts[15 + j1] + " ";
                                        // Integer division by 1000 drops the remainder. A stored
                                        // 83500 prints as 83, followed by texts[23].
                                        lines[index] = lines[index] + " " + (App.game.bestTimes[k++] / 1000) + " " + texts[23];
                                        ++index;
                                    }

                                    lines[index++] = ""; 
                                }
                                
                                scrollMenu = new ScrollMenu(lines, roller.getWidth() - 2 - (Layout.margin << 1), rollerBottom - Layout.edge, 0, 0, (byte) 1, bitmapFont, false);
                                state = STATE_TEXT;
                                
                            break; 
                              
                            case 6: 
                                // Help and about pages are read from files named after the
                                // language code and wrapped to the roller width minus both
                                // margins.
                                lines = App.loadLines("/" + language + "_help.txt", bitmapFont,roller.getWidth() - (Layout.margin << 1), null);
                                scrollMenu = new ScrollMenu(lines, roller.getWidth() - 2 - (Layout.margin << 1), rollerBottom - Layout.edge, 0, 0, (byte) 1, bitmapFont, false);
                                state = STATE_TEXT;
                            break; 
                              
                            case 7: 
                                lines = App.loadLines("/" + language + "_about.txt", bitmapFont,roller.getWidth() - (Layout.margin << 1), null);
                                scrollMenu = new ScrollMenu(lines, roller.getWidth() - 2 - (Layout.margin << 1), rollerBottom - Layout.edge, 0, 0, (byte) 1, bitmapFont,false);
                                state = STATE_TEXT;                                
                            break; 
                              
                            // The exit entry opens the same question as the keyCodes[14] path
                            // above.
                            case 8: 
                                pendingAction = CONFIRM_EXIT;
                                state = STATE_CONFIRM;
                                wrappedLines = App.loadLines(null,bitmapFont, GameCanvas.canvas.getWidth(), texts[25]); 
                                selection = 0;
                            break;
                        }
                     break;
                    }
                }
            }
            else if (state == STATE_OPTIONS)
            {
                // In the options list, scrollMenu moves the highlight, and confirming an item
                // changes the setting and rebuilds the labels. Item 8 leaves: it applies the
                // difficulty only if variant differs from prevVariant, then drops the list and its
                // lines.
                if (key == GameCanvas.canvas.keyCodes[8] || key == GameCanvas.canvas.keyCodes[0])
                    scrollMenu.selectPrevious();
                else if (key == GameCanvas.canvas.keyCodes[9] || key == GameCanvas.canvas.keyCodes[1])
                    scrollMenu.selectNext();
                else if (key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[13] || key == GameCanvas.canvas.keyCodes[4])
                {
                    switch (scrollMenu.selected)
                    {
                        case 0:
                            App.game.soundOn = !App.game.soundOn; if (App.game.soundOn) GameCanvas.canvas.playMidi(music,1); else GameCanvas.canvas.stopMidi(music);
                            refreshMenuLines();
                        break;

                        case 2:
                            if (++App.game.variant == 4) App.game.variant = 0;
                            refreshMenuLines();
                        break;

                        case 7:
                            if (++App.game.extraSetting == 3) App.game.extraSetting = 0;
                            refreshMenuLines();
                        break;

                        case 8:
                            if (App.game.prevVariant != App.game.variant) App.game.applyDifficulty();
                            state = STATE_MAIN_MENU;
                            scrollMenu.clearItems();
                            scrollMenu = null;
                            clearLines();
                        break;
                    }
                }
            }
            else if (state == STATE_TEXT)
            {
                // Closing a page resets scrollOffset and rollerY, so the next page starts at the
                // top and unrolls again. A help page opened through showHelp starts the game in
                // resume mode, selection 1, instead of returning to the menu.
                if (key == GameCanvas.canvas.keyCodes[14])
                {
                    scrollOffset = 0;
                    rollerY = rollerTop - Layout.gap;
                    scrollMenu.clearItems();
                    scrollMenu = null;   
                    clearLines();

                    if (!showHelp) state = STATE_MAIN_MENU;
                    else
                    {
                        state = STATE_LOADING;
                        nextAction = NEXT_START_GAME;
                        delay = 10;
                        showHelp = false; 
                        selection = 1;
                    }
                }
            }           
            else if (state == STATE_CONFIRM || state == STATE_CONFIRM2)
            {
                // keyCodes[14] answers no. Confirm keys answer no on selection 0 and yes on 1, and
                // the four movement keys flip between the two answers.
                if (key == GameCanvas.canvas.keyCodes[14]) 
                    applyAction(false);

                if (key == GameCanvas.canvas.keyCodes[13] || key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[4])
                {
                    if (selection == 0) applyAction(false);
                    else applyAction(true);
                }

                if (key == GameCanvas.canvas.keyCodes[8] || key == GameCanvas.canvas.keyCodes[9] || key == GameCanvas.canvas.keyCodes[0] || key == GameCanvas.canvas.keyCodes[1]) 
                {
                    if (selection == 0) selection = 1;
                    else selection = 0;
                }
            }
            else if (state == STATE_PAUSED)
            {
                // Any key ends the pause. The player is created again because setSuspended closed
                // it, and the saved state returns.
                setMusic(true);
                state = returnState;
            }
        }        
        catch (Exception e) {}
    }
    
    /**
     * Routes the answer of a confirmation according to pendingAction. A "yes" on a mode or
     * difficulty change sets changeConfirmed, so confirmSettingChange does not ask again in this
     * session. A "no" restores both the saved mode and the saved difficulty.
     */
    private void applyAction(boolean confirm)
    {
        if (confirm)
        {
            switch (pendingAction)
            {
                case CONFIRM_MODE:
                changeConfirmed = true;
                state = STATE_MAIN_MENU;
                selection = 3;
                break;

                case CONFIRM_DIFFICULTY:
                changeConfirmed = true;
                state = STATE_MAIN_MENU;
                selection = 4;
                break;

                case CONFIRM_NEW_GAME:
                state = STATE_LOADING;
                delay = 10;
                nextAction = NEXT_START_GAME;
                selection = 0;
                break;

                // CONFIRM_EXIT lands here, and so does CONFIRM_FROM_LANG, so a yes to either leads
                // to the closing splash.
                default:
                showSplash();
                break;
            }    
            
        }
        else
        {          
            switch (pendingAction )
            {
                case CONFIRM_MODE:
                App.game.variant = App.game.prevVariant;
                App.game.level = App.game.prevLevel;
                state = STATE_MAIN_MENU;
                selection = 3;   
                break;

                case CONFIRM_DIFFICULTY:
                App.game.variant = App.game.prevVariant;
                App.game.level = App.game.prevLevel;
                state = STATE_MAIN_MENU;
                selection = 4;              
                break;

                case CONFIRM_NEW_GAME:
                state = STATE_MAIN_MENU;
                selection = 0;                
                break;

                case CONFIRM_FROM_LANG:
                {
                    // A no to the question from the language list reloads that list. loadMenu
                    // would reset menuTop to the middle row, so the current row is saved and put
                    // back.
                    int t = menuTop; loadMenu(); menuTop = t;
                } 
                break;

                // A no to exit returns to the main menu with the exit entry, 8, selected.
                default:           
                state = STATE_MAIN_MENU;
                selection = 8;                
                break;
            }            
        }
    }
     
    /**
     * Ends the run. It releases the game and then the music, each in its own try so that one
     * failure does not skip the other. It then loads the splash, mf and copy images, stamps
     * startTime and enters STATE_CLOSING, where update calls finishSplash after 1950 ms.
     */
    private void showSplash()
    {
        // Liberamos la aplicación
        try { App.game.releaseGame(); } catch (Exception ex) {}

        // Detiene el midi y libera el sonido
        try { if (music != null) { GameCanvas.canvas.stopMidi(music); GameCanvas.canvas.closeMidi(music); } } catch (Exception ex) {}

        // Prepáramos para la carga de la animación de splash
        splash = null;
        System.gc();

        startTime = System.currentTimeMillis();
        state = STATE_CLOSING;

        splash = GameCanvas.loadImage("/splash.png");
        mfImage = GameCanvas.loadImage("/mf.png");
        
        GameCanvas.canvas.loadState = 0; 
        copyImage = GameCanvas.loadImage("/copy.png");

        GameCanvas.canvas.getHeight();
        copyImage.getHeight();

        // Posiciones de ubicación
        mfW = mfImage.getWidth(); mfH = mfImage.getHeight();
        mfX = (GameCanvas.canvas.getWidth() - mfW) >> 1;
        mfY = (GameCanvas.canvas.getHeight() - mfH) >> 1;
    }
          
    /**
     * Asks only when a game is running and no change has been accepted yet. pendingAction follows
     * the entry that changed (3 is the mode, anything else the difficulty), and selection drops to
     * 0 so the dialog starts on the no answer.
     */
    private void confirmSettingChange()
    {
        if (App.game.started && !changeConfirmed) 
        {
            state = STATE_CONFIRM2;
            wrappedLines = App.loadLines(null,bitmapFont, GameCanvas.canvas.getWidth(), texts[29]);
            
            if (selection == 3) pendingAction  = CONFIRM_MODE;
            else pendingAction  = CONFIRM_DIFFICULTY;
            
            selection = 0;
        }
    }
  
    /**
     * Nulls each entry before dropping the array. A null lines is left as it is.
     */
    private void clearLines()
    {
        if (lines != null)
        {
            for (int i = 0; i < lines.length; ++i)           
                lines[i] = null;
            
            lines = null;
        }
    }
    
    /**
     * Label i is texts[i + 2] plus a value suffix. With a fresh array of 4, j runs from 2 to 5.
     * For example, with sound on, lines[0] becomes texts[2] + " " + texts[13], and lines[2] gets
     * texts[15 + variant].
     */
    private void refreshMenuLines()
    {
        if (lines == null) lines = new String[4];

        for (int i = 0, j = 2; i < lines.length; ++i, ++j)
        {
            switch (j)
            {
                case 2: if (App.game.soundOn) lines[i] = texts[j] + " " + texts[13]; else lines[i] = texts[j] + " " + texts[14]; break; 
                     
                case 4: lines[i] = texts[j] + " " + texts[15 + App.game.variant]; break;
                    
                case 9: lines[i] = texts[j] + " " + texts[17 + App.game.extraSetting]; break; 
                    
                default: lines[i]  = texts[j]; break;
            }
        }
    }
    
    /**
     * Advances the current state by one frame. Exceptions are swallowed, as in keyPressed.
     */
    public final void update()
    {
        try
        {
            switch (state)
            {
                case STATE_LOADING:
                // delay counts frames. With delay 10, the action runs on the 11th update, when
                // delay passes below 0. delay then stays at -1, so this branch does nothing until
                // delay is set again.
                if (delay >= 0)
                {
                    delay--;
                    if (delay < 0)
                    {
                        switch (nextAction)
                        {
                            case NEXT_START_GAME:
                            switch (selection)
                            {
                                case 0: App.game.changeState(BoardScreen.STATE_BOARD); break;
                                // Resume returns to the saved board only if variant and level
                                // still equal prevVariant and prevLevel. Any change starts a new
                                // board instead.
                                case 1: if (App.game.variant == App.game.prevVariant && App.game.level == App.game.prevLevel) App.game.changeState(BoardScreen.STATE_RETURN); else App.game.changeState(BoardScreen.STATE_BOARD); break;
                            }
                            nextAction = -2;
                            break;

                            // The first time the logo animation ends, nextAction still holds its
                            // initial 0, so this branch opens the main menu.
                            default:
                            state = STATE_MAIN_MENU;
                            break;
                        }
                    }
                }
                break;
                 
                case STATE_LOGO_ANIM:
                // When the animation is done, its images are dropped and a one-frame loading delay
                // follows before the main menu.
                if (stepAnimation())
                {
                    splash = null; releaseAnimation();
                    state = STATE_LOADING;
                    delay = 1;
                }
                break;

                case STATE_LANG:
                updateMenuScroll();                 
                break;

                case STATE_OPERATOR:
                // The operator image is loaded only on the first frame. If it is missing, the
                // timer is zeroed so the state ends at the next check. With a timer of 20, the
                // image stays for 21 updates, because the test happens before the decrement.
                if (splash == null)
                    try { splash = GameCanvas.loadImage("/operador.png"); } catch (Exception e) {} 
                if (splash == null) splashTimer = 0;
                if (splashTimer-- <= 0) { splash = null; state = STATE_SPLASH; splashTimer = 20;} 
                break;

               case STATE_SPLASH:
                // The splash and intro images load only on the first frame of this state, because
                // splash stays non-null until releaseIntro.
                if (splash == null)
                {
                    splash = GameCanvas.loadImage("/splash.png");
                    if (splash == null) splashTimer = 0;
                    else splashTimer = 20;
                    loadIntro();
                    splashTimer = 60; 
                }

                // Once stepIntro reports the end, the intro images are dropped, loadMenu switches
                // to the language list, and the rollers are laid out again.
                if (stepIntro())
                {
                    releaseIntro();
                    loadMenu();               
                    layoutRollers();
                }                
                break;           

                case STATE_MAIN_MENU:
                // The cover image and the music are set up on the first frame of the menu. With no
                // player, sound is forced off, which also hides the sound entry.
                if (splash == null)
                {
                   splash = GameCanvas.loadImage("/portada.png");
                   if (music == null)
                   {
                        if (!showHelp) music = GameCanvas.canvas.createMidi("/sound.mid", "audio/midi");                 
                        if (music == null) App.game.soundOn = false; 
                        else { if (App.game.soundOn) GameCanvas.canvas.playMidi(music,1); }
                   }
                } 

                // Starting at 2 with step 1, the step flips to -1 and the phase runs 1, 0, -1, -2,
                // then flips back, so it swings between -2 and 2.
                if (arrowPhase == 2 || arrowPhase == -2) arrowStep = (byte) -arrowStep;
                arrowPhase += arrowStep;

                // When showHelp is set, the help page opens straight from the main menu; closing
                // it then starts the game.
                if (showHelp)
                {
                    lines = App.loadLines("/" + language + "_help.txt", bitmapFont,roller.getWidth() - (Layout.margin << 1), null);
                    scrollMenu = new ScrollMenu(lines, roller.getWidth() - 2 - (Layout.margin << 1), rollerBottom - Layout.edge, 0, 0, (byte) 1, bitmapFont, false);
                    state = STATE_TEXT;
                } 

                break;
                 
                case STATE_TEXT:
                // rollerY rises by Layout.scrollStep each frame until it reaches Layout.edge.
                // Scrolling keys are read only after that.
                rollerY -= Layout.scrollStep;
                if (rollerY < Layout.edge)
                {
                    rollerY = Layout.edge;

                    if (GameCanvas.canvas.isKeyDown(9) || GameCanvas.canvas.isKeyDown(1)) 
                    { 
                        scrollOffset -= Layout.scrollStep;
                        // The lowest offset keeps the last line at the bottom of the visible area.
                        // With 32 lines of 10 pixels and 200 visible pixels, the limit is -120.
                        // Scrolling up clamps at 0, and so does a text that fits.
                        int maxOffset = -scrollMenu.items.length * ScrollMenu.rowHeight + (rollerBottom - rollerY);
                        if (scrollOffset < maxOffset) scrollOffset = Math.min(maxOffset, 0);
                    }

                    if (GameCanvas.canvas.isKeyDown(8) || GameCanvas.canvas.isKeyDown(0)) 
                    {
                        scrollOffset += Layout.scrollStep;
                        if (scrollOffset > 0) scrollOffset = 0; 
                    }
                }                
                break;   
                 
                case STATE_CLOSING:
                // The 1950 ms count restarts on each frame while the mf or copy image is missing.
                if (mfImage == null) startTime = System.currentTimeMillis();
                
                if (copyImage == null) startTime = System.currentTimeMillis();

                if (System.currentTimeMillis() - startTime > 1950) GameCanvas.canvas.finishSplash(true);
                
                break;    
            }
        }
        catch (Exception e) {}
    }

    /**
     * The clip is reset first because the previous frame ends with a narrow clip around the back
     * icon. Exceptions while drawing are swallowed.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        
        try
        {
            switch (state)
            {
                case STATE_PAUSED:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                // The pause screen shows texts[28] in the centre, with the ok icon at the bottom
                // left and the back icon at the bottom right.
                bitmapFont.drawString(g, texts[28], GameCanvas.canvas.getWidth() >> 1, GameCanvas.canvas.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(okIcon, 0, GameCanvas.canvas.getHeight() - okIcon.getHeight(), 0);
                g.drawImage(backIcon, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight() - okIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);                
                break;
                
                case STATE_LANG:
                paintMenu(g);
                break;

                case STATE_LOGO_ANIM:
                paintAnimation(g);
                break;
                   
                case STATE_LOADING:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                // texts and bitmapFont are both checked before texts[24] is drawn.
                if (texts != null && bitmapFont != null)  bitmapFont.drawString(g, texts[24], GameCanvas.canvas.getWidth() >> 1, GameCanvas.canvas.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                break;

                case STATE_CONFIRM2:
                case STATE_CONFIRM:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                g.setColor(0xF9F6E1);
                for (int i = 0; i < wrappedLines.length; ++i)
                {
                    // Question lines start one font height from the top, one font height apart.
                    bitmapFont.drawString(g, wrappedLines[i], GameCanvas.canvas.getWidth() >> 1, bitmapFont.height * (1 + i), Graphics.HCENTER);
                }

                // The bar marks the chosen answer: texts[26] above the middle for selection 0, or
                // texts[27] below it for 1. For example, with a screen 320 high and font height
                // 12, bar 0 covers y 135 to 148 and bar 1 covers y 171 to 184.
                if (selection == 0) g.fillRect(0, (GameCanvas.canvas.getHeight() >> 1) - 1 - (bitmapFont.height << 1), GameCanvas.canvas.getWidth(), bitmapFont.height + 2);
                else g.fillRect(0, (GameCanvas.canvas.getHeight() >> 1) - 1 + (bitmapFont.height), GameCanvas.canvas.getWidth(), bitmapFont.height + 2); 

                bitmapFont.drawString(g, texts[26], GameCanvas.canvas.getWidth() >> 1, (GameCanvas.canvas.getHeight() >> 1) - (bitmapFont.height), Graphics.BOTTOM | Graphics.HCENTER);
                bitmapFont.drawString(g, texts[27], GameCanvas.canvas.getWidth() >> 1, (GameCanvas.canvas.getHeight() >> 1) + (bitmapFont.height), Graphics.HCENTER);

                g.drawImage(okIcon, 0, bottomY, 0);
                g.drawImage(arrowIcon, GameCanvas.canvas.getWidth() >> 1, bottomY, Graphics.TOP | Graphics.HCENTER);

                // The clip shows one slice of the back image, and shifting the image up by
                // backSliceH * menuTop brings slice menuTop into it. menuTop still holds the
                // language row chosen earlier. For example, with slices of 15 and menuTop 2, the
                // image top is 30 pixels above bottomY.
                g.setClip(backX, bottomY, backW, backSliceH);
                g.drawImage(backIcon,  backX, bottomY - backSliceH * menuTop, 0);                
                break;
                    
                case STATE_OPTIONS:
                case STATE_TEXT:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                g.drawImage(splash, GameCanvas.canvas.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                drawRoller(g);
                // The page is clipped to the parchment, so lines scrolled past its edges are
                // hidden.
                g.setClip(rollerX, rollerY, roller.getWidth(), rollerBottom - rollerY);
                scrollMenu.paintScrolled(g, rollerX + Layout.margin + 1, rollerY + 1, scrollOffset, 0xF9F6E1);
                g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                g.drawImage(arrowIcon, GameCanvas.canvas.getWidth() >> 1, GameCanvas.canvas.getHeight() - arrowIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
                g.setClip(backX, bottomY, backW, backSliceH);
                g.drawImage(backIcon,  backX, bottomY - backSliceH * menuTop, 0);                
                break;     
                 
                case STATE_SPLASH:
                case STATE_OPERATOR: 
                // Both states share this branch. The splash state hands drawing to paintIntro,
                // while the operator screen fills the screen and centres its image if it loaded.
                if (state == STATE_SPLASH)
                {
                    paintIntro(g); break;
                }   
                g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                if (splash != null) drawCentered(splash, g);
                break;

                case STATE_MAIN_MENU:
                g.setFont(font);

                if (splash != null)
                {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                    g.drawImage(splash, GameCanvas.canvas.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);

                    drawRoller(g);
                    g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());

                    String sub = null;
                    // The label is texts[selection]; the sound, difficulty and mode entries add
                    // their current value.
                    sub = texts[selection];

                    switch (selection)
                    {
                        case 2: sub = sub + " " + (App.game.soundOn ? texts[13] : texts[14]); break;
                        case 4: sub = sub + " " + texts[15 + App.game.variant]; break;
                        case 3: sub = sub + " " + texts[18 + App.game.level]; break;                           
                    }

                    int subW = bitmapFont.stringWidth(sub);
                    int subX = (GameCanvas.canvas.getWidth() - subW) >> 1;
                    // For example, a label 100 wide on a 240 screen gives subX 70. '<' is drawn at
                    // 70 - its width - 5 - arrowPhase and '>' at 175 + arrowPhase, so a positive
                    // phase pushes the arrows apart.
                    int leftX = subX - bitmapFont.charWidth('<') - 5 - arrowPhase;
                    int rightX = subX + subW + 5 + arrowPhase;

                    // The label row is centred vertically on rollerTop.
                    int by = rollerTop - (bitmapFont.height >> 1);
                    bitmapFont.drawString(g, "<", leftX, by, 0);
                    bitmapFont.drawString(g, ">", rightX, by, 0);
                    bitmapFont.drawString(g, sub, subX, by, 0);
                }

                g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                g.drawImage(okIcon, 0, GameCanvas.canvas.getHeight() - okIcon.getHeight(), 0);

                g.setClip(backX, bottomY, backW, backSliceH);
                g.drawImage(backIcon,  backX, bottomY - backSliceH * menuTop, 0);                
                break;

                case STATE_CLOSING:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());

                // The closing screen draws the splash image centred, then the mf image and the
                // copy image on top of it.
                if (splash != null)
                {
                    drawCentered(splash, g);
                    if (mfImage != null) g.drawImage(mfImage, mfX, mfY, 0);              
                    g.setColor(0xFFFFFF); 
                    if (copyImage != null) drawCentered(copyImage, g);
                }
                break;
            }

        }
        catch (Exception e) { }  

    }
    
    /**
     * Fills and outlines the parchment between rollerY and rollerBottom, then draws the two halves
     * of the roller image.
     */
    private void drawRoller(Graphics g)
    {
        g.setColor(0xF9F6E1); 
        
        g.fillRect(rollerX + Layout.margin, rollerY, roller.getWidth() - (Layout.margin << 1), rollerBottom - rollerY);
        g.setColor(0x8B8066); 
                
        g.drawRect(rollerX + Layout.margin, rollerY, roller.getWidth() - (Layout.margin << 1), rollerBottom - rollerY);

        int half = (roller.getHeight() >> 1);
        // The first draw clips the upper half of the roller image to the band just above rollerY.
        // The second draw shifts the image up by half, so its lower half falls just below
        // rollerBottom. For example, a roller 60 high shows 30 pixels on each side.
        g.setClip(rollerX, rollerY - half, roller.getWidth(), half);
        g.drawImage(roller, rollerX, rollerY - half, 0);
        g.setClip(rollerX, rollerBottom, roller.getWidth(), half);
        g.drawImage(roller, rollerX, rollerBottom - half, 0);
    }
  
    private static void drawCentered(Image img, Graphics g)
    {
        g.drawImage(img, 
                    (GameCanvas.canvas.getWidth() - img.getWidth()) >> 1,
                    (GameCanvas.canvas.getHeight() - img.getHeight()) >> 1, 
                    0);
    }

    /**
     * With true, creates a new player and plays it when sound is on; if creation fails, sound is
     * turned off. With false, stops, closes and clears the player. Exceptions are ignored either
     * way.
     */
    public final void setMusic(boolean load)
    {
        try
        {
            if (load)
            {
                music = GameCanvas.canvas.createMidi("/sound.mid", "audio/midi");                 
                if (music == null) App.game.soundOn = false; 
                else { if (App.game.soundOn) GameCanvas.canvas.playMidi(music,1); }
            }
            else
            {
                if (music != null) { GameCanvas.canvas.stopMidi(music); GameCanvas.canvas.closeMidi(music); music = null;} 
            }
        }
        catch (Exception e){}
    }
    
    /**
     * pauseCount counts every pause. Only positive states are saved as returnState. Negative
     * states such as loading, the language list and the intro animations are not, so no pause
     * screen appears for them. Music is always closed.
     */
    public final void setSuspended(boolean suspended)
    {
        pauseCount++;
        if (state != STATE_PAUSED)
        if (state > 0)
        {
            returnState = state;
            state = STATE_PAUSED;
        }        
        setMusic(false);
        GameCanvas.canvas.running = !suspended;
    }

    /**
     * Does nothing while the canvas loadState is 0, a value several loaders here set. Otherwise it
     * makes sure a player exists and starts it only when sound is on and the player is not already
     * STARTED, so a tune that is playing is not restarted.
     */
    public final void resumeMusic()
    {
        if (GameCanvas.canvas.loadState == 0) 
            return;
        
        if (music == null) music = GameCanvas.canvas.createMidi("/sound.mid", "audio/midi");                 
        if (music != null)
        {
            if (App.game.soundOn)
                if (((Player)music).getState() != Player.STARTED) 
                    GameCanvas.canvas.playMidi(music,1);    
        }
    }

    /**
     * Loads the m and p images, ignoring errors, and starts both p copies above the view, at -100
     * and -150.
     */
    private void loadAnimation()
    {
        GameCanvas.canvas.loadState = 0;
        
        try
        {            
            menuImage = javax.microedition.lcdui.Image.createImage("/m.png");
            pImage = javax.microedition.lcdui.Image.createImage("/p.png");
        }
        catch (Exception ex) {}

        logoY = -100;
        logoVy = 0;

        logoY2 = -150;
        logoVy2 = 0;
        // This gives two seconds' worth of frames. For example, with frameDelay 50 it is 2 * 20 = 40
        // frames.
        stepDelay = (int) (2L * (1000L / GameCanvas.canvas.frameDelay)); 
    }

    private void releaseAnimation()
    {
        pImage = null;
        menuImage = null;
    }

    /**
     * Each copy speeds up by 1 per frame, up to 9, and stops at y 8. The first copy covers -100 to
     * -55 in 9 frames, then 9 per frame, reaching exactly 8 at frame 16; the second starts 50
     * higher and lands later. The method returns true only on the frame when stepDelay reaches
     * exactly 0.
     */
    private boolean stepAnimation()
    {
        logoVy++;
        if (logoVy > 9) logoVy = 9;
        logoY += logoVy;
        if (logoY > 8) logoY = 8;
        logoVy2++;
        if (logoVy2 > 9) logoVy2 = 9;
        logoY2 += logoVy2;
        if (logoY2 > 8) logoY2 = 8;
        
        stepDelay--;
        if (stepDelay == 0) return true;
        return false;
    }

    /**
     * Draws an orange background with the m image centred. The two p copies are placed 73 and 97
     * pixels right of m's left edge, with heights measured from m's top.
     */
    private void paintAnimation(Graphics g)
    {
        final int gw = GameCanvas.canvas.getWidth();
        final int gh = GameCanvas.canvas.getHeight();
        int px = (gw - menuImage.getWidth()) >> 1;
        int py = (gh - menuImage.getHeight()) >> 1;
        
        g.setColor(0xFF6600);
        g.fillRect(0, 0, gw, gh);
        g.drawImage(menuImage, px, py, Graphics.TOP | Graphics.LEFT);
        
        g.drawImage(pImage, px + 73, py + logoY, Graphics.TOP | Graphics.LEFT);                
        g.drawImage(pImage, px + 97, py + logoY2, Graphics.TOP | Graphics.LEFT);                
    }

    /**
     * lang.txt is read as pairs of lines: an even line is the name shown and the odd line after it
     * is the language code. For example, 6 lines give menuCount 3 and start menuTop on row 1.
     */
    private void loadMenu()
    {
        GameCanvas.canvas.loadState = 0;
        menuTexts = App.loadLines("/lang.txt", null, 0, null);

        okImage = GameCanvas.loadImage("/ok.png");
        backImage = GameCanvas.loadImage("/back.png");
        arrowImage = GameCanvas.loadImage("/arrow.png");

        menuCount = menuTexts.length >> 1;
        menuTop = (menuCount - 1) >> 1;

        state = STATE_LANG;
    }

    /**
     * Row i is drawn at yc - menuTop * (height + 4) + i * (height + 4) + menuScrollPos + 2, so row
     * menuTop lands in the highlight band at yc. The back slice is chosen by menuTop, as in the
     * dialogs.
     */
    private void paintMenu(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        
        g.setColor(0xF9F6E1);
        final int yc = (GameCanvas.canvas.getHeight() - bitmapFont.height + 4) >> 1;
        g.fillRect(0, yc, GameCanvas.canvas.getWidth(), bitmapFont.height+ 4);
        
        int ptr = yc - menuTop * (bitmapFont.height + 4);
        for (int i = 0; i < menuCount; ++i)
        {
            bitmapFont.drawString(g, menuTexts[i << 1],  GameCanvas.canvas.getWidth() >> 1, ptr + menuScrollPos + 2, Graphics.HCENTER);
            ptr += bitmapFont.height + 4;
        }

        g.drawImage(okImage, 0, GameCanvas.canvas.getHeight() - okImage.getHeight(), 0);
        int sliceH = backImage.getHeight() / 6;
        g.drawImage(okImage, 0, GameCanvas.canvas.getHeight() - okImage.getHeight(), 0);
        int xd = GameCanvas.canvas.getWidth() - backImage.getWidth();
        int yd = GameCanvas.canvas.getHeight() - sliceH;
        g.setClip(xd, yd, backImage.getWidth(), sliceH);
        g.drawImage(backImage,  xd, yd - sliceH * menuTop, 0);
        g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        g.drawImage(arrowImage,  GameCanvas.canvas.getWidth() >> 1, GameCanvas.canvas.getHeight() - arrowImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    private void chooseLanguage()
    {
        int ti = (menuTop << 1) + 1; language = menuTexts[ti];
        menuTexts = null;          
        loadAnimation();
        state = STATE_LOGO_ANIM;
        okIcon = okImage;
        backIcon = backImage;

        arrowImage = null;
        okImage = null;
        backImage = null;

        texts = App.loadLines("/" + language + "_menu.txt", null, 0, null);
        App.game.loadResources();
    }

    /**
     * Polled once per frame in the language list. Confirm keys choose the row. keyCodes[14] also
     * chooses it, then asks the exit question with CONFIRM_FROM_LANG, and a no answer reopens the
     * list.
     */
    private void updateMenuScroll()
    {
        if (GameCanvas.canvas.isKeyDown(13) || GameCanvas.canvas.isKeyDown(12) || GameCanvas.canvas.isKeyDown(4))
        {
            chooseLanguage();
            return;
        }

        if (GameCanvas.canvas.isKeyDown(14))
        {
            chooseLanguage();
            state = STATE_CONFIRM;    
            selection = 0;
            pendingAction = CONFIRM_FROM_LANG;
            wrappedLines = App.loadLines(null,bitmapFont, GameCanvas.canvas.getWidth(), texts[25]);
            return;
        }

        // A scroll moves 4 pixels per frame and keeps going after the key is released, until it
        // has covered exactly one row. For example, font height 12 gives a row of 16, so 4 frames.
        // A positive step brings the previous row into the band, and no scroll starts past the
        // first or last row.
        int lyp = bitmapFont.height + 4;

        if (GameCanvas.canvas.isKeyDown(0) || GameCanvas.canvas.isKeyDown(8))
        {
            if (menuTop > 0) menuScrollStep = 4;
        }
        else
        {
            if (GameCanvas.canvas.isKeyDown(1) || GameCanvas.canvas.isKeyDown(9))
            {
                if (menuTop < (menuCount - 1)) menuScrollStep = -4;
            }
        }
        menuScrollPos += menuScrollStep;

        if (menuScrollPos == lyp)
        {
            menuScrollPos = 0; menuScrollStep = 0; menuTop--;
        }

        if (menuScrollPos == -lyp)
        {
            menuScrollPos = 0; menuScrollStep = 0; menuTop++;
        }
    }
   
    /**
     * Centres the mf image and starts its corner piece at the right screen edge. labWidthMax is
     * twice the lab image width, so the reveal keeps growing after the clip covers the whole
     * image.
     */
    private void loadIntro()
    {
        mfImage = GameCanvas.loadImage("/mf.png");
    
        mfW = mfImage.getWidth(); mfH = mfImage.getHeight();
        mfX = (GameCanvas.canvas.getWidth() - mfW) >> 1;
        mfY = (GameCanvas.canvas.getHeight() - mfH) >> 1;
        
        introX = GameCanvas.canvas.getWidth(); 
        introPhase = 0; 
        
        labWidthNow = 0;
        
        labImage = GameCanvas.loadImage("/lab.png"); 
        rImage = GameCanvas.loadImage("/r.png");

        labH = labImage.getHeight();
        labWidthMax = labImage.getWidth() << 1; 
    }
    
    private void releaseIntro() 
    { 
        mfImage = null; labImage = null; rImage = null; splash = null; System.gc();
    }
    
    /**
     * Draws the mf image in three clipped parts: everything below introTopH, everything right of
     * introSlide, and the top-left corner piece drawn at introX, so the corner slides in from the
     * right. The lab image is then revealed from the centre outward through a clip labWidthNow
     * wide.
     */
    private void paintIntro(Graphics g)
    {       
        g.setColor(0); g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        if (splash != null) drawCentered(splash, g);
        
        if (mfImage != null) 
        {
            if (introPhase > 0) { g.drawImage(rImage, mfX + mfW, mfY, Graphics.RIGHT | Graphics.TOP); }

            g.setClip(mfX, mfY + introTopH, mfW, mfH);
            g.drawImage(mfImage, mfX, mfY, Graphics.TOP | Graphics.LEFT);
            
            g.setClip(mfX + introSlide, mfY, mfW, mfH);
            g.drawImage(mfImage, mfX, mfY, Graphics.TOP | Graphics.LEFT);
            
            g.setClip(introX, mfY, introSlide, introTopH);
            g.drawImage(mfImage, introX, mfY, Graphics.TOP | Graphics.LEFT);            
            int labX = (GameCanvas.canvas.getWidth() - labWidthNow) >> 1;

            if (labWidthNow > 0)
            {
                g.setClip(labX, mfY + introLabY, labWidthNow, labH); 
                g.drawImage(labImage, GameCanvas.canvas.getWidth() >> 1, mfY + introLabY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Phase 0 moves introX left by introStep until it passes mfX, then snaps it to mfX. For
     * example, from 240 to mfX 60 with step 8 takes 23 frames. Phase 1 widens the lab reveal until
     * it exceeds labWidthMax and stamps introTime. Phase 2 returns true once 1200 ms have passed.
     */
    private boolean stepIntro()
    {
        switch (introPhase)
        {
            case 0: introX -= introStep; if (introX < mfX) { introPhase = 1; introX = mfX;} break;

            case 1: labWidthNow += introStep; if (labWidthNow > labWidthMax) { introPhase = 2; introTime = System.currentTimeMillis(); } break;

            case 2: if (System.currentTimeMillis() - introTime > 1200) return true; 
        }

        return false;
    }
}
