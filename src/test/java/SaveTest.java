import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 12 and 13: progress kept in the record store across runs, and the codes typed as digits then '*'.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void startWithTheRecordStoreInFiles() throws Exception {
        new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null/GLEGENDS_3D.rs").delete();
        Phone.startToMenu("file", Phone.FIRE);
    }

    static boolean debug() {
        return GloftGILG.canvas.debugMode;
    }

    @Test
    public void a_codesActAsApplyCheatCodeSays() {
        Phone.type("99999");
        assertTrue(debug());
        Phone.type("77777");
        assertFalse(debug());
        Phone.type("11311");
        assertFalse(debug());
        assertEquals(0, GameCanvas.levelScores[0]);
        Phone.type("79797");
        assertTrue(GloftGILG.canvas.allUnlocked);
        for (int stage = 0; stage < 29; ++stage) {
            assertEquals(1, GameCanvas.levelScores[stage]);
        }
        assertEquals(0, GameCanvas.levelScores[29]);
    }

    @Test
    public void b_progressAndSettingsSurviveARestart() {
        Phone.choose(5);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.blinkToggle);
        GameCanvas.unlockMask = 5;
        Phone.choose(8);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(-1, 3000);
        Phone.sleep(500);

        // A new start: what the first run left in memory is cleared, and loading must bring it back.
        java.util.Arrays.fill(GameCanvas.levelScores, 0);
        GameCanvas.blinkToggle = 0;
        GameCanvas.unlockMask = 0;
        GameCanvas.gameMode = 0;
        GameCanvas.blinkPhase2 = 0;
        GameCanvas.hasExtraItems = false;
        GloftGILG.canvas = null;
        Phone.startToMenu("file", Phone.FIRE);
        assertEquals(1, GameCanvas.levelScores[28]);
        assertEquals(0, GameCanvas.levelScores[29]);
        assertEquals(1, GameCanvas.blinkToggle);
        assertEquals(5, GameCanvas.unlockMask);
        assertEquals(96, GameCanvas.completionPercent);
    }

    @Test
    public void c_erasingProgressIsOfferedOnceSavedAndAsksFirst() {
        assertTrue(GameCanvas.bonusUnlocked);
        Phone.choose(5);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, GameCanvas.cursorOffset);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.gameMode);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.levelScores[0]);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, GameCanvas.levelScores[0]);
        assertEquals(0, GameCanvas.unlockMask);
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void d_aRecordOfTheWrongLengthStartsFreshProgress() throws Exception {
        Phone.type("79797");
        RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
        assertEquals(14 + 30 + 30 * 4 + 96, store.getRecord(1).length);
        store.setRecord(1, new byte[100], 0, 100);
        store.closeRecordStore();
        Method loadSave = GameCanvas.class.getDeclaredMethod("loadSave");
        loadSave.setAccessible(true);
        loadSave.invoke(GloftGILG.canvas);
        assertEquals(0, GameCanvas.levelScores[0]);
        assertEquals(0, GameCanvas.unlockMask);
        assertEquals(0, GameCanvas.blinkToggle);
    }
}
