/*
 * Starts one story stage and runs the pause tests on it in the name order that the annotation
 * fixes, each leaving the game where the next one begins, up to quitting, which ends the MIDlet.
 * Rows of the pause menu are reached by moving down from the top: 1 help, 2 options, 3 restart, 4
 * back to menu, 5 quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 6 and 14: the pause menu, the phone hiding the game, and the song's player.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameCanvas game;

    @BeforeClass
    public static void startAStoryStage() {
        Phone.startToMenu(Phone.FIRE);
        Phone.choose(0);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.startSong();
        game = GloftGILG.canvas;
    }

    /**
     * Reads currentPlayer by name through Phone.field and is true only for a player in the STARTED
     * state, so null counts as not playing.
     */
    static boolean playing() {
        Player player = (Player) Phone.field("currentPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    static void pauseAndChoose(int row) {
        // The right soft key must open the pause menu, gameState 3, before the cursor moves.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.gameState);
        for (int i = 0; i < row; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_theSongPlaysThroughThePhonesPlayer() {
        Phone.waitFor("the song's player", 3000, PauseTest::playing);
        assertEquals(GameCanvas.levelData[0], GameCanvas.currentTrack);
    }

    @Test
    public void b_pauseStopsTheSongAndResumeContinuesIt() {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.gameState);
        assertTrue(!playing());
        // elapsedTime must stay the same across half a second of pause, then grow once fire
        // resumes and gameState is back at 2.
        long time = GameCanvas.elapsedTime;
        Phone.sleep(500);
        assertEquals(time, GameCanvas.elapsedTime);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.gameState);
        Phone.waitFor("the song again", 3000, PauseTest::playing);
        Phone.waitFor("the clock", 3000, () -> GameCanvas.elapsedTime > time);
    }

    @Test
    public void c_helpPagesTurnFromThePauseMenu() {
        pauseAndChoose(1);
        assertEquals(1, GameCanvas.pauseMenu);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameCanvas.pauseMenu);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void d_theKeyLayoutChosenInOptionsIsTheOneTheLanesAnswerTo() {
        pauseAndChoose(2);
        assertEquals(5, GameCanvas.pauseMenu);
        // Down twice reaches the key layout row; one fire gives layout 1 only when it was 0
        // before.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameCanvas.keyLayout);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameCanvas.pauseMenu);
        Phone.press(Phone.LEFT_SOFT);
        // Lane 1 answers to left in the first layout and to '1' in the second.
        assertFalse(hitsLane(1, Phone.LEFT));
        assertTrue(hitsLane(1, '1'));
    }

    // Presses the key as the lane's next note is on time; true when that made a hit.
    static boolean hitsLane(int lane, int key) {
        // Waiting for the flag to clear first means the press meets a new note rather than one
        // whose flag was already set; a hit shows as notesHit rising past the count read just
        // before the press.
        Phone.waitFor("lane " + lane + " empty", 20000, () -> game.laneHitFlags[lane] == 0);
        Phone.waitFor("a note on time on lane " + lane, 20000, () -> GameCanvas.gameState == 2 && game.laneHitFlags[lane] == 1);
        int hits = GameCanvas.notesHit;
        Phone.press(key);
        return GameCanvas.notesHit > hits;
    }

    @Test
    public void e_restartAsksFirstThenStartsTheStageOver() {
        pauseAndChoose(3);
        assertEquals(4, GameCanvas.pauseMenu);
        // Down then fire takes the second answer; the stage must start over with score and
        // notesHit at 0, then reach gameState 2 again.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the stage's start", 3000, () -> GameCanvas.gameState != 3);
        assertEquals(0, game.score);
        assertEquals(0, GameCanvas.notesHit);
        Phone.waitFor("the song", 20000, () -> GameCanvas.gameState == 2);
    }

    @Test
    public void f_hidingTheGameStopsTheSongAndItComesBackPaused() {
        Phone.waitFor("the song's player", 3000, PauseTest::playing);
        // hideNotify and showNotify are called directly, as the phone would call them; the game
        // must come back on the pause menu, not playing.
        game.hideNotify();
        assertTrue(!playing());
        game.showNotify();
        Phone.waitFor("the pause menu", 3000, () -> GameCanvas.gameState == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the song again", 3000, PauseTest::playing);
        // The MIDlet paused by the phone and started again: the phone shows the canvas once more.
        GloftGILG.midlet.pauseApp();
        Phone.sleep(300);
        // With the MIDlet paused, the clock must not move over 300 ms; startApp then finds the
        // canvas already made and shows it again.
        long time = GameCanvas.elapsedTime;
        Phone.sleep(300);
        assertEquals(time, GameCanvas.elapsedTime);
        GloftGILG.midlet.startApp();
        Phone.sleep(500);
        game.showNotify();
        Phone.waitFor("the pause menu", 3000, () -> GameCanvas.gameState == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the song again", 3000, PauseTest::playing);
    }

    @Test
    public void g_backToMenuAsksFirstThenSavesAndReturns() {
        pauseAndChoose(4);
        assertEquals(2, GameCanvas.pauseMenu);
        // The first fire must leave the question with pauseMenu back at 0; the fire, down and fire
        // that follow must lead to the stage list.
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.pauseMenu);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the stage list", 20000, () -> GameCanvas.screenState == 6 && GameCanvas.menuScreen == 2);
    }

    @Test
    public void h_quitAsksFirstThenEndsTheMidlet() {
        // Up to six fires move on from the stage list until the loader's screenState 7 shows.
        for (int i = 0; i < 6 && GameCanvas.screenState != 7; ++i) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the loader's end", 20000, () -> GameCanvas.screenState == 7 && GameCanvas.loadStep >= 52);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the lead-in", 20000, () -> GameCanvas.gameState == 1 || GameCanvas.gameState == 2);
        pauseAndChoose(5);
        assertEquals(3, GameCanvas.pauseMenu);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(-1, 3000);
    }
}
