import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int[] rowCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
	public static int selectedLevel = 0;
	public static final int[] frameTable = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
	public static final int[] delayTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
	public static final int[] levelStarts = {0, 2, 10, 16, 29};
	// key bit masks per lane, one row per key layout
	public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
	public static final int[] beatTimings = {0, 50 * 100, 1, 50 * 100};
	public static final int[] pairTable = {0, 9};
	public static int pendingKey;
	public static int hoverTicks;
	public static Graphics graphics;
	public static boolean gameRunning;
	public static long frameTime;
	public static boolean interactive;
	public static int unlockMask;
	public static int groupIndex;
	public static int scoreBase;
	public static int levelSeed;
	public int gameMode;
	public static int completionPercent;
	public int pendingHits;
	public static int costIndex;
	public static Graphics3D graphics3D;
	public static final int[] frameIndexes;
	public int cyclePhase;
	public long idleTime;
	public int lanesFilled;
	public static Sprite[] uiLayers;
	public int coinCount;
	public int gameO;
	public int animPhase;
	public int[] holdStates;
	public static boolean songStarted;
	public int[] noteStarts;
	public int[] noteTypes;
	public int[] noteLengths;
	// events stored as triples: time, type, length
	public int[] trackEvents;
	public int noteCount;
	public static int gameState;
	public static int frameDelay;
	public int speedY;
	public int drawY;
	public int laneY;
	public int laneWidth;
	public int flashOffset;
	public int gameAi;
	public int noteCursor;
	public int eventCursor;
	public static long elapsedTime;
	public long deadlineTime;
	public boolean comboActive;
	public static boolean autoRepeat;
	public int cellState;
	// each row packs two bits per lane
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
	public static int earnedScore;
	public int clearedStages;
	public int missTally;
	public int lives;
	public int hitPoints;
	public int combo = 0;
	public int cursorX;
	public int comboLevel;
	public int hitCount;
	public static int totalKills;
	public int barValue;
	public int boostTicks;
	public static int bestScore;
	public static int bestStage;
	public int comboStreak;
	public long nextBeatTime2;
	public static int beatIndex;
	public int gameSpeed;
	public static int switchSong;
	public int hasSpecialStages;
	public static int[] hitWindows;
	public int cycleCounter;
	public int lanePressed;
	public static boolean tickChanged;
	public static int currentNoteType;
	public static int noteSpriteFrame;
	public boolean missPending;
	public int hintTimer;
	public int messageId;
	public static int earnedCoins;
	public boolean inputLocked;
	public int difficultyLevel;
	public int songIndex;
	public int frameCounter;
	public int dummyCounter;
	public static int bonusTicks;
	public static int scoreIndex;
	public static int slideDirection;
	public static int cursor;

	private void registerGoodHit(int lane) {
		if (gameState == 2) {
			messageId = 44;
			hintTimer = 15;
		}
		setMusicOn(true);
		hitStates[lane] = 1;
		updateSlotState(lane);
		if (interactive)
			coinCount += 20 * comboLevel * hitCount / levelTimes[selectedLevel * 6 + 1];
		else
			coinCount += 20 * comboLevel * hitCount / (difficultyLevel == 0 ? 10 : difficultyLevel == 1 ? 5 : 1);
		changeEnergy(20);
		clearedStages++;
		recordHit(lane);
		// Marks the lane hit so resolveMisses does not count it and processLaneHit skips it.
		laneResult[lane] = 5;
	}

	private void recordHit(int lane) {
		earnedScore++;
		// Hits on the outer lanes also raise lives.
		if (lane == 0 || lane == 4) {
			lives++;
		}
		registerHit(true, lane);
		// hitPoints keeps the highest combo reached.
		if (hitPoints < combo)
			hitPoints = combo;
	}

	private void processLaneHit(int lane) {
		// Result 5 marks a lane already hit in this window, so holding or repeating the key cannot
		// score it twice.
		if (isKeyDown(keyMasks[frameDelay][lane]) && laneResult[lane] != 5) {
			if (laneHitFlags[lane] == 1) {
				registerGoodHit(lane);
			} else if (laneHitFlags[lane] == 3) {
				placeTierThree(lane);
			} else if (laneHitFlags[lane] == 2) {
				placeTierTwo(lane);
			} else if (gameState == 2) {
				deselectSlot(lane);
				combo = 0;
				updateAltitude(false);
				missPending = false;
			}
		}
		// Key mask 257 with a full bar at 6000 starts the boost, only during play.
		if (isKeyDown(257) && barValue == 6000 && gameState == 2) {
			autoRepeat = true;
			hitCount = 4;
			boostTicks = 10000;
			showPopup(38);
			bestScore = 40;
		}
	}

	private void advanceBeat() {
		long currentTimeMillis = System.currentTimeMillis();
		if (nextBeatTime2 <= currentTimeMillis) {
			beatIndex += 2;
			if (beatIndex >= beatTimings.length)
				beatIndex = 0;
			// The duration is scaled by gameSpeed as a percent, so 5000 at gameSpeed 100 gives
			// 5000 ms.
			nextBeatTime2 = currentTimeMillis + (long) (beatTimings[beatIndex + 1] * gameSpeed / 100);
			startMusic();
		}
	}

	private void updateHold(int lane) {
		if (isHeld(keyMasks[frameDelay][lane])) {
			if (hitStates[lane] > 0) {
				// A hold keeps paying only while the hit-line cell is occupied or the lane is
				// still in its window; otherwise it ends.
				if (((gridCells[102] >> (12 - (lane << 1))) & 3) == 0 && laneHitFlags[lane] == 0) {
					hitStates[lane] = 0;
					return;
				}
				if (interactive)
					coinCount += 10 * comboLevel * hitCount / levelTimes[selectedLevel * 6 + 1];
				else
					coinCount += 10 * comboLevel * hitCount / (difficultyLevel == 0 ? 10 : difficultyLevel == 1 ? 5 : 1);
				changeEnergy(10);
			} else
				hitStates[lane] = 0;
		}
	}

	private void releaseLane(int lane) {
		if (isReleased(keyMasks[frameDelay][lane])) {
			// Releasing exactly on a hold tail at the hit line pays a bonus.
			if (((gridCells[102] >> (12 - (lane << 1))) & 3) == 3) {
				if (interactive)
					coinCount += 10 * comboLevel * hitCount / levelTimes[selectedLevel * 6 + 1];
				else
					coinCount += 10 * comboLevel * hitCount / (difficultyLevel == 0 ? 10 : difficultyLevel == 1 ? 5 : 1);
			}
			hitStates[lane] = 0;
		}
	}

	private void updateLanes() {
		for (int lane = 0; lane < 5; lane++) {
			// The outer lanes are skipped entirely when hasSpecialStages is 0.
			if ((lane == 0 || lane == 4) && hasSpecialStages == 0)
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
		elapsedTime += frameTime;
		int limit;
		if (interactive) {
			limit = levelTimes[selectedLevel * 6 + 2];
		} else {
			limit = delayTable[songIndex];
		}
		// Skipping gameState 4 keeps finishSong from running again after the song has finished.
		if (elapsedTime > limit && gameState != 4) {
			messageId = 47;
			finishSong();
		}
	}

	private void updateTickIndex() {
		tickIndex = 0;
		tickChanged = false;
		// Finds the largest multiple of beatPeriod not above elapsedTime, so beatPeriod 500 at
		// 1320 ms gives 1000. A negative elapsedTime gives -beatPeriod, and beatPeriod must be
		// positive or this never ends.
		while (tickIndex <= elapsedTime) {
			tickIndex += beatPeriod;
		}
		tickIndex -= beatPeriod;
		if (comboCount != tickIndex) {
			comboCount = tickIndex;
			tickChanged = true;
		}
	}

	private void updateTrack() {
		advanceBeat();
		checkSongEnd();
		// A negative elapsedTime gives a lead-in; the song starts on the first frame at or past
		// zero and the clock is reset to 0.
		if (!songStarted && elapsedTime >= 0L) {
			gameState = 2;
			if (interactive) {
				playSong(0, levelTimes[selectedLevel * 6 + 0]);
			} else {
				playSong(0, songIndex);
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
			// An event fires once, in the frame whose span (rowTime - frameTime, rowTime] holds
			// its time. Type 5 markers are only drawn, never fired.
			if (trackEvents[event * 3 + 1] != 5 && trackEvents[event * 3] > rowTime - frameTime && trackEvents[event * 3] <= rowTime) {
				if (trackEvents[event * 3 + 1] != 6 && trackEvents[event * 3 + 1] != 3) {
					if (gameState != 4) {
						currentNoteType = trackEvents[event * 3 + 1];
					}
				} else if (trackEvents[event * 3 + 1] != 6) {
					if (gameState != 4) {
					}
				} else {
					currentNoteType = 6;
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
					// Windows are built from w = hitWindows[0] + 30. For w = 120 a note is on time
					// within 60 ms either way, late from 60 to 160 ms past, and early from 60 to
					// 80 ms ahead.
					int hitWindow = hitWindows[0] + 30;
					if (noteStarts[note] > elapsedTime - (hitWindow >> 1) && noteStarts[note] < elapsedTime + (hitWindow >> 1)) {
						setLaneByteAndFlag(note, 1, laneHitFlags, true);
						setLaneByte(note, 1, laneSecondary);
					} else if (noteStarts[note] <= elapsedTime - (hitWindow >> 1) && noteStarts[note] >= elapsedTime - hitWindow - hitWindow / 3) {
						setLaneByteAndFlag(note, 3, laneHitFlags, true);
						setLaneByte(note, 1, laneSecondary);
					} else if (noteStarts[note] > elapsedTime + (hitWindow >> 1) && noteStarts[note] <= elapsedTime + (hitWindow << 1) / 3) {
						setLaneByteAndFlag(note, 2, laneHitFlags, true);
					}
					if (noteStarts[note] > elapsedTime - (hitWindows[0] + 30) && noteStarts[note] <= elapsedTime + (hitWindows[0] + 30)) {
						setLaneByte(note, 1, laneSecondary);
					}
					if (noteLengths[note] > 75) {
						if (noteStarts[note] + noteLengths[note] >= elapsedTime - ((hitWindows[0] + 30) >> 1)
								&& noteStarts[note] + noteLengths[note] <= elapsedTime + ((hitWindows[0] + 30) >> 1)) {
							setLaneByteAndFlag(note, 1, laneTertiary, false);
						}
					} else if (noteStarts[note] + noteLengths[note] > elapsedTime - ((hitWindows[0] + 30) >> 1)
							&& noteStarts[note] + noteLengths[note] <= elapsedTime + ((hitWindows[0] + 30) >> 1)) {
						setLaneByteAndFlag(note, 1, laneTertiary, false);
					}
					elapsedTime += 70L;
				}
			}
			rowTime += 20L;
		}
		updateTickIndex();
		animPhase = (animPhase + 1) & 3;
		if (totalKills <= 3) {
			cycleCounter++;
			// The counter only runs while totalKills is at most 3 and wraps after 2 * (totalKills
			// + 1).
			if (cycleCounter > ((totalKills + 1) << 1))
				cycleCounter = 0;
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
				if (holdStates[lane << 1] == 1 && ((gridCells[102] >> (12 - (lane << 1))) & 3) == 0)
					holdStates[lane << 1] = -1;
				// A lane that entered the window (result 4) and was never hit (result 5) counts as
				// a miss when its window closes, but only while deadlineTime is -1.
				if (laneResult[lane] == 4 && deadlineTime == -1L) {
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
		if (inputLocked && !hit) {
			return;
		}
		updateAltitude(hit);
		if (hit) {
			if (comboActive) {
				comboStreak++;
			}
			combo++;
			// Every eighth hit in a row pays a bonus: 40 energy at combo 8, 60 at 16, and so on.
			if (combo - ((combo / 8) * 8) == 0) {
				coinCount += (cursorX * 20 << 1);
				changeEnergy(20 * ((combo / 8) + 1));
				bestScore = 40;
				bestStage = stage;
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
				// Row r maps to screen y = roundFixedPoint(r * (gameAi - (103 - r))) + 96, the
				// same projection renderTrack uses.
				laneY = roundFixedPoint(pendingNotes[slot + 1] * (gameAi - (102 - pendingNotes[slot + 1] + 1)));
				laneY += 96;
				int laneY0 = laneY;
				int laneY1;
				if (flush && pendingNotes[slot] == -1) {
					laneY1 = 195;
				} else {
					laneY = roundFixedPoint(pendingNotes[slot] * (gameAi - (102 - pendingNotes[slot] + 1)));
					laneY += 96;
					laneY1 = laneY;
				}
				if (pendingNotes[slot] >= 102 || pendingNotes[slot] == -1) {
					if (hitStates[slot >> 1] > 0) {
						layer = 5 + slot + (animPhase > 1 ? 0 : 1);
						laneY1 = 195;
						// A value of 2 (music off) is never replaced by 1 within one pass.
						switchSong = switchSong != 2 ? 1 : 2;
					} else if (((gridCells[102] >> (12 - ((slot >> 1) << 1))) & 0x3) != 0 && laneTertiary[slot >> 1] == 0) {
						if (laneResult[slot >> 1] == 5 || laneHitFlags[slot >> 1] != 0) {
							continue;
						}
						frame = uiLayers[6].frameCount - 1;
						switchSong = 2;
						missPending = false;
						holdStates[slot] = -1;
					} else {
						laneY1 = noteSpriteFrame;
					}
				}
				if (laneY1 - laneY0 > 0) {
					int maskRange;
					// The first draw uses the last frame with a clip pulled up by 3 % of the end
					// row, at least 2 px, before the real frame is drawn over it.
					if ((maskRange = pendingNotes[slot + 1] * 3 / 100) < 2)
						maskRange = 2;
					graphics.setClip(0, laneY0 - maskRange, 176, laneY1 - laneY0);
					uiLayers[6].setFrame(uiLayers[6].frameCount - 1);
					uiLayers[6].drawAt(layer, 88, 96, 0);
					graphics.setClip(0, laneY0, 176, laneY1 - laneY0);
					uiLayers[6].setFrame(frame);
					uiLayers[6].drawAt(layer, 88, 96, 0);
				}
				pendingNotes[slot] = -1;
				pendingNotes[slot + 1] = -1;
			}
		}
	}

	private void renderTrack() {
		switchSong = 0;
		int jumpStart = -1;
		for (int i2 = 115; i2 >= 0; i2--) {
			if ((gridCells[i2] >> 2 & 3) == 1 || (gridCells[i2] >> 2 & 3) == 3) {
				graphics.setColor(0xFFFFFF);
				laneY = roundFixedPoint(i2 * (gameAi - (102 - i2 + 1)));
				computeRowWidth();
				laneY += 96;
				graphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
				graphics.drawLine(88 - (laneWidth >> 1), laneY, 88 + (laneWidth >> 1), laneY);
				if (jumpStart != -1) {
					graphics.setColor(0x8F8F8F);
					if (jumpStart + (jumpStart - i2) >= 116 && (gridCells[jumpStart] >> 2 & 3) == 1) {
						laneY = roundFixedPoint((jumpStart + ((jumpStart - i2) >> 1)) * (gameAi - (102 - (jumpStart + ((jumpStart - i2) >> 1)) + 1)));
						computeRowWidth();
						laneY += 96;
						graphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
					}
					laneY = roundFixedPoint((jumpStart - ((jumpStart - i2) >> 1)) * (gameAi - (102 - (jumpStart - ((jumpStart - i2) >> 1)) + 1)));
					computeRowWidth();
					laneY += 96;
					graphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
					if (i2 - (jumpStart - i2) < 0) {
						laneY = roundFixedPoint((i2 - ((jumpStart - i2) >> 1)) * (gameAi - (102 - (i2 - ((jumpStart - i2) >> 1)) + 1)));
						computeRowWidth();
						laneY += 96;
						if (laneY >= 96)
							graphics.drawLine(88 - (laneWidth >> 1), laneY - 1, 88 + (laneWidth >> 1), laneY - 1);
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
				cellState = (gridCells[i5] >> (12 - (i6 << 1))) & 0x3;
				if (cellState == 1) {
					if (i5 <= 0 || ((gridCells[i5 - 1] >> (12 - (i6 << 1))) & 0x3) != 0) {
						pendingNotes[i6 << 1] = i5;
						if (pendingNotes[(i6 << 1) + 1] == -1) {
							pendingNotes[(i6 << 1) + 1] = 0;
						}
					}
					drawNotes(false);
				}
				if (cellState == 3) {
					pendingNotes[(i6 << 1) + 1] = i5;
					drawNotes(false);
				}
			}
		}
		drawNotes(true);
		if (switchSong == 1) {
			setMusicOn(true);
		} else if (switchSong == 2) {
			setMusicOn(false);
		}

		graphics.setClip(0, 0, 176, 195);
		if (gameState != 1) {
			for (int i27 = -2; i27 <= 2; i27++) {
				drawY = 88 + i27 * uiLayers[5].getSpacing(14);
				// A pressed button is nudged up 5 px for one frame and down 5 px the next. The
				// value -10 then matches no button, since i27 + 3 only runs from 1 to 5.
				if (gameO == i27 + 3) {
					drawY -= 5;
					gameO = -gameO;
				} else if (gameO == -(i27 + 3)) {
					drawY += 5;
					gameO = -10;
				}
				if (hasSpecialStages == 0 && (i27 == -2 || i27 == 2)) {
					uiLayers[5].setFrame(uiLayers[5].frameCount - 2);
				} else {
					uiLayers[5].setFrame(i27 + 2);
				}

				uiLayers[5].drawAt(3 + 20, drawY, noteSpriteFrame, 0);

				if (gameState != 4 && gameState != 3 && isHeld(keyMasks[frameDelay][i27 + 2])) {
					// Render button
					uiLayers[5].drawAt(3 + 11, 88 + i27 * uiLayers[5].getSpacing(14), noteSpriteFrame, 0);
				}
			}
		} else {
			drawIntroRows();
		}

		for (int i6 = 0; i6 < 116; i6++) {
			for (int i7 = 0; i7 < 5; i7++) {
				if (((gridCells[i6] >> (12 - (i7 << 1))) & 0x3) == 1 && (i6 < 102 || (i6 >= 102 && laneResult[i7] == 4))) {
					layoutRow(i7, i6);
					uiLayers[5].setFrame(i7);
					// The flash offset applies only on animPhase 2 and 3 of the 0 to 3 cycle.
					if (autoRepeat && animPhase > 1)
						flashOffset += 32 + 1;
					uiLayers[5].drawAt(flashOffset, drawY, laneY, 0);
				}
			}
		}
		for (int i8 = -2; i8 <= 2; i8++) {
			if (hasSpecialStages == 0 && (i8 == -2 || i8 == 2)) {
				uiLayers[5].setFrame(uiLayers[5].frameCount - 2);
			} else {
				uiLayers[5].setFrame(i8 + 2);
			}
			if (holdStates[(i8 + 2) << 1] != -1 && gameState == 2) {
				uiLayers[5].drawPart(holdStates[(i8 + 2) << 1], holdStates[((i8 + 2) << 1) + 1], 88 + i8 * uiLayers[5].getSpacing(14), noteSpriteFrame, 0);
			}
			if (speedY != -1) {
				drawCellLabel(i8 + 2);
			}
		}
	}

	private static void storeValue(int value) {
		pendingKey = value;
	}
}
