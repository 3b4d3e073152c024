import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int currentLevel = 0;
	public static int currentGroup = 0;
	//	Level groups as triples: first level, last level, title text
	public static final int[] levelGroups = {0, 4, 286, 5, 9, 287, 10, 14, 288, 15, 19, 292, 20, 24, 293, 25, 29, 294};
	public static final int[] trackTimes = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
	public static final int[][] keyLayouts = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
	public static int screenIndex;
	public static int selection;
	public static final int[][] screenTable;
	public static Graphics graphics;
	public static boolean active;
	public static int state;
	public static boolean visible;
	public static boolean loaded;
	public static long startTime;
	public static boolean careerMode;
	public static byte[][] dataBlocks;
	public static Graphics3D graphics3D;
	private static boolean showIntro;
	public int tick;
	public static int counter;
	public Sprite[] characterSprites;
	public Sprite frameSprite;
	public static int listTop;
	public static int textOffset;
	public static int blinkFrame;
	public static int lapIndex;
	public static int selectedCar;
	public static Sprite[] hudSprites;
	public static int subState;
	public static int savedOption;
	public static long timeLimit;
	public static int targetTime;
	public static int initialTime;
	public static int pendingAction;
	public static int messageColor;
	public static int messageTimer;
	public static Sprite messageSprite;
	public static int messageId;
	public static int messageX;
	public static int messageHeight;
	public static int messageTextWidth;
	public static int messageTextX;
	public static int messageSlide;
	public boolean debugMode;
	public boolean allUnlocked;
	public int inputBuffer;
	public int inputModulus = 1;
	public int difficulty;
	public int trackIndex;
	//	Level flags, then level best times, then 3 x 8 practice times
	public static int[] levelScores;
	public static int unlockedGroup;
	public static Sprite[] cells;
	public static int unlockMask;
	private static RecordStore recordStore;
	public static boolean saveExists;
	public static int completionPercent;
	public static int totalScore;
	public static int optionValue;
	public static boolean soundEnabled;
	public static int unlockedTier;
	public static Random rand;
	//	Loaded resources
	public static String currentResource;
	public static int resourceCount;
	//	Actual loaded data
	public static byte[][] resourceBlocks;
	private static int messageCounter;
	public static int messageMode;

	private void drawMessageBox()
	{
		if( messageId != -1 && (screenTable[ screenIndex ][ 2 ] != 2 || messageMode == 1) )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 151 + -frameSprite.getFrameHeight( 1 ), 176, messageHeight );
			graphics.setColor( 16777215 );
			graphics.drawRect( 0, 151 + -frameSprite.getFrameHeight( 1 ), 175, messageHeight );
			if( messageHeight == 44 && messageX == 0 )
			{
				if( screenTable[ screenIndex ][ 2 ] != 2 && screenTable[ screenIndex ][ 2 ] != 7 )
				{
					// Screen kinds 2 and 7 show the level summary below instead of the message
					// text.
					drawText( 0, getMessage( messageId ), messageTextX, 173 + -frameSprite.getFrameHeight( 1 ), messageTextWidth, 40, messageColor );
					drawMoreIndicator();
					return;
				}
				if( messageMode == 3 )
				{
					return;
				}
				// Line height is charHeight + lineGap. Labels are indented a quarter of it, and
				// title, difficulty and time lines each step one line down.
				int titleY = 151 + -frameSprite.getFrameHeight( 1 ) + (hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap >> 1) - 0;
				if( careerMode )
				{
					int titleText;
					if( currentLevel == 0 )
					{
						titleText = 267;
					}
					else
					{
						titleText = levelData[ currentLevel * 6 + 0 ] + 350;
					}
					drawText( 0, getText( titleText ), hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap >> 2, titleY, 20 );
				}
				else
				{
					drawText( 0, getText( 350 + selection ), hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap >> 2, titleY, 20 );
				}
				int difficultyY = titleY + (hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap);
				int difficultyIndex;
				if( careerMode )
				{
					// A level difficulty code of 10 gives text 368, 5 gives 369 and anything else
					// gives 370.
					if( levelData[ currentLevel * 6 + 1 ] == 10 )
					{
						difficultyIndex = 0;
					}
					else if( levelData[ currentLevel * 6 + 1 ] == 5 )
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
				drawText( 0, getText( difficultyIndex + 368 ), hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap >> 2, difficultyY, 20 );
				int timeY = difficultyY + (hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap);
				drawText( 0, getText( 371 ), hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap >> 2, timeY, 20 );
				if( careerMode )
				{
					drawText( 0, formatTime( levelScores[ currentLevel + levelData.length / 6 ] ), 175, timeY, 24 );
					return;
				}
				// Practice best time for the current difficulty (0 to 2) and track (0 to 7).
				drawText( 0, formatTime( levelScores[ (levelData.length / 6 << 1) + difficulty * 8 + selection ] ), 175, timeY, 24 );
			}
		}
	}

	private void drawMessageSprite()
	{
		if( messageId == -1 )
		{
			return;
		}
		// On kinds 2, 7 and 13 only the arrows are drawn, not the sprite.
		if( screenTable[ screenIndex ][ 2 ] != 2 && screenTable[ screenIndex ][ 2 ] != 7 && screenTable[ screenIndex ][ 2 ] != 13 )
		{
			messageSprite.drawFrame( 0, messageX - messageSlide, 195 + -frameSprite.getFrameHeight( 1 ), 0 );
		}
		drawMessageArrows();
	}

	//	Blinking marker for a message with more text
	private void drawMoreIndicator()
	{
		if( messageTimer > 500 && blinkFrame == 0 )
		{
			graphics.setColor( 16711680 );
			drawText( 0, "...", 172, 151 + -frameSprite.getFrameHeight( 1 ) + 44 - (hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap), 24 );
		}
	}

	private void resetCheatInput()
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

	private void cheatResetTime()
	{
		// Acts only in state 8, sub-state 2; elsewhere the code is consumed with no effect.
		if( state == 8 && subState == 2 )
		{
			if( careerMode )
			{
				timeLimit = levelData[ currentLevel * 6 + 2 ];
			}
			else
			{
				timeLimit = trackTimes[ trackIndex ];
			}
			targetTime = initialTime;
		}
	}

	private void cheatFinishRace()
	{
		if( state == 8 && subState == 2 )
		{
			pendingAction = -1;
			finishRace( false );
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
				cheatResetTime();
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
				cheatFinishRace();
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

	private void readCheatInput()
	{
		// A modulus of 0 turns code entry off.
		if( inputModulus == 0 )
		{
			return;
		}
		if( isKeyPressed( 1 ) )
		{
			pushInputDigit( 0 );
		}
		if( isKeyPressed( 2 ) )
		{
			pushInputDigit( 1 );
		}
		// Each digit has a numeric key bit and, for 2, 4, 6 and 8, a second direction key bit.
		if( isKeyPressed( 4 ) || isKeyPressed( 1024 ) )
		{
			pushInputDigit( 2 );
		}
		if( isKeyPressed( 8 ) )
		{
			pushInputDigit( 3 );
		}
		if( isKeyPressed( 16 ) || isKeyPressed( 4096 ) )
		{
			pushInputDigit( 4 );
		}
		if( isKeyPressed( 32 ) )
		{
			pushInputDigit( 5 );
		}
		if( isKeyPressed( 64 ) || isKeyPressed( 8192 ) )
		{
			pushInputDigit( 6 );
		}
		if( isKeyPressed( 128 ) )
		{
			pushInputDigit( 7 );
		}
		if( isKeyPressed( 256 ) || isKeyPressed( 2048 ) )
		{
			pushInputDigit( 8 );
		}
		if( isKeyPressed( 512 ) )
		{
			pushInputDigit( 9 );
		}
		// Codes are checked only when this key is pressed. An unknown code keeps its digits.
		if( isKeyPressed( 262144 ) )
		{
			applyCheatCode();
		}
	}

	private void updateTrackSelection()
	{
		// 2304 = 256 | 2048, the two keys that also enter digit 8.
		if( isKeyPressed( 2304 ) )
		{
			selection++;
			if( selection >= 8 )
			{
				selection = 0;
				listTop = 0;
			}
			// Visible rows = (151 - frame height 1 - (frame height 0 - 2)) / 14, and listTop
			// scrolls so the selection stays on screen.
			if( selection - listTop >= (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 )
			{
				listTop = selection - (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 + 1;
			}
			textOffset = 0;
			selectText( 350 + selection );
		}
		else if( isKeyPressed( 1028 ) )
		{
			selection--;
			if( selection < 0 )
			{
				selection = 7;
			}
			textOffset = 0;
			selectText( 350 + selection );
		}
		if( selection - listTop >= (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 - 1 )
		{
			listTop = selection - (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 + 1;
		}
		// Scrolling up keeps the selection as the top row.
		if( selection < listTop )
		{
			listTop = selection;
		}
	}

	private void drawTrackList()
	{
		int track = listTop;
		for( int row = 0; track < 8 && row < (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14; row++, track++ )
		{
			if( track == selection )
			{
				drawText( 1, hudSprites[ 1 ], getText( 268 + track ), hudSprites[ 3 ].getFrameWidth( 5 ) << 1, row * 12 + (frameSprite.getFrameHeight( 0 ) - 2) + 3, 20 );
			}
			else
			{
				drawText( 0, hudSprites[ 1 ], getText( 268 + track ), hudSprites[ 3 ].getFrameWidth( 5 ) << 1, row * 12 + (frameSprite.getFrameHeight( 0 ) - 2) + 3, 20 );
			}
		}
		drawScrollArrows();
	}

	private void drawTrackCursor()
	{
		getText( 268 + selection );
		int cursorY = (selection - listTop + 1) * 12 - 6 + (frameSprite.getFrameHeight( 0 ) - 2) + 3 - 1;
		short cursorX = hudSprites[ 3 ].getFrameWidth( 5 );
		// On the last visible row the cursor is placed one row higher.
		if( selection - listTop == (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 )
		{
			cursorY = (selection - listTop) * 12 - 6 + (frameSprite.getFrameHeight( 0 ) - 2) + 3 - 1;
		}
		hudSprites[ 3 ].drawFrame( 3 + blinkFrame, cursorX, cursorY, 0 );
	}

	//	Up and down arrows when the list does not fit on screen
	private void drawScrollArrows()
	{
		// Arrows appear only when the 8 tracks exceed the visible rows.
		if( 8 > (151 + -frameSprite.getFrameHeight( 1 ) - (frameSprite.getFrameHeight( 0 ) - 2)) / 14 )
		{
			hudSprites[ 3 ].drawFrame( 13 + blinkFrame, 88, frameSprite.getFrameHeight( 0 ) - 2 + 3 - hudSprites[ 3 ].getFrameHeight( 13 ) + 0, 0 );
			hudSprites[ 3 ].drawFrame( 15 + blinkFrame, 88, 151 + -frameSprite.getFrameHeight( 1 ) + 3 - hudSprites[ 3 ].getFrameHeight( 15 ) - 5, 0 );
		}
	}

	private static void resetLevelScores()
	{
		levelScores = new int[ (levelData.length / 6 << 1) + 24 ];
		for( int i = 0; i < levelScores.length; i++ )
		{
			levelScores[ i ] = 0;
		}
		unlockedGroup = 0;
	}

	//	True when every level of the unlocked group is cleared (never for the last group)
	private static boolean isGroupComplete()
	{
		// Keeps unlockedGroup + 1 a valid group index.
		if( unlockedGroup >= levelGroups.length / 3 - 1 )
		{
			return false;
		}
		int cleared = 0;
		for( int level = levelGroups[ unlockedGroup * 3 + 0 ]; level <= levelGroups[ unlockedGroup * 3 + 1 ]; level++ )
		{
			if( levelScores[ level ] > 0 )
			{
				cleared++;
			}
		}
		if( cleared == levelGroups[ unlockedGroup * 3 + 1 ] - levelGroups[ unlockedGroup * 3 + 0 ] + 1 )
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
		if( isKeyPressed( 8256 ) )
		{
			selection++;
			if( selection >= 15 )
			{
				selection = 0;
			}
		}
		if( isKeyPressed( 4112 ) )
		{
			selection--;
			if( selection < 0 )
			{
				selection = 14;
			}
		}
	}

	private void drawCellInfo()
	{
		int descriptionText;
		// Bit i of unlockMask unlocks cell i. Locked cells show texts 349 and 348 instead of their
		// own name and description.
		if( (unlockMask & 1 << selection) != 0 )
		{
			descriptionText = 333 + selection;
			drawText( 0, getText( 318 + selection ), 88, frameSprite.getFrameHeight( 0 ) - 2, 17 );
		}
		else
		{
			descriptionText = 348;
			drawText( 0, getText( 349 ), 88, frameSprite.getFrameHeight( 0 ) - 2, 17 );
		}
		cells[ selection ].drawFrame( 0, 88, 97, 0 );
		drawText( 0, getText( descriptionText ), 88, 195 - (frameSprite.getFrameHeight( 0 ) - 2) - 0, 118, (hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap) * 10, 0, 17 );
		drawText( 0, new StringBuffer().append( "" ).append( selection + 1 ).append( "/" ).append( 15 ).toString(), 88,
				195 - (hudSprites[ 0 ].getCharHeight() + hudSprites[ 0 ].lineGap) - frameSprite.getFrameHeight( 1 ), 17 );
	}

	private static void drawCellArrows()
	{
		hudSprites[ 3 ].drawFrame( 5 + blinkFrame, 44, 97, 0 );
		hudSprites[ 3 ].drawFrame( 3 + blinkFrame, 132, 97, 0 );
	}

	private void drawCarPreview()
	{
		drawText( 0, getText( 313 ), 88, frameSprite.getFrameHeight( 0 ) - 2, 17 );
		cells[ levelData[ currentLevel * 6 + 4 ] ].drawFrame( 0, 75, frameSprite.getFrameHeight( 0 ) - 2 + (characterSprites[ selectedCar ].getFrameHeight( 0 ) >> 1) + (cells[ levelData[ currentLevel * 6 + 4 ] ].getFrameHeight( 0 ) >> 1) - 0, 0 );
		characterSprites[ selectedCar ].drawFrame( 0, 117 + (characterSprites[ selectedCar ].getFrameWidth( 0 ) >> 2) + 0, frameSprite.getFrameHeight( 0 ) - 2 + (characterSprites[ selectedCar ].getFrameHeight( 0 ) >> 2) + 0, 0 );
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

	private void loadGame()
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
				// 0, because a fresh save writes showIntro as 1.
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
			soundEnabled = data[ 0 ] == 1;
			showIntro = data[ 1 ] == 1;
			optionValue = data[ 2 ];
			currentLevel = data[ 3 ];
			totalScore = data[ 5 ] & 0xff;
			totalScore |= (data[ 6 ] & 0xff) << 8;
			totalScore |= (data[ 7 ] & 0xff) << 16;
			totalScore |= (data[ 8 ] & 0xff) << 24;
			unlockMask = data[ 9 ] & 0xff;
			unlockMask |= (data[ 10 ] & 0xff) << 8;
			unlockMask |= (data[ 11 ] & 0xff) << 16;
			unlockMask |= (data[ 12 ] & 0xff) << 24;
			savedOption = data[ 13 ];
			for( int group = 0; group < levelGroups.length / 3; group++ )
			{
				if( currentLevel >= levelGroups[ group * 3 + 0 ] && currentLevel <= levelGroups[ group * 3 + 1 ] )
				{
					currentGroup = group;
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
			// Ascending order leaves unlockedGroup at the group of the highest cleared level.
			for( int level = 0; level < levelData.length / 6; level++ )
			{
				levelScores[ level ] = data[ level + 14 ];
				if( levelScores[ level ] > 0 )
				{
					for( int group = 0; group < levelGroups.length / 3; group++ )
					{
						if( level >= levelGroups[ group * 3 + 0 ] && level <= levelGroups[ group * 3 + 1 ] )
						{
							unlockedGroup = group;
							break;
						}
					}
				}
			}
			// isGroupComplete is false for the last group, so this step never moves past it.
			if( isGroupComplete() )
			{
				unlockedGroup++;
			}
			// The highest tier among all levels up to the end of the unlocked group, minus one.
			for( int level = 0; level <= levelGroups[ unlockedGroup * 3 + 1 ]; level++ )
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
	private void saveGame()
	{
		byte[] data;
		(data = new byte[ 14 + levelData.length / 6 + levelData.length / 6 * 4 + 96 ])[ 0 ] = (byte)(soundEnabled ? 1 : 0);
		data[ 1 ] = (byte)(showIntro ? 1 : 0);
		data[ 2 ] = (byte)optionValue;
		// Byte 3 is the first uncleared level of the unlocked group. It stays 0 when every level
		// there is cleared.
		for( int level = levelGroups[ unlockedGroup * 3 + 0 ]; level <= levelGroups[ unlockedGroup * 3 + 1 ]; level++ )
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
		data[ 13 ] = (byte)savedOption;
		for( int i = 0; i < levelData.length / 6; i++ )
		{
			// Only the low byte of each flag is kept. loadGame reads it back as a signed byte.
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
		unlockedGroup = 0;
		unlockedTier = 0;
		currentLevel = 0;
		currentGroup = 0;
		lapIndex = 0;
		totalScore = 0;
		selectedCar = -1;
		savedOption = 0;
		optionValue = 0;
		showIntro = true;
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
		// saveGame sets saveExists, so it must be cleared after the call for a reset file to read
		// as no save.
		saveGame();
		saveExists = false;
	}

	private void drawGroupTitle()
	{
		drawTextBlock( 0, getText( levelGroups[ currentGroup * 3 + 2 ] ), 88, 65, 176, 12, 0, 17 );
	}

	//	8.8 fixed point conversions
	private static int toFixed(int value)
	{
		return value << 8;
	}

	private static int fromFixed(int value)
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
		loadResource( name, -1L );
	}

	//	Loads the blocks of a resource file whose bits are set in the mask
	private static void loadResource(String name, long mask)
	{
		// Any name contained in the loaded name counts as loaded, and the mask is not compared, so
		// a second call with another mask returns without loading more blocks.
		if( currentResource != null && currentResource.indexOf( name ) != -1 )
		{
			return;
		}
		releaseResources();
		currentResource = name;
		try
		{
			InputStream resourceAsStream;
			// The file starts with a 2-byte little-endian block count and then that many 4-byte
			// little-endian offsets. Block i spans offsets[i] to offsets[i+1], so the last offset
			// only marks an end and the last slot stays null.
			resourceCount = (resourceAsStream = "a".getClass().getResourceAsStream( name )).read() & 0xff;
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

	public static void releaseResources()
	{
		currentResource = null;
		resourceBlocks = (byte[][])null;
		resourceCount = 0;
		System.gc();
	}

	public static byte[] takeResource(int index)
	{
		byte[] data = resourceBlocks[ index ];
		// The caller takes the block. The slot is nulled, so a second call returns null.
		resourceBlocks[ index ] = null;
		return data;
	}
}
