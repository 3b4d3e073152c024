/*
 * Runs the game as a new phone start each time, with the record store kept in a file. It checks
 * the typed codes, that progress and the key layout come back after exit and restart, that erasing
 * progress asks first, and that a record of the wrong length gives fresh progress. The tests run
 * in name order and build on each other's saved state.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 12 and 13: progress kept in the record store across runs, and the codes typed as digits then '*'.
// Each start is fresh, so the game's fields are read through Phone.field.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void startWithTheRecordStoreInFiles() throws Exception {
        // Removes any store file from earlier runs, so the first start finds no save.
        new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null/GLEGENDS_3D.rs").delete();
        Phone.startToMenu(true, Phone.FIRE);
    }

    static int[] scores() {
        return (int[]) Phone.field("levelScores");
    }

    static void exit() {
        // Leaves through menu entry 8 and its follow-up, then waits for screenState -1 so the game
        // has stopped before the next start or the direct record store access.
        Phone.choose(8);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(-1, 3000);
        Phone.sleep(500);
    }

    @Test
    public void a_codesActAsApplyCheatCodeSays() {
        Phone.type("99999");
        assertEquals(true, Phone.field("debugMode"));
        Phone.type("77777");
        assertEquals(false, Phone.field("debugMode"));
        Phone.type("79797");
        assertEquals(true, Phone.field("allUnlocked"));
        // After code 79797, stages 0 to 28 hold 1 and stage 29 stays 0.
        for (int stage = 0; stage < 29; ++stage) {
            assertEquals(1, scores()[stage]);
        }
        assertEquals(0, scores()[29]);
    }

    @Test
    public void b_progressAndSettingsSurviveARestart() throws Exception {
        Phone.choose(5);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(1, Phone.field("keyLayout"));
        // The canvas class comes from the emulator's loader, so its static field is set by
        // reflection.
        Phone.canvas.getClass().getField("unlockMask").setInt(null, 5);
        exit();

        Phone.startToMenu(true, Phone.FIRE);
        assertEquals(1, scores()[28]);
        assertEquals(0, scores()[29]);
        assertEquals(1, Phone.field("keyLayout"));
        assertEquals(5, Phone.field("unlockMask"));
        assertEquals(96, Phone.field("completionPercent"));
        assertEquals(true, Phone.field("saveExists"));
    }

    @Test
    public void c_erasingProgressIsOfferedOnceSavedAndAsksFirst() {
        Phone.choose(5);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, Phone.field("cursorOffset"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.field("dialogMode"));
        Phone.press(Phone.FIRE);
        assertEquals(1, scores()[0]);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, scores()[0]);
        assertEquals(0, Phone.field("unlockMask"));
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(0, Phone.field("menuScreen"));
    }

    @Test
    public void d_aRecordOfTheWrongLengthStartsFreshProgress() throws Exception {
        Phone.type("79797");
        exit();
        RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
        // The expected length is 14 + 30 + 30 * 4 + 96 = 260 bytes; the 100-byte record of ones is
        // the wrong length, which the next start has to reject.
        assertEquals(14 + 30 + 30 * 4 + 96, store.getRecord(1).length);
        byte[] damaged = new byte[100];
        Arrays.fill(damaged, (byte) 1);
        store.setRecord(1, damaged, 0, damaged.length);
        store.closeRecordStore();

        Phone.startToMenu(true, Phone.FIRE);
        assertEquals(0, scores()[0]);
        assertEquals(false, Phone.field("saveExists"));
    }
}
