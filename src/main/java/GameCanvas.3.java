import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable{

	public static int selectedIndex = 0;
	public static int currentGroup = 0;

	// per chapter: first stage, last stage, title string id
	public static final int[] chapterRanges = {
		0, 	4, 	286,
		5, 	9, 	287,
		10, 	14, 	288,
		15, 	19, 	292,
		20, 	24, 	293,
		25, 	29, 	294
	};

	public static final int[] progressSteps = {0,2,10,16,29};

	public static int pendingCommand;
	public static int currentLevel;
	public static int cursorOffset;

	/**
	 * Each row is one screen: slot 0 is the screen the back key returns to (-1 for none), slot 1
	 * is the title string id or stage passed to beginStage, slot 2 is the screen type used by
	 * every switch, and from slot 3 on come pairs of label id and target screen, so a row of
	 * length 13 holds (13-3)/2 = 5 entries.
	 */
	public static final int[][] itemTable;

	public static Graphics screenGraphics;
	public static int screenState;
	public static boolean paused;
	public static boolean sfxEnabled;
	public static int animCounter;
	public int lastAction = -1;
	public static long frameDelta;
	public static boolean hardMode;
	public static int blinkPhase2;
	public static Graphics3D graphics3D;
	public int viewOffset;
	public int lastIndex;
	public static int gameMode;
	public byte[] stageBytes;
	public Sprite[] sprites;
	public Sprite backdrop;
	public static int scrollTop;
	public static int transitionTimer;
	public static int subState;
	public static int rank;
	public static int countdown;
	public static int blinkPhase;
	public static int blinkTimer;
	public static Sprite overlay;
	public static boolean transitionPending;
	public static final int[] pageEntries;
	public static int[] lastIndexHistory;
	public static int historyPos;
	public static int bonusPoints;
	public static int bonusPhase;
	public static int chosenEntry;
	public static Sprite[] uiSprites;
	public int coinCount;
	public static boolean newUnlock;
	public int subTimer;
	public int animFrame;
	public int animDirection;
	public static int blinkToggle;
	public static int verticalOffset;
	public int stateTimer;
	public static int introPhase;
	public int tutorialStep;
	public int pendingEffect;
	public int hintShown;
	public int drawX;
	public int laneY;
	public int laneWidth;
	public int flashOffset;
	public int auxValue;
	public int coinCount2;
	public int firstEventIndex;
	public long deadlineTime;
	public int cellState;
	public int beatPeriod;
	public int comboCount;
	public int tickIndex;
	public static int clearedCount;
	public int clearedStages;
	public int tierThreeCount;
	public int tierTwoCount;
	public int missTally;
	public static int choice;
	public int hitPoints;
	public int combo = 0;
	public int comboLevel;
	public int hitCount;
	public int barValue;
	public static int altitude;
	public int boostTicks;
	public int difficultyLevel;
	public static int currentAnim;
	public static int clearFlags;
	public static int cursorX;
	public boolean allUnlocked;
	public int modeChoice;
	public int inputChoice;
	public int subMenuChoice;
	public int resultChoice;
	public static int[] levelScores;
	public static int groupIndex;
	public static boolean bonusUnlocked;
	public static int completionPercent;
	public static int bonusTicks;
	public static boolean introDone;
	private static int fadeTimer;
	public int bonusIndex;
	public static int bonusActive;
	public int bonusValue;
	public static int actionKey;
	public static boolean allCleared;
	public static int fadeTicks;
	public static int pendingValue;
	public static int pendingParam;

	private void updateScreenState(){
		switch(currentLevel){
		case 0:
			if(itemTable[currentLevel][3+cursorOffset*2+0]==94){
				introDone=false;
				saveProgress();
				System.gc();
				
				Dialog.reset();
				Dialog.show(getString(71));

				storeValue(20);
				
				screenState=13;

			}
			break;
		case 9:
		case 3:
		case 2:
			if(currentLevel==9){
				hardMode=false;
			}
			else if(currentLevel==2){
				hardMode=true;
			}
			showScreen(7,0);
			return;
		default:
			break;
		}
	}

	private void tickIfActive(){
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
		
		stageBytes=null;
		sprites=null;
		backdrop=null;
		overlay=null;
		
		releaseCells();
		
		clearCurrentItem();
	}

	// enter the given screen and reset its cursor
private void setScreen(int level){

	currentLevel=level;

	cursorOffset=0;
	scrollTop=0;
	
	resetInputState();

	resetSlide();

	if(itemTable[currentLevel][0]!=-1)
	{
		storeValue(2);
		
		if(currentGroup==-1){
			currentGroup=0;
			selectedIndex=0;
		}
		
		if(currentLevel==5||currentLevel==12||currentLevel==11){
			storeValue(3);
		}

		if(currentLevel==8){
			hardMode=false;
		}

		if(selectedIndex==-1){
			selectedIndex=0;
		}

			if(currentLevel==1)
			{
				cursorOffset=0;
				if(transitionTimer==-1){
					transitionTimer=0;
				}

				overlay=null;
			}

			if(currentLevel==2 && groupIndex==0){
				if(!allUnlocked){
					cursorOffset=0;

				}
			}
			
		if(currentLevel==2){
				refreshPageFullness();
				// This picks the first stage of the chapter with no score. If every stage is
				// scored, selectedIndex keeps its old value.
				for(int k6=chapterRanges[groupIndex*3+0];k6<=chapterRanges[groupIndex*3+1];k6++){
					if(levelScores[k6]==0){
						selectedIndex=k6;
						break;
					}
				}
				// The offset is taken from the first stage of currentGroup. For example,
				// selectedIndex 12 in group 2 (first stage 10) gives offset 2.
				cursorOffset=selectedIndex-chapterRanges[currentGroup*3+0];

				// This keeps the cursor inside a three-row window. An offset of 4 with scrollTop 0
				// moves scrollTop to 2.
				if(cursorOffset-scrollTop>=3){
					scrollTop=cursorOffset-3+1;
				}

				// Starting at 1000 makes the next update finish the transition at once.
				transitionTimer=1000;

				storeValue(2);
			}
	}
	else{
		if(screenState==6){
			storeValue(0);
		}
	}

	if(currentLevel == 4){
		if(!bonusUnlocked
		|| completionPercent == 0){
			beginStage(375);
		}
		// If beginStage(375) left currentAnim outside 375..383, one of 384..387 is chosen from
		// animCounter.
		if(currentAnim<375||currentAnim>383){
			beginStage(384+animCounter%4);
		}
	}
	else
	if(currentLevel==11){
		initMenuHistory();
		storeValue(3);
	}
	else if(currentLevel == 12){
		resetMenuCursor();
		storeValue(3);
	}
	else if(currentLevel==10){
		beginStage(-1);
	}
	else if(currentLevel!=1&&currentLevel!=3&&currentLevel!=5&&currentLevel!=0&&currentLevel!=2&&currentLevel!=8)
	{
		beginStage(itemTable[currentLevel][1]);
	}

	else {
		if(currentLevel==2){
			beginStage(0);
		}

		else{

		subState=0;

		beginStage(-1);

		if(currentLevel==3){
			if(deadlineTime!=-1){
				coinCount = 0;
				bonusPhase = 2;
			}
			else{
				// The rank comes from the share of clearedCount in choice. For example, 45 of 50
				// gives 90, which is rank 4, and 14 of 50 gives 28, which is rank 0.
				int percent = clearedCount*100 / choice;
				bonusPoints = coinCount;
				bonusPhase = 0;
				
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

	if(currentLevel==0){

		if(Dialog.active){
			// Slot 11 is the label of the fifth entry (3+4*2). It shows as 94, which leads to
			// returnToTitle, only while a dialog is active; -1 turns it into a separator that the
			// navigation skips.
			itemTable[currentLevel][11]=94;
		}
		else{
			itemTable[currentLevel][11]=-1;
		}
		chosenEntry	=-1;
	}

}

private void updateDeadline(){
	if((currentLevel==2||currentLevel==7||currentLevel==9)&&transitionTimer>-1 )
	{
		// frameDelta is added in milliseconds. Once the sum reaches 1000 the timer rests at -1,
		// and it does not count again until something sets it to 0 or higher.
		transitionTimer=transitionTimer+(int)frameDelta;
		if(transitionTimer>=1000)
		{

			transitionTimer = -1;
		}
	}		
}

private void handleConfirm(){
	
	if(currentLevel==8){
		modeChoice=cursorOffset;
	}

	if(chosenEntry!=-1&&itemTable[currentLevel][3+cursorOffset*2+1] == 1){
		if(hardMode){
			for(int k6=chapterRanges[groupIndex*3+0];k6<=chapterRanges[groupIndex*3+1];k6++){
				if(levelScores[k6]==0){
					selectedIndex=k6;
					break;
				}
			}
			// The last chapter has no next chapter to move to, so an index left below its range is
			// clamped to its last stage.
			if(selectedIndex<chapterRanges[groupIndex*3+0]&&groupIndex==chapterRanges.length/3-1){
				selectedIndex=chapterRanges[groupIndex*3+1];
			}

			if(groupIndex>currentGroup){
				currentGroup=groupIndex;
			}

			setScreen(4);
			return;
		}
	}

	setScreen(itemTable[currentLevel][3+cursorOffset*2+1]);
}

private void shutdown(){
	saveProgress();
	// screenState -1 is set last, after saving and stopping playback.
	stopCurrent();initEntries();screenState=-1;
}

private void returnToTitle(){
	storeValue(20);
	
	stopCurrent();
	// Media is released and progress saved before System.gc, so that the dropped sprites and bytes
	// can be collected.
	releaseMedia();
	introDone=false;

	saveProgress();
	System.gc();
	
	Dialog.reset();
	Dialog.show(getString(71));

	screenState=13;
}

private void handleSelect(){
	switch(currentLevel){
	case 0:
		if(itemTable[currentLevel][3+cursorOffset*2+0]==80){
			if(gameMode!=2&&gameMode!=1)
			{
				startLevel(2);
				return;
			}
			break;
		}
		if(itemTable[currentLevel][3+cursorOffset*2+0]==94){
			returnToTitle();
			return;
		}

		break;
	case 1:
		clearCache();
		if(hardMode){
			for(int k6=chapterRanges[groupIndex*3+0];k6<=chapterRanges[groupIndex*3+1];k6++){
				if(levelScores[k6]==0){
					selectedIndex=k6;
					break;
				}
			}
			if(selectedIndex<chapterRanges[groupIndex*3+0]&&groupIndex==chapterRanges.length/3-1){
				selectedIndex=chapterRanges[groupIndex*3+1];
			}

			if(groupIndex>currentGroup){
				currentGroup=groupIndex;
			}

			setScreen(4);
			return;
		}
		subMenuChoice=cursorOffset;
		transitionTimer=0;
		setScreen(7);
		return;
	case 2:
		if(bonusActive!=5){
			actionKey=0;
			storeValue(-2);
			bonusActive=5;
			return;
		}
		break;
	case 3:
	case 6:
		if(deadlineTime!=-1){
			//Replay
			if(cursorOffset == 0){
				// Flipping the sign of blinkPhase2 comes just before state 5, both on replay and
				// on the type 9 choice.
				blinkPhase2*=-1;
				screenState = 5;
				return;
			}
			setScreen(0);
			return;

		}
		if(hardMode){
			if(newUnlock){
				setScreen(6);
				// stageData holds six values per stage. Slot 4 is added to 333 here, and slot 0 is
				// queued as the track when the countdown ends.
				beginStage(333+stageData[selectedIndex*6+4]);
				newUnlock=false;
				return;
			}
			
			if(allCleared){
				setScreen(13);
				
				cursorX=44;
				clearFlags=0;
				setItem(92,true);
				
				storeValue(20);
				return;
			}
			if(deadlineTime == -1){
				bonusIndex=selectedIndex;
				bonusValue=0;
				bonusActive=2;
				if(isGroupComplete()){
					transitionPending=true;
				}
			}
			else{
				bonusActive=1;
			}
			setScreen(2);
		}
		else{
			setScreen(0);
		}
		saveProgress();
		return;
	case 4:
		bonusActive=1;
		setScreen(2);
		return;
	case 7:
		inputChoice=cursorOffset;

		setScreen(9);
		return;
	case 9:
		resultChoice=cursorOffset;

		blinkPhase2*=-1;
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
			
			beginStage(-1);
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
		if(cursorOffset>=(itemTable[currentLevel].length-3)/2){
			cursorOffset=0;
		}
		// The cursor is kept no more than 9 rows below scrollTop. This loop only ever raises
		// scrollTop.
		while(cursorOffset-scrollTop>9){
			scrollTop++;
		}
	}
	if(isKeyDown(1028)){
		cursorOffset--;
		if(cursorOffset<0){
			cursorOffset=(itemTable[currentLevel].length-3)/2-1;
		}
		while(cursorOffset-scrollTop>9){
			scrollTop++;
		}
	}
}

private static void handleVerticalStep(){
	if(isKeyDown(8256)){
		cursorOffset++;
		if(cursorOffset>=(itemTable[currentLevel].length-3)/2){
			cursorOffset=0;
		}
		transitionTimer=0;
	}
	if(isKeyDown(4112)){
		cursorOffset--;
		if(cursorOffset<0){
			cursorOffset=(itemTable[currentLevel].length-3)/2-1;
		}
		transitionTimer=0;
	}
}

// process key input and confirm actions
private void handleInput() {

	switch(itemTable[currentLevel][2]){
	case 3:	
		drawStats();
		break;
	case 7:
		handleVerticalNav();
		break;
	case 11:
		handleHistoryNav();
		break;
	case 1:
		handleVerticalStep();
		break;
	case 13:
		if(fadeTicks==0)return;
		break;
	case 12:
		adjustMenuCursor();
		break;
	case 10:
		moveMenuSelection();
		break;
	case 0:
		handleHorizontalNav();
		if(itemTable[currentLevel][3+cursorOffset*2+0]==-1){
			// Landing on a separator label (-1) calls handleInput again, which moves the cursor
			// again while the key still reads as down. A row with every label at -1 would recurse
			// without end.
			handleInput();
		}

		break;
	case 5:
		handleCellNav();
		break;
	case 2:
		tickMenu();
		if(bonusActive==5){
			return;
		}
		break;

	default:
		break;
	}

	// not confirmed, an animation is running, or a cell screen: back key or idle handling
	if((!isKeyDown(65536)&&!isReleased(16416))
			||currentAnim!=-1
			||itemTable[currentLevel][2]==5)
	{
		// Back works only while pendingCommand is 2 or 3 and the row has a parent. Type 1 screens
		// outside hard mode go back to screen 8 instead.
		if(isKeyDown(32768)&&
					(pendingCommand==2||pendingCommand==3)){
			if(itemTable[currentLevel][0] != -1){
				if(itemTable[currentLevel][2] == 1&&!hardMode){
					setScreen(8);
					return;
				}

				setScreen(itemTable[currentLevel][0]);
				return;
			}
		}
		else{
			fadeTimer_tick();
		}
		return;
	}

	// On a type 3 screen the first confirm only moves the pending bonus into bonusTicks and is
	// consumed. Later confirms fall through to handleAction.
	if(itemTable[currentLevel][2] == 3&&bonusPoints!=0&&deadlineTime==-1 && bonusPhase<=1) {
		bonusTicks+=bonusPoints;
		bonusPoints = 0;
		bonusPhase=2;
		return;
	}

	handleAction();
}

private void handleAction(){
	// A length above 4 means the row has at least one entry pair, so the cursor can index it.
	if(itemTable[currentLevel].length > 4){
		if(itemTable[currentLevel][3+cursorOffset*2+0] == 72){
			hardMode=true;
		}
		if(itemTable[currentLevel][2] == 1&&hardMode){
			
			// This entry is remembered so that handleConfirm takes the hard-mode chapter path only
			// after a choice was made here.
			chosenEntry=cursorOffset;
		}
		
		if(itemTable[currentLevel][3+cursorOffset*2+1] != -1){
			handleConfirm();
			return;
		}

	}
	handleSelect();
}

private void drawPanel(){
	uiSprites[4].paint(0,88,97,0);
	backdrop.paint(0,88,0,0);
	backdrop.paint(1,0,195,0);

	if(itemTable[currentLevel][2]==2||itemTable[currentLevel][2]==5){
		drawTextWithFont(1,uiSprites[1],	formatNumber(bonusTicks),	156,191,40);
	}

	screenGraphics.setColor(0);
	screenGraphics.drawLine(0,195-backdrop.getFrameHeight(1),176,195-backdrop.getFrameHeight(1));

}

private void drawTitle(){

	String	title=null;
	if(itemTable[currentLevel][2]==4){
		title=getString(372)+" "+(currentGroup+1);
	}
	else if(itemTable[currentLevel][2]==2
			||itemTable[currentLevel][2]==7){
		if(itemTable[currentLevel][2] == 7){
			title=getString(368+modeChoice);
		}
		else{
			title=getString(chapterRanges[currentGroup*3+2]);
		}
	}
	else
	if(itemTable[currentLevel][2] == 1&&!hardMode){
		title=getString(75);
	}
	else{
		title=getString(itemTable[currentLevel][1]);
	}

	drawHeadingText(0,	title,	
			88,1,
			174,12,0,17);
}

private void drawEntries(){
	int	cursorCopy=scrollTop;

	for(int i=0;cursorCopy<((itemTable[currentLevel].length-3)/2)&&i<9;i++,cursorCopy++){	

		String	title=null;

		if(itemTable[currentLevel][3+cursorCopy*2+0]!=-1){

			if(itemTable[currentLevel][3+cursorCopy*2+0]==72){
				if(bonusUnlocked
				&& completionPercent!=0){
					title=getString(itemTable[currentLevel][3+cursorCopy*2+0])+" "+completionPercent+"%";
				}
				else{
					title=getString(73);		
				}
				int tempShift=uiSprites[3].getFrameWidth(11)+loadFontData(title,uiSprites[1]);
				// `176-tempShift>>1` parses as (176-tempShift)>>1 and centres the width on the
				// 176-pixel screen. A width of 100 puts the markers at x 38 and 138.
				uiSprites[3].paint(11,176-tempShift>>1,
						i*12+(backdrop.getFrameHeight(0)-2)	+(uiSprites[3].getFrameHeight(11)>>1)+	0,0);
				uiSprites[3].paint(11,176-(176-tempShift>>1),
						i*12+(backdrop.getFrameHeight(0)-2)	+(uiSprites[3].getFrameHeight(11)>>1)+	0,0);
			}
			else{
				title=getString(itemTable[currentLevel][3+cursorCopy*2+0]);
			}

			if(itemTable[currentLevel][3+cursorCopy*2+0]==94){
				drawTextWithFont(cursorCopy==	cursorOffset?1:2,uiSprites[1],	title,	
						88,
						i*12+(backdrop.getFrameHeight(0)-2)	+	0,
						17);

				if(introDone){
					if(blinkPhase!=0&&cursorCopy!=cursorOffset){

						String	title2="New!";

						int k3 = 2+(176+loadFontData(title,uiSprites[1])>>1);
						int k4 = 	loadFontData(title2,uiSprites[0])+(uiSprites[0].padding);
						int k5 = i*12+(backdrop.getFrameHeight(0)-2)	+0+0;

						// A badge that would pass x 174 is moved left to end near the right edge
						// and raised one 12-pixel row.
						if(k3+k4>174){
							k3-=k3+k4-176+2;
							k5-=	12;
						}

						screenGraphics.setColor(0xff0000);
						screenGraphics.fillRect(k3, k5, k4, uiSprites[0].getLineHeight()+(uiSprites[0].padding)+(uiSprites[0].padding));
						drawText(0,title2,1+k3,k5+uiSprites[0].padding-1, 20);
					}

				}

			}

			else if(cursorCopy==cursorOffset){
				drawTextWithFont(1,uiSprites[1],	title,	
						88,
						i*12+(backdrop.getFrameHeight(0)-2)	+	0,
						17);
			}

			else{
				drawTextWithFont(0,uiSprites[1],	title,	
						88,
						i*12+(backdrop.getFrameHeight(0)-2)	+	0,
						17);
			}

			// scroll arrows when the list is longer than one page
			if(	(	(itemTable[currentLevel].length-3)/2	)>9	){
				uiSprites[3]
				.paint(		13			+blinkPhase,
						88
						,
						(backdrop.getFrameHeight(0)-2) - uiSprites[3].getFrameHeight(13)
						-	0,
						0);
				uiSprites[3].paint(15+blinkPhase,
						88
						,
						195-backdrop.getFrameHeight(1)
						+	0,
						0);

			}

		}
	}
}

private void updateTimerTick(){
	if(transitionTimer!=-1 ){
		transitionTimer += (int)frameDelta;	if(transitionTimer>=1000){
			transitionTimer = -1;
		}
		
	}
	
}

private static void clearCache(){
	overlay=null;
	System.gc();
}

//Draw the item I chose
private void drawHighlightItem(){
	int k4=151+-backdrop.getFrameHeight(1);
	updateTimerTick();
	
	scrollTop-=	6;

	if(scrollTop<0){
		scrollTop = 0;
	}
	
	if(	cursorOffset<sprites.length){
		sprites[	cursorOffset].paint(0,	35,	74	,0);

		int temp8=35+	(sprites[	cursorOffset].getFrameWidth(0)>>1);
		drawTextWithFont(1,uiSprites[1],
				getString(itemTable[currentLevel][3+cursorOffset*2+0]),
				temp8+((176-temp8)>>1),
				74+((k4-74)>>1),
				33);

		cursorX=44;
		drawSelector(87+cursorOffset,false);

	}

}

private void drawByType(){
	switch(itemTable[currentLevel][2]){
	case 13:
		clearOverlay2();
		break;
	case 0:
		drawEntries();
		break;
	case 1:
		drawHighlightItem();
		break;

	case 3:	
		drawSelectorArrows();
		break;

	case 5:
		 drawCellDetails();
		break;

	case 2:
		drawMenuEntries();
		break;
	case 4:
		drawLevelName();
		break;
	case 6:
		drawChapterHeader();
		break;

	case 10:
		drawMainMenu();
		break;
	case 12:
		refreshView();
		break;
	case 7:
		drawItemList();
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
	if(itemTable[currentLevel].length==4){
		return;
	}

	if(gameMode!=2&&gameMode!=1){

		String	title=null;

		if(	itemTable[currentLevel][3+cursorOffset*2+0]==72
		){
			if(bonusUnlocked 
			&& completionPercent!=0){
				title=getString(	itemTable[currentLevel][3+cursorOffset*2+0]	)+" "+completionPercent+"%";
			}
			else{
				title=getString(	73);
			}
		}
		else{
			title=getString(	itemTable[currentLevel][	3+cursorOffset*2+0]	);
		}

		int	temp=	(cursorOffset-scrollTop)*12+6
				+	(backdrop.getFrameHeight(0)-2)	+0;

		int	temp6=				uiSprites[3].getFrameWidth(3)
		+loadFontData(title,uiSprites[1]);

		if(itemTable[currentLevel][3+cursorOffset*2+0]==	72){
			temp6+=uiSprites[3].getFrameWidth(11)+(uiSprites[3].getFrameWidth(11)>>1);
		}

		uiSprites[3].paint(3+blinkPhase,
				176-(temp6)>>1,
				temp,
				0);

		uiSprites[3].paint(5+blinkPhase,	176-(176-(temp6)>>1),	temp,0);

	}	

}

private void drawValueRight(){
	if(itemTable[currentLevel].length==4){
		return;
	}

	String	title=	getString(	itemTable[currentLevel][3+cursorOffset*2+0]	);

	// The label is centred vertically halfway between y 74 and the top of the footer.
	int	k4=74+((151+-backdrop.getFrameHeight(1)-74)>>1);

	int	temp6=	uiSprites[3].getFrameWidth(3)	+	loadFontData(title,uiSprites[1]);

	int	temp8=35+	(sprites[	cursorOffset].getFrameWidth(0)>>1);
	temp8=temp8	+	(	(176-temp8)>>1	);

	uiSprites[3].	paint(
			5+blinkPhase,	
			(temp8-(temp6>>1))-uiSprites[3].getFrameWidth(5),
			k4,
			0);

	uiSprites[3].	paint(
			3+blinkPhase,												
			(temp8+(temp6>>1))+uiSprites[3].getFrameWidth(5),
			k4,	
			0);

}

private void drawTypeSwitch(){
	switch(itemTable[currentLevel][2]){
	case 13:
		break;
	case 14:
		break;
	case 3:	
		drawSelectionPanel2();
		break;
	case 7:
		drawSelectionCursor();
		break;
	case 5:
		drawCellLabel2();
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
		drawTabs2();	
		break;
	default:
		break;
	}
}

private void drawFrame(){

	drawPanel();

	drawTitle();

	drawByType();

	drawInfoPanel();

	drawSelectionPanel();

	drawTypeSwitch();

}

private void tickFrame(){
	if(pendingCommand==-1){
		storeValue(0);
		if(currentLevel==2||currentLevel==7){
			storeValue(2);
		}
	}
	if(paused){
		queueTrack(0,lastAction);
	}

	blinkTimer=blinkTimer+(int)frameDelta;

		if(itemTable[currentLevel][2]==2
			&&bonusActive==2){
			// While bonusActive is 2 on a type 2 screen the blink runs twice as fast: 250 ms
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
						itemTable[currentLevel][2]==2&&bonusActive==5)
				{
					actionKey++;
				}
			}
		}

	updateDeadline();

	drawFrame();

	if(countdown>0){
		countdown-=(int)frameDelta;
		if(countdown<=0){
			if( (	itemTable[currentLevel][2]!=2&&itemTable[currentLevel][2]!=7 )
			){
				queueTrack(0,stageData[selectedIndex*6+0]);
			}
			// Setting -1 stops the block above, so the stage track is queued only once per
			// countdown.
			countdown=-1;
		}
	}

	if(gameMode==2||gameMode==1)
	{
		updateSelection();

		if(itemTable[currentLevel][2]==0){
			drawOptions(	397	);

			// updateSelection or drawOptions may set gameMode to 3. Here that shuts the game down,
			// and on type 10 it resets progress and starts level 1.
			if(gameMode==3){

				shutdown();
				return;
			}

		}
		else if(itemTable[currentLevel][2]==10){
			if(gameMode==2){
				drawOptions(	396);
			}
			else if(gameMode==1){
				drawOptions(398 );
				cursorOffset=0;
			}

			if(gameMode==3){
				
				resetProgress();
				startLevel(1);
				return;
			}
		}
		else if(itemTable[currentLevel][2]==2){
			drawOptions(373 );
			return;
		}

	}
	else{
		handleInput();
	}
}

private void initMenuHistory(){

	beginStage(-1);
	historyPos=0;
	// The history is allocated once and kept across visits, and only the position is reset. Slot 0
	// starts at offset 0 and the unfilled slots hold -1.
	if(lastIndexHistory==null){
		lastIndexHistory=new int[30];
		lastIndexHistory[0]=0;
		for(int i=1;i<30;i++){
			lastIndexHistory[i]=-1;
		}
	}

}

private void handleHistoryNav(){
	if(isKeyDown(2304)){
		historyPos++;

		cursorOffset=lastIndexHistory[historyPos];
		drawStageList(false);

		// The forward limit is 120 plus one page of rows for each page after the first. Past it,
		// the cursor is clamped to the last offset and the step is undone.
		if(cursorOffset>=120+(pageEntries.length-1)*((195-backdrop.getFrameHeight(1)-uiSprites[3].getFrameHeight(15)-(backdrop.getFrameHeight(0)-2)-3)/(uiSprites[0].getLineHeight()+uiSprites[0].padding)) ){
			cursorOffset=120+(pageEntries.length-1)*((195-backdrop.getFrameHeight(1)-uiSprites[3].getFrameHeight(15)-(backdrop.getFrameHeight(0)-2)-3)/(uiSprites[0].getLineHeight()+uiSprites[0].padding)) -1;
			historyPos--;
		}
		return;
	}
	if(isKeyDown(1028)){
		historyPos--;

		if(historyPos<0){
			historyPos=0;
		}

		cursorOffset=lastIndexHistory[historyPos];
	}

}

}
