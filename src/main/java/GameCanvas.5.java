import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable {
    public static int stageIndex = 0;
    public static final int[] rangeTable = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
    /**
     * Story stage indices that have a tutorial; the position in this array is the tutorial index.
     */
    public static final int[] tutorialStages = {0, 2, 10, 16, 29};
    public static final int[] timingTable = {0, 5000, 1, 5000};
    public static final int[] limitTable = {0, 9};
    public static int currentTrack;
    public static int baseOffsetX;
    public static int baseOffsetY;
    public static final int[][] itemTable;
    public static Graphics graphics;
    public static boolean wasHidden;
    public static int screenState;
    public static boolean wasInterrupted;
    public static boolean loadingFlag;
    public static long startTime;
    public static long frameDelta;
    public static boolean storyMode;
    public static int transitionStep;
    public static byte[][] resourceData;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public int menuIndex;
    public Image bufferImage;
    public static Graphics3D graphics3d;
    public int menuCursor;
    private static boolean initialized;
    public long stageTime;
    public static int menuResult;
    public static int menuCount;
    public int nextScreen;
    public static int cursorX;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int overlayState;
    public static int paramSet;
    public static Sprite[] sprites;
    public int savedVolume;
    public int score;
    public int missLane;
    public int missTimer;
    public long vibrationEnd;
    public int shakeOffset;
    public int[] laneAnims;
    public static boolean feedbackEnabled;
    public static boolean newUnlock;
    public int[] noteTypes;
    public int noteCount;
    public static int phase;
    public int resumePhase;
    public int introTimer;
    public int countdownStep;
    public int countdownDirection;
    public static int keyLayout;
    public static int resultStep;
    public int resultTimer;
    public static int introState;
    public int tutorialPage;
    public int tutorialIndex;
    public int showTutorial;
    public int laneX;
    public int noteY;
    public int noteWidth;
    public int noteSize;
    public int perspective;
    public int judgeTimer;
    public int judgeIndex;
    public static long songTime;
    public long failTime;
    public boolean comboBroken;
    public static boolean feverActive;
    public int laneValue;
    public short[] noteGrid;
    public int[] laneTimers;
    public byte[] laneJudge;
    public byte[] laneFlash;
    public byte[] laneHoldState;
    public byte[] lanePressed;
    public byte[] laneRelease;
    public int beatInterval;
    public int comboCount;
    public static int clearedNotes;
    public int goodCount;
    public int perfectCount;
    public int greatCount;
    public int badCount;
    public int missCount;
    public static int scorableNotes;
    public int maxCombo;
    public int currentCombo = 0;
    public int gaugeStage;
    public int scoreMultiplier;
    public int feverMultiplier;
    public static int lifeGauge;
    public int lifeFraction;
    public int feverGauge;
    public int feverTimer;
    public static int hitStreak;
    public static int lastHit;
    public int holdScore;
    public long lastHitTime;
    public static int activeEffect;
    public int judgeWindow;
    public static boolean trackAudible;
    public static int restartFlag;
    public int usesOuterLanes;
    public static int[] gameParams;
    public int lifeAnim;
    public int lifeBarStep;
    public static boolean stageCleared;
    public static int endStamp;
    public static int hitLineY;
    public static int missStreak;
    public int pauseCursor;
    public int messageX;
    public int messageTimer;
    public int messageFrame;
    public int messageId;
    public int messageY;
    public static int pauseMenu;
    public static int optionVolume;
    public static int optionVibrate;
    public static int optionSpeed;
    public static int optionTiming;
    public static int optionLanguage;
    public static int pauseScroll;
    public static int menuScroll;
    public static int menuTop;
    public static int menuBottom;
    public static int menuSize;
    public boolean noFail;
    public int songCursor;
    public int songMode = 1;
    public int difficulty;
    public int songIndex;
    public int songPage;
    public int songCount;
    public static int[] records;
    public static int recordCount;
    public static int unlockFlags;
    public static int tutorialSeen;
    public int scrollX;
    public int scrollY;
    public static int storyResume;
    public int helpPage;
    public static int helpCount;
    public static boolean allCleared;
    public static int languageIndex;
    public int loadStep;
    public static boolean soundEnabled;
    public static int musicSlot;
    public static int volume;
    public static int vibrationTime;

    /**
     * Starts a 2-pixel shake that quakeScreen winds down.
     */
    private void quake() {
        shakeOffset = 2;
    }

    /**
     * Each call flips the offset's sign and takes one off whenever it turns positive. A quake
     * started at 2 runs -2, 1, -1 and then settles at -20, the value that means no shake.
     */
    private void quakeScreen() {
        if (shakeOffset != -20) {
            shakeOffset = -shakeOffset;
            if (shakeOffset > 0) {
                shakeOffset--;
            }
            if (shakeOffset == 0) {
                shakeOffset = -20;
            }
        }
    }

    /**
     * Must be paired with undoQuake in the same frame, before quakeScreen changes the offset,
     * because the undo translates back by the current value.
     */
    private void applyQuake() {
        if (shakeOffset != -20) {
            graphics.translate(shakeOffset, 0);
        }
    }

    private void undoQuake() {
        if (shakeOffset != -20) {
            graphics.translate(-shakeOffset, 0);
        }
    }

    private void enterResult() {
        phase = 4;
        activeEffect = -1;
        clearEffects();
        // Volume is saved before the result steps fade it to 0, so finishResult can restore it.
        savedVolume = volume;
        // A failed stage gets end stamp 8 here; a clear gets stamp 7 later, in step 2.
        if (failTime != -1L) {
            endStamp = 8;
        }
        resultTimer = 0;
        if (tutorialIndex != -1) {
            tutorialPage = 4;
        }
        resultStep = 1;
    }

    /**
     * Steps run in order. Step 1 waits up to 5000 ms or for a key, 2 clears the grid, 4 fades the
     * music and waits, 5 shows the clear message for 1250 ms, and 6 ends the stage. Step 3 only
     * zeroes the timer; nothing in this method moves it on to 4.
     */
    private void updateResult() {
        if (phase == 5) {
            finishResult();
            return;
        }
        // Step 1 freezes notes and hit effects; later steps keep them moving.
        if (resultStep != 1) {
            updateNotes();
            updateHitEffects();
        }
        switch (resultStep) {
            case 1:
                updateClock();
                resultTimer += (int) frameDelta;
                if (resultTimer <= 5000 && !isKeyHeld(16416)) {
                    break;
                }
                resultStep = 2;
                return;
            case 2:
                clearNoteGrid();
                messageId = -1;
                if (failTime == -1L) {
                    endStamp = 7;
                }
                resultStep = 3;
                return;
            case 3:
                resultTimer = 0;
                return;
            case 4:
                if (isMusicPlaying() && volume > 0) {
                    refreshMusic();
                }
                resultTimer += (int) frameDelta;
                // A cleared stage waits 5000 ms and a failed one 2500 ms. A silent track or key
                // bits 16416 end the wait at once.
                if (failTime == -1L && resultTimer >= 5000 || failTime != -1L && resultTimer >= 2500 || volume == 0 || isKeyHeld(16416)) {
                    setVolume(0);
                    // Only a clear shows message 44 through step 5; a failed stage goes straight
                    // to step 6.
                    if (failTime == -1L) {
                        messageId = 44;
                        resultStep = 5;
                        resultTimer = 0;
                        return;
                    }
                    resultStep = 6;
                    return;
                }
                break;
            case 5:
                resultTimer += (int) frameDelta;
                if (resultTimer <= 1250 && !isKeyHeld(16416)) {
                    break;
                }
                resultStep = 6;
                messageId = -1;
                resultTimer = 0;
                return;
            case 6:
                finishStage();
                break;
            default:
                break;
        }
    }

    private void finishResult() {
        tutorialSeen = 1;
        // The result cannot finish while music plays. The music is stopped instead, and since
        // phase stays 5 this runs again on a later frame.
        if (!isMusicPlaying() && !isMusicPlaying()) {
            setVolume(savedVolume);
            if (failTime == -1L) {
                if (storyMode) {
                    // first clear of a stage unlocks the item it names
                    if (records[stageIndex] == 0 && stageData[stageIndex * 6 + 4] != -1 && ((unlockFlags & 1 << stageData[stageIndex * 6 + 4]) != 0 ? 1 : 0) == 0) {
                        unlockFlags |= 1 << stageData[stageIndex * 6 + 4];
                        newUnlock = true;
                    }
                    if (records[stageIndex] == 0) {
                        int clearedStages = 0;
                        // The count is taken before this clear is recorded. A total one less than
                        // the stage count therefore means this stage was the last one still
                        // uncleared.
                        for (int stage = 0; stage < stageData.length / 6; stage++) {
                            if (records[stage] > 0) {
                                clearedStages++;
                            }
                        }
                        if (clearedStages == stageData.length / 6 - 1) {
                            allCleared = true;
                        }
                    }
                    // Best clear rate in percent; 45 of 60 scorable notes gives 75. scorableNotes
                    // must be nonzero here.
                    if (records[stageIndex] < clearedNotes * 100 / scorableNotes) {
                        records[stageIndex] = clearedNotes * 100 / scorableNotes;
                    }
                    if (records[stageIndex + stageData.length / 6] < score) {
                        records[stageIndex + stageData.length / 6] = score;
                    }
                } else if (records[(stageData.length / 6 << 1) + difficulty * 8 + songIndex] < score) {
                    records[(stageData.length / 6 << 1) + difficulty * 8 + songIndex] = score;
                }
            }
            nextScreen = 3;
            changeScreen(7, -transitionStep);
            return;
        }
        stopMusic();
    }

    /**
     * In story mode only stages listed in tutorialStages get a tutorial, indexed by their position
     * there. Outside that, only the first play gets tutorial 0. The seen flag is saved as soon as
     * it is set.
     */
    private void setupTutorial() {
        tutorialIndex = -1;
        tutorialPage = 0;
        if (storyMode) {
            for (int index = 0; index < tutorialStages.length; index++) {
                if (tutorialStages[index] == stageIndex) {
                    if (tutorialSeen == 0) {
                        tutorialPage = -1;
                        showTutorial = 1;
                    }
                    tutorialIndex = index;
                    tutorialSeen = 1;
                    saveRecords();
                    return;
                }
            }
        }
        if (tutorialSeen == 0) {
            showTutorial = 1;
            tutorialPage = -1;
            tutorialIndex = 0;
            tutorialSeen = 1;
            saveRecords();
        }
    }

    /**
     * Pages advance every 3500 ms; after page 3 the intro moves on to the countdown.
     */
    private void updateTutorial() {
        introTimer += (int) frameDelta;
        if (introTimer >= 3500) {
            tutorialPage++;
            introTimer = 0;
            if (tutorialPage >= 4) {
                introState = 2;
            }
        }
    }

    private void drawTutorial() {
        graphics.setColor(0);
        graphics.fillRect(0, 48, 176, 44);
        graphics.setColor(16777215);
        graphics.drawRect(0, 48, 175, 44);
        if (tutorialPage >= 4 && phase == 1) {
            return;
        }
        drawTextBox(0, getText(50 + tutorialPage), 88, 70, 172, 40, 0);
        if (phase == 1) {
            drawText(0, getText(55), 88, 92 + (sprites[0].getLineHeight() + sprites[0].lineSpacing), 3);
        }
    }

    /**
     * Lanes -2 to 2 are centred on x 88. When the stage has no type 3 or 4 notes, the outer lanes
     * are greyed out with the second-to-last palette.
     */
    private void drawLaneButtons() {
        for (int lane = -2; lane <= 2; lane++) {
            laneX = 88 + lane * sprites[5].getFrameWidth(14);
            if (usesOuterLanes == 0 && (lane == -2 || lane == 2)) {
                sprites[5].setPalette(sprites[5].paletteCount - 2);
                sprites[5].drawFrame(23, laneX, hitLineY, 0);
            } else {
                sprites[5].setPalette(lane + 2);
                sprites[5].drawFrame(23, laneX, hitLineY, 0);
                if (blinkPhase == 0) {
                    // An even keyLayout adds 5 to the label text id. Lane -2 reads text 61 with
                    // layout 0 and text 56 with layout 1.
                    drawTextWithFont(1, sprites[1], getText(56 + lane + 2 + 5 * (keyLayout + 1 & 1)), laneX, hitLineY - 5, 3);
                }
            }
        }
    }

    private void drawLaneLabel(int lane) {
        if (phase == 3) {
            return;
        }
        // lane here is 0 to 4. The label shows while the lane is pressed or row 102 holds a cell
        // for it.
        if (lanePressed[lane] != 0 || (noteGrid[102] >> 12 - (lane << 1) & 3) != 0) {
            drawTextWithFont(1, sprites[1], getText(56 + lane + 5 * (keyLayout + 1 & 1)), 88 + (lane - 2) * sprites[5].getFrameWidth(14), hitLineY - 5, 3);
        }
    }

    private void updateIntro() {
        switch (introState) {
            case 1:
                updateTutorial();
                requestRepaint();
                drawTutorial();
                drawLaneButtons();
                if (!isKeyPressed(32768) && !isKeyHeld(16416)) {
                    break;
                }
                introState = 2;
                return;
            case 2:
                countdownStep = 0;
                countdownDirection = 1;
                introTimer = 0;
                introState = 3;
                sprites[1].lineSpacing = 0;
                requestRepaint();
                return;
            case 3:
                requestRepaint();
                return;
            // Every 100 ms the step climbs to 5, then counts back down; reaching -1 stops it.
            case 4:
                introTimer += (int) frameDelta;
                if (countdownStep != -1 && introTimer >= 100) {
                    countdownStep += countdownDirection;
                    if (countdownStep == 5) {
                        countdownDirection = -1;
                    }
                    introTimer = 0;
                }
                updateClock();
                updateBeat();
                requestRepaint();
                updateBackground();
                break;
            default:
                break;
        }
    }

    private void drawCountdownLanes() {
        if (introState == 4) {
            for (int lane = -2; lane <= 2; lane++) {
                // Lanes light up left to right while the step rises. On the way down, unlit lanes
                // go back to idle buttons.
                if (countdownStep >= lane + 2) {
                    laneX = 88 + lane * sprites[5].getFrameWidth(14);
                    sprites[5].setPalette(lane + 2);
                    sprites[5].drawFrame(14, 88 + lane * sprites[5].getFrameWidth(14), hitLineY, 0);
                } else if (countdownDirection == -1) {
                    laneX = 88 + lane * sprites[5].getFrameWidth(14);
                    if (usesOuterLanes == 0 && (lane == -2 || lane == 2)) {
                        sprites[5].setPalette(sprites[5].paletteCount - 2);
                    } else {
                        sprites[5].setPalette(lane + 2);
                    }
                    sprites[5].drawFrame(23, laneX, hitLineY, 0);
                }
            }
        }
    }

    private void resumeGame() {
        clearKeys();
        for (int lane = 0; lane < 5; lane++) {
            laneJudge[lane] = 0;
        }
        // Resuming into the intro restarts the lead-in instead of restoring music. The result
        // phases, 4 and 5, do not reload music.
        if (resumePhase != 1) {
            if (soundEnabled) {
                if (savedVolume > 0) {
                    setVolume(savedVolume);
                }
                if (resumePhase < 4) {
                    if (storyMode) {
                        prepareMusic(0, stageData[stageIndex * 6 + 0]);
                    } else {
                        prepareMusic(0, songIndex);
                    }
                    Thread.yield();
                }
            }
        } else {
            songTime = -1500L;
        }
        playTrack(4);
        phase = resumePhase;
    }

    private void updateGame() {
        if (screenState != 8) {
            return;
        }
        if (currentTrack == -1) {
            playTrack(4);
        }
        // After the app was hidden or interrupted, the music is reloaded and play pauses, unless
        // it is already paused.
        if (wasHidden || wasInterrupted) {
            System.gc();
            requestRepaint();
            if (storyMode) {
                loadMusic(stageData[stageIndex * 6 + 0]);
                selectMusic(stageData[stageIndex * 6 + 0]);
            } else {
                loadMusic(songIndex);
                selectMusic(songIndex);
            }
            if (phase != 3) {
                pauseGame();
            }
        }
        blinkTimer += (int) frameDelta;
        if (blinkTimer >= 500) {
            // Toggles between 0 and 1 every 500 ms.
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
        }
        if (overlayState == 0) {
            switch (phase) {
                case 1:
                    updateIntro();
                    break;
                case 2:
                    updateClock();
                    updateBeat();
                    updateLaneAnims();
                    updateFever();
                    quakeScreen();
                    requestRepaint();
                    break;
                case 3:
                    // In each confirm menu, a result of 2 shows its dialog, 3 carries out the
                    // action and 4 returns to the main pause menu.
                    switch (pauseMenu) {
                        case 1:
                            drawPauseBackground();
                            handleOptionInput();
                            applyOptions();
                            if (isKeyPressed(32768)) {
                                System.gc();
                                playTrack(2);
                                requestRepaint();
                                drawPauseBackground();
                                pauseMenu = 0;
                            }
                            break;
                        case 2:
                            handleMenuInput();
                            drawPauseOverlay();
                            if (menuResult == 2) {
                                showDialog(68);
                                break;
                            }
                            if (menuResult == 3) {
                                saveRecords();
                                changeScreen(7, -transitionStep);
                                // Story mode goes to screen 2 with storyResume set; free play goes
                                // to screen 7.
                                if (storyMode) {
                                    nextScreen = 2;
                                    storyResume = 1;
                                    return;
                                }
                                nextScreen = 7;
                                return;
                            }
                            if (menuResult == 4) {
                                pauseMenu = 0;
                                requestRepaint();
                                drawPauseOverlay();
                            }
                            break;
                        case 3:
                            handleMenuInput();
                            drawPauseOverlay();
                            if (menuResult == 2) {
                                showDialog(66);
                                break;
                            }
                            if (menuResult == 3) {
                                quitStage();
                                return;
                            }
                            if (menuResult == 4) {
                                pauseMenu = 0;
                                requestRepaint();
                                drawPauseOverlay();
                            }
                            break;
                        case 4:
                            handleMenuInput();
                            drawPauseOverlay();
                            if (menuResult == 2) {
                                showDialog(67);
                                break;
                            }
                            if (menuResult == 3) {
                                // restart the stage from the beginning
                                if (storyMode) {
                                    loadMusic(stageData[stageIndex * 6 + 0]);
                                    selectMusic(stageData[stageIndex * 6 + 0]);
                                } else {
                                    loadMusic(songIndex);
                                    selectMusic(songIndex);
                                }
                                clearKeys();
                                resetStage();
                                refreshMusic();
                                seekMusic(0L);
                                restartFlag = 1;
                                vibrationTime = 0;
                                setVolume(100);
                                playTrack(4);
                                return;
                            }
                            if (menuResult == 4) {
                                pauseMenu = 0;
                                requestRepaint();
                                drawPauseOverlay();
                            }
                            break;
                        case 5:
                            updateHelp();
                            drawHelp();
                            break;
                        default:
                            updatePauseMenu();
                            drawPauseOverlay();
                            break;
                    }
                    break;
                case 4:
                case 5:
                    updateResult();
                    updateBeat();
                    quakeScreen();
                    requestRepaint();
                    drawResultScreen();
                    if (showTutorial == 1 && resultStep > 1 && resultStep < 6) {
                        drawTutorial();
                    }
                    break;
                default:
                    break;
            }
        }
        // Key bit 65536 pauses from any phase except pause itself.
        if (isKeyPressed(65536) && phase != 3) {
            pauseGame();
        }
    }

    /**
     * resumePhase and savedVolume must be taken before phase changes and the music stops, because
     * resumeGame restores both.
     */
    private void pauseGame() {
        pauseCursor = 0;
        pauseScroll = 0;
        resumePhase = phase;
        phase = 3;
        playTrack(2);
        clearKeys();
        pauseMenu = 0;
        savedVolume = volume;
        stopMusic();
    }

    private void initPerspective() {
        perspective = toFixed(99) / 111;
    }

    /**
     * Width grows one pixel per pixel of noteY, starting at 62.
     */
    private void updateNoteWidth() {
        noteWidth = 62 + noteY * 99 / 99;
    }

    /**
     * lane arrives as 0 to 4 and is shifted to -2..2 around x 88. Width is taken from noteY before
     * the 96-pixel offset is added, so the order of the last steps matters.
     */
    private void computeNotePosition(int lane, int row) {
        noteY = fromFixed(row * (perspective - (102 - row + 1)));
        updateNoteWidth();
        lane -= 2;
        laneX = lane * (noteWidth / 5) + 88;
        // noteSize runs from about 0 at the narrowest width, 62, up to 13 at width 159, and is
        // capped at 13.
        noteSize = 13 - fromFixed(toFixed((159 - noteWidth) * 13) / 97);
        noteSize = noteSize > 13 ? 13 : noteSize;
        noteY += 96;
    }

    private void initGame() {
        noteGrid = new short[116];
        laneTimers = new int[10];
        laneJudge = new byte[5];
        laneFlash = new byte[5];
        laneHoldState = new byte[5];
        lanePressed = new byte[5];
        laneRelease = new byte[5];
        laneAnims = new int[10];
        openResource("/d2");
        paramSet = 0;
        byte[] data;
        gameParams = new int[(data = readResource(3 + paramSet)).length / 2];
        // parameters are stored as little-endian 16-bit values
        for (int index = 0; index < data.length / 2; index++) {
            gameParams[index] = (short) (data[2 * index] & 0xff | (data[2 * index + 1] & 0xff) << 8);
        }
        // Slot 0 is overwritten after loading, so the stored value is never used. It sets the hold
        // search window in getHoldLength.
        gameParams[0] = 180;
        closeResource();
        // Milliseconds per beat from the tempo in stage slot 5; a tempo of 120 gives 500.
        beatInterval = 60000 / stageData[stageIndex * 6 + 5];
        initPerspective();
        showTutorial = 0;
        resetStage();
        // hitLineY is static and computed only once, from row 101, then kept for later stages.
        if (hitLineY == -1) {
            noteY = fromFixed(101 * (perspective - 2));
            noteY += 96;
            hitLineY = noteY;
        }
        loadStageGraphics();
    }

    private void resetStage() {
        pauseScroll = 0;
        newUnlock = false;
        comboBroken = false;
        feverActive = false;
        feedbackEnabled = false;
        trackAudible = true;
        comboCount = 0;
        stageTime = 0L;
        vibrationEnd = 0L;
        shakeOffset = -20;
        missLane = -10;
        missTimer = 0;
        clearedNotes = 0;
        goodCount = 0;
        perfectCount = 0;
        greatCount = 0;
        badCount = 0;
        missCount = 0;
        maxCombo = 0;
        currentCombo = 0;
        gaugeStage = 1;
        feverMultiplier = 1;
        score = 0;
        feverGauge = 0;
        hitStreak = 0;
        lastHit = -1;
        holdScore = 0;
        messageX = 0;
        messageTimer = 0;
        messageFrame = 0;
        phase = 1;
        // setupTutorial must run before introState is chosen, since it sets tutorialPage to -1
        // only for a tutorial not yet seen.
        setupTutorial();
        if (tutorialIndex != -1 && tutorialPage == -1) {
            tutorialPage = 0;
            introState = 1;
        } else {
            introState = 2;
        }
        // Song time starts 1500 ms before zero, giving a lead-in before the music.
        songTime = -1500L;
        judgeTimer = 0;
        judgeIndex = 0;
        lastHitTime = 0L;
        // the judge window narrows as the tempo rises
        if (stageData[stageIndex * 6 + 5] <= 100) {
            judgeWindow = 125;
        } else if (stageData[stageIndex * 6 + 5] <= 129 || stageData[stageIndex * 6 + 5] > 300) {
            judgeWindow = 100;
        } else {
            judgeWindow = 75;
        }
        messageId = -1;
        usesOuterLanes = 0;
        scorableNotes = 0;
        // Any type 3 or 4 note enables the outer lanes. Types 5 and 6 do not count toward the
        // clear rate.
        for (int note = 0; note < noteCount; note++) {
            if (noteTypes[note] == 3 || noteTypes[note] == 4) {
                usesOuterLanes = 1;
            }
            if (noteTypes[note] != 5 && noteTypes[note] != 6) {
                scorableNotes++;
            }
        }
        resetLife();
        activeEffect = -1;
        clearEffects();
        seekMusic(0L);
        // gameParams[5] must not be 4.
        lifeBarStep = fromFixed(toFixed(1) / (gameParams[5] - 4) * (sprites[8].getFrameWidth(0) - 8));
        clearNoteGrid();
        resetLaneAnims();
        missStreak = 0;
        scoreMultiplier = 1;
        stageCleared = false;
        endStamp = 6;
        resetLanes();
    }

    private void clearNoteGrid() {
        for (int row = 115; row >= 0; row--) {
            noteGrid[row] = 0;
        }
    }

    private void resetLife() {
        lifeGauge = gameParams[1];
        lifeFraction = 0;
        lifeAnim = 0;
        failTime = -1L;
    }

    /**
     * Every judged note moves lifeFraction by gameParams[3]. A hit outside fever adds
     * gameParams[2] on top. A miss also changes lifeGauge by an amount tied to missStreak.
     */
    private void updateLife(boolean hit) {
        lifeFraction += gameParams[3];
        if (!hit) {
            missStreak++;
            lifeGauge -= (missStreak >> 1) - 1;
        } else {
            missStreak = 0;
            if (!feverActive) {
                lifeFraction += gameParams[2];
            } else {
                // During fever a hit sets the fraction to the threshold, so the check below adds a
                // second gauge point on top of this one.
                lifeFraction = gameParams[4];
                lifeGauge++;
            }
        }
        // Whole gauge points carry out of lifeFraction in both directions. The top is capped at
        // gameParams[5]; the bottom clamps at 0 only after the fail is recorded.
        if (lifeFraction >= gameParams[4]) {
            lifeFraction = 0;
            lifeAnim = 0;
            lifeGauge++;
            if (lifeGauge >= gameParams[5]) {
                lifeGauge = gameParams[5];
            }
            updateGaugeStage();
            return;
        }
        if (-lifeFraction >= gameParams[4]) {
            lifeFraction = 0;
            lifeAnim = 0;
            lifeGauge--;
            updateGaugeStage();
            if (lifeGauge < 0) {
                lifeGauge = 0;
                // failTime is set once, to the song time of the first drop below 0; -1 means not
                // failed. Message 43 is set even if enterResult throws.
                if (failTime == -1L) {
                    failTime = songTime;
                    try {
                        enterResult();
                    } catch (Exception e) {}
                    messageId = 43;
                }
            }
        }
    }

    public static int getHighLifeLevel() {
        return gameParams[7];
    }

    public static int getMidLifeLevel() {
        return gameParams[6];
    }

    /**
     * Stage 3 is tested first, so this assumes gameParams[7] is at least gameParams[6].
     */
    private void updateGaugeStage() {
        if (lifeGauge >= gameParams[7]) {
            gaugeStage = 3;
            return;
        }
        if (lifeGauge >= gameParams[6]) {
            gaugeStage = 2;
            return;
        }
        gaugeStage = 1;
    }

    /**
     * The gauge is frozen during fever and ignores losses in no-fail mode. Once it reaches 6000 it
     * stays there, even on losses. Otherwise it is kept within 0 to 6000.
     */
    private void addFever(int amount) {
        if (feverActive) {
            return;
        }
        if (noFail && amount < 0) {
            return;
        }
        if (feverGauge != 6000) {
            feverGauge += amount;
            if (feverGauge < 0) {
                feverGauge = 0;
                return;
            }
            if (feverGauge > 6000) {
                feverGauge = 6000;
            }
        }
    }

    /**
     * The gauge drains in step with feverTimer against a 10000 ms span; with 5000 ms left it shows
     * 3000 of 6000.
     */
    private void updateFever() {
        if (feverActive) {
            feverTimer -= (int) frameDelta;
            feverGauge = fromFixed(toFixed(6000) / 10000 * feverTimer);
            if (feverTimer <= 0) {
                feverMultiplier = 1;
                feverActive = false;
                feverGauge = 0;
            }
        }
    }

    /**
     * Once the arrays are dropped, initGame must run again before the next stage uses them.
     */
    private void releaseGame() {
        releaseStageGraphics();
        laneAnims = null;
        noteGrid = null;
        laneRelease = null;
        laneHoldState = null;
        lanePressed = null;
        laneTimers = null;
        laneJudge = null;
        laneFlash = null;
        gameParams = null;
    }

    /**
     * Changes only while music plays and feedback is on. Going silent vibrates for 500 ms; if the
     * vibrate throws, the flag stays unchanged.
     */
    private static void setTrackAudible(boolean audible) {
        if (isMusicPlaying() && trackAudible != audible && feedbackEnabled) {
            try {
                if (!audible) {
                    vibrate(0, 500);
                }
                trackAudible = audible;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * vibrationEnd only moves once the previous window has passed. missLane is one-based;
     * resetStage uses -10 for none.
     */
    private void onMiss(int lane) {
        laneJudge[lane] = 0;
        vibrate(0, 500);
        if (vibrationEnd < System.currentTimeMillis()) {
            vibrationEnd = System.currentTimeMillis() + 500L;
        }
        flashScreen(500);
        quake();
        missLane = lane + 1;
    }

    /**
     * laneAnims holds an animation id and a frame for each lane; -1 means idle.
     */
    private void resetLaneAnims() {
        for (int index = 0; index < 10; index += 2) {
            laneAnims[index] = -1;
            laneAnims[index + 1] = 0;
        }
    }

    /**
     * Scans a window of rows around row 102 whose size follows gameParams[0]; with the 180 set in
     * initGame that is rows 110 down to 88. The run of value-1 cells counts only if it ends on a 2
     * or 3 cell. Any other ending, or no run at all, gives 0.
     */
    private int getHoldLength(int lane) {
        int length = 0;
        // each grid row packs two bits per lane
        for (int row = 102 + ((gameParams[0] + 30 >> 1) + (gameParams[0] + 30) / 3) / 20; row
                >= 102 - (gameParams[0] + 30 + (gameParams[0] + 30) / 3) / 20; row--) {
            // Lane 0 sits in bits 12-13 and lane 4 in bits 4-5.
            laneValue = noteGrid[row] >> 12 - (lane << 1) & 3;
            if (laneValue == 1) {
                length++;
            } else if (length > 0) {
                if (laneValue != 2 && laneValue != 3) {
                    return 0;
                }
                return length;
            }
        }
        return 0;
    }

    /**
     * Animation 0 plays once and returns to idle; other ids loop.
     */
    private void updateLaneAnims() {
        for (int index = 0; index < 10; index += 2) {
            if (laneAnims[index] != -1) {
                laneAnims[index + 1]++;
                if (laneAnims[index + 1] >= sprites[5].getAnimationLength(laneAnims[index])) {
                    if (laneAnims[index] == 0) {
                        laneAnims[index] = -1;
                    }
                    laneAnims[index + 1] = 0;
                }
            } else {
                laneAnims[index + 1] = 0;
            }
        }
    }

    /**
     * A lane with a hold ahead, or a 2 cell on row 102, gets the looping animation 1; otherwise it
     * gets the one-shot 0.
     */
    private void startLaneAnim(int lane) {
        if (getHoldLength(lane) <= 0 && (noteGrid[102] >> 12 - (lane << 1) & 3) != 2) {
            laneAnims[lane << 1] = 0;
        } else {
            laneAnims[lane << 1] = 1;
        }
        laneAnims[(lane << 1) + 1] = 0;
    }

    /**
     * Points are 18 times both multipliers, divided by stage slot 1 in story mode or by 10, 5 or 1
     * for difficulty 0, 1 or other. Integer division, so 18 over 10 adds 1.
     */
    private void onPerfect(int lane) {
        if (phase == 2) {
            messageId = 45;
            messageTimer = 15;
        }
        setTrackAudible(true);
        laneJudge[lane] = 3;
        startLaneAnim(lane);
        GameCanvas target;
        int base;
        int points;
        int divisor;
        if (storyMode) {
            target = this;
            base = target.score;
            points = 18 * scoreMultiplier * feverMultiplier;
            divisor = stageData[stageIndex * 6 + 1];
        } else {
            target = this;
            base = target.score;
            points = 18 * scoreMultiplier * feverMultiplier;
            divisor = difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1;
        }
        target.score = base + points / divisor;
        addFever(18);
        perfectCount++;
        spawnHitEffect(lane);
        laneFlash[lane] = 5;
    }

    /**
     * Same as onPerfect with 15 points and 15 fever, and judge value 2.
     */
    private void onGreat(int lane) {
        if (phase == 2) {
            messageId = 45;
            messageTimer = 15;
        }
        setTrackAudible(true);
        laneJudge[lane] = 2;
        startLaneAnim(lane);
        GameCanvas target;
        int base;
        int points;
        int divisor;
        if (storyMode) {
            target = this;
            base = target.score;
            points = 15 * scoreMultiplier * feverMultiplier;
            divisor = stageData[stageIndex * 6 + 1];
        } else {
            target = this;
            base = target.score;
            points = 15 * scoreMultiplier * feverMultiplier;
            divisor = difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1;
        }
        target.score = base + points / divisor;
        addFever(15);
        greatCount++;
        spawnHitEffect(lane);
        laneFlash[lane] = 5;
    }
}
