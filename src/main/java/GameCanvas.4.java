import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable {
    public static int selectedIndex = 0;// 用于存储当前选中的索引
    public static int menuPage = 0;
    public static final int[] frameTable = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
    public static final int[] delayTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] pairTable = {0, 9};
    public static int cursorOffset;// 用于存储光标偏移量
    public static Graphics screenGraphics;// 保存当前图形上下文
    public static boolean paused;
    public static boolean sfxEnabled;
    public static long lastTickTime;
    public static long frameDelta;// 帧间隔
    public static boolean hardMode;
    public static byte[][] resourceBlobs;
    public static SpriteGroup[] layerSets;// 存储图层集合
    public static int keysPressed;
    public static int keysReleased;
    public int scrollOffset;
    public Image bufferImage;
    public static Graphics3D graphics3D;
    public static final int[] frameIndexes;
    private static boolean musicEnabled;
    public int menuState;
    public String statusText;
    public static int gameMode;// 游戏模式
    public static int redrawCount;
    public int comboCount;
    public byte[] stageBlobs;
    public Sprite menuFrame;
    public static int tallyDelay;
    public static int medal;
    public static int delayTimer;
    public static int blinkPhase;// 闪烁相位
    public static final int[] scrollRows;
    public static final int[] stageNameIds;
    public static int[] history;
    public static int historyPos;// 当前页在 history 中的位置
    public static int bonus;
    public static int gradeLevel;
    public static int renderMode;
    public static int pendingIndex;
    public static Sprite[] uiLayers;// 存储UI图层集合
    public Sprite[] barSprites;
    public int counter;
    public int[] holdStates;
    public static boolean audioReady;
    public int[] rawTriples;
    public int[] noteTimes;
    public int[] noteTypes;
    public int[] noteLaneOffsets;
    public int[] spriteSpecs;
    public int noteCount;
    public static int gameState;// 游戏状态
    public static int blinkToggle;
    public static int playPhase;
    public long deadlineTime;
    public static int clearedCount;
    public int clearedStages;
    public int hitCount;
    public static int totalItems;
    public int comboStreak;
    public int displayFlags = 0;
    public int lives;
    public int coinCount;
    public int comboLevel;
    public static int redrawTimer;
    public int hitPoints;
    public int cursorX;
    public int deltaX;
    public static int bonusState;
    public static int beatIndex;
    public int boostTicks;
    public static int flashTimer;
    public int laneMask;
    public int noteCursor;
    public static int animPhase2;// 在 0..12 之间循环，跳过 6
    public static int dirtyFlags;
    public static int playerCount;
    public int difficultyLevel;// 难度级别
    public int costIndex;// 存储当前选中歌曲的索引
    public int backgroundIndex;
    public int stageIdx;
    public static boolean bonusUnlocked;
    public static int bonusTicks;
    public static int bestCombo;
    public static int bestScore;
    public static int bestStage;
    public static int altitude;
    public static int redrawCounter;
    public int tickCount;
    public static boolean soundOn;// 是否开启音效
    public static int choice;
    public static int deltaY;

    private void drawStageLabel(int stageIndex) {
        int i3 = menuFrame.frameHeight(0) - 2;
        drawText(1, getString(stageNameIds[stageIndex]), 88, i3, 17);
        int y = i3 + (uiLayers[0].lineHeight() + uiLayers[0].lineGap);
        String str = "";
        int j = 0;
        // Joins strings scrollRows[s] through scrollRows[s+1]-1 with spaces, so scrollRows needs
        // s+2 entries.
        for (int k = scrollRows[stageIndex]; k < scrollRows[stageIndex + 1]; k++) {
            str = new StringBuffer().append(str).append(getString(k)).append(" ").toString();
        }
        uiLayers[0].wrapText(str, 174, 195);
        drawWrappedText(0, str, 88, y, 176, (uiLayers[0].lineHeight() + uiLayers[0].lineGap) << 1, j, 17);
    }

    private void drawStageList(boolean z) {
        // Offsets 110 to 229 show list text. From 230 on, cursorOffset pages through stage labels
        // instead.
        if (cursorOffset + 110 < 230) {
            int yPos = menuFrame.frameHeight(0) - 2;
            int j = 0;
            int k = 0;
            int l = cursorOffset;
            // Entries are laid out until one would pass the bottom of the text area.
            for (; yPos < (menuFrame.frameHeight(0) - 2) + ((195 - menuFrame.frameHeight(1)) - uiLayers[3].frameHeight(15)) - (menuFrame.frameHeight(0) - 2) - 3 && l + 110 < 230; l++) {
                String text = formatTemplate(l + 110);
                // 第一个元素是换行后的行数
                short[] lines = uiLayers[0].wrapText(text, 166, (uiLayers[0].lineHeight() + uiLayers[0].lineGap) << 1);
                if (yPos + lines[0] * (uiLayers[0].lineHeight() + uiLayers[0].lineGap) >= (menuFrame.frameHeight(0) - 2) + ((195 - menuFrame.frameHeight(1)) - uiLayers[3].frameHeight(15)) - (menuFrame.frameHeight(0) - 2) - 3) {
                    k = l;
                    break;
                }
                // Drawing happens only when z is true and the entry lies before the next page
                // start, so a pass with z false only measures.
                if (z && l < history[historyPos + 1]) {
                    uiLayers[0].drawLines(text, lines, 88, yPos, 0, 4, 17);
                }
                yPos += (uiLayers[0].lineHeight() + uiLayers[0].lineGap) * lines[0];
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
            int n = 195 - menuFrame.frameHeight(1) - uiLayers[3].frameHeight(15) - (menuFrame.frameHeight(0) - 2) - 3;
            if (z) {
                // cursorOffset+110-230 equals cursorOffset-120, so the stage index is
                // (cursorOffset-120) divided by the lines per page.
                drawStageLabel((cursorOffset + 110 - 230) / (n / (uiLayers[0].lineHeight() + uiLayers[0].lineGap)));
            }
            if (history[historyPos + 1] == -1) {
                history[historyPos + 1] = history[historyPos] + (n / (uiLayers[0].lineHeight() + uiLayers[0].lineGap));
            }
        }
        drawScrollArrows();
    }

    private void drawScrollArrows() {
        if (cursorOffset != 0) {
            uiLayers[3].drawImage(13 + blinkPhase, 88, (menuFrame.frameHeight(0) - 2) - uiLayers[3].frameHeight(13), 0);
        }
        // The down arrow shows until the offset of the last stage page, which is 120 plus
        // (scrollRows.length-2) pages.
        if (cursorOffset < 120 + (scrollRows.length - 2) * ((195 - menuFrame.frameHeight(1) - uiLayers[3].frameHeight(15) - (menuFrame.frameHeight(0) - 2) - 3) / (uiLayers[0].lineHeight() + uiLayers[0].lineGap))) {
            int i = 195 - menuFrame.frameHeight(1);
            int c = uiLayers[3].frameHeight(15);
            uiLayers[3].drawImage(15 + blinkPhase, 88, (i - c) + 15, 0);
        }
    }

    private void resetMenuCursor() {
        animPhase2 = 0;
        beginStage(-1);
    }

    private static void adjustMenuCursor() {
        if (isKeyDown(8256) || isKeyDown(64)) {
            animPhase2++;
            // animPhase2 skips 6 in both directions. Stepping up past 12 wraps to 0, and stepping
            // below 0 wraps to 12.
            if (animPhase2 + 96 == 102) {
                animPhase2++;
            }
            if (animPhase2 + 96 > 108) {
                animPhase2 = 0;
                return;
            }
            return;
        }
        if (isKeyDown(4112) || isKeyDown(16)) {
            animPhase2--;
            if (animPhase2 + 96 == 102) {
                animPhase2--;
            }
            if (animPhase2 < 0) {
                animPhase2 = 12;
            }
        }
    }

    private void refreshView() {
        drawLoadingScreen();
    }

    private void activateMenuItem() {
        if (cursorOffset == 3) {
            // Item 3 starts a level only when bonusUnlocked is set and gameMode is neither 1 nor
            // 2.
            if (bonusUnlocked && gameMode != 2 && gameMode != 1) {
                startLevel(2);
                return;
            }
            return;
        }
        if (cursorOffset == 2) {
            // Flips between 0 and 1, which the menu shows as 1 or 2.
            blinkToggle = (blinkToggle + 1) & 1;
            return;
        }
        if (cursorOffset == 0) {
            soundOn = !soundOn;
            if (soundOn) {
                // Turning sound on sets delayTimer to 1500. Turning it off stops the current sound
                // right away.
                delayTimer = 1500;
                return;
            } else {
                stopCurrent();
                return;
            }
        }
        if (cursorOffset == 1) {
            musicEnabled = !musicEnabled;
            if (musicEnabled) {
                vibrate2(100);
            }
        }
    }

    /**
     * cursorOffset cycles through 0 to 3, and entry 3 is reachable only when bonusUnlocked. When
     * locked, stepping down from 2 skips 3, reaches 4 and wraps to 0.
     */
    private static void moveMenuSelection() {
        if (isKeyDown(2304)) {
            cursorOffset++;
            if (!bonusUnlocked && cursorOffset == 3) {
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
            if (!bonusUnlocked && cursorOffset == 3) {
                cursorOffset--;
            }
            if (cursorOffset < 0) {
                if (bonusUnlocked) {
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
     * selected or bonusUnlocked is set.
     */
    private void drawMainMenu() {
        String text;
        if (soundOn) {
            text = new StringBuffer().append(getString(391)).append(" ").append(getString(394)).toString();
        } else {
            text = new StringBuffer().append(getString(391)).append(" ").append(getString(395)).toString();
        }
        if (cursorOffset == 0) {
            drawTextWithFont(1, uiLayers[1], text, 88, (menuFrame.frameHeight(0) - 2) + 24, 17);
            drawSelectedText(text, (menuFrame.frameHeight(0) - 2) + 24 + 0);
        } else {
            drawTextWithFont(0, uiLayers[1], text, 88, (menuFrame.frameHeight(0) - 2) + 24, 17);
        }
        String text2;
        if (musicEnabled) {
            text2 = new StringBuffer().append(getString(392)).append(" ").append(getString(394)).toString();
        } else {
            text2 = new StringBuffer().append(getString(392)).append(" ").append(getString(395)).toString();
        }
        if (cursorOffset == 1) {
            drawTextWithFont(1, uiLayers[1], text2, 88, 12 + (menuFrame.frameHeight(0) - 2) + 24, 17);
            drawSelectedText(text2, 12 + (menuFrame.frameHeight(0) - 2) + 24 + 0);
        } else {
            drawTextWithFont(0, uiLayers[1], text2, 88, 12 + (menuFrame.frameHeight(0) - 2) + 24, 17);
        }
        String text3 = new StringBuffer().append(getString(390)).append(" ").append(blinkToggle + 1).toString();
        if (cursorOffset == 2) {
            drawTextWithFont(1, uiLayers[1], text3, 88, 24 + (menuFrame.frameHeight(0) - 2) + 24, 17);
            drawSelectedText(text3, 24 + (menuFrame.frameHeight(0) - 2) + 24 + 0);
        } else {
            drawTextWithFont(0, uiLayers[1], text3, 88, 24 + (menuFrame.frameHeight(0) - 2) + 24, 17);
        }
        String text4 = getString(393);
        if (cursorOffset == 3) {
            drawTextWithFont(1, uiLayers[1], text4, 88, 36 + (menuFrame.frameHeight(0) - 2) + 24, 17);
            drawSelectedText(text4, 36 + (menuFrame.frameHeight(0) - 2) + 24 + 0);
        } else if (bonusUnlocked) {
            drawTextWithFont(0, uiLayers[1], text4, 88, 36 + (menuFrame.frameHeight(0) - 2) + 24, 17);
        }
    }

    private void drawSelectedText(String text, int y) {
        if (gameMode != 2 && gameMode != 1) {
            loadFontData(text, uiLayers[1]);
        }
    }

    private void updateMenu2() {
        updateProgress2();
        if (isKeyDown(8256) || isKeyDown(4112)) {
            // There are only two choices, 0 and 1, and either key toggles between them.
            cursorOffset = (cursorOffset + 1) & 1;
        }
    }

    private void updateProgress2() {
        switch (gradeLevel) {
        case 0:
            tallyDelay += frameDelta;// 累计等待时间
            // The count-up starts only after 1200 of accumulated frameDelta.
            if (tallyDelay >= 1200) {
                gradeLevel = 1;
            }
            break;
        case 1:
            // 每次按最高位逐步把 bonus 转入 bonusTicks
            if (bonus > 0) {
                tallyDelay = 0;
                int i1 = 1000000;// 初始值
                // Each call moves one chunk from bonus to bonusTicks. The chunk is a quarter of
                // the largest power of ten not above bonus, or 1 once bonus is below 10. Example:
                // bonus 350 finds 100 and moves 25, leaving 325; bonus 7 moves 1. The chunk never
                // exceeds bonus, so bonus ends at exactly 0, and only then does gradeLevel become
                // 2.
                while (i1 > 0) {
                    if (bonus / i1 >= 1) {
                        if (i1 != 1) {
                            i1 >>= 2;
                        }
                        bonusTicks += i1;// 增加bonusTicks
                        bonus -= i1;
                        if (bonus == 0) {
                            bonus = 0;
                            gradeLevel = 2;// 设置为2
                            return;
                        }
                        return;
                    }
                    i1 /= 10;// 将数字缩小10倍
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Rows appear in stages as gradeLevel rises. Below 1, only the top rows show; 1 adds the rows
     * at +48 and +60; 2 adds the final row or the two choices. deadlineTime -1 shows 100% and the
     * count rows. Otherwise the percentage is deadlineTime relative to the track length.
     */
    private void drawStats() {
        drawTextWithFont(0, uiLayers[1], getString(300), 11, (menuFrame.frameHeight(0) - 2) + 0 + 0, 0);
        if (deadlineTime == -1) {
            drawTextWithFont(1, uiLayers[1], "100%", 165, (menuFrame.frameHeight(0) - 2) + 0 + 0, 24);
        } else if (hardMode) {
            drawTextWithFont(1, uiLayers[1], new StringBuffer().append("").append((deadlineTime * 100) / levelTable[(selectedIndex * 6) + 2]).append("%").toString(), 165, (menuFrame.frameHeight(0) - 2) + 0 + 0, 24);
        } else {
            // The multiplication is done in long. Example: deadlineTime 97500 against 195000 shows
            // 50%.
            drawTextWithFont(1, uiLayers[1], new StringBuffer().append("").append((deadlineTime * 100) / delayTable[costIndex]).append("%").toString(), 165, (menuFrame.frameHeight(0) - 2) + 0 + 0, 24);
        }
        if (deadlineTime == -1) {
            drawTextWithFont(0, uiLayers[1], getString(301), 11, (menuFrame.frameHeight(0) - 2) + 0 + 12, 0);
            drawTextWithFont(1, uiLayers[1], new StringBuffer().append("").append(clearedCount).append("/").append(totalItems).toString(), 165, (menuFrame.frameHeight(0) - 2) + 0 + 12, 24);
        }
        if (deadlineTime == -1) {
            drawTextWithFont(0, uiLayers[1], getString(302), 11, (menuFrame.frameHeight(0) - 2) + 0 + 24, 0);
            drawTextWithFont(1, uiLayers[1], new StringBuffer().append("").append(clearedStages).append("/").append(clearedCount).toString(), 165, (menuFrame.frameHeight(0) - 2) + 0 + 24, 24);
        }
        drawTextWithFont(0, uiLayers[1], getString(303), 11, (menuFrame.frameHeight(0) - 2) + 0 + 36, 0);
        // totalItems must be nonzero, or the division throws ArithmeticException.
        drawTextWithFont(1, uiLayers[1], new StringBuffer().append("").append((clearedStages * 100) / totalItems).append("%").toString(), 165, (menuFrame.frameHeight(0) - 2) + 0 + 36, 24);
        if (gradeLevel < 1) {
            return;
        }
        if (deadlineTime == -1) {
            drawTextWithFont(0, uiLayers[1], getString(304), 11, (menuFrame.frameHeight(0) - 2) + 0 + 48, 0);
            drawTextWithFont(1, uiLayers[1], formatNumber(counter), 165, (menuFrame.frameHeight(0) - 2) + 0 + 48, 24);
        }
        if (deadlineTime == -1) {
            drawTextWithFont(0, uiLayers[1], getString(374), 11, (menuFrame.frameHeight(0) - 2) + 0 + 60, 0);
            drawTextWithFont(1, uiLayers[1], formatNumber(bonusTicks), 165, (menuFrame.frameHeight(0) - 2) + 0 + 60, 24);
        }
        if (gradeLevel < 2) {
            return;
        }
        if (deadlineTime != -1) {
            drawTextWithFont(0, uiLayers[1], getString(306), 88, (menuFrame.frameHeight(0) - 2) + 0 + 72, 17);
            if (cursorOffset == 0) {
                drawTextWithFont(1, uiLayers[1], getString(297), 44, (menuFrame.frameHeight(0) - 2) + 0 + 96, 3);
                drawTextWithFont(0, uiLayers[1], getString(298), 132, (menuFrame.frameHeight(0) - 2) + 0 + 96, 3);
                return;
            } else {
                drawTextWithFont(0, uiLayers[1], getString(297), 44, (menuFrame.frameHeight(0) - 2) + 0 + 96, 3);
                drawTextWithFont(1, uiLayers[1], getString(298), 132, (menuFrame.frameHeight(0) - 2) + 0 + 96, 3);
                return;
            }
        }
        if (bonus == 0) {
            drawTextWithFont(0, uiLayers[1], getString(305), 11, (menuFrame.frameHeight(0) - 2) + 0 + 84, 0);
            drawTextWithFont(1, uiLayers[1], getString(307 + medal), 165, (menuFrame.frameHeight(0) - 2) + 0 + 84, 24);
        }
    }

    private void drawSelectorArrows() {
        if (deadlineTime == -1) {
            return;
        }
        int y = 84 + (menuFrame.frameHeight(0) - 2);

        int x = 0;// x坐标
        if (cursorOffset == 0) {
            x = 44;
        } else {
            x = 132;
        }
        // This puts y 96 below the top, the same row as the two choices drawn in drawStats. The
        // arrows sit two arrow widths to the left and right of the selected choice's centre.
        y -= -12 + 0;
        uiLayers[3].drawImage(3 + blinkPhase, x - (uiLayers[3].frameWidth(3) << 1), y, 0);
        uiLayers[3].drawImage(5 + blinkPhase, x + (uiLayers[3].frameWidth(5) << 1), y, 0);
        return;
    }

    private void loadStage() {
        loadResource("/d4");
        int best;
        int j;
        if (hardMode) {
            best = selectedIndex + 8;
            j = levelTable[(selectedIndex * 6) + 0];// 读取关卡数据
        } else {
            // Outside hard mode there are 8 songs per difficulty, so song 3 at difficulty 1 reads
            // entry 38+3+8 = 49. Hard mode reads selectedIndex+8 and takes the sprite-spec entry
            // from column 0 of its levelTable row.
            best = 38 + costIndex + (difficultyLevel * 8);
            j = costIndex;
        }
        rawTriples = decodeIntArray(best, true);
        // The data is read as triples. If the length is not divisible by 3, the leftover values
        // are dropped.
        noteCount = rawTriples.length / 3;
        noteTimes = new int[noteCount];
        noteTypes = new int[noteCount];
        noteLaneOffsets = new int[noteCount];
        for (int k2 = 0; k2 < noteCount; k2++) {
            noteTimes[k2] = rawTriples[k2 * 3];
            noteTypes[k2] = rawTriples[(k2 * 3) + 1];
            noteLaneOffsets[k2] = rawTriples[(k2 * 3) + 2];
        }
        rawTriples = null;
        spriteSpecs = decodeIntArray(j, true);
        // The release comes after both decodes, since both read from the "/d4" load.
        releaseResources2();
    }

    private void clearStageArrays() {
        noteTimes = null;
        noteTypes = null;
        noteLaneOffsets = null;
        spriteSpecs = null;
    }

    /**
     * Each call performs one loading step and returns the next step number. Steps 1, 37, 47 and 48
     * do nothing. Step 52 returns 52 again, so once the loader reaches it, it stays there.
     */
    private int advanceStepAlt(int i) {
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
                uiLayers[5] = new Sprite();
                uiLayers[5].load(getData(0), 0);
                break;
            case 5:
                uiLayers[7] = new Sprite();
                uiLayers[7].load(getData(2), 0);
                uiLayers[8] = new Sprite();
                uiLayers[8].load(getData(3), 0);
                break;
            case 6:
                uiLayers[6] = new Sprite();
                uiLayers[6].load(getData(4), 0);
                releaseResources2();
                break;
            case 7:
                // Step 8 reads its entries from this load and then releases it.
                loadResource("/d0");
                break;
            case 8:
                uiLayers[1] = new Sprite();
                uiLayers[2] = new Sprite();
                stageBlobs = getData(0);
                uiLayers[1].load(getData(2), 0);
                // The palette is applied right after each load and before the next one.
                Sprite.applyPalette(stageBlobs);
                uiLayers[2].load(getData(3), 0);
                Sprite.applyPalette(stageBlobs);
                uiLayers[2].lineGap = 3;
                releaseResources2();
                break;
            case 9:
                for (k = 0; k < uiLayers[2].imageCount; k++) {
                    uiLayers[2].mapColors(k, 0, -1, -1);
                }
                uiLayers[2].buildImages();
                // Unlike uiLayers[2], the last image of uiLayers[1] is not mapped.
                for (k = 0; k < uiLayers[1].imageCount - 1; k++) {
                    uiLayers[1].mapColors(k, 0, -1, -1);
                }
                uiLayers[1].buildImages();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // 分 7 步处理 uiLayers[5] 的图像
                for (k = uiLayers[5].imageCount * (i - 10) / 7; k < uiLayers[5].imageCount * ((i - 10) + 1) / 7; k++) {
                    // The second-to-last image gets a single one-index mapping, and the last image
                    // is left unmapped.
                    if (k == uiLayers[5].imageCount - 2) {
                        uiLayers[5].mapColors(k, 11, 11, -1);
                    } else if (k != uiLayers[5].imageCount - 1) {
                        uiLayers[5].mapColors(k, 0, 19, -1);
                        uiLayers[5].mapColors(k, 20, 20, -1);
                        uiLayers[5].mapColors(k, 22, 21, -1);
                        uiLayers[5].mapColors(k, 23, 25, -1);
                        uiLayers[5].mapColors(k, 26, -1, -1);
                    }
                }
                break;
            case 17:
                uiLayers[5].buildImages();
                break;
            case 18:
            case 19:
            case 20:
                // 分 3 步处理 uiLayers[6] 的图像
                for (k = uiLayers[6].imageCount * (i - 18) / 3; k < uiLayers[6].imageCount * ((i - 18) + 1) / 3; k++) {
                    if (k < 5) {
                        if (k != 2) {
                            if (k < 2) {
                                uiLayers[6].mapColors(k, k * 6, ((k + 1) * 6) - 1, -1);
                                uiLayers[6].mapColors(k, 13 + (k * 12), (13 + ((k + 1) * 12)) - 1, -1);
                            } else {
                                // Images 3 and 4 reuse the index ranges of images 1 and 0, since
                                // 5-k-1 gives 1 and 0.
                                uiLayers[6].mapColors(k, (5 - k - 1) * 6, ((5 - k - 1 + 1) * 6) - 1, -1);
                                uiLayers[6].mapColors(k, 13 + ((5 - k - 1) * 12), (13 + ((5 - k - 1 + 1) * 12)) - 1, -1);
                            }
                        } else {
                            // Image 2 maps only the single indices 12 and 37.
                            uiLayers[6].mapColors(k, 12, 12, -1);
                            uiLayers[6].mapColors(k, (12 * k) + 13, (12 * k) + 13, -1);
                        }
                    } else {
                        // Every image from 5 on maps the range 0 to 12.
                        uiLayers[6].mapColors(k, 0, 12, -1);
                    }
                }
                break;
            case 21:
                uiLayers[6].buildImages();
                for (k = 0; k < 4; k++) {
                    uiLayers[7].mapColors(0, k, k, -1);
                }
                break;
            case 22:
                for (k = 0; k < uiLayers[7].imageCount; k++) {
                    for (int k2 = 4; k2 < 8; k2++) {
                        uiLayers[7].mapColors(k, k2, k2, -1);
                    }
                }
                uiLayers[7].buildImages();
                break;
            case 23:
                uiLayers[8].mapColors(0, 0, -1, -1);
                uiLayers[8].buildImages();
                this.holdStates = new int[4];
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
                    releaseResources2();
                    Object breakPoint = null;
                    break;
                }
            case 26:
                // Steps 27 to 36 read from this load; the release happens in step 38.
                loadResource("/d1");
                break;
            case 27:
                uiLayers[12] = new Sprite();
                // In hard mode the background entry is 7 plus pendingIndex, otherwise 7 plus
                // backgroundIndex.
                uiLayers[12].load(getData(7 + (hardMode ? pendingIndex : backgroundIndex)), 0);
                break;
            case 28:
                uiLayers[12].mapColors(0, 0, -1, -1);
                uiLayers[12].buildImages();
                break;
            case 29:
                uiLayers[10] = new Sprite();
                uiLayers[10].load(getData(5), 0);
                break;
            case 30:
                uiLayers[10].mapColors(0, 0, -1, -1);
                uiLayers[10].buildImages();
                break;
            case 31:
                uiLayers[11] = new Sprite();
                uiLayers[11].load(getData(6), 0);
                break;
            case 32:
                uiLayers[11].mapColors(0, 0, -1, -1);
                uiLayers[11].buildImages();
                break;
            case 33:
                uiLayers[14] = new Sprite();
                uiLayers[14].load(getData(11), 0);
                break;
            case 34:
                uiLayers[14].mapColors(0, 0, -1, -1);
                uiLayers[14].buildImages();
                break;
            case 35:
                uiLayers[13] = new Sprite();
                uiLayers[13].load(getData(10), 0);
                break;
            case 36:
                uiLayers[13].mapColors(0, 0, -1, -1);
                uiLayers[13].buildImages();
                break;
            case 38:
                releaseResources2();
                if (renderMode == 0) {
                    // Gradients are created only when renderMode is 0.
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
                    // reads 2 and 3. resourceBlobs needs at least two slots.
                    int j = hardMode ? levelTable[(selectedIndex * 6) + 3] : stageIdx;
                    int i2 = (j * 2) + 0;
                    k = 0;
                    while (k < 2) {
                        resourceBlobs[k] = getData(i2 + k);
                        k++;
                    }
                    releaseResources2();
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
                    int i3 = hardMode ? levelTable[(selectedIndex * 6) + 3] : stageIdx;
                    // pairTable holds each stage's first entry, and the last stage runs up to
                    // entry 19. i3 must be 0 or 1, or the lookup throws
                    // ArrayIndexOutOfBoundsException.
                    int j2 = pairTable[i3];
                    int k3 = i3 < pairTable.length - 1 ? pairTable[i3 + 1] : 20;
                    // Entries are split into thirds over steps 42 to 44 and stored from
                    // uiLayers[16] upward. Stage 1 loads entries 9–11, 12–15 and 16–19 into
                    // uiLayers[16] through uiLayers[26].
                    k = j2 + ((k3 - j2) * (i - 42)) / 3;
                    while (k < j2 + ((k3 - j2) * ((i - 42) + 1)) / 3) {
                        int k4 = (16 + k) - j2;
                        uiLayers[k4] = new Sprite();
                        uiLayers[k4].load(getData(k), 0);
                        uiLayers[k4].mapColors(0, 0, -1, -1);
                        uiLayers[k4].buildImages();
                        k++;
                    }
                    break;
                }
            case 45:
                releaseResources2();
                break;
            case 46:
                initModels();
                break;
            case 49:
                if (hardMode) {
                    loadSoundChunk(levelTable[(selectedIndex * 6) + 0]);
                    setCurrentTrack(levelTable[(selectedIndex * 6) + 0]);
                } else {
                    loadSoundChunk(costIndex);
                    setCurrentTrack(costIndex);
                }
                break;
            case 50:
                loadResources();
                break;
            case 51:
                System.currentTimeMillis();
                break;
            case 52:
                // 停留在这一步
                i--;
                break;
            default:
                break;
        }
        i++;
        return i;
    }

    private void clearScreenState() {
        uiLayers[1] = null;
        uiLayers[5] = null;
        uiLayers[7] = null;
        uiLayers[8] = null;
        uiLayers[6] = null;
        uiLayers[1] = null;
        uiLayers[2] = null;
        barSprites = null;
        releaseImages();
        releaseResources();
        // The player is stopped and closed only if it was started. stopCurrent runs either way.
        if (isPlayerStarted()) {
            stopPlayer();
            closePlayer();
        }
        stopCurrent();
        audioReady = false;
        this.statusText = null;
    }

    private void paintFrame() {
        screenGraphics.setClip(0, 0, 176, 195);
        drawFrame();
        // Only renderTrack is drawn between applyShake and undoShake. Everything drawn after
        // undoShake is unaffected.
        applyShake();
        updateAnimation();
        renderTrack();
        undoShake();
        drawEffects();
        drawScrollingTiles();
        drawProgressBar();
        drawHealthBar();
        drawPopup();
        updateHint();
        // && binds tighter than ||, so this reads as (playPhase 6 and gameState 4) or gameState 5.
        if (playPhase == 6 && gameState == 4 || gameState == 5) {
            drawScreenTop();
        }
        drawHeader();
    }
}
