import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

   // Two-byte little-endian count, then values stored as 7-bit groups with a continuation bit;
   // with delta set, each value past the first triple adds to the value three places earlier.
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
         // element 3 adds element 0 and element 4 adds element 1.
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
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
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

      // frameTable rows are {first index, last index, third value} per world. The range is
      // inclusive, so row 1 covers levels 5..9.
      for (int k = frameTable[highestWorld * 3 + 0]; k <= frameTable[highestWorld * 3 + 1]; ++k) {
         if (unlockedLevels[k] > 0) {
            ++filled;
         }
      }

      // The page counts as full once filled reaches last minus first of currentWorld, for example
      // 4 entries for the range 5..9. While it is 0, the last entry is skipped in drawing and in
      // cursor wrapping.
      if (filled >= frameTable[currentWorld * 3 + 1] - frameTable[currentWorld * 3 + 0])
         hasFullPage = 1;
      else
         hasFullPage = 0;
   }

   private void drawMenuEntries() {
      int row = 0;
      int k = frameTable[highestWorld * 3 + 0] + scrollTop;
      int y = this.backdrop.getFrameHeight(0) - 2 + 0;

      for (; k <= frameTable[highestWorld * 3 + 1] && row < 3; ++k, ++row) {
         // In phase 5 only the selected entry is drawn, but y still advances, so that entry keeps
         // its row position. The continue below skips the advance.
         if (phase != 5 || k == selectedLevel) {
            if (hasFullPage == 0 && k == frameTable[highestWorld * 3 + 1])
               continue;
            boolean selected;
            if (k == selectedLevel && (phase != 5 || (animFrame & 2) != 0))
               selected = true;
            else
               selected = false;

            int stars;
            // While phase 2 counts up, pendingRow shows the animated rating, one star short on
            // blink.
            if (phase == 2 && k == pendingRow) {
               stars = starRating(pendingStep);
               if (blinkPhase != 0)
                  stars--;
            } else {
               stars = starRating(unlockedLevels[k]);
            }
            if (k == 0) {
               String label = getString(267);
               drawTextWithFont(selected?1:0, uiLayers[1], label, 88, y, 17);
               if (k == selectedLevel)
                  drawSelectedText(label, y);
            } else {
               String label = getString(stringIds[k * 6 + 0] + 268);
               drawTextWithFont(selected?1:0, uiLayers[1], label, 88, y, 17);
               if (k == selectedLevel)
                  drawSelectedText(label, y);
            }

            // Star slots sit at -2..2 widths around x 88, and the first `stars` of them are drawn.
            // A rating of 3 fills slots -2, -1 and 0.
            for (int level = -2; level <= 2; level++) {
               if (stars >= level + 2 + 1)
                  uiLayers[3].drawFrame(11, 88 + level * uiLayers[3].getFrameWidth(11), y + 12 + 2, 0);
            }
         }
         y += 12 + uiLayers[3].getFrameHeight(11);
      }

      if (phase == 2)
         this.updateStars();

      drawFooter();
   }

   private void drawPageArrows() {
      if (phase == 5 || phase == 3)
         return;

      if (screenTable[screen].length == 4) {
         return;
      }

      if (currentWorld != 0 || allUnlocked) {
         if (highestWorld != 0)
            uiLayers[3].drawFrame(9 + blinkPhase, 0, 97, 0);
         // frameTable.length / 3 is the number of worlds. The right arrow shows only when paging
         // right would be accepted by updateScreen.
         if ((!allUnlocked && highestWorld < currentWorld)
               || (allUnlocked && highestWorld < frameTable.length / 3 - 1))
            uiLayers[3].drawFrame(7 + blinkPhase, 176, 97, 0);
      }
   }

   private void updateScreen() {
      storeValue(2);
      boolean locked = phase == 5;

      // 8256 combines the masks for key code -4 and KEY_NUM6, and 4112 those for -3 and KEY_NUM4.
      // These buttons page between worlds, so the cursor and scroll reset and the selection moves
      // to the first entry of the new world.
      if (isKeyDown(8256) && !locked) {
         ++highestWorld;
         // The page is advanced first and then undone if it passes the limit. Without allUnlocked
         // the limit is currentWorld, otherwise the last row of frameTable.
         if ((!allUnlocked && highestWorld > currentWorld)
               || (allUnlocked && highestWorld >= frameTable.length / 3))
            --highestWorld;
         else {
            selectedLevel = frameTable[highestWorld * 3 + 0];
            cursor = 0;
            timer = 0;
            scrollTop = 0;
         }
         refreshPageFullness();
         return;
      }

      if (isKeyDown(4112) && !locked) {
         --highestWorld;
         if (highestWorld < 0)
            highestWorld = 0;
         else {
            timer = 0;
            cursor = 0;
            selectedLevel = frameTable[highestWorld * 3 + 0];
            scrollTop = 0;
         }
         refreshPageFullness();
         return;
      }

      // 2304 combines the masks for -2 and KEY_NUM8. The cursor wraps after the last entry, or at
      // the last entry while hasFullPage is 0, because that entry is then hidden.
      if (isKeyDown(2304) && !locked) {
         ++cursor;
         if (cursor > frameTable[highestWorld * 3 + 1] - frameTable[highestWorld * 3 + 0]
               || (cursor == frameTable[highestWorld * 3 + 1] - frameTable[highestWorld * 3 + 0]
                     && hasFullPage == 0)) {
            cursor = 0;
            scrollTop = 0;
         }
         selectedLevel = frameTable[highestWorld * 3 + 0] + cursor;
         timer = 0;
         // Keeps the cursor inside the three-row window that starts at scrollTop.
         if (cursor - scrollTop >= 3)
            scrollTop = cursor - 3 + 1;
         beginStage(350 + selectedLevel);
      }

      // 1028 combines the masks for -1 and KEY_NUM2. Wrapping up lands on the last visible entry
      // and scrolls the window so it shows.
      if (isKeyDown(1028) && !locked) {
         --cursor;
         if (cursor < 0) {
            cursor = frameTable[highestWorld * 3 + 1] - frameTable[highestWorld * 3 + 0];
            if (hasFullPage == 0)
               cursor = frameTable[highestWorld * 3 + 1] - frameTable[highestWorld * 3 + 0] - 1;
            if (cursor - scrollTop >= 3)
               scrollTop = cursor - 3 + 1;
         }
         if (cursor - scrollTop < 0)
            scrollTop = cursor;
         selectedLevel = frameTable[highestWorld * 3 + 0] + cursor;
         timer = 0;
         beginStage(350 + selectedLevel);
      }

      switch (phase) {
         case 1:
            if (startedRun) {
               startedRun = false;
               phase = 3;
               startLevel(1);
               return;
            }
            break;
         case 2:
            // Counts the shown rating up two points per tick until it passes the stored score for
            // pendingRow.
            pendingStep += 2;
            if (pendingStep > unlockedLevels[pendingRow]) {
               if (isGroupComplete()) {
                  startedRun = false;
                  phase = 3;
                  startLevel(1);
                  return;
               }
               clearStars();
               phase = 1;
               return;
            }
            break;
         case 3:
            // A gameMode of 5 is set by enterScoreScreen. This advances to the next world, moves
            // the page and the selection there, and saves.
            if (gameMode == 5) {
               phase = 1;
               clearStars();
               ++currentWorld;
               highestWorld = currentWorld;
               selectedLevel = frameTable[highestWorld * 3 + 0];
               setStage(4);
               beginStage(375 + currentWorld);
               timer = 0;
               saveProgress();
               return;
            }
            break;
         case 4:
            if (repeatCounter == 4) {
               timer = 1000;
               saveProgress();
               phase = 1;
               return;
            }
            break;
         case 5:
            storeValue(20);
            if (repeatCounter == 4) {
               slideDirection *= -1;
               nextState = 5;
            }
            break;
      }
   }

   private void drawFooter() {
      if (phase == 5)
         return;
      uiLayers[3].drawFrame(13 + blinkPhase, 88, this.backdrop.getFrameHeight(0) - 2 - 3, 0);
      uiLayers[3].drawFrame(15 + blinkPhase, 88, 151 + -this.backdrop.getFrameHeight(1) - 10, 0);
   }

   private void initStars() {
      starPositions = new int[10];
      resetStars();
   }

   private void resetStars() {
      for (int k = 0; k < starPositions.length; ++k) {
         // Packs x into bits 0-7, y into bits 8-15 and size 1..5 into bits 16-23. The negative
         // constants are ~0xFF, ~0xFF00 and ~0xFF0000, which clear one field before it is set.
         starPositions[k] = starPositions[k] & -256 | (byte) randomRange(0, 88) & 255;
         starPositions[k] = starPositions[k] & -65281 | ((byte) randomRange(0, 97) & 255) << 8;
         starPositions[k] = starPositions[k] & -16711681 | ((byte) randomRange(1, 5) & 255) << 16;
      }

      // The stars are drawn this many times before being scattered again.
      this.displayFlags = 15;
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
      graphics.setColor(16777215);

      for (int k = 0; k < starPositions.length; ++k) {
         // Draws a plus whose arms extend size/2 each way, offset by (44, 48). For x 10, y 20 and
         // size 4, the horizontal arm runs from x 52 to 56 at y 68.
         graphics.drawLine((starPositions[k] & 255) - ((starPositions[k] & 16711680) >> 16 >> 1) + 44,
               ((starPositions[k] & '\uff00') >> 8) + 48,
               (starPositions[k] & 255) + ((starPositions[k] & 16711680) >> 16 >> 1) + 44,
               ((starPositions[k] & '\uff00') >> 8) + 48);
         graphics.drawLine((starPositions[k] & 255) + 44,
               ((starPositions[k] & '\uff00') >> 8) - ((starPositions[k] & 16711680) >> 16 >> 1) + 48,
               (starPositions[k] & 255) + 44,
               ((starPositions[k] & '\uff00') >> 8) + ((starPositions[k] & 16711680) >> 16 >> 1) + 48);
      }

      --this.displayFlags;
      if (this.displayFlags <= 0)
         this.resetStars();
   }

   private static void clearOverlay() {
      cachedImage = null;
      allCleared = false;
   }

   private void updateTimer() {
      this.drawTimer();
      if (waitState == 0) {
         this.waitElapsed += (int) frameTime;
         // frameTime accumulates until 3000 ms, after which waitState flips once and stops
         // counting.
         if (this.waitElapsed >= 3000) {
            waitState = 1;
            storeValue(0);
         }
      }
   }

   private void drawTimer() {
      this.sprites[pendingIndex].drawFrame(0, 58, this.backdrop.getFrameHeight(0) - 2, 0);
      cachedImage.drawAnimationFrame(7, overlayFrame, 118 + (cachedImage.getFrameWidth(0) >> 1),
            this.backdrop.getFrameHeight(0) - 2 + cachedImage.getFrameHeight(0) - 25, 0);
      // Advances only on odd animFrame values and then holds on the last frame.
      overlayFrame += animFrame & 1;
      if (cachedImage.getAnimationLength(7) <= overlayFrame)
         overlayFrame = cachedImage.getAnimationLength(7) - 1;
   }

   private void enterScoreScreen() {
      gameMode = 5;
      lineDelay = 44;
      drawSelector(93, true);
      if (blinkPhase == 0)
         drawText(0, getString(409), 88, 137, 3);
   }

   private static void loadSoundChunk(int index) {
      if (trackStreams[index] != null)
         return;

      int group = 0;
      int offset = 0;
      // Tracks are split across resources of groupSizes entries each. Index 5 gives group 2 and
      // offset 4, so entry 1 of "/s3" is loaded. The index must stay below the sum of groupSizes,
      // which is 8 here.
      for (; group < groupSizes.length && index >= offset + groupSizes[group]; offset += groupSizes[group++])
         ;
      loadResource((new StringBuffer()).append("/s").append(group + 1).toString());
      byte[] data = getData(index - offset);
      releaseResources();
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
      int current;
      if ((current = currentTrack) >= 0) {
         try {
            // 400 is Player.STARTED.
            if (currentPlayer == null || currentPlayer.getState() != 400)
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
      // The first request is kept until it is played. Later ones replace it only when debugRow is
      // -1.
      if (!soundPending || debugRow == -1) {
         debugRow = row;
         gradeLevel = grade;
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
         // rowCounts chooses the media type per track: 3 is "audio/midi" and 2 is "audio/x-wav".
         // Any failure leaves the player null.
         player = Manager.createPlayer(trackStreams[track], mediaTypes[rowCounts[track]]);
         player.prefetch();
      } catch (Exception ex) {
      }

      return player;
   }

   private static void playQueuedTrack() {
      if (!soundOn || debugRow < 0)
         return;
      stopPlayer();
      // The same track reuses its player from where stopPlayer left it. A different track closes
      // the player so a new one is created.
      if (currentTrack != debugRow)
         closePlayer();
      soundPending = false;
      try {
         if (currentPlayer == null)
            currentPlayer = createPlayer(debugRow);

         Player player;
         if ((player = currentPlayer) != null) {
            player.start();

            loadingCount = 100;

            currentTrack = debugRow;
            System.currentTimeMillis();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void stopPlayer() {
      int current;
      if ((current = currentTrack) >= 0) {
         try {
            Player player;
            if ((player = currentPlayer) != null) {
               loadingCount = 100;
               if (player.getState() == 400)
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
         // loadingCount holds the last level set, and fadeVolume saves it so it can be restored.
         loadingCount = volume;
         Controllable controllable;
         if ((controllable = currentPlayer) != null)
            ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(volume);
      } catch (Exception e) {
      }
   }

   private static void fadeVolume(int volume, int duration) {
      // Ignored while a fade runs. updateFade restores savedVolume after `duration` milliseconds
      // of frameTime.
      if (fadeRemaining <= 0) {
         savedVolume = loadingCount;
         fadeRemaining = duration;
         setVolume(volume);
      }
   }

   private static void seekPlayer(long time) {
      int current;
      if ((current = currentTrack) < 0)
         return;
      try {
         Player player;
         if ((player = currentPlayer) != null)
            player.setMediaTime(time);
      } catch (Exception ex) {
      }
   }

   private static void initSound() {
      // resetSound nulls trackStreams, so the array is allocated only afterwards. The size 8
      // matches the loop in releaseAllTracks and the total of groupSizes.
      resetSound();
      loadingCount = 0;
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
      // A selectionLock of 2 pauses the fade countdown.
      if (selectionLock == 2)
         return;
      if (fadeRemaining > 0) {
         fadeRemaining = (int) (fadeRemaining - frameTime);
         if (fadeRemaining <= 0) {
            setVolume(savedVolume);
            soundFinished = true;
         }
      }
   }

   public static String[] mediaTypes = { "audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr" };

   public static final int[] rowCounts;

   public static final int[] groupSizes;

   public static int selectedLevel;

   public static int highestWorld;

   public static final int[] frameTable;

   public static int screen;

   public static int cursor;

   public static final int[][] screenTable;

   public static Graphics graphics;

   public static boolean runningFlag;

   public static int nextState;

   public static boolean musicOn;

   public static int animFrame;

   public static long tickStamp;

   public static long frameTime;

   public static int slideDirection;

   public static byte[][] resourceData;

   public static Sequence[] sequences;

   public Image backgroundImage;

   public Image backgroundImage2;

   public static Graphics3D graphics3D;

   public VertexBuffer vertexBuffer;

   public int viewOffset;

   private static boolean textReady;

   public long idleTime;

   public int scrollOffset;

   public static int gameMode;

   public static int cursorSlot;

   public int counter;

   public Sprite[] sprites;

   public Sprite backdrop;

   public static int scrollTop;

   public static int timer;

   public static int blinkPhase;

   public static Sprite cachedImage;

   public static int overlayFrame;

   public static boolean startedRun;

   public static int pendingIndex;

   public static Sprite[] uiLayers;

   public static boolean soundFinished;

   public static int selectionLock;

   public static int lineDelay;

   public boolean allUnlocked;

   public static int[] unlockedLevels;

   public static int currentWorld;

   public static byte[][] stringBytes;

   public static short[][] stringOffsets;

   public static int heldKeys;

   public static int pressedKeys;

   public static int releasedKeys;

   private static int pendingDown;

   private static int pendingUp;

   public int pendingRow;

   public int hasFullPage;

   public static int phase;

   public int pendingStep;

   public static int repeatCounter;

   public static int[] starPositions;

   public int displayFlags;

   public static boolean allCleared;

   public static int waitState;

   public int waitElapsed;

   public static boolean soundOn;

   public static boolean soundPending;

   public static int debugRow;

   public static int gradeLevel;

   public static int loadingCount;

   public static Player currentPlayer;

   public static int currentTrack;

   public static ByteArrayInputStream[] trackStreams;

   public static int savedVolume;

   public static int fadeRemaining;

   static {
      rowCounts = new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };

      groupSizes = new int[] { 2, 2, 2, 2 };

      selectedLevel = 0;

      highestWorld = 0;

      frameTable = new int[] { 0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294 };
   }
}
