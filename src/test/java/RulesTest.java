/*
 * Plays one hard song and checks the game's rules against its live state: judgement counters and
 * combo, points from late hits and held long notes, a stray key's miss, a failing gauge, star
 * ratings by clear rate and both answers to trying again. The tests run in name order on the one
 * running song, each starting where the last left it, so ab runs between a and b.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules a stage rests on: judgements, scoring and combo, the life gauge and failing, star ratings.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * The running canvas; this class loader is shared with the MIDlet, so it is a GameCanvas whose
     * fields are read directly.
     */
    static GameCanvas game;

    @BeforeClass
    public static void startAHardSong() {
        Phone.startToMenu(Phone.FIRE);
        Phone.choose(1);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.startSong();
        game = GloftGILG.canvas;
    }

    static int count(String name) {
        return (Integer) Phone.field(name);
    }

    @Test
    public void a_hitsAreJudgedOnTimeOrLateAndScored() {
        assertEquals(2, game.difficulty);
        int onTime = count("onTimeHits");
        Phone.playUntil(20000, 1, () -> count("onTimeHits") >= onTime + 2);
        assertTrue(count("combo") >= 2);
        // Judgement 1 presses each note on time and judgement 3 presses it late; the late presses
        // raise perfectCount, and the three counters together must equal notesHit.
        int late = count("perfectCount");
        Phone.playUntil(20000, 3, () -> count("perfectCount") >= late + 2);
        assertEquals(count("onTimeHits") + count("greatCount") + count("perfectCount"), GameCanvas.notesHit);
        assertTrue(lateHitPoints() > 0);
    }

    // With every key up and the presses before judged, presses a lane's key as its note turns late and lets go once
    // the hit is judged, so that no held note pays meanwhile: the points of that late hit alone. The release is
    // judged before it returns.
    static int lateHitPoints() {
        releaseLaneKeys();
        Phone.sleep(300);
        // A one-element holder, since the lambda cannot assign a local: the wait's condition both
        // finds the first lane flagged late and keeps it.
        int[] lane = {-1};
        while (true) {
            Phone.waitFor("a late note", 20000, () -> (lane[0] = indexOf(game.laneHitFlags, 3)) >= 0);
            int score = game.score;
            int late = count("perfectCount");
            int key = Phone.LANE_KEYS[GameCanvas.keyLayout][lane[0]];
            game.keyPressed(key);
            long end = System.currentTimeMillis() + 300;
            // Polls for up to 300 ms until the press is judged, and takes the score change before
            // the release so only the hit's points count.
            while (count("perfectCount") == late && System.currentTimeMillis() < end) {
                Phone.sleep(1);
            }
            int points = game.score - score;
            game.keyReleased(key);
            Phone.sleep(200);
            // A press that was not judged late is retried on the next late note.
            if (count("perfectCount") > late) {
                return points;
            }
        }
    }

    static int indexOf(byte[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // The lane whose key holds a long note: its key is held, its hit state is set and a hold body is at the hit line.
    static int holdingLane() {
        int held = (Integer) Phone.field("heldKeys");
        for (int lane = 0; lane < 5; ++lane) {
            if ((held & GameCanvas.keyMasks[GameCanvas.keyLayout][lane]) != 0 && game.hitStates[lane] > 0
                    && (game.gridCells[102] >> 12 - (lane << 1) & 3) == 2) {
                return lane;
            }
        }
        return -1;
    }

    @Test
    public void ab_aLongNotePaysWhileItsKeyIsHeld() {
        Phone.playUntil(60000, () -> holdingLane() >= 0);
        int score = game.score;
        int hits = GameCanvas.notesHit;
        // Score rising within a second while notesHit stays put shows the points come from the
        // hold, not from a new hit.
        Phone.waitFor("the held note to pay", 1000, () -> game.score > score);
        assertEquals(hits, GameCanvas.notesHit);
        releaseLaneKeys();
    }

    static void releaseLaneKeys() {
        for (int key : Phone.LANE_KEYS[GameCanvas.keyLayout]) {
            game.keyReleased(key);
        }
    }

    @Test
    public void b_aKeyWithoutANoteIsAMissThatBreaksTheCombo() {
        Phone.playUntil(20000, () -> count("combo") > 0);
        // FIRE is lane 2's key in both layouts, so pressing it on a quiet middle lane hits
        // nothing.
        Phone.waitFor("a quiet moment on the middle lane", 10000, () -> game.laneHitFlags[2] == 0 && game.laneSecondary[2] == 0);
        Phone.press(Phone.FIRE);
        assertEquals(0, count("combo"));
    }

    @Test
    public void c_missingEveryNoteFailsTheStage() {
        // No key is pressed from here on, so the song's notes go missed until the gauge falls and
        // failTime leaves -1.
        int life = GameCanvas.lifeGauge;
        Phone.waitFor("the gauge to fall", 60000, () -> GameCanvas.lifeGauge < life);
        Phone.waitFor("the failure", 60000, () -> game.failTime != -1L);
        assertEquals(43, game.messageId);
        Phone.waitFor("the results screen", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.menuScreen == 3);
    }

    @Test
    public void d_starRatingsFollowTheClearRate() throws Exception {
        Method starRating = GameCanvas.class.getDeclaredMethod("starRating", int.class);
        starRating.setAccessible(true);
        // Each pair is rate then stars, checked on both sides of each step: 29 and 30, 49 and 50,
        // 79 and 80, 89 and 90.
        int[][] cases = {{0, 0}, {1, 1}, {29, 1}, {30, 2}, {49, 2}, {50, 3}, {79, 3}, {80, 4}, {89, 4}, {90, 5}, {100, 5}};
        for (int[] c : cases) {
            assertEquals("rate " + c[0], c[1], starRating.invoke(null, c[0]));
        }
    }

    @Test
    public void e_yesToTryAgainStartsTheFailedStageOver() {
        int song = game.songIndex;
        Phone.press(Phone.FIRE);
        Phone.startSong();
        assertEquals(-1L, game.failTime);
        assertEquals(2, game.difficulty);
        assertEquals(song, game.songIndex);
    }

    @Test
    public void f_code99779EmptiesTheGaugeSoTheNextMissesFail() {
        Phone.playUntil(20000, () -> count("combo") >= 3);
        Phone.type("99779");
        assertTrue(GameCanvas.lifeGauge <= 0 || game.failTime != -1L);
        Phone.waitFor("the failure", 10000, () -> game.failTime != -1L);
        assertEquals(43, game.messageId);
    }

    @Test
    public void g_noToTryAgainGoesBackToTheMainMenu() {
        Phone.waitFor("the results screen", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.menuScreen == 3);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, GameCanvas.menuScreen);
    }
}
