/*
 * Runs the play screen of a number-sum puzzle. newGame builds a random grid of walls and empty
 * cells, fills a hidden solution with digits 1 to 9 so that no run repeats a digit, and writes
 * each run's total into the wall in front of it. The byte field state decides what update,
 * keyPressed and paint do, and changeState does a state's setup work before storing it. While
 * playing, update advances the clock and periodically calls checkBoard, which flags wrong marks by
 * negating them and reports a solved board. saveGame and loadGame pack the settings, best times
 * and whole board into one byte record.
 */
package unnamed;

import app.App;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BoardScreen
		extends BaseScreen 
{
	 /**
	  * Each pair is {cols, rows} for one level, as setupLevel reads it. No pair has more cols than
	  * rows, and the cell slots in saveGame depend on that.
	  */
	 public byte levelSizes[][] = new byte[][] {
		{6,8},{8,8},{8,10},{9,9},{10,10}
	 };
	
	/**
	 * These codes go in the byte field state. RETURN, RESTART, NEWGAME, CONTINUE and OPENSOLUTION
	 * are only passed to changeState, which then stores BOARD or SHOWSOLUTION instead of the code
	 * itself.
	 */
	final static byte STATE_BOARD = 0;
	private final static byte STATE_MENU = 1;
	final static byte STATE_RETURN = 2;
	private final static byte STATE_RESTART = 4;
	private final static byte STATE_NEWGAME = 5;
	private final static byte STATE_SHOWSOLUTION = 6;
	private final static byte STATE_COMPLETE = 7;
	private final static byte STATE_CONTINUE = 8;
	private final static byte STATE_LEAVE = 9;
	final static byte STATE_OPENSOLUTION = 10;
	private final static byte STATE_CLUES = 11;
	private final static byte STATE_PAUSED = 15;

	/** Background color of the board area. */
	private final static int BG_COLOR = 0x555054;

	/**
	 * True while a puzzle is being played. It is cleared when the solution is shown or the puzzle
	 * is completed, and saveGame writes the board only while it is true.
	 */
	public boolean started;

	/** Music on; MenuScreen turns it off when no music can be made. */
	public boolean soundOn = true;

	public byte extraSetting;
	
	/** Current state. */
	public byte state;

	/**
	 * loadGame sets this true and clears it when byte 0 of the record is 1. saveGame writes 0 when
	 * it is true, so a saved true reloads as true.
	 */
	public boolean resumed;

	/**
	 * variant is a difficulty index from 0 to 2. It picks a thresholds row, limits how many walls
	 * generateWalls stacks, and together with level selects one of 15 best-time slots. The prev
	 * copies record what the current board was built with.
	 */
	public byte variant, prevVariant;
	
	public byte initStep;

	
	/**
	 * Lines of the clue-help view; entries starting with "\n" are drawn as blank lines.
	 */
	public Vector textLines = new Vector();
	/**
	 * Pixel offset of the help text, kept between textScrollMin and 0; more negative values show
	 * lines further down.
	 */
	public int	textScroll = 0;
	public int textScrollMin = 0;
	
	/** Current level. */
	public byte level, prevLevel;
	
	/** Cursor position. */
	public byte cursorRow, cursorCol, savedRow, savedCol;
	
	/** Best times for every level. */
	public int bestTimes[];
	
	/** Used to compute times. */
	public int elapsed;
	/**
	 * update sets elapsed to now minus startTime. Resuming from the pause or the menu sets
	 * startTime to now minus elapsed, so the time spent there is left out.
	 */
	public long startTime;
	
	/** Cursor blink. */
	public byte cursorBlink[] = {0,0,0,0,0,1,1,1,1,1};
	/**
	 * update steps blinkIndex down through the ten cursorBlink entries and wraps to 9, so drawCell
	 * shows the cursor frame on five of every ten frames.
	 */
	public byte blinkIndex;
	
	/**
	 * While true, CONTINUE and RETURN go back to SHOWSOLUTION instead of BOARD, and the menu's
	 * exit item preselects a different main-menu entry.
	 */
	public boolean showingSolution;
	
	/** Adjusted as digits are entered and cleared. */
	public byte emptyCount = 35;
	
	/** Frames until the next board check. */
	public byte tickCounter;

	/**
	 * Rebuilt each time STATE_MENU is entered. keyPressed reads item 0 as continue, 1 as leave for
	 * App.menu, 2 as restart, 3 as new game, 4 as solve and 5 as help.
	 */
	public ScrollMenu menu;
	public BitmapFont font;
	
	public String[] submenuItems;
	
	/**
	 * When 0 the cursor on a clue cell uses frame 21; any other value uses frame 20.
	 */
	public byte cursorHighlight;

	/**
	 * Something changed.
	 */
	public boolean needsRedraw, cellsDirty;

	/** Board offset. */
	public int boardX, boardY;

	/** Thresholds for picking the length of a run, per variant. */
	public byte thresholds[][] = new byte[][] {
		{54, 87,106,117,122,123,125,126},
		{26, 48, 67, 82, 94,105,113,121},
		{14, 28, 42, 56, 70, 84, 98,112}		
	};
	
	/** Board parameters. */
	public int boardLeft, boardTop, boardWidth, boardHeight;
	/**
	 * Number of whole 15-pixel cells that fit across and down the board area.
	 */
	public int visibleRows, visibleCols;
	public byte rows, cols;
	public int hudWidth, hudY;
	
	/** Position of the clock. */
	public short clockX;
	
	/** Board data. */
	public short cellData[][];
	/**
	 * In cellData, 0 is an empty cell for a digit and -1 is a wall without clues. Any other value
	 * is a clue wall: its low byte is the sum of the run to its right and its high byte the sum of
	 * the run below it. This array holds the solution digits 1 to 9 for empty cells, and
	 * fillSolution never writes row 0 or column 0.
	 */
	public byte solution[][];
	/**
	 * The player's digit for each cell, 0 when empty. A negative value is the same digit flagged
	 * wrong by checkBoard or resetMarks.
	 */
	public byte marks[][];
	/**
	 * Bit 0 puts the cell in pencil mode; bits 1 to 9 are the candidate digits toggled in that
	 * mode.
	 */
	public short pencilMarks[][];

	public int screenWidth;
	public int screenHeight;
	
	/**
	 * True when the grid is wider or taller than the board area; drawing then shows a window that
	 * starts at viewLeft and viewTop.
	 */
	public boolean scrolling;
	public String buttonTexts[];
	
	/**
	 * Set when the menu's exit item switches to App.menu; onShow clears it.
	 */
	public boolean exitRequested = false;
	
	public SpriteSheet buttonSprites;
	/**
	 * The state to return to after a pause. setSuspended saves it only when not already paused, so
	 * a second suspend keeps the first saved state.
	 */
	public byte savedState;
	
	/**
	 * First grid column and row in view while scrolling. In solution view the arrow keys move
	 * these directly.
	 */
	public byte viewLeft, viewTop;
	/**
	 * One quarter of the visible rows and columns. clampScroll snaps the view back to the start
	 * once the cursor gets this close to it.
	 */
	public byte scrollThresholdX, scrollThresholdY;
	/**
	 * View origin at the previous clampScroll, used to tell whether the view moved.
	 */
	public byte lastViewLeft, lastViewTop;
	/**
	 * Set when leaving the pause screen, whose black fill covers the borders; paint then draws
	 * them once and clears it.
	 */
	public boolean needsBackground;

	public SpriteSheet sprites;

	 
	/**
	 * Forces a full board repaint whenever the screen is shown, clears exitRequested and always
	 * returns true.
	 */
	public final boolean onShow() 
	{
		needsRedraw = true;  
		exitRequested = false;
		
		return true;
	}

	public final void onHide() {
	}

	/**
	 * Loads the board sprite sheet and language resources, then sizes the board area from the
	 * border frames. Frames 17 and 15 give the left and right widths, and 14 and 16 the top and
	 * bottom heights. For a 176-pixel-wide canvas with 8-pixel side borders, boardWidth is 160 and
	 * visibleCols is 10.
	 */
	public final void load() {
		super.load();
		
		try {
			sprites = new SpriteSheet().load("/tablero.s");
			loadResources();
			
			boardLeft = sprites.regions[17].width;
			boardTop = sprites.regions[14].height;
			boardWidth = GameCanvas.canvas.getWidth() - sprites.regions[17].width - sprites.regions[15].width;
			boardHeight = GameCanvas.canvas.getHeight() - sprites.regions[14].height - sprites.regions[16].height;
			visibleCols = boardWidth / 15;
			visibleRows = boardHeight / 15;
		} 
		catch (IOException e) {
		}
		
		font = new BitmapFont("/amarilla.fnt");

		screenWidth = GameCanvas.canvas.getWidth();
		screenHeight = GameCanvas.canvas.getHeight();
		
		hudWidth = sprites.regions[60].width;
		hudY = screenHeight;
		clockX = (short) (sprites.regions[3].width >> 1);
	}

	/**
	 * Loads the button sprites and the submenu and button text lines, from files named after
	 * MenuScreen.language. buttonTexts entries 3 and 4 head the row and column lists of the clue
	 * view, and entry 5 is the pause message.
	 */
	public final void loadResources() {
		try {
			// Carga imagenes de botones
			if (MenuScreen.language != null) {
				buttonSprites = new SpriteSheet().load("/botones_" + MenuScreen.language + ".s");
			}
		} 
		catch (Exception e) {
		}

		submenuItems = App.loadLines("/" + MenuScreen.language + "_submenu.txt", null, 0, null);
		buttonTexts = App.loadLines("/" + MenuScreen.language + "_boton.txt", null, 0, null);

	}

	/**
	 * Releases the sprite sheet, drops the font's image and tables, and empties submenuItems.
	 */
	public final void unload() {
		super.unload();
		
		sprites.release();
		
		if (font != null) {
			 font.image = null;
			 font.char_index = null;
			 font.geometry = null;
		}
			
		for (int i = 0; i < submenuItems.length; i++ ) {
			submenuItems[i] = null;
		}
	}


	/**
	 * Runs once per frame. The held-key indices 8 to 11 mean up, down, left and right, the same
	 * order handleKey uses to move the cursor.
	 */
	public final void update() {
		App.menu.resumeMusic();
		
		switch (state) {
		
		case STATE_MENU:
		case STATE_LEAVE:
		case STATE_PAUSED:
			break;
			
		case STATE_SHOWSOLUTION:
			// In solution view the cursor is -1, so the arrows move the view itself, one cell per
			// frame, no further than rows - visibleRows and cols - visibleCols.
			if (scrolling) {
				if (GameCanvas.canvas.isKeyDown(8)) {
					if (viewTop > 0)
						viewTop--;
					
					cellsDirty = true;
				}
				if (GameCanvas.canvas.isKeyDown(9)) {
					if (viewTop < rows - visibleRows)
						viewTop++;
					
					cellsDirty = true;
				}
				if (GameCanvas.canvas.isKeyDown(10)) {
					if (viewLeft > 0)
						viewLeft--;
					
					cellsDirty = true;
				}
				if (GameCanvas.canvas.isKeyDown(11)) {
					if (viewLeft < cols - visibleCols)
						viewLeft++;
					
					cellsDirty = true;
				}
			}
			break;
			
		case STATE_CLUES:
			// Keys 8 and 0 scroll up and keys 9 and 1 scroll down, by half a font height per frame
			// held, clamped to textScrollMin..0.
			if (GameCanvas.canvas.isKeyDown(8) || GameCanvas.canvas.isKeyDown(0)) {
				textScroll += font.height >> 1;
				if (textScroll > 0) {
					textScroll = 0;
				}
			}
			if (GameCanvas.canvas.isKeyDown(9) || GameCanvas.canvas.isKeyDown(1)) {
				textScroll -= font.height >> 1;
				if (textScroll < textScrollMin) {
					textScroll = textScrollMin;
				}
			}
			break;
			
		default:
			// Playing: the clock is recomputed from startTime on every frame.
			elapsed = (int)(System.currentTimeMillis() - startTime);
		
			// tickCounter restarts at 10 and the check runs once it drops below 0, so the board is
			// checked every 11 playing frames. Because it starts at 0, the first frame checks at
			// once.
			if (--tickCounter < 0) {
				// Check the board once in a while
				if (checkBoard()) {
					changeState(STATE_COMPLETE);
					// Returns before the blink step, since changeState has already switched to the
					// credits screen.
					return;
				}
			
				tickCounter = 10;
				cellsDirty = true;
			}
			
			if (scrolling) {
				// Only a grid larger than the board area needs its view kept around the cursor.
				clampScroll();
			}
			break;
		}
		
		if (--blinkIndex < 0) {
			blinkIndex = (byte)(cursorBlink.length - 1);
		}
	}

	/**
	 * Keeps the cursor inside the view. With visibleCols 8 and cols 10, cursorCol 9 sets viewLeft
	 * to 9 - 8 + 1 = 2, which shows columns 2 to 9. Moving back below scrollThresholdX (8 >> 2 =
	 * 2) resets viewLeft to 0, and in between the view stays where it is.
	 */
	private void clampScroll() {
		if (cols > visibleCols) {
			// Keep cursor on the screen
			if (cursorCol < scrollThresholdX)
				viewLeft = 0;
			if (cursorCol >= visibleCols)
				viewLeft = (byte) (cursorCol - visibleCols + 1);
		}
		
		if (rows >= visibleRows) {
			if (cursorRow <= scrollThresholdY)
				viewTop = 0;
			if (cursorRow >= visibleRows)
				viewTop = (byte) (cursorRow - visibleRows + 1);
		}
		
		// Any change of view origin makes drawBoard repaint every cell instead of only the cells
		// near the cursor.
		if (lastViewTop != viewTop || lastViewLeft != viewLeft)
			cellsDirty = true;
		
		lastViewTop = viewTop;
		lastViewLeft = viewLeft;
	}


	/**
	 * Handles a key press according to state. Codes are matched against
	 * GameCanvas.canvas.keyCodes: 8 to 11 are the arrows and 0 and 1 are extra up and down. In the
	 * menu, 12, 13 and 4 choose the selected item. While playing, 13 opens the menu, 14 toggles
	 * pencil mode and 5 opens the clue view.
	 */
	public final void keyPressed(int code) {
		switch (state) {
		case STATE_MENU:
			// Handle keyboard
			if (code == GameCanvas.canvas.keyCodes[9] || code == GameCanvas.canvas.keyCodes[1])
				menu.selectNext();
			
			if (code == GameCanvas.canvas.keyCodes[8] || code == GameCanvas.canvas.keyCodes[0]) 
				menu.selectPrevious();
			
			// Key 14 leaves the menu the same way the Continue item does.
			if (code == GameCanvas.canvas.keyCodes[14]) {
				changeState(STATE_CONTINUE);
			}
			
			if (code == GameCanvas.canvas.keyCodes[12] ||
					code == GameCanvas.canvas.keyCodes[13] || 
					code == GameCanvas.canvas.keyCodes[4]) 
			{
				switch (menu.selected) {
					case 0:	// Continue
						changeState(STATE_CONTINUE);
						break;
					case 1:
						// Main-menu entry 1 is preselected, or entry 0 when the solution is
						// showing.
						App.menu.selection = 1;
						if (showingSolution)
							App.menu.selection = 0;
						exitRequested = true;
						GameCanvas.canvas.setScreen(App.menu);
						break;

					case 2:	// Restart
						changeState(STATE_RESTART);
						break;
					case 3: // New game
						changeState(STATE_NEWGAME);
						break;
						
					case 4: // Solve
						changeState(STATE_SHOWSOLUTION);
						break;
						
					case 5: // Help
						App.menu.showHelp = true;
						// Opens App.menu with help shown and entry 6 selected.
						App.menu.selection = 6;
						GameCanvas.canvas.setScreen(App.menu);
						break;
				}
			}
			
			break;
			
		case STATE_SHOWSOLUTION:
			if (code == GameCanvas.canvas.keyCodes[13]) {
				changeState(STATE_MENU);
			}
			break;
			
		case STATE_LEAVE:
			GameCanvas.canvas.setScreen(App.menu);
			break;

		case STATE_CLUES:
			if (code == GameCanvas.canvas.keyCodes[12] ||
					code == GameCanvas.canvas.keyCodes[14] || 
					code == GameCanvas.canvas.keyCodes[4]) 
			{
				// state is assigned directly, not through changeState, so startTime is not reset
				// and the time spent reading the clues counts in elapsed.
				System.gc();
				state = STATE_BOARD;
			}
			
			// Sets the repaint flag so the board is drawn in full once the text view is closed.
			needsRedraw = true;
			
			break;
		
		case STATE_PAUSED:
			// Any key ends the pause. It returns to the state saved by setSuspended and redraws
			// both borders and board.
			state = savedState;
			needsRedraw = true;
			needsBackground = true;
			// Moves startTime so that the clock resumes from the elapsed value it paused at.
			startTime = System.currentTimeMillis() - elapsed;
			App.menu.setMusic(true);
			break;
			
		default:
			// Key 5 on an empty cell opens the clue view for the runs through that cell; the key
			// does not also move the cursor or enter a digit.
			if (code == GameCanvas.canvas.keyCodes[5] && cellData[cursorRow][cursorCol] == 0) {
				changeState(STATE_CLUES);
				return;
			}
			
			savedRow = cursorRow;
			savedCol = cursorCol;
			
			handleKey(code);
			
			if (code == GameCanvas.canvas.keyCodes[13]) {
				changeState(STATE_MENU);
			}
			
			if (code == GameCanvas.canvas.keyCodes[14]) {
				// Key 14 flips bit 0, switching the cell under the cursor between digit entry and
				// pencil marks.
				pencilMarks[cursorRow][cursorCol] ^= 1;
			}
			
			break;
		}
	}
	
	/**
	 * Moves the cursor for arrow keys, then handles digit keys on an empty cell. Without
	 * scrolling, every move wraps around the grid. With scrolling, an axis that fits still wraps,
	 * but an axis larger than the view stops at the edge. Example: cols 10, visibleCols 8,
	 * cursorCol 9, right pressed: cursorCol becomes 10, then steps back to 9.
	 */
	private void handleKey(int code) {	
		if (code == GameCanvas.canvas.keyCodes[11]) {
			cursorCol++;
			if (!scrolling) {
				if (cursorCol >= cols)
					cursorCol = 0;
			}
			else if (cursorCol >= cols) {  
				if (cols <= visibleCols) 
					cursorCol = 0;
				else
					cursorCol--;
			}
		}
		
		if (code == GameCanvas.canvas.keyCodes[10]) {
			cursorCol--;
			if (!scrolling) {
				if (cursorCol < 0)
					cursorCol = (byte) (cols - 1);
			}
			else if (cursorCol < 0) {  
				if (cols <= visibleCols) 
					cursorCol = (byte)(cols-1);
				else
					cursorCol++;
			}
		}
		
		if (code == GameCanvas.canvas.keyCodes[8]) {
			cursorRow--;
			if (!scrolling) {
				if (cursorRow < 0)
					cursorRow = (byte)(rows-1);
			}
			else if (cursorRow < 0) {  
				if (rows <= visibleRows) 
					cursorRow = (byte)(rows - 1);	
				else
					cursorRow++;
			}
		}
		
		if (code == GameCanvas.canvas.keyCodes[9]) {
			cursorRow++;
			if (!scrolling) {
				if (cursorRow >= rows)
					cursorRow = 0;
			}
			else if (cursorRow >= rows) {  
				if (rows <= visibleRows) 
					cursorRow = 0;	
				else
					cursorRow--;
			}
		}
		
		// Clue and wall cells take no digits.
		if (cellData[cursorRow][cursorCol] != 0) 
			return;
		
		// Key '0' clears the cell
		if (code == GameCanvas.KEY_NUM0) {
			if (marks[cursorRow][cursorCol] > 0)
				emptyCount++;
			
			marks[cursorRow][cursorCol] = 0;
		}
		
		byte sel = 0;
		
		// Keys 1 to 9 give sel 1 to 9. In pencil mode the digit's bit is toggled. Otherwise the
		// digit replaces the mark, which also drops any wrong flag.
		if ((sel = (byte)(code - GameCanvas.KEY_NUM0)) > 0 && sel <= 9) {
			if (marks[cursorRow][cursorCol] == 0) 
				emptyCount--;
			
			if ((pencilMarks[cursorRow][cursorCol] & 1) == 0) {
				marks[cursorRow][cursorCol] = sel;
			} 
			else {
				pencilMarks[cursorRow][cursorCol] ^= (1 << sel);
			}
		}
	}
	 
	/**
	 * Length of the horizontal run of empty cells containing the given cell.
	 */
	private int countRunAcross(int row, int col){
		// Walks left to the wall that starts the run, then counts empty cells rightward until the
		// next wall or the grid edge. Example: wall at column 2, empty cells at 3 to 5, wall at 6.
		// Starting at column 4, the walk stops at 2 and the count is 3.
		int n = 0;
	       while ( --col > 0 )
	       {
	         if (cellData[row][col] != 0)
	            break;
	       }
	       while ( ++col < cols )
	       {
	         if (cellData[row][col] != 0)
	            break;
	         ++n;
	     
	       }
		return n;
	}
	
	/**
	 * Length of the vertical run of empty cells containing the given cell.
	 */
	private int countRunDown(int row, int col) {
		int n = 0;
	       // This is the same walk as countRunAcross, done down the column.
	       while ( --row > 0 )
	       {
	         if (cellData[row][col] != 0)
	            break;
	       }
	       while ( ++row < rows )
	       {
	         if (cellData[row][col] != 0)
	            break;
	         ++n;
	     
	       }
		return n;
	}
	
	/**
	 * Switches to the given state, doing the work it needs first.
	 */
	public final void changeState(int state) {
		// Inside this method the parameter state hides the field. Cases assign the parameter to
		// choose what the final assignment stores, and until then this.state still holds the
		// previous state. RETURN and CONTINUE in solution view store SHOWSOLUTION themselves and
		// return early.
		switch (state) {
		// Starts a fresh game: builds a puzzle, switches the canvas to App.game and restarts the
		// clock from zero.
		case STATE_BOARD:
			// Start a new game
			showingSolution = false;
			started = true;
			
			elapsed = 0;
			startTime = System.currentTimeMillis();
			
			newGame();
			GameCanvas.canvas.setScreen(App.game);
			setupLevel();
			needsRedraw = true;
			
			savedRow = cursorRow;
			savedCol = cursorCol;
			
			initStep = 1;
			break;
			
		case STATE_MENU:
			try {
				savedRow = cursorRow;
				savedCol = cursorCol;
	
				// The menu covers the board area and lists submenuItems.
				menu = new ScrollMenu(submenuItems, boardWidth, boardHeight, boardLeft, boardTop, (byte)0, font, true);
				if (this.state == STATE_SHOWSOLUTION) {
					// Coming from the solution view, items 2 (restart) and 4 (solve) are disabled.
					menu.disabled[2] = 1;
					menu.disabled[4] = 1;
				}
					
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		
		case STATE_RETURN:
			GameCanvas.canvas.setScreen(App.game);
			setupLevel();
			needsRedraw = true;
			
			startTime = System.currentTimeMillis() - elapsed;
			
			if (showingSolution) {
				this.state = STATE_SHOWSOLUTION;
				return;
			}
			
			state = STATE_BOARD;
			break;

		// Clears every mark and pencil mark but keeps the same walls, clues and solution.
		case STATE_RESTART:
			// Restart game
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					marks[i][j] = 0;
					pencilMarks[i][j] = 0;
				}
			}
			elapsed = 0;
			startTime = System.currentTimeMillis();
			needsRedraw = true;
			
			showingSolution = false;
			
			state = STATE_BOARD;
			break;
		
		case STATE_NEWGAME:
			// New Game
			elapsed = 0;
			startTime = System.currentTimeMillis();
			
			newGame();
			needsRedraw = true;
			showingSolution = false;
			started = true;
			
			state = STATE_BOARD;
			break;
			
		// Fills in the solution, with missing or wrong digits flagged, clears all pencil marks and
		// hides the cursor. started is cleared, so saveGame stores no board afterwards.
		case STATE_SHOWSOLUTION:
			// Show solution
			resetMarks();
			
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					pencilMarks[i][j] = 0;
				}
			}

			cursorRow = -1;
			cursorCol = -1;
						
			showingSolution = true;

			needsRedraw = true;
			
			started = false;
			
			break;

		case STATE_COMPLETE:
			started = false;
			
			// Is this the best time?
			if (elapsed < bestTimes[level * 3 + variant]) {
				// One slot per level and variant: level 2 with variant 1 uses slot 7 of 15.
				bestTimes[level * 3 + variant] = elapsed;
			}
	
			GameCanvas.canvas.setScreen(App.credits);
			showingSolution = false;
			break;
			
		case STATE_CONTINUE:
			cursorRow = savedRow;
			cursorCol = savedCol;
			needsRedraw = true;
			
			if (showingSolution) {
				this.state = STATE_SHOWSOLUTION;
				return;
			}
			
			startTime = System.currentTimeMillis() - elapsed;
			state = STATE_BOARD;
			break;
			
		// Opens the solution view from another screen without touching the marks; the parameter
		// becomes SHOWSOLUTION.
		case STATE_OPENSOLUTION:
			cursorRow = -1;
			cursorCol = -1;
			state = STATE_SHOWSOLUTION;
			showingSolution = true;
	
			GameCanvas.canvas.setScreen(App.game);
			needsRedraw = true;
			break;
	
		// Builds the help text for the cell: the row header, every digit set matching the row
		// run's length and clue, a blank line, then the same for the column run.
		case STATE_CLUES:
			textScroll = 0;
			
			textLines.removeAllElements();
			
			textLines.addElement(buttonTexts[3]);
			addSumCombinations(countRunAcross(cursorRow, cursorCol), clueRight(cursorRow, cursorCol));
			textLines.addElement("\n");
			textLines.addElement(buttonTexts[4]);
			addSumCombinations(countRunDown(cursorRow, cursorCol), clueDown(cursorRow, cursorCol));
			
			// textScrollMin lets the last line reach the bottom of the area. Example: 20 lines of
			// 12 pixels in a 150-pixel area give -240 + 150 = -90; text that already fits gives 0.
			textScrollMin = - textLines.size() * (font.height + 2) + boardHeight;
			
			if (textScrollMin > 0)
				textScrollMin = 0;
			
			break;
		}
		
		this.state = (byte)state;
	}

	/**
	 * Walks up past the empty cells to the wall that starts this column's run and returns that
	 * wall's high byte, which is the column sum.
	 */
	private int clueDown(int row, int col) {
		 while ( --row > 0 )
	    {
	         if (cellData[row][col] != 0)
	            break;
	    }
	    return ((cellData[row][col] & 0xff00) >> 8);
	}

	/**
	 * Finds the clue cell left of the run, as countRunAcross does, and returns its low byte.
	 */
	private int clueRight(int row, int col) {
	       
	    int scanner = col;
	    while ( --scanner > 0 )
	    {
	         if (cellData[row][scanner] != 0)
	            break;
	    }
	    return (cellData[row][scanner] & 0xff);
	}

	/**
	 * Paints the view of the game.
	 */
	 public final void paint(Graphics g) {
		 // The clip is reset first because drawCell and the text view leave narrower clips behind.
		 g.setClip(0, 0, screenWidth, screenHeight);

		 if (needsBackground) {
			 // Border frames: 14 is centred at the top, 17 sits left and 15 right below it, and 16
			 // is at the bottom; the board area is then filled with BG_COLOR.
			 sprites.drawFrame(g, 14, (GameCanvas.canvas.getWidth() - sprites.regions[14].width) >> 1, 0, 0);
			 sprites.drawFrame(g, 17, 0, sprites.regions[14].height, 0);
			 sprites.drawFrame(g, 15, screenWidth, sprites.regions[14].height, 0);
			 sprites.drawFrame(g, 16, 0, GameCanvas.canvas.getHeight(), 0);
			 g.setColor(BG_COLOR);
			 g.fillRect(boardLeft, boardTop, boardWidth + 1, boardHeight);
			 needsBackground = false;
		 }
		 
		 switch (state) {
			 // Pause screen: black fill, the pause text centred, and footer buttons.
			 case STATE_PAUSED:
				 g.setColor(0x000000);
				 g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
				 font.drawString(g, buttonTexts[5], GameCanvas.canvas.getWidth() >> 1, GameCanvas.canvas.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
	
				 // Footer
				 buttonSprites.drawFrame(g, 0, 0, screenHeight, 0);
				 buttonSprites.drawFrame(g, 7, 0, screenHeight, 0);
				 buttonSprites.drawFrame(g, 1, screenWidth, screenHeight, 0);
				 buttonSprites.drawFrame(g, 4, screenWidth, screenHeight, 0);
				 break;
				 
			case STATE_BOARD:
			case STATE_SHOWSOLUTION:
				drawBoard(g);
				break;
	
			case STATE_CLUES:
				// HUD
				sprites.drawFrame(g, 16, 0, GameCanvas.canvas.getHeight(), 0);
				
				buttonSprites.drawFrame(g, 1, screenWidth, screenHeight, 0);
				buttonSprites.drawFrame(g, 4, screenWidth, screenHeight, 0);
				sprites.drawFrame(g, 61, screenWidth >> 1, screenHeight, 0);
				
				// Text area
				g.setColor(0);
				g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
				g.fillRect(boardLeft, boardTop, boardWidth, boardHeight);
				
				int n = textLines.size();
				int lineHeight = font.height + 2;
				int first = -textScroll / lineHeight;
				// first is the index of the top visible line. The loop starts up to one line above
				// boardTop, so a partly scrolled line shows its lower part. Example: textScroll
				// -30 with line height 12 gives first 2 and a start 6 pixels above boardTop.
				for (int i = boardTop + (textScroll % lineHeight); i < boardTop + boardHeight && first < n; i+=lineHeight) {
					String line = (String)textLines.elementAt(first++);
					if (!line.startsWith("\n")) {
						font.drawString(g, line, boardLeft, i, 0);
					}
				}
					
				break;
				
			case STATE_MENU:
				// The menu is painted first; the clip is then widened so the footer can be drawn
				// over the bottom border.
				menu.paint(g);

				g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
				sprites.drawFrame(g, 16, 0, GameCanvas.canvas.getHeight(), 0);
				buttonSprites.drawFrame(g, 0, 0, screenHeight, 0);
				buttonSprites.drawFrame(g, 7, 0, screenHeight, 0);
				buttonSprites.drawFrame(g, 1, screenWidth, screenHeight, 0);
				buttonSprites.drawFrame(g, 4, screenWidth, screenHeight, 0);
				sprites.drawFrame(g, 61, screenWidth >> 1, screenHeight, 0);

				break;
		}
	 }


	/**
	 * Draws one 15-pixel cell, then fills any space right of the last column or below the last row
	 * with the background. While scrolling, the cell is placed relative to viewLeft and viewTop
	 * and skipped when outside the view. One extra row and column past the view are drawn and cut
	 * off by the board clip.
	 */
	private void drawCell(Graphics g, int col, int row) {
		int tx, ty;
		
		if (!scrolling) {
			tx = boardX + col * 15;
			ty = boardY + row * 15;
		} else if (!(row < viewTop  || row > viewTop + visibleRows || col < viewLeft || col > viewLeft + visibleCols)) {
			tx = (col - viewLeft);
			ty = (row - viewTop);
			
			if (tx < 0 || ty < 0 || tx > visibleCols || ty > visibleRows)
				return;
			
			tx = boardX + tx * 15;
			ty = boardY + ty * 15;
		} else {
			return;
		}
		g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
		g.clipRect(tx, ty, 15, 15);
		
		// Empty cells show frame 1 plus the mark. In pencil mode a small digit (frame 32 + digit)
		// sits beside the candidates. Otherwise a mark uses frame 41 + digit, and a negative mark
		// uses frame 50 + its size to show it is wrong.
		switch (cellData[row][col]) {
		case 0:
			if (col == cursorCol && row == cursorRow && cursorBlink[blinkIndex] == 1) {
				sprites.drawFrame(g, 18, tx, ty, 0);
			} else {
				sprites.drawFrame(g, 1, tx, ty, 0);
			
				int number = marks[row][col];
				if ((pencilMarks[row][col] & 1) == 1) {
					if (number < 0) number = -number;
					
					if (marks[row][col] > 0)
						sprites.drawFrame(g, 32 + number, tx + 7, ty + 1, 0);

					drawPencilMarks(g, tx + 2, ty + 2, row, col);
				} else {
					if (marks[row][col] > 0) {
						sprites.drawFrame(g, 41 + number, tx + 7, ty + 1, 0);
					}
					else if (marks[row][col] < 0) {
						sprites.drawFrame(g, 50 - number, tx + 7, ty + 1, 0);
					}
				}
			}
			break;
			
		// (short)0xffff is -1, a wall with no clue.
		case (short)0xffff:
			if (col == cursorCol && row == cursorRow && cursorBlink[blinkIndex] == 1) {
				sprites.drawFrame(g, 19, tx, ty, 0);
			} else {
				sprites.drawFrame(g, 0, tx, ty, 0);
			}
			break;
			
		default:
			if (col == cursorCol && row == cursorRow && cursorBlink[blinkIndex] == 1) {
				if (cursorHighlight == 0) {
					sprites.drawFrame(g, 21, tx, ty, 0);
				} else {
					sprites.drawFrame(g, 20, tx, ty, 0);
				}
			} else {
				sprites.drawFrame(g, 2, tx, ty, 0);
			}
			// The row clue is drawn in the top-right corner and the column clue in the bottom-left
			// corner, raised by the height of a digit frame.
			if ((cellData[row][col] & 0xff) > 0)
				drawNumber(g, cellData[row][col] & 0xff, tx + 15 - 1, ty + 1, Graphics.TOP | Graphics.RIGHT);
			
			if ((cellData[row][col] & 0xff00) > 0)
				drawNumber(g, (cellData[row][col] & 0xff00) >> 8, tx + 1, ty + 15 - sprites.regions[4].height - 1, 0);
			
			break;
		}
		
		g.setColor(BG_COLOR);
		
		// Last row is cropped
		if (row == rows - 1) {
			int y = ty + 15;
			g.setClip(tx, y, 15, boardTop + boardHeight - y);
			g.fillRect(tx, y, 15, boardTop + boardHeight - y);
		}
		
		// Last col is cropped
		if (col == cols - 1) {
			tx = tx + 15;
			g.setClip(tx, ty, boardLeft + boardWidth - tx, 15);
			g.fillRect(tx, ty, boardLeft + boardWidth - tx, 15);
		}
	}

	/**
	 * Draws up to seven pencil marks of a cell in a grid of three columns.
	 */
	private void drawPencilMarks(Graphics g, int x, int y, int row, int col) {
		byte j = 0;
		
		for (byte i = 1; i < 10; i++) {
			if ((pencilMarks[row][col] & (1 << i)) > 0) {
				// The j-th candidate found goes to column j % 3 and row j / 3 of a 4 by 6 pixel
				// grid, so the fourth one (j = 3) starts the second row.
				sprites.drawFrame(g, 22 + i, x + 4 * (j%3), y + 6 * (j / 3), 0);
				
				j++;
				if (j == 7)
					return;
			}
		}	
	}

	
	/**
	 * Frame 4 + d shows digit d. Example: 23 right-aligned at x draws the 3 ending at x, then the
	 * 2 ending one pixel left of the 3.
	 */
	private void drawNumber(Graphics g, int sum, int x, int y, int textAlign)
	{
		// Clues have one or two digits (at most 45), drawn with frames 4..13. Right alignment lays
		// digits right to left, offsetting each by its frame's width.
		if (textAlign == (Graphics.TOP | Graphics.RIGHT)) {
			// Space occupied must be subtracted from coords
			int digit = sum % 10;
			x -= sprites.regions[4 + digit].width;
			sprites.drawFrame(g, 4 + digit, x, y, 0);
			
			sum = sum / 10;
			if (sum > 0) {
				x -= ( 1 + sprites.regions[4 + sum].width);
				sprites.drawFrame(g, 4 + sum, x, y, 0);
			}
		} else {
			// Leftmost digit drawn first
			int digit = sum / 10;
			
			if (digit > 0) {
				sprites.drawFrame(g, 4 + digit, x, y, 0);
				x += (1 + sprites.regions[4 + digit].width);
			}
			
			sprites.drawFrame(g, 4 + (sum % 10), x, y, 0);
		}
	}


	/**
	 * needsRedraw repaints the header, the board background and every cell. cellsDirty alone
	 * repaints every cell. Otherwise only the 3 by 3 block around the cursor is drawn, which
	 * covers the blink and a one-cell move, whose previous cell stays inside the block. The
	 * footer, cursor buttons and clock are drawn last.
	 */
	private void drawBoard(Graphics g) {
		int i, j;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		if (needsRedraw) {
			// Header
			sprites.drawFrame(g, 14, (GameCanvas.canvas.getWidth() - sprites.regions[14].width) >> 1, 0, 0);
			sprites.drawFrame(g, 17, 0, sprites.regions[14].height, 0);
			sprites.drawFrame(g, 15, screenWidth, sprites.regions[14].height, 0);
			
			g.setColor(BG_COLOR);
			g.fillRect(boardLeft, boardTop, boardWidth + 1, boardHeight);
			
			cellsDirty = true;
			needsRedraw = false;
		}
		
		// Cells
		if (cellsDirty) {
			for (i = 0; i < rows ; i++) 
				for (j = 0; j < cols ; j++) 
					drawCell(g, j, i);
			
			cellsDirty = false;
		} else {
			// Draw only adjacent cells
			for (i = cursorRow - 1; i < cursorRow + 2; i++) {
				if (i < 0 || i >= rows) continue;
					
				g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
				
				for (j = cursorCol - 1; j < cursorCol + 2; j++)	{
					if (j < 0 || j >= cols) continue;
						
					drawCell(g, j, i);
				}
			}
		}
		
		// Bottom strip not covered by table
		g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
		
		if (cursorRow + 2 > rows) {
			g.setColor(BG_COLOR);
			i = boardY + rows * 15;
			g.fillRect(boardLeft, i, boardWidth + 1, boardTop + boardHeight - i);
		}
		
		
		g.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
		sprites.drawFrame(g, 16, 0, GameCanvas.canvas.getHeight(), 0);
		sprites.drawFrame(g, 15, screenWidth, sprites.regions[14].height, 0);

		// Footer
		buttonSprites.drawFrame(g, 0, 0, GameCanvas.canvas.getHeight(), 0);
		buttonSprites.drawFrame(g, 3, 0, screenHeight, 0);
		
		// Cursor buttons appear only while the cursor is on the grid, not while it is -1 in
		// solution view; frame 5 or 6 shows whether the cell is in pencil mode.
		if (cursorRow >= 0 && cursorCol >= 0) {
			buttonSprites.drawFrame(g, 1, screenWidth, screenHeight, 0);
			if ((pencilMarks[cursorRow][cursorCol] & 1) == 0)
				buttonSprites.drawFrame(g, 5, screenWidth, screenHeight, 0);
			else
				buttonSprites.drawFrame(g, 6, screenWidth, screenHeight, 0);
		}	
		sprites.drawFrame(g, 60, GameCanvas.canvas.getWidth() >> 1, screenHeight, 0);
		font.drawString(g, formatTime(elapsed), screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Formats a time in milliseconds as minutes and seconds.
	 */
	private static String formatTime(int t) {
		// Example: 125000 ms is 2 minutes and 5 seconds, written 2:05; seconds below 10 get a
		// leading zero.
		String seconds = null;
		
		if ((t/1000)%60 > 9)
			seconds = new StringBuffer().append((t/1000)%60).toString();
		else
			seconds = new StringBuffer().append("0").append((t/1000)%60).toString();
	
		return new StringBuffer().append(t/60000).append(":").append(seconds).toString();
	}

	/**
	 * Puts the solution on the board, negated where the player's mark was wrong.
	 */
	private void resetMarks() {
		// Both loops start at 1 because fillSolution leaves row 0 and column 0 at 0. A mark equal
		// to the solution in either sign becomes the plain digit; anything else, including an
		// empty cell, becomes the negated digit. Walls hold 0 in both arrays and stay 0.
		for (int i = 1; i < rows; i++) {
			for (int j = 1; j < cols; j++) {
				if (marks[i][j] == solution[i][j] || -marks[i][j] == solution[i][j]) {
					marks[i][j] = solution[i][j];
				} else {
					marks[i][j] = (byte) -solution[i][j];
				}
			}
		}
	}

	/**
	 * Sets rows and cols from levelSizes and centres the grid in the board area. An axis that does
	 * not fit is pinned to the area's edge and turns scrolling on. Example: cols 8 is 120 pixels,
	 * so with boardWidth 150, boardX is boardLeft + 15.
	 */
	private void setupLevel() {
		scrolling = false;
		cols = levelSizes[level][0];
		rows = levelSizes[level][1];

		boardX = boardLeft + ((boardWidth - (cols * 15)) >> 1);
		boardY = boardTop + ((boardHeight - (rows * 15)) >> 1);
		
		if ((cols * 15) > boardWidth) {
			boardX = boardLeft;
			scrolling = true;
		}
		
		if ((rows * 15) > boardHeight) {
			boardY = boardTop;
			scrolling = true;
		}
		
		// Reset scroll data
		viewTop = 0;
		lastViewTop = 0;

		viewLeft = 0;
		lastViewLeft = 0;

		scrollThresholdY = (byte) (visibleRows >> 2);
		scrollThresholdX = (byte) (visibleCols >> 2);
	}
	
	/**
	 * Sizes the arrays for the current level, regenerates walls until fillSolution finds a
	 * solution, then writes the clue sums. The cursor starts at 0,0, in row 0, which generateWalls
	 * makes all walls.
	 */
	public final void newGame() {
		setupLevel();

		if (cellData != null) {
			for (int i = 0; i < cellData.length; i++) {
				cellData[i] = null;
				solution[i] = null;
				marks[i] = null;
				pencilMarks[i] = null;
			}
		}

		cellData = new short[rows][cols];
		solution = new byte[rows][cols];
		marks = new byte[rows][cols];
		pencilMarks = new short[rows][cols];

		prevVariant = variant;
		prevLevel = level;
		
		do {
			generateWalls();
		} while (fillSolution() == 0);
		
		computeClues();

		// Clear marks
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				marks[i][j] = 0;
			}
		}

		
		cursorCol = 0;
		cursorRow = 0;
	}

	/**
	 * Returns a gap of 3 to 11 from thresholds[variant]. A random byte is made nonnegative, and
	 * the gap is 3 plus the index of the first entry above it. Example: variant 0 with value 90:
	 * 54 and 87 are not above it but 106 is, so the gap is 5. Row 0 gives most values short gaps;
	 * row 2 spreads them evenly.
	 */
	private byte pickGap(Random rnd) {
		int i = 0;
		byte n = (byte)rnd.nextInt();
		
		if (n < 0) n = (byte)-n;
		
		for (i = 0; i < 8; i++) {
			if (thresholds[variant][i] > n) {
				break;
			}
		}
		
		return (byte)(i + 3);
	}

	/**
	 * Lays out walls row by row, with row 0 all walls. In other rows gap counts down across the
	 * cells. While it stays positive the cell is empty; when it runs out, one or more walls are
	 * placed and pickGap sets the next gap, so a gap of g leaves g - 1 empty cells. countUp keeps
	 * walls from being placed right under a lone empty cell.
	 */
	private void generateWalls() {
		Random rnd = new Random();
		rnd.nextInt();

		int j = 0, k = 0;
		short gap = 0;
	     
		for (int i = 0; i < rows; i++) {
			j = 0;
			gap = 0;
			
			while (j < cols) {
				if (i == 0) {
					cellData[0][j] = -1;
				} else if (--gap > 0) {
					cellData[i][j] = 0; 
					
					// On the last row, an empty cell under a wall would be a one-cell vertical
					// run. It becomes a wall if room remains and the run to its left has more than
					// one cell; otherwise the wall above it is emptied.
					if (i==rows-1 && cellData[i-1][j] == -1)
					{
						if (j<cols-3 && countLeft(i,j)>1)
						{
							cellData[i][j] = -1;
							gap = pickGap(rnd);
						} else {
							cellData[i-1][j] = 0;
						}
					}
				} else {
					/* No cell */
					if (countUp(i,j) == 1) 
					{
						if (j < cols-3) 
						{
							/* Avoid a vertical run of a single cell */
							cellData[i][j] = 0;
							j = j+1;
							gap = 2;
							continue;
						} 
						
						// Too near the right edge to start a new run, so the previous cell is
						// emptied and gap grows by 2. j is not advanced, so this cell is handled
						// again as part of that run.
						cellData[i][j-1] = 0;
						gap+=2;
						continue;
					} 
					
					// Three columns from the end, one wall with gap 3 leaves the last two cells as
					// a run. With cols 8, column 5 is a wall and columns 6 and 7 are empty.
					if (j==cols-3)
					{
						cellData[i][j] = -1;
						gap = 3;
					}
					else if (j <= cols-3)
					{
						// k extra walls in a row, from 0 to 2 - variant, so variant 2 never stacks
						// walls. A step that would land under a lone empty cell is undone.
						k = rnd.nextInt()%(3 - variant);
						if (k<0) k = -k;
						
						while (k-- > 0)
						{
							cellData[i][j] = -1; 
							j = j+1;
							if (countUp(i,j) == 1)
								j = j-1;
						}
						cellData[i][j] = -1;
						gap = pickGap(rnd);
					}
					else
					{
						// The last two columns have no room for a run, so the cell becomes a wall.
						cellData[i][j] = -1;
					}
				}
				
				j++;
			}
			
			rnd.nextInt();
		}
	}

	/**
	 * Picks a random digit for each empty cell, avoiding digits already used in the current
	 * horizontal run (rowMask) and vertical run (colMask[j]); bit k stands for digit k + 1. Any
	 * wall clears both masks, since a new run starts after it. There is no backtracking: after 9
	 * draws without a free digit it returns 0, and newGame builds new walls.
	 */
	private int fillSolution() {
		int i = 0, j = 0;
		byte k = 0;
		short rowMask = 0;
		short colMask[] = new short[cols];
		byte tries = 0;
		Random rnd = new Random();
	     
		for (i = 1; i < rows; i++) {
			rowMask = 0;
			
			for (j = 1; j < cols; j++) {
				tries = 0;
				if (cellData[i][j] == 0) {
					do {
						k = (byte)(rnd.nextInt() % 9);
						if (k < 0) k = (byte)-k;
						
						tries++;
	
						if (tries >= 9) {
							colMask[j] = 0;
							return 0;
						}
	
					} while ((rowMask & (1 << k)) != 0 || (colMask[j] & (1 << k)) != 0);
	
					rowMask |= (1 << k);
					colMask[j] |= (1 << k);
					solution[i][j] = (byte)(k + 1);
				} else {
					rowMask = 0;
					colMask[j] = 0;
				}
			}
	     }
	
	     return 1;
	}
	
	/**
	 * Turns each wall in front of a run into a clue. A wall with an empty cell to its right gets
	 * the row sum as its value. A wall with an empty cell below it adds the column sum shifted
	 * into the high byte.
	 */
	private void computeClues ()
	{
		int i, j;
	     
	     for ( i = rows-1; i >= 0; --i )
	     {
	         for ( j = cols-1; j >= 0; --j )
	         {
	             if ( j+1 < cols && cellData[i][j] != 0 && cellData[i][j+1] == 0 )
	                cellData[i][j] = (short)(sumRight(i,j));
	     
	             if ( i+1 < rows && cellData[i][j] != 0 && cellData[i+1][j] == 0 )
	             {
	                 // A wall without a row clue is still -1, so it is zeroed first. Adding to -1
	                 // would leave 0xff in the low byte. Example: row sum 17 and column sum 23
	                 // give 17 + 23 * 256 = 5905.
	                 if (cellData[i][j] == (short)-1)
	                    cellData[i][j] = 0;
	     
	                 cellData[i][j] += (sumDown(i,j)<<8);
	             }
	         }
	     }
	}

	/**
	 * Adds the solution digits of the empty cells right of col, up to the next non-empty cell or
	 * the grid edge; sumDown does the same downward.
	 */
	private int sumRight (int row, int col)
	{
		int n = 0;
		while ( ++col < cols )
	   {
	     if (cellData[row][col] != 0)
	        break;
	     
	     n += solution[row][col];
	   }
		return n;
	}

	private int sumDown (int row, int col)
	{
		int n = 0;
		while ( ++row < rows )
	   {
	     if (cellData[row][col] != 0)
	        break;
	     
	     n += solution[row][col];
	   }
		return n;
	}

	/**
	 * Counts empty cells directly above row, stopping at the first wall; row 0 is never counted. A
	 * result of 1 means the cell above is a lone empty cell under a wall.
	 */
	private int countUp (int row, int col)
	{
		int i = 0;
		
	   while ( --row > 0)
	   {
	     if (cellData[row][col] != 0)
	        break;
	     
	     ++i;
	   }
	
	   return i;
	}

	/**
	 * The same count to the left, stopping at a wall or at column 0.
	 */
	private int countLeft (int row, int col)
	{
		int i = 0;
		
	   while ( --col > 0 )
	   {
	     if (cellData[row][col] != 0)
	        break;
	     
	     ++i;
	   }
		
	   return i;
	}

	/**
	 * Makes the board again after the difficulty changed.
	 */
	public final void applyDifficulty() {
		newGame();
	}

	/**
	 * Called before the game exits: the game is saved for the next start.
	 */
	public final void releaseGame() {
		saveGame();
	}

	/**
	 * Packs the game into one record. Byte 0 is 0 when resumed is true, byte 1 is the level, 2 the
	 * variant, 3 the started flag, and 4 to 7 hold elapsed. While started, bytes 8 to 11 hold
	 * rows, cols and the cursor. Six 100-byte blocks from 12 hold the cellData low and high bytes,
	 * solution, marks, and the pencil low and high bytes. Best times follow as 4-byte ints from
	 * 612.
	 */
	public final void saveGame()
	{
		byte size = (byte)bestTimes.length;
		// With 15 best times this is 612 + 60 = 672 bytes.
		byte d[][] = new byte[1][612 + size * 4];
		byte i;
		
		if (resumed == true)
			d[0][0] = 0;
		else
			d[0][0] = 1;
		
		d[0][1] = level;
		d[0][2] = variant;
		
		if (started)
			d[0][3] = 1;
		else
			d[0][3] = 0;
		
		for (i = 0; i < size; i++)
			GameCanvas.putInt(bestTimes[i], d[0], 612+i*4);
		
		GameCanvas.putInt(elapsed, d[0], 4);
		
		if (started)
		{
			d[0][8] = rows;
			d[0][9] = cols;
			d[0][10] = cursorRow;
			d[0][11] = cursorCol;
	
			for (i = 0; i < rows; i++)
				for (byte j = 0; j < cols; j++)
				{
					// Cell (i, j) sits at i * rows + j in each block. Since cols never exceeds
					// rows in levelSizes, every cell gets its own slot, and the largest is 9 * 10
					// + 9 = 99.
					d[0][12 + i * rows + j] = (byte)(cellData[i][j] & 0xff);
					d[0][112 + i * rows + j] = (byte) ((cellData[i][j] & 0xff00) >> 8);
					d[0][212 + i * rows + j] = solution[i][j];
					d[0][312 + i * rows + j] = marks[i][j];
					d[0][412 + i * rows + j] = (byte)(pencilMarks[i][j] & 0xff);
					d[0][512 + i * rows + j] = (byte) ((pencilMarks[i][j] & 0xff00) >> 8);
				}
		}
		
		GameCanvas.saveRecord("PARTIDA", d);
	}
	
	/**
	 * Reads back what saveGame wrote. The level must be read before setupLevel, which takes rows
	 * and cols from it to size the arrays. The board is rebuilt only when the saved started flag
	 * is set, and if reading throws, started is cleared.
	 */
	public final void loadGame()
	{
		byte i = 0;
		
		// 15 slots: 5 levels times 3 variants, indexed as changeState does.
		bestTimes = new int[15];
	
		// Each slot starts at 9999000 ms, shown by formatTime as 166:39, so any finished game
		// beats it.
		for (i = (byte)(bestTimes.length-1); i >= 0; i--)
			bestTimes[i] = 9999000;
	
		byte size = (byte)(bestTimes.length);
	
		resumed = true;
		
		byte d[][] = null;
		d = GameCanvas.loadRecord("PARTIDA");
		try
		{
			if (d[0][0] == 1)
				resumed = false;
			
			if (d[0][3] == 1)
				started = true;
			
			level = d[0][1];
			prevLevel = d[0][1];
			prevVariant = d[0][2];
	
			variant = d[0][2];
	
			for (i = 0; i < size; i++)
				bestTimes[i] = GameCanvas.getInt(d[0], 612+i*4);
	
	        if (started)
	        {
	            elapsed = GameCanvas.getInt(d[0], 4);
	            // Moves startTime so the restored clock continues from the saved elapsed value.
	            startTime = System.currentTimeMillis() - elapsed;
	
	            setupLevel();
	            
	    		cursorRow = d[0][10];
	    		cursorCol = d[0][11];
	            
	    		cellData = new short[rows][cols];
	    		solution = new byte[rows][cols];
	    		marks = new byte[rows][cols];
	    		pencilMarks = new short[rows][cols];
	    		
	    		for (i = 0; i < rows; i++)
	    			for (byte j = 0; j < cols; j++)
	    			{
	    				// The shifted high byte is sign-extended, but the short cast keeps only 16
	    				// bits, so a wall saved as 0xff and -1 comes back as -1.
	    				cellData[i][j] = (short)((d[0][12 + i * rows + j] & 0xff) | (d[0][112 + i * rows + j] << 8));
	    				solution[i][j] = d[0][212 + i * rows + j];
	    				marks[i][j] = d[0][312 + i * rows + j];
	    				pencilMarks[i][j] = (short)((d[0][412 + i * rows + j] & 0xff) | (d[0][512 + i * rows + j] << 8));
	    			}
	        }
		} catch (Exception e) {
			started = false;
		}
	}
	
	/**
	 * Returns false when another cell of the same vertical or horizontal run holds this digit,
	 * flagged or not. Each walk stops at the first non-empty cell or at index 0. With digit 0, a
	 * cell fails whenever another cell in its runs is also still empty.
	 */
	private boolean canPlaceDigit (int digit, int i, int j)
	{
		int a, b;
    
		a = i;
		while ( --a > 0 && cellData[a][j] == 0 )
		{
			if (marks[a][j] == digit || marks[a][j] == -digit)
               return false;
		}
		
	    a = i;
	    while ( ++a < rows && cellData[a][j] == 0 )
	    {
			if (marks[a][j] == digit || marks[a][j] == -digit)
				return false;
	    }
	
	    b = j;
	    while ( --b > 0 && cellData[i][b] == 0 )
	    {
			if (marks[i][b] == digit || marks[i][b] == -digit)
				return false;
	    }
	
	    b = j;
	    while ( ++b < cols && cellData[i][b] == 0 )
	    {
			if (marks[i][b] == digit || marks[i][b] == -digit)
				return false;
	    }
	
	    return true;
	}

	/**
	 * Clears every wrong flag first, then rebuilds them. An empty cell whose mark repeats in its
	 * runs is negated, and each clue cell checks the totals of its runs. Returns true only when
	 * none of these checks failed.
	 */
	private boolean checkBoard() {
		boolean solved = true;
		int i = 0, j = 0;
		
		for (i = 0; i < rows; i++)
			for (j = 0; j < cols; j++)
			{
				if (marks[i][j] < 0)
					marks[i][j] = (byte)-marks[i][j];
			}
		
	    // Row-major order visits each clue before the cells of its runs, but a column clue in an
	    // earlier row may already have negated marks of a row's run, so row sums read their size.
	    for ( i = 0; i < rows; i++ )
	    {
	        for ( j = 0; j < cols; j++ )
	        {
	            if (cellData[i][j] == -1 || cellData[i][j] == 0 )
	            {
	                // Only empty cells are tested; a repeated digit is negated so drawCell shows
	                // it with the wrong-digit frames.
	                if (cellData[i][j] == 0 && !canPlaceDigit(marks[i][j],i,j))
	               {
	                   solved = false;
	                   if (marks[i][j] > 0)
	                      marks[i][j] = (byte)-marks[i][j];
	               }
	            }
	            else
	            {
	                if ( (cellData[i][j] & 0xff) > 0 && !checkRowSum((cellData[i][j] & 0xff),i,j) )
	                    solved = false;
	     
	                if ( ((cellData[i][j] & 0xff00)>>8) > 0 && !checkColSum(((cellData[i][j] & 0xff00)>>8),i,j) )
	                    solved = false;
	            }
	        }
	    }
	    
	    return solved;
	}

	/**
	 * Checks the horizontal run right of a clue cell, negating its marks when the sum is wrong.
	 */
	private boolean checkRowSum (int sum, int row, int col)
	{
		int total = 0;
		boolean solved = true;
		byte incompleteCheck = 0;
		int k;
	       
		while (++col < cols && cellData[row][col] == 0 )
		{
			if (marks[row][col] == 0) {
				solved = false;
				++incompleteCheck;
			}
			total += Math.abs(marks[row][col]);
		}
	       
		// && binds tighter than ||. A full run with the wrong total fails, and so does a partly
		// filled run whose total already exceeds the clue. Example: clue 10 over three cells
		// holding 7, 5 and nothing gives 12 > 10, so 7 and 5 are negated.
		if (incompleteCheck == 0 && total != sum || total > sum)
		{
			solved = false;
			// k starts one past the run's end, so the walk back covers exactly the run's cells up
			// to the clue wall.
			k = col;
			while ( --k > 0 && cellData[row][k] == 0 )
			{
				if (marks[row][k] > 0)
				{
					marks[row][k] = (byte)-marks[row][k];
				}
			}
		}
		return solved;
	}

	/**
	 * Checks the vertical run below a clue cell, negating its marks when the sum is wrong.
	 */
	private boolean checkColSum (int sum, int row, int col)
	{
		int total = 0;
		boolean solved = true;
		byte incompleteCheck = 0;
		int k;
	       
		while (++row < rows && cellData[row][col] == 0 )
		{
			if (marks[row][col] == 0) {
				solved = false;
				++incompleteCheck;
			}
			total += marks[row][col];
		}
	       
		// Same rule as checkRowSum, walking down from the clue and then back up to it.
		if (incompleteCheck == 0 && total != sum || total > sum)
		{
			solved = false;
			k = row;
			while (--k > 0 && cellData[k][col] == 0 )
			{
				if (marks[k][col] > 0)
					marks[k][col] = (byte)-marks[k][col];
			}
		}
		return solved;
	}

	/**
	 * Adds every set of n distinct digits adding up to sum to the text lines.
	 */
	private void addSumCombinations(int n, int sum) 
	{
		byte[] maxValues = new byte[n];
		 
		for (int i = 0; i < n; i++ ) {
			// maxValues[i] is the largest digit position i can hold while the later, strictly
			// larger digits still fit under 10. For n = 3 the bounds are 7, 8 and 9.
			maxValues[i] = (byte)(10 - n + i);
		}
		
		if (n <= 0)
			return;
		 
		// The nested loops keep digits strictly increasing, so each set appears once in ascending
		// order. For n = 2 and sum 7 the lines are 1+6, 2+5 and 3+4. Nine levels cover the longest
		// possible run of distinct digits.
		for (int i = 1; i <= maxValues[0]; i++)
		{
			if (n > 1) {
				for (int j = i + 1; j <= maxValues[1]; j++)
				{
					if (n > 2) {
						for (int l = j + 1; l <= maxValues[2]; l++)
						{
							if (n > 3) {
								for (int ii = l + 1; ii <= maxValues[3]; ii++)
								{
									if (n > 4) {
										for (int jj = ii + 1; jj <= maxValues[4]; jj++)
										{
											if (n > 5) {
												for (int ll = jj + 1; ll <= maxValues[5]; ll++)
												{
													if (n > 6) {
														for (int iii = ll + 1; iii <= maxValues[6]; iii++)
														{
															if (n > 7) {
																for (int jjj = iii + 1; jjj <= maxValues[7]; jjj++)
																{
																	if (n > 8) {
																		for (int lll = jjj + 1; lll <= maxValues[8]; lll++)
																		{
																			if (sum == i+j+l+ii+jj+ll+iii+jjj+lll)
																			{
																				textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).append("+").append(ii).append("+").append(jj).append("+").append(ll).append("+").append(iii).append("+").append(jjj).append("+").append(lll).toString());
																			}
																		}
																	} else if (sum == i+j+l+ii+jj+ll+iii+jjj) {
																		textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).append("+").append(ii).append("+").append(jj).append("+").append(ll).append("+").append(iii).append("+").append(jjj).toString());
																	}
																}
															} else if (sum == i+j+l+ii+jj+ll+iii) {
																textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).append("+").append(ii).append("+").append(jj).append("+").append(ll).append("+").append(iii).toString());
															}
														}
													} else if (sum == i+j+l+ii+jj+ll) {
														textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).append("+").append(ii).append("+").append(jj).append("+").append(ll).toString());
													}
												}
											} else if (sum == i+j+l+ii+jj) {
												textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).append("+").append(ii).append("+").append(jj).toString());
											}
										}
									} else if (sum == i+j+l+ii) {
										textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).append("+").append(ii).toString());
									}
								}
							} else if (sum == i+j+l) {
								textLines.addElement(new StringBuffer().append(i).append( "+").append(j).append("+").append(l).toString());
							}
						}
					} else if (sum == i+j) {
						textLines.addElement(new StringBuffer().append(i).append( "+").append(j).toString());
					}
				}
			}
		}
	}

	/**
	 * Enters the pause state, stops the music and sets the canvas's running flag to the opposite
	 * of suspended. Any key in STATE_PAUSED then undoes the pause through keyPressed.
	 */
	public final void setSuspended(boolean suspended) {
		if (state != STATE_PAUSED) {
			savedState = state;
			state = STATE_PAUSED;
		}
		
		App.menu.setMusic(false);
		GameCanvas.canvas.running = !suspended;
	}
}
