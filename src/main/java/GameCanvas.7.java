import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public int offsetX; public int offsetY;
    public static int selectedLevel = 0;
    public static final int[] frameTable = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
    // Durations for the timer gauge, one entry per cost index.
    public static final int[] delayTable = {
            195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000
    };
    public static final int[][] keyMasks = {
            {2, 4112, 17444, 8256, 8},
            {4240, 2, 17444, 8, 8768}
    };
    public static int pendingKey;

    public static final int[][] itemTable;

    public static Graphics screenGraphics;
    public static int currentLevel;
    public static boolean redrawPending;
    public static boolean hardMode;
    public static byte[][] dataBlocks;
    public static Graphics3D graphics3D;
    public int frameCount;
    public int previousState;
    public Sprite backdrop;
    public static int countdown;
    public static int blinkPhase;
    public static int nameIndex;
    public static Sprite[] uiSprites;
    public Sprite[] barSprites;
    public int coinCount;
    public int animPhase;
    public int[] holdStates;
    public static int gameState;
    public static int blinkToggle;
    public static int subState;
    public static boolean autoRepeat;
    public static int clearedCount;
    public int combo = 0;
    public int comboLevel;
    public int barValue;
    public static int bestStage;
    public int cycleCounter;
    public int endTimer;
    public int hintTimer;
    public int messageId;
    public int hintCounter;
    public static int nextState;
    public static int textPage;
    public static Sprite activeSprite;
    public int costIndex;
    public static int eventCount;
    public static int menuX;
    public static int bonusTimer;
    public static int bonusStage;
    public static int bonusLevel;

    // Draw the bottom-corner markers that belong to the current pending key state.
    private static void drawBorderTiles() {
        if (uiSprites[3] == null && screenState != 0) return;
        if (pendingKey == 20 || screenState == 5) return;
        if (pendingKey == 0 || pendingKey == 1 || pendingKey == 2)
            uiSprites[3].drawFrame(1, 10, 192, 0);
        if (pendingKey == 1)
            uiSprites[3].drawFrame(0, 10, 195, 0);
        if (pendingKey == 4)
            uiSprites[3].drawFrame(0, 10, 195, 0);
        if (pendingKey == 2 || pendingKey == 3)
            uiSprites[3].drawFrame(2, 162, 192, 0);
    }

    public static int screenState;
    private void drawHeader() {
        // Draw the HUD bar: coin and cleared-count read-outs, plus the gauge.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, uiSprites[8].getFrameHeight(0));
        screenGraphics.setColor(13986304);
        screenGraphics.drawLine(0, uiSprites[8].getFrameHeight(0), 176, uiSprites[8].getFrameHeight(0));
        drawTextWithFont(0, uiSprites[1], new StringBuffer().append("$").append(coinCount).toString(), 174, 0, 24);
        drawTextWithFont(0, uiSprites[1], new StringBuffer().append("").append(clearedCount).toString(), 98, 0, 17);

        uiSprites[8].drawFrame(0, 0, 0, 0);
        if (altitude <= 3 && cycleCounter > altitude) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawRoundRect(0, 0, uiSprites[8].getFrameWidth(0) - 2, uiSprites[8].getFrameHeight(0) - 2, 2, 2);
        }
        // Scale the altitude and end timer into a 0-96 gauge range.
        int progress;
        if (altitude > 3) {
            progress = 4 + endTimer * (altitude - 3);
        } else {
            progress = 4 + endTimer * altitude / 4;
        }
        progress = progress * uiSprites[8].getFrameWidth(0) / 96;
        int foregroundX = progress;
        // Nudge the marker by one pixel on alternate animation phases.
        int edgeWidth = animPhase > 1 ? 0 : 1;
        uiSprites[8].drawFrame(1, foregroundX - edgeWidth, 0, 0);

        if (altitude <= 3 && cycleCounter > altitude) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawRect(0, 0, 175, 194);
        }
    }

    public static int altitude;
    private void drawHealthBar() {
        // Draw the timer gauge. Its fill is mapped from the elapsed time against the
        // level table (hard mode) or against the duration table (otherwise).
        int fillY;
        if (elapsedTime < 0L) {
            fillY = uiSprites[8].getFrameHeight(2) - 4 + 65;
        } else if (hardMode) {
            int fillHeight = roundFixedPoint(toFixedPoint((int) elapsedTime) / c[selectedLevel * 6 + 2] * (uiSprites[8].getFrameHeight(2) - 4));
            fillY = uiSprites[8].getFrameHeight(2) - 4 + 65 - fillHeight;
        } else {
            int fillHeight = roundFixedPoint(toFixedPoint((int) elapsedTime) / delayTable[costIndex] * (uiSprites[8].getFrameHeight(2) - 4));
            fillY = uiSprites[8].getFrameHeight(2) - 4 + 65 - fillHeight;
        }
        if (fillY < 65) fillY = 65;
        uiSprites[8].drawFrame(2, uiSprites[8].getFrameWidth(3), 65, 0);
        uiSprites[8].drawFrame(3, uiSprites[8].getFrameWidth(3) - 1, fillY + 2, 0);
    }

    private void drawProgressBar() {
        // Draw the bar gauge. It shakes when full or while autoRepeat is set, and the fill
        // is clipped to the current bar value.
        final int centerX = 154;
        int playerX = centerX;
        if (barValue == 6000 || autoRepeat)
            playerX += (animPhase > 1 ? (-animPhase + 1) : animPhase);

        barSprites[0].drawFrame(0, playerX, 97, 0);
        int filled = barValue * barSprites[1].getFrameHeight(0) / 6000;
        screenGraphics.setClip(0, 97 + (barSprites[1].getFrameHeight(0) >> 1) - (filled), 176, filled);
        if (barValue == 6000) playerX -= ((animPhase > 1 ? (-animPhase + 1) : animPhase) << 1);
        barSprites[1].drawFrame(0, playerX, 97, 0);
        screenGraphics.setClip(0, 0, 176, 195);
        if (gameState != 2) return;

        // Once the bar is full, show the first hint for a while, then the second one.
        if (barValue == 6000) {
            if (hintCounter == -1) hintCounter = 40;
            if (hintCounter > 0) {
                hintCounter--;
                drawHeadingText(0, getString(48), 88, 48, 88, 48 - (uiSprites[2].getFontHeight() << 1), 0, 17);
            } else {
                drawHeadingText(0, getString(49), 88, 48 - (uiSprites[2].getFontHeight() << 1) + 40, 88, 48 - (uiSprites[2].getFontHeight() << 1), 0, 3);
            }
        } else {
            hintCounter = -1;
        }
    }

    public int laneY;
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
            if (i < slideRemainder || frameBase + 1 >= uiSprites[7].paletteCount || combo <= 8)
                frame = frameBase;
            else
                frame = frameBase + 1;
            if (frame >= uiSprites[7].paletteCount) frame = uiSprites[7].paletteCount - 1;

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
        if (bestScore > 0) {
            int flash = bestScore % uiSprites[5].getAnimationLength(2);

            if (autoRepeat) {
                // Reveal the layers one per tick, then keep only the middle one.
                for (int i = 0; i < 5; i++) {
                    if (40 - bestScore >= 5 && i != 2 || 40 - bestScore != i && 40 - bestScore < 5)
                        continue;
                    if (bestScore > 30) {
                        layoutRow(i, 101);
                        uiSprites[5].setPalette(i);
                        uiSprites[5].drawAnimation(2, flash, drawX, laneY, 0);
                    }
                }
            } else {
                // Show the selected layer, then the caption for the current combo tier.
                if (holdStates[bestStage << 1] != -1 && bestScore > 30) {
                    layoutRow(bestStage, 101);
                    uiSprites[5].setPalette(bestStage);
                    uiSprites[5].drawAnimation(2, flash, drawX, laneY, 0);
                }
                int labelId = 33 + (combo / 8 - 1);
                if (labelId > 36) labelId = 36;
                if (labelId < 33) labelId = 33;
                if (barValue == 6000) {
                    drawTextWithFont(0, uiSprites[1], getString(labelId), 88, uiSprites[8].getFrameHeight(0) + 12, 3);
                } else {
                    drawTextWithFont(0, uiSprites[1], getString(labelId), 88, 48, 3);
                }
            }
            bestScore--;
        } else {
            bestStage = -1;
        }
    }

    public int bestCombo;
    public int menuIndex;
    public static boolean soundOn;
    private static boolean musicEnabled;
    // Handle input on the options sub-menu: cycle the selected row and toggle its value.
    private void handleMenuInput() {
        if (isKeyDown(32768)) {
            nextState = 0;
        } else if (isKeyDown(65536) || isReleased(16416)) {
            if (cursorOffset == 2) {
                blinkToggle = blinkToggle + 1 & 1;
            } else if (cursorOffset == 0) {
                soundOn = !soundOn;
                if (soundOn) countdown = 1500;
            } else if (cursorOffset == 1) {
                musicEnabled = !musicEnabled;
                if (musicEnabled) vibrate(100);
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

    public static int cursorOffset;
    // Draw the options sub-menu board, marking the focused row and echoing each setting's state.
    private void drawOptionsMenu() {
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

        if (musicEnabled) {
            musicText = getString(27) + " " + getString(22);
        } else {
            musicText = getString(27) + " " + getString(23);
        }

        drawTextWithFont(musicRow, uiSprites[1], musicText, uiSprites[3].getFrameWidth(3) + 44, 65 + 12, 20);
        int costRow = cursorOffset == 2 ? 1 : 0;
        drawTextWithFont(costRow, uiSprites[1], new StringBuffer().append(getString(25)).append(" ").append(blinkToggle + 1).toString(), uiSprites[3].getFrameWidth(3) + 44, 65 + 24, 20);
        uiSprites[3].drawFrame(3 + blinkPhase, 44, 65 + cursorOffset * 12 + (uiSprites[3].getFrameHeight(3) >> 1), 0);
    }

    private void handleMainMenuInput() {
        // Six rows; confirming the first one leaves the menu like the back key does.
        if (isKeyDown(32768) || (isKeyDown(65536) || isReleased(16416)) && menuIndex == 0) changeState();
        else if (isKeyDown(65536) || isReleased(16416)) {
            if (menuIndex == 5) {
                nextState = 3;
                startLevel(2);
            } else if (menuIndex == 3) {
                startLevel(2);
                nextState = 4;
            } else if (menuIndex == 4) {
                nextState = 2;
                startLevel(2);
            } else if (menuIndex == 2) {
                nextState = 5;
                cursorOffset = 0;
            } else if (menuIndex == 1) {
                storeValue(3);
                drawPanelBackground();
                cursorOffset = 0;
                textPage = 0;
                System.gc();
                previousState = pendingKey;
                nextState = 1;
            }
        }

        if (isKeyDown(1028)) {
            menuIndex = menuIndex == 0 ? 5 : menuIndex - 1;
        } else if (isKeyDown(2304))
            menuIndex = menuIndex == 5 ? 0 : menuIndex + 1;
    }

    public static int headlinePhase;
    public static int menuY;
    public static int menuProgress;
    // Build the shared backdrop for the main and options menus.
    private void drawPanelBackground() {
        paintFrame();
        screenGraphics.setColor(5767168); // panel fill
        screenGraphics.fillRect(0, 53, 176, 96);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 53, 175, 96);
    }

    private void drawMainMenu() {
        // Screens 1 and 5 draw their own content.
        if (nextState == 1 || nextState == 5) return;
        drawPanelBackground();
        int sel0 = menuIndex == 0 ? 1 : 0;
        drawTextWithFont(sel0, uiSprites[1], getString(28), uiSprites[3].getFrameWidth(3) + 44, 65, 20);
        int sel1 = menuIndex == 1 ? 1 : 0;
        drawTextWithFont(sel1, uiSprites[1], getString(32), uiSprites[3].getFrameWidth(3) + 44, 65 + 12, 20);
        int sel2 = menuIndex == 2 ? 1 : 0;
        drawTextWithFont(sel2, uiSprites[1], getString(24), uiSprites[3].getFrameWidth(3) + 44, 65 + 24, 20);
        int sel3 = menuIndex == 3 ? 1 : 0;
        drawTextWithFont(sel3, uiSprites[1], getString(29), uiSprites[3].getFrameWidth(3) + 44, 65 + 36, 20);
        int sel4 = menuIndex == 4 ? 1 : 0;
        drawTextWithFont(sel4, uiSprites[1], getString(30), uiSprites[3].getFrameWidth(3) + 44, 65 + 48, 20);
        int sel5 = menuIndex == 5 ? 1 : 0;
        drawTextWithFont(sel5, uiSprites[1], getString(31), uiSprites[3].getFrameWidth(3) + 44, 65 + 60, 20);
        uiSprites[3].drawFrame(3 + blinkPhase, 44, 65 + menuIndex * 12 + (uiSprites[3].getFrameHeight(3) >> 1), 0);
    }

    public int menuRequest;
    public static int popupValue;

    // Start a short rising caption for the given string id.
    private void showPopup(int lastHint) {
        popupTimer = 60;
        this.lastHint = lastHint;
    }

    public int popupTimer;
    public int lastHint;
    public static int bestScore;
    // Draw the rising caption above the current draw position while its timer runs.
    private void drawPopup() {
        if (gameState == 3) return;

        if (popupTimer > 0) {
            layoutRow(2, 102);
            drawTextWithFont(0, uiSprites[1], getString(lastHint), drawX, laneY - 12 - (30 - popupTimer), 3);
            popupTimer -= 2;
        }
    }

    private void drawBadge() {
        // Show the current message in the large font.
        if (messageId == -1) return;
        int badgeY;
        if (subState == 5 && gameState == 4) badgeY = 130;
        else badgeY = 65;
        drawTextWithFont(0, uiSprites[2], getString(messageId), 88, badgeY, 3);
    }

    public static long elapsedTime;
    public long deadlineTime;
    // Show three lines once the elapsed time is far enough below zero, otherwise a single one.
    private static void drawCredits() {
        if (-elapsedTime > 300L) {
            uiSprites[2].drawString(getString(41), 88, 39, 3);
            int y = 39 + (uiSprites[2].getFontHeight() + uiSprites[2].lineSpacing << 1);
            uiSprites[2].drawString(getString(40), 88, y, 3);
            y += (uiSprites[2].getFontHeight() + uiSprites[2].lineSpacing << 1);
            uiSprites[2].drawString(getString(39), 88, y, 3);
        } else {
            uiSprites[2].drawString(getString(42), 88, 65, 3);
        }
    }

    public static int bonusBase;
    public static int bonusActive;
    public static int bonusIndex;
    private void updateHint() {
        // Show the message beside the bar while its timer runs, and clear it once nothing holds it.
        if (hintTimer > 0 && messageId != -1) {
            uiSprites[1].setPalette(0);
            uiSprites[1].drawString(getString(messageId), 175, 97 + (barSprites[0].getFrameHeight(0) >> 1), 9);
            hintTimer--;
        } else if (deadlineTime == -1L && gameState != 4) {
            messageId = -1;
        }

        // Show the live combo multiplier (capped at 5x) below the message.
        comboLevel = combo / 8 + 1;
        comboLevel = Math.min(comboLevel, 5);
        if (comboLevel > 1) {
            drawTextWithFont(0, uiSprites[1], new StringBuffer().append("X").append(comboLevel).toString(), 175, 97 + (barSprites[0].getFrameHeight(0) >> 1) + 12, 9);
        }
    }

    public static int bonusValue;
    public static int dirty;
    public static int bonusFlags;
    public static int hoverTicks;
    public static int iconId;
    // Show the current text page with its heading and the side arrows.
    private void drawLoadingScreen() {
        if (textPage + 96 < 103) drawText(1, getString(95), 88, 65, 3);
        else drawText(1, getString(102), 88, 65, 3);
        drawCenteredText(0, getString(textPage + 96), 88, 97, 172, uiSprites[0].getFontHeight() + uiSprites[0].lineSpacing << 1, 0);
        drawSideGauges();
    }

    private static void drawSideGauges() {
        uiSprites[3].drawFrame(3 + blinkPhase, 176 - uiSprites[3].getFrameWidth(3), 65, 0);
        uiSprites[3].drawFrame(5 + blinkPhase, uiSprites[3].getFrameWidth(5), 65, 0);
    }

    public int drawX;
    public int drawW;
    // Load the main font once.
    private void initResources() {
        if (uiSprites[0] != null) return;

        uiSprites[0] = new Sprite();
        loadResourceBlocks("/d0", 3L);
        packedData = getData(0);
        uiSprites[0].loadData(getData(1), 0);
        closeResources();
        Sprite.setFontMap(packedData);
        uiSprites[0].cacheImages(0, 0, -1, -1);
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
        uiSprites[0].drawWrappedString(s, arr, x, y, firstLine, currentLevel == 11 ? ((195 - backdrop.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - (backdrop.getFrameHeight(0) - 2) - 3) / (uiSprites[0].getFontHeight() + uiSprites[0].lineSpacing)) : 4, anchor);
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

    public int offX;
    // Draw up to four wrapped lines vertically centred on y.
    private void drawCenteredText(int fontIndex, String text, int cx, int y, int w, int h, int firstLine) {
        short[] sizes = uiSprites[0].wrapText(text, w, h);
        int lineCount = sizes[0];
        int shownLines = 4;
        if (lineCount - firstLine < 4) lineCount -= firstLine;
        if (4 > lineCount) shownLines = lineCount;
        drawWrappedText(fontIndex, text, cx, y - ((uiSprites[0].getFontHeight() + uiSprites[0].lineSpacing) * shownLines >> 1), w, h, firstLine, 17);
    }

    public static int fadeStep;
    public static boolean paused;
    // Replace the NAME and VERSION placeholders in a string.
    private static String formatTemplate(int key) {
        String name = null;
        String template = getString(key);
        int index;
        while ((index = template.indexOf("NAME")) != -1) {
            if (name == null) name = getString(82 + nameIndex);
            template = template.substring(0, index) + name + template.substring(index + "NAME".length());
        }
        while ((index = template.indexOf("VERSION")) != -1)
            template = template.substring(0, index) + ((MIDlet) GloftGILG.instance).getAppProperty("MIDlet-Version") + template.substring(index + "VERSION".length());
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

    public byte[] packedData;
    public static int eventValue;
    private static void clearCurrentItem() {
        activeSprite = null;
        focusIndex = -1;
    }

    private static void resetSlide() {
        if (activeSprite != null) {
            clearFlags = -activeSprite.getFrameWidth(0);
        }

        cursorX2 = 2;
    }

    private void beginStage(int i) {
        setItem(i, false);
    }

    private void setItem(int itemIndex, boolean wide) {
        focusIndex = itemIndex;
        iconId = 0;
        hoverTicks = 0;
        bonusBase = wide ? 172 : 84;
        dirty = 0;
        dropRate = wide ? 88 : (activeSprite.getFrameWidth(0) + 44 - 0);
        if (focusIndex != -1 && itemTable[currentLevel][2] != 2) {
            short[] arr = uiSprites[0].wrapText(formatTemplate(focusIndex), bonusBase, 40);
            cooldownStep = arr[0];
        } else {
            cooldownStep = 0;
        }
    }

    public static int dropRate;
    // Page through the item text four lines at a time; confirming on the last page finishes it.
    private void tickScroll() {
        hoverTicks += (int) frameDelta;
        if (hoverTicks > 500 || cooldownStep <= 4) {
            if (isReleased(16416) || isKeyDown(65536)) {
                if (4 >= cooldownStep - iconId) {
                    confirmChoice();
                    return;
                }
                iconId += 4;
                hoverTicks = 0;
            }
        }
    }

    // Slide the panel in, then move the active sprite back to its resting place.
    private static void animateSlide() {
        if (cursorX2 < 44) {
            cursorX2 += 8;
            if (cursorX2 > 44) cursorX2 = 44;
        } else {
            if (clearFlags < 0) {
                if (activeSprite != null) {
                    clearFlags += activeSprite.getFrameWidth(0) / 5;
                    if (clearFlags <= 0) return;
                }

                clearFlags = 0;
            }
        }
    }

    public static int clearFlags;
    public static int cursorX2;
    public static long frameDelta;
    private static int fadeTicks;
    private static int fadeRemaining;
    public static int focusIndex;
    public static int cooldownStep;
    public static int displayFlags;
    public int testCount;
}
