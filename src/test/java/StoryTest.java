import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 3, 5 and 7: story mode from the character choice through stages, unlocks and chapters to the ending.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void start() {
        Phone.startToMenu(Phone.FIRE);
    }

    static void next(String what, int level) {
        for (int i = 0; i < 10 && GameCanvas.currentLevel != level; ++i) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(what, level, GameCanvas.currentLevel);
    }

    static void startSelectedStage() {
        for (int i = 0; i < 6 && GameCanvas.screenState != 7; ++i) {
            Phone.press(Phone.FIRE);
        }
        Phone.playStage();
    }

    @Test
    public void a_aStoryStageIsPlayedToItsResults() {
        Phone.choose(0);
        assertEquals(1, GameCanvas.currentLevel);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.currentLevel);
        Phone.waitFor("the chapter's text panel and portrait", 3000, () -> GameCanvas.cursorX2 == 44 && GameCanvas.clearFlags == 0);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.currentLevel);
        Phone.press(Phone.FIRE);
        Phone.startSong();
        long start = System.currentTimeMillis();
        Phone.playUntil(20000, () -> System.currentTimeMillis() - start > 8000);
        assertTrue(GloftGILG.canvas.score > 0);
        assertTrue(GameCanvas.clearedCount > 0);
        Phone.type("77997");
        Phone.waitFor("the results screen", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.currentLevel == 3);
        assertEquals(100, GameCanvas.levelScores[0]);
    }

    @Test
    public void b_aFirstClearUnlocksTheStagesCell() {
        next("the stage list", 2);
        assertEquals(1, GameCanvas.selectedIndex);
        startSelectedStage();
        assertEquals(1, GameCanvas.unlockMask & 1);
        next("the unlock screen", 6);
    }

    @Test
    public void c_clearingAChapterOpensTheNext() {
        next("the stage list", 2);
        Phone.type("79797");
        int stage = GameCanvas.selectedIndex;
        startSelectedStage();
        assertEquals(1, GameCanvas.groupIndex);
        assertEquals(5, GameCanvas.selectedIndex);
        next("the next chapter's stage list", 2);
    }

    @Test
    public void d_clearingEveryStageShowsTheEnding() {
        // Code 79797 opened every chapter: right pages to the last one.
        for (int i = 0; i < 8 && GameCanvas.selectedIndex < 25; ++i) {
            Phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < 8 && GameCanvas.selectedIndex != 29; ++i) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(29, GameCanvas.selectedIndex);
        startSelectedStage();
        assertTrue(GameCanvas.allCleared);
        next("the ending", 13);
        Phone.waitFor("the ending's pause", 5000, () -> GameCanvas.waitState == 1);
        next("the ending's last page", 14);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13, 3000);
    }
}
