import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static String[] mediaTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] rowCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] groupSizes = {2, 2, 2, 2};
    public static int selectedIndex = 0;
    public static final int[] levelTable = {2, 10, 60000, 0, -1, 150, 0, 10, 74000, 0, 0, 116, 1, 10, 82000, 0, -1, 120, 2, 10,
            120000, 0, -1, 150, 7, 10, 120000, 0, 1, 100, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10,
            120000, 0, -1, 120, 0, 10, 120000, 1, -1, 116, 2, 5, 80000, 1, 3, 150, 5, 5, 80000, 0, -1, 120, 3, 5,
            125000, 1, 4, 123, 0, 5, 120000, 0, -1, 116, 2, 5, 120000, 0, -1, 150, 4, 5, 198000, 1, 5, 150, 3, 5, 81000,
            1, 6, 123, 1, 5, 83000, 0, -1, 120, 7, 5, 120000, 1, 7, 100, 5, 5, 120000, 0, -1, 120, 2, 5, 186000, 1, 8,
            150, 1, 1, 83000, 0, 9, 120, 0, 1, 77000, 1, -1, 116, 3, 1, 134000, 0, 10, 123, 6, 1, 82000, 0, -1, 140, 5,
            1, 80000, 1, 11, 120, 2, 1, 120000, 0, 12, 150, 7, 1, 179000, 1, -1, 100, 4, 1, 198000, 0, 13, 150, 1, 1,
            120000, 1, -1, 120, 5, 1, 185000, 1, 14, 120};
    public static int currentGroup = 0;
    public static final int[] frameTable = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
    public static final int[] delayTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] levelStarts = {0, 2, 10, 16, 29};
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] beatTimings = {0, 5000, 1, 5000};
    public static final int[] pairTable = {0, 9};
    public static int pendingCommand;
    public static int currentLevel;
    public static int cursorOffset;
    public static final int[][] itemTable;
    public static Graphics screenGraphics;
    public static boolean wasHidden;
    public static int screenState;
    public static boolean paused;
    public static boolean suspended;
    public static int animCounter;
    public int resumeTrack = -1;
    public static long lastTickTime;
    public static long frameDelta;
    public static boolean pendingRelease;
    public static int loadStep;
    public static byte[][] resourceBlobs;
    public static Sequence[] playerPool;
    public static int sequenceCount;
    public static int sequenceStep;
    public static int levelTimer;
    public int gradientY;
    public static int scrollMode;
    public Image backgroundImage;
    public int slideOffset;
    public Image edgeFadeImage;
    public static int blinkCounter;
    public static Graphics3D graphics3D;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray triangleStrips;
    public byte[] vertexData;
    public Appearance appearance;
    public Texture2D texture;
    public Camera camera;
    public Transform cameraTransform;
    public VertexArray vertexArray;
    public Transform modelTransform;
    public float[] cameraParams;
    public int[] stripLengths;
    public static final int[] stripIndices;
    public static final byte[] texCoords;
    public int modelFrame;
    private static boolean firstLoad;
    public long startTime;
    public Sprite titleSprite;
    public int titleFrame;
    public static boolean firstFrame;
    public Image loadingImage;
    public int scrollOffset;
    public String titleText;
    public String subtitleText;
    public String hintText;
    public static int musicState;
    public static int cursorPosition;
    public int currentScreen;
    public static boolean hasExtraItems;
    public int counter;
    public byte[] stageBytes;
    public Sprite[] sprites;
    public Sprite backdrop;
    public static int posX;
    public static int posY;
    public static int posZ;
    public static int angle;
    public static int countdown;
    public static int blinkPhase;
    public static int blinkTimer;
    public static Sprite overlay;
    public static int effectTimer;
    public static boolean transitionPending;
    public static final int[] stageStartIndices;
    public static final int[] stageNameIds;
    public static int[] stageUnlockRows;
    public static int menuFrame;
    public static int bonusPoints;
    public static int helpPage;
    public static int infoPage;
    public static int sceneType;
    public static int keyRepeat;
    public static int lastLoadedLevel;
    public static Sprite[] uiSprites;
    public Sprite[] barSprites;
    public int barCount;
    public int coinCount;
    public int optionIndex;
    public int animPhase;
    public long nextBeatTime;
    public int beatCount;
    public int[] holdStates;
    public static boolean audioReady;
    public static boolean needsReload;
    public int[] noteStarts;
    public int[] noteTypes;
    public int[] noteLengths;
    public int[] spriteSpecs;
    public int[] noteLanes;
    public int rowIndex;
    public static int gameState;
    public int stateTicks;
    public int subTimer;
    public int animFrame;
    public int animDirection;
    public static int blinkToggle;
    public static int scenePhase;
    public int stateTimer;
    public static int introPhase;
    public int tutorialStep;
    public int pendingEffect;
    public int hintShown;
    public int comboTotal;
    public int laneY;
    public int laneWidth;
    public int flashOffset;
    public int laneHeight;
    public int bonusCoins;
    public int firstEventIndex;
    public static long lastStepTime;
    public long deadlineTime;
    public boolean comboActive;
    public static boolean autoRepeat;
    public int cellState;
    public short[] gridCells;
    public int[] pendingNotes;
    public byte[] hitStates;
    public byte[] laneResult;
    public byte[] laneHitFlags;
    public byte[] laneSecondary;
    public byte[] laneTertiary;
    public int beatPeriod;
    public int comboCount;
    public int tickIndex;
    public static int clearedCount;
    public int clearedStages;
    public int tierThreeCount;
    public int tierTwoCount;
    public int missTally;
    public int lives;
    public static int highScore;
    public int hitPoints;
    public int combo = 0;
    public int cursorX;
    public int comboLevel;
    public int hitCount;
    public static int altitude;
    public int accumulator;
    public int barValue;
    public int boostTicks;
    public static int bestScore;
    public static int bestStage;
    public int comboStreak;
    public long streakStartTime;
    public static int beatIndex;
    public int gameSpeed;
    public static boolean soundFinished;
    public static int selectionLock;
    public int hasSpecialStages;
    public static int[] hitWindows;
    public int cycleCounter;
    public int endTimer;
    public static boolean tickChanged;
    public static int currentNoteType;
    public static int noteSpriteFrame;
    public static int stageIndex;
    public boolean missPending;
    public int menuIndex;
    public int popupTimer;
    public int hintTimer;
    public int lastHint;
    public int messageId;
    public int hintCounter;
    public static int nextState;
    public static int animStep;
    public byte[] packedData;
    public static int iconId;
    public static int hoverTicks;
    public static Sprite activeSprite;
    public static int focusIndex;
    public static int scoreDigits;
    public static int scoreX;
    public static int scoreY;
    public static int bonusBase;
    public static int dropRate;
    public static int clearFlags;
    public boolean redrawNeeded;
    public boolean inputLocked;
    public int inputBuffer;
    public int inputModulus = 1;
    public int costIndex;
    public int lanesFilled;
    public int stageCursor;
    public int cooldownStep;
    public static int[] levelScores;
    public static int groupIndex;
    public static Sprite[] cells;
    public static int unlockMask;
    private static RecordStore recordStore;
    public static boolean hasProgress;
    public static int completionPercent;
    public static int bonusTicks;
    public static int actionFlag;
    public static boolean introDone;
    public static int comboRecord;
    public static Random random;
    public static String statusText;
    public static int saveSlot;
    public static byte[][] stringData;
    public static byte[][] stringBytes;
    public static short[][] stringOffsets;
    public static int textX;
    public static int textY;
    public static int textWidth;
    private static int lineCount;
    private static int lineHeight;
    public int levelRank;
    public int clickCount;
    public static int menuScroll;
    public int yStart;
    public static int actionKey;
    public static int[] keyCodes;
    public int menuX;
    public static boolean allCleared;
    public static int menuSelection;
    public int menuY;
    public static boolean soundOn;
    public static boolean soundPending;
    public static int requestedTrack;
    public static int trackLoops;
    public static int trackVolume;
    public static Player player;
    public static int currentTrack;
    public static ByteArrayInputStream[] trackStreams;
    public static int trackCount;
    public static int trackDelay;

    static {
        int[] table = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
        pendingCommand = 20;
        currentLevel = 0;
        cursorOffset = 0;
        itemTable = new int[][]{{-1, 109, 0, 72, 1, 75, 8, 74, 5, -1, -1, 94, -1, 78, 10, 76, 12, 77, 11, 80, -1},
                {0, 72, 1, 82, -1, 83, -1, 84, -1}, {0, 81, 2}, {-1, 299, 3}, {0, 315, 4}, {0, 317, 5}, {-1, 312, 6},
                {1, 75, 7}, {0, 75, 0, 368, 1, 369, 1, 370, 1}, {7, 75, 0, 295, -1, 296, -1}, {0, 78, 10}, {0, 77, 11},
                {0, 76, 12}, {0, 410, 13}, {-1, 410, 14}};
        screenGraphics = null;
        pendingRelease = false;
        loadStep = 0;
        resourceBlobs = new byte[2][];
        playerPool = new Sequence[40];
        scrollMode = 0;
        blinkCounter = 0;
        graphics3D = Graphics3D.getInstance();
        stripIndices = new int[]{0, 1, 2, 3};
        texCoords = new byte[]{0, 1, 1, 1, 0, 0, 1, 0};
        firstLoad = true;
        firstFrame = true;
        musicState = 0;
        cursorPosition = 0;
        hasExtraItems = false;
        countdown = -1;
        blinkPhase = 0;
        overlay = null;
        transitionPending = false;
        stageStartIndices = new int[]{233, 236, 240, 244, 249, 253, 256, 261, 264, 267};
        stageNameIds = new int[]{268, 268, 269, 270, 271, 272, 273, 274, 275, 276};
        uiSprites = new Sprite[27];
        audioReady = false;
        needsReload = false;
        blinkToggle = 0;
        tickChanged = false;
        noteSpriteFrame = -1;
        stageIndex = 0;
        nextState = 0;
        animStep = 0;
        unlockMask = 0;
        hasProgress = false;
        completionPercent = 0;
        bonusTicks = 0;
        actionFlag = 0;
        introDone = true;
        comboRecord = 0;
        // The generator is seeded from the clock, so each run produces a different sequence.
        random = new Random(System.currentTimeMillis());
        stringBytes = new byte[1][];
        stringOffsets = new short[1][];
        actionKey = 0;
        allCleared = false;
        soundOn = true;
        soundPending = false;
        // requestedTrack and currentTrack start at different negative values.
        requestedTrack = -2;
        currentTrack = -1;
        trackStreams = null;
    }

    public final void paint(Graphics g) {
        ++animCounter;
        updateInputState();
        screenGraphics = g;
        Sprite.drawAll(screenGraphics);

        // Any exception in a state's update is swallowed, so a failing frame never stops the paint
        // cycle. Note that the border tiles and fade steps at the end of updateState are skipped
        // on that frame.
        try {
            this.updateState();
        } catch (Exception ex) {
        }

        // paused is cleared after one painted frame, so it is only ever seen by a single update
        // after a resume.
        paused = false;
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        // The canvas is made current before the game thread starts, so the first repaints have a
        // screen to draw on.
        Display.getDisplay(GloftGILG.midlet).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void showDisplay() {
        Display.getDisplay(GloftGILG.midlet).setCurrent(this);
    }

    public static void setPaused() {
        suspended = true;
    }

    public final void resetState() {
        stopCurrent();
        // Playback is stopped before progress is saved.
        this.saveProgress();
    }

    public final void hideNotify() {
        Thread.yield();
        // The requested track is only kept for resuming if the player had actually started.
        // Otherwise -1 means nothing is resumed.
        this.resumeTrack = isPlayerStarted() ? requestedTrack : -1;
        stopPlayer();
        resetInputState();
        if (musicState == 2) {
            cursorPosition = 0;
        }

        suspended = true;
        wasHidden = true;
    }

    public final void showNotify() {
        Thread.yield();
        suspended = false;
        if (wasHidden) {
            wasHidden = false;
            paused = true;
        }

    }

    public final void run() {
        screenState = 0;
        animCounter = 0;
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0L;

        while (screenState != -1) {
            Thread.yield();
            frameDelta = System.currentTimeMillis() - lastTickTime;
            // A clock jump resets the frame timer to one frame length
            if (frameDelta < 0L || frameDelta > 36000000L) {
                frameDelta = 71L;
                lastTickTime = System.currentTimeMillis() - frameDelta;
            }

            try {
                // Frames are paced at 71 ms or more by polling every 5 ms. An interrupted sleep
                // leaves the wait early, and the frame goes ahead.
                while (frameDelta < 71L) {
                    Thread.sleep(5L);
                    frameDelta = System.currentTimeMillis() - lastTickTime;
                    // The clock-jump guard is repeated inside the wait so that a backward clock
                    // change during the sleep cannot keep this loop waiting; forcing 71 ends the
                    // wait at once.
                    if (frameDelta < 0L || frameDelta > 36000000L) {
                        frameDelta = 71L;
                        lastTickTime = System.currentTimeMillis() - frameDelta;
                    }
                }
            } catch (Exception ex) {
            }

            // This moves the tick base to the moment just measured, so the next frame's 71 ms is
            // counted from when this frame was released.
            lastTickTime += frameDelta;
            // A gap over two seconds is handled as if the canvas had been hidden and shown again:
            // the playing track is remembered, the player stops, and the next paint runs with
            // paused set.
            if (frameDelta > 2000L) {
                this.hideNotify();
                this.showNotify();
            }

            // While suspended, the loop keeps ticking but does no painting and no sound work.
            if (suspended) {
                continue;
            }

            this.repaint();
            this.serviceRepaints();
            if (soundPending) {
                playQueuedTrack();
            }

            if (Dialog.pendingUrl != null) {
                try {
                    String url = Dialog.pendingUrl;
                    // The request is cleared before the platform call, so a call that throws is
                    // not retried on every frame.
                    Dialog.pendingUrl = null;
                    ((MIDlet) GloftGILG.midlet).platformRequest(url);
                } catch (Exception ex) {
                }
            }
        }

        // The loop only exits when screenState is -1. The midlet is then destroyed from this
        // thread.
        GloftGILG.midlet.destroyApp(true);
    }

    private void updateState() {
        this.readKeyInput();
        switch (screenState) {
            case -1:
                stopCurrent();
                shutdownSound();
                break;
            case 0:
                // Paint increments animCounter before this check, and run starts it at 0, so
                // exactly one black frame is shown before loading begins on the next paint.
                if (animCounter <= 1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 195);
                } else {
                    screenState = 11;
                    this.initResources();
                    loadResource("/d1");
                    uiSprites[3] = new Sprite();
                    uiSprites[3].load(getData(1), 0);
                    this.counter = -1;
                    closeResource();
                    uiSprites[3].setBounds(0, 0, -1, -1);
                    this.enterLoading();
                }
                break;
            case 1:
                initProgress();
                this.resetInput();
                this.loadSave();
                screenState = 12;
                this.exitLoading();
                initSound();
                this.enterMenu();
                loadResource("/str");
                this.setStringTable(0, getData(0), getData(1));
                closeResource();
                lastLoadedLevel = -1;
                break;
            case 5:
                storeValue(-1);
                // A negative loadStep ends this screen early and returns before the border tiles
                // and fade are drawn.
                if (loadStep < 0) {
                    this.shutdown();
                    this.clearScreenState();
                    this.finishIntro();
                    return;
                }

                this.updateProgress();
                loadStep = this.advanceStep(loadStep);
                // Loading ends at step 35. The first time, hasExtraItems sends this to screen 10,
                // and later runs go straight to screen 6.
                if (loadStep >= 35) {
                    if (!hasExtraItems) {
                        screenState = 10;
                        hasExtraItems = true;
                        storeValue(20);
                        break;
                    }

                    screenState = 6;
                    storeValue(-1);
                }
                break;
            case 6:
                this.updateOptions();
                break;
            case 7:
                if (loadStep < 0) {
                    this.resetGameState();
                    this.clearScreenState();
                    this.showScreen(5, 0);
                    return;
                }

                this.updateProgress();
                loadStep = this.advanceStepAlt(loadStep);
                break;
            case 8:
                this.updateFrame();
                break;
            case 9:
                this.handleResult();
                break;
            case 10:
                this.updateMenu();
                break;
            case 11:
                this.updateLoading();
                break;
            case 12:
                this.updateIntro();
                break;
            case 13:
                this.handleKeys();
                break;
            default:
                break;
        }

        drawBorderTiles();
        updateFade();
    }

    private static void releaseTracks() {
        for (int i = 0; i < 8; ++i) {
            releaseTrack(i);
        }

    }

    private void handleKeys() {
    int key = 0;
    // Only the first matching mask in this order is reported, so earlier entries win when several
    // keys are held. Two different masks both map to 25.
    if      (isKeyDown(1024))   key = 21;
    else if (isKeyDown(2048))   key = 32;
    else if (isKeyDown(4112))   key = 23;
    else if (isKeyDown(8192))   key = 24;
    else if (isKeyDown(65536))  key = 25;
    else if (isKeyDown(16416))  key = 25;
    else if (isKeyDown(32768))  key = 26;
    else if (isKeyDown(1))      key = 1;
    else if (isKeyDown(2))      key = 2;
    else if (isKeyDown(4))      key = 3;
    else if (isKeyDown(8))      key = 4;
    else if (isKeyDown(16))     key = 5;
    else if (isKeyDown(32))     key = 6;
    else if (isKeyDown(64))     key = 7;
    else if (isKeyDown(128))    key = 8;
    else if (isKeyDown(256))    key = 9;
    else if (isKeyDown(512))    key = 10;
    else if (isKeyDown(524288)) key = 11;

    // The dialog is drawn on every frame, including the frame on which it reports completion, and
    // only then is screen 5 shown.
    boolean done = Dialog.consumeKey(key);
    Dialog.draw(screenGraphics);
    if (done) {
        this.showScreen(5, 0);
    }
}
    // Each record is a count byte followed by that many little-endian shorts
    private static void loadSequences(byte[] data) {
        short[] values = new short[20];
    int pos = 0;
        clearSequences();
        sequenceCount = 0;

        while (pos < data.length) {
            int count;
            // A zero count byte is a padding record: only that byte is consumed and no Sequence is
            // created. Records are read into playerPool slots in order, and that pool holds 40.
            if ((count = data[pos++] & 255) != 0) {
                for (int i = 0; i < count; ++i) {
                    // Each value is assembled low byte first. For example, the bytes 0x34 then
                    // 0x12 give 0x1234.
                    values[i] = (short) ((data[pos++] & 255 | (data[pos++] & 255) << 8));
                }

                playerPool[sequenceCount++] = new Sequence(values);
            }
        }

    }

    private static void clearSequences() {
        // Slots are nulled from the top down, so sequenceCount always ends at 0.
        while (sequenceCount > 0) {
            playerPool[--sequenceCount] = null;
        }

    }

    private static void playSequences() {
        for (int i = 0; i < sequenceCount; ++i) {
            playerPool[i].play();
        }
    }

    private static void pauseSequences() {
        for (int i = 0; i < sequenceCount; ++i) {
            playerPool[i].pause();
        }
    }

    private void releaseImages() {
        uiSprites[11] = null;
        uiSprites[14] = null;
        uiSprites[12] = null;
        uiSprites[10] = null;
        this.releaseModels();
        // The gradient images are only dropped for scene type 0, which is the only scene that
        // draws them here.
        if (sceneType == 0) {
            this.backgroundImage = null;
            this.edgeFadeImage = null;
        }

        clearSequences();

        for (int i = 0; i < 2; ++i) {
            resourceBlobs[i] = null;
        }

        // This clears uiSprites slots 10 to 26, which repeats the four explicit nulls above. Slots
        // below 10 are kept.
        for (int i = 10; i < 27; ++i) {
            uiSprites[i] = null;
        }

    }

    private void pickLevel() {
        // levelTable holds six ints per entry, and the sixth one divides 8000 here. For example, a
        // value of 150 gives about 53.
        levelTimer = roundFixedPoint(toFixedPoint(8000) / levelTable[selectedIndex * 6 + 5]);
        this.setupCamera();
    }

    private static void startMusic() {
        // In states 4 and 1, or when note type 6 is active, a non-negative beatIndex means music
        // is already running and nothing is reloaded. Otherwise the load starts from beat 0.
        if (gameState != 4 && gameState != 1) {
            if (currentNoteType == 6) {
                if (beatIndex >= 0) {
                    return;
                }

            beatIndex = 0;
            }
        } else {
            if (beatIndex >= 0) {
                return;
            }

            beatIndex = 0;
        }

        sequenceStep = 0;
        // Two beats share each blob, so beats 0 and 1 read blob 0 and beats 2 and 3 read blob 1.
        loadSequences(resourceBlobs[beatIndex >> 1]);
    }

    private void updateAnimation() {
        this.updateTiming();
        this.renderScene();
    }

    // Builds a vertical alpha gradient strip and a horizontal edge fade image
    private void createGradients() {
    int row = 0;
    int col = 0;
        int[] alphas = new int[128];
        int[] pixels = new int[5632];

        for (int i = 0; i < 128; ++i) {
            // The shift binds looser than the arithmetic, so the alpha value is computed first and
            // then moved into the top byte. Row 0 is fully opaque (255), and row 127 gets an alpha
            // of 1. The colour bits stay black.
            alphas[i] = 255 * (128 - i) / 128 << 24;
        }

        // The strip is 44 by 128 pixels, which is 5632 in total. Every pixel in a row has that
        // row's alpha, so the fade runs from top to bottom.
        for (int i = 0; i < 5632; ++i) {
            if (col >= 44) {
                ++row;
                col = 0;
            }

            pixels[i] = alphas[row];
            ++col;
        }

        this.gradientY = uiSprites[8].getFrameY(0);
        this.backgroundImage = Image.createRGBImage(pixels, 44, 128, true);
        int[] edgeAlphas = new int[50];
        int[] edgePixels = new int[2400];

        for (int i = 0; i < 50; ++i) {
            // Here the alpha falls by column instead: column 0 is 255 and column 49 is 5, so the
            // left edge is opaque and the right edge is nearly clear.
            edgeAlphas[i] = 255 * (50 - i) / 50 << 24;
        }

        for (int i = 0; i < 2400; ++i) {
            edgePixels[i] = edgeAlphas[i % 50];
        }

        // The image is 50 by 48, which makes 2400 pixels. Each row repeats the same 50 alphas
        // through i % 50.
        this.edgeFadeImage = Image.createRGBImage(edgePixels, 50, 48, true);
    }

    private void updateScroll() {
        if (gameState == 1) {
            // In state 1 the strip rises 10 pixels a frame until its bottom sits at the sprite
            // frame's Y, and then it is clamped there.
            this.gradientY -= 10;
            if (this.gradientY > -(this.backgroundImage.getHeight() - uiSprites[8].getFrameY(0))) {
                return;
            }
        } else {
            if (gameState == 5 && this.deadlineTime != -1L) {
                // In state 5 with a deadline set, the strip drops 8 pixels a frame and stops at
                // the sprite frame's Y.
                this.gradientY += 8;
                if (this.gradientY >= uiSprites[8].getFrameY(0)) {
                    this.gradientY = uiSprites[8].getFrameY(0);
                    return;
                }

                return;
            }

            if (scrollMode == 0) {
                // With scrollMode 0, the strip is placed so that four times the frame's Y of it
                // shows above the top edge.
                this.gradientY = -(this.backgroundImage.getHeight() - (uiSprites[8].getFrameY(0) << 2));
                return;
            }
        }

        this.gradientY = -(this.backgroundImage.getHeight() - uiSprites[8].getFrameY(0));
    }

    private void drawBackground() {
        // The 44-pixel-wide strip is tiled four times to cover the 176-pixel screen width.
        for (int x = 0; x < 176; x += 44) {
            screenGraphics.drawImage(this.backgroundImage, x, this.gradientY, 0);
        }

    }

    private void updateSlide() {
        if (gameState == 3) {
            // The slide moves 10 pixels a frame, so it takes 18 frames to reach the full 176
            // width.
            if (this.slideOffset < 176) {
                this.slideOffset += 10;
                return;
            }
        } else if (this.slideOffset > 0) {
            this.slideOffset -= 10;
        }

    }

    private void drawSlide() {
        if (this.slideOffset <= 0) {
            return;
        }

        screenGraphics.setColor(0);
        // At full width the screen is simply blacked out. Below that, two curtains close in from
        // both sides, each one a solid part plus a 50-pixel fade.
        if (this.slideOffset >= 176) {
            screenGraphics.fillRect(0, 0, 176, 195);
            return;
        }

        for (int y = 0; y < 195; y += 48) {
            // Until slideOffset passes 50, the solid widths are zero or negative, so only the fade
            // edges show.
            screenGraphics.fillRect(0, 0, this.slideOffset - 50, 195);
            screenGraphics.drawImage(this.edgeFadeImage, this.slideOffset - 50, y, 0);
            screenGraphics.fillRect(176 - this.slideOffset + 50, 0, 176 - (176 - this.slideOffset + 50), 195);
            // Transform 2 mirrors the fade, so the right curtain's opaque side faces the screen
            // edge.
            screenGraphics.drawRegion(this.edgeFadeImage, 0, 0, 50, 48, 2, 176 - this.slideOffset, y, 0);
        }
    }

    private void advanceScroll() {
        this.gradientY += 8;
        // When the strip's top reaches the screen height of 195, it is fully off screen and state
        // 5 begins.
        if (this.gradientY >= 195) {
            storeValue(20);
            gameState = 5;
        }

    }

    private void drawScreenTop() {
        if (sceneType == 0) {
            this.drawBackground();
        }

        // When the strip has been pushed below its resting position, the gap above it is filled
        // with black.
        if (this.gradientY > uiSprites[8].getFrameY(0)) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, this.gradientY);
        }

    }

    private void drawFrame() {
        if (sceneType == 0 && tickChanged) {
            scrollMode = 0;
        }

        if (gameState != 3) {
            playSequences();
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 195);
        pauseSequences();
        if (sceneType == 0) {
            if (scenePhase != 6 && gameState != 4) {
                this.updateScroll();
                this.drawBackground();
            }

            if (tickChanged) {
                ++blinkCounter;
                // Together these conditions reset blinkCounter only once it reaches 7, so it
                // cycles through 0 to 6.
                if (blinkCounter >= 6 && blinkCounter >= 7) {
                    blinkCounter = 0;
                }
            }

            this.updateSlide();
            this.drawSlide();
        }

    }
}
