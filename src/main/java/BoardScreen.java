/*
 * Runs a selection board with two views: a group map at level 0, where a cursor eases between up
 * to four slots, and a row of level cells for one group, scrolled sideways. enterMode loads
 * assets, works out a completion rank from the first group and then waits in loading state 1. When
 * loading ends, layoutItems builds the cells and enters the chosen transition state. update drives
 * a state machine that loads, slides in or out, browses and reveals changed cells, and paint draws
 * by level and state. All state is static and shared, so setListener must run before enterMode.
 * savedStates keeps the cell states last shown, so cells that have since changed are revealed one
 * at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardScreen {
	private static Sprite[] sprites = GameCanvas.sprites;
	private static Font[] fonts = GameCanvas.fonts;
	static int screenHeight, screenWidth, centerX;
	private static GameCanvas controller;
	private static Graphics graphics;
	private static int cursorX, cursorY, mapHalfHeight, mapEighth;
	private static int endX, endY, startX, startY, easing;
	static int level; // 0 = level select, otherwise selected group + 1
	private static int completedCount;
	private static boolean messageShown;
	private static ItemCache itemList;
	private static int drawOffset = 0;
	private static boolean[] fixedItems;
	private static boolean pendingUnlock;
	static boolean flashing = false;
	private static int[] cellStates;
	/**
	 * One array per level index (slots for level 0 and level 1). Each holds the cell states last
	 * shown and is compared against cellStates to find cells that changed.
	 */
	private static int[][] savedStates = new int[2][];
	private static int unlockedCount = 1; // groups unlocked
	private static ItemCache labels, subLabels;
	private static int selectedIndex;
	private static int itemCount;
	/**
	 * Ored into heldKeys when direction keys are read; the starting value -1 sets every bit until
	 * the first browse step or drawArrows clears it.
	 */
	private static int keyFlags = -1;
	private static int previousIndex, targetIndex;
	static int flags;
	private static int direction;
	private static int cursorCell; // slot << 3 | animation step
	private static int stateTick, stateDuration;
	private static int state;
	private static int transition;
	/**
	 * The blink counters wrap at these limits and advance only on updates where bit 0 of flags is
	 * set.
	 */
	private static int blinkPeriod = 12;
	private static int blinkTickCount = 5;
	private static int blinkFrame = 0;
	private static int blinkTick = 0;
	private static int frame;
	private static int[] groupNameIds = new int[]{75};
	private static int toX, toY, fromX, fromY;

	static boolean darkMode = false;
	private static int scrollTick = 0;

	static {
		int[] offsetTable = {0, 1, 2, 3, 4, 5, 6, -5, -4, -3, -2, -1};
	}

	static void setListener(GameCanvas canvas) {
		controller = canvas;
	}

	/**
	 * The mode picks the state entered after layout: 0 leads to 2, 1 leads to 8 (frame 16), and
	 * any other value leads to 10. Sprites are then queued and the board waits in loading state 1.
	 */
	static void enterMode(int mode) {
		GameScreen.reset();

		if(mode == 0) {
			level = 1;
			selectedIndex = 0;
			resetCursor();
			transition = 2;
		} else if(mode == 1) {
			transition = 8;
			frame = 16;
		} else {
			transition = 10;
		}

		// unlockedCount is 1 in the full version and 99 otherwise; the scan below can only lower
		// it.
		unlockedCount = GameCanvas.fullVersion ? 1 : 99;
		if(GameCanvas.fullVersion) GameScreen.levelData = new int[][]{CodeTables.prefixTable, CodeTables.prefixTable, CodeTables.prefixTable, CodeTables.prefixTable};

		boolean flag = true;
		boolean flag2 = true;
		boolean flag3 = true;

		// Only the group at index 0 is scanned, since i1 takes the single value 0.
		for(int i1 = 0; i1 <= 0; i1++) {
			int[] ai = GameScreen.levelData[i1];

			for(int l = 0; l < ai.length; l += 2) {
				int i2;

				// Level data holds pairs, and the odd entry is a code whose low byte indexes
				// levelBest. An unplayed code with bit 65536 set clears flag and caps
				// unlockedCount at its group number.
				if(((i2 = ai[l+1]) & 65536) != 0) {
					if(GameCanvas.levelBest[i2 & 255] <= 0) {
						if(i1 + 1 < unlockedCount) unlockedCount = i1 + 1;

						flag = false;
					}
				} else if((i2 & 17170432) == 0) {
					if(GameCanvas.levelBest[i2 & 255] < 2) {
						flag = false;
						flag2 = false;
					}

					if(GameCanvas.levelBest[i2 & 255] < 4) flag3 = false;
				} else if((i2 & 8388608) == 0) {
					if(GameCanvas.levelBest[i2 & 255] < 2) flag2 = false;
					if(GameCanvas.levelBest[i2 & 255] < 4) flag3 = false;
				}
			}
		}

		int j = 0; // rank reached in the first group

		// Worked example: if every counted code has best 4, all three flags stay true and j
		// becomes 3.
		if(flag3) j = 3;
		else if(flag2) j = 2;
		else if(flag) j = 1;

		// In the full version any rank above 1 is raised to 4. A new rank is saved and sets
		// pendingUnlock, which state 10 turns into the title panel message.
		if(GameCanvas.fullVersion && j > 1) {
			j = 4;

			if(j > GameCanvas.settings[3]) {
				pendingUnlock = true;
				GameCanvas.settings[3] = j;
				GameCanvas.saveSettings();
			}
		}

		// Outside the full version a stored 4 is reset to 0, so any positive rank then counts as
		// new.
		if(!GameCanvas.fullVersion && GameCanvas.settings[3] >= 4) GameCanvas.settings[3] = 0;

		boolean flag4 = false;

		System.out.println("}");

		if(j > GameCanvas.settings[3]) flag4 = true;

		if(flag4) {
			GameCanvas.settings[3] = j;
			GameCanvas.saveSettings();
		}

		// A new rank or the invalidated flag loads specialCodes and ends in transition 9;
		// otherwise the board sprites and the current group's sprites are loaded.
		if(GameCanvas.invalidated || flag4) {
			GameCanvas.invalidated = false;
			loadSprites(CodeTables.specialCodes);
			transition = 9;
		} else {
			loadSprites(CodeTables.boardSprites);
			GameScreen.prepare();
			loadSprites(CodeTables.groupSprites[level]);
		}

		GameScreen.prepare();
		// State 1 calls GameScreen.step once per update until stateTick reaches this count. If the
		// count is 0, layout runs at once below.
		stateDuration = GameScreen.getStepCount();
		stateTick = 0;
		GameCanvas.progress = 0;
		setState(1);
		controller.setLabels(-1, -1);
		completedCount = 0;

		// Counts levelBest entries 0 to 99 with a best of at least 2.
		for(int k = 0; k < 100; k++) {
			if(GameCanvas.levelBest[k] >= 2) completedCount++;
		}

		MathUtil.clearCaches();
		if(stateDuration == 0) layoutItems();
	}

	static void clearItems() {
		itemList = null;
	}

	private static void loadSprites(int[] ids) {

		for(int idx = 0; idx < ids.length; idx++) GameScreen.loadImage(ids[idx]);

	}

	/**
	 * Builds the list rows and cellStates for the current level. A cell state is 1 for a code with
	 * bit 524288, plus 2 when the cell is locked. A played cell instead gets best + 3, which is 4
	 * to 7.
	 */
	private static void layoutItems() {
		cursorY = screenHeight * 3 / 4 - 8;
		cursorX = screenWidth / 2;

		// Half the height of sprite 166 is kept, and an eighth of that height raises the cursor
		// row.
		if(sprites[166] != null) {
			mapHalfHeight = sprites[166].getHeight() >> 1;
			mapEighth = mapHalfHeight >> 2;
			cursorY -= mapEighth;
		}

		if(level == 0) {
			resetCursor();
		}

		if(itemList == null) itemList = new ItemCache();

		itemList.items.removeAllElements();
		int[] codes = null;

		if(level == 0) {
			itemCount = 1;
		} else {
			itemCount = (codes = GameScreen.levelData[level-1]).length / 2;
		}

		fixedItems = new boolean[level == 0 ? 4 : itemCount]; // the group select has four slots (cursorOffsets)
		cellStates = new int[itemCount];

		if(level == 0) {

			for(int idx = 0; idx < fixedItems.length; idx++) {
				// A slot is fixed when it lies past unlockedCount (unless ready) or past
				// itemCount. itemCount is 1 at level 0, so slots 1 to 3 are always fixed there.
				fixedItems[idx] = (idx >= unlockedCount & !GameCanvas.ready) | idx >= itemCount;
			}

		}

		for(int idx = 0; idx < itemCount; idx++) {
			int[] item = new int[2];

			if(level == 0) {
				if(fixedItems[idx]) cellStates[idx] = 2;
				else cellStates[idx] = 0;
			}

			itemList.add(item);
		}

		// Level pages add itemCount placeholder rows in the loop above and append the real rows
		// after them, so drawOffset points at the second batch.
		if(level == 0) drawOffset = 0;
		else drawOffset = itemList.items.size();

		direction = 0;
		targetIndex = selectedIndex;
		buildLabels();
		int code;

		if(codes != null) {
			// maxUnlocked becomes the index of the first unplayed gate code (bit 65536). anyGold
			// is true when any other code has best 4. allCompleted requires every code without the
			// bits in 458752 to have best of at least 2.
			int maxUnlocked = 99;
			boolean anyGold = false;
			boolean allCompleted = true;

			for(int idx = 0; idx < itemCount; idx++) {
				code = codes[(idx << 1) + 1];
				int bestScore = GameCanvas.levelBest[code & 255];

				if((code & 65536) != 0) {
					if(bestScore == 0 && idx < maxUnlocked) maxUnlocked = idx;
				} else {
					if(bestScore == 4) anyGold = true;
					if((code & 458752) == 0 && bestScore < 2) allCompleted = false;
				}

			}

			for(int idx = 0; idx < itemCount; idx++) {
				int[] item = new int[2];
				code = codes[(idx << 1) + 1];
				int bestScore = GameCanvas.levelBest[code & 255];

				if((code & 524288) != 0) cellStates[idx] = 1;

				boolean locked;

				// Example: an unplayed gate at index 2 leaves cells 0 to 2 open and locks cells 3
				// onward, unless bit 262144 or 131072 applies its own condition.
				if((code & 262144) != 0) locked = !allCompleted;
				else if((code & 131072) != 0) locked = !anyGold;
				else locked = idx > maxUnlocked;

				if(locked) {
					fixedItems[idx] = true;
					cellStates[idx] = cellStates[idx] + 2;
				}

				// A played cell's best (1 to 4) becomes state 4 to 7, which replaces the marker
				// and lock bits.
				if(bestScore > 0) cellStates[idx] = bestScore + 4 - 1;
				itemList.add(item);
			}

		}

		// Saved states are created only on a level's first layout. Later layouts then compare
		// against what was last shown; the array length follows fixedItems, which is 4 at level 0.
		if(savedStates[level] == null) {
			savedStates[level] = new int[fixedItems.length];

			for(int idx = 0; idx < itemCount; idx++) {
				savedStates[level][idx] = cellStates[idx];
			}
		}

		for(int idx = 0; idx < itemCount; idx++) itemList.get(drawOffset + idx)[1] = savedStates[level][idx];

		frame = 0;

		// The cursor starts one screen right of centre for transition 2, or one screen left for 8,
		// so it slides in.
		if(transition == 2) cursorX = centerX + screenWidth;
		else if(transition == 8) cursorX = centerX - screenWidth;

		if(transition == 10 && level != 0) {
			if(cellStates[selectedIndex] != 0) { // move on to the next open cell
				for(int idx = selectedIndex; idx < cellStates.length; idx++) {
					// An open cell has state 0, or an odd state without bit 2: states 1 and 5
					// qualify, states 3 and 7 do not.
					if(cellStates[idx] == 0 || (cellStates[idx] & 1) != 0 && (cellStates[idx] & 2) == 0) {
						selectItem(idx);
						break;
					}
				}
			}
		}

		if(transition == 2 || transition == 8) {
			GameCanvas.playMusic();
		}

		setState(transition);
		GameCanvas.view = 8;
	}

	/**
	 * Stores the current cursor as the start and resets frame; stepMove then eases toward the
	 * target over 16 frames with the given easing type.
	 */
	private static void startMove(int targetX, int targetY, int easeType) {
		startX = cursorX;
		startY = cursorY;
		frame = 0;

		endX = targetX;
		endY = targetY;
		easing = easeType;
	}

	/**
	 * Away from level 0 this reports completion at once, so moves there finish in one update. At
	 * level 0 it returns true on the 16th call.
	 */
	private static boolean stepMove() {
		if(level != 0) return true;

		if(++frame >= 16) return true;
		cursorX = MathUtil.interpolate(startX, endX, frame, 16, easing);
		cursorY = MathUtil.interpolate(startY, endY, frame, 16, easing);

		return false;
	}

	/**
	 * Some states start a move on entry: 2 eases to the selected slot, 6 and 7 slide two screen
	 * widths off to the left or right, and 8 eases to centre from frame 12, leaving 4 frames.
	 */
	private static void setState(int newState) {

		switch (newState) {
			case 3:
				if(level != 0) selectItem(selectedIndex);
				break;

			case 2:
				startMove(screenWidth / 2 - CodeTables.cursorOffsets[targetIndex << 1],
					(screenHeight * 3) / 4 - 8 - CodeTables.cursorOffsets[(targetIndex << 1) + 1], 3);
				break;

			case 6:
				startMove(-(screenWidth << 1), cursorY, 2);
				break;

			case 7:
				startMove((screenWidth << 1), cursorY, 2);
				break;

			case 8:
				startMove(centerX, cursorY, 3);
				frame = 12;
				break;

		}

		state = newState;
	}

	static void update() {
		int leftLabel = -1, rightLabel = -1;

		// While the title panel is shown, only a confirm key (mask 131600) is handled, and it
		// closes the panel.
		if(messageShown) {
			if((GameCanvas.pressedKeys & 131600) != 0) {
				messageShown = false;
				MenuScreen.closeTitlePanel();
				GameCanvas.pressedKeys = 0;
			}

			return;
		}

		switch (state) {
			case 1:
				GameScreen.step();

				if(++stateTick >= stateDuration) {
					ResourceLoader.busy = false;
					ResourceLoader.endBatch();
					layoutItems();
				}

				// Progress is in 256ths; for example, tick 3 of 12 gives 64.
				if(stateDuration != 0) GameCanvas.progress = (stateTick << 8) / stateDuration;

				break;

			case 2:
				if(stepMove()) setState(10);
				break;

			case 3:
				if(level != 0) cursorX = centerX;
				rightLabel = 3;
				boolean changed;

				// Key bit 1024 backs out through state 7, which hands the controller state 2 once
				// the slide ends.
				if((GameCanvas.pressedKeys & 1024) != 0) {
					frame = 0;
					setState(7);
					return;
				}

				if(!fixedItems[selectedIndex]) {
					leftLabel = 1;
				}

				if((GameCanvas.pressedKeys & 131600) != 0) {
					// A confirm on a fixed cell is ignored unless ready is set.
					if(fixedItems[selectedIndex] && !GameCanvas.ready) return;

					if(level == 0) { // open the selected group
						level = selectedIndex + 1;
						selectedIndex = 0;
						scrollTick = 0;
						GameScreen.anchorY = (screenHeight >> 1) - (screenHeight >> 2);
						enterMode(2);
						return;
					}

					// The selected cell's code goes to GameLevel, and state 6 slides away before
					// the controller gets state 4.
					GameLevel.setGameMode(GameScreen.levelData[level - 1][(selectedIndex << 1) + 1]);
					frame = 0;
					setState(6);

					return;
				}

				if(level != 0) {
					// On level pages, moves are taken only after the selection animation reaches
					// frame 12. Mask 65537 steps left and 262146 steps right, and the input is
					// then cleared so each press moves one cell.
					if(frame >= 12) {
						if(((GameCanvas.heldKeys | keyFlags) & 65537) != 0) {
							if(selectedIndex > 0) selectItem(selectedIndex - 1);
						} else if(((GameCanvas.heldKeys | keyFlags) & 262146) != 0) {
							if(selectedIndex < itemCount - 1) selectItem(selectedIndex + 1);
						}

						GameCanvas.heldKeys = 0;
						keyFlags = 0;
					}
				} else if(direction == 0) {
					if(((GameCanvas.heldKeys | keyFlags) & 65537) != 0) {
						selectItem(0);
					} else if((((GameCanvas.heldKeys | keyFlags) & 262146) != 0) && (
						!fixedItems[1] || GameCanvas.ready)) {
						selectItem(1);
					} else if((((GameCanvas.heldKeys | keyFlags) & 1048584) != 0) && (
						!fixedItems[2] || GameCanvas.ready)) {
						selectItem(2);
					} else if((((GameCanvas.heldKeys | keyFlags) & 16388) != 0) && (
						!fixedItems[3] || GameCanvas.ready)) {
						selectItem(3);
					}
				}

				// This also advances the cursor move. direction records which way the cursor still
				// travels, so paint can flip the icon, and it becomes 0 when the move is done.
				if(level == 0 && !stepMove()) {
					if(cursorX > endX) {
						direction = 1;
					} else {
						direction = -1;
					}
				} else {
					direction = 0;
				}

				break;

			case 6:
				if(stepMove()) controller.setState(4);
				break;

			case 7:
				if(stepMove()) {
					controller.setState(2);
					return;
				}

				break;

			case 8:
				if(stepMove()) setState(10);
				break;

			case 10:
				// The unlock message takes priority. Otherwise the first cell whose state differs
				// from its saved state starts the reveal in state 11 at step 0.
				if(pendingUnlock) {
					pendingUnlock = false;
					MenuScreen.openTitlePanel();
					messageShown = true;
					leftLabel = 4;
				} else {
					changed = false;

					for(int i = 0; i < itemCount; i++) {
						if(savedStates[level][i] != cellStates[i]) {
							changed = true;
							cursorCell = i << 3;
							break;
						}
					}

					if(changed) {
						setState(11);
						advanceCursor();
					} else {
						setState(3);
					}
				}

				break;

			case 11:
				advanceCursor();
				break;

		}

		if((flags & 1) != 0) {
			if(++blinkTick >= blinkTickCount) blinkTick = 0;
			if(++blinkFrame >= blinkPeriod) blinkFrame = 0;
		}

		if(leftLabel != GameCanvas.leftLabelId || rightLabel != GameCanvas.rightLabelId) {
			controller.setLabels(leftLabel, rightLabel);
		}
	}

	/**
	 * Places the cursor at the selected slot's offset pair in cursorOffsets and sets start and end
	 * to the same point, so no move is pending.
	 */
	private static void resetCursor() {
		cursorX = screenWidth / 2 - CodeTables.cursorOffsets[selectedIndex << 1];
		cursorY = screenHeight * 3 / 4 - 8 - CodeTables.cursorOffsets[(selectedIndex << 1) + 1];
		startX = cursorX;
		startY = cursorY;
		endX = cursorX;
		endY = cursorY;
	}

	/**
	 * Stores the sign of the index change in direction. At level 0, reselecting the same slot sets
	 * frame 16 so the next stepMove ends at once.
	 */
	private static void selectItem(int index) {

		if((direction = index - selectedIndex) < 0) direction = -1;
		else if(direction > 0) direction = 1;
		else if(level == 0) {
			frame = 16;
			return;
		}

		previousIndex = selectedIndex;
		targetIndex = index;

		// Indexes past either end wrap to the other end.
		if(index < 0) targetIndex = itemCount - 1;
		if(targetIndex >= itemCount) targetIndex = 0;
		selectedIndex = targetIndex;
		buildLabels();

		if(level == 0) {
			startMove(screenWidth / 2 - CodeTables.cursorOffsets[targetIndex << 1],
				(screenHeight * 3) / 4 - 8 - CodeTables.cursorOffsets[(targetIndex << 1) + 1], 4);
			return;
		}

		// On level pages, the screen x and y of the old and new cells become the camera's from and
		// to points, which paint eases over 12 frames.
		int[] positions;
		fromX = (positions = computeItemPositions())[previousIndex << 1];
		fromY = positions[(previousIndex << 1) + 1];
		toX = positions[targetIndex << 1];
		toY = positions[(targetIndex << 1) + 1];

		if(direction != 0) frame = 0;
		else frame = 12;

		// wrapping around jumps straight to the target
		if(previousIndex == itemCount - 1 && targetIndex == 0 || targetIndex == itemCount - 1 && previousIndex == 0) {
			fromX = toX;
			fromY = toY;
			frame = 12;
		}
	}

	/**
	 * Wraps the group name to screenWidth - 2. On level pages it also wraps the selected cell's
	 * name, which is the even entry of its code pair.
	 */
	private static void buildLabels() {
		int idx = level == 0 ? selectedIndex : level - 1;
		labels = new ItemCache();
		MenuScreen.wrapText(ResourceLoader.getString(groupNameIds[idx]), screenWidth - 2, labels);
		if(level > 0) {
			subLabels = new ItemCache();
			MenuScreen.wrapText(ResourceLoader.getString(GameScreen.levelData[level - 1][selectedIndex << 1]), screenWidth - 2, subLabels);
		}
	}

	static void paint(Graphics gfx) {
		graphics = gfx;
		GameScreen.draw();

		// While loading, only the progress bar is drawn.
		if(state == 1) {
			if(stateDuration != 0) GameScreen.drawProgress((stateTick << 8) / stateDuration);
			return;
		}

		MenuScreen.tick();

		if(level == 0) {
			if(sprites[166] == null) return;
			int x = cursorX;
			int y = cursorY + mapEighth;

			// anchorY follows the cursor at a sixth of its y below mid-screen, but never goes
			// below the map centre.
			if((GameScreen.anchorY = (screenHeight >> 1) + cursorY / 6) > y) GameScreen.anchorY = y;

			int mapHalfWidth = sprites[166].getWidth() >> 1;
			sprites[166].draw(graphics, x, y, 3);

			if(state == 3) {
				int dir = direction;
				if(cursorX == endX) dir = 0;
				drawCellIcon(centerX, (screenHeight >> 2) * 3, dir, false);
			}

			if(!darkMode) graphics.setClip(0, 0, screenWidth, screenHeight);

			if(flashing) {
				if(MathUtil.randomInt(75) == 1) {
					MathUtil.randomInt(screenHeight >> 3);
				}
			} else if(darkMode) {
				if(MathUtil.randomInt(8) == 1) {
					MathUtil.randomRange(11, 14);
					MathUtil.randomSigned(screenWidth);
					MathUtil.randomRange(0, screenHeight / 3);
				}
			} else {
				if(MathUtil.randomInt(50) == 1) {
					MathUtil.randomSigned(mapHalfWidth);
					MathUtil.randomInt(screenHeight >> 3);
				}

				if(MathUtil.randomInt(30) == 1) {
					MathUtil.randomSigned(screenWidth >> 4);
				}
			}

			if(state == 3 || state == 11) {
				drawLabels();
			}

			if(state == 3 || state == 11) {
				// Arrows point at slots that are neither selected nor fixed. During a reveal,
				// slots whose saved state still has bit 2 keep their arrow hidden.
				boolean showUp = selectedIndex != 3 && !fixedItems[3];
				boolean showDown = selectedIndex != 2 && !fixedItems[2];
				boolean showLeft = selectedIndex != 0;
				boolean showRight = selectedIndex != 1 && !fixedItems[1];

				if(state == 11) {

					if((savedStates[0][1] & 2) != 0) {
						showRight = false;
					}

					if((savedStates[0][2] & 2) != 0) {
						showDown = false;
					}

					if((savedStates[0][3] & 2) != 0) {
						showUp = false;
					}

				}

				drawArrows(showUp, showDown, showLeft, showRight);
			}
		} else {
			if(sprites[166] != null) sprites[166].draw(graphics, screenWidth >> 1,
				cursorY + mapEighth - mapHalfHeight, 3);

			if(state == 3 || state == 11) {
				// While browsing, each paint advances scrollTick and frame by 2, so the cell
				// animations are timed by paint calls.
				scrollTick++;
				frame++;
				scrollTick++;
				frame++;
				GameScreen.anchorY = (screenHeight >> 1) - (screenHeight >> 2);
				int[] levels = GameScreen.levelData[level - 1];
				int[] positions = computeItemPositions();
				int drawn = 0;
				boolean[] drawnFlags = new boolean[levels.length >> 1];
				int centerX = screenWidth >> 1;

				// The selected icon's height: the camera y eased over 12 frames, minus an
				// oscillating hop.
				int bob = MathUtil.interpolate(fromY, toY, frame, 12, 4)
					- MathUtil.oscillate(Math.min(frame, 12), 24, 15);

				// draw the cells ordered by their current y position
				while(drawn < levels.length >> 1) {
					int bestOff = 0;
					int bestY = Integer.MAX_VALUE;
					int bestX = 0;

					for(int off = 0; off < drawnFlags.length << 1; off += 2) {
						if(!drawnFlags[off >> 1]) {
							// Each cell falls from -screenHeight to its row, staggered by its pair
							// offset against scrollTick. The loop picks the smallest y not yet
							// drawn, so lower cells are painted over higher ones.
							int dist = MathUtil.interpolate(-screenHeight, positions[off + 1], scrollTick - off, 12, 2);
							// Subtracting the eased camera x and adding half the screen keeps the
							// selected cell centred.
							int px = positions[off] - MathUtil.interpolate(fromX, toX, frame, 12, 4) + (screenWidth >> 1);
							if(dist < bestY) {
								bestY = dist;
								bestOff = off;
								bestX = px;
							}
						}
					}

					int slot = bestOff >> 1;
					drawnFlags[bestOff >> 1] = true;
					int kind = 0;
					drawn++;
					int px = bestX;
					int py = bestY;

					// Cells more than one sprite width off screen are skipped but still count as
					// drawn, so the loop ends.
					if(px > -sprites[173].getWidth() && px < screenWidth + sprites[173].getWidth()) {
						int code = levels[bestOff+1];

						// The base frame comes from the first code bit that matches, in this
						// order; 0 when none match.
						if((code & 65536) != 0) {
							kind = 2;
						} else if((code & 131072) != 0) {
							kind = 3;
						} else if((code & 524288) != 0 || (code & 262144) != 0) {
							kind = 1;
						} else if((code & 16777216) != 0) {
							kind = 4;
						}

						int bounce;
						if(slot == selectedIndex && frame >= 12) {
							bounce = MathUtil.oscillate(flags, 24, 3);
						} else {
							bounce = 0;
						}

						int cursorSlot = cursorCell >> 3;
						int cellState = cellStates[slot];
						int shift = 0;

						// The selected cell's shift grows 4 pixels per frame after frame 12, up to
						// the sheet height; half of it lifts the icon.
						if(slot == selectedIndex) {
							int limit = sprites[108].sheetHeight(4);

							shift = Math.min(Math.max(0, -48 + (frame << 2)), limit);
						}

						int lift = (shift >> 1);

						// while revealing changes, cells not yet reached show their saved state
						if(state == 11 || state == 10) {
							if(cursorSlot == slot && (cursorCell & 1) == 0 && (savedStates[level][cursorSlot] & 2) != 0) {
								cellState = savedStates[level][cursorSlot];
							} else if(cursorSlot < slot) {
								cellState = savedStates[level][slot];
							}

							lift = 0;
						}

						int iconFrame;

						// Icon frames: states 0 and 1 show none, 2, 3 and higher unlisted states
						// show 0, and 4, 5, 6, 7 show 1, 4, 3, 2.
						switch (cellState) {
							case 0:
							case 1:
								iconFrame = -1;
								break;

							case 2:
							case 3:
							default:
								iconFrame = 0;
								break;

							case 4:
								iconFrame = 1;
								break;

							case 5:
								iconFrame = 4;
								break;

							case 6:
								iconFrame = 3;
								break;

							case 7:
								iconFrame = 2;
								break;
						}

						sprites[173].draw(graphics, px, py + bounce, kind, 0);

						// The cursor icon is drawn only over the selected cell and only when that
						// cell sits in the lower half. Its direction becomes 0 after frame 12.
						if(slot == selectedIndex && py > screenHeight >> 1) {
							int dx = toX - fromX;
							if(frame > 12) dx = 0;
							drawCellIcon(centerX, bob + bounce, dx, iconFrame != -1);
						}

						if(iconFrame != -1) {
							sprites[172].draw(graphics, px, py - lift + bounce, iconFrame, 0);
						}
					}
				}

				if(state == 3 || state == 11) {
					drawLabels();
				}

				// Side arrows appear only when a neighbour exists.
				drawArrows(false, false, selectedIndex > 0, selectedIndex < itemCount - 1);
			}
		}

		if(messageShown) MenuScreen.drawTitlePanel();
	}

	/**
	 * Arrows wobble by up to 2 pixels, using the low three bits of flags. Drawing them also clears
	 * keyFlags.
	 */
	private static void drawArrows(boolean up, boolean down, boolean left, boolean right) {
		int[] wobble = {0, 1, 2, 1, 0, -1, -2, -1};
		int arrowHalfH = sprites[8].getHeight() / 2;
		int offset = wobble[flags & 7];
		int midY = screenHeight >> 1;

		if(left) sprites[8].draw(graphics, arrowHalfH + offset, midY, 2, 0);
		if(right) sprites[8].draw(graphics, screenWidth - arrowHalfH - offset, midY, 3, 0);
		if(up) sprites[8].draw(graphics, centerX, arrowHalfH + (screenHeight >> 2) + offset, 0, 0);
		if(down) sprites[8].draw(graphics, centerX, screenHeight - arrowHalfH - offset - 12, 1, 0);

		keyFlags = 0;
	}

	private static void drawLabels() {
		int y = 0;
		int lineH = 0;

		if(level == 0) {
			if(labels == null) return;

			lineH = fonts[0].getLineHeight();

			// A single-line group label is pushed down half a line.
			if(labels.items.size() < 2) y = lineH / 2;
			for(int idx = 0; idx < labels.items.size(); idx++) {

				fonts[0].drawWaved(graphics, labels.getBytes(idx), centerX, y,
					Graphics.HCENTER | Graphics.TOP, null, 0, 0);
				y += lineH;
			}
		}

		if(level > 0) {
			if(subLabels == null) return;

			// At this point lineH is still 0 on level pages, so the sub-labels start at the top.
			y += lineH;
			lineH = fonts[0].getLineHeight();

			for(int idx = 0; idx < subLabels.items.size(); idx++) {

				fonts[0].drawWaved(graphics, subLabels.getBytes(idx), centerX, y,
					Graphics.HCENTER | Graphics.TOP, null, 0, 0);
				y += lineH;
			}
		}
	}

	/**
	 * Uses 8-bit fixed point: with a screen 240 wide the step is 48 pixels, so cells start at the
	 * sprite width and sit 48 apart on one row above the bottom edge.
	 */
	private static int[] computeItemPositions() {
		int[] positions = new int[GameScreen.levelData[level - 1].length];
		int step = (screenWidth << 8) / 5;
		int x = sprites[173].getWidth() << 8;

		for(int idx = 0; idx < positions.length; idx += 2) {
			positions[idx] = x >> 8;
			positions[idx + 1] = screenHeight - 18 - sprites[173].getHeight();
			x += step;
		}

		return positions;
	}

	/**
	 * cursorCell holds the slot and a step from 0 to 7. Even steps show the saved state and odd
	 * steps show the new one, so the row flickers. At step 7 the saved state is updated and the
	 * reveal jumps to the next differing slot, or to state 3 when none is left.
	 */
	private static void advanceCursor() {
		int slot = cursorCell >> 3;
		int sub = cursorCell & 7;
		itemList.get(drawOffset + slot)[1] = (sub & 1) == 0 ? savedStates[level][slot] : cellStates[slot];

		if(sub != 4 && sub == 7) {
			savedStates[level][slot] = cellStates[slot];

			for(++slot; slot < itemCount; slot++) {
				if(savedStates[level][slot] != cellStates[slot]) {
					cursorCell = slot << 3;
					return;
				}
			}

			setState(3);
		}

		cursorCell++;
	}

	/**
	 * The frame toggles with bit 1 of flags. A still icon uses frames 2 and 3, or 4 when active,
	 * and positive motion mirrors it with transform 512.
	 */
	private static void drawCellIcon(int x, int y, int dir, boolean active) {
		int frameIdx = (flags >> 1) & 1;
		int transform = 0;

		if(dir == 0) {
			frameIdx += 2;

			if(active) frameIdx = 4;
		} else if(dir > 0) transform = 512;

		sprites[108].draw(graphics, x, y, frameIdx, transform);
	}

}
