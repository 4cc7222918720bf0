/*
 * Runs the game's top-level loop as a state machine, driven by the host calling update for logic
 * and paintFrame for drawing. update turns the raw key bitmasks set by the key handlers into held
 * and newly pressed sets. It then handles suspend and music timing and dispatches on state:
 * time-sliced startup loading, the exit screen, menu, board, level loading and gameplay. setState
 * runs leave and enter actions and picks the view that paintFrame draws. Settings and per-level
 * records are kept in one byte record that loadSettings and saveSettings read and write in the
 * same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Most state is static so the screen classes and the static helpers below can reach it without an
 * instance. The constructor copies screen metrics into those classes' static fields, so it must
 * run before any of them draw.
 */
public final class GameCanvas extends ResourceLoader {
  private static boolean looping;
  /**
   * Top-level mode read by update and paintFrame; step is the sub-step within it, and setState
   * resets step to 0 on every change.
   */
  private static int state;
  private static int step;
  /**
   * Chosen by setState and the startup steps, separately from state; states 3 and 4 both draw view
   * 6, for example.
   */
  static int view;
  /**
   * Counts drawn frames; views 6 and above are drawn only on odd counts.
   */
  private static int frameCount;
  private static int screenHeight;
  private static int screenWidth;
  private static int centerX;
  private static int centerY;
  private Sprite loadingPicture;
  private static long stateStart;
  static boolean ready = false;
  static boolean paused = false;
  static boolean invalidated = false;
  /**
   * Recomputed on every update; pressedKeys keeps only bits that went down since the previous
   * update, plus the one-shot soft-key bits.
   */
  static int heldKeys;
  static int pressedKeys;
  private static int prevKeys;
  /**
   * keyState is set directly by the key handlers; keyBufferedState is a snapshot kept for up to
   * 100 ms, so a tap released between two updates is still seen.
   */
  private static int keyState = 0;
  private static int keyBufferedState = 0;
  private static long lastKeyTime;
  /**
   * One-shot flags from markKeyPressed, folded into pressedKeys as bits 512 and 1024 and then
   * cleared in the same update.
   */
  private static boolean leftPressed;
  private static boolean rightPressed;
  private static long lastInputTime;
  private static int lastInput;
  private static boolean repeating = false;
  private byte[] leftLabel = null;
  private byte[] rightLabel = null;
  static int leftLabelId = -1;
  static int rightLabelId = -1;
  private static int textY = 0;
  private static int rightLabelWidth;
  static String appName;
  static String appVersion;
  static boolean fullVersion = true;
  static String menuLabel;
  static boolean menuEnabled = false;
  private static boolean exitEnabled = false;
  private static String linkUrl;
  static int loadFlag = 0;
  private static long suspendTime;
  private static long playTimeTotal;
  /**
   * 0 while running and 1 while suspended; update and paintFrame both switch behaviour on it.
   */
  private static int suspendState = 0;
  /**
   * Indexes used here: 0 sound on, 1 language, 2 vibration, 4 and 5 music and effect attenuation;
   * index 3 is cleared by resetStats outside the full version.
   */
  static int[] settings = new int[19];
  static int[] levelBest = new int[100];
  private static int[] levelStars = new int[100];
  static int progress = 0;
  private static int loadedCount;
  private static int loadTotal;
  private static int savedLeftId;
  private static int savedRightId;
  private static boolean stopMusicOnExit;
  private static long peakMemory = 0L;
  static Sprite[] sprites = new Sprite[206];
  static Font[] fonts = new Font[5];
  private Image logo;
  private int logoWidth;
  private int logoHeight;
  private int spinFrame;
  private static int musicId = -1;
  /**
   * Milliseconds taken from the first music duration; above zero the track is restarted after that
   * interval, below zero it is looped.
   */
  private static int musicDelay;
  private static boolean musicQueued;
  private static boolean musicRestart;
  private static boolean audioPaused = false;
  static long musicStartTime;
  /**
   * Both volumes are derived in loadSettings as 100 minus the stored attenuation.
   */
  private static int musicVolume = 100;
  private static int sfxVolume = 100;

  public GameCanvas() {
    screenWidth = canvasWidth;
    screenHeight = canvasHeight;
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    Sprite.setClip(screenWidth, screenHeight);
    Sprite.applyClip();
    GameScreen.screenWidth = screenWidth;
    GameScreen.screenHeight = screenHeight;
    GameScreen.centerX = centerX;
    GameScreen.centerY = centerY;
    MathUtil.screenWidth = screenWidth;
    MathUtil.screenHeight = screenHeight;
    BoardScreen.screenWidth = screenWidth;
    BoardScreen.screenHeight = screenHeight;
    BoardScreen.centerX = centerX;
    GameLevel.screenWidth = screenWidth;
    GameLevel.screenHeight = screenHeight;
    GameLevel.centerX = centerX;
    GameLevel.centerY = centerY;
    MenuScreen.screenWidth = screenWidth;
    MenuScreen.screenHeight = screenHeight;
    MenuScreen.centerX = centerX;
    MenuScreen.centerY = centerY;
    state = 0;
    step = 0;
    view = 0;
    playTimeTotal = 0L;
    // Music is restarted, rather than resumed, after a suspend only when the midlet options
    // contain this marker.
    if (BoxALMidlet.options != null)
      stopMusicOnExit = BoxALMidlet.options.indexOf("STOP_MUSIC_STOP_ALL_SOUNDS") != -1;
  }

  public final void update() {
    try {
      // Edge detection: with prevKeys 4 and current keys 4|16 = 20, pressedKeys becomes 20 & ~4 =
      // 16, so only the new key counts as pressed.
      heldKeys = keyState | keyBufferedState;
      int newKeys;
      pressedKeys = newKeys = (keyState | keyBufferedState) & (prevKeys ^ -1);
      prevKeys = keyState | keyBufferedState;
      // The buffered snapshot expires 100 ms after the last buffered key event.
      if (time() - lastKeyTime > 100L) keyBufferedState = 0;
      if (leftPressed) pressedKeys |= 512;
      if (rightPressed) pressedKeys |= 1024;
      leftPressed = false;
      rightPressed = false;
      if (newKeys != 0) {
        int repeatDelay;
        // -999 marks an unset delay and falls back to 400 ms.
        if ((repeatDelay = BoxALMidlet.keyRepeatDelay) == -999) repeatDelay = 400;
        // the same key pressed again within the repeat delay is flagged as a repeat
        if (newKeys == lastInput && time() - lastInputTime < repeatDelay) {
          pressedKeys |= 16777216;
          repeating = true;
        } else lastInput = newKeys;
        lastInputTime = time();
      }
      // While repeat mode is on and exactly the same keys stay held, heldKeys carries the repeat
      // bit too; any other key combination ends repeat mode.
      if (repeating && heldKeys == lastInput) heldKeys |= 16777216;
      else repeating = false;
      // While suspended, the state logic is skipped; the first press adds the suspended span to
      // playTimeTotal, restores the saved labels and resumes audio.
      if (suspendState > 0) {
        if (pressedKeys != 0) {
          playTimeTotal += time() - suspendTime;
          suspendState = 0;
          setLabels(savedLeftId, savedRightId);
          if (stopMusicOnExit) restartMusic();
          else resumeMusic();
        }
        return;
      }
      try {
        // A restart flagged on one update is carried out on the next. Audio exceptions are
        // swallowed so they cannot stop the state dispatch below.
        if (musicRestart) {
          stopAllSounds();
          startMusic(musicId);
          musicStartTime = time();
          setVolume(musicId, musicVolume);
          musicRestart = false;
        }
        // With musicDelay 30000, once more than 30 s have passed since musicStartTime the restart
        // is flagged; a paused or unqueued track is never restarted.
        if (musicQueued && musicId >= 0 && musicDelay > 0 && !audioPaused && time() - musicStartTime > musicDelay) musicRestart = true;
      } catch (Exception ignored) {
      }
      switch (state) {
        case 0:
          // Startup is time-sliced: each step does one piece of work, and the loop continues until
          // 200 ms have passed or a step clears looping. It then returns, and the next update
          // resumes at the following step.
          long startMillis = System.currentTimeMillis();
          looping = true;
          while (true)
          {
            switch (step)
            {
              case 0:
                Sprite.loadIndex("/res.dat");
                loadLogo();
                view = 1;
                stateStart = time();
                busy = true;
                break;
              case 1:
                MenuScreen.initialize(this);
                break;
              case 2:
                BoardScreen.setListener(this);
                break;
              case 3:
                break;
              case 4:
                GameLevel.init(this);
                break;
              case 5:
                MathUtil.initCaches();
                loadingPicture = Sprite.create();
                loadingPicture.finalizeFrames();
                break;
              case 6:
                long now;
                // Decrementing step cancels the step++ below, so step 6 repeats on every update
                // until 4 s pass or a key in the mask is pressed; looping is cleared either way,
                // ending the slice so the splash gets painted.
                if ((now = time()) - stateStart < 4000L && (pressedKeys & 131600) == 0) step--;
                else {
                  logo = null;
                  view = 2;
                  stateStart = now;
                }
                looping = false;
                break;
              case 7:
                loadingPicture = null;
                getAppProperty2("MIDlet-Vendor");
                appName = getAppProperty2("MIDlet-Name");
                appVersion = "v" + getAppProperty2("MIDlet-Version");
                try {
                  String buySetup;
                  // A missing property reads as "", so both flags end up false; any exception
                  // leaves them at their defaults.
                  if ((buySetup = getAppProperty2("C2M-BuySetup").toLowerCase()).indexOf("menu") != -1) menuEnabled = true;
                  else menuEnabled = false;

                  if (buySetup.indexOf("exit") != -1) exitEnabled = true;
                  else exitEnabled = false;
                } catch (Exception ignored) {
                }

                try {
                  String demo;
                  // The trimmed demo property is compared by hash code; a match switches to the
                  // demo version.
                  if ((demo = getAppProperty2("C2M-Demo").trim()).hashCode() == -617740400) {
                    fullVersion = false;
                  }
                } catch (Exception ex) {
                  String message = "loadAppProperties()" + ex;
                }

                initStorage();
                // Defaults are set first so that loadSettings overwrites them only when a saved
                // record exists.
                settings[0] = 1;
                setSoundOn(true);
                settings[1] = 0;
                settings[2] = 1;
                settings[4] = settings[5] = 0;
                resetStats();
                loadSettings();
                break;
              case 8:
                GameScreen.init();
                break;
              // Queues the menu sprites and one of two images chosen by BoardScreen.flashing;
              // loadTotal counts the GameScreen load steps that the default branch will run.
              case 9:
                loadSoundNames();
                suspendState = 0;
                GameScreen.loadType(CodeTables.menuSprites);
                if (BoardScreen.flashing) GameScreen.loadImage(203);
                else GameScreen.loadImage(1);

                progress = 0;
                loadedCount = 0;
                loadTotal = GameScreen.getStepCount();
                break;
              case 10:
                GameScreen.step();
                break;
              case 11:
                GameScreen.prepare();
                break;
              case 12:
                GameScreen.releaseImages();
                break;
              case 13:
                GameScreen.reset();
                break;
              // Runs from step 14 onward with loadTotal above zero; progress is scaled to 0..256,
              // so 3 of 12 loaded gives (3 << 8) / 12 = 64.
              default:
                GameScreen.step();
                progress = (++loadedCount << 8) / loadTotal;
                if (loadedCount >= loadTotal) {
                  looping = false;
                  endBatch();
                  // Loading ends by entering the menu state, which clears step through setState.
                  setState(2);
                  busy = false;
                  endBatch();
                }
            }
            step++;
            if (looping && System.currentTimeMillis() - startMillis > 200L) looping = false;

            if (!looping) return;
          }
        // The exit screen closes the app after 4 s in the demo or when exit links are enabled,
        // otherwise after 8 s.
        case 1:
          if (time() - stateStart >= 4000L
              && (!fullVersion || exitEnabled || time() - stateStart >= 8000L)) exitApp();

          if (exitEnabled) {
            // The left soft key opens the link URL before exiting.
            if ((pressedKeys & 512) != 0) {
              openUrl(linkUrl);
              exitApp();
            }

            if ((pressedKeys & 1024) != 0) {
              if (fullVersion && !exitEnabled) {
                if (time() - stateStart < 4000L) stateStart = time() - 4000L;
                else exitApp();
              } else exitApp();
            }
          }
          break;
        case 2:
        case 6:
          MenuScreen.update();
          break;
        case 3:
          BoardScreen.update();
          break;
        case 4:
          // Level loading: step 0 loads the level, step 1 resets it and queues the level sprites,
          // and each later update advances one load step.
          switch (step) {
              case 0:
                  busy = true;
                  GameScreen.clearLoadQueue();
                  GameLevel.loadLevel();
                  step++;
                  break;
              case 1:
                  stopMusic();
                  GameLevel.resetLevel();
                  GameScreen.prepare();
                  GameScreen.loadType(CodeTables.levelSprites);
                  GameScreen.prepare();
                  // Adding the current step lets progress continue from here: with 8 queued steps
                  // loadTotal is 9, and steps 2 to 9 finish the load.
                  loadTotal = step + GameScreen.getStepCount();
                  step++;
                  break;
              default:
                  // The loop body runs exactly once; step rises after the completion check, so the
                  // final step is step == loadTotal.
                  for (boolean once = true; once; once = false) {
                      GameScreen.step();
                      progress = (step << 8) / loadTotal;
                      // Camera and display are refreshed before gameplay starts, so the first
                      // drawn frame is current.
                      if (step >= loadTotal) {
                          endBatch();
                          GameLevel.updateCamera();
                          GameLevel.refreshDisplay();
                          setState(5);
                          busy = false;
                          endBatch();
                      }
                      step++;
                  }
          }
          break;
        case 5:
          GameLevel.tick();
          break;
        case 7:
          openUrl(linkUrl);
          exitApp();
      }

    } catch (Throwable t) {
      t.printStackTrace();
      keyState = 0;
    }
  }

  final void paintFrame(Graphics graphics) {
    try {
      // The screen classes receive the Graphics only after startup, because the startup views are
      // drawn here.
      if (state > 0) {
        GameScreen.graphics = graphics;
        GameLevel.graphics = graphics;
        MenuScreen.graphics = graphics;
      }

      // While suspended only GameScreen.draw runs, and frameCount does not advance.
      if (suspendState > 0) {
        if (suspendState == 1) GameScreen.draw();
      } else {
          ++frameCount;
          // Views below 6 are drawn every frame; the others only on odd frames, halving their
          // redraws.
          if (view < 6 || (frameCount & 1) != 0) {
              switch (view) {
                  case 1:
                      drawLogo(graphics);
                      break;
                  case 2:
                      if (loadingPicture != null) {
                          MathUtil.drawGradient(graphics, 0, screenHeight, 3523583, 1770350);
                          loadingPicture.draw(graphics, centerX, centerY, 3);
                      }
                      // The spinner sits in the bottom-right 16-pixel square; three 45-degree
                      // segments in different colours advance 45 degrees per frame, so the pattern
                      // cycles every 8 frames.
                      spinFrame++;
                      int spinX = screenWidth - 16;
                      int spinY = screenHeight - 16;
                      int frame = spinFrame;
                      graphics.setColor(14078063);
                      graphics.fillArc(spinX - 1, spinY - 1, 16, 16, 0, 360);
                      graphics.setColor(3868452);
                      graphics.fillArc(spinX, spinY, 14, 14, 0, 360);
                      graphics.setColor(14078063);
                      graphics.fillArc(spinX + 1, spinY + 1, 12, 12, -frame * 45, 45);
                      graphics.setColor(10722644);
                      graphics.fillArc(spinX + 1, spinY + 1, 12, 12, -frame * 45 + 45, 45);
                      graphics.setColor(7367739);
                      graphics.fillArc(spinX + 1, spinY + 1, 12, 12, -frame * 45 + 90, 45);
                      break;
                  case 6:
                      GameScreen.drawProgress(progress);
                      break;
                  case 7:
                      MenuScreen.paint(graphics);
                      break;
                  case 8:
                      BoardScreen.paint(graphics);
                      break;
                  case 9:
                      GameLevel.paint();
                      break;
                  case 10:
                      GameLevel.paint();
                      graphics.setColor(0);
                      // Diagonal lines every 2 pixels shade the game behind the pause menu;
                      // starting at -screenWidth covers the top-left corner.
                      for (int y = -screenWidth; y < screenHeight; y += 2)
                          graphics.drawLine(0, y, screenWidth, y + screenWidth);
                      MenuScreen.paint(graphics);
                      break;
                  case 11:
                      // In the full version without exit links, a wrapped message fills the first
                      // 4 s and the logo follows.
                      if (fullVersion && !exitEnabled) {
                          if (time() - stateStart < 4000L) {
                              fillScreen(graphics, 16777215);
                              fonts[fontIndex()].drawWrapped(graphics, getString(42), centerX, centerY, screenWidth - 10, Graphics.HCENTER | Graphics.VCENTER);
                          }
                          else drawLogo(graphics);
                      }
                      else drawLogo(graphics);
              }

              // During startup no soft-key labels are drawn.
              if (state == 0) return;

              final int fontId = fontIndex();
              textY = screenHeight - 12;
              // The right label is right-aligned using the width measured in setLabels; both
              // labels sit 12 pixels above the bottom.
              final int rightX = screenWidth - 2 - rightLabelWidth;
              graphics.setClip(0, 0, screenWidth, screenHeight);
              if (leftLabelId != -1) drawLabel(graphics, leftLabel, 2, textY, fontId);
              if (rightLabelId != -1) drawLabel(graphics, rightLabel, rightX, textY, fontId);
          }
      }
    } catch (Throwable t) {
      t.printStackTrace();
      keyState = 0;
    }
  }

  /**
   * Forces a collection, then reports free, used, peak and total memory in KB; the peak is only
   * updated when this is called.
   */
  static String memoryStats() {
    System.gc();
    Runtime runtime = Runtime.getRuntime();
    long total = runtime.totalMemory() / 1024L;
    long free = runtime.freeMemory() / 1024L;
    long used;
    if ((used = (runtime.totalMemory() - runtime.freeMemory()) / 1024L) > peakMemory) peakMemory = used;

    return new StringBuffer().append("F:").append(free).append(" U:").append(used).append(" P:").append(peakMemory).append(" T:").append(total).toString();
  }

  /**
   * Font 0 on the exit screen, font 3 elsewhere; setLabels encodes with this font, so labels must
   * be set after state changes, as setState does.
   */
  static int fontIndex() {
    int index = 3;
    if (state == 1) index = 0;
    return index;
  }

  private static String getAppProperty2(String key) {
    String value;
    // A missing property becomes "", so callers can call string methods on the result without a
    // null check.
    if ((value = ((MIDlet) BoxALMidlet.instance).getAppProperty(key)) == null) value = "";
    return value;
  }

  private void loadLogo() {
    String path = "/C2M_logo.png";
    try {
      logo = Image.createImage(path);
      logoWidth = logo.getWidth();
      logoHeight = logo.getHeight();
    } catch (Throwable t) {
      logo = null;
    }

  }

  private void drawLogo(Graphics g) {
    fillScreen(g, -1);
    // Shift binds more loosely than minus, so this centers the logo: (240 - 100) >> 1 = 70.
    if (logo != null) g.drawImage(logo, screenWidth - logoWidth >> 1, screenHeight - logoHeight >> 1, Graphics.TOP | Graphics.LEFT);
  }

  final void setState(int newState) {
    int prevState = state;
    // Leave actions run for the old state before state and step change.
    switch (prevState) {
        case 0:
            logo = null;
            loadingPicture = null;
            break;
        case 2:
            MenuScreen.exit();
            break;
        case 3:
            BoardScreen.clearItems();
            break;
    }

    state = newState;
    step = 0;
    switch (newState) {
        case 1:
            loadLogo();
            // Exit-screen labels depend on exit links and on the full or demo version; without
            // exit links both labels are hidden.
            if (exitEnabled) {
                if (fullVersion) setLabels(6, 2);
                else setLabels(26, 2);
            } else setLabels(-1, -1);

            stateStart = time();
            view = 11;
            break;
        case 2:
            // The anchor sits at three quarters of the height: 320 gives 160 + 80 = 240.
            GameScreen.anchorY = (screenHeight >> 1) + (screenHeight >> 2);
            int menuMode = 0;
            // Returning from the board enters the menu in mode 3; other paths use mode 0.
            if (prevState == 3) menuMode = 3;
            MenuScreen.enter(menuMode);
            view = 7;
            break;
        case 3:
            view = 6;
            stopMusic();
            // The board opens in mode 0 from the menu and mode 1 from anywhere else.
            menuMode = prevState == 2 ? 0 : 1;
            BoardScreen.enterMode(menuMode);
            break;
        case 4:
            setLabels(-1, -1);
            progress = 0;
            view = 6;
            break;
        case 5:
            MenuScreen.savedIndexes[1] = 0;
            setLabels(-1, 9);
            resumeMusic();
            view = 9;
            break;
        case 6:
            // The pause state pauses audio and shows the menu in mode 2 over the game, drawn by
            // view 10.
            pauseAudio();
            audioPaused = true;
            MenuScreen.enter(2);
            view = 10;
            break;
    }

  }

  private static void exitApp() {
    // state is set to 1 before the midlet is destroyed, so any later update sees the exit screen.
    state = 1;
      BoxALMidlet.instance.destroyApp(false);
      shutdown();
  }

  static void clearKeys() {
    keyState = 0;
  }

  public final void handleKeyPressed(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57) {
          // Digit keys map to 4096 << digit, so '5' (53) sets 4096 << 5 = 131072.
          keyState |= 4096 << keyCode - 48;
          return;
      }
      switch (mapKey(keyCode)) {
          case 1:
              // Opposite directions are exclusive: setting one direction bit clears its opposite,
              // e.g. bit 4 clears 8.
              keyState = keyState & ~8 | 4;
              break;
          case 2:
              keyState = keyState & ~2 | 1;
              break;
          case 5:
              keyState = keyState & ~1 | 2;
              break;
          case 6:
              keyState = keyState & ~4 | 8;
              break;
          case 8:
              keyState |= 16;
              break;
          case 11:
              keyState |= 8388608;
              break;
          case 12:
              keyState |= 4194304;
              break;
          default:
              break;
      }
      // With key buffering on, the whole current mask is copied so update still sees it for up to
      // 100 ms after release.
      if (BoxALMidlet.bufferKeys) {
          keyBufferedState = keyState;
          lastKeyTime = time();
      }
  }

  protected final void handleKeyReleased(int keyCode) {
    // Release clears only the key's own bit; an opposite direction cleared on press is not
    // restored.
    if (keyCode >= 48 && keyCode <= 57) keyState &= ~(4096 << keyCode - 48);
    else {
        switch (mapKey(keyCode)) {
            case 1:
                keyState &= ~4;
                return;
            case 2:
                keyState &= ~1;
                return;
            case 5:
                keyState &= ~2;
                return;
            case 6:
                keyState &= ~8;
                return;
            case 8:
                keyState &= ~16;
                return;
            case 11:
                keyState &= ~8388608;
                return;
            case 12:
                keyState &= ~4194304;
            default:
        }
    }
  }

  final void markKeyPressed(boolean isRight) {
      if (isRight) rightPressed = true;
      else leftPressed = true;
  }

  /**
   * Label ids index the string table; -1 hides a label, and only the right label's width is needed
   * for alignment.
   */
  final void setLabels(int leftId, int rightId) {
    leftLabelId = leftId;
    rightLabelId = rightId;
    leftLabel = null;
    rightLabel = null;
    rightLabelWidth = 0;
    Font font = fonts[fontIndex()];
    if (leftId != -1) leftLabel = font.encodeText(getString(leftId));

    if (rightId != -1) {
        rightLabel = font.encodeText(getString(rightId));
        rightLabelWidth = font.measureWidth(rightLabel);
    }
  }

  final void suspendGame() {
    System.out.println("suspend");
    // Suspending only happens while running and after startup. The current labels are saved for
    // the restore in update, and keys are cleared so nothing fires on return.
    if (suspendState == 0 && state >= 2) {
        endBatch();
        pauseAudio();
        audioPaused = true;
        suspendState = 1;
        suspendTime = time();
        savedLeftId = leftLabelId;
        savedRightId = rightLabelId;
        setLabels(-1, -1);
        keyState = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

  }

  final void resumeGame() {
    System.out.println("resume");
      // While suspended this does nothing, since the first key press in update resumes instead.
      if (suspendState == 0) {
          if (stopMusicOnExit) restartMusic();
          else resumeMusic();
      }
  }

  static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      // The clip is reset first so the fill covers the whole screen whatever clip an earlier draw
      // left.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  private static void drawLabel(Graphics g, byte[] text, int x, int y, int fontId) {
    fonts[fontId].drawEncodedWidth(g, text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  static void resetStats() {
    for (int i = 0; i < 100; i++) {
        levelBest[i] = 0;
        levelStars[i] = 0;
    }
    // Outside the full version, resetting also clears settings[3].
    if (!fullVersion) settings[3] = 0;
    BoardScreen.flashing = false;
    BoardScreen.darkMode = false;
  }

  private static void loadSettings() {
    try {
          byte[] data;
          // The record must match saveSettings: 19 ints, then 100 best/stars int pairs, then two
          // booleans. A read error is swallowed after a partial read, and the derived values below
          // are still computed.
          if ((data = readRecord()) != null) {
              ByteArrayInputStream bytes = new ByteArrayInputStream(data);
              DataInputStream in = new DataInputStream(bytes);
              int i;
              for (i = 0; i < 19; i++) {
                  settings[i] = in.readInt();
              }

              for (i = 0; i < 100; i++) {
                  levelBest[i] = in.readInt();
                  levelStars[i] = in.readInt();
              }

              BoardScreen.flashing = in.readBoolean();
              BoardScreen.darkMode = in.readBoolean();
              BoardScreen.flashing = false;
              BoardScreen.darkMode = false;
              try {
                  in.close();
              } catch (Exception ex) {}
          }
      } catch (Throwable ignored) {}
      languageIndex = (byte) settings[1];
      setSoundOn(settings[0] > 0);
      sfxVolume = 100 - settings[5];
      // An attenuation of 30 gives a volume of 70.
      musicVolume = 100 - settings[4];
  }

  static void saveSettings() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
        int i;
        // Write order must stay in step with loadSettings, or older records will be read
        // misaligned.
        for (i = 0; i < 19; i++) out.writeInt(settings[i]);

        for (i = 0; i < 100; i++) {
            out.writeInt(levelBest[i]);
            out.writeInt(levelStars[i]);
        }
        out.writeBoolean(BoardScreen.flashing);
        out.writeBoolean(BoardScreen.darkMode);
        writeRecord(bytes.toByteArray());
    } catch (Throwable t) {
        // A write failure returns without closing the stream.
        return;
    }

    try {
        out.close();
    } catch (Exception ignored) {}
  }

  private static void loadSoundNames() {
    String[] names = new String[GameScreen.sfxNames.length];

    // Each effect name gets a .mid or .wav suffix from its flag at the same index.
    for (int i = 0; i < names.length; ++i)
      if (GameScreen.sfxIsMidi[i]) names[i] = new StringBuffer().append(GameScreen.sfxNames[i]).append(".mid").toString();
      else names[i] = new StringBuffer().append(GameScreen.sfxNames[i]).append(".wav").toString();

    setSoundNames(names);
  }

  static void playSound(int index) {
    // Indexes past the effect table are ignored; the volume is set after playback starts.
    if (index < GameScreen.sfxNames.length) {
      playOnce(index);
      setVolume(index, sfxVolume);
    }
  }

  static void playMusic() {
    musicId = 0;
    musicQueued = true;
    musicRestart = false;
    audioPaused = false;
    // The first duration is in seconds; 30 gives a 30000 ms restart interval.
    musicDelay = GameScreen.musicDurations[0] * 1000;
    musicStartTime = time();
      if (0 >= GameScreen.sfxNames.length) return;
      stopAllSounds();
      // A positive delay plays once and relies on update to restart it, a negative delay loops,
      // and zero starts nothing.
      if (musicDelay > 0) startMusic(0);
      else if (musicDelay < 0) loopMusic();
      setVolume(0, musicVolume);
  }

  private static void resumeMusic() {
      if (audioPaused) {
          resumeAudio();
          audioPaused = false;
      }
  }

  static void restartMusic() {
    stopAllSounds();
    // Backdates the start so that time() - musicStartTime passes musicDelay about 500 ms from now;
    // update then restarts the track if it is still queued with a positive delay.
    musicStartTime = time() + 500L - musicDelay;
    audioPaused = false;
  }

  static void stopMusic() {
    stopAllSounds();
    // Clearing the queue and restart flags keeps update from starting the track again.
    musicQueued = false;
    musicRestart = false;
    musicId = -1;
    if (stopMusicOnExit) stopSounds();
  }

  static void setSoundEnabled(boolean enabled) {
      setSoundOn(enabled);
  }

  static void vibrateIfEnabled() {
    if (settings[2] == 1) vibrate();
  }

  static void selectLanguage(int index) {
    setBasePath("/language");
    // Link URL and label properties are keyed by the language code; an empty URL disables both the
    // menu and exit links.
    if ((linkUrl = getAppProperty2(new StringBuffer().append("C2M-URL-").append(languageCodes[index]).toString())) == null || linkUrl.length() == 0) {
          menuEnabled = false;
          exitEnabled = false;
      }
    // Without a label property, a default string is used: 27 in the full version, 26 in the demo.
    if ((menuLabel = readEscapedProperty(new StringBuffer().append("C2M-Label-").append(languageCodes[index]).toString())) == null) menuLabel = getString(fullVersion ? 27 : 26);

  }

  private static String readEscapedProperty(String key) {
    String value;
      if ((value = getAppProperty2(key)) != null && value.length() > 0) {
          String result = value;
          if (value.indexOf("\\u") >= 0) {
              StringBuffer buffer = new StringBuffer(result);
              int pos = 0;
              char[] hexDigits = new char[4];
              do {
                  if (buffer.charAt(pos++) == 92 && buffer.charAt(pos) == 'u') {
                      buffer.getChars(pos + 1, pos + 5, hexDigits, 0);
                      buffer.setCharAt(pos - 1, (char) Integer.parseInt(new String(hexDigits), 16));
                      buffer.delete(pos, pos + 5);
                  }
              } while (pos < buffer.length());
              result = buffer.toString();
          }
          // The label is cut to its first 12 characters.
          if (result.length() > 12) result = result.substring(0, 12);
          return result;
      }
      return null;
  }
}
