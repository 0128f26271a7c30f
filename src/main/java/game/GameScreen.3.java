package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
  private static MainApplication app;
  public static int pendingCommand = -1;
  public static boolean pendingRetry;
  public static byte menuMode = 0;
  public static boolean restartPending = false;
  public static String errorMessage;
  public static final long upPressMask = 0x200000L | KEY_UP;
  public static final long leftPressMask = 0x20000L | KEY_LEFT;
  public static final long rightPressMask = 0x80000L | KEY_RIGHT;
  public static final long leftKeyMask = 0x100000L | KEY_LEFT;
  public static final long rightKeyMask = 0x400000L | KEY_RIGHT;
  public static final long downKeyMask = 0x40000L | KEY_DOWN;
  public static final long upKeyMask = 0x1000000L | KEY_UP;
  public static final long directionPressMask = 0x2a0000L | KEY_LEFT | KEY_RIGHT | KEY_UP;
  public static GameScreen instance;
  public static boolean ready;
  public static boolean paused2;
  public static long effectStartTime;
  public static int frameCount2;
  public static long frameTicks;
  public static long heldKeys;
  public static int coins;
  public static int coinsSnapshot;
  public static int currentScore;
  public static int displayedCoins;
  public static int[][][] bestRecords = new int[2][9][3];
  public static byte[] counters = new byte[5];
  public static byte difficulty;
  public static Image linkImageOn;
  public static Image tileSheet;
  public static int tileWidth;
  public static int tileHeight;
  public static int cameraLeft;
  public static int cameraTop;
  public static int cameraRight;
  public static boolean finished;
  public static byte exitCode = 0;
  public static byte cursorIndex = 1;
  public static byte savedCursor2 = 1;
  public static short currentHits;
  public static short gold;
  public static short loopCount;
  public static int currentEvent;
  public static int combo2;
  public static int bonusTime;
  public static int savedDelta;
  public static String linkLabel = "";
  public static String pendingUrl = null;
  public static byte mode2;
  public static short energy;
  public static byte savedIndex;
  public static final byte[][] levelLinks = { { 1 }, { 2 }, { 3 }, { 4 },
      { 5 }, { 6 }, { 7 }, { 8 }, new byte[0] };
  public static int mode = 0;
  public static boolean bonusMode;
  public static short cameraOffset = -10;
  public static short cameraZoom2 = 128;
  public static short cameraShake = 0;
  public static short actionState = 0;
  public static boolean cameraLocked = false;
  public static boolean finished2 = false;
  public static boolean hidden = false;
  public static int cameraX = 401408;
  public static int boundX = 389120;
  public static int cameraDx = 9472;
  public static int cameraSpeed = 8192;
  public static short holdCounter;
  public static short holdTarget;
  public static boolean exitStarted;
  public static int boundY = 614400;
  public static int cellCountH;
  public static int cellCountL;
  public static int baseY = 0;
  public static int maxLength = 100;
  public static int clearance;
  public static int heightTarget;
  public static int barBase = 16;
  public static int hitStreak = 0;
  public static int frameCount;
  public static int hitDy;
  public static int blinkFrames = 0;
  public static int animPhase;
  public static short menuIndex = 0;
  public static short lastMenuItem = 0;
  public static boolean returnToPrev = false;
  public static byte scrollPos2 = 0;
  public static byte scrollMax = 0;
  public static byte currentLength = 0;
  public static boolean inputEnabled = true;
  public static boolean expertMode = false;
  public static boolean leftArrowFlash = false;
  public static boolean movedRight = false;
  public static int textScroll;
  public static int listScrollX;
  public static int prevModeArg;
  public static int cameraTarget;
  public static int animPos;
  public static int animTarget2;
  public static int animSpeed;
  public static int boxTargetX;
  public static int barTarget;
  public static int scrollPos;
  public static int lineHeight;
  public static byte scrollDirection;
  public static final int BAR_START;
  public static final int BOX_START;
  public static final int PREV_START;
  public static final int CAMERA_START;
  public static int focusY;
  public static int focusX;
  public static int cursorX;
  public static int buttonBaseY;
  public static final long[] keyAnimsA;
  public static final long[] keyAnimsB;
  public static int[] cellThresholds;
  public static Entity player;
  public static boolean hasFinishedLap;
  public static boolean bossReady;
  public static boolean inputBlocked;
  public static byte collisionCount;
  public static boolean alerted;
  public static int cameraX2;
  public static int cameraY;
  public static int savedOffsetY;
  public static int eventIndex;
  public static int levelWidthTiles;
  public static int levelHeightTiles;
  private static boolean cameraFrozen;
  public static Graphics mapGraphics;
  private static boolean frameDone;
  public static boolean[] dirtyTiles;
  public static byte cellCursor;
  public static byte commandIndex;
  private static int[][] sampleTable;
  private static byte stepState;
  public static byte dialogFrame;

  /**
   * Advances the screen state machine by one frame; newState picks the screen and frameCount2 is
   * the step within it, with many steps returning right away so that later code waits for the next
   * frame.
   */
  private void runState(int newState) {
    // For states 9 and 10 the first call after frameDone is set adds no elapsed time, so the frame
    // that set the flag does not count towards frameTicks.
    if (frameDone && (newState == 9 || newState == 10)) {
      frameDone = false;
    }
    else {
      // frameTicks adds up the renderer's frame deltas, so the waits below (2000, 3000, 5500) are
      // in the renderer's time units and not in frames.
      frameTicks += Renderer.frameTime - Renderer.lastFrameTime;
    }
    switch (newState) {
    default:
      break;
    case 0:
      if (frameCount2 == 0) {
        // The first step shows an image and marks the first 100 entries of dirtyTiles for redraw;
        // dirtyTiles must hold at least 100 entries.
        linkImageOn = loadImage(6);
        ++frameCount2;
        frameTicks = 0L;
        ready = true;

        for (int i = 0; i < 100; ++i) {
          dirtyTiles[i] = true;
        }
      }
      else if (frameCount2 == 1) {
        // Loading is spread over two steps so that the first image is on screen before the heavier
        // resource and sprite loads run.
        Resources.load();
        SpriteBank.load();
        SpriteBank.loadFrame(37, SpriteBank.frameSlots[37], false);
        SpriteBank.loadFrame(56, SpriteBank.frameSlots[56], true);
        ++frameCount2;
      }
      else if (frameCount2 == 2 && frameTicks > 2000L) {
        frameCount2 = 3;
        frameTicks = 0L;
        // The old reference is dropped before the next image loads, so the old image can be
        // collected first.
        linkImageOn = null;
        linkImageOn = loadImage(7);
      }
      else if (frameCount2 == 3 && frameTicks > 2000L) {
        // Once a language has been chosen this goes straight to loading with menuMode 0; otherwise
        // it goes to the language picker, state 2.
        if (Resources.languageSelected) {
          Resources.loadStep = 0;
          menuMode = 0;
          enterStage(1, true, 3);
        }
        else {
          enterStage(2, true, -1);
        }

        // Collects garbage between the splash images and the tile sheet load.
        System.gc();
        frameTicks = 0L;
        frameCount2 = 0;
        tileSheet = loadImage(3);
        // The tile sheet is one column per language, so the tile width is the sheet width divided
        // by the language count, e.g. 240 / 4 = 60.
        tileWidth = tileSheet.getWidth() / Resources.languages.length;
        tileHeight = tileSheet.getHeight();
      }
      break;
    case 1:
      try {
        // menuMode picks which loader runs in the loading state; modes 2, 3 and 4 return right
        // after their loader, and mode 1 goes on to build the tip text and load the game.
        if (menuMode == 0) {
          loadStartup();
        }
        else {
          if (menuMode != 1) {
            if (menuMode == 2) {
              loadMenu();
            }
            else if (menuMode == 3) {
              reloadMenu();
            }
            else if (menuMode == 4) {
              loadEnding();
            }

            return;
          }

          // restartPending guards the tip text so it is built once per load; it has to be set
          // before loadGame, which may take several frames.
          if (!restartPending) {
            // The text array is sized for three indices, so randomCount must stay at 2 or 3.
            int randomCount = Resources.random(2, 3);
            short[] randomIndices = new short[]{-1, -1, -1};
            errorMessage = "";
            if (mode == 0 && !bonusMode) {
              errorMessage = Resources.texts[34];
            }
            else {
              // picks randomCount different tips out of nine
              for (int k = 0; k < randomCount; ++k) {
                boolean dup = false;
                int rnd = Resources.random(0, 8);

                for (int idx = 0; idx < 3; ++idx) {
                  if (rnd == randomIndices[idx]) {
                    dup = true;
                    break;
                  }
                }

                if (!dup) {
                  randomIndices[k] = (short) rnd;
                  // Tips are joined with "||" before wrapping, so each tip starts a new paragraph.
                  errorMessage = errorMessage + Resources.texts[91 + rnd] + "||";
                }
                else {
                  --k;
                }
              }

              errorMessage = Resources.wrapText(errorMessage, 166);
              scrollMax = countLines(errorMessage);
              // Every wrapped line is 10 high, and the scroll height never goes below 185; for
              // example 12 lines give 115, which is raised to 185.
              lineHeight = scrollMax * 10 - 5;
              if (lineHeight < 185) {
                lineHeight = 185;
              }

              scrollPos = 0;
              scrollDirection = 0;
            }

            restartPending = true;
          }

          loadGame();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      break;
    case 2:
      if (frameCount2 == 0) {
        resetButtons();
        ready = true;
        ++frameCount2;
        cursorX = -1;
        buttonBaseY = -2;
        if (expertMode) {
          cursorX = 8;
        }

        // Remembers the language on entry so that backing out of the expert path can undo
        // browsing.
        savedIndex = Resources.languageIndex;
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasEFlags(leftKeyMask)) {
          --Resources.languageIndex;
          if (Resources.languageIndex == -1) {
            // Going left from index 0 wraps round to the last language.
            Resources.languageIndex = (byte) (Resources.languages.length - 1 & 255);
          }
        }
        else if (instance.hasEFlags(rightKeyMask)) {
          ++Resources.languageIndex;
          // Going right past the last language wraps round to index 0.
          if (Resources.languageIndex == Resources.languages.length) {
            Resources.languageIndex = 0;
          }
        }
        else if (instance.hasEFlags(538968320L)) {
          ++frameCount2;
          frameTicks = 0L;
          buttonBaseY = -1;
          Resources.save();
        }

        // This back path only exists when the picker was opened from the menu, that is in
        // expertMode.
        if (expertMode && instance.hasEFlags(1073741824L)) {
          Resources.languageIndex = savedIndex;
          enterStage(5, true, -1);
          frameCount2 = 1;
          returnToPrev = true;
          showScreen((short) 34);
          inputEnabled = false;
          return;
        }
      }
      else {
        // On first run, confirming goes on to the startup load; from the menu it stores progress
        // and reloads the menu with menuMode 3.
        if (!expertMode) {
          Resources.languageSelected = true;
          Resources.loadStep = 0;
          menuMode = 0;
          enterStage(1, true, 3);
          return;
        }

        Resources.languageSelected = true;
        Resources.storeProgress();
        returnToPrev = true;
        Resources.loadStep = 0;
        menuMode = 3;
        enterStage(1, true, 5);
      }
      break;
    case 3:
      if (frameCount2 == 0) {
        resetState(newState);
        showScreen((short) 31);
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasEFlags(538968320L)) {
          // The flag is set before setSound so that both stay in step; music only starts when
          // sound is switched on.
          Resources.soundEnabled = true;
          setSound(Resources.soundEnabled);
          ++frameCount2;
          frameTicks = 0L;
          Resources.playMusic(0);
          pushScreen((short) -1, true);
        }
        else if (instance.hasEFlags(1073741824L)) {
          Resources.soundEnabled = false;
          setSound(Resources.soundEnabled);
          ++frameCount2;
          frameTicks = 0L;
          pushScreen((short) -1, false);
        }

        handleInput();
      }
      else if (frameCount2 == 2) {
        enterStage(4, true, -1);
      }
      break;
    case 4:
      // Any key moves on. The first time, the intro level is loaded as difficulty 4 with mode 0,
      // and after that the main menu opens.
      if (instance.hasAnyEFlag()) {
        frameTicks = 0L;
        if (!Resources.introPlayed) {
          difficulty = 4;
          Resources.introPlayed = true;
          mode = 0;
          menuMode = 1;
          Resources.loadStep = 0;
          enterStage(1, true, 9);
        }
        else {
          enterStage(5, true, -1);
        }

        Resources.save();
        ready = true;
      }
      break;
    case 5:
      if (frameCount2 == 0) {
        exitStarted = false;
        resetState(newState);
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        if (!Resources.isMusicPlaying()) {
          Resources.playMusic(0);
        }
      }
      else if (frameCount2 == 1) {
        // Main menus 0, 39 and 40 and the game menus 43, 44, 1 and 51 are handled by their
        // selection index in the branches below; every other menuIndex has its own handler here.
        if (menuIndex != 0 && menuIndex != 40 && menuIndex != 39) {
          if (menuIndex != 43 && menuIndex != 44 && menuIndex != 1 && menuIndex != 51) {
            if (menuIndex == 34) {
              handleCommand();
            }
            else if (menuIndex == 41) {
              if (instance.hasEFlags(538968320L)) {
                // Compares references, not contents, so only a label other than the "" literal
                // instance starts a link.
                if (linkLabel != "") {
                  pendingUrl = linkLabel;
                }
              }
              else if (instance.hasEFlags(1073741824L)) {
                pushScreen(lastMenuItem, true);
                Resources.playMusic(0);
              }
            }
            else if (menuIndex == 6 && instance.hasEFlags(538968320L)) {
              pushScreen((short) 28, false);
            }
            else if (menuIndex == 28
                && (instance.hasEFlags(538968320L) || instance.hasEFlags(1073741824L))) {
              if (instance.hasEFlags(538968320L)) {
                frameTicks = 0L;
                pushScreen((short) -1, false);
                instance.requestExit();
              }
              else if (instance.hasEFlags(1073741824L)) {
                pushScreen((short) 0, true);
              }
            }
            else if (menuIndex == 27
                && (instance.hasEFlags(538968320L) || instance.hasEFlags(1073741824L))) {
              if (instance.hasEFlags(538968320L)) {
                Resources.resetCampaign();
                Resources.campaignStarted = true;
                Resources.save();
                ++frameCount2;
                frameTicks = 0L;
                pushScreen((short) -1, false);
              }
              else if (instance.hasEFlags(1073741824L)) {
                // Back returns to whichever game menu fits the progress: counters[0] >= 2 gives 44
                // or 51, otherwise 1 or 43, picked by whether a campaign has started.
                if (counters[0] >= 2) {
                  if (!Resources.campaignStarted) {
                    pushScreen((short) 44, true);
                  }
                  else {
                    pushScreen((short) 51, true);
                  }
                }
                else if (!Resources.campaignStarted) {
                  pushScreen((short) 1, true);
                }
                else {
                  pushScreen((short) 43, true);
                }
              }
            }
            else if (menuIndex == 2) {
              if (instance.hasEFlags(leftKeyMask)) {
                // mode2 cycles through 0 to 5 both ways, and the screen is redrawn after each
                // change.
                --mode2;
                if (mode2 < 0) {
                  mode2 = 5;
                }

                showScreen((short) 2);
              }
              else if (instance.hasEFlags(rightKeyMask)) {
                ++mode2;
                if (mode2 >= 6) {
                  mode2 = 0;
                }

                showScreen((short) 2);
              }

              updateScrollPosition(20);
            }
            else if (menuIndex == 37) {
              // scrollPos is in 8.8 fixed point, so 340 is about 1.3 pixels a frame.
              if (scrollPos > 0) {
                scrollPos -= 340;
              }
            }
            else if (menuIndex == 53 && instance.hasEFlags(538968320L)) {
              if (!Resources.campaignStarted) {
                pushScreen((short) 44, true);
              }
              else {
                pushScreen((short) 51, true);
              }
            }
            else if (menuIndex == 55 && instance.hasEFlags(538968320L)) {
              // Marks this notice as shown (3) so that it does not come up again before the chosen
              // mode starts.
              counters[0] = 3;
              cursorIndex = 1;
              ++frameCount2;
            }
            else if (menuIndex == 56 && instance.hasEFlags(538968320L)) {
              counters[1] = 3;
              cursorIndex = 1;
              ++frameCount2;
            }
            else if (menuIndex == 57 && instance.hasEFlags(538968320L)) {
              ++frameCount2;
              cursorIndex = 1;
            }
            else if (menuIndex == 58 && instance.hasEFlags(538968320L)) {
              cursorIndex = 1;
              ++frameCount2;
            }
          }
          else {
            // the game menus show fewer entries, so the selection maps onto the full list
            int selHighEnd = commandIndex;
            // Menu 43 has no entry for value 3, so its third entry (2) maps to 4; menu 1 has two
            // entries mapping to 1 and 4; menu 44 hides entry 0, so every index moves up by one.
            if (menuIndex == 43) {
              if (commandIndex == 2) {
                selHighEnd = 4;
              }
            }
            else if (menuIndex == 1) {
              if (commandIndex == 0) {
                selHighEnd = 1;
              }
              else if (commandIndex == 1) {
                selHighEnd = 4;
              }
            }
            else if (menuIndex == 44) {
              ++selHighEnd;
            }

            if (instance.hasEFlags(538968320L)) {
              switch (selHighEnd) {
              // 0 starts a new campaign, 1 continues one, 2 and 3 open the two unlock modes after
              // any notice, and 4 opens the shop state 12.
              case 0:
                difficulty = 2;
                cursorIndex = savedCursor2;
                ++frameCount2;
                break;
              case 1:
                difficulty = 2;
                cursorIndex = savedCursor2;
                continueCampaign();
                break;
              case 2:
                difficulty = 0;
                // counters[0] == 2 means the mode has just been unlocked and its notice (55) has
                // not been seen yet.
                if (counters[0] == 2) {
                  showScreen((short) 55);
                }
                else {
                  showScreen((short) 57);
                }
                break;
              case 3:
                difficulty = 1;
                if (counters[1] == 3) {
                  showScreen((short) 58);
                }
                else if (counters[1] == 2) {
                  showScreen((short) 56);
                }
                else {
                  showScreen((short) 53);
                }
                break;
              case 4:
                difficulty = 3;
                ++frameCount2;
                frameTicks = 0L;
                enterStage(12, false, -1);
                pushScreen((short) -1, false);
                break;
              default:
                break;
              }
            }
          }
        }
        else if (instance.hasEFlags(538968320L)) {
          int selHighEnd = commandIndex;
          // Main menu 0 hides the entry at value 1, so every selection from 1 upwards moves up by
          // one.
          if (menuIndex == 0 && selHighEnd >= 1) {
            ++selHighEnd;
          }

          switch (selHighEnd) {
          case 0:
            if (counters[0] >= 2) {
              if (!Resources.campaignStarted) {
                pushScreen((short) 44, false);
              }
              else {
                pushScreen((short) 51, false);
              }
            }
            else if (!Resources.campaignStarted) {
              pushScreen((short) 1, false);
            }
            else {
              pushScreen((short) 43, false);
            }
            break;
          case 1:
            pushScreen((short) 41, false);
            Resources.prepareLinks();
            break;
          case 2:
            pushScreen((short) 34, false);
            break;
          case 3:
            mode2 = 0;
            pushScreen((short) 2, false);
            break;
          case 4:
            mode = 0;
            menuMode = 1;
            Resources.loadStep = 0;
            difficulty = 4;
            enterStage(1, true, 9);
            pushScreen((short) -1, false);
            break;
          case 5:
            pushScreen((short) 28, false);
            break;
          default:
            break;
          }
        }

        handleInput();
        if (menuIndex == 0 || menuIndex == 39 || menuIndex == 40) {
          // Both key sequences are only checked on the top menus.
          checkKeySequence(keyAnimsA[0], keyAnimsA[1], keyAnimsA[2], keyAnimsA[3]);
          checkKeySequence(keyAnimsB[0], keyAnimsB[1], keyAnimsB[2], keyAnimsB[3]);
        }
      }
      else if (frameCount2 == 2) {
        ++frameCount2;
        frameTicks = 0L;
      }
      else if (frameCount2 == 3) {
        // With no campaign started, the campaign goes to the intro screen (19) first instead of
        // the level picker.
        if (!Resources.campaignStarted && difficulty == 2) {
          enterStage(19, false, -1);
        }
        else {
          enterStage(6, false, -1);
        }
      }
      else if (frameCount2 == 4) {
        ++frameCount2;
        frameTicks = 0L;
      }
      break;
    case 6:
    case 7:
    case 12:
      if (frameCount2 == 0) {
        exitStarted = false;
        resetState(newState);
        // State 7 is the results screen, so it leaves the music that is already playing as it is.
        if ((newState == 6 || newState == 12) && !Resources.isMusicPlaying()) {
          Resources.playMusic(0);
        }

        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        scrollPos2 = 0;
        buttonBaseY = 113;
        if (newState == 6) {
          cursorX = 8;
          if (difficulty == 2) {
            // The saved cursor is kept only if that level is still open, that is neither 0 nor 2;
            // otherwise the search starts over.
            if (savedCursor2 != 0) {
              if (Resources.levelStates[cursorIndex] != 0
                  && Resources.levelStates[cursorIndex] != 2) {
                cursorIndex = savedCursor2;
              }
              else {
                savedCursor2 = 0;
              }
            }

            if (savedCursor2 == 0) {
              // Looks for the first open level (state 1); if none is found before 8, cursorIndex
              // stays at 8.
              for (cursorIndex = 0; cursorIndex < 8
                  && Resources.levelStates[cursorIndex] != 1; ++cursorIndex) {
              }
            }

            // Level 0 is the intro level, so it is never chosen here.
            if (cursorIndex == 0) {
              cursorIndex = 1;
            }

            scrollMax = countLines(Resources.texts[53 + cursorIndex]);
          }
          else {
            buildStatusText();
            scrollMax = countLines(Resources.texts[14]);
          }

          lineHeight = scrollMax * 10 - 5;
          scrollPos = 0;
          scrollDirection = 0;
          return;
        }

        if (newState == 12) {
          cursorX = 8;
          return;
        }

        // The results screen runs its own negative steps: -1 shows rows, -2 waits, -3 shows the
        // second page, and -4 confirms.
        frameCount2 = -1;
        cursorX = -1;
        if (loopCount == 0) {
          ++loopCount;
        }

        setResultStage(0);
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasFFlags(downKeyMask)) {
          // Scrolling stops 7 pixels before the end of the text height, which is turned into 8.8
          // fixed point by the shift.
          if (scrollPos < lineHeight - 7 << 8) {
            scrollPos += 340;
            scrollDirection = 0;
          }
        }
        else if (instance.hasFFlags(upKeyMask)) {
          // 15104 is 59 pixels in 8.8 fixed point, the top limit for scrolling.
          if (scrollPos > 15104) {
            scrollPos -= 340;
            scrollDirection = 1;
          }
          else {
            scrollDirection = 0;
          }
        }
        else if (scrollDirection == 0) {
          if (scrollPos < lineHeight - 7 << 8) {
            scrollPos += 85;
          }
        }
        else if (scrollPos > 15104) {
          scrollPos -= 85;
        }
      }

      if (frameCount2 == -1) {
        // One more result line is shown on each frame until all scrollMax lines are visible.
        if (currentLength < scrollMax) {
          frameTicks = 0L;
          ++currentLength;
        }

        if (currentLength >= scrollMax) {
          frameCount2 = -2;
        }
      }
      else if (frameCount2 == -2) {
        if (instance.hasEFlags(538968320L)) {
          if (difficulty == 0 || difficulty == 1 || difficulty == 2) {
            if (difficulty == 2) {
              // On the first campaign record, both difficulty rows start from this run, so later
              // comparisons have a baseline.
              if (bestRecords[0][mode][0] == 0 && bestRecords[0][mode][1] == 0
                  && bestRecords[0][mode][2] == 0) {
                for (int i = 0; i <= 1; ++i) {
                  bestRecords[i][mode][0] = sampleTable[0][1];
                  bestRecords[i][mode][1] = sampleTable[1][1];
                  bestRecords[i][mode][2] = sampleTable[4][1];
                }
              }

              frameCount2 = -3;
              setResultStage(1);
            }
            else {
              restoreFromSave();
              // The first two values count as better when higher, and the third (sampleTable[4])
              // counts as better when lower.
              if (sampleTable[0][1] > bestRecords[difficulty][mode][0]) {
                bestRecords[difficulty][mode][0] = sampleTable[0][1];
              }

              if (sampleTable[1][1] > bestRecords[difficulty][mode][1]) {
                bestRecords[difficulty][mode][1] = sampleTable[1][1];
              }

              if (sampleTable[4][1] < bestRecords[difficulty][mode][2]) {
                bestRecords[difficulty][mode][2] = sampleTable[4][1];
              }

              frameCount2 = -4;
              // Dropping the samples means this branch may run only once per result.
              sampleTable = (int[][]) null;
            }
          }
          else {
            frameCount2 = -3;
            setResultStage(1);
          }
        }
      }
      else if (frameCount2 == -3) {
        if (currentLength < scrollMax) {
          frameTicks = 0L;
          ++currentLength;
        }

        if (currentLength >= scrollMax) {
          frameCount2 = -4;
        }
      }

      if (frameCount2 == -4) {
        if (instance.hasEFlags(538968320L)) {
          if (newState == 7) {
            frameCount2 = 0;
            frameTicks = 0L;
            // Beating the last level (8) in the campaign unlocks it as done, records the score and
            // plays the ending load (menuMode 4).
            if (mode == 8 && finished) {
              if (difficulty == 2) {
                counters[1] = 2;
                Resources.unlockedLevels[mode] = 1;
                Resources.levelStates[mode] = 1;
                Resources.completionOrder[mode] = (byte) mode;
                recordTopScore(currentScore);
              }

              cursorIndex = 1;
              savedCursor2 = 1;
              mode = 1;
              Resources.loadStep = 0;
              menuMode = 4;
              enterStage(1, true, 18);
            }
            else {
              Resources.loadStep = 0;
              menuMode = 2;
              enterStage(1, true, 6);
            }

            Resources.save();
          }
          else {
            frameTicks = 0L;
            frameCount2 = -2;
            cameraTarget = CAMERA_START;
          }
        }
      }
      else if (frameCount2 == 1) {
        if (newState == 12) {
          handleInput();
          cursorIndex = 0;
        }
        else if (difficulty != 2) {
          byte[] levelAllowed = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
          if (difficulty == 0) {
            levelAllowed = Resources.unlockedLevels;
          }

          if (instance.hasEFlags(leftKeyMask)) {
            // Skips levels that are not allowed and wraps from 1 to 8; levelAllowed[cursorIndex]
            // must reach 1 somewhere, or this loop never ends.
            do {
              --cursorIndex;
              if (cursorIndex == 0 || cursorIndex == -1) {
                cursorIndex = 8;
              }
            } while (levelAllowed[cursorIndex] != 1);

            scrollPos2 = 0;
            buildStatusText();
            scrollMax = countLines(Resources.texts[14]);
            lineHeight = scrollMax * 10 - 5;
            scrollPos = 0;
            scrollDirection = 0;
          }

          if (instance.hasEFlags(rightKeyMask)) {
            do {
              ++cursorIndex;
              if (cursorIndex == 9) {
                cursorIndex = 1;
              }
            } while (levelAllowed[cursorIndex] != 1);

            scrollPos2 = 0;
            buildStatusText();
            scrollMax = countLines(Resources.texts[14]);
            lineHeight = scrollMax * 10 - 5;
            scrollPos = 0;
            scrollDirection = 0;
          }
        }

        // Level select in state 6 confirms with a different key mask from the other states.
        if (instance.hasEFlags(newState != 6 ? 538968320L : 536871168L)) {
          frameTicks = 0L;
          ++frameCount2;
          pushScreen((short) -1, false);
          prevModeArg = PREV_START;
          cameraTarget = CAMERA_START;
        }
        else if (instance.hasEFlags(1073741824L)) {
          frameTicks = 0L;
          frameCount2 = 3;
          pushScreen((short) -1, true);
          prevModeArg = PREV_START;
          cameraTarget = CAMERA_START;
        }
      }
      else {
        if (frameCount2 == 2) {
          mode = cursorIndex;
          savedCursor2 = cursorIndex;
          // Levels above 1 go through the shop prompt (17) in the campaign; levels 0 and 1 load
          // straight away after the hold step.
          if (mode > 1) {
            if (difficulty != 1 && difficulty != 0) {
              enterStage(17, false, -1);
            }
            else {
              pushScreen((short) -1, false);
              menuMode = 1;
              Resources.loadStep = 0;
              enterStage(1, true, 9);
            }
          }
          else {
            pushScreen((short) -1, false);
            frameCount2 = 4;
            frameTicks = 0L;
          }
        }
        else if (frameCount2 == 3) {
          Resources.loadStep = 0;
          menuMode = 2;
          enterStage(5, false, -1);
          frameCount2 = 1;
          if (counters[0] >= 2) {
            if (!Resources.campaignStarted) {
              pushScreen((short) 44, true);
            }
            else {
              pushScreen((short) 51, true);
            }
          }
          else if (!Resources.campaignStarted) {
            pushScreen((short) 1, true);
          }
          else {
            pushScreen((short) 43, true);
          }

          ready = true;
        }
        else if (frameCount2 == -5) {
          Resources.loadStep = 0;
          menuMode = 2;
          enterStage(1, true, 6);
        }
        else if (frameCount2 == 4) {
          holdCounter = 0;
          holdTarget = 22;
          ++frameCount2;
          frameTicks = 0L;
        }
        else if (frameCount2 == 5) {
          menuMode = 1;
          Resources.loadStep = 0;
          enterStage(1, true, 9);
        }
      }
      break;
    case 8:
      if (frameCount2 == 0) {
        displayedCoins = coins;
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        cellCursor = -1;
        resetState(newState);
        showScreen((short) 12);
        moveCellCursor(true);
      }
      else if (frameCount2 == 1) {
        // Left and right only move the cell cursor while the focused item's type is 3.
        if (instance.hasEFlags(leftKeyMask) && itemTable[menuIndex][1] == 3) {
          leftArrowFlash = true;
          textScroll = 45056;
          moveCellCursor(false);
        }
        else if (instance.hasEFlags(rightKeyMask)
            && itemTable[menuIndex][1] == 3) {
          movedRight = true;
          textScroll = 45056;
          moveCellCursor(true);
        }

        if (instance.hasEFlags(538968320L)) {
          if (menuIndex == 26) {
            frameCount2 = 3;
            frameTicks = 0L;
            pushScreen((short) -1, false);
            barTarget = BAR_START;
          }
          else if (menuIndex == 12 && cellCursor != -1) {
            // Buying needs coins of at least the threshold of the chosen cell; otherwise the
            // not-enough screen (30) shows.
            if (coins >= cellThresholds[cellCursor]) {
              ++frameCount2;
              showScreen((short) 29);
            }
            else {
              frameCount2 = 2;
              showScreen((short) 30);
            }
          }
        }
        else if (instance.hasEFlags(1073741824L)) {
          enterStage(17, false, -1);
          returnToPrev = true;
          barTarget = BAR_START;
        }
      }
      else if (frameCount2 == 2) {
        handleInput();
        // buttonBaseY of -1 stops confirmation while the buttons are hidden.
        if (instance.hasEFlags(538968320L) && buttonBaseY != -1) {
          if (menuIndex == 29) {
            animPhase = cellCursor;
            if (animPhase != -1) {
              coins -= cellThresholds[animPhase];
              coinsSnapshot = coins;
              setLaneLayout(animPhase);
              frameCount2 = 1;
              showScreen((short) 12);
              moveCellCursor(true);
            }
          }
          else if (menuIndex == 30) {
            frameCount2 = 1;
            showScreen((short) 12);
          }
        }

        if (instance.hasEFlags(1073741824L) && cursorX != -1) {
          if (menuIndex != 29 && menuIndex != 30) {
            frameCount2 = 1;
            pushScreen((short) 26, true);
          }
          else {
            frameCount2 = 1;
            showScreen((short) 12);
          }
        }
      }
      else if (frameCount2 == 3) {
        ++frameCount2;
        frameTicks = 0L;
      }
      else if (frameCount2 == 4) {
        frameCount2 = 6;
        frameTicks = 0L;
        holdCounter = 0;
        holdTarget = 22;
        exitStarted = true;
        finished = false;
      }
      else if (frameCount2 == 5) {
        enterStage(6, false, -1);
      }
      else if (frameCount2 == 6) {
        menuMode = 1;
        Resources.loadStep = 0;
        enterStage(1, true, 9);
      }

      // the shown amount counts down towards the real one, one digit place per frame
      if (coins != displayedCoins) {
        // For example, a 12,345 gap drops by 10,000 first and then by 1,000, so larger gaps close
        // in fewer frames. This only counts down, so coins must not go above the shown amount.
        animPhase = displayedCoins - coins;
        if (animPhase >= 100000) {
          displayedCoins -= 100000;
        }
        else if (animPhase >= 10000) {
          displayedCoins -= 10000;
        }
        else if (animPhase >= 1000) {
          displayedCoins -= 1000;
        }
        else if (animPhase >= 100) {
          displayedCoins -= 100;
        }
        else if (animPhase >= 10) {
          displayedCoins -= 10;
        }
        else if (animPhase >= 1) {
          --displayedCoins;
        }
      }
      break;
    case 9:
    case 10:
      if (frameCount2 == 0) {
        resetState(newState);
        buttonBaseY = -1;
        cursorX = -1;
        ++frameCount2;
      }
      else if (frameCount2 == 1) {
        // While paused, the game logic for this frame does not run.
        if (paused2) {
          return;
        }
        if (mode != 6 || !bossReady) {
          // The scroll speed cameraLeft moves towards cameraTop by 128 a frame, and the camera
          // stops while the boss is waiting in mode 6.
          cameraY += cameraLeft;
        }

        // In the tutorial the camera may not pass 600 units per cameraRight above the saved
        // offset.
        if (mode == 0 && !bonusMode && cameraY <= savedOffsetY - 600 * cameraRight) {
          cameraY = savedOffsetY - 600 * cameraRight;
        }

        if (cameraLeft < cameraTop) {
          cameraLeft += 128;
        }
        else if (cameraLeft > cameraTop) {
          cameraLeft -= 128;
        }

        updatePlayer(newState);
        updateEvents();
        Entity.updateAll();
        updateBullets();
        updateShells();
        // The pause menus only open while no exit is running and actionState is neither 0 nor 2.
        if (mode == 0 && instance.hasEFlags(536870912L) && newState != 10 && !exitStarted
            && actionState != 0 && actionState != 2) {
          setScreen(bonusMode ? (byte) 33 : (byte) 50);
        }

        if (instance.hasEFlags(1073741824L) && newState != 10 && !exitStarted
            && actionState != 0 && actionState != 2) {
          if (difficulty != 0 && difficulty != 1) {
            if (difficulty == 3 || difficulty == 2) {
              setScreen(bonusMode ? (byte) 46 : (byte) 9);
            }
          }
          else {
            setScreen((byte) 49);
          }
        }
      }
      else if (frameCount2 == 2) {
        short item;
        if (menuIndex == 9 || menuIndex == 46 || menuIndex == 49) {
          if (instance.hasEFlags(538968320L)) {
            byte selLowEnd = commandIndex;
            if (menuIndex == 49) {
              if (commandIndex == 2) {
                selLowEnd = 3;
              }
            }
            else if (menuIndex == 46 && commandIndex == 2) {
              selLowEnd = 3;
            }

            switch (selLowEnd) {
            case 0:
              ++frameCount2;
              // Restores the tick count that was saved when the game paused, so timers carry on.
              frameTicks = heldKeys;
              pushScreen((short) -1, false);
              pendingCommand = -1;
              break;
            case 1:
              item = 36;
              pushScreen(item, false);
              break;
            case 2:
              // Menus 46 and 49 have no entry 2, so their third entry maps to 3; the continue
              // option (entry 2) needs a player kind other than 5, 8 or 9 and no earlier use.
              if (!hidden && !finished2 && player.kind != 5
                  && player.kind != 8 && player.kind != 9) {
                pushScreen((short) 48, true);
                listScrollX = 45056;
              }
              break;
            case 3:
              item = menuIndex == 46 ? (short) 33 : (short) 45;
              pushScreen(item, false);
              break;
            default:
              break;
            }
          }

          checkKeySequence(keyAnimsA[0], keyAnimsA[1], keyAnimsA[2], keyAnimsA[3]);
          checkKeySequence(keyAnimsB[0], keyAnimsB[1], keyAnimsB[2], keyAnimsB[3]);
        }
        else if (menuIndex == 45) {
          if (instance.hasEFlags(538968320L)) {
            ++frameCount2;
            frameTicks = 0L;
            pushScreen((short) -1, false);
          }
          else if (instance.hasEFlags(1073741824L)) {
            if (difficulty != 0 && difficulty != 1) {
              if (difficulty == 3 || difficulty == 2) {
                pushScreen(bonusMode ? (short) 46 : (short) 9, true);
              }
            }
            else {
              item = 49;
              pushScreen(item, true);
            }
          }
        }
        else if ((menuIndex == 33 || menuIndex == 50)
            && instance.hasEFlags(538968320L)) {
          ++frameCount2;
          frameTicks = 0L;
          pendingRetry = true;
          pushScreen((short) -1, false);
        }
        else if ((menuIndex == 33 || menuIndex == 50) && instance.hasEFlags(1073741824L)) {
          ++frameCount2;
          frameTicks = 0L;
          pendingRetry = false;
          item = -1;
          pushScreen(item, true);
        }
        else if (menuIndex == 36) {
          handleCommand();
        }
        else if (menuIndex == 37) {
          if (scrollPos > 0) {
            scrollPos -= 340;
          }
        }
        else if (menuIndex == 48) {
          if (instance.hasEFlags(538968320L)) {
            // Continuing costs 20000 coins and clears the run flags, and finished2 stops it from
            // being used twice.
            if (coins >= 20000) {
              coins -= 20000;
              coinsSnapshot = coins;
              pushScreen((short) -1, false);
              paused2 = false;
              frameCount2 = 1;
              bossReady = false;
              alerted = false;
              hasFinishedLap = false;
              inputBlocked = false;
              collisionCount = 0;
              finished2 = true;
              startSlide((short) 1, 0);
            }
            else {
              showScreen((short) 30);
            }
          }
          else if (instance.hasEFlags(1073741824L)) {
            item = 9;
            pushScreen(item, true);
          }
        }
        else if (menuIndex == 30 && instance.hasEFlags(538968320L)) {
          if (bonusMode) {
            item = 46;
          }
          else {
            item = 9;
          }
          pushScreen(item, true);
        }

        handleInput();
      }
      else if (frameCount2 == 3) {
        // Waits until the menu closing animation has finished before acting on the choice.
        if (animPos == animTarget2) {
          if (lastMenuItem == 45
              || (menuIndex == 33 || menuIndex == 50) && pendingRetry) {
            if (!exitStarted) {
              // Starts the fade: holdCounter counts from 22 down to holdTarget, and the load waits
              // for both the fade and 1200 ticks.
              frameTicks = 500L;
              exitStarted = true;
              paused2 = false;
              holdTarget = 0;
              holdCounter = 22;
              return;
            }

            if (frameTicks > 1200L && holdCounter == holdTarget) {
              menuMode = 2;
              Resources.loadStep = 0;
              frameTicks = 0L;
              if ((menuIndex == 33 || menuIndex == 50) && pendingRetry) {
                if (bonusMode) {
                  enterStage(1, true, 12);
                }
                else {
                  Resources.save();
                  enterStage(1, true, 5);
                  pushScreen((short) 0, false);
                }

                pushScreen((short) -1, true);
              }
              else {
                menuMode = 2;
                Resources.loadStep = 0;
                if (mode == 0) {
                  if (bonusMode) {
                    enterStage(1, true, 12);
                    pushScreen((short) -1, true);
                  }
                  else {
                    enterStage(1, true, 5);
                    pushScreen((short) 0, false);
                  }
                }
                else {
                  enterStage(1, true, 5);
                  pushScreen((short) 0, false);
                }
              }

              // Runs after enterStage, so that the mode state is restored for the menu being
              // loaded.
              restoreModeState();
            }

            return;
          }

          if (pendingCommand == 6) {
            Resources.playMusic(pendingCommand);
            pendingCommand = -1;
          }

          frameCount2 = 1;
          paused2 = false;
        }
      }
      else if (frameCount2 == 4) {
        buttonBaseY = 113;
        if (instance.hasEFlags(538968320L)) {
          pushScreen((short) -1, false);
          ++frameCount2;
          frameTicks = 0L;
          boxTargetX = BOX_START;
          buttonBaseY = -1;
          if (currentEvent == 74 || currentEvent == 75) {
            paused2 = false;
            setMode((byte) 1);
          }
        }
        else {
          handleInput();
        }
      }
      else if (frameCount2 == 5 && animSpeed >= BOX_START - 5) {
        frameCount2 = 1;
        paused2 = false;
      }

      // State 10 is the end of a level: step 6 asks whether to retry, and otherwise it waits on
      // timers before leaving.
      if (newState == 10) {
        if (frameCount2 == 6) {
          if (instance.hasEFlags(538968320L)) {
            if (menuIndex == 47) {
              exitCode = 4;
            }
            else if (menuIndex == 52) {
              exitCode = 5;
            }
            else {
              exitCode = 2;
            }

            exitStarted = true;
            holdTarget = 0;
            frameCount2 = 7;
            // Starting at 4000 puts the later waits (over 3000 and 3500) almost at their end, so
            // the exit is quick.
            frameTicks = 4000L;
            holdCounter = 22;
            paused2 = false;
            cameraShake = 0;
            cameraOffset = -10;
            cameraLocked = false;
            cameraZoom2 = 128;
            pushScreen((short) -1, false);
            return;
          }

          if (instance.hasEFlags(1073741824L)) {
            exitCode = 3;
            startSlide((short) 2, 0);
            Resources.playMusic(7);
            frameCount2 = 1;
            frameTicks = 0L;
            paused2 = false;
            pushScreen((short) -1, false);
            return;
          }
        }
        else if (!paused2) {
          if (finished2) {
            if (frameTicks > 2000L && !exitStarted) {
              exitStarted = true;
              holdTarget = 0;
              holdCounter = 22;
            }
            else if (frameTicks > 2500L && holdCounter == holdTarget) {
              exitStarted = false;
              hidden = true;
              enterStage(9, false, -1);

              // Slot 0 is the player, so only slots 1 to 33 are cleared.
              for (int i = 1; i < 34; ++i) {
                if (Entity.slots[i].active) {
                  Entity.slots[i].active = false;
                }
              }

              resetTrack();
              frameCount2 = 1;
              frameTicks = 0L;
              player.kind = -1;
              player.init((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
              player.posX = 360448;
              player.posY = 1097728;
              Entity playerA = player;
              player.vx = -8192;
              playerA.vy = -8192;
              Entity playerB = player;
              player.ax = 0;
              playerB.ay = 0;
              energy = 50;
            }

            ready = true;
            return;
          }

          // With sound on, a finish waits for 5500 ticks and the end of the music; otherwise the
          // wait is 3000 ticks before the fade starts.
          if (!exitStarted && (Resources.soundEnabled && finished && frameTicks > 5500L
              && !Resources.isMusicPlaying() || !Resources.soundEnabled && finished && frameTicks > 3000L
              || !finished && frameTicks > 3000L)) {
            exitStarted = true;
            holdTarget = 0;
            holdCounter = 22;
            if (mode == 0 && !bonusMode) {
              cameraX = player.posX;
              cameraDx = 0;
              cameraSpeed = 8192;
              boundX = 389120;
            }
          }

          // Leaves only after the fade has finished (holdCounter == holdTarget) and the longer
          // wait has passed.
          if ((!finished && frameTicks > 3500L
              || Resources.soundEnabled && finished && frameTicks > 5500L && !Resources.isMusicPlaying()
              || !Resources.soundEnabled && finished && frameTicks > 3500L)
              && holdCounter == holdTarget) {
            combo2 = 0;
            if (finished) {
              if (difficulty != 0 && difficulty != 1) {
                restoreFromSave();
              }

              // Hits are capped at the gold amount.
              if (currentHits > gold) {
                currentHits = gold;
              }

              if (mode != 8 && mode != 0 && difficulty == 2) {
                Resources.levelStates[mode] = 2;
                if (Resources.unlockedLevels[mode] == 0) {
                  Resources.unlockedLevels[mode] = 1;
                }

                // appends the level at the first free place of the completion order
                int emptySlot = 1;
                // Needs a -1 entry at index 1 or later; the index stops one past the free slot,
                // and the decrement below steps back to it.
                while (Resources.completionOrder[emptySlot++] != -1) {
                }

                --emptySlot;
                Resources.completionOrder[emptySlot] = (byte) (mode & 255);
                // Finishing a level opens the levels listed in levelLinks for it, but only those
                // that are still locked (0).
                if (levelLinks[mode].length != 0) {
                  for (int i = 0; i < levelLinks[mode].length; ++i) {
                    animPhase = levelLinks[mode][i];
                    if (Resources.levelStates[animPhase] == 0) {
                      Resources.levelStates[animPhase] = 1;
                    }
                  }
                }

                // the last level opens once all the others are done
                animPhase = 0;
                // Levels 1 up to the next to last must all be 2 before the last one opens.
                for (int i = 1; i < Resources.levelStates.length - 1; ++i) {
                  if (Resources.levelStates[i] != 2) {
                    animPhase = 1;
                  }
                }

                if (animPhase == 0) {
                  Resources.levelStates[Resources.levelStates.length - 1] = 1;
                }

                Resources.save();
              }

              if (bonusMode) {
                menuMode = 2;
                Resources.loadStep = 0;
                enterStage(1, true, 12);
                pushScreen((short) -1, true);
              }
              else if (mode == 0 && !bonusMode) {
                menuMode = 2;
                Resources.loadStep = 0;
                enterStage(1, true, 5);
                pushScreen((short) -1, false);
              }
              else {
                enterStage(7, true, -1);
              }

              // Finishing level 4 in the campaign makes the two unlock modes available once.
              if (difficulty == 2 && mode == 4) {
                if (counters[0] == 0) {
                  counters[0] = 2;
                }

                if (counters[1] == 0) {
                  counters[1] = 1;
                }
              }

              Resources.storeProgress();
            }
            else {
              if (exitCode == 2 || exitCode == 4 || exitCode == 5) {
                enterStage(9, false, -1);
                // Puts the camera over the rows near the bottom of the map and centres it across:
                // 24-pixel tiles, a 176 by 220 view, in 20.12 fixed point.
                cameraY = (levelHeightTiles - 4) * 24 - 220 << 12;
                cameraX2 = levelWidthTiles * 24 - 176 >> 1 << 12;
                eventIndex = 0;
                bossReady = false;
                alerted = false;
                hasFinishedLap = false;
                inputBlocked = false;
                collisionCount = 0;
                blinkFrames = 0;
                cameraFrozen = false;
                // Resets the clip to the full 216 by 264 map buffer before the view row is
                // redrawn.
                mapGraphics.setClip(0, 0, 216, 264);
                mapGraphics.clipRect(0, 0, 216, 264);
                setViewRow(cameraY >> 12);
                Entity.resetAll();
                initShells();
                initBullets();
                resetHistory();
                resetGame(false);
                enterMode();
                frameCount2 = 0;
                frameTicks = 0L;
                exitStarted = false;
                ready = true;
                return;
              }

              resetCursor();
              menuMode = 2;
              Resources.loadStep = 0;
              if (difficulty == 2) {
                enterStage(1, true, 5);
              }
              else {
                enterStage(1, true, 6);
              }
            }

            frameTicks = 0L;
            return;
          }
        }
      }

      ready = true;
      return;
    case 17:
      if (frameCount2 == 0) {
        showScreen((short) 42);
        ++frameCount2;
        ready = true;
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasEFlags(538968320L)) {
          switch (commandIndex) {
          case 0:
            pushScreen((short) -1, false);
            menuMode = 1;
            Resources.loadStep = 0;
            enterStage(1, true, 9);
            break;
          case 1:
            if (!anyCellReady()) {
              pushScreen((short) -1, false);
              showScreen((short) 30);
              frameCount2 = 2;
            }
            else {
              pushScreen((short) -1, false);
              enterStage(8, false, -1);
            }
            break;
          default:
            break;
          }
        }
        else if (instance.hasEFlags(1073741824L)) {
          enterStage(6, false, -1);
        }

        handleInput();
      }
      else if (frameCount2 == 2) {
        if (instance.hasEFlags(538968320L)) {
          frameCount2 = 0;
          returnToPrev = true;
        }
      }
      break;
    case 18:
      if (frameCount2 == 0) {
        frameTicks = 0L;
        ++frameCount2;
        dialogFrame = 0;
        focusX = -1;
        focusY = -1;
        buttonBaseY = -1;
        cursorX = -1;
        stepState = -1;
      }
      else if (frameCount2 == 1) {
        stepState = 0;
        // Element 1 of frame slot 70 sets how many frames the ending animation has; it moves
        // forward only when frameTicks is a multiple of 3.
        int length = ((short[]) SpriteBank.frameSlots[70].elementAt(1)).length;
        if (dialogFrame < length) {
          if (frameTicks % 3L == 0L) {
            ++dialogFrame;
          }
        }
        else {
          ++frameCount2;
          dialogFrame = 0;
          scrollMax = countLines(Resources.texts[68]);
          lineHeight = scrollMax * 10 - 5;
          scrollPos = 0;
          scrollDirection = 0;
        }
      }
      else if (frameCount2 == 2) {
        stepState = 1;
        // Credits scroll until the text has fully gone past the 220 high view plus a 10 pixel
        // margin.
        if (scrollPos < lineHeight + 220 - 10 << 8) {
          scrollPos += 170;
        }
        else {
          ++frameCount2;
          startSlide((short) 7, 0);
        }
      }
      else if (frameCount2 == 3) {
        stepState = 2;
        // Waits until the slide started before has released cameraLocked.
        if (!cameraLocked) {
          ++frameCount2;
          scrollMax = countLines(Resources.texts[44]);
          lineHeight = scrollMax * 10 - 5;
          scrollPos = 0;
          scrollDirection = 0;
        }
      }
      else if (frameCount2 == 4) {
        stepState = 3;
        if (scrollPos < lineHeight + 220 - 10 << 8) {
          scrollPos += 170;
        }
        else {
          ++frameCount2;
          frameTicks = 0L;
        }
      }
      else if (frameCount2 == 5) {
        stepState = 4;
        if (frameTicks > 1000L) {
          ++frameCount2;
          startSlide((short) 8, 0);
        }
      }
      else if (frameCount2 == 6) {
        stepState = 5;
        if (instance.hasAnyEFlag()) {
          // Puts the camera effect values back to their defaults before going back to the menu.
          cameraShake = 0;
          cameraOffset = -10;
          cameraLocked = false;
          cameraZoom2 = 128;
          frameCount2 = 0;
          frameTicks = 0L;
          Resources.loadStep = 0;
          menuMode = 2;
          if (difficulty == 2) {
            Resources.campaignStarted = false;
          }

          enterStage(1, true, 5);
          pushScreen((short) 0, false);
        }
      }

      ready = true;
      return;
    case 19:
      if (frameCount2 == 0) {
        // Starting a campaign clears the old progress and saves it before the intro text shows.
        Resources.resetCampaign();
        Resources.campaignStarted = true;
        Resources.save();
        buttonBaseY = 113;
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        return;
      }

      if (frameCount2 == 1) {
        scrollMax = countLines(Resources.texts[73]);
        lineHeight = scrollMax * 10 - 5;
        scrollPos = 0;
        scrollDirection = 0;
        ++frameCount2;
        return;
      }

      if (frameCount2 == 2) {
        if (scrollPos < lineHeight + 220 - 10 - 20 << 8) {
          scrollPos += 170;
        }
        else {
          // The intro text loops back to the top until it is confirmed.
          scrollPos = 0;
        }

        if (instance.hasEFlags(538968320L)) {
          enterStage(6, false, -1);
          return;
        }
      }
      break;
    }
  }
}
