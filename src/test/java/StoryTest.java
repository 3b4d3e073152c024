/*
 * Plays story mode through the menus the phone shows: a real play of the first stage with its
 * results and star rank, the first clear's unlock, a chapter clear opening the next chapter, and
 * the last stage leading to the ending. The tests run in name order, each starting where the last
 * left the game, and stages after the first are cleared by Phone.playStage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
        // Presses fire at most ten times until menuScreen reaches the level, so a screen that
        // never comes fails the assert instead of looping.
        for (int i = 0; i < 10 && GameCanvas.menuScreen != level; ++i) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(what, level, GameCanvas.menuScreen);
    }

    static void startSelectedStage() {
        // Presses fire until the stage loader's screen 7 shows, at most six times, then playStage
        // takes over.
        for (int i = 0; i < 6 && GameCanvas.screenState != 7; ++i) {
            Phone.press(Phone.FIRE);
        }
        Phone.playStage();
    }

    // The font of the results screen, noting each text it is asked to draw.
    static class Recorder extends Sprite {
        final List<String> texts = new CopyOnWriteArrayList<>();

        /**
         * Copies every instance field Sprite declares from the game's font, so drawing behaves as
         * that font does; statics are shared already.
         */
        Recorder(Sprite font) throws IllegalAccessException {
            for (Field field : Sprite.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(this, field.get(font));
                }
            }
        }

        @Override
        public void drawWrappedString(String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
            texts.add(s);
            super.drawWrappedString(s, lines, x, y, firstLine, maxLines, anchor);
        }
    }

    @Test
    public void a_aStoryStageIsPlayedToItsEndAndTheResultsShowThatPlay() throws Exception {
        Phone.choose(0);
        assertEquals(1, GameCanvas.menuScreen);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.menuScreen);
        Phone.waitFor("the chapter's text panel and portrait", 3000, () -> GameCanvas.panelHeight == 44 && GameCanvas.panelX == 0);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.menuScreen);
        Phone.press(Phone.FIRE);
        Phone.startSong();
        // Stage 0 lasts 60 s: hits on time for 10 s, then late ones (some come too late) to the end.
        Phone.playUntil(30000, () -> GameCanvas.elapsedTime > 10000);
        Phone.playUntil(120000, 3, () -> GameCanvas.screenState == 6 && GameCanvas.menuScreen == 3);
        int notes = GameCanvas.scorableNotes;
        int hits = GameCanvas.notesHit;
        int onTime = GloftGILG.canvas.onTimeHits;
        // Some hits on time, some late and some notes missed: 0 < onTime < hits < notes.
        assertTrue(0 < onTime && onTime < hits && hits < notes);
        Recorder font = new Recorder(GameCanvas.uiSprites[1]);
        // The font is swapped in after the results screen opens and before the tally ends, so the
        // texts drawn from then on are noted.
        GameCanvas.uiSprites[1] = font;
        Phone.waitFor("the money tally", 30000, () -> GameCanvas.tallyPhase == 2);
        assertEquals(GloftGILG.canvas.score, GameCanvas.totalScore);
        Phone.sleep(300);
        assertTrue(font.texts.containsAll(Arrays.asList(hits + "/" + notes, onTime + "/" + hits, onTime * 100 / notes + "%")));
        // Example: 150 of 200 notes hit gives rate 75, which passes floors 30 and 50 but not 80,
        // so rank 2; with 60 on time the texts are 150/200, 60/150 and 30%.
        int rate = hits * 100 / notes;
        int[] rankFloors = {30, 50, 80, 90};
        int rank = 0;
        while (rank < 4 && rate >= rankFloors[rank]) {
            ++rank;
        }
        assertEquals(rank, GameCanvas.rank);
        assertEquals(rate, GameCanvas.levelScores[0]);
    }

    @Test
    public void b_aFirstClearUnlocksTheStagesCell() {
        next("the stage list", 2);
        assertEquals(1, GameCanvas.currentStage);
        startSelectedStage();
        assertEquals(1, GameCanvas.unlockMask & 1);
        next("the unlock screen", 6);
    }

    @Test
    public void c_clearingAChapterOpensTheNext() {
        next("the stage list", 2);
        // Code 79797, as SaveTest shows, marks stages 0 to 28 as cleared, so this clear ends the
        // chapter and currentStage moves to 5.
        Phone.type("79797");
        startSelectedStage();
        assertEquals(1, GameCanvas.unlockedChapter);
        assertEquals(5, GameCanvas.currentStage);
        next("the next chapter's stage list", 2);
    }

    @Test
    public void d_clearingEveryStageShowsTheEnding() {
        // Code 79797 opened every chapter: right pages to the last one.
        for (int i = 0; i < 8 && GameCanvas.currentStage < 25; ++i) {
            Phone.press(Phone.RIGHT);
        }
        // Stage 29, the one code 79797 leaves at 0, is the last; its clear sets allCleared.
        for (int i = 0; i < 8 && GameCanvas.currentStage != 29; ++i) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(29, GameCanvas.currentStage);
        startSelectedStage();
        assertTrue(GameCanvas.allCleared);
        next("the ending", 13);
        Phone.waitFor("the ending's pause", 5000, () -> GameCanvas.endingReady == 1);
        next("the ending's last page", 14);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13, 3000);
    }
}
