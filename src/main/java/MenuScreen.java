/*
 * Runs the menus as a small state machine. Each state either parses a byte script from the scripts
 * table or builds its rows in code, filling two parallel lists: items holds the encoded label rows
 * and itemData holds the state each row leads to, or -1 for text rows. enter prepares the backdrop
 * board and the screen metrics, then runState builds the first state and lays out its rows. update
 * runs once per frame: it reads the GameCanvas key bits to move the selection, scroll text or pick
 * a target state, and feeds that target back into runState. paint draws the backdrop, header, rows
 * and arrows from the shared static layout, while wrapText splits strings into rows by font width
 * and a separate animated panel shows one wrapped string. All state is static, so only one menu
 * exists at a time, and initialize must run before enter.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    // Resources
    private static Sprite[] sprites = GameCanvas.sprites;
    private static Font[] fonts = GameCanvas.fonts;
    
    // Graphics
    static int screenHeight = 0;
    static int screenWidth = 0;
    static int centerX = 0;
    static int centerY = 0;
    static Graphics graphics;
    
    private static GameCanvas controller;
    private static String message;
    
    // Constants
    private static final int MARGIN_DIV = 8; // Icon height / 8
    private static final int TOP_MARGIN_DIV = 4; // Screen height / 4
    /**
     * Used as the numerator of the header height: iconHeight * 5 / 4, so a 40 pixel icon reserves
     * a 50 pixel header.
     */
    private static final int POPUP_HEIGHT_DIV = 5; // Icon height * 5 / 4
    /**
     * Frames between repeats while a scroll key stays held; the first repeat waits RESET_DELAY + 3
     * frames.
     */
    private static final int RESET_DELAY = 2; // Frames between repeats while a key is held
    /**
     * animFrame and scrollTimer count from 1 up to this value and then drop back to 0, which ends
     * the transition or slide.
     */
    private static final int ANIM_STEPS = 8; // Animation steps when transitioning between menus
    /**
     * Number of phases that wobblePhase cycles through; the phase is passed with wobbleTable to
     * drawWaved for the selected row.
     */
    private static final int WOBBLE_COUNT = 12;
    
    // Script opcodes
    private static final int OP_HEADER = 1;
    private static final int OP_END = 2;
    private static final int OP_HORIZONTAL = 3;
    private static final int OP_SEPARATOR = 4;
    private static final int OP_VERSION = 5;
    private static final int OP_TEXT = 9;
    private static final int OP_WRAPPED_TEXT = 10;
    private static final int OP_HIGHLIGHT = 17;
    private static final int OP_ALT_HIGHLIGHT = 18;
    private static final int OP_LINK = 19;
    private static final int OP_MENU_LABEL = 23;
    private static final int OP_FULL_ITEM = 24;
    
    private static final int TEXT_GAME_OVER_PLAY_AGAIN = 59;
    private static final int TEXT_GAME_OVER_MENU = 60;
    private static final int TEXT_GAME_OVER_RETRY = 61;
    private static final int TEXT_GAME_OVER_BACK = 62;
    
    // State
	private static boolean firstRun = true;
	
	// Screen Layout
	private static int iconHeight = 0;
	private static int arrowWidth = 0;
	private static int arrowHeight = 0;
	private static int lineHeight = 0;
	private static int smallLineHeight = 0;
	private static int margin = 0;
	private static int topMargin = 0;
	private static int bottomY = 0;
	private static int listSpace = 0;
	private static int headerHeight = 0;
	private static int headerListSpace = 0;
	private static int popupY = 0;
	private static int popupHeight = 0;
	private static int listTop = 0;
	private static int listEnd = 0;
	private static int rowWidth = 0;
	
	// Menu Flags
	private static boolean hasHeader = false;
	private static boolean hasText = false;
	private static boolean scrollsHorizontally = false;
	private static boolean wrapAround = false;
	private static boolean inGame = false;
	private static boolean isTextMode = false;
	private static boolean hasScrollbar = false;
	private static boolean hasSeparator = false;
	
	// Target states and sprite indices
	private static int highlightId;
	private static int altHighlightId;
	/**
	 * selectedId and selectedAltId are handed to controller.setLabels after each layout;
	 * highlightId and altHighlightId are the target states of the confirm key and the 0x400 key,
	 * and -1 means none.
	 */
	private static int selectedId;
	private static int selectedAltId;
	
	// Timings and Logic counters
	private static int repeatDelay = 0;
	
	// Text buffers
	private static byte[] textBytes;
	private static byte[] titleBytes;
	
	// Lists
	private static ItemCache items;
	private static ItemCache itemData;
	
	// Label width cache
	private static int selectedLabelWidth = 0;
	
	// Saved selection indices for menu screens
	static int[] savedIndexes;
	
	// Menu State
	private static int state = 0;
	/**
	 * Index of the highlighted row; firstVisible is the first row drawn and visibleCount is how
	 * many rows fit.
	 */
	private static int selectedIndex = 0;
	private static int itemCount = 0;
	private static int firstVisible = 0;
	private static int visibleCount = 0;
	private static int rowHeight = 0;
	
	// Animation and Transition counters
	private static int scrollDir = 0;  // 0=still, 1=left, -1=right
	/**
	 * Counts the frames of a horizontal slide; scrollDir gives its direction and the slide ends
	 * when the timer reaches ANIM_STEPS.
	 */
	private static int scrollTimer = 0; 
	/**
	 * Nonzero while a menu-to-menu transition is playing; update sets it to 1 when a target is
	 * chosen.
	 */
	private static int animFrame = 0;
	private static boolean wasHeader = false; 
	/**
	 * Y of the selected row at the last paint; resetState copies it into prevSelectedY so the
	 * header-out transition can slide text up from there.
	 */
	private static int selectedY = 0;
	private static int prevSelectedY = 0;
	
	// Wobble animation properties
	private static int[] wobbleTable = new int[] {
		0, 0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -1,
		0,  2,  4,  5,  4,  2,  0, -2, -4, -5, -4, -2 };
	/**
	 * Counts down each frame and wraps from below zero to WOBBLE_COUNT - 1; a change of selection
	 * sets it to 0, so the next update wraps it to 11.
	 */
	private static int wobblePhase = 0;
	
	// Scripts: opcode, then one argument for opcodes above 8 and a second for opcodes above 16
	private static byte[] scriptStart = new byte[] {
		1, 3, 19, 17, 31, 19, 19, 2, 19, 20, 4, 19, 25, 5, 22, 0, 21, 23, 26, 18, 24, 27, 16,
		17, 1, -1, 18, 2, 14, 2
	};
	
    /**
     * Read with the rule above: 9,9 sets text 9; each 19,x,y adds link x to state y; 17,1,-1 and
     * 18,4,40 set the highlight ids; 2 ends.
     */
    private static byte[] scriptSettings = new byte[] {
		9, 9, 19, 4, 40, 19, 22, 41, 19, 23, 20, 19, 20, 4, 19, 19, 3, 19, 24, 19, 17, 1, -1,
		18, 4, 40, 2
	};
    
    private static byte[] scriptPlay = new byte[] {
		9, 19, 19, 29, 6, 19, 46, 7, 19, 48, 8, 17, 1, -1, 18, 3, 0, 2
    };
    
    private static byte[] scriptPause = new byte[] {
		9, 19, 19, 29, 6, 19, 46, 7, 17, 1, -1, 18, 3, 0, 2
    };
    
    private static byte[] scriptGameOver = new byte[] {
		9, 20, 19, 50, 9, 19, 51, 10, 19, 52, 11, 19, 53, 12, 24, 54, 13, 17, 1, -1, 18, 3, 0,
		2
	};
    
    private static byte[] scriptHelp = new byte[] {
		9, 25, 5, 10, 43, 10, 44, 18, 3, 0, 2
    };
    
    private static byte[] scriptSound = new byte[] {
		9, 30, 19, 7, 33, 19, 8, 32, 17, 1, -1, 18, 3, 2, 2
	};
    
    private static byte[] scriptMusic = new byte[] {
		9, 33, 19, 7, 35, 19, 8, 34, 17, 1, -1, 18, 3, 2, 2
	};
    
    private static byte[] scriptScores = new byte[] {
		9, 48, 10, 36, 17, 8, 36, 18, 7, 2, 4, 2
	};
    
    /**
     * Traced: 9,50 sets text 50, 10,57 adds wrapped string 57, 18,3,4 sets the alt highlight to
     * select 3 and state 4, 4 turns on the separator, and 2 ends.
     */
    private static byte[] scriptQuit = new byte[] {
		9, 50, 10, 57, 18, 3, 4, 2
	};
    
    private static byte[] scriptBack = new byte[] {
		9, 51, 10, 58, 18, 3, 4, 2
	};
    
    private static byte[] scriptEmpty = new byte[] {
	};
	
    private static byte[] scriptConfirm = new byte[] {
		9, 53, 10, 63, 18, 3, 4, 2
	};
	
    private static byte[] scriptCancel = new byte[] {
		9, 54, 10, 64, 18, 3, 4, 2
	};
	
    private static byte[] scriptLanguage = new byte[] {
		9, 28, 10, 37, 17, 8, 37, 18, 7, 0, 4, 2
	};

    private static byte[] scriptCredits = new byte[] {
		10, 30, 17, 8, 44, 18, 7, 45, 4, 2
	};

    private static byte[] scriptLevels = new byte[] {
		9, 27, 10, 41, 17, 6, 38, 18, 3, 0, 4, 2
	};
    
    private static byte[] scriptLevelsAlt = new byte[] {
		9, 27, 10, 41, 17, 6, 38, 18, 2, 37, 4, 2
	};
    
    private static byte[] scriptUnlock = new byte[] {
		9, 26, 10, 40, 17, 8, 38, 18, 7, 0, 4, 2
	};
	
    private static byte[] scriptReset = new byte[] {
		9, 24, 10, 39, 17, 8, 43, 18, 7, 0, 4, 2
	};
    
    private static byte[] scriptExit = new byte[] {
		9, 23, 10, 39, 17, 8, 42, 18, 7, 0, 4, 2
	};

    // Script Array
	private static byte[][] scripts = new byte[][] {
		scriptStart,		// 0
		scriptSettings,		// 1
		scriptPlay,			// 2
		scriptPause,		// 3
		scriptGameOver,		// 4
		scriptHelp,			// 5
		scriptSound,		// 6
		scriptMusic,		// 7
		scriptScores,		// 8
		scriptQuit,			// 9
		scriptBack,			// 10
		scriptEmpty,		// 11
		scriptConfirm,		// 12
		scriptCancel,		// 13
		scriptLanguage,		// 14
		scriptCredits,		// 15
		scriptLevels,		// 16
		scriptLevelsAlt,	// 17
		scriptUnlock,		// 18
		scriptReset,		// 19
		scriptExit,			// 20
	};
	
	// Title backdrop animation
	static int wobbleOffset = 0;
	/**
	 * X positions are fixed point with 8 fractional bits, so 256 means one pixel.
	 */
	private static int[] bubbleX = new int[6];
	private static int[] bubbleY = new int[6];

	// Popup text panel
	private static ItemCache currentList = null;
	/**
	 * Rows appended by the latest wrapText call; addWrappedText uses it to add the same number of
	 * -1 entries to itemData.
	 */
	private static int addedCount = 0;
	private static int titleY = 0;
	private static int panelWidth = 0;
	private static int textHeight = 0;
	private static int panelCurWidth = 0;
	private static int panelCurHeight = 0;
	/**
	 * Steps of the opening animation, advanced by 2 on each drawTitlePanel call.
	 */
	private static int animCounter = 0;
	private static boolean isAnimating = false;
	private static ItemCache titleLines = null;
	private static boolean justOpened = false;
    
    // Constructor
    static void initialize(GameCanvas app)
    {
    	// savedIndexes must exist before enter, because menu type 1 writes its slots 6 and 7.
    	controller = app;
    	savedIndexes = new int[8];
    }

    // Events
    static void enter(int menuType)
    {
		items = new ItemCache();
		itemData = new ItemCache();
		inGame = false;
		
		// The first call is forced to type 1, which is not in game, so the layout metrics below
		// are measured before any in-game popup reuses them.
		if (firstRun)
		{
			// The first run always starts like menu type 1
			menuType = 1;
			firstRun = false;
		}
		
		int startState;
		if (menuType == 1)
		{
			// Preselect the current sound and vibration options
			savedIndexes[6] = GameCanvas.settings[0];
			// States 6 and 7 list the off option first and the on option second, so a setting of 1
			// preselects row 1, the on option.
			savedIndexes[7] = GameCanvas.settings[2];
			
			GameCanvas.selectLanguage(GameCanvas.languageIndex);
			startState = 15;
        	if (GameCanvas.fullVersion)
        	{
        		titleBytes = fonts[3].encodeText(ResourceLoader.getString(15));
        	}
		}
		else if (menuType == 2)
		{
			inGame = true;
			startState = 1;
		}
		else
		{
			startState = 0;
			GameCanvas.playMusic();
		}
		
		// Clear keys
		GameCanvas.pressedKeys = 0;
		
		// Outside the game the menu draws over its own board, so the board is rebuilt here and all
		// of its steps run at once with ResourceLoader.busy set.
		if (!inGame)
		{
			// Set up the background board
			GameScreen.reset();
			GameScreen.loadType(CodeTables.menuSprites);
			
			if (BoardScreen.flashing) GameScreen.loadImage(203);
			else GameScreen.loadImage(1);
			
			GameScreen.prepare();
			GameScreen.prepare();
			int turnCount = GameScreen.getStepCount();
			ResourceLoader.busy = true;
			for (int turn = 0; turn < turnCount; ++turn)
			{
				GameScreen.step();
			}
			ResourceLoader.busy = false;
			ResourceLoader.endBatch();
		}
		
		// Metrics
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		
		// Wrapping width for text rows, seven eighths of the screen, for example 210 of 240
		// pixels.
		rowWidth = screenWidth * 7 / 8;
		
		// In game, margin, lineHeight and smallLineHeight keep the values measured by the last
		// non-game enter; only the popup band is derived here.
		if (inGame)
		{
			popupY = margin + lineHeight;
			popupHeight = screenHeight - smallLineHeight - popupY;
		}
		else
		{
			int spriteIndex = 1;
			if (BoardScreen.flashing) spriteIndex = 203;
			iconHeight = sprites[spriteIndex].getHeight();
			arrowWidth = sprites[8].getMaxWidth();
			arrowHeight = sprites[8].getMaxHeight();
			
			lineHeight = fonts[3].getLineHeight();
			smallLineHeight = fonts[0].getLineHeight();
			
			bottomY = screenHeight;
			
			// For example a 40 pixel icon gives a 5 pixel margin, unless the screen is under 128
			// pixels tall.
			margin = iconHeight / MARGIN_DIV;
			// Small screens get a minimal margin
			if (screenHeight < 128) margin = 1;
			
			topMargin = screenHeight / TOP_MARGIN_DIV;
			listSpace = bottomY - topMargin;
			
			headerHeight = iconHeight * POPUP_HEIGHT_DIV / 4;
			headerListSpace = bottomY - headerHeight;
			
			// Each of the six bubbles gets its own band below GameScreen.anchorY and a random X,
			// so the backdrop starts already populated.
			for (int i = 0; i < 6; ++i)
			{
				bubbleY[i] = randomBubbleY(i);
				// Shift binds looser than minus, so this is (random value - screenWidth) << 8, an
				// 8-bit fixed-point X.
				bubbleX[i] = MathUtil.randomInt(screenWidth << 1) - screenWidth << 8;
			}
		}
		
		// The first call sets up the starting state and its layout; update drives every later
		// call.
		runState(startState);
    }

    /**
     * resetState needs both lists, so exit must not run twice in a row, and enter must run again
     * before the menu is used.
     */
    static void exit()
    {
		// Final cleanup of lists
		resetState();
		items = null;
		itemData = null;
    }
    
    /**
     * Builds the menu for nextState and lays it out. A case that only changes settings sets
     * nextState and continues to build the follow-up state, a case that hands control to another
     * screen returns at once, and every other case falls through to the shared layout code and
     * returns after it. A negative nextState does nothing.
     */
    private static void runState(int nextState)
    {
    	while (nextState >= 0)
    	{
    		int chosen = 0;
    		// The chosen row's data is read before resetState clears itemData; state 30 uses it as
    		// the language index.
    		if (selectedIndex >= 0 && selectedIndex < itemData.items.size())
    		{
    			chosen = itemData.getInt(selectedIndex);
    		}
			resetState();
			state = nextState;
	    	switch (nextState)
	    	{
	    		case 0:
	    		{
	    			// State 0 builds scripts[1] in game and scripts[0] otherwise, and state keeps
	    			// the value actually built so savedIndexes uses the right slot.
	    			if (inGame) state = 1;
	    			parseScript(scripts[state]);
	    			break;
	    		}
	    		case 2:
	    		{
	    			if (inGame) state = 3;
	    			parseScript(scripts[state]);
	    			break;
	    		}
	    		// State 11 is built in code rather than from scripts[11]: one wrapped string per
	    		// line, with the two middle lines prefixed by menuLabel when their conditions
	    		// hold.
	    		case 11:
	    		{
	    			setText(52);

					addWrappedText(ResourceLoader.getString(TEXT_GAME_OVER_PLAY_AGAIN));
	    			
    				if (GameCanvas.menuEnabled && !GameCanvas.fullVersion)
    				{
	    				message = "";
    					message += GameCanvas.menuLabel;
    					message += ResourceLoader.getString(TEXT_GAME_OVER_MENU);
    					addWrappedText(message);
    				}
    				if (GameCanvas.fullVersion)
    				{
	    				message = "";
    					message += GameCanvas.menuLabel;
    					message += ResourceLoader.getString(TEXT_GAME_OVER_RETRY);
    					addWrappedText(message);
    				}
	    			
	    			addWrappedText(ResourceLoader.getString(TEXT_GAME_OVER_BACK));
	    			
	    			setAltHighlight(3, 4);
	    			break;
	    		}
	    		case 30: // Language chosen
	    		{
	    			// chosen is the language number stored by state 25 for the row that was
	    			// picked.
	    			GameCanvas.languageIndex = chosen;

		        	GameCanvas.selectLanguage(GameCanvas.languageIndex);
		        	if (GameCanvas.fullVersion)
		        	{
		        		titleBytes = fonts[3].encodeText(ResourceLoader.getString(15));
		        	}
	    			nextState = 15;
	    			continue;
	    		}
	    		// State 31 stops without laying out; update waits for the transition to finish and
	    		// then leaves for controller state 3.
	    		case 31:
	    		{
	    			return;
	    		}
	    		case 32: // Sound on
	    		{
					// The setting is written and saved only when it changes, so picking the option
					// already in force just shows the confirmation.
					if (GameCanvas.settings[0] == 0)
					{
						GameCanvas.settings[0] = 1;
						GameCanvas.setSoundEnabled(true);
						GameCanvas.saveSettings();
						GameCanvas.musicStartTime = 0L;
					}
					addOption(30, 31);
					break;
	    		}
	    		case 33: // Sound off
	    		{
					if (GameCanvas.settings[0] == 1)
					{
						GameCanvas.settings[0] = 0;
						GameCanvas.setSoundEnabled(false);
						GameCanvas.saveSettings();
					}
					addOption(30, 32);
					break;
	    		}
	    		case 34: // Vibration on
	    		{
					if (GameCanvas.settings[2] == 0)
					{
						GameCanvas.settings[2] = 1;
						GameCanvas.saveSettings();
						
						GameCanvas.vibrateIfEnabled();
					}
					addOption(33, 34);
					break;
	    		}
	    		case 35: // Vibration off
	    		{
					if (GameCanvas.settings[2] == 1)
					{
						GameCanvas.settings[2] = 0;
						GameCanvas.saveSettings();
					}
					addOption(33, 35);
					break;
	    		}
	    		case 36: // Reset
	    		{
	    			GameCanvas.resetStats();
	    			GameCanvas.saveSettings();
	    			addOption(48, 38);
	    			break;
	    		}
	    		case 37:
	    		{
	    			controller.setState(1);
	    			GameCanvas.stopMusic();
	    			return;
	    		}
	    		case 38:
	    		{
		    		controller.setState(7);
		    		GameCanvas.stopMusic();
		    		return;
	    		}
	    		case 40:
	    		{
	    			controller.setState(5);
	    			return;
	    		}
	    		case 41:
	    		{
	    			GameLevel.reloadLevel();
	    			controller.setState(5);
	    			return;
	    		}
	    		case 42:
	    		{
	    			GameLevel.releaseLevelData();
		    		controller.setState(3);
		    		return;
	    		}
	    		case 43:
	    		{
	    			GameLevel.releaseLevelData();
		    		controller.setState(2);
		    		return;
	    		}
	    		case 44: // Sound on
	    		{
	    			GameCanvas.settings[0] = 1;
					GameCanvas.setSoundEnabled(true);
					GameCanvas.playMusic();
					
	    			parseScript(scripts[0]);
	    			break;
	    		}
	    		case 45: // Sound off
	    		{
	    			GameCanvas.settings[0] = 0;
					GameCanvas.setSoundEnabled(false);
					
	    			parseScript(scripts[0]);
	    			break;
	    		}
	    		case 46:
	    		{
	    			GameCanvas.ready = true;
	    			nextState = 0;
	    			continue;
	    		}
	    		case 47:
	    		{
			    	GameCanvas.paused = true;
			    	nextState = 0;
			    	continue;
	    		}
	    		case 48:
	    		{
	    			GameCanvas.invalidated = true;
	    			controller.setState(3);
	    			return;
	    		}
	    		case 25:
	    		{
	    			// languageIndex is set to i before each addLink, so getString(0) is read with
	    			// that language's index; itemData stores i for each row.
	    			for (int i = 0; i < ResourceLoader.languageAvailable.length; ++i)
	    			{
	    				if (ResourceLoader.languageAvailable[i] != 0)
	    				{
		    				ResourceLoader.languageIndex = (byte) i;
		    				addLink(0, i);
	    				}
	    			}

	    			// The first row is selected and its language applied, so the list opens on the
	    			// first available language.
	    			selectedIndex = 0;
	    			ResourceLoader.languageIndex = (byte) itemData.getInt(selectedIndex);
	    			
		    		setHighlight(1, 30);
	    			break;
	    		}
	    		default:
	    		{
	    			parseScript(scripts[nextState]);
	    			break;
	    		}
	    	}
			// Shared layout: restores a saved selection, measures the selected label for the
			// arrows, sizes the visible window and centres it in the free band.
			itemCount = items.items.size();
    		selectedIndex = 0;
    		// States 8 and above always open on row 0.
    		if (state < 8)
    		{
    			selectedIndex = savedIndexes[state];
    		}
    		if (selectedIndex >= 0)
    		{
	    		selectedLabelWidth = fonts[3].measureWidth(items.getBytes(selectedIndex));
    		}
			
			// Free band: the popup area in game, the area under the header when there is one, else
			// the space below the top quarter of the screen.
			int listLength = itemCount;
			int space = listSpace;
			int top = topMargin;
			
			if (inGame)
			{
				space = popupHeight;
				top = popupY;
			}
			else if (hasHeader)
			{
				space = headerListSpace;
				top = headerHeight;
			}
			
			if (isTextMode)
			{
				rowHeight = smallLineHeight;
				// The 12 pixels are kept in reserve; for example a 200 pixel band with 10 pixel
				// rows holds 18 rows, so 15 text rows fit with no arrows and 20 rows get arrows
				// and a window of 18 rows.
				if ((space - 12) / rowHeight > listLength)
				{
					visibleCount = listLength;
					hasScrollbar = false;
				}
				else
				{
					hasScrollbar = true;
					// Arrows take one arrowHeight above and one below the rows.
					space -= (arrowHeight << 1);
					visibleCount = space / rowHeight;
				}
			}
			else if (scrollsHorizontally)
			{
				// Horizontal Scrolling
				visibleCount = 1;
				// A horizontal menu shows one item at a time, with arrows whenever there is more
				// than one item.
				rowHeight = lineHeight;
				hasScrollbar = listLength > 1;
			}
			else
			{
				// For a vertical list, the arrows appear when there are two or more rows, and the
				// window is clamped to the row count.
				rowHeight = lineHeight;
				hasScrollbar =  listLength > 1;
				space -= (arrowHeight << 1);
				visibleCount = space / rowHeight;
				if (visibleCount > listLength)
				{
					visibleCount = listLength;
				}
			}
			
			// Centres the rows in the band; with arrows the top arrow's height is added to
			// listTop.
			int listHeight = visibleCount * rowHeight;
			if (hasScrollbar)
			{
				listTop = top + ((space - listHeight) / 2) + arrowHeight;
			}
			else
			{
				listTop = top + ((space - listHeight) / 2);
			}
			listEnd = listTop + listHeight;
			
			// Scrolls the window just far enough that a restored selection is on screen.
			firstVisible = 0;
			while (selectedIndex >= firstVisible + visibleCount)
			{
				++firstVisible;
			}
			
			// Keys pressed during the rebuild are dropped so they do not act on the new menu.
			GameCanvas.pressedKeys = 0;
			controller.setLabels(selectedId, selectedAltId);
    		return;
    	}
    }

    /**
     * Each script byte is an opcode; opcodes above 8 take one argument and opcodes above 16 take a
     * second. Opcodes with no case here still consume their arguments and are ignored. Reading
     * stops after opcode 2, so every script parsed here must end with it.
     */
    private static void parseScript(byte[] script)
    {
    	int pos = 0;
    	int a = 0;
    	int b = 0;
    	int code = 0;
    	
    	do
    	{
    		// a and b keep their last values when an opcode takes fewer arguments; only the cases
    		// that take them read them.
    		code = script[pos++];
    		if (code > 8)
    		{
    			a = script[pos++];
    		}
    		if (code > 16)
    		{
    			b = script[pos++];
    		}
    		switch (code)
    		{
    			case OP_HEADER:
    			{
    				hasHeader = true;
    				break;
    			}
    			case OP_HORIZONTAL:
    			{
    				scrollsHorizontally = true;
    				wrapAround = true;
    				break;
    			}
    			case OP_SEPARATOR:
    			{
    				hasSeparator = true;
    				break;
    			}
    			// Adds the application name, then a version line with two trailing line breaks;
    			// when fullVersion is set the line is prefixed.
    			case OP_VERSION:
    			{
    				addWrappedText(GameCanvas.appName);
       				if (GameCanvas.fullVersion)
    				{
    					message = "Demo ";
    					message += GameCanvas.appVersion;
    					message +=  "\n\n";
    					addWrappedText(message);
    				}
    				else
    				{
    					message = "";
    					message += GameCanvas.appVersion;
    					message +=  "\n\n";
    					addWrappedText(message);
    				}
    				break;
    			}
    			case OP_TEXT: // Text resource index
    			{
    				setText(a);
    				break;
    			}
    			case OP_WRAPPED_TEXT: // String resource index
    			{
	    			addWrappedText(ResourceLoader.getString(a));
    				break;
    			}
    			case OP_HIGHLIGHT:
    			{
    				setHighlight(a, b);
    				break;
    			}
    			case OP_ALT_HIGHLIGHT:
    			{
    				setAltHighlight(a, b);
    				break;
    			}
    			case OP_LINK:
    			{
    				addLink(a, b);
    				break;
    			}
    			case OP_MENU_LABEL:
    			{
    				if (!GameCanvas.fullVersion && GameCanvas.menuEnabled)
    				{
    					addItem(GameCanvas.menuLabel, b);
    				}
    				break;
    			}
    			// Only added when fullVersion is set; with menuEnabled, text id 27 becomes a
    			// menuLabel row and other ids become links, and without it only text id 54 is
    			// kept.
    			case OP_FULL_ITEM:
    			{
    				if (GameCanvas.fullVersion)
    				{
        				if (GameCanvas.menuEnabled)
        				{
        					if (a == 27)
        					{
        						addItem(GameCanvas.menuLabel, b);
        					}
        					else
        					{
        						addLink(a, b);
        					}
        				}
        				else
        				{
        					if (a == 54)
        					{
        						addLink(a, b);
        					}
        				}
    				}
    				break;
    			}
    		}
    	}
    	while (code != OP_END);
    }

    /**
     * Builds a confirmation screen: a body text, a wrapped string, and a highlight that leads to
     * state 2 whichever row is selected.
     */
    private static void addOption(int a, int b)
    {
    	setText(a);
		addWrappedText(ResourceLoader.getString(b));
		setHighlight(4, 2);
    }
    
    // Reset all menu flags
    private static void resetState()
    {
    	// wasHeader and prevSelectedY are taken before clearing, so paint can animate from the old
    	// menu to the new one.
    	wasHeader = hasHeader;
    	
		prevSelectedY = selectedY;
		
		hasHeader = false;
		hasText = false;
		isTextMode = false;
		scrollsHorizontally = false;
		// resetState turns wrap-around on for every menu, so moving past either end jumps to the
		// other end.
		wrapAround = true;
		hasSeparator = false;
		
		selectedId = -1;
		selectedAltId = -1;
		highlightId = -1;
		altHighlightId = -1;
		
		textBytes = null;
		// Empties both parallel lists together to keep their indexes matched.
		items.items.removeAllElements();
		itemData.items.removeAllElements();
		
		itemCount = 0;
		selectedIndex = 0;
		scrollDir = 0;
		scrollTimer = 0;
    }
    
    // Set body text
    private static void setText(int textId)
    {
		hasText = true;
		String text;
		// Text ids 26 and 27 show the runtime menuLabel instead of a string resource.
		if (textId == 27 || textId == 26)
		{
			text = GameCanvas.menuLabel;
		}
		else
		{
			text = ResourceLoader.getString(textId);
		}
		textBytes = fonts[3].encodeText(text);
    }

    // Set primary target state
    private static void setHighlight(int selectId, int targetState)
    {
    	selectedId = selectId;
    	highlightId = targetState;
    }
    
    // Set secondary target state
    private static void setAltHighlight(int selectId, int targetState)
    {
    	selectedAltId = selectId;
    	altHighlightId = targetState;
    }
    
    // Append link
    private static void addLink(int textId, int targetState)
    {
    	// A link whose target state is 7 is left out entirely while hideVibration is set.
    	if (targetState == 7 && BoxALMidlet.hideVibration)
    	{
    		return;
    	}
		addItem(ResourceLoader.getString(textId), targetState);
    }
    
    // Append item
    private static void addItem(String text, int targetState)
    {
    	// The label is encoded once with fonts[3] here, so paint only draws stored bytes.
    	items.add(fonts[3].encodeText(text));
    	itemData.add(targetState);
    }
    
    // Wrap text into the item list; wrapped lines lead nowhere
    private static void addWrappedText(String text)
    {
    	// Any wrapped text puts the menu in text mode, where the keys scroll the rows instead of
    	// selecting them.
    	isTextMode = true;
    	wrapText(text, rowWidth, items);
    	// Each wrapped row gets -1 in itemData, so choosing it with the confirm key and no
    	// highlight leads nowhere.
    	for (int i = 0; i < addedCount; ++i)
    	{
    		itemData.add(-1);
    	}
    }
    
    // Tick
    static void update()
    {
    	// The backdrop animates only outside the game.
    	if (!inGame) tick();
    	
    	// Both counters are advanced before any input is read, so a transition started on this
    	// frame shows frame 1 first.
    	if (animFrame != 0 && ++animFrame == ANIM_STEPS)
    	{
    		animFrame = 0;
    	}
    	if (scrollDir != 0 && ++scrollTimer == ANIM_STEPS)
    	{
    		scrollDir = 0;
    		scrollTimer = 0;
    	}
    	
    	// Leaves only once the transition has finished; until then input is ignored.
    	if (state == 31)
    	{
    		if (animFrame == 0)
    		{
    			GameCanvas.stopMusic();
	    		controller.setState(3);
    		}
    		return;
    	}
    	
    	// Chooses a target state: the 0x400 key gives altHighlightId, the confirm mask gives
    	// highlightId, or, if that is -1, the selected row's itemData. A target of -1 means no
    	// action.
    	int targetState = -1;
    	int keys = GameCanvas.pressedKeys;
    	
    	// Secondary action key
		if ((GameCanvas.pressedKeys & 0x400) != 0)
		{
			targetState = altHighlightId;
		}
		
		// Move to other state
		int enterAction = hasSeparator ? 512 : 131600;
		// The assignment inside the condition lets the confirm keys override a target set by
		// 0x400; the mask is narrower when the menu has a separator.
		if ((GameCanvas.pressedKeys & enterAction) != 0 && (targetState = highlightId) == -1)
		{
			// Default to selected item
			targetState = itemData.getInt(selectedIndex);
		}
		// The selection sound is skipped in states 15 and 25; which sound plays depends on the
		// BoxALMidlet flags.
		if (targetState != -1)
		{
			if (BoxALMidlet.firstSoundOnSelect)
			{
				if (state != 15 && state != 25)
				{
					GameCanvas.playSound(0);
				}
			}
			else
			{
				if (!BoxALMidlet.silentSelect && state != 15 && state != 25)
				{
					GameCanvas.playSound(24);
				}
			}
    		GameCanvas.pressedKeys = 0;
    		// The selection is saved before runState resets it, so returning to this menu restores
    		// the row.
    		if (state < 8)
    		{
    			savedIndexes[state] = selectedIndex;
    		}
			animFrame = 1;
			runState(targetState);
			return;
		}
		
		// The two masks swap with the layout direction; prev and prevHeld advance the selection or
		// scroll the text forward, and next and nextHeld move it back.
		int prev, next, prevHeld, nextHeld;
		
		// Navigate selection
		if (scrollsHorizontally)
		{
	    	prev = (keys & 0x40002) != 0 ? 1 : 0;
	    	next = (keys & 0x10001) != 0 ? 1 : 0;
	    	prevHeld = (GameCanvas.heldKeys & 0x40002) != 0 ? 1 : 0;
	    	nextHeld = (GameCanvas.heldKeys & 0x10001) != 0 ? 1 : 0;
		}
		else
		{
			prev = (keys & 0x100008) != 0 ? 1 : 0;
			next = (keys & 0x4004) != 0 ? 1 : 0;
	    	prevHeld = (GameCanvas.heldKeys & 0x100008) != 0 ? 1 : 0;
	    	nextHeld = (GameCanvas.heldKeys & 0x4004) != 0 ? 1 : 0;
		}
		if (!isTextMode)
		{
			// Move the selection
			int oldIndex = selectedIndex;
			
			// For example, with 5 rows and a window of 3 showing rows 0 to 2, moving from row 2 to
			// row 3 sets firstVisible to 1; from row 4 it wraps to row 0.
			if (prev != 0)
			{
				if (selectedIndex < itemCount - 1)
				{
					++selectedIndex;
					if (selectedIndex > firstVisible + visibleCount - 1)
					{
						firstVisible = selectedIndex - visibleCount + 1;
					}
				}
				else if (wrapAround)
				{
					selectedIndex = 0;
					firstVisible = 0;
				}
			}
			if (next != 0)
			{
				if (selectedIndex > 0)
				{
					--selectedIndex;
					if (selectedIndex < firstVisible)
					{
						firstVisible = selectedIndex;
					}
				}
				else if (wrapAround)
				{
					// Wrapping to the last row moves the window to its end, for example
					// firstVisible 2 for 5 rows and a window of 3.
					selectedIndex = itemCount - 1;
					if (firstVisible < itemCount - visibleCount)
					{
						firstVisible = itemCount - visibleCount;
					}
				}
			}
			
			// A change restarts the wobble, starts a slide in a horizontal menu, and remeasures
			// the label so the arrows hug it.
			if (selectedIndex != oldIndex)
			{
				wobblePhase = 0;
				if (scrollsHorizontally)
				{
					scrollDir = prev != 0 ? 1 : -1;
					scrollTimer = 1;
				} 
				if (selectedIndex >= 0)
				{
		    		selectedLabelWidth = fonts[3].measureWidth(items.getBytes(selectedIndex));
				}
				// In the language list, moving the selection applies that language at once and
				// refreshes the labels, with no alt label.
				if (state == 25)
				{
					ResourceLoader.languageIndex = (byte) itemData.getInt(selectedIndex);
					controller.setLabels(selectedId, -1);
				}
			}
		}
		else
		{
			// Scroll the text, repeating while a key is held
			if (prev != 0)
			{
				// A fresh press scrolls at once and arms a longer first delay; a held key then
				// counts down and repeats, for example at 5 frames and then every 2 frames. Both
				// directions share one counter.
				repeatDelay = RESET_DELAY + 3;
			}
			else if (prevHeld != 0)
			{
				--repeatDelay;
				if (repeatDelay <= 0)
				{
					prev = 1;
					repeatDelay = RESET_DELAY;
				}
			}
			
			if (next != 0)
			{
				repeatDelay = RESET_DELAY + 3;
			}
			else if (nextHeld != 0)
			{
				--repeatDelay;
				if (repeatDelay <= 0)
				{
					next = 1;
					repeatDelay = RESET_DELAY;
				}
			}
			
			// Scrolling stops when the last row is at the bottom of the window or the first row is
			// at the top.
			if (prev != 0)
			{
				if (firstVisible < itemCount - visibleCount)
				{
					++firstVisible;
				}
			}
			if (next != 0)
			{
				if (firstVisible > 0)
				{
					--firstVisible;
				}
			}
		}
		// Runs every frame that does not start a transition.
		if (--wobblePhase < 0)
		{
			wobblePhase = WOBBLE_COUNT - 1;
		}
    }
    
    // Render
    static void paint(Graphics g)
    {
    	// In game no backdrop is drawn; the rows sit on a panel over the game screen instead.
    	if (!inGame)
    	{
    		// The backdrop
    		GameScreen.draw();
		}

		int magnitude;
		int labelX, labelY;
		int yOffset = 0;
		// During a horizontal slide the neighbouring item is drawn this far from the centre, three
		// quarters of the screen width.
		int offsetMargin = screenWidth * 3 / 4;
		
		if (inGame)
		{
			int listY = listTop;
			int listHeight = listEnd - listTop;
			if (hasScrollbar)
			{
				// The panel grows by one arrowHeight above and one below so the scroll arrows sit
				// on it.
				listY += -arrowHeight;
				listHeight += arrowHeight << 1;
			}
			drawPanel(listY, screenWidth * 7 >> 3, listHeight);
		}
    	
        // Draw Header
        if (hasHeader || (wasHeader && animFrame > 0))
        {
        	// The header is also drawn while it slides out after the menu that had it is gone;
        	// yOffset then shifts the body and rows by the same transition.
        	labelY = margin;
        	if (animFrame > 0)
        	{
	        	if (hasHeader && !wasHeader)
	        	{
	        		// Header sliding in from the top of the screen
	        		labelY = MathUtil.interpolate(-centerY, margin, animFrame, ANIM_STEPS, 3);
	        	}
	        	if (!hasHeader && wasHeader)
	        	{
	        		// Header sliding out and text moving up into its place
	        		labelY = MathUtil.interpolate(margin, -centerY, animFrame, ANIM_STEPS, 2);
	        		yOffset = MathUtil.interpolate(prevSelectedY - margin, 0, animFrame, ANIM_STEPS, 3);
	        	}
        	}
        	
    		// The icon and its height come from sprite 203 while the board flashes and sprite 1
    		// otherwise, matching the measurement in enter.
    		int spriteIndex = 1;
    		if (BoardScreen.flashing) spriteIndex = 203;
    		if (sprites[spriteIndex] != null)
    		{
	        	sprites[spriteIndex].draw(g, centerX, labelY, 0, Graphics.TOP | Graphics.HCENTER);
    		}
    		
			if (GameCanvas.fullVersion && titleBytes != null)
			{
				// On short screens the title uses the small font, 3 pixels lower.
				if (screenHeight < 128)
				{
	    			fonts[0].drawWaved(g, titleBytes, centerX, labelY + iconHeight + 3, 2, null, 0, 0);
				}
				else
				{
					fonts[3].drawWaved(g, titleBytes, centerX, labelY + iconHeight, 2, null, 0, 0);
				}
			}
        }
        
        // Draw Text
	    if (hasText)
	    {
	    	paintRow(g, 3, textBytes, margin + yOffset, false);
	    }
        
        // Row drawing starts at listTop, shifted by any header transition.
        labelY = listTop + yOffset;
        
		// Prevent options from going offscreen
		if (labelY + (lineHeight >> 1) >= (screenHeight - fonts[GameCanvas.fontIndex()].getLineHeight()))
		{
			// If the first row would sit in the bottom line of the current font, it moves up by
			// one line height.
			labelY -= fonts[GameCanvas.fontIndex()].getLineHeight();
		}
	
	    // Draw Items
	    if (!isTextMode)
	    {
	    	if (scrollsHorizontally)
	    	{
	    		// Horizontal Scrolling
	    		selectedY = labelY;
	    		// While sliding, the item being left is drawn offset by scrollDir times the
	    		// remaining distance, and the selected item is drawn at the same offset from the
	    		// centre.
	    		if (scrollDir != 0)
	    		{
		    		magnitude = MathUtil.interpolate(offsetMargin, 0, scrollTimer, ANIM_STEPS, 4);
		    		labelX = scrollDir * magnitude;
		    		// Moving forward reveals the previous item on the left, and moving back
		    		// reveals the next item on the right, both wrapping around the list ends.
		    		if (scrollDir > 0)
		    		{
		    			int previousIndex = selectedIndex - 1;
		    			if (previousIndex < 0) previousIndex = itemCount - 1;
		    			fonts[4].drawWaved(g, items.getBytes(previousIndex),
	    					centerX - offsetMargin + labelX, labelY, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
		    		}
		    		else
		    		{
		    			int nextIndex = selectedIndex + 1;
		    			if (nextIndex >= itemCount) nextIndex = 0;
		    			fonts[4].drawWaved(g, items.getBytes(nextIndex),
	    					centerX + offsetMargin + labelX, labelY, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
		    		}
	    		}
	    		else
	    		{
	    			labelX = 0;
	    		}
	    		byte[] highlightText = items.getBytes(selectedIndex);
    			fonts[3].drawWaved(g, highlightText, 
    				centerX + labelX, labelY, Graphics.TOP | Graphics.HCENTER, wobbleTable, wobblePhase, WOBBLE_COUNT);
	    	}
	    	else
	    	{
	            // Only the window from firstVisible is drawn; the selected row uses fonts[3] and
	            // the wobble, and the others use fonts[4].
	            for (int i = firstVisible; i < firstVisible + visibleCount && i < itemCount; ++i)
	            {
	            	int fontId = 4;
	            	boolean didRenderHighlight = false;
	            	if (i == selectedIndex)
	            	{
	            		fontId = 3;
	            		didRenderHighlight = true;
	            		selectedY = labelY;
	            	}
	            	paintRow(g, fontId, items.getBytes(i), labelY, didRenderHighlight);
	            	labelY += rowHeight;
	            }
	    	}
	    }
	    else
	    {
	    	// Normal text
	        for (int i = firstVisible; i < firstVisible + visibleCount && i < itemCount; ++i)
	        {
	        	paintRow(g, 0, items.getBytes(i), labelY, false);
	        	labelY += rowHeight;
	        }
	    }
	    
	    // Arrows are hidden during a menu transition.
	    if (hasScrollbar && animFrame == 0)
	    {
	    	boolean canScrollBack = true;
	    	boolean canScrollForwards = true;
	    	// In text mode the arrows follow the scroll position; in a list they follow the
	    	// selection, and with wrap-around both always show.
	    	if (isTextMode)
	    	{
    			canScrollBack = firstVisible > 0;
	    		canScrollForwards = firstVisible + visibleCount < itemCount;
	    	}
	    	else
	    	{
    			canScrollBack = selectedIndex > 0 || wrapAround;
	    		canScrollForwards = selectedIndex < itemCount - 1 || wrapAround;
	    	}
	        if (scrollsHorizontally)
	        {
	        	// Returning here skips the arrows during a slide; it is the last drawing step.
	        	if (scrollDir != 0)
	        	{
	        		return;
	        	}
	        	
	        	// The arrows sit half the label width plus one arrow width from the centre,
	        	// clamped between centerX / 2 and centerX - arrowWidth / 2; for example, with
	        	// centerX 120, arrowWidth 10 and a 60 pixel label, 40 is raised to 60.
	        	magnitude = (selectedLabelWidth >> 1) + arrowWidth;
	        	
	        	int h1 = centerX >> 1;
	        	int h2 = centerX - (arrowWidth >> 1);
	        	if (magnitude < h1) magnitude = h1;
	        	if (magnitude > h2) magnitude = h2;
	        	
	        	// Plus binds tighter than shift, so this is the midpoint of the row band.
	        	labelY = listTop + listEnd >> 1;
				// Prevent options from going offscreen
				if (labelY >= (screenHeight - fonts[GameCanvas.fontIndex()].getLineHeight()))
				{
					labelY -= fonts[GameCanvas.fontIndex()].getLineHeight();
				}
	        	if (canScrollBack)
	        	{
	        		sprites[8].draw(g, centerX - magnitude, labelY, 2, 0);
	        	}
	        	if (canScrollForwards)
	        	{
	        		sprites[8].draw(g, centerX + magnitude, labelY, 3, 0);
	        	}
	        }
	        else
	        {
	        	// Vertical arrows go just above listTop and just below listEnd, in sprite frames 0
	        	// and 1.
	        	if (canScrollBack)
	        	{
	        		sprites[8].draw(g, centerX, listTop - (arrowHeight >> 1) - 2,
	        				0, 0);
	        	}
	        	if (canScrollForwards)
	        	{
	        		sprites[8].draw(g, centerX, listEnd + (arrowHeight >> 1),
	        				1, 0);
	        	}
	        }
	    }
    }
    
    /**
     * Draws one row centred on the screen; a highlighted row gets the wobble table at the current
     * phase.
     */
    private static void paintRow(Graphics g, int fontId, byte[] rowText, int y, boolean highlighted)
    {
    	if (highlighted)
    	{
    		fonts[fontId].drawWaved(g, rowText, centerX, y, Graphics.TOP | Graphics.HCENTER, wobbleTable, wobblePhase, WOBBLE_COUNT);
    	}
    	else
    	{
			fonts[fontId].drawWaved(g, rowText, centerX, y, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
    	}
    }
    
    // Split text into lines no wider than width; spaces break words, control characters and '|' end a line
    public static void wrapText(String text, int width, ItemCache contents)
	{
		// Scans for break characters. At each space, control character or '|', the text from
		// lineStart is measured, and while it is too wide the part up to the previous break is
		// emitted. A control character or '|' also forces a line end. For example, if "ab cd"
		// fits, "ab cd|ef" gives the rows "ab cd" and "ef".
		int lastBreak = 0;
		int lineStart = 0;
		int breakPos = 0;
		int x = width + 1;
		int code = 0;
		int length = text.length();
		boolean ellipsise = false;
		// The target list and counter are shared with addWrappedLine, so wrapText must not be
		// entered again while it runs.
		currentList = contents;
		addedCount = 0;
		
		int i = 0;
		while (i < length)
		{
			code = text.charAt(i);
			
			if (code <= ' ' || code == '|')
			{
				// The ellipsise flag marks a forced line end; a plain space only marks a possible
				// break.
				if (code < ' ' || code == '|')
				{
					ellipsise = true;
				}
				else if (i == lineStart)
				{
					// Skip spaces at start of line
					lineStart = ++i;
					lastBreak = i;
					continue;
				}
				breakPos = i;
				x = measureText(text, lineStart, i);
				// If no earlier break exists on the line, lastBreak is moved to i, so an over-wide
				// single word is emitted whole rather than looping forever.
				while (x > width)
				{
					if (lineStart == lastBreak)
					{
						lastBreak = i;
					}
					// Emit the line up to the last break
					addWrappedLine(text, lineStart, lastBreak);
					lineStart = lastBreak;
					// The line that follows starts after the space it was broken at.
					if (text.charAt(lineStart) == ' ')
					{
						lineStart++;
					}
					lastBreak = i;
					x = 0;
					if (i > lineStart)
					{
						x = measureText(text, lineStart, i);
					}
					// An empty remainder needs no forced line end.
					if (x == 0)
					{
						ellipsise = false;
					}
				}
				// This break becomes the fallback split point for the next over-wide measure.
				lastBreak = breakPos;
				if (ellipsise)
				{
					addWrappedLine(text, lineStart, i);
					lineStart = i;
					lastBreak = lineStart + 1;
					lineStart = lastBreak;
					ellipsise = false;
				}
			}
			++i;
		}
		// Handles the text after the last break; if it is too wide and an earlier break exists, it
		// splits there once.
		if (i > lineStart)
		{
			x = measureText(text, lineStart, i);
			if (x > width && lineStart < lastBreak)
			{
				// Break the last line at the previous word
				addWrappedLine(text, lineStart, lastBreak);
				lineStart = lastBreak + 1;
			}
			if (lineStart < i)
			{
				addWrappedLine(text, lineStart, i);
			}
		}
	}
	
	/**
	 * Widths are measured in the small font, fonts[0], the same font addWrappedLine encodes rows
	 * with.
	 */
	private static int measureText(String text, int index, int lastIndex)
	{
		Font font = fonts[0];		
		byte[] line = font.encodeText(text.substring(index, lastIndex));
		return font.measureWidth(line);
	}
	
	// Append a line of text
	private static void addWrappedLine(String text, int i, int k)
	{
		// Trimming drops the spaces left at either end of the line.
		String line = text.substring(i, k);
		currentList.add(fonts[0].encodeText(line.trim()));
		++addedCount;
	}
	
	// Advance animation
    static void tick()
    {
		// The board clock runs five times faster while it flashes.
		if (BoardScreen.flashing)
		{
			GameScreen.ticks += 5;
		}
		else
		{
			++GameScreen.ticks;
		}

		wobbleOffset = MathUtil.oscillate(0, 128, 10);
		
		for (int i = 0; i < 6; ++i)
		{
			// Shift binds looser than minus, so the step is ((bubbleY - anchorY) << 8) / anchorY:
			// a bubble one anchorY below the anchor moves one pixel left per tick, and lower
			// bubbles move faster.
			bubbleX[i] -= (bubbleY[i] - GameScreen.anchorY << 8) / GameScreen.anchorY;
			// Once fully off the left edge, a bubble respawns at the right edge in its own band.
			if (bubbleX[i] >> 8 < -screenWidth)
			{
				bubbleX[i] = screenWidth << 8;
				bubbleY[i] = randomBubbleY(i);
			}
		}
    }
    
    /**
     * Bands are spaced by a 24th of the screen height; indexes 0 to 5 use multiples 1, 2, 3, 4, 6
     * and 9. For example, a screen 240 pixels tall puts bubble 5 at anchorY + 90 plus a random
     * offset.
     */
    private static int randomBubbleY(int index)
    {
    	int offset = screenHeight / 24;
    	int randomOffset = MathUtil.randomInt(offset);
    	int adder = index + 1;
    	if (index == 4) adder = 6;
    	if (index == 5) adder = 9;
    	return GameScreen.anchorY + (adder * offset) + randomOffset;
    }
    
    /**
     * Resets the clip on the shared graphics to the whole screen.
     */
    static void clipScreen()
    {
    	graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
	/**
	 * Draws a filled box on the shared graphics with a light top and right edge, a dark left and
	 * bottom edge, and single-pixel corners. A box shorter than three small lines is raised to
	 * that height around the same centre, for example 20 pixels becomes 30 and moves up 5.
	 */
	private static void drawPanel(int y, int width, int height)
	{
		int minHeight = 3 * smallLineHeight;
		if (height < minHeight)
		{
			y -= (minHeight - height) >> 1;
			height = minHeight;
		}
		// x is the left edge that centres the box on centerX.
		final int x = centerX - (width >> 1);
		graphics.setColor(85, 168, 255);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(179, 222, 217);
		graphics.fillRect(x, y - 2, width, 2);
		graphics.fillRect(x + width, y, 2, height);
		graphics.fillRect(x - 1, y - 1, 1, 1);
		graphics.fillRect(x + width, y - 1, 1, 1);
		graphics.setColor(99, 115, 179);
		graphics.fillRect(x - 2, y, 2, height);
		graphics.fillRect(x, y + height, width, 2);
		graphics.fillRect(x - 1, y + height, 1, 1);
		graphics.fillRect(x + width, y + height, 1, 1);
	}
	
	/**
	 * The opening animation of the panel uses this many steps.
	 */
	private static final int OPEN_STEPS = 6;
	
	/**
	 * Wraps string 101 to seven eighths of the screen and centres the text block vertically; the
	 * panel then grows from zero on later drawTitlePanel calls.
	 */
	static void openTitlePanel()
	{
		titleLines = new ItemCache();
		panelWidth = screenWidth * 7 >> 3;
		animCounter = 0;
		// wrapText fills titleLines here instead of the menu rows, so the menu lists are not
		// touched.
		wrapText(ResourceLoader.getString(101), panelWidth, titleLines);
		textHeight = fonts[0].getLineHeight() * titleLines.items.size();
		titleY = centerY - (textHeight / 2);
		isAnimating = true;
		panelCurWidth = 0;
		panelCurHeight = 0;
		justOpened = true;
	}
	
	static void closeTitlePanel()
	{
		titleLines = null;
	}
	
	/**
	 * Draws nothing after closeTitlePanel. While animating, the box size is computed from
	 * animCounter and the box is redrawn around the text centre; the text is drawn only once the
	 * width reaches full size.
	 */
	static void drawTitlePanel()
	{
		if (titleLines == null) return;
		// Two increments per call, so the count rises by 2 each frame.
		++animCounter;
		animCounter += 1;
		int y = 0;
		int i = 0;
		int size = 0;
		
		if (isAnimating)
		{
			panelCurWidth = MathUtil.interpolate(0, panelWidth, animCounter, OPEN_STEPS, 1);
			panelCurHeight = MathUtil.interpolate(0, textHeight, animCounter, OPEN_STEPS, 1);
			drawPanel(titleY + (textHeight - panelCurHeight >> 1), panelCurWidth, panelCurHeight);
		}
		else
		{
			panelCurWidth = panelWidth;
			panelCurHeight = textHeight;
		}

        // Text is drawn top-down from titleY, one small-font line per row.
        if (panelCurWidth == panelWidth)
        {
			size = fonts[0].getLineHeight();
	    	y = titleY;
	    	try
			{
				for (i = 0; i < titleLines.items.size(); ++i)
				{
					fonts[0].drawWaved(graphics, titleLines.getBytes(i), centerX, y, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
					y += size;
				}
			}
	    	catch (Exception e)
			{
			}
        }
        
        if (justOpened)
        {
        	justOpened = false;
        }
	}
}
