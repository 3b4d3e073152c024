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

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[]   rowCounts = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	public static int           selectedIndex = 0;
	public static int           highestWorld = 0;
	// Per world: first entry, last entry, title string id
	public static final int[]   frameTable = { 0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294 };
	public static final int[][] keyMasks = { { 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 } };
	public static int           pendingKey;
	public static int           currentLevel;
	public static int           cursorOffset;
	public static final int[][] screenTable;
	public static Graphics      screenGraphics;
	public static boolean       gameRunning;
	public static int           screenState;
	public static boolean       dirty;
	public static boolean       sfxEnabled;
	public static int           animCounter;
	public int                  lastAction = -1;
	public static long          lastTickTime;
	public static long          frameTime;
	public static boolean       hardMode;
	public static int           blinkPhase2;
	public static byte[][]      resourceBlobs;
	public Image                backgroundImage2;
	public static Graphics3D    graphics3D;
	public VertexBuffer         vertexBuffer;
	public TriangleStripArray   stripArray;
	public byte[]               vertexData;
	public Appearance           appearance;
	public Texture2D            spriteTexture;
	public Camera               camera;
	public Transform            cameraTransform;
	public VertexArray          texCoordArray;
	public Transform            modelTransform;
	public float[]              texCoordValues;
	public int[]                lineCoords;
	public static final int[]   frameIndexes;
	public static final byte[]  texCoordBytes;
	public int                  viewOffset;
	private static boolean      musicEnabled;
	public long                 idleTime;
	public Sprite               currentScreen;
	public int                  frameCounter;
	public static boolean       pendingRelease;
	public Image                loadingImage;
	public int                  scrollOffset;
	public String               titleText;
	public String               subtitleText;
	public String               hintText;
	public static int           gameMode;
	public static int           cursorPosition;
	public int                  previousState;
	public static boolean       hasExtraItems;
	public int                  counter;
	public byte[]               stageBytes;
	public Sprite[]             sprites;
	public Sprite               backdrop;
	public static int           scrollTop;
	public static int           timer;
	public static int           pauseTimer;
	public static int           holdTicks;
	public static int           countdown;
	public static int           blinkPhase;
	public static int           blinkTimer;
	public static Sprite        overlay;
	public static int           scoreValue;
	public static int           comboValue;
	public static int           bonusPoints;
	public static int           penaltyValue;
	public static int           hitValue;
	public static int           missValue;
	public static int           streakValue;
	public static int           pendingIndex;
	public static Sprite[]      uiSprites;
	public int                  moveCount;
	public int                  coinCount;
	public int                  lifeCount;
	public int                  animPhase;
	public int                  viewportX;
	public int                  reserveCount;
	public static int           gameState;
	public int                  tickCount;
	public int                  animDirection;
	public static int           subState;
	public int                  drawX;
	public int                  laneY;
	public int                  scrollSpeed;
	public static int           beatIndex;
	public static Sprite        activeSprite;
	public static int           focusIndex;
	public static int           clearFlags;
	public static int           cursorX2;
	public int                  costIndex;
	public static Sprite[]      cells;
	public static int           unlockMask;
	private static int          fadeStep;
	public static boolean       allCleared;
	public static int           fadeTicks;
	public int                  startTicks;
	public static boolean       soundOn;
	public static int           fadeRemaining;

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
		this.vertexBuffer.setPositions(positions, (float) 1, null);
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
		releaseResources2();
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
		this.vertexBuffer.setTexCoords(0, this.texCoordArray, (float) 1, this.texCoordValues);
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

		// roundFixedPoint(scrollSpeed) must not be zero, since it is the divisor here.
		this.viewOffset = 99 / roundFixedPoint(this.scrollSpeed) * 20;
		// Fills five lines, one per row from 0 to 4. For each line, the start point uses column 0
		// and the end point uses column 116. renderScene reads the points back four ints at a
		// time.
		for (int i = 0; i < 20; i += 2) {
			if ((i & 0x3) == 0x0) {
				this.layoutRow(i >> 2, 0);
				this.lineCoords[i] = this.drawX;
				this.lineCoords[i + 1] = this.laneY;
			} else {
				this.layoutRow(i >> 2, 116);
				this.lineCoords[i] = this.drawX;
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
		// The scroll stops in gameState 3, and in gameState 4 once subState reaches 2.
		if ((GameCanvas.gameState != 4 || GameCanvas.subState < 2) && GameCanvas.gameState != 3) {
			// Scrolls the quad's texture by moving the t bias. The step is 7/8 of frameTime, so a
			// frameTime of 80 gives 70. viewOffset must be at least 1000, because the divisor
			// viewOffset / 1000 must not be zero.
			this.texCoordValues[1] = (this.texCoordValues[1] * 1000.0f
					- roundFixedPoint(toFixedPoint((int) (GameCanvas.frameTime - (GameCanvas.frameTime >> 3)))
							/ (this.viewOffset / 1000)))
					/ 1000.0f;
			this.texCoordArray.set(0, GameCanvas.texCoordBytes.length >> 1, GameCanvas.texCoordBytes);
			this.vertexBuffer.setTexCoords(0, this.texCoordArray, (float) 1, this.texCoordValues);
		}
	}
	
	private void renderScene() {
		// The 3D scene is limited to the lower part of the screen, from y = 97. The full 176 by
		// 195 clip is restored at the end, and later drawing depends on that.
		GameCanvas.screenGraphics.setClip(0, 97, 176, 97);
		GameCanvas.graphics3D.bindTarget(GameCanvas.screenGraphics);
		// A viewportX of -20 means no horizontal shift, so the viewport is placed at x = 0.
		if (this.viewportX != -20) {
			GameCanvas.graphics3D.setViewport(this.viewportX, 97, 176, 98);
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
	
	private void vibrate2(final int n) {
		// No vibration while the player is started.
		if (isPlayerStarted()) {
			return;
		}
		// Rate limit: after vibrating for n, the next vibration is refused until 2n later, so n =
		// 100 blocks the next one for 200. Any exception is ignored and ends the call.
		if (GameCanvas.musicEnabled && this.idleTime < System.currentTimeMillis()) {
			try {
				Display.getDisplay(GloftGILG.instance).vibrate(n);
				this.idleTime = System.currentTimeMillis() + (n << 1);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}
	
	private void enterMenu() {
		loadResourceBlocks("/d5", 0x2L);
		(this.currentScreen = new Sprite()).load(getData(1), 0);
		releaseResources2();
		this.currentScreen.buildFrames(0, 0, -1, -1);
		this.currentScreen.releaseData();
		Dialog.init();
	}
	
	private void clearMenu() {
		this.currentScreen = null;
	}
	private void updateMenu() {
		if (pendingRelease) {
			queueTrack(0, 2);
			pendingRelease = false;
		}
		if (GameCanvas.dirty ) {
			queueTrack(0, this.lastAction);
		}
		++this.frameCounter;
		// Key mask 16416 leaves the menu for state 6. The screen is dropped before returning, so
		// drawMenu is not reached on that frame.
		if (isKeyDown(16416)) {
			this.resetInputState();
			GameCanvas.screenState = 6;
			storeValue(0);
			this.clearMenu();
			return;
		}
		this.drawMenu();
	}

	
	private void drawMenu() {
		currentScreen.drawFrame(0, 88, 97, 0);
		// The prompt blinks with the frame counter, shown for 4 frames and then hidden for 4.
		if ((this.frameCounter >> 2 & 0x1) == 0x0) {
			drawText(0, getString(5), 88, 158, 3);
		}
	}
	
	private void enterLoading() {
		loadResourceBlocks("/d5", 0x4L);
		final byte[] data = getData(2);
		this.loadingImage = Image.createImage(data, 0, data.length);
		releaseResources2();
		this.scrollOffset = 0;
		GameCanvas.screenGraphics.setColor(0);
	}
	
	private void exitLoading() {
		loadingImage = null;
	}
	private void updateLoading() {
		scrollOffset = ((int) (scrollOffset + frameTime));
		// scrollOffset adds up frameTime. Once the total passes 3500, the loading screen hands
		// over to state 1.
		if (scrollOffset > 3500) {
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
		storeValue(-1);
		this.clearScreenState();
		GameCanvas.screenState = screenState;
		blinkPhase2 = blinkPhase;
		if (GameCanvas.screenState == 7 && blinkPhase2 == 0) {
			// The title is one of the ten strings 399 to 408, chosen by animCounter modulo 10.
			this.titleText = getString(399 + GameCanvas.animCounter % 10);
			this.subtitleText = getString(409);
			if (GameCanvas.hardMode) {
				if (GameCanvas.selectedIndex == 0) {
					this.hintText = getString(267);
				} else {
					// String ids for stage names start at 268 and are offset by the stage's first
					// table field. Index 0 uses the fixed string 267.
					this.hintText = getString(GameCanvas.stageTable[GameCanvas.selectedIndex * 6 + 0] + 268);
				}
			} else {
				this.hintText = getString(268 + this.costIndex);
			}
		}
	}

	private void clearScreenState() {
		this.titleText = null;
		this.subtitleText = null;
		this.hintText = null;
		// Drops the large backdrop sprite only in state 7 with a non-negative phase. A negative
		// phase, set by handleLevelInput, keeps it.
		if (GameCanvas.screenState == 7 && blinkPhase2 >= 0) {
			GameCanvas.uiSprites[4] = null;
		}
		System.gc();
	}

	private void advanceLoading() {
		// Loading can only be left once the phase has reached 52, which is the full bar, and the
		// key has been released.
		if (GameCanvas.screenState == 7 && blinkPhase2 >= 52 && isReleased(16416)) {
			this.clearScreenState();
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
		if (GameCanvas.hasExtraItems && GameCanvas.uiSprites[4] != null && GameCanvas.uiSprites[4].images != null) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 176, 195);
			GameCanvas.uiSprites[4].drawFrame(0, 88, 97, 0);
		} else {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 176, 195);
		}
		GameCanvas.screenGraphics.setColor(255);
		// The bar is full at n, which is 35 in state 5 and 52 otherwise. For example, a phase of
		// 26 out of 52 fills 88 of the 176 pixels.
		GameCanvas.screenGraphics.fillRect(0, 179, blinkPhase2 * 176 / n, 4);
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.drawRect(0, 179, 175, 4);
		if (GameCanvas.uiSprites[0] != null) {
			if (this.titleText != null) {
				if (GameCanvas.screenState == 7 && blinkPhase2 >= 52) {
					// Shifts the subtitle by 0 to 3 pixels each way as animCounter changes, which
					// makes it jitter.
					drawText(0, this.subtitleText, 88 + (GameCanvas.animCounter & 0x3),
							171 + (GameCanvas.animCounter & 0x3) - 4, 3);
				} else {
					drawText(0, getString(71), 88, 147, 3);
				}
				drawText(0, this.hintText, 88, 48, 3);
				GameCanvas.uiSprites[0].layoutText(this.titleText, 176, 195);
				GameCanvas.uiSprites[0].drawText(this.titleText, null, 88, 97, 0, -1, 3);
			} else {
				drawText(0, getString(71), 88, 97, 3);
			}
		}
	}
	private void updateProgress() {
		drawProgress();
		storeValue(-1);
		advanceLoading();
	}
	
	private void startLevel(final int gameMode) {
		GameCanvas.gameMode = gameMode;
		GameCanvas.cursorPosition = 0;
		this.resetSlide();
		this.previousState = GameCanvas.pendingKey;
		storeValue(0);
		this.resetInputState();
		// No frame is painted when the screen state is already 6.
		if (GameCanvas.screenState != 6) {
			this.paintFrame();
		}
	}
	private void updateSelection() {
		if (GameCanvas.gameRunning) {
			GameCanvas.cursorPosition = 0;
		}
		this.animateSlide();
		switch (GameCanvas.gameMode) {
		case 2: {
			this.animateSlide();
			if (this.isKeyDown(3332)) {
				// The cursor only alternates between 0 and 1.
				GameCanvas.cursorPosition = (GameCanvas.cursorPosition + 1 & 0x1);
				return;
			}
			if (this.isReleased(81952)) {
				// Confirming with cursor 1 gives mode 3, and cursor 0 gives mode 4. Every path
				// that breaks out of the switch restores the state saved in startLevel.
				if (GameCanvas.cursorPosition != 0) {
					GameCanvas.gameMode = 3;
				} else {
					GameCanvas.gameMode = 4;
				}
				break;
			}
			return;
		}
		case 1: {
			if (!this.isReleased(16416) && !this.isKeyDown(65536)) {
				return;
			}
			GameCanvas.gameMode = 5;
			break;
		}
		default:
			return;
		case 3:
		case 4:
		case 5:
			break;
		}
		storeValue(this.previousState);
	}
	
	private void drawSelector(final int n, final boolean b) {
		int n2 = 0;
		int n3;
		int n4;
		if (b) {
			n3 = 97 - (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing);
			n4 = 5 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing);
		} else {
			n3 = 151 + -backdrop.getFrameHeight(1);
			n4 = 0;
		}
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, n3, 176, this.cursorX2 + n4);
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.drawRect(0, n3, 175, this.cursorX2 + n4);
		// Text is drawn only once the selector has fully opened, with cursorX2 at 44, and n is not
		// -1.
		if (this.cursorX2 == 44 && n != -1) {
			if (b && (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 4)) {
				drawCenteredText(0, formatTemplate(n), 88, n3 + (uiSprites[0].getLineHeight() + uiSprites[0].lineSpacing) + 6, 172, 40, 0);
			} else {
				drawCenteredText(0, formatTemplate(n), 88, n3 + (this.cursorX2 + n4 >> 1), 172, this.cursorX2 + n4,
						0);
			}
		}
	}
	
	private void drawOptions(final int n) {
		if (GameCanvas.gameMode != 3) {
			this.drawSelector(n, true);
		}
		if (this.cursorX2 != 44) {
			return;
		}
		if (GameCanvas.gameMode == 2) {
			int n2;
			int loadFontData;
			if (GameCanvas.cursorPosition == 0) {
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
	
	private static void enterMainMenu() {
		screenState = 7;
		blinkPhase2 = 0;
	}
	
	private void handleLevelInput() {
		if (isKeyDown(2304)) {
			++selectedIndex;
			// Moving past either end of the current world's range wraps to the other end. The
			// world index itself wraps over the frameTable.length / 3 worlds, and changing world
			// selects that world's first entry.
			if (selectedIndex > frameTable[highestWorld * 3 + 1]) {
				selectedIndex = frameTable[highestWorld * 3 + 0];
			}
		} else if (isKeyDown(1028)) {
			--selectedIndex;
			if (selectedIndex < frameTable[highestWorld * 3 + 0]) {
				selectedIndex = frameTable[highestWorld * 3 + 1];
			}
		} else if (isKeyDown(8256)) {
			++highestWorld;
			if (highestWorld >= frameTable.length / 3) {
				highestWorld = 0;
			}
			selectedIndex = frameTable[highestWorld * 3 + 0];
		} else if (isKeyDown(4112)) {
			--highestWorld;
			if (highestWorld < 0) {
				highestWorld = frameTable.length / 3 - 1;
			}
			selectedIndex = frameTable[highestWorld * 3 + 0];
		} else if (isReleased(16416) || isKeyDown(32768)) {
			enterMainMenu();
		}
		if (isKeyDown(65536)) {
			// Negates the phase so that clearScreenState keeps the backdrop when going back to
			// state 5.
			blinkPhase2 *= -1;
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
				* (frameTable[highestWorld * 3 + 1] - frameTable[highestWorld * 3 + 0] + 1);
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
		screenGraphics.drawString(getString(frameTable[highestWorld * 3 + 2]), 88, boxHeight - n, 33);
		for (int i = frameTable[highestWorld * 3 + 0]; i <= frameTable[highestWorld * 3 + 1]; ++i) {
			if (i == selectedIndex) {
				screenGraphics.setColor(16776960);
			} else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(getString(stageTable[i * 6 + 0] + 268), 88, textY2, 33);
			textY2 += n;
		}
		uiSprites[3].drawFrame(5, uiSprites[3].getFrameWidth(3), 97, 0);
		uiSprites[3].drawFrame(3, 176 - uiSprites[3].getFrameWidth(5), 97, 0);
	}

	
	// Runs one step of the staged resource loading and returns the next step
	private int advanceStep(int n) {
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
			GameCanvas.uiSprites[4].buildFrames(0, 0, -1, -1);
			GameCanvas.uiSprites[4].releaseData();
			releaseResources2();
			break;
		}
		case 4: {
			loadResource("/d0");
			break;
		}
		case 5: {
			GameCanvas.uiSprites[1] = new Sprite();
			GameCanvas.uiSprites[2] = new Sprite();
			stageBytes = getData(0);
			GameCanvas.uiSprites[1].load(getData(2), 0);
			Sprite.setFontMap(stageBytes);
			Sprite.baseX = 88;
			GameCanvas.uiSprites[2].load(getData(3), 0);
			Sprite.setFontMap(stageBytes);
			Sprite.baseX = 88;
			GameCanvas.uiSprites[2].lineSpacing = 3;
			releaseResources2();
			break;
		}
		case 6: {
			loadResource("/d5");
			// Two table entries per sprite after the first three, so a screenTable[1] of length 17
			// gives 7 sprites.
			sprites = new Sprite[GameCanvas.screenTable[1].length - 3 >> 1];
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
				this.sprites[i].buildFrames(0, 0, -1, -1);
				this.sprites[i].releaseData();
			}
			break;
		}
		case 10: {
			this.backdrop = new Sprite();
			this.backdrop.load(getData(6), 0);
			break;
		}
		case 11: {
			this.backdrop.buildFrames(0, 0, -1, -1);
			this.backdrop.releaseData();
			releaseResources2();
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
			releaseResources2();
			break;
		}
		case 19:
		case 20:
		case 21:
		case 22:
		case 23: {
			// Steps 19 to 23 cover the stage table, six ints per stage, in five batches split the
			// same way. A cell index of -1 means the stage has no cell.
			for (int i = GameCanvas.stageTable.length / 6 * (n - 19) / 5; i < GameCanvas.stageTable.length / 6
					* (n - 18) / 5; ++i) {
				if (GameCanvas.stageTable[i * 6 + 4] != -1) {
					GameCanvas.cells[GameCanvas.stageTable[i * 6 + 4]].buildFrames(1, 0, -1, -1);
					GameCanvas.cells[GameCanvas.stageTable[i * 6 + 4]].buildFrames(0, 0, -1, -1);
					// Bit N of unlockMask picks palette 0 for cell N. When the bit is clear,
					// palette 1 is used.
					if ((GameCanvas.unlockMask & 1 << GameCanvas.stageTable[i * 6 + 4]) != 0x0) {
						GameCanvas.cells[GameCanvas.stageTable[i * 6 + 4]].setPalette(0);
					} else {
						GameCanvas.cells[GameCanvas.stageTable[i * 6 + 4]].setPalette(1);
					}
					GameCanvas.cells[GameCanvas.stageTable[i * 6 + 4]].releaseData();
				}
			}
			break;
		}
		case 24: {
			GameCanvas.uiSprites[1].buildFrames(0, 0, -1, -1);
			GameCanvas.uiSprites[1].buildFrames(1, 0, -1, -1);
			GameCanvas.scrollTop = 0;
			GameCanvas.timer = -1;
			GameCanvas.countdown = -1;
			GameCanvas.blinkPhase = 0;
			GameCanvas.blinkTimer = 0;
			GameCanvas.overlay = null;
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
			activeSprite.buildFrames(0, 0, -1, -1);
			activeSprite.releaseData();
			// Starts the sprite one frame width to the left of x = 0.
			clearFlags = -activeSprite.getFrameWidth(0);
			releaseResources2();
			cursorX2 = 2;
			GameCanvas.focusIndex = -1;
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
			// Addition binds tighter than the shift, so this is 1 << (7 + pendingIndex). A
			// pendingIndex of 0 gives 0x80, and the matching entry is read in step 29 with
			// getData(7 + pendingIndex).
			loadResourceBlocks("/d1", (long) (1 << 7 + pendingIndex));
			break;
		}
		case 29: {
			overlay = new Sprite();
			overlay.load(getData(7 + pendingIndex), 0);
			releaseResources2();
			break;
		}
		case 30: {
			overlay.buildFrames(0, 0, -1, -1);
			overlay.releaseData();
			fadeTicks = 0;
			break;
		}
		case 31: {
			startTicks = 0;
			break;
		}
		case 33: {
			if (!GameCanvas.hasExtraItems) {
				loadSoundChunk(2);
				setCurrentTrack(2);
				break;
			}
			loadSoundChunk(stageTable[GameCanvas.selectedIndex * 6 + 0]);
			setCurrentTrack(stageTable[GameCanvas.selectedIndex * 6 + 0]);
			break;
		}
		case 34: {
			if (this.counter == -1) {
				stopTrack(0);
			} else {
				stopTrack(this.counter);
			}
			this.counter = -1;
			if (GameCanvas.hasExtraItems) {
				queueTrack(0, stageTable[GameCanvas.selectedIndex * 6 + 0]);
			}
			break;
		}
		}
		return ++n;
	}
	
	private void shutdown() {
		// Media is released and memory collected before the current playback is stopped.
		releaseMedia();
		System.gc();
		stopCurrent();
	}
}
