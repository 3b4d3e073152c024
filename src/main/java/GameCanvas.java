import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static String[] mediaTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] trackMediaTypes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] tracksPerFile = {2, 2, 2, 2};
    public static int currentStage = 0;
    public static final int[] levelData = {2, 10, 60000, 0, -1, 150, 0, 10, 74000, 0, 0, 116, 1, 10, 82000, 0, -1, 120, 2, 10,
            120000, 0, -1, 150, 7, 10, 120000, 0, 1, 100, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10,
            120000, 0, -1, 120, 0, 10, 120000, 1, -1, 116, 2, 5, 80000, 1, 3, 150, 5, 5, 80000, 0, -1, 120, 3, 5,
            125000, 1, 4, 123, 0, 5, 120000, 0, -1, 116, 2, 5, 120000, 0, -1, 150, 4, 5, 198000, 1, 5, 150, 3, 5, 81000,
            1, 6, 123, 1, 5, 83000, 0, -1, 120, 7, 5, 120000, 1, 7, 100, 5, 5, 120000, 0, -1, 120, 2, 5, 186000, 1, 8,
            150, 1, 1, 83000, 0, 9, 120, 0, 1, 77000, 1, -1, 116, 3, 1, 134000, 0, 10, 123, 6, 1, 82000, 0, -1, 140, 5,
            1, 80000, 1, 11, 120, 2, 1, 120000, 0, 12, 150, 7, 1, 179000, 1, -1, 100, 4, 1, 198000, 0, 13, 150, 1, 1,
            120000, 1, -1, 120, 5, 1, 185000, 1, 14, 120};
    public static int chapterPage = 0;
    // Per chapter: first entry, last entry, title string id
    public static final int[] chapterTable = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
    // Durations for the timer gauge, one entry per free-play song.
    public static final int[] songLengths = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    /**
     * Story stage indices that have a tutorial; the position in this array is the tutorial index.
     */
    public static final int[] tutorialStages = {0, 2, 10, 16, 29};
    // key bit masks per lane, one row per key layout
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] beatTimings = {0, 5000, 1, 5000};
    public static final int[] pairTable = {0, 9};
    public static int softKeys;
    public static int menuScreen;
    public static int cursorOffset;
    /**
     * Each row is one screen: slot 0 is the screen the back key returns to (-1 for none), slot 1
     * is the title string id or stage passed to showPanelText, slot 2 is the screen type used by
     * every switch, and from slot 3 on come pairs of label id and target screen, so a row of
     * length 13 holds (13-3)/2 = 5 entries.
     */
    public static final int[][] itemTable;
    public static Graphics screenGraphics;
    public static boolean wasHidden;
    public static int screenState;
    public static boolean justResumed;
    public static boolean suspended;
    public static int animCounter;
    public int resumeTrack = -1;
    public static long lastTickTime;
    public static long frameDelta;
    public static boolean storyMode;
    public static int loadStep;
    public static byte[][] sceneryRecords;
    public static Sequence[] scenery;
    public static int sequenceCount;
    public static int sequenceStep;
    public static int levelTimer;
    public int gradientY;
    public static int scrollMode;
    public Image backgroundImage;
    public int curtainOffset;
    public Image edgeFadeImage;
    public static int blinkCounter;
    public static Graphics3D graphics3D;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray stripArray;
    public byte[] vertexData;
    public Appearance appearance;
    public Texture2D spriteTexture;
    public Camera camera;
    public Transform cameraTransform;
    public VertexArray texCoordArray;
    public Transform modelTransform;
    public float[] texCoordValues;
    public int[] lineCoords;
    public static final int[] frameIndexes;
    public static final byte[] texCoordBytes;
    public int viewOffset;
    private static boolean vibrationOn;
    public long nextVibrationTime;
    public Sprite titleSprite;
    public int frameCounter;
    public static boolean firstTitleFrame;
    public Image loadingImage;
    public int splashTime;
    public String titleText;
    public String subtitleText;
    public String hintText;
    public static int dialogMode;
    public static int dialogCursor;
    public int savedSoftKeys;
    public static boolean titleShown;
    public int screenAfterLoading;
    public byte[] fontMap;
    public Sprite[] sprites;
    public Sprite frameSprite;
    public static int scrollTop;
    public static int transitionTimer;
    public static int tallyDelay;
    public static int rank;
    public static int menuTrackDelay;
    public static int blinkPhase;
    public static int blinkTimer;
    public static Sprite endingOverlay;
    public static int overlayFrame;
    public static boolean chapterUnlocked;
    public static final int[] scrollRows;
    public static final int[] stageNameIds;
    public static int[] history;
    public static int historyPos;
    public static int untalliedMoney;
    public static int tallyPhase;
    public static int overlayState;
    public static int sceneType;
    public static int paramSet;
    public static int storyCharacter;
    public static Sprite[] uiSprites;
    public Sprite[] barSprites;
    public int savedVolume;
    public int score;
    public int nudgedLane;
    public int animPhase;
    public long vibrationEnd;
    public int shakeOffset;
    public int[] laneAnims;
    public static boolean songStarted;
    public static boolean newUnlock;
    public int[] rawTriples;
    public int[] noteStarts;
    public int[] noteTypes;
    public int[] noteLengths;
    // events stored as triples: time, type, length
    public int[] trackEvents;
    public int noteCount;
    public static int gameState;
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
    public int laneY;
    public int laneWidth;
    public int noteSize;
    public int perspectiveScale;
    public int noteCursor;
    public int eventCursor;
    public static long elapsedTime;
    public long failTime;
    public boolean comboActive;
    public static boolean feverActive;
    public int laneValue;
    // each row packs two bits per lane
    public short[] gridCells;
    public int[] pendingNotes;
    public byte[] hitStates;
    public byte[] laneResult;
    public byte[] laneHitFlags;
    public byte[] laneSecondary;
    public byte[] laneTertiary;
    public int beatPeriod;
    public int lastBeatTime;
    public int beatTime;
    public static int notesHit;
    public int onTimeHits;
    public int perfectCount;
    public int greatCount;
    public int missTally;
    public int outerLaneHits;
    public static int scorableNotes;
    public int maxCombo;
    public int combo = 0;
    public int gaugeStage;
    public int scoreMultiplier;
    public int feverMultiplier;
    public static int lifeGauge;
    public int lifeFraction;
    public int feverGauge;
    public int feverTimer;
    public static int hitEffectTimer;
    public static int hitEffectLane;
    public int comboStreak;
    public long nextSceneTime;
    public static int beatIndex;
    public int judgeWindow;
    public static boolean trackAudible;
    public static int musicRequest;
    public int usesOuterLanes;
    public static int[] gameParams;
    public int lowLifeBlink;
    public int lifeBarStep;
    public static boolean beatChanged;
    public static int sceneMood;
    public static int hitLineY;
    public static int missStreak;
    public boolean missPending;
    public int pauseCursor;
    public int popupTimer;
    public int hintTimer;
    public int captionId;
    public int messageId;
    public int hintCounter;
    public static int pauseMenu;
    public static int helpPage;
    public byte[] packedData;
    public static int panelFirstLine;
    public static int panelPageTimer;
    public static Sprite activeSprite;
    public static int panelTextId;
    public static int panelX;
    public static int panelHeight;
    public static int panelLineCount;
    public static int panelTextWidth;
    public static int panelTextX;
    public static int portraitSlide;
    public boolean debugMode;
    public boolean allUnlocked;
    public int inputBuffer;
    public int inputModulus = 1;
    public int difficulty;
    public int songIndex;
    public int freeCharacter;
    public int freeTier;
    //	Level flags, then level best times, then 3 x 8 practice times
    public static int[] levelScores;
    public static int unlockedChapter;
    public static Sprite[] cells;
    public static int unlockMask;
    private static RecordStore recordStore;
    public static boolean saveExists;
    public static int completionPercent;
    public static int totalScore;
    public static int tutorialSeen;
    public static boolean showNewBadge;
    public static int unlockedTier;
    public static Random rand;
    //	Loaded resources
    public static String currentResource;
    public static int resourceCount;
    //	Actual loaded data
    public static byte[][] resourceBlocks;
    public static byte[][] stringBytes;
    public static short[][] stringOffsets;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    private static int pendingDown;
    private static int pendingUp;
    public int pendingRow;
    public int hasFullPage;
    public static int stageListPhase;
    public int shownRating;
    public static int confirmBlinks;
    public static int[] starPositions;
    public int starRedrawTimer;
    public static boolean allCleared;
    public static int endingReady;
    public int endingTime;
    public static boolean soundOn;
    public static boolean soundPending;
    public static int queuedTrack;
    public static int trackLoops;
    public static int currentVolume;
    public static Player currentPlayer;
    public static int currentTrack;
    public static ByteArrayInputStream[] trackStreams;
    public static int mutedVolume;
    public static int muteRemaining;

    static {
        int[] table = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
        softKeys = 20;
        menuScreen = 0;
        cursorOffset = 0;
        itemTable = new int[][]{{-1, 109, 0, 72, 1, 75, 8, 74, 5, -1, -1, 94, -1, 78, 10, 76, 12, 77, 11, 80, -1},
                {0, 72, 1, 82, -1, 83, -1, 84, -1}, {0, 81, 2}, {-1, 299, 3}, {0, 315, 4}, {0, 317, 5}, {-1, 312, 6},
                {1, 75, 7}, {0, 75, 0, 368, 1, 369, 1, 370, 1}, {7, 75, 0, 295, -1, 296, -1}, {0, 78, 10}, {0, 77, 11},
                {0, 76, 12}, {0, 410, 13}, {-1, 410, 14}};
        screenGraphics = null;
        storyMode = false;
        loadStep = 0;
        sceneryRecords = new byte[2][];
        scenery = new Sequence[40];
        scrollMode = 0;
        blinkCounter = 0;
        graphics3D = Graphics3D.getInstance();
        frameIndexes = new int[]{0, 1, 2, 3};
        texCoordBytes = new byte[]{0, 1, 1, 1, 0, 0, 1, 0};
        vibrationOn = true;
        firstTitleFrame = true;
        dialogMode = 0;
        dialogCursor = 0;
        titleShown = false;
        menuTrackDelay = -1;
        blinkPhase = 0;
        endingOverlay = null;
        chapterUnlocked = false;
        scrollRows = new int[]{233, 236, 240, 244, 249, 253, 256, 261, 264, 267};
        stageNameIds = new int[]{268, 268, 269, 270, 271, 272, 273, 274, 275, 276};
        uiSprites = new Sprite[27];
        songStarted = false;
        newUnlock = false;
        keyLayout = 0;
        beatChanged = false;
        hitLineY = -1;
        missStreak = 0;
        pauseMenu = 0;
        helpPage = 0;
        unlockMask = 0;
        saveExists = false;
        completionPercent = 0;
        totalScore = 0;
        tutorialSeen = 0;
        showNewBadge = true;
        unlockedTier = 0;
        // The generator is seeded from the clock, so each run produces a different sequence.
        rand = new Random(System.currentTimeMillis());
        stringBytes = new byte[1][];
        stringOffsets = new short[1][];
        confirmBlinks = 0;
        allCleared = false;
        soundOn = true;
        soundPending = false;
        // queuedTrack and currentTrack start at different negative values.
        queuedTrack = -2;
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

        // justResumed is cleared after one painted frame, so it is only ever seen by a single update
        // after a resume.
        justResumed = false;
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
        this.resumeTrack = isPlayerStarted() ? queuedTrack : -1;
        stopPlayer();
        resetInputState();
        if (dialogMode == 2) {
            dialogCursor = 0;
        }

        suspended = true;
        wasHidden = true;
    }

    public final void showNotify() {
        Thread.yield();
        suspended = false;
        if (wasHidden) {
            wasHidden = false;
            justResumed = true;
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
            // justResumed set.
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
                    this.screenAfterLoading = -1;
                    releaseResource();
                    uiSprites[3].mapColors(0, 0, -1, -1);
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
                releaseResource();
                storyCharacter = -1;
                break;
            case 5:
                setSoftKeys(-1);
                // A negative loadStep ends this screen early and returns before the border tiles
                // and fade are drawn.
                if (loadStep < 0) {
                    this.unloadMenu();
                    this.clearScreenState();
                    this.leaveMenu();
                    return;
                }

                this.updateProgress();
                loadStep = this.advanceMenuLoad(loadStep);
                // Loading ends at step 35. The first time, titleShown sends this to screen 10,
                // and later runs go straight to screen 6.
                if (loadStep >= 35) {
                    if (!titleShown) {
                        screenState = 10;
                        titleShown = true;
                        setSoftKeys(20);
                        break;
                    }

                    screenState = 6;
                    setSoftKeys(-1);
                }
                break;
            case 6:
                this.updateMainMenu();
                break;
            case 7:
                if (loadStep < 0) {
                    this.resetGameState();
                    this.clearScreenState();
                    this.showScreen(5, 0);
                    return;
                }

                this.updateProgress();
                loadStep = this.advanceGameLoad(loadStep);
                break;
            case 8:
                this.updateFrame();
                break;
            case 9:
                this.handleStageSelect();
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
            // created. Records are read into scenery slots in order, and that pool holds 40.
            if ((count = data[pos++] & 255) != 0) {
                for (int i = 0; i < count; ++i) {
                    // Each value is assembled low byte first. For example, the bytes 0x34 then
                    // 0x12 give 0x1234.
                    values[i] = (short) ((data[pos++] & 255 | (data[pos++] & 255) << 8));
                }

                scenery[sequenceCount++] = new Sequence(values);
            }
        }

    }

    private static void clearSequences() {
        // Slots are nulled from the top down, so sequenceCount always ends at 0.
        while (sequenceCount > 0) {
            scenery[--sequenceCount] = null;
        }

    }

    private static void playSequences() {
        for (int i = 0; i < sequenceCount; ++i) {
            scenery[i].play();
        }
    }

    private static void pauseSequences() {
        for (int i = 0; i < sequenceCount; ++i) {
            scenery[i].pause();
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
            sceneryRecords[i] = null;
        }

        // This clears uiSprites slots 10 to 26, which repeats the four explicit nulls above. Slots
        // below 10 are kept.
        for (int i = 10; i < 27; ++i) {
            uiSprites[i] = null;
        }

    }

    private void setupStageView() {
        // levelData holds six ints per entry, and the sixth one divides 8000 here. For example, a
        // value of 150 gives about 53.
        levelTimer = roundFixedPoint(toFixed(8000) / levelData[currentStage * 6 + 5]);
        this.setupCamera();
    }

    private static void startMusic() {
        // In states 4 and 1, or when note type 6 is active, a non-negative beatIndex means music
        // is already running and nothing is reloaded. Otherwise the load starts from beat 0.
        if (gameState != 4 && gameState != 1) {
            if (sceneMood == 6) {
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
        loadSequences(sceneryRecords[beatIndex >> 1]);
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

        this.gradientY = uiSprites[8].getFrameHeight(0);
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
            if (this.gradientY > -(this.backgroundImage.getHeight() - uiSprites[8].getFrameHeight(0))) {
                return;
            }
        } else {
            if (gameState == 5 && this.failTime != -1L) {
                // In state 5 with a deadline set, the strip drops 8 pixels a frame and stops at
                // the sprite frame's Y.
                this.gradientY += 8;
                if (this.gradientY >= uiSprites[8].getFrameHeight(0)) {
                    this.gradientY = uiSprites[8].getFrameHeight(0);
                    return;
                }

                return;
            }

            if (scrollMode == 0) {
                // With scrollMode 0, the strip is placed so that four times the frame's Y of it
                // shows above the top edge.
                this.gradientY = -(this.backgroundImage.getHeight() - (uiSprites[8].getFrameHeight(0) << 2));
                return;
            }
        }

        this.gradientY = -(this.backgroundImage.getHeight() - uiSprites[8].getFrameHeight(0));
    }

    private void drawBackground() {
        // The 44-pixel-wide strip is tiled four times to cover the 176-pixel screen width.
        for (int x = 0; x < 176; x += 44) {
            screenGraphics.drawImage(this.backgroundImage, x, this.gradientY, 0);
        }

    }

    private void updateCurtains() {
        if (gameState == 3) {
            // The slide moves 10 pixels a frame, so it takes 18 frames to reach the full 176
            // width.
            if (this.curtainOffset < 176) {
                this.curtainOffset += 10;
                return;
            }
        } else if (this.curtainOffset > 0) {
            this.curtainOffset -= 10;
        }

    }

    private void drawCurtains() {
        if (this.curtainOffset <= 0) {
            return;
        }

        screenGraphics.setColor(0);
        // At full width the screen is simply blacked out. Below that, two curtains close in from
        // both sides, each one a solid part plus a 50-pixel fade.
        if (this.curtainOffset >= 176) {
            screenGraphics.fillRect(0, 0, 176, 195);
            return;
        }

        for (int y = 0; y < 195; y += 48) {
            // Until curtainOffset passes 50, the solid widths are zero or negative, so only the fade
            // edges show.
            screenGraphics.fillRect(0, 0, this.curtainOffset - 50, 195);
            screenGraphics.drawImage(this.edgeFadeImage, this.curtainOffset - 50, y, 0);
            screenGraphics.fillRect(176 - this.curtainOffset + 50, 0, 176 - (176 - this.curtainOffset + 50), 195);
            // Transform 2 mirrors the fade, so the right curtain's opaque side faces the screen
            // edge.
            screenGraphics.drawRegion(this.edgeFadeImage, 0, 0, 50, 48, 2, 176 - this.curtainOffset, y, 0);
        }
    }

    private void advanceScroll() {
        this.gradientY += 8;
        // When the strip's top reaches the screen height of 195, it is fully off screen and state
        // 5 begins.
        if (this.gradientY >= 195) {
            setSoftKeys(20);
            gameState = 5;
        }

    }

    private void drawScreenTop() {
        if (sceneType == 0) {
            this.drawBackground();
        }

        // When the strip has been pushed below its resting position, the gap above it is filled
        // with black.
        if (this.gradientY > uiSprites[8].getFrameHeight(0)) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, this.gradientY);
        }

    }

    private void drawFrame() {
        if (sceneType == 0 && beatChanged) {
            scrollMode = 0;
        }

        if (gameState != 3) {
            playSequences();
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 195);
        pauseSequences();
        if (sceneType == 0) {
            if (resultStep != 6 || gameState != 4) {
                this.updateScroll();
                this.drawBackground();
            }

            if (beatChanged) {
                ++blinkCounter;
                // blinkCounter cycles through 0 to 6.
                if (blinkCounter >= 7) {
                    blinkCounter = 0;
                }
            }

            this.updateCurtains();
            this.drawCurtains();
        }

    }

	private void initModels() {
		this.vertexBuffer = new VertexBuffer();
		this.texCoordValues = new float[3];
		this.vertexData = new byte[12];
		this.vertexData[0] = -39;
		this.vertexData[1] = -24;
		this.vertexData[2] = 1;
		this.vertexData[3] = 39;
		this.vertexData[4] = -24;
		this.vertexData[5] = 1;
		this.vertexData[6] = -39;
		this.vertexData[7] = 62;
		this.vertexData[8] = -65;
		this.vertexData[9] = 39;
		this.vertexData[10] = 62;
		this.vertexData[11] = -65;
		// Four vertices of three bytes each make the two-triangle strip, with the far edge pushed
		// back to z = -65.
		final VertexArray positions;
		(positions = new VertexArray(this.vertexData.length / 3, 3, 1)).set(0, this.vertexData.length / 3, this.vertexData);
		this.vertexBuffer.setPositions(positions, 1f, null);
		this.stripArray = new TriangleStripArray(frameIndexes, new int[] { frameIndexes.length });
		this.camera = new Camera();
		this.cameraTransform = new Transform();
		loadResource("/d2");
		final byte[] data = getData(0);
		Image source;
		Image wide;
		// Builds a texture twice as wide: the source image followed by its mirror
		final Graphics graphics = (wide = Image.createImage((source = Image.createImage(data, 0, data.length)).getWidth() * 2,
				source.getHeight())).getGraphics();
		graphics.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), 0, 0, 0, 20);
		// Transform 2 draws the copy mirrored in the right half, so the texture joins its own edge
		// without a seam. Anchor 20 is top-left.
		graphics.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), 2, source.getWidth(), 0, 20);
		// Called only after the bytes have been turned into an Image, because releasing the
		// resource makes getData unusable.
		releaseResource();
		this.texCoordArray = (new VertexArray(GameCanvas.texCoordBytes.length >> 1, 2, 1));
		this.appearance = new Appearance();
		this.modelTransform = new Transform();
		// Format 99 is Image2D.RGB, so any alpha in the source image is dropped.
		final Image2D image2d = new Image2D(99, wide);
		this.spriteTexture = new Texture2D(image2d);
		this.lineCoords = new int[20];
	}

	private void setupCamera() {
		// The aspect ratio matches the 176 by 97 area that the scene is clipped to, because 176 /
		// 97 ≈ 1.8144.
		this.camera.setPerspective(90.0f, 1.814433f, 1.0f, 195.0f);
		this.cameraTransform.postTranslate(0.0f, 0.0f, 48.0f);
		GameCanvas.graphics3D.setCamera(this.camera, this.cameraTransform);
		this.spriteTexture.setBlending(228);
		this.texCoordArray.set(0, GameCanvas.texCoordBytes.length >> 1, GameCanvas.texCoordBytes);
		this.vertexBuffer.setTexCoords(0, this.texCoordArray, 1f, this.texCoordValues);
		this.modelTransform.postScale(2.0f, 2.0f, 1.0f);
		this.appearance.setTexture(0, this.spriteTexture);
		final PolygonMode polygonMode;
		(polygonMode = new PolygonMode()).setTwoSidedLightingEnable(false);
		polygonMode.setPerspectiveCorrectionEnable(true);
		polygonMode.setShading(164);
		this.appearance.setPolygonMode(polygonMode);
		final CompositingMode compositing;
		(compositing = new CompositingMode()).setAlphaWriteEnable(false);
		compositing.setDepthWriteEnable(false);
		compositing.setDepthTestEnable(false);
		this.appearance.setCompositingMode(compositing);
		GameCanvas.graphics3D.setCamera(this.camera, this.cameraTransform);

		// roundFixedPoint(perspectiveScale) must not be zero, since it is the divisor here.
		this.viewOffset = 99 / roundFixedPoint(this.perspectiveScale) * 20;
		// Fills five lines, one per row from 0 to 4. For each line, the start point uses column 0
		// and the end point uses column 116. renderScene reads the points back four ints at a
		// time.
		for (int i = 0; i < 20; i += 2) {
			if ((i & 0x3) == 0x0) {
				this.layoutRow(i >> 2, 0);
				this.lineCoords[i] = this.laneX;
				this.lineCoords[i + 1] = this.laneY;
			} else {
				this.layoutRow(i >> 2, 116);
				this.lineCoords[i] = this.laneX;
				this.lineCoords[i + 1] = this.laneY;
			}
		}
	}

	private void releaseModels() {
		this.vertexData = null;
		this.texCoordValues = null;
		this.spriteTexture = null;
		this.appearance = null;
		this.modelTransform = null;
		this.camera = null;
		this.cameraTransform = null;
		this.lineCoords = null;
	}

	private void updateTiming() {
		// The scroll stops in gameState 3, and in gameState 4 once resultStep reaches 2.
		if ((GameCanvas.gameState != 4 || GameCanvas.resultStep < 2) && GameCanvas.gameState != 3) {
			// Scrolls the quad's texture by moving the t bias. The step is 7/8 of frameDelta, so a
			// frameDelta of 80 gives 70. viewOffset must be at least 1000, because the divisor
			// viewOffset / 1000 must not be zero.
			this.texCoordValues[1] = (this.texCoordValues[1] * 1000.0f
					- roundFixedPoint(toFixed((int) (GameCanvas.frameDelta - (GameCanvas.frameDelta >> 3)))
							/ (this.viewOffset / 1000)))
					/ 1000.0f;
			this.texCoordArray.set(0, GameCanvas.texCoordBytes.length >> 1, GameCanvas.texCoordBytes);
			this.vertexBuffer.setTexCoords(0, this.texCoordArray, 1f, this.texCoordValues);
		}
	}

	private void renderScene() {
		// The 3D scene is limited to the lower part of the screen, from y = 97. The full 176 by
		// 195 clip is restored at the end, and later drawing depends on that.
		GameCanvas.screenGraphics.setClip(0, 97, 176, 97);
		GameCanvas.graphics3D.bindTarget(GameCanvas.screenGraphics);
		// A shakeOffset of -20 means no horizontal shift, so the viewport is placed at x = 0.
		if (this.shakeOffset != -20) {
			GameCanvas.graphics3D.setViewport(this.shakeOffset, 97, 176, 98);
		} else {
			GameCanvas.graphics3D.setViewport(0, 97, 176, 98);
		}
		GameCanvas.graphics3D.render(this.vertexBuffer, this.stripArray, this.appearance, this.modelTransform);
		// Every bindTarget must be paired with releaseTarget before any 2D drawing. The lane lines
		// below are drawn after it so they appear over the rendered scene.
		GameCanvas.graphics3D.releaseTarget();
		GameCanvas.screenGraphics.setColor(13282944);
		for (int i = 0; i < 20; i += 4) {
			GameCanvas.screenGraphics.drawLine(this.lineCoords[i], this.lineCoords[i + 1], this.lineCoords[i + 2],
					this.lineCoords[i + 3]);
		}
		GameCanvas.screenGraphics.setColor(13153939);
		GameCanvas.screenGraphics.drawLine(54, 96, 4, 195);
		GameCanvas.screenGraphics.setColor(15259573);
		GameCanvas.screenGraphics.drawLine(55, 96, 5, 195);
		GameCanvas.screenGraphics.setColor(13153939);
		GameCanvas.screenGraphics.drawLine(56, 96, 6, 195);
		GameCanvas.screenGraphics.setColor(13153939);
		GameCanvas.screenGraphics.drawLine(119, 96, 168, 195);
		GameCanvas.screenGraphics.setColor(15259573);
		GameCanvas.screenGraphics.drawLine(120, 96, 169, 195);
		GameCanvas.screenGraphics.setColor(13153939);
		GameCanvas.screenGraphics.drawLine(121, 96, 170, 195);
		GameCanvas.screenGraphics.setClip(0, 0, 176, 195);
	}

	private void vibrate(final int n) {
		// No vibration while the player is started.
		if (isPlayerStarted()) {
			return;
		}
		// Rate limit: after vibrating for n, the next vibration is refused until 2n later, so n =
		// 100 blocks the next one for 200. Any exception is ignored and ends the call.
		if (GameCanvas.vibrationOn && this.nextVibrationTime < System.currentTimeMillis()) {
			try {
				Display.getDisplay(GloftGILG.midlet).vibrate(n);
				this.nextVibrationTime = System.currentTimeMillis() + (n << 1);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	private void enterMenu() {
		loadResourceBlocks("/d5", 0x2L);
		(this.titleSprite = new Sprite()).load(getData(1), 0);
		releaseResource();
		this.titleSprite.mapColors(0, 0, -1, -1);
		this.titleSprite.buildImages();
		Dialog.init();
	}

	private void clearMenu() {
		this.titleSprite = null;
	}

	private void updateMenu() {
		if (firstTitleFrame) {
			queueTrack(0, 2);
			firstTitleFrame = false;
		}
		if (GameCanvas.justResumed ) {
			queueTrack(0, this.resumeTrack);
		}
		++this.frameCounter;
		// Key mask 16416 leaves the menu for state 6. The screen is dropped before returning, so
		// drawMenu is not reached on that frame.
		if (isKeyDown(16416)) {
			this.resetInputState();
			GameCanvas.screenState = 6;
			setSoftKeys(0);
			this.clearMenu();
			return;
		}
		this.drawMenu();
	}

	private void drawMenu() {
		titleSprite.drawFrame(0, 88, 97, 0);
		// The prompt blinks with the frame counter, shown for 4 frames and then hidden for 4.
		if ((this.frameCounter >> 2 & 0x1) == 0x0) {
			drawText(0, getString(5), 88, 158, 3);
		}
	}

	private void enterLoading() {
		loadResourceBlocks("/d5", 0x4L);
		final byte[] data = getData(2);
		this.loadingImage = Image.createImage(data, 0, data.length);
		releaseResource();
		this.splashTime = 0;
		GameCanvas.screenGraphics.setColor(0);
	}

	private void exitLoading() {
		loadingImage = null;
	}

	private void updateLoading() {
		splashTime += frameDelta;
		// splashTime adds up frameDelta. Once the total passes 3500, the loading screen hands
		// over to state 1.
		if (splashTime > 3500) {
			GameCanvas.screenState = 1;
		}
		this.drawLoading();
	}

	private void drawLoading() {
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 176, 195);
		GameCanvas.screenGraphics.drawImage(loadingImage, 88, 97, 3);
	}

	private void showScreen(final int screenState, final int blinkPhase) {
		setSoftKeys(-1);
		this.clearScreenTexts();
		GameCanvas.screenState = screenState;
		loadStep = blinkPhase;
		if (GameCanvas.screenState == 7 && loadStep == 0) {
			// The title is one of the ten strings 399 to 408, chosen by animCounter modulo 10.
			this.titleText = getString(399 + GameCanvas.animCounter % 10);
			this.subtitleText = getString(409);
			if (GameCanvas.storyMode) {
				if (GameCanvas.currentStage == 0) {
					this.hintText = getString(267);
				} else {
					// String ids for stage names start at 268 and are offset by the stage's first
					// table field. Index 0 uses the fixed string 267.
					this.hintText = getString(GameCanvas.levelData[GameCanvas.currentStage * 6 + 0] + 268);
				}
			} else {
				this.hintText = getString(268 + this.songIndex);
			}
		}
	}

	private void clearScreenTexts() {
		this.titleText = null;
		this.subtitleText = null;
		this.hintText = null;
		// Drops the large backdrop sprite only in state 7 with a non-negative loadStep. A negative
		// loadStep, set by handleStageSelect, keeps it.
		if (GameCanvas.screenState == 7 && loadStep >= 0) {
			GameCanvas.uiSprites[4] = null;
		}
		System.gc();
	}

	private void advanceLoading() {
		// Loading can only be left once loadStep has reached 52, which is the full bar, and the
		// key has been released.
		if (GameCanvas.screenState == 7 && loadStep >= 52 && isReleased(16416)) {
			this.clearScreenTexts();
			GameCanvas.screenState = 8;
		}
	}

	private void drawProgress() {
		int n;
		if (GameCanvas.screenState == 5) {
			n = 35;
		} else {
			n = 52;
		}
		if (GameCanvas.titleShown && GameCanvas.uiSprites[4] != null && GameCanvas.uiSprites[4].images != null) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 176, 195);
			GameCanvas.uiSprites[4].drawFrame(0, 88, 97, 0);
		} else {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 176, 195);
		}
		GameCanvas.screenGraphics.setColor(255);
		// The bar is full at n, which is 35 in state 5 and 52 otherwise. For example, a loadStep of
		// 26 out of 52 fills 88 of the 176 pixels.
		GameCanvas.screenGraphics.fillRect(0, 179, loadStep * 176 / n, 4);
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.drawRect(0, 179, 175, 4);
		if (GameCanvas.uiSprites[0] != null) {
			if (this.titleText != null) {
				if (GameCanvas.screenState == 7 && loadStep >= 52) {
					// Shifts the subtitle by 0 to 3 pixels each way as animCounter changes, which
					// makes it jitter.
					drawText(0, this.subtitleText, 88 + (GameCanvas.animCounter & 0x3),
							171 + (GameCanvas.animCounter & 0x3) - 4, 3);
				} else {
					drawText(0, getString(71), 88, 147, 3);
				}
				drawText(0, this.hintText, 88, 48, 3);
				GameCanvas.uiSprites[0].wrapText(this.titleText, 176, 195);
				GameCanvas.uiSprites[0].drawWrappedString(this.titleText, null, 88, 97, 0, -1, 3);
			} else {
				drawText(0, getString(71), 88, 97, 3);
			}
		}
	}

	private void updateProgress() {
		drawProgress();
		setSoftKeys(-1);
		advanceLoading();
	}

	private void startLevel(final int dialogMode) {
		GameCanvas.dialogMode = dialogMode;
		GameCanvas.dialogCursor = 0;
		this.resetPanelSlide();
		this.savedSoftKeys = GameCanvas.softKeys;
		setSoftKeys(0);
		this.resetInputState();
		// No frame is painted when the screen state is already 6.
		if (GameCanvas.screenState != 6) {
			this.drawGame();
		}
	}

	private void handleMenuInput() {
		if (GameCanvas.wasHidden) {
			GameCanvas.dialogCursor = 0;
		}
		this.slidePanel();
		switch (GameCanvas.dialogMode) {
		case 2: {
			this.slidePanel();
			if (this.isKeyDown(3332)) {
				// The cursor only alternates between 0 and 1.
				GameCanvas.dialogCursor = (GameCanvas.dialogCursor + 1 & 0x1);
				return;
			}
			if (this.isReleased(81952)) {
				// Confirming with cursor 1 gives mode 3, and cursor 0 gives mode 4. Every path
				// that breaks out of the switch restores the state saved in startLevel.
				if (GameCanvas.dialogCursor != 0) {
					GameCanvas.dialogMode = 3;
				} else {
					GameCanvas.dialogMode = 4;
				}
				break;
			}
			return;
		}
		case 1: {
			if (!this.isReleased(16416) && !this.isKeyDown(65536)) {
				return;
			}
			GameCanvas.dialogMode = 5;
			break;
		}
		default:
			return;
		case 3:
		case 4:
		case 5:
			break;
		}
		setSoftKeys(this.savedSoftKeys);
	}

	private void drawSelector(final int n, final boolean b) {
		int n2 = 0;
		int n3;
		int n4;
		if (b) {
			n3 = 97 - (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing);
			n4 = 5 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing);
		} else {
			n3 = 151 + -frameSprite.getFrameHeight(1);
			n4 = 0;
		}
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, n3, 176, this.panelHeight + n4);
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.drawRect(0, n3, 175, this.panelHeight + n4);
		// Text is drawn only once the selector has fully opened, with panelHeight at 44, and n is not
		// -1.
		if (this.panelHeight == 44 && n != -1) {
			if (b && (GameCanvas.dialogMode == 2 || GameCanvas.dialogMode == 3 || GameCanvas.dialogMode == 4)) {
				drawCenteredText(0, formatTemplate(n), 88, n3 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) + 6, 172, 40, 0);
			} else {
				drawCenteredText(0, formatTemplate(n), 88, n3 + (this.panelHeight + n4 >> 1), 172, this.panelHeight + n4,
						0);
			}
		}
	}

	private void drawOptions(final int n) {
		if (GameCanvas.dialogMode != 3) {
			this.drawSelector(n, true);
		}
		if (this.panelHeight != 44) {
			return;
		}
		if (GameCanvas.dialogMode == 2) {
			int n2;
			int loadFontData;
			if (GameCanvas.dialogCursor == 0) {
				n2 = 107 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing << 1)
						+ (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing >> 2);
				loadFontData = loadFontData(getString(298), uiSprites[0]);
			} else {
				n2 = 107 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) * 3
						+ (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing >> 2);
				loadFontData = loadFontData(getString(297), uiSprites[0]);
			}
			// Puts one arrow on each side of the chosen option, centred around the text's measured
			// width.
			GameCanvas.uiSprites[3].drawFrame(3 + this.blinkPhase, 176 - loadFontData - uiSprites[3].getFrameWidth(3) >> 1, n2, 0);
			GameCanvas.uiSprites[3].drawFrame(5 + this.blinkPhase, 176 + loadFontData + uiSprites[3].getFrameWidth(5) >> 1, n2, 0);
			if (this.screenState == 6) {
				this.drawText(0, getString(298), 88,
						107 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing << 1)
								+ (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing >> 2),
						3);
				this.drawText(0, getString(297), 88,
						107 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) * 3
								+ (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing >> 2),
						3);
			} else {
				this.drawText(0, getString(70), 88,
						107 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing << 1)
								+ (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing >> 2),
						3);
				this.drawText(0, getString(69), 88,
						107 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) * 3
								+ (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing >> 2),
						3);
			}
		}
	}

	private void updateIntro() {
		// Key 32768 goes on with sound off, and key 81952 goes on with sound on.
		if (isKeyDown(32768)) {
			screenState = 5;
			soundOn = false;
			return;
		}
		if (isKeyDown(81952)) {
			screenState = 5;
			soundOn = true;
			return;
		}
		this.drawIntro();
	}

	private static void drawIntro() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 195);

		drawText(0, getString(6), 88, 97, 3);
		drawText(0, getString(7), 0, 192, 36);
		drawText(0, getString(8), 176, 192, 40);
	}

	private static void startGameLoading() {
		screenState = 7;
		loadStep = 0;
	}

	private void handleStageSelect() {
		if (isKeyDown(2304)) {
			++currentStage;
			// Moving past either end of the current chapter's range wraps to the other end. The
			// chapter index itself wraps over the chapterTable.length / 3 chapters, and changing
			// chapter selects that chapter's first entry.
			if (currentStage > chapterTable[chapterPage * 3 + 1]) {
				currentStage = chapterTable[chapterPage * 3 + 0];
			}
		} else if (isKeyDown(1028)) {
			--currentStage;
			if (currentStage < chapterTable[chapterPage * 3 + 0]) {
				currentStage = chapterTable[chapterPage * 3 + 1];
			}
		} else if (isKeyDown(8256)) {
			++chapterPage;
			if (chapterPage >= chapterTable.length / 3) {
				chapterPage = 0;
			}
			currentStage = chapterTable[chapterPage * 3 + 0];
		} else if (isKeyDown(4112)) {
			--chapterPage;
			if (chapterPage < 0) {
				chapterPage = chapterTable.length / 3 - 1;
			}
			currentStage = chapterTable[chapterPage * 3 + 0];
		} else if (isReleased(16416) || isKeyDown(32768)) {
			startGameLoading();
		}
		if (isKeyDown(65536)) {
			// Negates loadStep so that clearScreenState keeps the backdrop when going back to
			// state 5.
			loadStep *= -1;
			screenState = 5;
			return;
		}
		if (screenState == 9) {
			drawList();
		}
	}

	private static void drawList() {
		int n;
		// The list box is one line per entry plus half a line, centred on y = 97. With 12-pixel
		// lines and 5 entries, the text starts at 67 and the box at 55 is 66 tall. The header box
		// sits two lines above.
		int textY = (n = screenGraphics.getFont().getHeight())
				* (chapterTable[chapterPage * 3 + 1] - chapterTable[chapterPage * 3 + 0] + 1);
		int textY2 = 97 - (textY >> 1);
		textY += (n >> 1);
		final int boxHeight = textY2 - n;
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 195);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(2, boxHeight, 171, textY);
		screenGraphics.fillRect(2, boxHeight - n * 2, 171, n * 3 / 2);
		screenGraphics.setColor(16711935);
		screenGraphics.drawRect(2, boxHeight, 171, textY);
		screenGraphics.drawRect(2, boxHeight - n * 2, 171, n * 3 / 2);
		screenGraphics.setColor(16777215);
		screenGraphics.drawString(getString(chapterTable[chapterPage * 3 + 2]), 88, boxHeight - n, 33);
		for (int i = chapterTable[chapterPage * 3 + 0]; i <= chapterTable[chapterPage * 3 + 1]; ++i) {
			if (i == currentStage) {
				screenGraphics.setColor(16776960);
			} else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(getString(levelData[i * 6 + 0] + 268), 88, textY2, 33);
			textY2 += n;
		}
		uiSprites[3].drawFrame(5, uiSprites[3].getFrameWidth(3), 97, 0);
		uiSprites[3].drawFrame(3, 176 - uiSprites[3].getFrameWidth(5), 97, 0);
	}

	// Runs one step of the staged resource loading and returns the next step
	private int advanceMenuLoad(int n) {
		switch (n) {
		case 1: {
			// If uiSprites[4] already exists, adding 2 makes the return value 4, which skips
			// loading and building it again.
			if (GameCanvas.uiSprites[4] != null) {
				n += 2;
			}
			loadResourceBlocks("/d5", 0x1L);
			break;
		}
		case 2: {
			(GameCanvas.uiSprites[4] = new Sprite()).load(getData(0), 0);
			break;
		}
		case 3: {
			GameCanvas.uiSprites[4].mapColors(0, 0, -1, -1);
			GameCanvas.uiSprites[4].buildImages();
			releaseResource();
			break;
		}
		case 4: {
			loadResource("/d0");
			break;
		}
		case 5: {
			GameCanvas.uiSprites[1] = new Sprite();
			GameCanvas.uiSprites[2] = new Sprite();
			fontMap = getData(0);
			GameCanvas.uiSprites[1].load(getData(2), 0);
			Sprite.setFontMap(fontMap);
			Sprite.lastTextWidth = 88;
			GameCanvas.uiSprites[2].load(getData(3), 0);
			Sprite.setFontMap(fontMap);
			Sprite.lastTextWidth = 88;
			GameCanvas.uiSprites[2].lineSpacing = 3;
			releaseResource();
			break;
		}
		case 6: {
			loadResource("/d5");
			// Two table entries per sprite after the first three, so an itemTable[1] of length 17
			// gives 7 sprites.
			sprites = new Sprite[GameCanvas.itemTable[1].length - 3 >> 1];
			break;
		}
		case 7:
		case 8:
		case 9: {
			// Steps 7 to 9 each build one third of sprites. Integer division makes the thirds meet
			// exactly: with 7 sprites they cover 0–1, 2–3 and 4–6, so no index is skipped or built
			// twice.
			for (int i = sprites.length * (n - 7) / 3; i < sprites.length * (n - 6) / 3; ++i) {
				this.sprites[i] = new Sprite();
				this.sprites[i].load(getData(3 + i), 0);
				this.sprites[i].mapColors(0, 0, -1, -1);
				this.sprites[i].buildImages();
			}
			break;
		}
		case 10: {
			this.frameSprite = new Sprite();
			this.frameSprite.load(getData(6), 0);
			break;
		}
		case 11: {
			this.frameSprite.mapColors(0, 0, -1, -1);
			this.frameSprite.buildImages();
			releaseResource();
			break;
		}
		case 12: {
			GameCanvas.cells = new Sprite[15];
			loadResource("/d7");
			break;
		}
		case 13:
		case 14:
		case 15:
		case 16:
		case 17: {
			// Steps 13 to 17 load the 15 cells three at a time: 0–2, 3–5, and so on up to 12–14.
			for (int i = 15 * (n - 13) / 5; i < 15 * (n - 12) / 5; ++i) {
				GameCanvas.cells[i] = new Sprite();
				GameCanvas.cells[i].load(getData(0 + i), 0);
			}
			break;
		}
		case 18: {
			releaseResource();
			break;
		}
		case 19:
		case 20:
		case 21:
		case 22:
		case 23: {
			// Steps 19 to 23 cover the stage table, six ints per stage, in five batches split the
			// same way. A cell index of -1 means the stage has no cell.
			for (int i = GameCanvas.levelData.length / 6 * (n - 19) / 5; i < GameCanvas.levelData.length / 6
					* (n - 18) / 5; ++i) {
				if (GameCanvas.levelData[i * 6 + 4] != -1) {
					GameCanvas.cells[GameCanvas.levelData[i * 6 + 4]].mapColors(1, 0, -1, -1);
					GameCanvas.cells[GameCanvas.levelData[i * 6 + 4]].mapColors(0, 0, -1, -1);
					// Bit N of unlockMask picks palette 0 for cell N. When the bit is clear,
					// palette 1 is used.
					if ((GameCanvas.unlockMask & 1 << GameCanvas.levelData[i * 6 + 4]) != 0x0) {
						GameCanvas.cells[GameCanvas.levelData[i * 6 + 4]].setPalette(0);
					} else {
						GameCanvas.cells[GameCanvas.levelData[i * 6 + 4]].setPalette(1);
					}
					GameCanvas.cells[GameCanvas.levelData[i * 6 + 4]].buildImages();
				}
			}
			break;
		}
		case 24: {
			GameCanvas.uiSprites[1].mapColors(0, 0, -1, -1);
			GameCanvas.uiSprites[1].mapColors(1, 0, -1, -1);
			GameCanvas.scrollTop = 0;
			GameCanvas.transitionTimer = -1;
			GameCanvas.menuTrackDelay = -1;
			GameCanvas.blinkPhase = 0;
			GameCanvas.blinkTimer = 0;
			GameCanvas.endingOverlay = null;
			break;
		}
		case 25: {
			loadResourceBlocks("/d5", 0x80L);
			break;
		}
		case 26: {
			activeSprite = new Sprite();
			activeSprite.load(getData(7), 0);
			break;
		}
		case 27: {
			activeSprite.mapColors(0, 0, -1, -1);
			activeSprite.buildImages();
			// Starts the sprite one frame width to the left of x = 0.
			panelX = -activeSprite.getFrameWidth(0);
			releaseResource();
			panelHeight = 2;
			GameCanvas.panelTextId = -1;
			break;
		}
		case 28: {
			if (!allCleared) {
				// When allCleared is false, adding 3 makes the return value 32. No case handles
				// 32, so that step only moves on to 33, and the overlay steps 29 to 31 are
				// skipped.
				n += 3;
				break;
			}
			// Addition binds tighter than the shift, so this is 1 << (7 + storyCharacter). A
			// storyCharacter of 0 gives 0x80, and the matching entry is read in step 29 with
			// getData(7 + storyCharacter).
			loadResourceBlocks("/d1", 1 << 7 + storyCharacter);
			break;
		}
		case 29: {
			endingOverlay = new Sprite();
			endingOverlay.load(getData(7 + storyCharacter), 0);
			releaseResource();
			break;
		}
		case 30: {
			endingOverlay.mapColors(0, 0, -1, -1);
			endingOverlay.buildImages();
			endingReady = 0;
			break;
		}
		case 31: {
			endingTime = 0;
			break;
		}
		case 33: {
			if (!GameCanvas.titleShown) {
				loadSoundChunk(2);
				setCurrentTrack(2);
				break;
			}
			loadSoundChunk(levelData[GameCanvas.currentStage * 6 + 0]);
			setCurrentTrack(levelData[GameCanvas.currentStage * 6 + 0]);
			break;
		}
		case 34: {
			if (this.screenAfterLoading == -1) {
				setScreen(0);
			} else {
				setScreen(this.screenAfterLoading);
			}
			this.screenAfterLoading = -1;
			if (GameCanvas.titleShown) {
				queueTrack(0, levelData[GameCanvas.currentStage * 6 + 0]);
			}
			break;
		}
		}
		return ++n;
	}

	private void unloadMenu() {
		// Media is released and memory collected before the current playback is stopped.
		releaseMedia();
		System.gc();
		stopCurrent();
	}

	private void leaveMenu(){
		switch(menuScreen){
		case 0:
			if(itemTable[menuScreen][3+cursorOffset*2+0]==94){
				showNewBadge=false;
				saveProgress();
				System.gc();
				
				Dialog.reset();
				Dialog.show(getString(71));

				setSoftKeys(20);
				
				screenState=13;

			}
			break;
		case 9:
		case 3:
		case 2:
			if(menuScreen==9){
				storyMode=false;
			}
			else if(menuScreen==2){
				storyMode=true;
			}
			showScreen(7,0);
			return;
		default:
			break;
		}
	}

	private void updateMainMenu(){
		if(screenState!=6){
			return;
		}

		tickFrame();
	}

	private void releaseMedia(){
		// uiSprites 1 and 2 must be loaded again before the next frame is drawn, because the menu
		// text draws with uiSprites[1].
		uiSprites[1]=null;
		uiSprites[2]=null;
		
		fontMap=null;
		sprites=null;
		frameSprite=null;
		endingOverlay=null;
		
		releaseCells();
		
		clearPanel();
	}

	// enter the given screen and reset its cursor
private void setScreen(int level){

	menuScreen=level;

	cursorOffset=0;
	scrollTop=0;
	
	resetInputState();

	resetPanelSlide();

	if(itemTable[menuScreen][0]!=-1)
	{
		setSoftKeys(2);
		
		if(chapterPage==-1){
			chapterPage=0;
			currentStage=0;
		}
		
		if(menuScreen==5||menuScreen==12||menuScreen==11){
			setSoftKeys(3);
		}

		if(menuScreen==8){
			storyMode=false;
		}

		if(currentStage==-1){
			currentStage=0;
		}

			if(menuScreen==1)
			{
				cursorOffset=0;
				if(transitionTimer==-1){
					transitionTimer=0;
				}

				endingOverlay=null;
			}

			if(menuScreen==2 && unlockedChapter==0){
				if(!allUnlocked){
					cursorOffset=0;

				}
			}
			
		if(menuScreen==2){
				refreshPageFullness();
				// This picks the first stage of the chapter with no score. If every stage is
				// scored, currentStage keeps its old value.
				for(int k6=chapterTable[unlockedChapter*3+0];k6<=chapterTable[unlockedChapter*3+1];k6++){
					if(levelScores[k6]==0){
						currentStage=k6;
						break;
					}
				}
				// The offset is taken from the first stage of chapterPage. For example,
				// currentStage 12 in group 2 (first stage 10) gives offset 2.
				cursorOffset=currentStage-chapterTable[chapterPage*3+0];

				// This keeps the cursor inside a three-row window. An offset of 4 with scrollTop 0
				// moves scrollTop to 2.
				if(cursorOffset-scrollTop>=3){
					scrollTop=cursorOffset-3+1;
				}

				// Starting at 1000 makes the next update finish the transition at once.
				transitionTimer=1000;

				setSoftKeys(2);
			}
	}
	else{
		if(screenState==6){
			setSoftKeys(0);
		}
	}

	if(menuScreen == 4){
		if(!saveExists
		|| completionPercent == 0){
			showPanelText(375);
		}
		// If showPanelText(375) left panelTextId outside 375..383, one of 384..387 is chosen from
		// animCounter.
		if(panelTextId<375||panelTextId>383){
			showPanelText(384+animCounter%4);
		}
	}
	else
	if(menuScreen==11){
		initMenuHistory();
		setSoftKeys(3);
	}
	else if(menuScreen == 12){
		resetMenuCursor();
		setSoftKeys(3);
	}
	else if(menuScreen==10){
		showPanelText(-1);
	}
	else if(menuScreen!=1&&menuScreen!=3&&menuScreen!=5&&menuScreen!=0&&menuScreen!=2&&menuScreen!=8)
	{
		showPanelText(itemTable[menuScreen][1]);
	}

	else {
		if(menuScreen==2){
			showPanelText(0);
		}

		else{

		tallyDelay=0;

		showPanelText(-1);

		if(menuScreen==3){
			if(failTime!=-1){
				score = 0;
				tallyPhase = 2;
			}
			else{
				// The rank comes from the share of notesHit in scorableNotes. For example, 45 of 50
				// gives 90, which is rank 4, and 14 of 50 gives 28, which is rank 0.
				int percent = notesHit*100 / scorableNotes;
				untalliedMoney = score;
				tallyPhase = 0;
				
				if(percent >= 90){
					rank = 4;
				}
				else if(percent >= 80){
					rank = 3;
				}
				else if(percent >= 50){
					rank = 2;
				}
				else if(percent >= 30){
					rank = 1;
				}
				else{
					rank = 0;
				}
			}


		}
		}
	}

	if(menuScreen==0){

		if(Dialog.active){
			// Slot 11 is the label of the fifth entry (3+4*2). It shows as 94, which leads to
			// returnToTitle, only while a dialog is active; -1 turns it into a separator that the
			// navigation skips.
			itemTable[menuScreen][11]=94;
		}
		else{
			itemTable[menuScreen][11]=-1;
		}
		storyCharacter	=-1;
	}

}

private void updateTransition(){
	if((menuScreen==2||menuScreen==7||menuScreen==9)&&transitionTimer>-1 )
	{
		// frameDelta is added in milliseconds. Once the sum reaches 1000 the timer rests at -1,
		// and it does not count again until something sets it to 0 or higher.
		transitionTimer += frameDelta;
		if(transitionTimer>=1000)
		{

			transitionTimer = -1;
		}
	}		
}

private void handleConfirm(){
	
	if(menuScreen==8){
		difficulty=cursorOffset;
	}

	if(storyCharacter!=-1&&itemTable[menuScreen][3+cursorOffset*2+1] == 1){
		if(storyMode){
			for(int k6=chapterTable[unlockedChapter*3+0];k6<=chapterTable[unlockedChapter*3+1];k6++){
				if(levelScores[k6]==0){
					currentStage=k6;
					break;
				}
			}
			// The last chapter has no next chapter to move to, so an index left below its range is
			// clamped to its last stage.
			if(currentStage<chapterTable[unlockedChapter*3+0]&&unlockedChapter==chapterTable.length/3-1){
				currentStage=chapterTable[unlockedChapter*3+1];
			}

			if(unlockedChapter>chapterPage){
				chapterPage=unlockedChapter;
			}

			setScreen(4);
			return;
		}
	}

	setScreen(itemTable[menuScreen][3+cursorOffset*2+1]);
}

private void quitGame(){
	saveProgress();
	// screenState -1 is set last, after saving and stopping playback.
	stopCurrent();shutdownSound();screenState=-1;
}

private void returnToTitle(){
	setSoftKeys(20);
	
	stopCurrent();
	// Media is released and progress saved before System.gc, so that the dropped sprites and bytes
	// can be collected.
	releaseMedia();
	showNewBadge=false;

	saveProgress();
	System.gc();
	
	Dialog.reset();
	Dialog.show(getString(71));

	screenState=13;
}

private void handleSelect(){
	switch(menuScreen){
	case 0:
		if(itemTable[menuScreen][3+cursorOffset*2+0]==80){
			if(dialogMode!=2&&dialogMode!=1)
			{
				startLevel(2);
				return;
			}
			break;
		}
		if(itemTable[menuScreen][3+cursorOffset*2+0]==94){
			returnToTitle();
			return;
		}

		break;
	case 1:
		releaseEndingOverlay();
		if(storyMode){
			for(int k6=chapterTable[unlockedChapter*3+0];k6<=chapterTable[unlockedChapter*3+1];k6++){
				if(levelScores[k6]==0){
					currentStage=k6;
					break;
				}
			}
			if(currentStage<chapterTable[unlockedChapter*3+0]&&unlockedChapter==chapterTable.length/3-1){
				currentStage=chapterTable[unlockedChapter*3+1];
			}

			if(unlockedChapter>chapterPage){
				chapterPage=unlockedChapter;
			}

			setScreen(4);
			return;
		}
		freeCharacter=cursorOffset;
		transitionTimer=0;
		setScreen(7);
		return;
	case 2:
		if(stageListPhase!=5){
			confirmBlinks=0;
			setSoftKeys(-2);
			stageListPhase=5;
			return;
		}
		break;
	case 3:
	case 6:
		if(failTime!=-1){
			//Replay
			if(cursorOffset == 0){
				// Flipping the sign of loadStep comes just before state 5, both on replay and
				// on the type 9 choice.
				loadStep*=-1;
				screenState = 5;
				return;
			}
			setScreen(0);
			return;

		}
		if(storyMode){
			if(newUnlock){
				setScreen(6);
				// levelData holds six values per stage. Slot 4 is added to 333 here, and slot 0 is
				// queued as the track when the countdown ends.
				showPanelText(333+levelData[currentStage*6+4]);
				newUnlock=false;
				return;
			}
			
			if(allCleared){
				setScreen(13);
				
				panelHeight=44;
				panelX=0;
				setPanelText(92,true);
				
				setSoftKeys(20);
				return;
			}
			if(failTime == -1){
				pendingRow=currentStage;
				shownRating=0;
				stageListPhase=2;
				if(isGroupComplete()){
					chapterUnlocked=true;
				}
			}
			else{
				stageListPhase=1;
			}
			setScreen(2);
		}
		else{
			setScreen(0);
		}
		saveProgress();
		return;
	case 4:
		stageListPhase=1;
		setScreen(2);
		return;
	case 7:
		songIndex=cursorOffset;

		setScreen(9);
		return;
	case 9:
		freeTier=cursorOffset;

		loadStep*=-1;
		screenState=5;
		return;
	case 10:
		activateMenuItem();

		break;
	case 13:	
		saveProgress();

		clearOverlay();
		
		if(Dialog.active){
			setScreen(14);
			
			showPanelText(-1);
			return;
		}
		setScreen(0);
		return;
	case 14:
		returnToTitle();
		return;
	default:
		break;
	}
}

private static void handleHorizontalNav(){
	if(isKeyDown(2304)){
		cursorOffset++;
		// The cursor wraps at both ends of the entry count (row length minus 3, halved).
		if(cursorOffset>=(itemTable[menuScreen].length-3)/2){
			cursorOffset=0;
			scrollTop=0;
		}
		// The cursor is kept within the 9 rows that drawEntries draws from scrollTop.
		while(cursorOffset-scrollTop>8){
			scrollTop++;
		}
	}
	if(isKeyDown(1028)){
		cursorOffset--;
		if(cursorOffset<0){
			cursorOffset=(itemTable[menuScreen].length-3)/2-1;
		}
		while(cursorOffset-scrollTop>8){
			scrollTop++;
		}
		if(cursorOffset<scrollTop){
			scrollTop=cursorOffset;
		}
	}
}

private static void handleVerticalStep(){
	if(isKeyDown(8256)){
		cursorOffset++;
		if(cursorOffset>=(itemTable[menuScreen].length-3)/2){
			cursorOffset=0;
		}
		transitionTimer=0;
	}
	if(isKeyDown(4112)){
		cursorOffset--;
		if(cursorOffset<0){
			cursorOffset=(itemTable[menuScreen].length-3)/2-1;
		}
		transitionTimer=0;
	}
}

// process key input and confirm actions
private void handleInput() {

	switch(itemTable[menuScreen][2]){
	case 3:	
		updateResultScreen();
		break;
	case 7:
		updateTrackSelection();
		break;
	case 11:
		handleHistoryNav();
		break;
	case 1:
		handleVerticalStep();
		break;
	case 13:
		if(endingReady==0)return;
		break;
	case 12:
		adjustMenuCursor();
		break;
	case 10:
		moveMenuSelection();
		break;
	case 0:
		handleHorizontalNav();
		if(itemTable[menuScreen][3+cursorOffset*2+0]==-1){
			// Landing on a separator label (-1) calls handleInput again, which moves the cursor
			// again while the key still reads as down. A row with every label at -1 would recurse
			// without end.
			handleInput();
		}

		break;
	case 5:
		updateCellSelection();
		break;
	case 2:
		tickMenu();
		if(stageListPhase==5){
			return;
		}
		break;

	default:
		break;
	}

	// not confirmed, an animation is running, or a cell screen: back key or idle handling
	if((!isKeyDown(65536)&&!isReleased(16416))
			||panelTextId!=-1
			||itemTable[menuScreen][2]==5)
	{
		// Back works only while softKeys is 2 or 3 and the row has a parent. Type 1 screens
		// outside story mode go back to screen 8 instead.
		if(isKeyDown(32768)&&
					(softKeys==2||softKeys==3)){
			if(itemTable[menuScreen][0] != -1){
				if(itemTable[menuScreen][2] == 1&&!storyMode){
					setScreen(8);
					return;
				}

				setScreen(itemTable[menuScreen][0]);
				return;
			}
		}
		else{
			updatePanelPages();
		}
		return;
	}

	// On a type 3 screen the first confirm only moves untalliedMoney into totalScore and is
	// consumed. Later confirms fall through to handleAction.
	if(itemTable[menuScreen][2] == 3&&untalliedMoney!=0&&failTime==-1 && tallyPhase<=1) {
		totalScore+=untalliedMoney;
		untalliedMoney = 0;
		tallyPhase=2;
		return;
	}

	handleAction();
}

private void handleAction(){
	// A length above 4 means the row has at least one entry pair, so the cursor can index it.
	if(itemTable[menuScreen].length > 4){
		if(itemTable[menuScreen][3+cursorOffset*2+0] == 72){
			storyMode=true;
		}
		if(itemTable[menuScreen][2] == 1&&storyMode){
			
			// This entry is remembered so that handleConfirm takes the hard-mode chapter path only
			// after a choice was made here.
			storyCharacter=cursorOffset;
		}
		
		if(itemTable[menuScreen][3+cursorOffset*2+1] != -1){
			handleConfirm();
			return;
		}

	}
	handleSelect();
}

private void drawPanel(){
	uiSprites[4].drawFrame(0,88,97,0);
	frameSprite.drawFrame(0,88,0,0);
	frameSprite.drawFrame(1,0,195,0);

	if(itemTable[menuScreen][2]==2||itemTable[menuScreen][2]==5){
		drawTextWithFont(1,uiSprites[1],	formatNumber(totalScore),	156,191,40);
	}

	screenGraphics.setColor(0);
	screenGraphics.drawLine(0,195-frameSprite.getFrameHeight(1),176,195-frameSprite.getFrameHeight(1));

}

private void drawTitle(){

	String	title=null;
	if(itemTable[menuScreen][2]==4){
		title=getString(372)+" "+(chapterPage+1);
	}
	else if(itemTable[menuScreen][2]==2
			||itemTable[menuScreen][2]==7){
		if(itemTable[menuScreen][2] == 7){
			title=getString(368+difficulty);
		}
		else{
			title=getString(chapterTable[chapterPage*3+2]);
		}
	}
	else
	if(itemTable[menuScreen][2] == 1&&!storyMode){
		title=getString(75);
	}
	else{
		title=getString(itemTable[menuScreen][1]);
	}

	drawHeadingText(0,	title,	
			88,1,
			174,12,0,17);
}

private void drawEntries(){
	int	cursorCopy=scrollTop;

	for(int i=0;cursorCopy<((itemTable[menuScreen].length-3)/2)&&i<9;i++,cursorCopy++){	

		String	title=null;

		if(itemTable[menuScreen][3+cursorCopy*2+0]!=-1){

			if(itemTable[menuScreen][3+cursorCopy*2+0]==72){
				if(saveExists
				&& completionPercent!=0){
					title=getString(itemTable[menuScreen][3+cursorCopy*2+0])+" "+completionPercent+"%";
				}
				else{
					title=getString(73);		
				}
				int tempShift=uiSprites[3].getFrameWidth(11)+loadFontData(title,uiSprites[1]);
				// `176-tempShift>>1` parses as (176-tempShift)>>1 and centres the width on the
				// 176-pixel screen. A width of 100 puts the markers at x 38 and 138.
				uiSprites[3].drawFrame(11,176-tempShift>>1,
						i*12+(frameSprite.getFrameHeight(0)-2)	+(uiSprites[3].getFrameHeight(11)>>1),0);
				uiSprites[3].drawFrame(11,176-(176-tempShift>>1),
						i*12+(frameSprite.getFrameHeight(0)-2)	+(uiSprites[3].getFrameHeight(11)>>1),0);
			}
			else{
				title=getString(itemTable[menuScreen][3+cursorCopy*2+0]);
			}

			if(itemTable[menuScreen][3+cursorCopy*2+0]==94){
				drawTextWithFont(cursorCopy==	cursorOffset?1:2,uiSprites[1],	title,	
						88,
						i*12+(frameSprite.getFrameHeight(0)-2),
						17);

				if(showNewBadge){
					if(blinkPhase!=0&&cursorCopy!=cursorOffset){

						String	title2="New!";

						int k3 = 2+(176+loadFontData(title,uiSprites[1])>>1);
						int k4 = 	loadFontData(title2,uiSprites[0])+(uiSprites[0].lineSpacing);
						int k5 = i*12+(frameSprite.getFrameHeight(0)-2);

						// A badge that would pass x 174 is moved left to end near the right edge
						// and raised one 12-pixel row.
						if(k3+k4>174){
							k3-=k3+k4-176+2;
							k5-=	12;
						}

						screenGraphics.setColor(0xff0000);
						screenGraphics.fillRect(k3, k5, k4, uiSprites[0].getLineHeight()+(uiSprites[0].lineSpacing)+(uiSprites[0].lineSpacing));
						drawText(0,title2,1+k3,k5+uiSprites[0].lineSpacing-1, 20);
					}

				}

			}

			else if(cursorCopy==cursorOffset){
				drawTextWithFont(1,uiSprites[1],	title,	
						88,
						i*12+(frameSprite.getFrameHeight(0)-2),
						17);
			}

			else{
				drawTextWithFont(0,uiSprites[1],	title,	
						88,
						i*12+(frameSprite.getFrameHeight(0)-2),
						17);
			}

			// scroll arrows when the list is longer than one page
			if(	(	(itemTable[menuScreen].length-3)/2	)>9	){
				uiSprites[3]
				.drawFrame(		13			+blinkPhase,
						88
						,
						(frameSprite.getFrameHeight(0)-2) - uiSprites[3].getFrameHeight(13),
						0);
				uiSprites[3].drawFrame(15+blinkPhase,
						88
						,
						195-frameSprite.getFrameHeight(1),
						0);

			}

		}
	}
}

private void updateTimerTick(){
	if(transitionTimer!=-1 ){
		transitionTimer += frameDelta;	if(transitionTimer>=1000){
			transitionTimer = -1;
		}
		
	}
	
}

private static void releaseEndingOverlay(){
	endingOverlay=null;
	System.gc();
}

//Draw the item I chose
private void drawHighlightItem(){
	int k4=151+-frameSprite.getFrameHeight(1);
	updateTimerTick();
	
	scrollTop-=	6;

	if(scrollTop<0){
		scrollTop = 0;
	}
	
	if(	cursorOffset<sprites.length){
		sprites[	cursorOffset].drawFrame(0,	35,	74	,0);

		int temp8=35+	(sprites[	cursorOffset].getFrameWidth(0)>>1);
		drawTextWithFont(1,uiSprites[1],
				getString(itemTable[menuScreen][3+cursorOffset*2+0]),
				temp8+((176-temp8)>>1),
				74+((k4-74)>>1),
				33);

		panelHeight=44;
		drawSelector(87+cursorOffset,false);

	}

}

private void drawByType(){
	switch(itemTable[menuScreen][2]){
	case 13:
		updateEnding();
		break;
	case 0:
		drawEntries();
		break;
	case 1:
		drawHighlightItem();
		break;

	case 3:	
		drawStats();
		break;

	case 5:
		 drawCellInfo();
		break;

	case 2:
		drawMenuEntries();
		break;
	case 4:
		drawGroupTitle();
		break;
	case 6:
		drawStagePreview();
		break;

	case 10:
		drawOptionsScreen();
		break;
	case 12:
		refreshView();
		break;
	case 7:
		drawTrackList();
		break;
	case 11:
		drawStageList(true);
		break;

	case 14:		
		enterScoreScreen();
		break;
	default:
		break;
	}

}

private void drawValueLeft(){
	if(itemTable[menuScreen].length==4){
		return;
	}

	if(dialogMode!=2&&dialogMode!=1){

		String	title=null;

		if(	itemTable[menuScreen][3+cursorOffset*2+0]==72
		){
			if(saveExists 
			&& completionPercent!=0){
				title=getString(	itemTable[menuScreen][3+cursorOffset*2+0]	)+" "+completionPercent+"%";
			}
			else{
				title=getString(	73);
			}
		}
		else{
			title=getString(	itemTable[menuScreen][	3+cursorOffset*2+0]	);
		}

		int	temp=	(cursorOffset-scrollTop)*12+6
				+	(frameSprite.getFrameHeight(0)-2);

		int	temp6=				uiSprites[3].getFrameWidth(3)
		+loadFontData(title,uiSprites[1]);

		if(itemTable[menuScreen][3+cursorOffset*2+0]==	72){
			temp6+=uiSprites[3].getFrameWidth(11)+(uiSprites[3].getFrameWidth(11)>>1);
		}

		uiSprites[3].drawFrame(3+blinkPhase,
				176-(temp6)>>1,
				temp,
				0);

		uiSprites[3].drawFrame(5+blinkPhase,	176-(176-(temp6)>>1),	temp,0);

	}	

}

private void drawValueRight(){
	if(itemTable[menuScreen].length==4){
		return;
	}

	String	title=	getString(	itemTable[menuScreen][3+cursorOffset*2+0]	);

	// The label is centred vertically halfway between y 74 and the top of the footer.
	int	k4=74+((151+-frameSprite.getFrameHeight(1)-74)>>1);

	int	temp6=	uiSprites[3].getFrameWidth(3)	+	loadFontData(title,uiSprites[1]);

	int	temp8=35+	(sprites[	cursorOffset].getFrameWidth(0)>>1);
	temp8=temp8	+	(	(176-temp8)>>1	);

	uiSprites[3].	drawFrame(
			5+blinkPhase,	
			(temp8-(temp6>>1))-uiSprites[3].getFrameWidth(5),
			k4,
			0);

	uiSprites[3].	drawFrame(
			3+blinkPhase,												
			(temp8+(temp6>>1))+uiSprites[3].getFrameWidth(5),
			k4,	
			0);

}

private void drawTypeSwitch(){
	switch(itemTable[menuScreen][2]){
	case 13:
		break;
	case 14:
		break;
	case 3:	
		drawSelectorArrows();
		break;
	case 7:
		drawTrackCursor();
		break;
	case 5:
		drawCellArrows();
		break;
	case 1:
		drawValueRight();
		break;
	case 0:
		drawValueLeft();
		break;
	case 6:
		break;
	case 4:
		break;
	case 2:
		drawPageArrows();	
		break;
	default:
		break;
	}
}

private void drawMenuFrame(){

	drawPanel();

	drawTitle();

	drawByType();

	drawMessageBox();

	drawMessageSprite();

	drawTypeSwitch();

}

private void tickFrame(){
	if(softKeys==-1){
		setSoftKeys(0);
		if(menuScreen==2||menuScreen==7){
			setSoftKeys(2);
		}
	}
	if(justResumed){
		queueTrack(0,resumeTrack);
	}

	blinkTimer += frameDelta;

		if(itemTable[menuScreen][2]==2
			&&stageListPhase==2){
			// While stageListPhase is 2 on a type 2 screen the blink runs twice as fast: 250 ms
			// instead of 500.
			if(blinkTimer>=250){
				// The sum is taken before the mask, so blinkPhase alternates between 0 and 1.
				// Sprite frames are chosen as base plus blinkPhase.
				blinkPhase=blinkPhase+1&1;
				blinkTimer=0;
			}
		}
		else{
			if(blinkTimer>=500){
				blinkPhase=blinkPhase+1&1;
				blinkTimer=0;
				if(
						itemTable[menuScreen][2]==2&&stageListPhase==5)
				{
					confirmBlinks++;
				}
			}
		}

	updateTransition();

	drawMenuFrame();

	if(menuTrackDelay>0){
		menuTrackDelay-=frameDelta;
		if(menuTrackDelay<=0){
			if( (	itemTable[menuScreen][2]!=2&&itemTable[menuScreen][2]!=7 )
			){
				queueTrack(0,levelData[currentStage*6+0]);
			}
			// Setting -1 stops the block above, so the stage track is queued only once per
			// countdown.
			menuTrackDelay=-1;
		}
	}

	if(dialogMode==2||dialogMode==1)
	{
		handleMenuInput();

		if(itemTable[menuScreen][2]==0){
			drawOptions(	397	);

			// handleMenuInput or drawOptions may set dialogMode to 3. Here that shuts the game down,
			// and on type 10 it resets progress and starts level 1.
			if(dialogMode==3){

				quitGame();
				return;
			}

		}
		else if(itemTable[menuScreen][2]==10){
			if(dialogMode==2){
				drawOptions(	396);
			}
			else if(dialogMode==1){
				drawOptions(398 );
				cursorOffset=0;
			}

			if(dialogMode==3){
				
				resetProgress();
				startLevel(1);
				return;
			}
		}
		else if(itemTable[menuScreen][2]==2){
			drawOptions(373 );
			return;
		}

	}
	else{
		slidePanel();
		handleInput();
	}
}

private void initMenuHistory(){

	showPanelText(-1);
	historyPos=0;
	// The history is allocated once and kept across visits, and only the position is reset. Slot 0
	// starts at offset 0 and the unfilled slots hold -1.
	if(history==null){
		history=new int[30];
		history[0]=0;
		for(int i=1;i<30;i++){
			history[i]=-1;
		}
	}

}

private void handleHistoryNav(){
	if(isKeyDown(2304)){
		historyPos++;

		cursorOffset=history[historyPos];
		drawStageList(false);

		// The forward limit is 120 plus one page of rows for each page after the first. Past it,
		// the cursor is clamped to the last offset and the step is undone.
		if(cursorOffset>=120+(scrollRows.length-1)*((195-frameSprite.getFrameHeight(1)-uiSprites[3].getFrameHeight(15)-(frameSprite.getFrameHeight(0)-2)-3)/(uiSprites[0].getLineHeight()+uiSprites[0].lineSpacing)) ){
			cursorOffset=120+(scrollRows.length-1)*((195-frameSprite.getFrameHeight(1)-uiSprites[3].getFrameHeight(15)-(frameSprite.getFrameHeight(0)-2)-3)/(uiSprites[0].getLineHeight()+uiSprites[0].lineSpacing)) -1;
			historyPos--;
		}
		return;
	}
	if(isKeyDown(1028)){
		historyPos--;

		if(historyPos<0){
			historyPos=0;
		}

		cursorOffset=history[historyPos];
	}

}

    private void drawStageLabel(int stageIndex) {
        int i3 = frameSprite.getFrameHeight(0) - 2;
        drawText(1, getString(stageNameIds[stageIndex]), 88, i3, 17);
        int y = i3 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing);
        String str = "";
        int j = 0;
        // Joins strings scrollRows[s] through scrollRows[s+1]-1 with spaces, so scrollRows needs
        // s+2 entries.
        for (int k = scrollRows[stageIndex]; k < scrollRows[stageIndex + 1]; k++) {
            str = str + getString(k) + " ";
        }
        uiSprites[0].wrapText(str, 174, 195);
        drawWrappedText(0, str, 88, y, 176, (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) << 1, j, 17);
    }

    private void drawStageList(boolean z) {
        // Offsets 110 to 229 show list text. From 230 on, cursorOffset pages through stage labels
        // instead.
        if (cursorOffset + 110 < 230) {
            int yPos = frameSprite.getFrameHeight(0) - 2;
            int j = 0;
            int k = 0;
            int l = cursorOffset;
            // Entries are laid out until one would pass the bottom of the text area.
            for (; yPos < (frameSprite.getFrameHeight(0) - 2) + ((195 - frameSprite.getFrameHeight(1)) - uiSprites[3].getFrameHeight(15)) - (frameSprite.getFrameHeight(0) - 2) - 3 && l + 110 < 230; l++) {
                String text = formatTemplate(l + 110);
                // The first element is the number of wrapped lines.
                short[] lines = uiSprites[0].wrapText(text, 166, (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) << 1);
                if (yPos + lines[0] * (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) >= (frameSprite.getFrameHeight(0) - 2) + ((195 - frameSprite.getFrameHeight(1)) - uiSprites[3].getFrameHeight(15)) - (frameSprite.getFrameHeight(0) - 2) - 3) {
                    k = l;
                    break;
                }
                // Drawing happens only when z is true and the entry lies before the next page
                // start, so a pass with z false only measures.
                if (z && l < history[historyPos + 1]) {
                    uiSprites[0].drawWrappedString(text, lines, 88, yPos, 0, 4, 17);
                }
                yPos += (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) * lines[0];
            }
            // -1 means the next page start is not known yet; the first pass computes and stores
            // it.
            if (history[historyPos + 1] == -1) {
                String text = getString(l + 110);
                // Backs up to the nearest entry of at most one character and starts the next page
                // right after it. If that would repeat the current page start, or drop more than
                // two entries, the page breaks at k, the first entry that did not fit.
                while (text.length() > 1) {
                    l--;
                    text = getString(l + 110);
                }
                if (text.length() <= 1) {
                    l++;
                }
                history[historyPos + 1] = l;
                if (history[historyPos] == history[historyPos + 1] || k - l > 2) {
                    history[historyPos + 1] = k;
                }
            }
        } else {
            // n is the height of the text area, and n divided by the line height is the number of
            // lines per page. Each stage-label page spans that many offsets.
            int n = 195 - frameSprite.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - (frameSprite.getFrameHeight(0) - 2) - 3;
            if (z) {
                // cursorOffset+110-230 equals cursorOffset-120, so the stage index is
                // (cursorOffset-120) divided by the lines per page.
                drawStageLabel((cursorOffset + 110 - 230) / (n / (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing)));
            }
            if (history[historyPos + 1] == -1) {
                history[historyPos + 1] = history[historyPos] + (n / (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing));
            }
        }
        drawScrollArrows();
    }

    private void drawScrollArrows() {
        if (cursorOffset != 0) {
            uiSprites[3].drawFrame(13 + blinkPhase, 88, (frameSprite.getFrameHeight(0) - 2) - uiSprites[3].getFrameHeight(13), 0);
        }
        // The down arrow shows until the offset of the last stage page, which is 120 plus
        // (scrollRows.length-2) pages.
        if (cursorOffset < 120 + (scrollRows.length - 2) * ((195 - frameSprite.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - (frameSprite.getFrameHeight(0) - 2) - 3) / (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing))) {
            int i = 195 - frameSprite.getFrameHeight(1);
            int c = uiSprites[3].getFrameHeight(15);
            uiSprites[3].drawFrame(15 + blinkPhase, 88, (i - c) + 15, 0);
        }
    }

    private void resetMenuCursor() {
        helpPage = 0;
        showPanelText(-1);
    }

    private static void adjustMenuCursor() {
        if (isKeyDown(8256) || isKeyDown(64)) {
            helpPage++;
            // helpPage skips 6 in both directions. Stepping up past 12 wraps to 0, and stepping
            // below 0 wraps to 12.
            if (helpPage + 96 == 102) {
                helpPage++;
            }
            if (helpPage + 96 > 108) {
                helpPage = 0;
                return;
            }
            return;
        }
        if (isKeyDown(4112) || isKeyDown(16)) {
            helpPage--;
            if (helpPage + 96 == 102) {
                helpPage--;
            }
            if (helpPage < 0) {
                helpPage = 12;
            }
        }
    }

    private void refreshView() {
        drawHelpPage();
    }

    private void activateMenuItem() {
        if (cursorOffset == 3) {
            // Item 3 starts a level only when saveExists is set and dialogMode is neither 1 nor
            // 2.
            if (saveExists && dialogMode != 2 && dialogMode != 1) {
                startLevel(2);
                return;
            }
            return;
        }
        if (cursorOffset == 2) {
            // Flips between 0 and 1, which the menu shows as 1 or 2.
            keyLayout = (keyLayout + 1) & 1;
            return;
        }
        if (cursorOffset == 0) {
            soundOn = !soundOn;
            if (soundOn) {
                // Turning sound on sets menuTrackDelay to 1500. Turning it off stops the current sound
                // right away.
                menuTrackDelay = 1500;
                return;
            } else {
                stopCurrent();
                return;
            }
        }
        if (cursorOffset == 1) {
            vibrationOn = !vibrationOn;
            if (vibrationOn) {
                vibrate(100);
            }
        }
    }

    /**
     * cursorOffset cycles through 0 to 3, and entry 3 is reachable only when saveExists. When
     * locked, stepping down from 2 skips 3, reaches 4 and wraps to 0.
     */
    private static void moveMenuSelection() {
        if (isKeyDown(2304)) {
            cursorOffset++;
            if (!saveExists && cursorOffset == 3) {
                cursorOffset++;
            }
            if (cursorOffset >= 4) {
                cursorOffset = 0;
                return;
            }
            return;
        }
        if (isKeyDown(1028)) {
            cursorOffset--;
            if (!saveExists && cursorOffset == 3) {
                cursorOffset--;
            }
            if (cursorOffset < 0) {
                if (saveExists) {
                    cursorOffset = 3;
                    return;
                } else {
                    cursorOffset = 2;
                    return;
                }
            }
        }
    }

    /**
     * The four rows sit 12 px apart, starting 24 below the top. Row 3 is drawn only when it is
     * selected or saveExists is set.
     */
    private void drawOptionsScreen() {
        String text;
        if (soundOn) {
            text = getString(391) + " " + getString(394);
        } else {
            text = getString(391) + " " + getString(395);
        }
        if (cursorOffset == 0) {
            drawTextWithFont(1, uiSprites[1], text, 88, (frameSprite.getFrameHeight(0) - 2) + 24, 17);
            drawSelectedText(text, (frameSprite.getFrameHeight(0) - 2) + 24);
        } else {
            drawTextWithFont(0, uiSprites[1], text, 88, (frameSprite.getFrameHeight(0) - 2) + 24, 17);
        }
        String text2;
        if (vibrationOn) {
            text2 = getString(392) + " " + getString(394);
        } else {
            text2 = getString(392) + " " + getString(395);
        }
        if (cursorOffset == 1) {
            drawTextWithFont(1, uiSprites[1], text2, 88, 12 + (frameSprite.getFrameHeight(0) - 2) + 24, 17);
            drawSelectedText(text2, 12 + (frameSprite.getFrameHeight(0) - 2) + 24);
        } else {
            drawTextWithFont(0, uiSprites[1], text2, 88, 12 + (frameSprite.getFrameHeight(0) - 2) + 24, 17);
        }
        String text3 = getString(390) + " " + (keyLayout + 1);
        if (cursorOffset == 2) {
            drawTextWithFont(1, uiSprites[1], text3, 88, 24 + (frameSprite.getFrameHeight(0) - 2) + 24, 17);
            drawSelectedText(text3, 24 + (frameSprite.getFrameHeight(0) - 2) + 24);
        } else {
            drawTextWithFont(0, uiSprites[1], text3, 88, 24 + (frameSprite.getFrameHeight(0) - 2) + 24, 17);
        }
        String text4 = getString(393);
        if (cursorOffset == 3) {
            drawTextWithFont(1, uiSprites[1], text4, 88, 36 + (frameSprite.getFrameHeight(0) - 2) + 24, 17);
            drawSelectedText(text4, 36 + (frameSprite.getFrameHeight(0) - 2) + 24);
        } else if (saveExists) {
            drawTextWithFont(0, uiSprites[1], text4, 88, 36 + (frameSprite.getFrameHeight(0) - 2) + 24, 17);
        }
    }

    private void drawSelectedText(String text, int y) {
        if (dialogMode != 2 && dialogMode != 1) {
            loadFontData(text, uiSprites[1]);
        }
    }

    private void updateResultScreen() {
        updateMoneyTally();
        if (isKeyDown(8256) || isKeyDown(4112)) {
            // There are only two choices, 0 and 1, and either key toggles between them.
            cursorOffset = (cursorOffset + 1) & 1;
        }
    }

    private void updateMoneyTally() {
        switch (tallyPhase) {
        case 0:
            tallyDelay += frameDelta;
            // The count-up starts only after 1200 of accumulated frameDelta.
            if (tallyDelay >= 1200) {
                tallyPhase = 1;
            }
            break;
        case 1:
            // Moves untalliedMoney into totalScore a chunk at a time, led by its top digit.
            if (untalliedMoney > 0) {
                tallyDelay = 0;
                int i1 = 1000000;
                // Each call moves one chunk from untalliedMoney to totalScore. The chunk is a
                // quarter of the largest power of ten not above untalliedMoney, or 1 once it is
                // below 10.
                // Example: 350 finds 100 and moves 25, leaving 325; 7 moves 1. The chunk never
                // exceeds untalliedMoney, so it ends at exactly 0, and only then does tallyPhase
                // become 2.
                while (i1 > 0) {
                    if (untalliedMoney / i1 >= 1) {
                        if (i1 != 1) {
                            i1 >>= 2;
                        }
                        totalScore += i1;
                        untalliedMoney -= i1;
                        if (untalliedMoney == 0) {
                            tallyPhase = 2;
                            return;
                        }
                        return;
                    }
                    i1 /= 10;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Rows appear in stages as tallyPhase rises. Below 1, only the top rows show; 1 adds the rows
     * at +48 and +60; 2 adds the final row or the two choices. failTime -1 shows 100% and the
     * count rows. Otherwise the percentage is failTime relative to the track length.
     */
    private void drawStats() {
        drawTextWithFont(0, uiSprites[1], getString(300), 11, frameSprite.getFrameHeight(0) - 2, 0);
        if (failTime == -1) {
            drawTextWithFont(1, uiSprites[1], "100%", 165, frameSprite.getFrameHeight(0) - 2, 24);
        } else if (storyMode) {
            drawTextWithFont(1, uiSprites[1], failTime * 100 / levelData[(currentStage * 6) + 2] + "%", 165, frameSprite.getFrameHeight(0) - 2, 24);
        } else {
            // The multiplication is done in long. Example: failTime 97500 against 195000 shows
            // 50%.
            drawTextWithFont(1, uiSprites[1], failTime * 100 / songLengths[songIndex] + "%", 165, frameSprite.getFrameHeight(0) - 2, 24);
        }
        if (failTime == -1) {
            drawTextWithFont(0, uiSprites[1], getString(301), 11, (frameSprite.getFrameHeight(0) - 2) + 12, 0);
            drawTextWithFont(1, uiSprites[1], notesHit + "/" + scorableNotes, 165, (frameSprite.getFrameHeight(0) - 2) + 12, 24);
        }
        if (failTime == -1) {
            drawTextWithFont(0, uiSprites[1], getString(302), 11, (frameSprite.getFrameHeight(0) - 2) + 24, 0);
            drawTextWithFont(1, uiSprites[1], onTimeHits + "/" + notesHit, 165, (frameSprite.getFrameHeight(0) - 2) + 24, 24);
        }
        drawTextWithFont(0, uiSprites[1], getString(303), 11, (frameSprite.getFrameHeight(0) - 2) + 36, 0);
        // scorableNotes must be nonzero, or the division throws ArithmeticException.
        drawTextWithFont(1, uiSprites[1], onTimeHits * 100 / scorableNotes + "%", 165, (frameSprite.getFrameHeight(0) - 2) + 36, 24);
        if (tallyPhase < 1) {
            return;
        }
        if (failTime == -1) {
            drawTextWithFont(0, uiSprites[1], getString(304), 11, (frameSprite.getFrameHeight(0) - 2) + 48, 0);
            drawTextWithFont(1, uiSprites[1], formatNumber(score), 165, (frameSprite.getFrameHeight(0) - 2) + 48, 24);
        }
        if (failTime == -1) {
            drawTextWithFont(0, uiSprites[1], getString(374), 11, (frameSprite.getFrameHeight(0) - 2) + 60, 0);
            drawTextWithFont(1, uiSprites[1], formatNumber(totalScore), 165, (frameSprite.getFrameHeight(0) - 2) + 60, 24);
        }
        if (tallyPhase < 2) {
            return;
        }
        if (failTime != -1) {
            drawTextWithFont(0, uiSprites[1], getString(306), 88, (frameSprite.getFrameHeight(0) - 2) + 72, 17);
            if (cursorOffset == 0) {
                drawTextWithFont(1, uiSprites[1], getString(297), 44, (frameSprite.getFrameHeight(0) - 2) + 96, 3);
                drawTextWithFont(0, uiSprites[1], getString(298), 132, (frameSprite.getFrameHeight(0) - 2) + 96, 3);
                return;
            } else {
                drawTextWithFont(0, uiSprites[1], getString(297), 44, (frameSprite.getFrameHeight(0) - 2) + 96, 3);
                drawTextWithFont(1, uiSprites[1], getString(298), 132, (frameSprite.getFrameHeight(0) - 2) + 96, 3);
                return;
            }
        }
        if (untalliedMoney == 0) {
            drawTextWithFont(0, uiSprites[1], getString(305), 11, (frameSprite.getFrameHeight(0) - 2) + 84, 0);
            drawTextWithFont(1, uiSprites[1], getString(307 + rank), 165, (frameSprite.getFrameHeight(0) - 2) + 84, 24);
        }
    }

    private void drawSelectorArrows() {
        if (failTime == -1) {
            return;
        }
        int y = 84 + (frameSprite.getFrameHeight(0) - 2);

        int x = 0;
        if (cursorOffset == 0) {
            x = 44;
        } else {
            x = 132;
        }
        // This puts y 96 below the top, the same row as the two choices drawn in drawStats. The
        // arrows sit two arrow widths to the left and right of the selected choice's centre.
        y += 12;
        uiSprites[3].drawFrame(3 + blinkPhase, x - (uiSprites[3].getFrameWidth(3) << 1), y, 0);
        uiSprites[3].drawFrame(5 + blinkPhase, x + (uiSprites[3].getFrameWidth(5) << 1), y, 0);
        return;
    }

    private void loadStage() {
        loadResource("/d4");
        int best;
        int j;
        if (storyMode) {
            best = currentStage + 8;
            j = levelData[(currentStage * 6) + 0];
        } else {
            // Outside story mode there are 8 songs per difficulty, so song 3 at difficulty 1 reads
            // entry 38+3+8 = 49. Story mode reads currentStage+8 and takes the sprite-spec entry
            // from column 0 of its levelData row.
            best = 38 + songIndex + (difficulty * 8);
            j = songIndex;
        }
        rawTriples = decodeIntArray(best, true);
        // The data is read as triples. If the length is not divisible by 3, the leftover values
        // are dropped.
        noteCount = rawTriples.length / 3;
        noteStarts = new int[noteCount];
        noteTypes = new int[noteCount];
        noteLengths = new int[noteCount];
        for (int k2 = 0; k2 < noteCount; k2++) {
            noteStarts[k2] = rawTriples[k2 * 3];
            noteTypes[k2] = rawTriples[(k2 * 3) + 1];
            noteLengths[k2] = rawTriples[(k2 * 3) + 2];
        }
        rawTriples = null;
        trackEvents = decodeIntArray(j, true);
        // The release comes after both decodes, since both read from the "/d4" load.
        releaseResource();
    }

    private void clearStageArrays() {
        noteStarts = null;
        noteTypes = null;
        noteLengths = null;
        trackEvents = null;
    }

    /**
     * Each call performs one loading step and returns the next step number. Steps 1, 37, 47 and 48
     * do nothing. Step 52 returns 52 again, so once the loader reaches it, it stays there.
     */
    private int advanceGameLoad(int i) {
        int k;
        switch (i) {
            case 0:
                releaseAllTracks();
                break;
            case 2:
                loadStage();
                break;
            case 3:
                // getData in steps 4 to 6 must come after this load and before the release in step
                // 6.
                loadResource("/d1");
                break;
            case 4:
                uiSprites[5] = new Sprite();
                uiSprites[5].load(getData(0), 0);
                break;
            case 5:
                uiSprites[7] = new Sprite();
                uiSprites[7].load(getData(2), 0);
                uiSprites[8] = new Sprite();
                uiSprites[8].load(getData(3), 0);
                break;
            case 6:
                uiSprites[6] = new Sprite();
                uiSprites[6].load(getData(4), 0);
                releaseResource();
                break;
            case 7:
                // Step 8 reads its entries from this load and then releases it.
                loadResource("/d0");
                break;
            case 8:
                uiSprites[1] = new Sprite();
                uiSprites[2] = new Sprite();
                fontMap = getData(0);
                uiSprites[1].load(getData(2), 0);
                // The palette is applied right after each load and before the next one.
                Sprite.setFontMap(fontMap);
                uiSprites[2].load(getData(3), 0);
                Sprite.setFontMap(fontMap);
                uiSprites[2].lineSpacing = 3;
                releaseResource();
                break;
            case 9:
                for (k = 0; k < uiSprites[2].imageCount; k++) {
                    uiSprites[2].mapColors(k, 0, -1, -1);
                }
                uiSprites[2].buildImages();
                // Unlike uiSprites[2], the last image of uiSprites[1] is not mapped.
                for (k = 0; k < uiSprites[1].imageCount - 1; k++) {
                    uiSprites[1].mapColors(k, 0, -1, -1);
                }
                uiSprites[1].buildImages();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // The images of uiSprites[5] are handled in 7 steps.
                for (k = uiSprites[5].imageCount * (i - 10) / 7; k < uiSprites[5].imageCount * ((i - 10) + 1) / 7; k++) {
                    // The second-to-last image gets a single one-index mapping, and the last image
                    // is left unmapped.
                    if (k == uiSprites[5].imageCount - 2) {
                        uiSprites[5].mapColors(k, 11, 11, -1);
                    } else if (k != uiSprites[5].imageCount - 1) {
                        uiSprites[5].mapColors(k, 0, 19, -1);
                        uiSprites[5].mapColors(k, 20, 20, -1);
                        uiSprites[5].mapColors(k, 22, 21, -1);
                        uiSprites[5].mapColors(k, 23, 25, -1);
                        uiSprites[5].mapColors(k, 26, -1, -1);
                    }
                }
                break;
            case 17:
                uiSprites[5].buildImages();
                break;
            case 18:
            case 19:
            case 20:
                // The images of uiSprites[6] are handled in 3 steps.
                for (k = uiSprites[6].imageCount * (i - 18) / 3; k < uiSprites[6].imageCount * ((i - 18) + 1) / 3; k++) {
                    if (k < 5) {
                        if (k != 2) {
                            if (k < 2) {
                                uiSprites[6].mapColors(k, k * 6, ((k + 1) * 6) - 1, -1);
                                uiSprites[6].mapColors(k, 13 + (k * 12), (13 + ((k + 1) * 12)) - 1, -1);
                            } else {
                                // Images 3 and 4 reuse the index ranges of images 1 and 0, since
                                // 5-k-1 gives 1 and 0.
                                uiSprites[6].mapColors(k, (5 - k - 1) * 6, ((5 - k - 1 + 1) * 6) - 1, -1);
                                uiSprites[6].mapColors(k, 13 + ((5 - k - 1) * 12), (13 + ((5 - k - 1 + 1) * 12)) - 1, -1);
                            }
                        } else {
                            // Image 2 maps only the single indices 12 and 37.
                            uiSprites[6].mapColors(k, 12, 12, -1);
                            uiSprites[6].mapColors(k, (12 * k) + 13, (12 * k) + 13, -1);
                        }
                    } else {
                        // Every image from 5 on maps the range 0 to 12.
                        uiSprites[6].mapColors(k, 0, 12, -1);
                    }
                }
                break;
            case 21:
                uiSprites[6].buildImages();
                for (k = 0; k < 4; k++) {
                    uiSprites[7].mapColors(0, k, k, -1);
                }
                break;
            case 22:
                for (k = 0; k < uiSprites[7].imageCount; k++) {
                    for (int k2 = 4; k2 < 8; k2++) {
                        uiSprites[7].mapColors(k, k2, k2, -1);
                    }
                }
                uiSprites[7].buildImages();
                break;
            case 23:
                uiSprites[8].mapColors(0, 0, -1, -1);
                uiSprites[8].buildImages();
                this.laneAnims = new int[4];
                break;
            case 24:
                loadResource("/d2");
                break;
            case 25:
                {
                    barSprites = new Sprite[2];
                    for (int idx = 0; idx < barSprites.length; idx++) {
                        barSprites[idx] = new Sprite();
                        barSprites[idx].load(getData(1 + idx), 0);
                        barSprites[idx].mapColors(0, 0, -1, -1);
                        barSprites[idx].buildImages();
                    }
                    releaseResource();
                    Object breakPoint = null;
                    break;
                }
            case 26:
                // Steps 27 to 36 read from this load; the release happens in step 38.
                loadResource("/d1");
                break;
            case 27:
                uiSprites[12] = new Sprite();
                // In story mode the background entry is 7 plus storyCharacter, otherwise 7 plus
                // freeCharacter.
                uiSprites[12].load(getData(7 + (storyMode ? storyCharacter : freeCharacter)), 0);
                break;
            case 28:
                uiSprites[12].mapColors(0, 0, -1, -1);
                uiSprites[12].buildImages();
                break;
            case 29:
                uiSprites[10] = new Sprite();
                uiSprites[10].load(getData(5), 0);
                break;
            case 30:
                uiSprites[10].mapColors(0, 0, -1, -1);
                uiSprites[10].buildImages();
                break;
            case 31:
                uiSprites[11] = new Sprite();
                uiSprites[11].load(getData(6), 0);
                break;
            case 32:
                uiSprites[11].mapColors(0, 0, -1, -1);
                uiSprites[11].buildImages();
                break;
            case 33:
                uiSprites[14] = new Sprite();
                uiSprites[14].load(getData(11), 0);
                break;
            case 34:
                uiSprites[14].mapColors(0, 0, -1, -1);
                uiSprites[14].buildImages();
                break;
            case 35:
                uiSprites[13] = new Sprite();
                uiSprites[13].load(getData(10), 0);
                break;
            case 36:
                uiSprites[13].mapColors(0, 0, -1, -1);
                uiSprites[13].buildImages();
                break;
            case 38:
                releaseResource();
                if (sceneType == 0) {
                    // Gradients are created only when sceneType is 0.
                    createGradients();
                    break;
                }
                break;
            case 39:
                loadResource("/d6");
                break;
            case 40:
                {
                    // Stage data comes in pairs: stage j reads entries 2j and 2j+1, so stage 1
                    // reads 2 and 3. sceneryRecords needs at least two slots.
                    int j = storyMode ? levelData[(currentStage * 6) + 3] : freeTier;
                    int i2 = j * 2;
                    k = 0;
                    while (k < 2) {
                        sceneryRecords[k] = getData(i2 + k);
                        k++;
                    }
                    releaseResource();
                    break;
                }
            case 41:
                loadResource("/d3");
                break;
            case 42:
            case 43:
            case 44:
                {
                    int k2 = 0;
                    int l2 = 0;
                    int i3 = storyMode ? levelData[(currentStage * 6) + 3] : freeTier;
                    // pairTable holds each stage's first entry, and the last stage runs up to
                    // entry 19. i3 must be 0 or 1, or the lookup throws
                    // ArrayIndexOutOfBoundsException.
                    int j2 = pairTable[i3];
                    int k3 = i3 < pairTable.length - 1 ? pairTable[i3 + 1] : 20;
                    // Entries are split into thirds over steps 42 to 44 and stored from
                    // uiSprites[16] upward. Stage 1 loads entries 9–11, 12–15 and 16–19 into
                    // uiSprites[16] through uiSprites[26].
                    k = j2 + ((k3 - j2) * (i - 42)) / 3;
                    while (k < j2 + ((k3 - j2) * ((i - 42) + 1)) / 3) {
                        int k4 = (16 + k) - j2;
                        uiSprites[k4] = new Sprite();
                        uiSprites[k4].load(getData(k), 0);
                        uiSprites[k4].mapColors(0, 0, -1, -1);
                        uiSprites[k4].buildImages();
                        k++;
                    }
                    break;
                }
            case 45:
                releaseResource();
                break;
            case 46:
                initModels();
                break;
            case 49:
                if (storyMode) {
                    loadSoundChunk(levelData[(currentStage * 6) + 0]);
                    setCurrentTrack(levelData[(currentStage * 6) + 0]);
                } else {
                    loadSoundChunk(songIndex);
                    setCurrentTrack(songIndex);
                }
                break;
            case 50:
                initGame();
                break;
            case 51:
                System.currentTimeMillis();
                break;
            case 52:
                // Stays at this step.
                i--;
                break;
            default:
                break;
        }
        i++;
        return i;
    }

    private void clearScreenState() {
        uiSprites[1] = null;
        uiSprites[5] = null;
        uiSprites[7] = null;
        uiSprites[8] = null;
        uiSprites[6] = null;
        uiSprites[1] = null;
        uiSprites[2] = null;
        barSprites = null;
        releaseImages();
        resetGameState();
        // The player is stopped and closed only if it was started. stopCurrent runs either way.
        if (isPlayerStarted()) {
            stopPlayer();
            closePlayer();
        }
        stopCurrent();
        songStarted = false;
        this.hintText = null;
    }

    private void drawGame() {
        screenGraphics.setClip(0, 0, 176, 195);
        drawFrame();
        // Only renderTrack is drawn between applyQuake and undoQuake. Everything drawn after
        // undoQuake is unaffected.
        applyQuake();
        updateAnimation();
        renderTrack();
        undoQuake();
        drawEffects();
        drawScrollingTiles();
        drawFeverBar();
        drawTimeGauge();
        drawPopup();
        updateHint();
        // && binds tighter than ||, so this reads as (resultStep 6 and gameState 4) or gameState 5.
        if (resultStep == 6 && gameState == 4 || gameState == 5) {
            drawScreenTop();
        }
        drawHeader();
    }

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
            screenGraphics.translate(shakeOffset, 0);
        }
    }

    private void undoQuake() {
        if (shakeOffset != -20) {
            screenGraphics.translate(-shakeOffset, 0);
        }
    }

    private void enterResult() {
        gameState = 4;
        beatIndex = -1;
        startMusic();
        // Volume is saved before the result steps fade it to 0, so finishResult can restore it.
        savedVolume = currentVolume;
        // A failed stage gets end stamp 8 here; a clear gets stamp 7 later, in step 2.
        if (failTime != -1L) {
            sceneMood = 8;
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
     * zeroes the timer; updateHitEffects moves it on to 4 once the hit effect is over.
     */
    private void updateResult() {
        if (gameState == 5) {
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
                updateTrack();
                resultTimer += frameDelta;
                if (resultTimer <= 5000 && !isReleased(16416)) {
                    break;
                }
                resultStep = 2;
                return;
            case 2:
                clearNoteGrid();
                messageId = -1;
                if (failTime == -1L) {
                    sceneMood = 7;
                }
                resultStep = 3;
                return;
            case 3:
                resultTimer = 0;
                return;
            case 4:
                if (isPlayerStarted() && currentVolume > 0) {
                    stopCurrent();
                }
                resultTimer += frameDelta;
                // A cleared stage waits 5000 ms and a failed one 2500 ms. A silent track or key
                // bits 16416 end the wait at once.
                if (failTime == -1L && resultTimer >= 5000 || failTime != -1L && resultTimer >= 2500 || currentVolume == 0 || isReleased(16416)) {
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
                resultTimer += frameDelta;
                if (resultTimer <= 1250 && !isReleased(16416)) {
                    break;
                }
                resultStep = 6;
                messageId = -1;
                resultTimer = 0;
                return;
            case 6:
                advanceScroll();
                break;
            default:
                break;
        }
    }

    // Runs the lane hit animations during the results; once the hit effect is over, step 3 moves on
    // to 4.
    private void updateHitEffects() {
        updateLaneAnims();
        if (resultStep == 3 && hitEffectTimer <= 0) {
            resultStep = 4;
        }
    }

    private void finishResult() {
        tutorialSeen = 1;
        // The result cannot finish while music plays. The music is stopped instead, and since
        // gameState stays 5 this runs again on a later frame.
        if (!isPlayerStarted()) {
            setVolume(savedVolume);
            if (failTime == -1L) {
                if (storyMode) {
                    // first clear of a stage unlocks the item it names
                    if (levelScores[currentStage] == 0 && levelData[currentStage * 6 + 4] != -1 && ((unlockMask & 1 << levelData[currentStage * 6 + 4]) != 0 ? 1 : 0) == 0) {
                        unlockMask |= 1 << levelData[currentStage * 6 + 4];
                        newUnlock = true;
                    }
                    if (levelScores[currentStage] == 0) {
                        int clearedStages = 0;
                        // The count is taken before this clear is recorded. A total one less than
                        // the stage count therefore means this stage was the last one still
                        // uncleared.
                        for (int stage = 0; stage < levelData.length / 6; stage++) {
                            if (levelScores[stage] > 0) {
                                clearedStages++;
                            }
                        }
                        if (clearedStages == levelData.length / 6 - 1) {
                            allCleared = true;
                        }
                    }
                    // Best clear rate in percent; 45 of 60 scorable notes gives 75. scorableNotes
                    // must be nonzero here.
                    if (levelScores[currentStage] < notesHit * 100 / scorableNotes) {
                        levelScores[currentStage] = notesHit * 100 / scorableNotes;
                    }
                    if (levelScores[currentStage + levelData.length / 6] < score) {
                        levelScores[currentStage + levelData.length / 6] = score;
                    }
                } else if (levelScores[(levelData.length / 6 << 1) + difficulty * 8 + songIndex] < score) {
                    levelScores[(levelData.length / 6 << 1) + difficulty * 8 + songIndex] = score;
                }
            }
            screenAfterLoading = 3;
            showScreen(7, -loadStep);
            return;
        }
        stopPlayer();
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
                if (tutorialStages[index] == currentStage) {
                    if (tutorialSeen == 0) {
                        tutorialPage = -1;
                        showTutorial = 1;
                    }
                    tutorialIndex = index;
                    tutorialSeen = 1;
                    saveProgress();
                    return;
                }
            }
        }
        if (tutorialSeen == 0) {
            showTutorial = 1;
            tutorialPage = -1;
            tutorialIndex = 0;
            tutorialSeen = 1;
            saveProgress();
        }
    }

    /**
     * Pages advance every 3500 ms; after page 3 the intro moves on to the countdown.
     */
    private void updateTutorial() {
        introTimer += frameDelta;
        if (introTimer >= 3500) {
            tutorialPage++;
            introTimer = 0;
            if (tutorialPage >= 4) {
                introState = 2;
            }
        }
    }

    private void drawTutorial() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 48, 176, 44);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 48, 175, 44);
        if (tutorialPage >= 4 && gameState == 1) {
            return;
        }
        drawCenteredText(0, getString(50 + tutorialPage), 88, 70, 172, 40, 0);
        if (gameState == 1) {
            drawText(0, getString(55), 88, 92 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing), 3);
        }
    }

    /**
     * Lanes -2 to 2 are centred on x 88. When the stage has no type 3 or 4 notes, the outer lanes
     * are greyed out with the second-to-last palette.
     */
    private void drawLaneButtons() {
        for (int lane = -2; lane <= 2; lane++) {
            laneX = 88 + lane * uiSprites[5].getFrameWidth(14);
            if (usesOuterLanes == 0 && (lane == -2 || lane == 2)) {
                uiSprites[5].setPalette(uiSprites[5].imageCount - 2);
                uiSprites[5].drawFrame(23, laneX, hitLineY, 0);
            } else {
                uiSprites[5].setPalette(lane + 2);
                uiSprites[5].drawFrame(23, laneX, hitLineY, 0);
                if (blinkPhase == 0) {
                    // An even keyLayout adds 5 to the label text id. Lane -2 reads text 61 with
                    // layout 0 and text 56 with layout 1.
                    drawTextWithFont(1, uiSprites[1], getString(56 + lane + 2 + 5 * (keyLayout + 1 & 1)), laneX, hitLineY - 5, 3);
                }
            }
        }
    }

    private void drawLaneLabel(int lane) {
        if (gameState == 3) {
            return;
        }
        // lane here is 0 to 4. The label shows while the lane is pressed or row 102 holds a cell
        // for it.
        if (laneSecondary[lane] != 0 || (gridCells[102] >> 12 - (lane << 1) & 3) != 0) {
            drawTextWithFont(1, uiSprites[1], getString(56 + lane + 5 * (keyLayout + 1 & 1)), 88 + (lane - 2) * uiSprites[5].getFrameWidth(14), hitLineY - 5, 3);
        }
    }

    private void updateLeadIn() {
        switch (introState) {
            case 1:
                updateTutorial();
                drawGame();
                drawTutorial();
                drawLaneButtons();
                if (!isKeyDown(32768) && !isReleased(16416)) {
                    break;
                }
                introState = 2;
                return;
            case 2:
                countdownStep = 0;
                countdownDirection = 1;
                introTimer = 0;
                introState = 3;
                uiSprites[1].lineSpacing = 0;
                drawGame();
                return;
            case 3:
                drawGame();
                // The countdown starts once the strip has risen to its rest and the curtains are
                // open.
                if (curtainOffset <= 0 && gradientY <= -(backgroundImage.getHeight() - uiSprites[8].getFrameHeight(0))) {
                    introState = 4;
                }
                return;
            // Every 100 ms the step climbs to 5, then counts back down; reaching -1 stops it.
            case 4:
                introTimer += frameDelta;
                if (countdownStep != -1 && introTimer >= 100) {
                    countdownStep += countdownDirection;
                    if (countdownStep == 5) {
                        countdownDirection = -1;
                    }
                    introTimer = 0;
                }
                updateTrack();
                updateLanes();
                drawGame();
                drawLeadInText();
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
                    laneX = 88 + lane * uiSprites[5].getFrameWidth(14);
                    uiSprites[5].setPalette(lane + 2);
                    uiSprites[5].drawFrame(14, 88 + lane * uiSprites[5].getFrameWidth(14), hitLineY, 0);
                } else if (countdownDirection == -1) {
                    laneX = 88 + lane * uiSprites[5].getFrameWidth(14);
                    if (usesOuterLanes == 0 && (lane == -2 || lane == 2)) {
                        uiSprites[5].setPalette(uiSprites[5].imageCount - 2);
                    } else {
                        uiSprites[5].setPalette(lane + 2);
                    }
                    uiSprites[5].drawFrame(23, laneX, hitLineY, 0);
                }
            }
        }
    }

    private void resumeGame() {
        resetInputState();
        for (int lane = 0; lane < 5; lane++) {
            hitStates[lane] = 0;
        }
        // Resuming into the intro restarts the lead-in instead of restoring music. The result
        // phases, 4 and 5, do not reload music.
        if (resumePhase != 1) {
            if (soundOn) {
                if (savedVolume > 0) {
                    setVolume(savedVolume);
                }
                if (resumePhase < 4) {
                    if (storyMode) {
                        queueTrack(0, levelData[currentStage * 6 + 0]);
                    } else {
                        queueTrack(0, songIndex);
                    }
                    Thread.yield();
                }
            }
        } else {
            elapsedTime = -1500L;
        }
        setSoftKeys(4);
        gameState = resumePhase;
    }

    private void updateFrame() {
        if (screenState != 8) {
            return;
        }
        if (softKeys == -1) {
            setSoftKeys(4);
        }
        // After the app was hidden or interrupted, the music is reloaded and play pauses, unless
        // it is already paused.
        if (wasHidden || justResumed) {
            System.gc();
            drawGame();
            if (storyMode) {
                loadSoundChunk(levelData[currentStage * 6 + 0]);
                setCurrentTrack(levelData[currentStage * 6 + 0]);
            } else {
                loadSoundChunk(songIndex);
                setCurrentTrack(songIndex);
            }
            if (gameState != 3) {
                pauseGame();
            }
        }
        blinkTimer += frameDelta;
        if (blinkTimer >= 500) {
            // Toggles between 0 and 1 every 500 ms.
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
        }
        if (overlayState == 0) {
            switch (gameState) {
                case 1:
                    updateLeadIn();
                    break;
                case 2:
                    updateTrack();
                    updateLanes();
                    updateLaneAnims();
                    updateFever();
                    quakeScreen();
                    drawGame();
                    break;
                case 3:
                    // In each confirm menu, a result of 2 shows its dialog, 3 carries out the
                    // action and 4 returns to the main pause menu.
                    switch (pauseMenu) {
                        case 1:
                            drawPanelBackground();
                            adjustMenuCursor();
                            drawHelpPage();
                            if (isKeyDown(32768)) {
                                System.gc();
                                setSoftKeys(2);
                                drawGame();
                                drawPanelBackground();
                                pauseMenu = 0;
                            }
                            break;
                        case 2:
                            handleMenuInput();
                            drawPauseMenu();
                            if (dialogMode == 2) {
                                drawOptions(68);
                                break;
                            }
                            if (dialogMode == 3) {
                                saveProgress();
                                showScreen(7, -loadStep);
                                // Story mode goes to screen 2 with stageListPhase set; free play goes
                                // to screen 7.
                                if (storyMode) {
                                    screenAfterLoading = 2;
                                    stageListPhase = 1;
                                    return;
                                }
                                screenAfterLoading = 7;
                                return;
                            }
                            if (dialogMode == 4) {
                                pauseMenu = 0;
                                drawGame();
                                drawPauseMenu();
                            }
                            break;
                        case 3:
                            handleMenuInput();
                            drawPauseMenu();
                            if (dialogMode == 2) {
                                drawOptions(66);
                                break;
                            }
                            if (dialogMode == 3) {
                                quitGame();
                                return;
                            }
                            if (dialogMode == 4) {
                                pauseMenu = 0;
                                drawGame();
                                drawPauseMenu();
                            }
                            break;
                        case 4:
                            handleMenuInput();
                            drawPauseMenu();
                            if (dialogMode == 2) {
                                drawOptions(67);
                                break;
                            }
                            if (dialogMode == 3) {
                                // restart the stage from the beginning
                                if (storyMode) {
                                    loadSoundChunk(levelData[currentStage * 6 + 0]);
                                    setCurrentTrack(levelData[currentStage * 6 + 0]);
                                } else {
                                    loadSoundChunk(songIndex);
                                    setCurrentTrack(songIndex);
                                }
                                resetInputState();
                                resetStage();
                                stopCurrent();
                                seekMusic(0L);
                                musicRequest = 1;
                                muteRemaining = 0;
                                setVolume(100);
                                setSoftKeys(4);
                                return;
                            }
                            if (dialogMode == 4) {
                                pauseMenu = 0;
                                drawGame();
                                drawPauseMenu();
                            }
                            break;
                        case 5:
                            updatePauseOptions();
                            drawPauseOptions();
                            break;
                        default:
                            updatePauseMenu();
                            drawPauseMenu();
                            break;
                    }
                    break;
                case 4:
                case 5:
                    updateResult();
                    updateLanes();
                    quakeScreen();
                    drawGame();
                    drawBigMessage();
                    if (showTutorial == 1 && resultStep > 1 && resultStep < 6) {
                        drawTutorial();
                    }
                    break;
                default:
                    break;
            }
        }
        // Key bit 65536 pauses from any phase except pause itself.
        if (isKeyDown(65536) && gameState != 3) {
            pauseGame();
        }
    }

    /**
     * resumePhase and savedVolume must be taken before phase changes and the music stops, because
     * resumeGame restores both.
     */
    private void pauseGame() {
        pauseCursor = 0;
        panelHeight = 0;
        resumePhase = gameState;
        gameState = 3;
        setSoftKeys(2);
        resetInputState();
        pauseMenu = 0;
        savedVolume = currentVolume;
        stopPlayer();
    }

    private void initPerspective() {
        perspectiveScale = toFixed(99) / 111;
    }

    /**
     * Width grows one pixel per pixel of laneY, starting at 62.
     */
    private void computeRowWidth() {
        laneWidth = 62 + laneY;
    }

    /**
     * lane arrives as 0 to 4 and is shifted to -2..2 around x 88. Width is taken from laneY before
     * the 96-pixel offset is added, so the order of the last steps matters.
     */
    private void layoutRow(int lane, int row) {
        laneY = roundFixedPoint(row * (perspectiveScale - (102 - row + 1)));
        computeRowWidth();
        lane -= 2;
        laneX = lane * (laneWidth / 5) + 88;
        // noteSize runs from about 0 at the narrowest width, 62, up to 13 at width 159, and is
        // capped at 13.
        noteSize = 13 - roundFixedPoint(toFixed((159 - laneWidth) * 13) / 97);
        noteSize = noteSize > 13 ? 13 : noteSize;
        laneY += 96;
    }

    private void initGame() {
        gridCells = new short[116];
        pendingNotes = new int[10];
        hitStates = new byte[5];
        laneResult = new byte[5];
        laneHitFlags = new byte[5];
        laneSecondary = new byte[5];
        laneTertiary = new byte[5];
        laneAnims = new int[10];
        loadResource("/d2");
        paramSet = 0;
        byte[] data;
        gameParams = new int[(data = getData(3 + paramSet)).length / 2];
        // parameters are stored as little-endian 16-bit values
        for (int index = 0; index < data.length / 2; index++) {
            gameParams[index] = (short) (data[2 * index] & 0xff | (data[2 * index + 1] & 0xff) << 8);
        }
        // Slot 0 is overwritten after loading, so the stored value is never used. It sets the hold
        // search window in getHoldLength.
        gameParams[0] = 180;
        releaseResource();
        // Milliseconds per beat from the tempo in stage slot 5; a tempo of 120 gives 500.
        beatPeriod = 60000 / levelData[currentStage * 6 + 5];
        initPerspective();
        showTutorial = 0;
        resetStage();
        // hitLineY is static and computed only once, from row 101, then kept for later stages.
        if (hitLineY == -1) {
            laneY = roundFixedPoint(101 * (perspectiveScale - 2));
            laneY += 96;
            hitLineY = laneY;
        }
        setupStageView();
    }

    private void resetStage() {
        panelHeight = 0;
        newUnlock = false;
        comboActive = false;
        feverActive = false;
        songStarted = false;
        trackAudible = true;
        lastBeatTime = 0;
        nextVibrationTime = 0L;
        vibrationEnd = 0L;
        shakeOffset = -20;
        nudgedLane = -10;
        animPhase = 0;
        notesHit = 0;
        onTimeHits = 0;
        perfectCount = 0;
        greatCount = 0;
        missTally = 0;
        outerLaneHits = 0;
        maxCombo = 0;
        combo = 0;
        gaugeStage = 1;
        feverMultiplier = 1;
        score = 0;
        feverGauge = 0;
        hitEffectTimer = 0;
        hitEffectLane = -1;
        comboStreak = 0;
        popupTimer = 0;
        hintTimer = 0;
        captionId = 0;
        gameState = 1;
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
        elapsedTime = -1500L;
        noteCursor = 0;
        eventCursor = 0;
        nextSceneTime = 0L;
        // the judge window narrows as the tempo rises
        if (levelData[currentStage * 6 + 5] <= 100) {
            judgeWindow = 125;
        } else if (levelData[currentStage * 6 + 5] <= 129 || levelData[currentStage * 6 + 5] > 300) {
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
        beatIndex = -1;
        startMusic();
        seekMusic(0L);
        // gameParams[5] must not be 4.
        lifeBarStep = roundFixedPoint(toFixed(1) / (gameParams[5] - 4) * (uiSprites[8].getFrameWidth(0) - 8));
        clearNoteGrid();
        resetLaneAnims();
        missStreak = 0;
        scoreMultiplier = 1;
        beatChanged = false;
        sceneMood = 6;
        clearLaneFlags();
    }

    private void clearNoteGrid() {
        for (int row = 115; row >= 0; row--) {
            gridCells[row] = 0;
        }
    }

    private void resetLife() {
        lifeGauge = gameParams[1];
        lifeFraction = 0;
        lowLifeBlink = 0;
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
            lowLifeBlink = 0;
            lifeGauge++;
            if (lifeGauge >= gameParams[5]) {
                lifeGauge = gameParams[5];
            }
            updateGaugeStage();
            return;
        }
        if (-lifeFraction >= gameParams[4]) {
            lifeFraction = 0;
            lowLifeBlink = 0;
            lifeGauge--;
            updateGaugeStage();
            if (lifeGauge < 0) {
                lifeGauge = 0;
                // failTime is set once, to the song time of the first drop below 0; -1 means not
                // failed. Message 43 is set even if enterResult throws.
                if (failTime == -1L) {
                    failTime = elapsedTime;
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
    private void changeEnergy(int amount) {
        if (feverActive) {
            return;
        }
        if (allUnlocked && amount < 0) {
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
            feverTimer -= frameDelta;
            feverGauge = roundFixedPoint(toFixed(6000) / 10000 * feverTimer);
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
    private void resetGameState() {
        clearStageArrays();
        laneAnims = null;
        gridCells = null;
        laneTertiary = null;
        laneHitFlags = null;
        laneSecondary = null;
        pendingNotes = null;
        hitStates = null;
        laneResult = null;
        gameParams = null;
    }

    /**
     * Changes only while music plays and the song has started. Going silent mutes for 500 ms; if
     * muteFor throws, the flag stays unchanged.
     */
    private static void setMusicOn(boolean audible) {
        if (isPlayerStarted() && trackAudible != audible && songStarted) {
            try {
                if (!audible) {
                    muteFor(0, 500);
                }
                trackAudible = audible;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * vibrationEnd only moves once the previous window has passed. nudgedLane is one-based;
     * resetStage uses -10 for none.
     */
    private void onMiss(int lane) {
        hitStates[lane] = 0;
        muteFor(0, 500);
        if (vibrationEnd < System.currentTimeMillis()) {
            vibrationEnd = System.currentTimeMillis() + 500L;
        }
        vibrate(500);
        quake();
        nudgedLane = lane + 1;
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
            laneValue = gridCells[row] >> 12 - (lane << 1) & 3;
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
                if (laneAnims[index + 1] >= uiSprites[5].getAnimationLength(laneAnims[index])) {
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
        if (getHoldLength(lane) <= 0 && (gridCells[102] >> 12 - (lane << 1) & 3) != 2) {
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
        if (gameState == 2) {
            messageId = 45;
            hintTimer = 15;
        }
        setMusicOn(true);
        hitStates[lane] = 3;
        startLaneAnim(lane);
        GameCanvas target;
        int base;
        int points;
        int divisor;
        if (storyMode) {
            target = this;
            base = target.score;
            points = 18 * scoreMultiplier * feverMultiplier;
            divisor = levelData[currentStage * 6 + 1];
        } else {
            target = this;
            base = target.score;
            points = 18 * scoreMultiplier * feverMultiplier;
            divisor = difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1;
        }
        target.score = base + points / divisor;
        changeEnergy(18);
        perfectCount++;
        recordHit(lane);
        laneResult[lane] = 5;
    }

    /**
     * Same as onPerfect with 15 points and 15 fever, and judge value 2.
     */
    private void onGreat(int lane) {
        if (gameState == 2) {
            messageId = 45;
            hintTimer = 15;
        }
        setMusicOn(true);
        hitStates[lane] = 2;
        startLaneAnim(lane);
        GameCanvas target;
        int base;
        int points;
        int divisor;
        if (storyMode) {
            target = this;
            base = target.score;
            points = 15 * scoreMultiplier * feverMultiplier;
            divisor = levelData[currentStage * 6 + 1];
        } else {
            target = this;
            base = target.score;
            points = 15 * scoreMultiplier * feverMultiplier;
            divisor = difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1;
        }
        target.score = base + points / divisor;
        changeEnergy(15);
        greatCount++;
        recordHit(lane);
        laneResult[lane] = 5;
    }

	private void registerGoodHit(int lane) {
		if (gameState == 2) {
			messageId = 44;
			hintTimer = 15;
		}
		setMusicOn(true);
		hitStates[lane] = 1;
		startLaneAnim(lane);
		if (storyMode)
			score += 20 * scoreMultiplier * feverMultiplier / levelData[currentStage * 6 + 1];
		else
			score += 20 * scoreMultiplier * feverMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		changeEnergy(20);
		onTimeHits++;
		recordHit(lane);
		// Marks the lane hit so resolveMisses does not count it and processLaneHit skips it.
		laneResult[lane] = 5;
	}

	private void recordHit(int lane) {
		notesHit++;
		// Hits on the outer lanes also raise outerLaneHits.
		if (lane == 0 || lane == 4) {
			outerLaneHits++;
		}
		registerHit(true, lane);
		// maxCombo keeps the highest combo reached.
		if (maxCombo < combo)
			maxCombo = combo;
	}

	private void processLaneHit(int lane) {
		// Result 5 marks a lane already hit in this window, so holding or repeating the key cannot
		// score it twice.
		if (isKeyDown(keyMasks[keyLayout][lane]) && laneResult[lane] != 5) {
			if (laneHitFlags[lane] == 1) {
				registerGoodHit(lane);
			} else if (laneHitFlags[lane] == 3) {
				onPerfect(lane);
			} else if (laneHitFlags[lane] == 2) {
				onGreat(lane);
			} else if (gameState == 2) {
				onMiss(lane);
				combo = 0;
				updateLife(false);
				missPending = false;
			}
		}
		// Key mask 257 with a full bar at 6000 starts the boost, only during play.
		if (isKeyDown(257) && feverGauge == 6000 && gameState == 2) {
			feverActive = true;
			feverMultiplier = 4;
			feverTimer = 10000;
			showPopup(38);
			hitEffectTimer = 40;
		}
	}

	private void advanceBeat() {
		long currentTimeMillis = System.currentTimeMillis();
		if (nextSceneTime <= currentTimeMillis) {
			beatIndex += 2;
			if (beatIndex >= beatTimings.length)
				beatIndex = 0;
			// The duration is scaled by judgeWindow as a percent, so 5000 at judgeWindow 100 gives
			// 5000 ms.
			nextSceneTime = currentTimeMillis + beatTimings[beatIndex + 1] * judgeWindow / 100;
			startMusic();
		}
	}

	private void updateHold(int lane) {
		if (isHeld(keyMasks[keyLayout][lane])) {
			if (hitStates[lane] > 0) {
				// A hold keeps paying only while the hit-line cell is occupied or the lane is
				// still in its window; otherwise it ends.
				if (((gridCells[102] >> (12 - (lane << 1))) & 3) == 0 && laneHitFlags[lane] == 0) {
					hitStates[lane] = 0;
					return;
				}
				if (storyMode)
					score += 10 * scoreMultiplier * feverMultiplier / levelData[currentStage * 6 + 1];
				else
					score += 10 * scoreMultiplier * feverMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
				changeEnergy(10);
			} else
				hitStates[lane] = 0;
		}
	}

	private void releaseLane(int lane) {
		if (isReleased(keyMasks[keyLayout][lane])) {
			// Releasing exactly on a hold tail at the hit line pays a bonus.
			if (((gridCells[102] >> (12 - (lane << 1))) & 3) == 3) {
				if (storyMode)
					score += 10 * scoreMultiplier * feverMultiplier / levelData[currentStage * 6 + 1];
				else
					score += 10 * scoreMultiplier * feverMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
			}
			hitStates[lane] = 0;
		}
	}

	private void updateLanes() {
		for (int lane = 0; lane < 5; lane++) {
			// The outer lanes are skipped entirely when usesOuterLanes is 0.
			if ((lane == 0 || lane == 4) && usesOuterLanes == 0)
				continue;
			updateHold(lane);

			processLaneHit(lane);

			releaseLane(lane);
		}
	}

	private void setTrackCell(int slot, int cell, int value) {
		if (noteTypes[slot] == 0) {
			// Each note type owns one two-bit field: types 3, 0, 1, 2 and 4 map to lanes 0 to 4 at
			// shift 12 - 2 * lane, bits 2-3 hold beat markers and type 6 uses bits 0-1. Cell value
			// 1 is a note head, 2 a hold body and 3 a hold tail.
			gridCells[cell] = (short) ((gridCells[cell] & 0xf3ff) | ((value & 0x3) << 10));
		} else if (noteTypes[slot] == 1) {
			gridCells[cell] = (short) ((gridCells[cell] & 0xfcff) | ((value & 0x3) << 8));
		} else if (noteTypes[slot] == 2) {
			gridCells[cell] = (short) ((gridCells[cell] & 0xff3f) | ((value & 0x3) << 6));
		} else if (noteTypes[slot] == 3) {
			gridCells[cell] = (short) ((gridCells[cell] & 0xcfff) | ((value & 0x3) << 12));
		} else if (noteTypes[slot] == 4) {
			gridCells[cell] = (short) ((gridCells[cell] & 0xffcf) | ((value & 0x3) << 4));
		} else if (noteTypes[slot] == 6) {
			gridCells[cell] = (short) ((gridCells[cell] & 0xfffc) | (value & 0x3));
		}
	}

	private void checkSongEnd() {
		elapsedTime += frameDelta;
		int limit;
		if (storyMode) {
			limit = levelData[currentStage * 6 + 2];
		} else {
			limit = songLengths[songIndex];
		}
		// Skipping gameState 4 keeps enterResult from running again after the song has finished.
		if (elapsedTime > limit && gameState != 4) {
			messageId = 47;
			enterResult();
		}
	}

	private void updateBeatTime() {
		beatTime = 0;
		beatChanged = false;
		// Finds the largest multiple of beatPeriod not above elapsedTime, so beatPeriod 500 at
		// 1320 ms gives 1000. A negative elapsedTime gives -beatPeriod, and beatPeriod must be
		// positive or this never ends.
		while (beatTime <= elapsedTime) {
			beatTime += beatPeriod;
		}
		beatTime -= beatPeriod;
		if (lastBeatTime != beatTime) {
			lastBeatTime = beatTime;
			beatChanged = true;
		}
	}

	private void updateTrack() {
		advanceBeat();
		checkSongEnd();
		// A negative elapsedTime gives a lead-in; the song starts on the first frame at or past
		// zero and the clock is reset to 0.
		if (!songStarted && elapsedTime >= 0L) {
			gameState = 2;
			if (storyMode) {
				queueTrack(0, levelData[currentStage * 6 + 0]);
			} else {
				queueTrack(0, songIndex);
			}
			songStarted = true;
			elapsedTime = 0L;
		}
		long rowTime = elapsedTime - 280L;
		for (int note = noteCursor; note < noteCount && rowTime > noteStarts[note] + noteLengths[note]; note++) {
			noteCursor++;
		}
		for (int event = eventCursor; event < trackEvents.length / 3; event++) {
			if (rowTime > trackEvents[event * 3] + trackEvents[event * 3 + 2]) {
				eventCursor++;
			}
			// An event fires once, in the frame whose span (rowTime - frameDelta, rowTime] holds
			// its time. Type 5 markers are only drawn, never fired.
			if (trackEvents[event * 3 + 1] != 5 && trackEvents[event * 3] > rowTime - frameDelta && trackEvents[event * 3] <= rowTime) {
				if (trackEvents[event * 3 + 1] != 6 && trackEvents[event * 3 + 1] != 3) {
					if (gameState != 4) {
						sceneMood = trackEvents[event * 3 + 1];
					}
				} else if (trackEvents[event * 3 + 1] != 6) {
					if (gameState != 4) {
					}
				} else {
					sceneMood = 6;
					beatIndex = -1;
					startMusic();
				}
			}
			// The scan stops at the first event still in the future, so trackEvents must be
			// ordered by time.
			if (rowTime < trackEvents[event * 3]) {
				break;
			}
		}
		long lookAhead = elapsedTime + 2040L;
		clearLaneFlags();
		// Rows are rebuilt from 115 down to 0 with rowTime starting 280 ms behind elapsedTime and
		// growing 20 ms per row, so row 102 sits at elapsedTime - 20 and row 0 at elapsedTime +
		// 2020, just inside the 2040 ms look-ahead.
		for (int row = 115; row >= 0; row--) {
			gridCells[row] = 0;
			for (int event = eventCursor; event < trackEvents.length / 3 && lookAhead > trackEvents[event * 3]; event++) {
				if (trackEvents[event * 3] > rowTime - 10L && trackEvents[event * 3] <= rowTime + 10L && trackEvents[event * 3 + 1] == 5) {
					// The first event marks its row with value 3 instead of 1, and only value 1
					// rows get the extra line past the track edge in renderTrack.
					if (event != 0) {
						gridCells[row] = (short) ((gridCells[row] & 0xfff3) | 4);
					} else {
						gridCells[row] = (short) ((gridCells[row] & 0xfff3) | 0xc);
					}
				}
			}
			for (int note = noteCursor; note < noteCount && lookAhead > noteStarts[note]; note++) {
				if (noteLengths[note] > 75) {
					if (noteStarts[note] < rowTime && noteStarts[note] + noteLengths[note] > rowTime) {
						setTrackCell(note, row, 2);
					}
					if (noteStarts[note] + noteLengths[note] > rowTime - 10L && noteStarts[note] + noteLengths[note] <= rowTime + 10L) {
						setTrackCell(note, row, 3);
					}
				}
				if (noteStarts[note] > rowTime - 10L && noteStarts[note] <= rowTime + 10L) {
					setTrackCell(note, row, 1);
				}
				// the hit line row decides which lanes may be hit now
				if (row == 102) {
					// elapsedTime is shifted back by 70 ms only while the hit windows are tested
					// and is restored afterwards; both steps must stay paired or the song clock
					// drifts on every note.
					elapsedTime -= 70L;
					// Windows are built from w = gameParams[0] + 30. For w = 120 a note is on time
					// within 60 ms either way, late from 60 to 160 ms past, and early from 60 to
					// 80 ms ahead.
					int hitWindow = gameParams[0] + 30;
					if (noteStarts[note] > elapsedTime - (hitWindow >> 1) && noteStarts[note] < elapsedTime + (hitWindow >> 1)) {
						setLaneByteAndFlag(note, 1, laneHitFlags, true);
						setLaneByte(note, 1, laneSecondary);
					} else if (noteStarts[note] <= elapsedTime - (hitWindow >> 1) && noteStarts[note] >= elapsedTime - hitWindow - hitWindow / 3) {
						setLaneByteAndFlag(note, 3, laneHitFlags, true);
						setLaneByte(note, 1, laneSecondary);
					} else if (noteStarts[note] > elapsedTime + (hitWindow >> 1) && noteStarts[note] <= elapsedTime + (hitWindow << 1) / 3) {
						setLaneByteAndFlag(note, 2, laneHitFlags, true);
					}
					if (noteStarts[note] > elapsedTime - (gameParams[0] + 30) && noteStarts[note] <= elapsedTime + (gameParams[0] + 30)) {
						setLaneByte(note, 1, laneSecondary);
					}
					if (noteLengths[note] > 75) {
						if (noteStarts[note] + noteLengths[note] >= elapsedTime - ((gameParams[0] + 30) >> 1)
								&& noteStarts[note] + noteLengths[note] <= elapsedTime + ((gameParams[0] + 30) >> 1)) {
							setLaneByteAndFlag(note, 1, laneTertiary, false);
						}
					} else if (noteStarts[note] + noteLengths[note] > elapsedTime - ((gameParams[0] + 30) >> 1)
							&& noteStarts[note] + noteLengths[note] <= elapsedTime + ((gameParams[0] + 30) >> 1)) {
						setLaneByteAndFlag(note, 1, laneTertiary, false);
					}
					elapsedTime += 70L;
				}
			}
			rowTime += 20L;
		}
		updateBeatTime();
		updateNotes();
	}

	// Moves the track's animation phase and the low-life blink on by one frame.
	private void updateNotes() {
		animPhase = (animPhase + 1) & 3;
		if (lifeGauge <= 3) {
			lowLifeBlink++;
			// The counter only runs while lifeGauge is at most 3 and wraps after 2 * (lifeGauge
			// + 1).
			if (lowLifeBlink > ((lifeGauge + 1) << 1))
				lowLifeBlink = 0;
		}
	}

	private void clearLaneFlags() {
		for (int lane = 0; lane < 5; lane++) {
			laneHitFlags[lane] = 0;
			laneSecondary[lane] = 0;
			laneTertiary[lane] = 0;
		}
	}

	private void setLaneByte(int slot, int value, byte[] target) {
		if (noteTypes[slot] == 3 || noteTypes[slot] == 4 || noteTypes[slot] == 5 || noteTypes[slot] == 6) {
			if (noteTypes[slot] == 3) {
				target[0] = (byte) value;
			} else if (noteTypes[slot] == 4) {
				target[noteTypes[slot]] = (byte) value;
			}
		} else {
			target[noteTypes[slot] + 1] = (byte) value;
		}
	}

	/**
	 * Type 3 maps to lane 0, type 4 to lane 4 and other types to lane type + 1. Type 5 is ignored.
	 * Type 6 only arms missPending on entry and pays 2000 energy when its end window is reached
	 * while still armed.
	 */
	private void setLaneByteAndFlag(int slot, int value, byte[] target, boolean flag) {
		if (noteTypes[slot] == 3 || noteTypes[slot] == 4 || noteTypes[slot] == 5 || noteTypes[slot] == 6) {
			if (noteTypes[slot] == 4 || noteTypes[slot] == 5 || noteTypes[slot] == 6) {
				if (noteTypes[slot] == 5 || noteTypes[slot] == 6) {
					if (noteTypes[slot] == 6) {
						if (flag) {
							missPending = true;
						} else {
							if (missPending) {
								missPending = false;
								changeEnergy(2000);
							}
						}
					}
				} else {
					target[noteTypes[slot]] = (byte) value;
					if (flag && value != 0 && laneResult[noteTypes[slot]] != 5) {
						laneResult[noteTypes[slot]] = 4;
					}
				}
			} else {
				target[0] = (byte) value;
				if (flag && value != 0 && laneResult[0] != 5) {
					laneResult[0] = 4;
				}
			}
		} else {
			target[noteTypes[slot] + 1] = (byte) value;
			if (flag && value != 0 && laneResult[noteTypes[slot] + 1] != 5) {
				laneResult[noteTypes[slot] + 1] = 4;
			}
		}
	}

	private void resolveMisses() {
		for (int lane = 0; lane < 5; lane++) {
			if (laneHitFlags[lane] == 0) {
				if (laneAnims[lane << 1] == 1 && ((gridCells[102] >> (12 - (lane << 1))) & 3) == 0)
					laneAnims[lane << 1] = -1;
				// A lane that entered the window (result 4) and was never hit (result 5) counts as
				// a miss when its window closes, but only while failTime is -1.
				if (laneResult[lane] == 4 && failTime == -1L) {
					if (gameState == 2) {
						messageId = 46;
						hintTimer = 30;
					}
					registerHit(false, -1);
					setMusicOn(false);
					missTally++;
					missPending = false;
					hitStates[lane] = 0;
				}
				laneResult[lane] = 0;
			}
		}
	}

	private void registerHit(boolean hit, int stage) {
		if (allUnlocked && !hit) {
			return;
		}
		updateLife(hit);
		if (hit) {
			if (comboActive) {
				comboStreak++;
			}
			combo++;
			// Every eighth hit in a row pays a bonus: 40 energy at combo 8, 60 at 16, and so on.
			if (combo - ((combo / 8) * 8) == 0) {
				score += (gaugeStage * 20 << 1);
				changeEnergy(20 * ((combo / 8) + 1));
				hitEffectTimer = 40;
				hitEffectLane = stage;
			}
		} else {
			combo = 0;
		}
	}

	private void drawNotes(boolean flush) {
		resolveMisses();
		for (int slot = 0; slot < 10; slot += 2) {
			// pendingNotes holds a start row and an end row per lane at index lane * 2, with -1
			// for none; a flush draws holds without a start down to y 195.
			if ((pendingNotes[slot] != -1 || flush) && pendingNotes[slot + 1] != -1) {
				int layer = slot >> 1;
				int frame = slot >> 1;
				// Row r maps to screen y = roundFixedPoint(r * (perspectiveScale - (103 - r))) + 96, the
				// same projection renderTrack uses.
				laneY = roundFixedPoint(pendingNotes[slot + 1] * (perspectiveScale - (102 - pendingNotes[slot + 1] + 1)));
				laneY += 96;
				int laneY0 = laneY;
				int laneY1;
				if (flush && pendingNotes[slot] == -1) {
					laneY1 = 195;
				} else {
					laneY = roundFixedPoint(pendingNotes[slot] * (perspectiveScale - (102 - pendingNotes[slot] + 1)));
					laneY += 96;
					laneY1 = laneY;
				}
				if (pendingNotes[slot] >= 102 || pendingNotes[slot] == -1) {
					if (hitStates[slot >> 1] > 0) {
						layer = 5 + slot + (animPhase > 1 ? 0 : 1);
						laneY1 = 195;
						// A value of 2 (music off) is never replaced by 1 within one pass.
						musicRequest = musicRequest != 2 ? 1 : 2;
					} else if (((gridCells[102] >> (12 - ((slot >> 1) << 1))) & 0x3) != 0 && laneTertiary[slot >> 1] == 0) {
						if (laneResult[slot >> 1] == 5 || laneHitFlags[slot >> 1] != 0) {
							continue;
						}
						frame = uiSprites[6].imageCount - 1;
						musicRequest = 2;
						missPending = false;
						laneAnims[slot] = -1;
					} else {
						laneY1 = hitLineY;
					}
				}
				if (laneY1 - laneY0 > 0) {
					int maskRange;
					// The first draw uses the last frame with a clip pulled up by 3 % of the end
					// row, at least 2 px, before the real frame is drawn over it.
					if ((maskRange = pendingNotes[slot + 1] * 3 / 100) < 2)
						maskRange = 2;
					screenGraphics.setClip(0, laneY0 - maskRange, 176, laneY1 - laneY0);
					uiSprites[6].setPalette(uiSprites[6].imageCount - 1);
					uiSprites[6].drawFrame(layer, 88, 96, 0);
					screenGraphics.setClip(0, laneY0, 176, laneY1 - laneY0);
					uiSprites[6].setPalette(frame);
					uiSprites[6].drawFrame(layer, 88, 96, 0);
				}
				pendingNotes[slot] = -1;
				pendingNotes[slot + 1] = -1;
			}
		}
	}

	private void renderTrack() {
		musicRequest = 0;
		int jumpStart = -1;
		for (int i2 = 115; i2 >= 0; i2--) {
			if ((gridCells[i2] >> 2 & 3) == 1 || (gridCells[i2] >> 2 & 3) == 3) {
				screenGraphics.setColor(0xFFFFFF);
				laneY = roundFixedPoint(i2 * (perspectiveScale - (102 - i2 + 1)));
				computeRowWidth();
				laneY += 96;
				screenGraphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
				screenGraphics.drawLine(88 - (laneWidth >> 1), laneY, 88 + (laneWidth >> 1), laneY);
				if (jumpStart != -1) {
					screenGraphics.setColor(0x8F8F8F);
					if (jumpStart + (jumpStart - i2) >= 116 && (gridCells[jumpStart] >> 2 & 3) == 1) {
						laneY = roundFixedPoint((jumpStart + ((jumpStart - i2) >> 1)) * (perspectiveScale - (102 - (jumpStart + ((jumpStart - i2) >> 1)) + 1)));
						computeRowWidth();
						laneY += 96;
						screenGraphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
					}
					laneY = roundFixedPoint((jumpStart - ((jumpStart - i2) >> 1)) * (perspectiveScale - (102 - (jumpStart - ((jumpStart - i2) >> 1)) + 1)));
					computeRowWidth();
					laneY += 96;
					screenGraphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
					if (i2 - (jumpStart - i2) < 0) {
						laneY = roundFixedPoint((i2 - ((jumpStart - i2) >> 1)) * (perspectiveScale - (102 - (i2 - ((jumpStart - i2) >> 1)) + 1)));
						computeRowWidth();
						laneY += 96;
						if (laneY >= 96)
							screenGraphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
					}
				}
				jumpStart = i2;
			}
		}
		for (int i3 = 0; i3 < 5 << 1; i3++) {
			pendingNotes[i3] = -1;
		}
		int i4 = 0;
		while (i4 < 5) {
			// Holds already crossing the top row start their body at row 0.
			if (((gridCells[0] >> (12 - (i4 << 1))) & 0x3) == 2) {
				pendingNotes[(i4 << 1) + 1] = 0;
			}
			i4++;
		}
		for (int i5 = 0; i5 < 116; i5++) {
			for (int i6 = 0; i6 < 5; i6++) {
				laneValue = (gridCells[i5] >> (12 - (i6 << 1))) & 0x3;
				if (laneValue == 1) {
					if (i5 <= 0 || ((gridCells[i5 - 1] >> (12 - (i6 << 1))) & 0x3) != 0) {
						pendingNotes[i6 << 1] = i5;
						if (pendingNotes[(i6 << 1) + 1] == -1) {
							pendingNotes[(i6 << 1) + 1] = 0;
						}
					}
					drawNotes(false);
				}
				if (laneValue == 3) {
					pendingNotes[(i6 << 1) + 1] = i5;
					drawNotes(false);
				}
			}
		}
		drawNotes(true);
		if (musicRequest == 1) {
			setMusicOn(true);
		} else if (musicRequest == 2) {
			setMusicOn(false);
		}

		screenGraphics.setClip(0, 0, 176, 195);
		if (gameState != 1) {
			for (int i27 = -2; i27 <= 2; i27++) {
				laneX = 88 + i27 * uiSprites[5].getFrameWidth(14);
				// A pressed button is nudged up 5 px for one frame and down 5 px the next. The
				// value -10 then matches no button, since i27 + 3 only runs from 1 to 5.
				if (nudgedLane == i27 + 3) {
					laneX -= 5;
					nudgedLane = -nudgedLane;
				} else if (nudgedLane == -(i27 + 3)) {
					laneX += 5;
					nudgedLane = -10;
				}
				if (usesOuterLanes == 0 && (i27 == -2 || i27 == 2)) {
					uiSprites[5].setPalette(uiSprites[5].imageCount - 2);
				} else {
					uiSprites[5].setPalette(i27 + 2);
				}

				uiSprites[5].drawFrame(3 + 20, laneX, hitLineY, 0);

				if (gameState != 4 && gameState != 3 && isHeld(keyMasks[keyLayout][i27 + 2])) {
					// Render button
					uiSprites[5].drawFrame(3 + 11, 88 + i27 * uiSprites[5].getFrameWidth(14), hitLineY, 0);
				}
			}
		} else {
			drawCountdownLanes();
		}

		for (int i6 = 0; i6 < 116; i6++) {
			for (int i7 = 0; i7 < 5; i7++) {
				if (((gridCells[i6] >> (12 - (i7 << 1))) & 0x3) == 1 && (i6 < 102 || (i6 >= 102 && laneResult[i7] == 4))) {
					layoutRow(i7, i6);
					uiSprites[5].setPalette(i7);
					// The flash offset applies only on animPhase 2 and 3 of the 0 to 3 cycle.
					if (feverActive && animPhase > 1)
						noteSize += 32 + 1;
					uiSprites[5].drawFrame(noteSize, laneX, laneY, 0);
				}
			}
		}
		for (int i8 = -2; i8 <= 2; i8++) {
			if (usesOuterLanes == 0 && (i8 == -2 || i8 == 2)) {
				uiSprites[5].setPalette(uiSprites[5].imageCount - 2);
			} else {
				uiSprites[5].setPalette(i8 + 2);
			}
			if (laneAnims[(i8 + 2) << 1] != -1 && gameState == 2) {
				uiSprites[5].drawAnimation(laneAnims[(i8 + 2) << 1], laneAnims[((i8 + 2) << 1) + 1], 88 + i8 * uiSprites[5].getFrameWidth(14), hitLineY, 0);
			}
			if (tutorialIndex != -1) {
				drawLaneLabel(i8 + 2);
			}
		}
	}

	private static void setSoftKeys(int value) {
		softKeys = value;
	}

    // Draw the bottom-corner markers that belong to the current soft-key set.
    private static void drawBorderTiles() {
        if (uiSprites[3] == null) return;
        if (softKeys == 20 || screenState == 5) return;
        if (softKeys == 0 || softKeys == 1 || softKeys == 2)
            uiSprites[3].drawFrame(1, 10, 192, 0);
        if (softKeys == 1)
            uiSprites[3].drawFrame(0, 10, 195, 0);
        if (softKeys == 4)
            uiSprites[3].drawFrame(0, 10, 195, 0);
        if (softKeys == 2 || softKeys == 3)
            uiSprites[3].drawFrame(2, 162, 192, 0);
    }

    private void drawHeader() {
        // Draw the HUD bar: money and cleared-count read-outs, plus the gauge.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, uiSprites[8].getFrameHeight(0));
        screenGraphics.setColor(13986304);
        screenGraphics.drawLine(0, uiSprites[8].getFrameHeight(0), 176, uiSprites[8].getFrameHeight(0));
        drawTextWithFont(0, uiSprites[1], "$" + score, 174, 0, 24);
        drawTextWithFont(0, uiSprites[1], "" + notesHit, 98, 0, 17);

        uiSprites[8].drawFrame(0, 0, 0, 0);
        if (lifeGauge <= 3 && lowLifeBlink > lifeGauge) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawRoundRect(0, 0, uiSprites[8].getFrameWidth(0) - 2, uiSprites[8].getFrameHeight(0) - 2, 2, 2);
        }
        // Scale the life gauge by the life-bar step into a 0-96 gauge range.
        int progress;
        if (lifeGauge > 3) {
            progress = 4 + lifeBarStep * (lifeGauge - 3);
        } else {
            progress = 4 + lifeBarStep * lifeGauge / 4;
        }
        progress = progress * uiSprites[8].getFrameWidth(0) / 96;
        int foregroundX = progress;
        // Nudge the marker by one pixel on alternate animation phases.
        int edgeWidth = animPhase > 1 ? 0 : 1;
        uiSprites[8].drawFrame(1, foregroundX - edgeWidth, 0, 0);

        if (lifeGauge <= 3 && lowLifeBlink > lifeGauge) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawRect(0, 0, 175, 194);
        }
    }

    private void drawTimeGauge() {
        // Draw the timer gauge. Its fill is mapped from the elapsed time against the
        // level table (story mode) or against the song lengths (otherwise).
        int fillY;
        if (elapsedTime < 0L) {
            fillY = uiSprites[8].getFrameHeight(2) - 4 + 65;
        } else if (storyMode) {
            int fillHeight = roundFixedPoint(toFixed((int) elapsedTime) / levelData[currentStage * 6 + 2] * (uiSprites[8].getFrameHeight(2) - 4));
            fillY = uiSprites[8].getFrameHeight(2) - 4 + 65 - fillHeight;
        } else {
            int fillHeight = roundFixedPoint(toFixed((int) elapsedTime) / songLengths[songIndex] * (uiSprites[8].getFrameHeight(2) - 4));
            fillY = uiSprites[8].getFrameHeight(2) - 4 + 65 - fillHeight;
        }
        if (fillY < 65) fillY = 65;
        uiSprites[8].drawFrame(2, uiSprites[8].getFrameWidth(3), 65, 0);
        uiSprites[8].drawFrame(3, uiSprites[8].getFrameWidth(3) - 1, fillY + 2, 0);
    }

    private void drawFeverBar() {
        // Draw the bar gauge. It shakes when full or while feverActive is set, and the fill
        // is clipped to the current bar value.
        final int centerX = 154;
        int playerX = centerX;
        if (feverGauge == 6000 || feverActive)
            playerX += (animPhase > 1 ? (-animPhase + 1) : animPhase);

        barSprites[0].drawFrame(0, playerX, 97, 0);
        int filled = feverGauge * barSprites[1].getFrameHeight(0) / 6000;
        screenGraphics.setClip(0, 97 + (barSprites[1].getFrameHeight(0) >> 1) - (filled), 176, filled);
        if (feverGauge == 6000) playerX -= ((animPhase > 1 ? (-animPhase + 1) : animPhase) << 1);
        barSprites[1].drawFrame(0, playerX, 97, 0);
        screenGraphics.setClip(0, 0, 176, 195);
        if (gameState != 2) return;

        // Once the bar is full, show the first hint for a while, then the second one.
        if (feverGauge == 6000) {
            if (hintCounter == -1) hintCounter = 40;
            if (hintCounter > 0) {
                hintCounter--;
                drawHeadingText(0, getString(48), 88, 48, 88, 48 - (uiSprites[2].getLineHeight() << 1), 0, 17);
            } else {
                drawHeadingText(0, getString(49), 88, 48 - (uiSprites[2].getLineHeight() << 1) + 40, 88, 48 - (uiSprites[2].getLineHeight() << 1), 0, 3);
            }
        } else {
            hintCounter = -1;
        }
    }

    private void drawScrollingTiles() {
        // Draw the side tiles. Every 8 combo steps move to the next palette, and the
        // remainder decides how many slots already show it.
        int tileIndex = combo / 8;
        int slideRemainder = 8 - (combo - tileIndex * 8);
        laneY = 99;
        int frameBase = tileIndex > 0 ? tileIndex - 1 : tileIndex;
        for (int i = 0; i < 3; i++) {
            laneY -= (uiSprites[7].getFrameHeight(i) >> 1);
        }

        // Even slots sit on the right edge, odd slots on the left edge.
        for (int i = 0; i < 8; i++) {
            int frame;
            if (i < slideRemainder || frameBase + 1 >= uiSprites[7].imageCount || combo <= 8)
                frame = frameBase;
            else
                frame = frameBase + 1;
            if (frame >= uiSprites[7].imageCount) frame = uiSprites[7].imageCount - 1;

            if ((i & 1) == 0) {
                if (i == 6 || combo < 8 && i < slideRemainder) {
                    uiSprites[7].setPalette(0);
                    uiSprites[7].drawFrame(i >> 1, 176, 195, 0);
                }
                if (combo >= 8 || i >= slideRemainder) {
                    uiSprites[7].setPalette(frame);
                    uiSprites[7].drawFrame(i + 8 >> 1, 176, 195, 0);
                }
            } else {
                if (i == 7 || combo < 8 && i < slideRemainder) {
                    uiSprites[7].setPalette(0);
                    uiSprites[7].drawFrame(i >> 1, 0, 195, 1);
                }
                if (combo >= 8 || i >= slideRemainder) {
                    uiSprites[7].setPalette(frame);
                    uiSprites[7].drawFrame(i + 8 >> 1, 0, 195, 1);
                }
            }
        }
    }

    private void drawEffects() {
        // Play the effect layers while the effect timer runs down.
        if (gameState == 3) return;
        if (hitEffectTimer > 0) {
            int flash = hitEffectTimer % uiSprites[5].getAnimationLength(2);

            if (feverActive) {
                // Reveal the layers one per tick, then keep only the middle one.
                for (int i = 0; i < 5; i++) {
                    if (40 - hitEffectTimer >= 5 && i != 2 || 40 - hitEffectTimer != i && 40 - hitEffectTimer < 5)
                        continue;
                    if (hitEffectTimer > 30) {
                        layoutRow(i, 101);
                        uiSprites[5].setPalette(i);
                        uiSprites[5].drawAnimation(2, flash, laneX, laneY, 0);
                    }
                }
            } else {
                // Show the selected layer, then the caption for the current combo tier.
                if (laneAnims[hitEffectLane << 1] != -1 && hitEffectTimer > 30) {
                    layoutRow(hitEffectLane, 101);
                    uiSprites[5].setPalette(hitEffectLane);
                    uiSprites[5].drawAnimation(2, flash, laneX, laneY, 0);
                }
                int labelId = 33 + (combo / 8 - 1);
                if (labelId > 36) labelId = 36;
                if (labelId < 33) labelId = 33;
                if (feverGauge == 6000) {
                    drawTextWithFont(0, uiSprites[1], getString(labelId), 88, uiSprites[8].getFrameHeight(0) + 12, 3);
                } else {
                    drawTextWithFont(0, uiSprites[1], getString(labelId), 88, 48, 3);
                }
            }
            hitEffectTimer--;
        } else {
            hitEffectLane = -1;
        }
    }

    // Handle input on the options sub-menu: cycle the selected row and toggle its value.
    private void updatePauseOptions() {
        if (isKeyDown(32768)) {
            pauseMenu = 0;
        } else if (isKeyDown(65536) || isReleased(16416)) {
            if (cursorOffset == 2) {
                keyLayout = keyLayout + 1 & 1;
            } else if (cursorOffset == 0) {
                soundOn = !soundOn;
                if (soundOn) menuTrackDelay = 1500;
            } else if (cursorOffset == 1) {
                vibrationOn = !vibrationOn;
                if (vibrationOn) vibrate(100);
            }
        }

        // Move the cursor down or up with wrap-around, skipping row 3.
        if (isKeyDown(2304)) {
            if (++cursorOffset == 3) ++cursorOffset;
            if (cursorOffset >= 4) cursorOffset = 0;
        } else if (isKeyDown(1028)) {
            if (--cursorOffset == 3) --cursorOffset;
            if (cursorOffset < 0) cursorOffset = 2;
        }
    }

    // Draw the options sub-menu board, marking the focused row and echoing each setting's state.
    private void drawPauseOptions() {
        drawPanelBackground();
        int soundRow = cursorOffset == 0 ? 1 : 0;
        String soundText;

        if (soundOn) {
            soundText = getString(26) + " " + getString(22);
        } else {
            soundText = getString(26) + " " + getString(23);
        }

        drawTextWithFont(soundRow, uiSprites[1], soundText, uiSprites[3].getFrameWidth(3) + 44, 65, 20);
        int musicRow = cursorOffset == 1 ? 1 : 0;
        String musicText;

        if (vibrationOn) {
            musicText = getString(27) + " " + getString(22);
        } else {
            musicText = getString(27) + " " + getString(23);
        }

        drawTextWithFont(musicRow, uiSprites[1], musicText, uiSprites[3].getFrameWidth(3) + 44, 65 + 12, 20);
        int layoutFont = cursorOffset == 2 ? 1 : 0;
        drawTextWithFont(layoutFont, uiSprites[1], getString(25) + " " + (keyLayout + 1), uiSprites[3].getFrameWidth(3) + 44, 65 + 24, 20);
        uiSprites[3].drawFrame(3 + blinkPhase, 44, 65 + cursorOffset * 12 + (uiSprites[3].getFrameHeight(3) >> 1), 0);
    }

    private void updatePauseMenu() {
        // Six rows; confirming the first one leaves the menu like the back key does.
        if (isKeyDown(32768) || (isKeyDown(65536) || isReleased(16416)) && pauseCursor == 0) resumeGame();
        else if (isKeyDown(65536) || isReleased(16416)) {
            if (pauseCursor == 5) {
                pauseMenu = 3;
                startLevel(2);
            } else if (pauseCursor == 3) {
                startLevel(2);
                pauseMenu = 4;
            } else if (pauseCursor == 4) {
                pauseMenu = 2;
                startLevel(2);
            } else if (pauseCursor == 2) {
                pauseMenu = 5;
                cursorOffset = 0;
            } else if (pauseCursor == 1) {
                setSoftKeys(3);
                drawPanelBackground();
                cursorOffset = 0;
                helpPage = 0;
                System.gc();
                savedSoftKeys = softKeys;
                pauseMenu = 1;
            }
        }

        if (isKeyDown(1028)) {
            pauseCursor = pauseCursor == 0 ? 5 : pauseCursor - 1;
        } else if (isKeyDown(2304))
            pauseCursor = pauseCursor == 5 ? 0 : pauseCursor + 1;
    }

    // Build the shared backdrop for the main and options menus.
    private void drawPanelBackground() {
        drawGame();
        screenGraphics.setColor(5767168); // panel fill
        screenGraphics.fillRect(0, 53, 176, 96);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 53, 175, 96);
    }

    private void drawPauseMenu() {
        // Screens 1 and 5 draw their own content.
        if (pauseMenu == 1 || pauseMenu == 5) return;
        drawPanelBackground();
        int sel0 = pauseCursor == 0 ? 1 : 0;
        drawTextWithFont(sel0, uiSprites[1], getString(28), uiSprites[3].getFrameWidth(3) + 44, 65, 20);
        int sel1 = pauseCursor == 1 ? 1 : 0;
        drawTextWithFont(sel1, uiSprites[1], getString(32), uiSprites[3].getFrameWidth(3) + 44, 65 + 12, 20);
        int sel2 = pauseCursor == 2 ? 1 : 0;
        drawTextWithFont(sel2, uiSprites[1], getString(24), uiSprites[3].getFrameWidth(3) + 44, 65 + 24, 20);
        int sel3 = pauseCursor == 3 ? 1 : 0;
        drawTextWithFont(sel3, uiSprites[1], getString(29), uiSprites[3].getFrameWidth(3) + 44, 65 + 36, 20);
        int sel4 = pauseCursor == 4 ? 1 : 0;
        drawTextWithFont(sel4, uiSprites[1], getString(30), uiSprites[3].getFrameWidth(3) + 44, 65 + 48, 20);
        int sel5 = pauseCursor == 5 ? 1 : 0;
        drawTextWithFont(sel5, uiSprites[1], getString(31), uiSprites[3].getFrameWidth(3) + 44, 65 + 60, 20);
        uiSprites[3].drawFrame(3 + blinkPhase, 44, 65 + pauseCursor * 12 + (uiSprites[3].getFrameHeight(3) >> 1), 0);
    }

    // Start a short rising caption for the given string id.
    private void showPopup(int captionId) {
        popupTimer = 60;
        this.captionId = captionId;
    }

    // Draw the rising caption above the current draw position while its timer runs.
    private void drawPopup() {
        if (gameState == 3) return;

        if (popupTimer > 0) {
            layoutRow(2, 102);
            drawTextWithFont(0, uiSprites[1], getString(captionId), laneX, laneY - 12 - (30 - popupTimer), 3);
            popupTimer -= 2;
        }
    }

    private void drawBigMessage() {
        // Show the current message in the large font.
        if (messageId == -1) return;
        int badgeY;
        if (resultStep == 5 && gameState == 4) badgeY = 130;
        else badgeY = 65;
        drawTextWithFont(0, uiSprites[2], getString(messageId), 88, badgeY, 3);
    }

    // Show three lines once the elapsed time is far enough below zero, otherwise a single one.
    private static void drawLeadInText() {
        if (-elapsedTime > 300L) {
            uiSprites[2].drawString(getString(41), 88, 39, 3);
            int y = 39 + (uiSprites[2].getLineHeight() + uiSprites[2].lineSpacing << 1);
            uiSprites[2].drawString(getString(40), 88, y, 3);
            y += (uiSprites[2].getLineHeight() + uiSprites[2].lineSpacing << 1);
            uiSprites[2].drawString(getString(39), 88, y, 3);
        } else {
            uiSprites[2].drawString(getString(42), 88, 65, 3);
        }
    }

    private void updateHint() {
        // Show the message beside the bar while its timer runs, and clear it once nothing holds it.
        if (hintTimer > 0 && messageId != -1) {
            uiSprites[1].setPalette(0);
            uiSprites[1].drawString(getString(messageId), 175, 97 + (barSprites[0].getFrameHeight(0) >> 1), 9);
            hintTimer--;
        } else if (failTime == -1L && gameState != 4) {
            messageId = -1;
        }

        // Show the live combo multiplier (capped at 5x) below the message.
        scoreMultiplier = combo / 8 + 1;
        scoreMultiplier = Math.min(scoreMultiplier, 5);
        if (scoreMultiplier > 1) {
            drawTextWithFont(0, uiSprites[1], "X" + scoreMultiplier, 175, 97 + (barSprites[0].getFrameHeight(0) >> 1) + 12, 9);
        }
    }

    // Show the current text page with its heading and the side arrows.
    private void drawHelpPage() {
        if (helpPage + 96 < 103) drawText(1, getString(95), 88, 65, 3);
        else drawText(1, getString(102), 88, 65, 3);
        drawCenteredText(0, getString(helpPage + 96), 88, 97, 172, uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing << 1, 0);
        drawSideArrows();
    }

    private static void drawSideArrows() {
        uiSprites[3].drawFrame(3 + blinkPhase, 176 - uiSprites[3].getFrameWidth(3), 65, 0);
        uiSprites[3].drawFrame(5 + blinkPhase, uiSprites[3].getFrameWidth(5), 65, 0);
    }

    // Load the main font once.
    private void initResources() {
        if (uiSprites[0] != null) return;

        uiSprites[0] = new Sprite();
        loadResourceBlocks("/d0", 3L);
        packedData = getData(0);
        uiSprites[0].load(getData(1), 0);
        releaseResource();
        Sprite.setFontMap(packedData);
        uiSprites[0].mapColors(0, 0, -1, -1);
        uiSprites[0].lineSpacing = 2;
        Sprite.lastTextWidth = 88;
    }

    public static void drawText(int i, String text, int x, int y, int anchor) {
        if (text.startsWith("\\n")) return;
        if (text.startsWith("\u0001")) {
            uiSprites[0].setPalette(1);
            text = text.substring(1);
        } else {
            uiSprites[0].setPalette(i);
        }
        uiSprites[0].drawString(text, x, y, anchor);
    }

    private void drawWrappedText(int i, String s, int x, int y, int w, int h, int firstLine, int anchor) {
        uiSprites[0].setPalette(i);
        short[] arr = uiSprites[0].wrapText(s, w, h);
        uiSprites[0].drawWrappedString(s, arr, x, y, firstLine, menuScreen == 11 ? ((195 - frameSprite.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - (frameSprite.getFrameHeight(0) - 2) - 3) / (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing)) : 4, anchor);
    }

    private static int loadFontData(String text, Sprite sprite) {
        // Hand the encoded text to the sprite and return the width it leaves behind.
        sprite.measureText(Sprite.encodeText(text));
        return Sprite.lastTextWidth;
    }

    private static void drawTextWithFont(int i, Sprite g, String text, int x, int y, int anchor) {
        if (g == null) return;
        g.setPalette(i);
        g.drawWrappedString(text, g.wrapText(text, 176, 195), x, y, 0, 4, anchor);
    }

    private static void drawHeadingText(int i, String string, int x, int y, int width, int lineSpace, int charSpace, int anchor) {
        if (string.startsWith("\u0001")) string = string.substring(1);
        short[] arr = uiSprites[2].wrapText(string, width, lineSpace);
        uiSprites[2].setPalette(i);
        uiSprites[2].drawWrappedString(string, arr, x, y, charSpace, 4, anchor);
    }

    // Draw up to four wrapped lines vertically centred on y.
    private void drawCenteredText(int fontIndex, String text, int cx, int y, int w, int h, int firstLine) {
        short[] sizes = uiSprites[0].wrapText(text, w, h);
        int lineCount = sizes[0];
        int shownLines = 4;
        if (lineCount - firstLine < 4) lineCount -= firstLine;
        if (4 > lineCount) shownLines = lineCount;
        drawWrappedText(fontIndex, text, cx, y - ((uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) * shownLines >> 1), w, h, firstLine, 17);
    }

    // Replace the NAME and VERSION placeholders in a string.
    private static String formatTemplate(int key) {
        String name = null;
        String template = getString(key);
        int index;
        while ((index = template.indexOf("NAME")) != -1) {
            if (name == null) name = getString(82 + storyCharacter);
            template = template.substring(0, index) + name + template.substring(index + "NAME".length());
        }
        while ((index = template.indexOf("VERSION")) != -1)
            template = template.substring(0, index) + ((MIDlet) GloftGILG.midlet).getAppProperty("MIDlet-Version") + template.substring(index + "VERSION".length());
        return template;
    }

    private static String formatNumber(int number) {
        String formatted = "";
        int digitCount = 1;

        if (number == 0) {
            formatted = "" + number;
        }

        while (number >= 1) {
            int digit = number % 10;
            if (digitCount % 3 == 0 && number >= 10) {
                formatted = "" + ',' + digit + formatted;
            } else {
                formatted = "" + digit + formatted;
            }

            number = (number - digit) / 10;
            digitCount++;
        }

        return "$" + formatted;
    }

    private static void clearPanel() {
        activeSprite = null;
        panelTextId = -1;
    }

    private static void resetPanelSlide() {
        if (activeSprite != null) {
            panelX = -activeSprite.getFrameWidth(0);
        }

        panelHeight = 2;
    }

    private void showPanelText(int i) {
        setPanelText(i, false);
    }

    private void setPanelText(int itemIndex, boolean wide) {
        panelTextId = itemIndex;
        panelFirstLine = 0;
        panelPageTimer = 0;
        panelTextWidth = wide ? 172 : 84;
        portraitSlide = 0;
        panelTextX = wide ? 88 : (activeSprite.getFrameWidth(0) + 44);
        if (panelTextId != -1 && itemTable[menuScreen][2] != 2) {
            short[] arr = uiSprites[0].wrapText(formatTemplate(panelTextId), panelTextWidth, 40);
            panelLineCount = arr[0];
        } else {
            panelLineCount = 0;
        }
    }

    // Page through the item text four lines at a time; confirming on the last page finishes it.
    private void updatePanelPages() {
        panelPageTimer += frameDelta;
        if (panelPageTimer > 500 || panelLineCount <= 4) {
            if (isReleased(16416) || isKeyDown(65536)) {
                if (4 >= panelLineCount - panelFirstLine) {
                    handleAction();
                    return;
                }
                panelFirstLine += 4;
                panelPageTimer = 0;
            }
        }
    }

    // Slide the panel in, then move the active sprite back to its resting place.
    private static void slidePanel() {
        if (panelHeight < 44) {
            panelHeight += 8;
            if (panelHeight > 44) panelHeight = 44;
        } else {
            if (panelX < 0) {
                if (activeSprite != null) {
                    panelX += activeSprite.getFrameWidth(0) / 5;
                    if (panelX <= 0) return;
                }

                panelX = 0;
            }
        }
    }

	private void drawMessageBox()
	{
		if( panelTextId != -1 && (itemTable[ menuScreen ][ 2 ] != 2 || stageListPhase == 1) )
		{
			screenGraphics.setColor( 0 );
			screenGraphics.fillRect( 0, 151 + -frameSprite.getFrameHeight( 1 ), 176, panelHeight );
			screenGraphics.setColor( 16777215 );
			screenGraphics.drawRect( 0, 151 + -frameSprite.getFrameHeight( 1 ), 175, panelHeight );
			if( panelHeight == 44 && panelX == 0 )
			{
				if( itemTable[ menuScreen ][ 2 ] != 2 && itemTable[ menuScreen ][ 2 ] != 7 )
				{
					// Screen kinds 2 and 7 show the level summary below instead of the message
					// text.
					drawCenteredText( 0, formatTemplate( panelTextId ), panelTextX, 173 + -frameSprite.getFrameHeight( 1 ), panelTextWidth, 40, panelFirstLine );
					drawMoreIndicator();
					return;
				}
				if( stageListPhase == 3 )
				{
					return;
				}
				// Line height is getLineHeight() + lineSpacing. Labels are indented a quarter of it, and
				// title, difficulty and time lines each step one line down.
				int titleY = 151 + -frameSprite.getFrameHeight( 1 ) + (uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing >> 1);
				if( storyMode )
				{
					int titleText;
					if( currentStage == 0 )
					{
						titleText = 267;
					}
					else
					{
						titleText = levelData[ currentStage * 6 + 0 ] + 350;
					}
					drawText( 0, getString( titleText ), uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing >> 2, titleY, 20 );
				}
				else
				{
					drawText( 0, getString( 350 + cursorOffset ), uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing >> 2, titleY, 20 );
				}
				int difficultyY = titleY + (uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing);
				int difficultyIndex;
				if( storyMode )
				{
					// A level difficulty code of 10 gives text 368, 5 gives 369 and anything else
					// gives 370.
					if( levelData[ currentStage * 6 + 1 ] == 10 )
					{
						difficultyIndex = 0;
					}
					else if( levelData[ currentStage * 6 + 1 ] == 5 )
					{
						difficultyIndex = 1;
					}
					else
					{
						difficultyIndex = 2;
					}
				}
				else
				{
					difficultyIndex = difficulty;
				}
				drawText( 0, getString( difficultyIndex + 368 ), uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing >> 2, difficultyY, 20 );
				int timeY = difficultyY + (uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing);
				drawText( 0, getString( 371 ), uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing >> 2, timeY, 20 );
				if( storyMode )
				{
					drawText( 0, formatNumber( levelScores[ currentStage + levelData.length / 6 ] ), 175, timeY, 24 );
					return;
				}
				// Practice best time for the current difficulty (0 to 2) and track (0 to 7).
				drawText( 0, formatNumber( levelScores[ (levelData.length / 6 << 1) + difficulty * 8 + cursorOffset ] ), 175, timeY, 24 );
			}
		}
	}

	private void drawMessageSprite()
	{
		if( panelTextId == -1 )
		{
			return;
		}
		// On kinds 2, 7 and 13 only the arrows are drawn, not the sprite.
		if( itemTable[ menuScreen ][ 2 ] != 2 && itemTable[ menuScreen ][ 2 ] != 7 && itemTable[ menuScreen ][ 2 ] != 13 )
		{
			activeSprite.drawFrame( 0, panelX - portraitSlide, 195 + -frameSprite.getFrameHeight( 1 ), 0 );
		}
		drawMessageArrows();
	}

	// Page arrows at the open panel's left edge while its text has pages before or after the one
	// shown.
	private void drawMessageArrows()
	{
		if( panelHeight != 44 || panelX != 0 )
		{
			return;
		}
		int top = 151 + -frameSprite.getFrameHeight( 1 );
		if( panelFirstLine > 0 )
		{
			uiSprites[ 3 ].drawFrame( 13 + blinkPhase, 2, top + 2, 0 );
		}
		if( panelLineCount - panelFirstLine > 4 )
		{
			uiSprites[ 3 ].drawFrame( 15 + blinkPhase, 2, top + 42 - uiSprites[ 3 ].getFrameHeight( 15 ), 0 );
		}
	}

	//	Blinking marker for a message with more text
	private void drawMoreIndicator()
	{
		if( panelPageTimer > 500 && blinkPhase == 0 )
		{
			screenGraphics.setColor( 16711680 );
			drawText( 0, "...", 172, 151 + -frameSprite.getFrameHeight( 1 ) + 44 - (uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing), 24 );
		}
	}

	private void resetInput()
	{
		debugMode = false;
		allUnlocked = false;
		inputBuffer = 0;
		// Gives a modulus of 10^4 = 10000, so the buffer holds at most five digits.
		inputModulus = 1;
		for( int i = 1; i < 5; i++ )
		{
			inputModulus *= 10;
		}
	}

	private void cheatClearStage()
	{
		// Acts only in state 8, sub-state 2; elsewhere the code is consumed with no effect.
		if( screenState == 8 && gameState == 2 )
		{
			if( storyMode )
			{
				elapsedTime = levelData[ currentStage * 6 + 2 ];
			}
			else
			{
				elapsedTime = songLengths[ songIndex ];
			}
			notesHit = scorableNotes;
		}
	}

	private void cheatFailStage()
	{
		if( screenState == 8 && gameState == 2 )
		{
			lifeGauge = -1;
			updateLife( false );
		}
	}

	private void enableDebug()
	{
		debugMode = true;
	}

	private void disableDebug()
	{
		debugMode = false;
	}

	//	Keeps the last digits typed, up to the modulus
	private void pushInputDigit(int digit)
	{
		// Drops the oldest digit once five are held, e.g. 12345 then 6 gives 2345 * 10 + 6 =
		// 23456. With the field default of 1 the buffer holds only the newest digit.
		inputBuffer %= inputModulus;
		inputBuffer = inputBuffer * 10 + digit;
	}

	private void applyCheatCode()
	{
		switch( inputBuffer )
		{
			case 77777:
				disableDebug();
				inputBuffer = 0;
				break;
			case 77997:
				cheatClearStage();
				inputBuffer = 0;
				return;
			case 79797:
				allUnlocked = true;
				// Marks levels 0 to n - 2 as cleared; the loop stops before the last level.
				for( int i = 0; i < levelData.length / 6 - 1; i++ )
				{
					levelScores[ i ] = 1;
				}
				inputBuffer = 0;
				return;
			case 99779:
				cheatFailStage();
				inputBuffer = 0;
				return;
			case 99999:
				enableDebug();
				inputBuffer = 0;
				return;
			default:
				break;
		}
	}

	private void readKeyInput()
	{
		// A modulus of 0 turns code entry off.
		if( inputModulus == 0 )
		{
			return;
		}
		if( isKeyDown( 1 ) )
		{
			pushInputDigit( 0 );
		}
		if( isKeyDown( 2 ) )
		{
			pushInputDigit( 1 );
		}
		// Each digit has a numeric key bit and, for 2, 4, 6 and 8, a second direction key bit.
		if( isKeyDown( 4 ) || isKeyDown( 1024 ) )
		{
			pushInputDigit( 2 );
		}
		if( isKeyDown( 8 ) )
		{
			pushInputDigit( 3 );
		}
		if( isKeyDown( 16 ) || isKeyDown( 4096 ) )
		{
			pushInputDigit( 4 );
		}
		if( isKeyDown( 32 ) )
		{
			pushInputDigit( 5 );
		}
		if( isKeyDown( 64 ) || isKeyDown( 8192 ) )
		{
			pushInputDigit( 6 );
		}
		if( isKeyDown( 128 ) )
		{
			pushInputDigit( 7 );
		}
		if( isKeyDown( 256 ) || isKeyDown( 2048 ) )
		{
			pushInputDigit( 8 );
		}
		if( isKeyDown( 512 ) )
		{
			pushInputDigit( 9 );
		}
		// Codes are checked only when this key is pressed. An unknown code keeps its digits.
		if( isKeyDown( 262144 ) )
		{
			applyCheatCode();
		}
	}

	private void updateTrackSelection()
	{
		// 2304 = 256 | 2048, the two keys that also enter digit 8.
		if( isKeyDown( 2304 ) )
		{
			cursorOffset++;
			if( cursorOffset >= 8 )
			{
				cursorOffset = 0;
				scrollTop = 0;
			}
			// Visible rows = (151 - frame height 1 - (frame height 0 - 2)) / 14, and scrollTop
			// scrolls so the selection stays on screen.
			if( cursorOffset - scrollTop >= (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 )
			{
				scrollTop = cursorOffset - (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 + 1;
			}
			transitionTimer = 0;
			showPanelText( 350 + cursorOffset );
		}
		else if( isKeyDown( 1028 ) )
		{
			cursorOffset--;
			if( cursorOffset < 0 )
			{
				cursorOffset = 7;
			}
			transitionTimer = 0;
			showPanelText( 350 + cursorOffset );
		}
		if( cursorOffset - scrollTop >= (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 - 1 )
		{
			scrollTop = cursorOffset - (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 + 1;
		}
		// Scrolling up keeps the selection as the top row.
		if( cursorOffset < scrollTop )
		{
			scrollTop = cursorOffset;
		}
	}

	private void drawTrackList()
	{
		int track = scrollTop;
		for( int row = 0; track < 8 && row < (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14; row++, track++ )
		{
			if( track == cursorOffset )
			{
				drawTextWithFont( 1, uiSprites[ 1 ], getString( 268 + track ), uiSprites[ 3 ].getFrameWidth( 5 ) << 1, row * 12 + (frameSprite.getFrameHeight( 0 ) - 2) + 3, 20 );
			}
			else
			{
				drawTextWithFont( 0, uiSprites[ 1 ], getString( 268 + track ), uiSprites[ 3 ].getFrameWidth( 5 ) << 1, row * 12 + (frameSprite.getFrameHeight( 0 ) - 2) + 3, 20 );
			}
		}
		drawTrackArrows();
	}

	private void drawTrackCursor()
	{
		getString( 268 + cursorOffset );
		int cursorY = (cursorOffset - scrollTop + 1) * 12 - 6 + (frameSprite.getFrameHeight( 0 ) - 2) + 3 - 1;
		short cursorX = uiSprites[ 3 ].getFrameWidth( 5 );
		// On the last visible row the cursor is placed one row higher.
		if( cursorOffset - scrollTop == (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 )
		{
			cursorY = (cursorOffset - scrollTop) * 12 - 6 + (frameSprite.getFrameHeight( 0 ) - 2) + 3 - 1;
		}
		uiSprites[ 3 ].drawFrame( 3 + blinkPhase, cursorX, cursorY, 0 );
	}

	//	Up and down arrows when the list does not fit on screen
	private void drawTrackArrows()
	{
		// Arrows appear only when the 8 tracks exceed the visible rows.
		if( 8 > (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 )
		{
			uiSprites[ 3 ].drawFrame( 13 + blinkPhase, 88, frameSprite.getFrameHeight( 0 ) - 2 + 3 - uiSprites[ 3 ].getFrameHeight( 13 ), 0 );
			uiSprites[ 3 ].drawFrame( 15 + blinkPhase, 88, 151 + -frameSprite.getFrameHeight( 1 ) + 3 - uiSprites[ 3 ].getFrameHeight( 15 ) - 5, 0 );
		}
	}

	private static void initProgress()
	{
		levelScores = new int[ (levelData.length / 6 << 1) + 24 ];
		for( int i = 0; i < levelScores.length; i++ )
		{
			levelScores[ i ] = 0;
		}
		unlockedChapter = 0;
	}

	//	True when every level of the unlocked group is cleared (never for the last group)
	private static boolean isGroupComplete()
	{
		// Keeps unlockedChapter + 1 a valid chapter index.
		if( unlockedChapter >= chapterTable.length / 3 - 1 )
		{
			return false;
		}
		int cleared = 0;
		for( int level = chapterTable[ unlockedChapter * 3 + 0 ]; level <= chapterTable[ unlockedChapter * 3 + 1 ]; level++ )
		{
			if( levelScores[ level ] > 0 )
			{
				cleared++;
			}
		}
		if( cleared == chapterTable[ unlockedChapter * 3 + 1 ] - chapterTable[ unlockedChapter * 3 + 0 ] + 1 )
		{
			return true;
		}
		return false;
	}

	private static void releaseCells()
	{
		for( int frame = 0; frame < 15; frame++ )
		{
			cells[ frame ] = null;
		}
		cells = null;
	}

	private void updateCellSelection()
	{
		// 8256 = 64 | 8192 and 4112 = 16 | 4096, the digit 6 and digit 4 keys. The selection wraps
		// over the 15 cells.
		if( isKeyDown( 8256 ) )
		{
			cursorOffset++;
			if( cursorOffset >= 15 )
			{
				cursorOffset = 0;
			}
		}
		if( isKeyDown( 4112 ) )
		{
			cursorOffset--;
			if( cursorOffset < 0 )
			{
				cursorOffset = 14;
			}
		}
	}

	private void drawCellInfo()
	{
		int descriptionText;
		// Bit i of unlockMask unlocks cell i. Locked cells show texts 349 and 348 instead of their
		// own name and description.
		if( (unlockMask & 1 << cursorOffset) != 0 )
		{
			descriptionText = 333 + cursorOffset;
			drawText( 0, getString( 318 + cursorOffset ), 88, frameSprite.getFrameHeight( 0 ) - 2, 17 );
		}
		else
		{
			descriptionText = 348;
			drawText( 0, getString( 349 ), 88, frameSprite.getFrameHeight( 0 ) - 2, 17 );
		}
		cells[ cursorOffset ].drawFrame( 0, 88, 97, 0 );
		drawWrappedText( 0, getString( descriptionText ), 88, 195 - (frameSprite.getFrameHeight( 0 ) - 2), 118, (uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing) * 10, 0, 17 );
		drawText( 0, (cursorOffset + 1) + "/" + 15, 88,
				195 - (uiSprites[ 0 ].getLineHeight() + uiSprites[ 0 ].lineSpacing) - frameSprite.getFrameHeight( 1 ), 17 );
	}

	private static void drawCellArrows()
	{
		uiSprites[ 3 ].drawFrame( 5 + blinkPhase, 44, 97, 0 );
		uiSprites[ 3 ].drawFrame( 3 + blinkPhase, 132, 97, 0 );
	}

	private void drawStagePreview()
	{
		drawText( 0, getString( 313 ), 88, frameSprite.getFrameHeight( 0 ) - 2, 17 );
		cells[ levelData[ currentStage * 6 + 4 ] ].drawFrame( 0, 75, frameSprite.getFrameHeight( 0 ) - 2 + (sprites[ storyCharacter ].getFrameHeight( 0 ) >> 1) + (cells[ levelData[ currentStage * 6 + 4 ] ].getFrameHeight( 0 ) >> 1), 0 );
		sprites[ storyCharacter ].drawFrame( 0, 117 + (sprites[ storyCharacter ].getFrameWidth( 0 ) >> 2), frameSprite.getFrameHeight( 0 ) - 2 + (sprites[ storyCharacter ].getFrameHeight( 0 ) >> 2), 0 );
	}

	private static void closeRecordStore()
	{
		// Close errors are ignored and the field is cleared anyway, so the next open starts fresh.
		if( recordStore == null )
		{
			return;
		}
		try
		{
			recordStore.closeRecordStore();
		}
		catch( RecordStoreException e )
		{
		}
		recordStore = null;
	}

	private static void openRecordStore( String recStore ) throws RecordStoreException
	{
		// Creates the store when it does not exist.
		recordStore = RecordStore.openRecordStore( recStore, true );
	}

	private static byte[] readSaveData( String recordStoreName )
	{
		byte[]	data = null;

		try
		{
			//	Open
			openRecordStore( recordStoreName );

			//	Read
			if( recordStore.getNumRecords() > 0 )
			{
				// Record ID 1 is the first record added, the only one this code writes.
				data = recordStore.getRecord( 1 );
			}
		}
		catch( RecordStoreException e )
		{
			// An empty store and a failed read both give null.
			data = null;
		}

		//  Close
		closeRecordStore();

		return data;
	}

	private static void writeSaveData( String recordStoreName, byte[] data )
	{
		try
		{
			//	Open
			openRecordStore( recordStoreName );

			//	Overwrite the saved record if one exists
			if( recordStore.getNumRecords() > 0 )
			{
				recordStore.setRecord( 1, data, 0, data.length );
			}
			else
			{
				recordStore.addRecord( data, 0, data.length );
			}
		}
		catch( RecordStoreException e )
		{
		}

		//  Close
		closeRecordStore();
	}

	private void loadSave()
	{
		byte[] data;
		// Expected size with n = levelData.length / 6 levels: 14 header bytes, n flag bytes, 4n
		// time bytes and 96 bytes for 24 practice times. With n = 30 that is 14 + 30 + 120 + 96 =
		// 260. Any other length resets all progress.
		if( (data = readSaveData( "GLEGENDS_3D" )) != null && data.length == 14 + levelData.length / 6 + levelData.length / 6 * 4 + 96 )
		{
			//	Any non-default content marks an existing save
			for( int i = 0; i < data.length; i++ )
			{
				// Byte 0 (sound) and byte 4 (never written) are ignored. Byte 1 counts when it is
				// 0, because a fresh save writes vibrationOn as 1.
				if( i != 0 && data[ i ] != 0 )
				{
					if( i != 1 && i != 4 )
					{
						saveExists = true;
						break;
					}
				}
				else if( i == 1 )
				{
					saveExists = true;
					break;
				}
			}
			showNewBadge = data[ 0 ] == 1;
			vibrationOn = data[ 1 ] == 1;
			tutorialSeen = data[ 2 ];
			currentStage = data[ 3 ];
			totalScore = data[ 5 ] & 0xff;
			totalScore |= (data[ 6 ] & 0xff) << 8;
			totalScore |= (data[ 7 ] & 0xff) << 16;
			totalScore |= (data[ 8 ] & 0xff) << 24;
			unlockMask = data[ 9 ] & 0xff;
			unlockMask |= (data[ 10 ] & 0xff) << 8;
			unlockMask |= (data[ 11 ] & 0xff) << 16;
			unlockMask |= (data[ 12 ] & 0xff) << 24;
			keyLayout = data[ 13 ];
			for( int group = 0; group < chapterTable.length / 3; group++ )
			{
				if( currentStage >= chapterTable[ group * 3 + 0 ] && currentStage <= chapterTable[ group * 3 + 1 ] )
				{
					chapterPage = group;
					break;
				}
			}
			for( int i = 0; i < levelData.length / 6; i++ )
			{
				levelScores[ i + levelData.length / 6 ] = data[ 14 + levelData.length / 6 + i * 4 ] & 0xff;
				levelScores[ i + levelData.length / 6 ] |= (data[ 14 + levelData.length / 6 + i * 4 + 1 ] & 0xff) << 8;
				levelScores[ i + levelData.length / 6 ] |= (data[ 14 + levelData.length / 6 + i * 4 + 2 ] & 0xff) << 16;
				levelScores[ i + levelData.length / 6 ] |= (data[ 14 + levelData.length / 6 + i * 4 + 3 ] & 0xff) << 24;
			}
			for( int i = 0; i < 24; i++ )
			{
				levelScores[ i + (levelData.length / 6 << 1) ] = data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 ] & 0xff;
				levelScores[ i + (levelData.length / 6 << 1) ] |= (data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 1 ] & 0xff) << 8;
				levelScores[ i + (levelData.length / 6 << 1) ] |= (data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 2 ] & 0xff) << 16;
				levelScores[ i + (levelData.length / 6 << 1) ] |= (data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 3 ] & 0xff) << 24;
			}
			// Ascending order leaves unlockedChapter at the chapter of the highest cleared level.
			for( int level = 0; level < levelData.length / 6; level++ )
			{
				levelScores[ level ] = data[ level + 14 ];
				if( levelScores[ level ] > 0 )
				{
					for( int group = 0; group < chapterTable.length / 3; group++ )
					{
						if( level >= chapterTable[ group * 3 + 0 ] && level <= chapterTable[ group * 3 + 1 ] )
						{
							unlockedChapter = group;
							break;
						}
					}
				}
			}
			// isGroupComplete is false for the last group, so this step never moves past it.
			if( isGroupComplete() )
			{
				unlockedChapter++;
			}
			// The highest tier among all levels up to the end of the unlocked group, minus one.
			for( int level = 0; level <= chapterTable[ unlockedChapter * 3 + 1 ]; level++ )
			{
				if( unlockedTier < levelData[ level * 6 + 3 ] )
				{
					unlockedTier = levelData[ level * 6 + 3 ];
				}
			}
			// Moved from the top of this step: levelData fields are 0 name text offset, 1
			// difficulty code, 2 time limit, 3 tier, 4 cell index or -1.
			unlockedTier--;
			updateCompletion();
			return;
		}
		resetProgress();
	}

	//	Save layout: flags, little-endian totals, level flags, level times, practice times
	private void saveProgress()
	{
		byte[] data;
		(data = new byte[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + 96 ])[ 0 ] = (byte)(showNewBadge ? 1 : 0);
		data[ 1 ] = (byte)(vibrationOn ? 1 : 0);
		data[ 2 ] = (byte)tutorialSeen;
		// Byte 3 is the first uncleared level of the unlocked group. It stays 0 when every level
		// there is cleared.
		for( int level = chapterTable[ unlockedChapter * 3 + 0 ]; level <= chapterTable[ unlockedChapter * 3 + 1 ]; level++ )
		{
			if( levelScores[ level ] == 0 )
			{
				data[ 3 ] = (byte)level;
				break;
			}
		}
		data[ 5 ] = (byte)(totalScore & 0xff);
		data[ 6 ] = (byte)((totalScore & 0xff00) >> 8);
		data[ 7 ] = (byte)((totalScore & 0xff0000) >> 16);
		data[ 8 ] = (byte)((totalScore & ~0xffffff) >> 24);
		data[ 9 ] = (byte)(unlockMask & 0xff);
		data[ 10 ] = (byte)((unlockMask & 0xff00) >> 8);
		data[ 11 ] = (byte)((unlockMask & 0xff0000) >> 16);
		data[ 12 ] = (byte)((unlockMask & ~0xffffff) >> 24);
		data[ 13 ] = (byte)keyLayout;
		for( int i = 0; i < levelData.length / 6; i++ )
		{
			// Only the low byte of each flag is kept. loadSave reads it back as a signed byte.
			data[ i + 14 ] = (byte)levelScores[ i ];
		}
		for( int i = 0; i < levelData.length / 6; i++ )
		{
			data[ 14 + levelData.length / 6 + i * 4 ] = (byte)(levelScores[ i + levelData.length / 6 ] & 0xff);
			data[ 14 + levelData.length / 6 + i * 4 + 1 ] = (byte)((levelScores[ i + levelData.length / 6 ] & 0xff00) >> 8);
			data[ 14 + levelData.length / 6 + i * 4 + 2 ] = (byte)((levelScores[ i + levelData.length / 6 ] & 0xff0000) >> 16);
			data[ 14 + levelData.length / 6 + i * 4 + 3 ] = (byte)((levelScores[ i + levelData.length / 6 ] & ~0xffffff) >> 24);
		}
		for( int i = 0; i < 24; i++ )
		{
			data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 ] = (byte)(levelScores[ i + (levelData.length / 6 << 1) ] & 0xff);
			data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 1 ] = (byte)((levelScores[ i + (levelData.length / 6 << 1) ] & 0xff00)
					>> 8);
			data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 2 ] = (byte)((levelScores[ i + (levelData.length / 6 << 1) ] & 0xff0000)
					>> 16);
			data[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 3 ] = (byte)((levelScores[ i + (levelData.length / 6 << 1) ] & ~0xffffff)
					>> 24);
		}
		writeSaveData( "GLEGENDS_3D", data );
		saveExists = true;
		updateCompletion();
	}

	private static void updateCompletion()
	{
		int cleared = levelData.length / 6;
		for( int level = 0; level < levelData.length / 6; level++ )
		{
			if( levelScores[ level ] == 0 )
			{
				cleared--;
			}
		}
		// Whole percent, truncated, e.g. 7 of 30 cleared gives 23.
		completionPercent = cleared * 100 / (levelData.length / 6);
	}

	private void resetProgress()
	{
		if( levelScores != null )
		{
			for( int i = 0; i < levelScores.length; i++ )
			{
				levelScores[ i ] = 0;
			}
		}
		unlockedChapter = 0;
		unlockedTier = 0;
		currentStage = 0;
		chapterPage = 0;
		untalliedMoney = 0;
		totalScore = 0;
		storyCharacter = -1;
		keyLayout = 0;
		tutorialSeen = 0;
		vibrationOn = true;
		unlockMask = 0;
		// unlockMask was cleared above, so every level that has a cell gets palette 1.
		if( cells != null )
		{
			for( int level = 0; level < levelData.length / 6; level++ )
			{
				if( levelData[ level * 6 + 4 ] != -1 )
				{
					if( (unlockMask & 1 << levelData[ level * 6 + 4 ]) != 0 )
					{
						cells[ levelData[ level * 6 + 4 ] ].setPalette( 0 );
					}
					else
					{
						cells[ levelData[ level * 6 + 4 ] ].setPalette( 1 );
					}
				}
			}
		}
		// saveProgress sets saveExists, so it must be cleared after the call for a reset file to read
		// as no save.
		saveProgress();
		saveExists = false;
	}

	private void drawGroupTitle()
	{
		drawHeadingText( 0, getString( chapterTable[ chapterPage * 3 + 2 ] ), 88, 65, 176, 12, 0, 17 );
	}

	//	8.8 fixed point conversions
	private static int toFixed(int value)
	{
		return value << 8;
	}

	private static int roundFixedPoint(int value)
	{
		// Rounds to nearest, e.g. 384 (1.5) + 128 = 512, giving 2.
		return value + 128 >> 8;
	}

	private static int randomRange(int min, int max)
	{
		if( max != min )
		{
			int nextInt;
			// Negative draws are flipped before the modulo so the result starts at min.
			if( (nextInt = rand.nextInt()) < 0 )
			{
				nextInt *= -1;
			}
			return min + nextInt % (max - min);
		}
		// Equal bounds return that bound without drawing a number.
		return max;
	}

	public static void loadResource(String name)
	{
		loadResourceBlocks( name, -1L );
	}

	//	Loads the blocks of a resource file whose bits are set in the mask
	private static void loadResourceBlocks(String name, long mask)
	{
		// Any name contained in the loaded name counts as loaded, and the mask is not compared, so
		// a second call with another mask returns without loading more blocks.
		if( currentResource != null && currentResource.indexOf( name ) != -1 )
		{
			return;
		}
		releaseResource();
		currentResource = name;
		try
		{
			InputStream resourceAsStream;
			// The file starts with a 2-byte little-endian block count and then that many 4-byte
			// little-endian offsets. Block i spans offsets[i] to offsets[i+1], so the last offset
			// only marks an end and the last slot stays null.
			resourceCount = (resourceAsStream = GameCanvas.class.getResourceAsStream( name )).read() & 0xff;
			resourceCount += (resourceAsStream.read() & 0xff) << 8;
			int[] offsets = new int[ resourceCount ];
			for( int i = 0; i < resourceCount; i++ )
			{
				offsets[ i ] = resourceAsStream.read() & 0xff;
				offsets[ i ] += (resourceAsStream.read() & 0xff) << 8;
				offsets[ i ] += (resourceAsStream.read() & 0xff) << 16;
				offsets[ i ] += (resourceAsStream.read() & 0xff) << 24;
			}
			resourceBlocks = new byte[ resourceCount ][];
			for( int i = 0; i < resourceCount - 1; i++ )
			{
				int size;
				if( (size = offsets[ i + 1 ] - offsets[ i ]) > 0 )
				{
					// Bit i of the mask picks block i; the -1L passed by the one-argument overload
					// keeps every block.
					if( (mask & 1L << i) != 0L )
					{
						resourceBlocks[ i ] = new byte[ size ];
						resourceAsStream.read( resourceBlocks[ i ] );
					}
					else
					{
						resourceAsStream.skip( size );
					}
				}
			}
			resourceAsStream.close();
		}
		catch( Exception e )
		{
		}
		System.gc();
	}

	public static void releaseResource()
	{
		currentResource = null;
		resourceBlocks = null;
		resourceCount = 0;
		System.gc();
	}

	public static byte[] getData(int index)
	{
		byte[] data = resourceBlocks[ index ];
		// The caller takes the block. The slot is nulled, so a second call returns null.
		resourceBlocks[ index ] = null;
		return data;
	}

   // Two-byte little-endian count, then values stored as 7-bit groups with a continuation bit;
   // with delta set, the first value of each triple past the first adds to the one three places
   // earlier.
   private static int[] decodeIntArray(int id, boolean delta) {
      int pos = 0;
      byte[] data = getData(id);
      pos++;
      int low = data[0] & 255;
      pos++;
      int count = low | (data[1] & 255) << 8;
      int[] values = new int[count];

      for (int k = 0; k < count; ++k) {
         // A first byte of 0x81 followed by 0x05 decodes to (1 << 7) + 5 = 133. With delta set,
         // element 3 adds element 0 and element 6 adds element 3; elements 4 and 5 are kept as read.
         int value = data[pos++] & 255;
         if ((value & 128) != 0) {
            value &= 127;
            int next;
            do {
               next = data[pos++] & 255;
               value = (value << 7) + (next & 127);
            } while ((next & 128) != 0);
         }

         if (delta && k > 0 && k % 3 == 0) {
            values[k] = value + values[k - 3];
         } else {
            values[k] = value;
         }
      }

      return values;
   }

   private static void setStringTable(int id, byte[] text, byte[] offsets) {
      stringBytes[id] = text;

      if (offsets != null) {
         // An offset table holds a two-byte little-endian count, then one two-byte little-endian
         // offset per string.
         int count = offsets[0] & 255 | (offsets[1] & 255) << 8;
         stringOffsets[id] = new short[count];
         int p = 2;

         for (int k = 0; k < count; ++k) {
            stringOffsets[id][k] = (short) ((offsets[p++] & 255) + ((offsets[p++] & 255) << 8));
         }
      } else {
         // Without an offset table, offsets come from the zero terminators; any bytes after the
         // last zero get no index.
         int count = 0;

         for (int k = 0; k < stringBytes[id].length; ++k) {
            if (stringBytes[id][k] == 0) {
               ++count;
            }
         }

         stringOffsets[id] = new short[count];
         int p = 0;

         for (int k = 0; k < stringBytes[id].length; ++k) {
            if (stringBytes[id][k] == 0) {
               stringOffsets[id][p++] = (short) (k + 1);
            }
         }
      }
   }

   private static String getString(int index) {
      return getStringAt(0, index);
   }

   private static String getStringAt(int group, int index) {
      // Each offset is the position just past a string's terminating zero, so the string starts at
      // the previous offset and its length drops that zero. For "AB\0C\0" the offsets are {3, 5},
      // and index 1 gives start 3, length 5 - 3 - 1 = 1, which is "C". The mask reads offsets up
      // to 65535 as unsigned.
      int start = index == 0 ? 0 : stringOffsets[group][index - 1] & '\uffff';
      int length = (stringOffsets[group][index] & '\uffff') - start - 1;
      return new String(stringBytes[group], start, length);
   }

   private static void resetInputState() {
      heldKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
      pendingDown = 0;
      pendingUp = 0;
   }

   public final void keyPressed(int keyCode) {
      pendingDown |= keyCodeToMask(keyCode);
   }

   public final void keyReleased(int keyCode) {
      pendingUp |= keyCodeToMask(keyCode);
   }

   private static int keyCodeToMask(int keyCode) {
      switch (keyCode) {
         case -110:
            return 2097152;
         case -100:
            return 1048576;
         case -8:
            return 131072;
         case -7:
            return 65536;
         case -6:
            return 32768;
         case -5:
            return 16384;
         case -4:
            return 8192;
         case -3:
            return 4096;
         case -2:
            return 2048;
         case -1:
            return 1024;
         case KEY_POUND:
            return 524288;
         case KEY_STAR:
            return 262144;
         case KEY_NUM0:
            return 1;
         case KEY_NUM1:
            return 2;
         case KEY_NUM2:
            return 4;
         case KEY_NUM3:
            return 8;
         case KEY_NUM4:
            return 16;
         case KEY_NUM5:
            return 32;
         case KEY_NUM6:
            return 64;
         case KEY_NUM7:
            return 128;
         case KEY_NUM8:
            return 256;
         case KEY_NUM9:
            return 512;
         default:
            return 0;
      }
   }

   private static void updateInputState() {
      int previous = heldKeys;
      heldKeys &= ~pendingUp;
      heldKeys |= pendingDown;
      // Keeping a release bit that arrived in the same tick as its press makes a quick tap show as
      // held for one tick and as released on the next, instead of vanishing.
      pendingUp &= pendingDown;
      pendingDown = 0;
      // pressedKeys and releasedKeys hold only the edges of this tick, so isKeyDown fires once per
      // press and isHeld stays true while the key is held.
      pressedKeys = heldKeys & ~previous;
      releasedKeys = previous & ~heldKeys;
   }

   private static boolean isKeyDown(int mask) {
      return (pressedKeys & mask) != 0;
   }

   private static boolean isReleased(int mask) {
      return (releasedKeys & mask) != 0;
   }

   private static boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   private static int starRating(int value) {
      if (value >= 90)
         return 5;
      if (value >= 80)
         return 4;
      if (value >= 50)
         return 3;
      if (value >= 30)
         return 2;
      return value != 0 ? 1 : 0;
   }

   private void tickMenu() {
      this.updateScreen();
   }

   private void refreshPageFullness() {
      int filled = 0;

      // chapterTable rows are {first index, last index, third value} per chapter. The range is
      // inclusive, so row 1 covers levels 5..9.
      for (int k = chapterTable[chapterPage * 3 + 0]; k <= chapterTable[chapterPage * 3 + 1]; ++k) {
         if (levelScores[k] > 0) {
            ++filled;
         }
      }

      // The page counts as full once filled reaches last minus first of unlockedChapter, for example
      // 4 entries for the range 5..9. While it is 0, the last entry is skipped in drawing and in
      // cursor wrapping.
      if (filled >= chapterTable[unlockedChapter * 3 + 1] - chapterTable[unlockedChapter * 3 + 0])
         hasFullPage = 1;
      else
         hasFullPage = 0;
   }

   private void drawMenuEntries() {
      int row = 0;
      int k = chapterTable[chapterPage * 3 + 0] + scrollTop;
      int y = this.frameSprite.getFrameHeight(0) - 2;

      for (; k <= chapterTable[chapterPage * 3 + 1] && row < 3; ++k, ++row) {
         // In stageListPhase 5 only the selected entry is drawn, but y still advances, so that
         // entry keeps its row position. The continue below skips the advance.
         if (stageListPhase != 5 || k == currentStage) {
            if (hasFullPage == 0 && k == chapterTable[chapterPage * 3 + 1])
               continue;
            boolean selected;
            if (k == currentStage && (stageListPhase != 5 || (animCounter & 2) != 0))
               selected = true;
            else
               selected = false;

            int stars;
            // While stageListPhase 2 counts up, pendingRow shows the animated rating, one star short on
            // blink.
            if (stageListPhase == 2 && k == pendingRow) {
               stars = starRating(shownRating);
               if (blinkPhase != 0)
                  stars--;
            } else {
               stars = starRating(levelScores[k]);
            }
            if (k == 0) {
               String label = getString(267);
               drawTextWithFont(selected?1:0, uiSprites[1], label, 88, y, 17);
               if (k == currentStage)
                  drawSelectedText(label, y);
            } else {
               String label = getString(levelData[k * 6 + 0] + 268);
               drawTextWithFont(selected?1:0, uiSprites[1], label, 88, y, 17);
               if (k == currentStage)
                  drawSelectedText(label, y);
            }

            // Star slots sit at -2..2 widths around x 88, and the first `stars` of them are drawn.
            // A rating of 3 fills slots -2, -1 and 0.
            for (int level = -2; level <= 2; level++) {
               if (stars >= level + 2 + 1)
                  uiSprites[3].drawFrame(11, 88 + level * uiSprites[3].getFrameWidth(11), y + 12 + 2, 0);
            }
         }
         y += 12 + uiSprites[3].getFrameHeight(11);
      }

      if (stageListPhase == 2)
         this.updateStars();

      drawFooter();
   }

   private void drawPageArrows() {
      if (stageListPhase == 5 || stageListPhase == 3)
         return;

      if (itemTable[menuScreen].length == 4) {
         return;
      }

      if (unlockedChapter != 0 || allUnlocked) {
         if (chapterPage != 0)
            uiSprites[3].drawFrame(9 + blinkPhase, 0, 97, 0);
         // chapterTable.length / 3 is the number of chapters. The right arrow shows only when paging
         // right would be accepted by updateScreen.
         if ((!allUnlocked && chapterPage < unlockedChapter)
               || (allUnlocked && chapterPage < chapterTable.length / 3 - 1))
            uiSprites[3].drawFrame(7 + blinkPhase, 176, 97, 0);
      }
   }

   private void updateScreen() {
      setSoftKeys(2);
      boolean locked = stageListPhase == 5;

      // 8256 combines the masks for key code -4 and KEY_NUM6, and 4112 those for -3 and KEY_NUM4.
      // These buttons page between chapters, so the cursor and scroll reset and the selection moves
      // to the first entry of the new chapter.
      if (isKeyDown(8256) && !locked) {
         ++chapterPage;
         // The page is advanced first and then undone if it passes the limit. Without allUnlocked
         // the limit is unlockedChapter, otherwise the last row of chapterTable.
         if ((!allUnlocked && chapterPage > unlockedChapter)
               || (allUnlocked && chapterPage >= chapterTable.length / 3))
            --chapterPage;
         else {
            currentStage = chapterTable[chapterPage * 3 + 0];
            cursorOffset = 0;
            transitionTimer = 0;
            scrollTop = 0;
         }
         refreshPageFullness();
         return;
      }

      if (isKeyDown(4112) && !locked) {
         --chapterPage;
         if (chapterPage < 0)
            chapterPage = 0;
         else {
            transitionTimer = 0;
            cursorOffset = 0;
            currentStage = chapterTable[chapterPage * 3 + 0];
            scrollTop = 0;
         }
         refreshPageFullness();
         return;
      }

      // 2304 combines the masks for -2 and KEY_NUM8. The cursor wraps after the last entry, or at
      // the last entry while hasFullPage is 0, because that entry is then hidden.
      if (isKeyDown(2304) && !locked) {
         ++cursorOffset;
         if (cursorOffset > chapterTable[chapterPage * 3 + 1] - chapterTable[chapterPage * 3 + 0]
               || (cursorOffset == chapterTable[chapterPage * 3 + 1] - chapterTable[chapterPage * 3 + 0]
                     && hasFullPage == 0)) {
            cursorOffset = 0;
            scrollTop = 0;
         }
         currentStage = chapterTable[chapterPage * 3 + 0] + cursorOffset;
         transitionTimer = 0;
         // Keeps the cursor inside the three-row window that starts at scrollTop.
         if (cursorOffset - scrollTop >= 3)
            scrollTop = cursorOffset - 3 + 1;
         showPanelText(350 + currentStage);
      }

      // 1028 combines the masks for -1 and KEY_NUM2. Wrapping up lands on the last visible entry
      // and scrolls the window so it shows.
      if (isKeyDown(1028) && !locked) {
         --cursorOffset;
         if (cursorOffset < 0) {
            cursorOffset = chapterTable[chapterPage * 3 + 1] - chapterTable[chapterPage * 3 + 0];
            if (hasFullPage == 0)
               cursorOffset = chapterTable[chapterPage * 3 + 1] - chapterTable[chapterPage * 3 + 0] - 1;
            if (cursorOffset - scrollTop >= 3)
               scrollTop = cursorOffset - 3 + 1;
         }
         if (cursorOffset - scrollTop < 0)
            scrollTop = cursorOffset;
         currentStage = chapterTable[chapterPage * 3 + 0] + cursorOffset;
         transitionTimer = 0;
         showPanelText(350 + currentStage);
      }

      switch (stageListPhase) {
         case 1:
            if (chapterUnlocked) {
               chapterUnlocked = false;
               stageListPhase = 3;
               startLevel(1);
               return;
            }
            break;
         case 2:
            // Counts the shown rating up two points per tick until it passes the stored score for
            // pendingRow.
            shownRating += 2;
            if (shownRating > levelScores[pendingRow]) {
               if (isGroupComplete()) {
                  chapterUnlocked = false;
                  stageListPhase = 3;
                  startLevel(1);
                  return;
               }
               clearStars();
               stageListPhase = 1;
               return;
            }
            break;
         case 3:
            // A dialogMode of 5 is set by enterScoreScreen. This advances to the next chapter, moves
            // the page and the selection there, and saves.
            if (dialogMode == 5) {
               stageListPhase = 1;
               clearStars();
               ++unlockedChapter;
               chapterPage = unlockedChapter;
               currentStage = chapterTable[chapterPage * 3 + 0];
               setScreen(4);
               showPanelText(375 + unlockedChapter);
               transitionTimer = 0;
               saveProgress();
               return;
            }
            break;
         case 4:
            if (confirmBlinks == 4) {
               transitionTimer = 1000;
               saveProgress();
               stageListPhase = 1;
               return;
            }
            break;
         case 5:
            setSoftKeys(20);
            if (confirmBlinks == 4) {
               loadStep *= -1;
               screenState = 5;
            }
            break;
      }
   }

   private void drawFooter() {
      if (stageListPhase == 5)
         return;
      uiSprites[3].drawFrame(13 + blinkPhase, 88, this.frameSprite.getFrameHeight(0) - 2 - 3, 0);
      uiSprites[3].drawFrame(15 + blinkPhase, 88, 151 + -this.frameSprite.getFrameHeight(1) - 10, 0);
   }

   private void initStars() {
      starPositions = new int[10];
      resetStars();
   }

   private void resetStars() {
      for (int k = 0; k < starPositions.length; ++k) {
         // Packs x into bits 0-7, y into bits 8-15 and size 1..5 into bits 16-23. The negative
         // constants are ~0xFF, ~0xFF00 and ~0xFF0000, which clear one field before it is set.
         starPositions[k] = starPositions[k] & -256 | randomRange(0, 88) & 255;
         starPositions[k] = starPositions[k] & -65281 | (randomRange(0, 97) & 255) << 8;
         starPositions[k] = starPositions[k] & -16711681 | (randomRange(1, 5) & 255) << 16;
      }

      // The stars are drawn this many times before being scattered again.
      this.starRedrawTimer = 15;
   }

   private static void clearStars() {
      starPositions = null;
   }

   private void updateStars() {
      if (starPositions == null) {
         initStars();
         return;
      }

      for (int k = 0; k < starPositions.length; ++k) {
         // The size cycles through 0..4, so 4 wraps to 0.
         starPositions[k] = starPositions[k] & -16711681 | (((starPositions[k] & 16711680) >> 16) + 1) % 5
               << 16;
      }

      this.drawStars();
   }

   private void drawStars() {
      screenGraphics.setColor(16777215);

      for (int k = 0; k < starPositions.length; ++k) {
         // Draws a plus whose arms extend size/2 each way, offset by (44, 48). For x 10, y 20 and
         // size 4, the horizontal arm runs from x 52 to 56 at y 68.
         screenGraphics.drawLine((starPositions[k] & 255) - ((starPositions[k] & 16711680) >> 16 >> 1) + 44,
               ((starPositions[k] & '\uff00') >> 8) + 48,
               (starPositions[k] & 255) + ((starPositions[k] & 16711680) >> 16 >> 1) + 44,
               ((starPositions[k] & '\uff00') >> 8) + 48);
         screenGraphics.drawLine((starPositions[k] & 255) + 44,
               ((starPositions[k] & '\uff00') >> 8) - ((starPositions[k] & 16711680) >> 16 >> 1) + 48,
               (starPositions[k] & 255) + 44,
               ((starPositions[k] & '\uff00') >> 8) + ((starPositions[k] & 16711680) >> 16 >> 1) + 48);
      }

      --this.starRedrawTimer;
      if (this.starRedrawTimer <= 0)
         this.resetStars();
   }

   private static void clearOverlay() {
      endingOverlay = null;
      allCleared = false;
   }

   private void updateEnding() {
      this.drawEnding();
      if (endingReady == 0) {
         this.endingTime += frameDelta;
         // frameDelta accumulates until 3000 ms, after which endingReady flips once and stops
         // counting.
         if (this.endingTime >= 3000) {
            endingReady = 1;
            setSoftKeys(0);
         }
      }
   }

   private void drawEnding() {
      this.sprites[storyCharacter].drawFrame(0, 58, this.frameSprite.getFrameHeight(0) - 2, 0);
      endingOverlay.drawAnimation(7, overlayFrame, 118 + (endingOverlay.getFrameWidth(0) >> 1),
            this.frameSprite.getFrameHeight(0) - 2 + endingOverlay.getFrameHeight(0) - 25, 0);
      // Advances only on odd animCounter values and then holds on the last frame.
      overlayFrame += animCounter & 1;
      if (endingOverlay.getAnimationLength(7) <= overlayFrame)
         overlayFrame = endingOverlay.getAnimationLength(7) - 1;
   }

   private void enterScoreScreen() {
      dialogMode = 5;
      panelHeight = 44;
      drawSelector(93, true);
      if (blinkPhase == 0)
         drawText(0, getString(409), 88, 137, 3);
   }

   private static void loadSoundChunk(int index) {
      if (trackStreams[index] != null)
         return;

      int group = 0;
      int offset = 0;
      // Tracks are split across resources of tracksPerFile entries each. Index 5 gives group 2 and
      // offset 4, so entry 1 of "/s3" is loaded. The index must stay below the sum of tracksPerFile,
      // which is 8 here.
      for (; group < tracksPerFile.length && index >= offset + tracksPerFile[group]; offset += tracksPerFile[group++])
         ;
      loadResource("/s" + (group + 1));
      byte[] data = getData(index - offset);
      releaseResource();
      try {
         trackStreams[index] = new ByteArrayInputStream(data);
         setVolume(100);
      } catch (Exception ex) {
      }
      System.gc();
   }

   private static void setCurrentTrack(int track) {
      if (currentPlayer != null)
         currentPlayer.close();
      currentPlayer = createPlayer(track);
      currentTrack = track;
   }

   private static void releaseAllTracks() {
      for (int k = 0; k < 8; k++) {
         releaseTrack(k);
      }
   }

   private static void releaseTrack(int track) {
      if (track < 0)
         return;
      // trackStreams is null during resetSound, including the first initSound.
      if (trackStreams != null)
         trackStreams[track] = null;
      if (track == currentTrack) {
         currentTrack = -1;
         if (currentPlayer != null)
            currentPlayer.close();
         currentPlayer = null;
      }
      System.gc();
   }

   private static boolean isPlayerStarted() {
      if (currentTrack >= 0) {
         try {
            if (currentPlayer == null || currentPlayer.getState() != Player.STARTED)
               return false;
            return true;
         } catch (Exception e) {
            return false;
         }
      }
      return false;
   }

   private static void queueTrack(int grade, int row) {
      if (row < 0 || !soundOn)
         return;
      // The first request is kept until it is played. Later ones replace it only when queuedTrack is
      // -1.
      if (!soundPending || queuedTrack == -1) {
         queuedTrack = row;
         trackLoops = grade;
         soundPending = true;
      }
   }

   private static Player createPlayer(int track) {
      Player player = null;

      try {
         if (trackStreams[track] == null)
            loadSoundChunk(track);
         // Rewinds the cached stream so each new player reads the track from its start.
         trackStreams[track].reset();
         // trackMediaTypes chooses the media type per track: 3 is "audio/midi" and 2 is "audio/x-wav".
         // Any failure leaves the player null.
         player = Manager.createPlayer(trackStreams[track], mediaTypes[trackMediaTypes[track]]);
         player.prefetch();
      } catch (Exception ex) {
      }

      return player;
   }

   private static void playQueuedTrack() {
      if (!soundOn || queuedTrack < 0)
         return;
      stopPlayer();
      // The same track reuses its player from where stopPlayer left it. A different track closes
      // the player so a new one is created.
      if (currentTrack != queuedTrack)
         closePlayer();
      soundPending = false;
      try {
         if (currentPlayer == null)
            currentPlayer = createPlayer(queuedTrack);

         if (currentPlayer != null) {
            currentPlayer.start();

            currentVolume = 100;

            currentTrack = queuedTrack;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void stopPlayer() {
      if (currentTrack >= 0) {
         try {
            // hideNotify and destroyApp call this from the phone's thread while the game thread
            // may close the player, so the player is read once.
            Player player;
            if ((player = currentPlayer) != null) {
               currentVolume = 100;
               if (player.getState() == Player.STARTED)
                  player.stop();
            }
         } catch (Exception ex) {
         }
      }
   }

   private static void closePlayer() {
      if (currentPlayer != null)
         currentPlayer.close();
      currentPlayer = null;
      currentTrack = -1;
   }

   private static void stopCurrent() {
      stopPlayer();
   }

   private static void setVolume(int volume) {
      try {
         // currentVolume holds the last level set, and muteFor saves it so it can be restored.
         currentVolume = volume;
         Controllable controllable;
         if ((controllable = currentPlayer) != null)
            ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(volume);
      } catch (Exception e) {
      }
   }

   private static void muteFor(int volume, int duration) {
      // Ignored while a fade runs. updateFade restores savedVolume after `duration` milliseconds
      // of frameDelta.
      if (muteRemaining <= 0) {
         mutedVolume = currentVolume;
         muteRemaining = duration;
         setVolume(volume);
      }
   }

   private static void seekMusic(long time) {
      if (currentTrack < 0)
         return;
      try {
         if (currentPlayer != null)
            currentPlayer.setMediaTime(time);
      } catch (Exception ex) {
      }
   }

   private static void initSound() {
      // resetSound nulls trackStreams, so the array is allocated only afterwards. The size 8
      // matches the loop in releaseAllTracks and the total of tracksPerFile.
      resetSound();
      currentVolume = 0;
      trackStreams = new ByteArrayInputStream[8];
   }

   private static void resetSound() {
      releaseAllTracks();
      currentPlayer = null;
      trackStreams = null;
   }

   private static void shutdownSound() {
      resetSound();
   }

   private static void updateFade() {
      // A musicRequest of 2 pauses the fade countdown.
      if (musicRequest == 2)
         return;
      if (muteRemaining > 0) {
         muteRemaining -= frameDelta;
         if (muteRemaining <= 0) {
            setVolume(mutedVolume);
            trackAudible = true;
         }
      }
   }
}
