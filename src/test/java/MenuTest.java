/*
 * Starts the emulated game with the left soft key, which test a expects to leave sound off, then
 * checks the main menu's rows, the gallery, options, the help and about pages, and the exit
 * question, in the name order that the annotation fixes. Each test goes back to the main menu with
 * the left soft key so that the next one starts there, and the last one ends the MIDlet, so it has
 * to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1, 2, 8, 9, 10 and 11: start-up, the main menu, gallery, options, help, about and exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startWithoutSound() {
        Phone.startToMenu(Phone.LEFT_SOFT);
    }

    @Test
    public void a_theLeftSoftKeyTurnsSoundOff() {
        assertFalse(GameCanvas.soundOn);
        assertTrue(GameCanvas.currentPlayer == null || GameCanvas.currentPlayer.getState() != Player.STARTED);
    }

    @Test
    public void b_mainMenuEntriesLeadWhereItemTableSaysAndBackReturns() {
        // Each pair is a main menu row and the menuScreen that choosing it must open; rows 3 and 4
        // are not walked here.
        int[][] entries = {{0, 1}, {1, 8}, {2, 5}, {5, 10}, {6, 12}, {7, 11}};
        for (int[] entry : entries) {
            Phone.choose(entry[0]);
            assertEquals("entry " + entry[0], entry[1], GameCanvas.menuScreen);
            Phone.press(Phone.LEFT_SOFT);
            assertEquals("back from " + entry[1], 0, GameCanvas.menuScreen);
        }
        // The link entry (94) is shown while the MIDlet names its link; the hidden row is skipped.
        assertEquals(94, GameCanvas.itemTable[0][11]);
        // From row 0, three downs that reach offset 4 show that one row is passed over on the way;
        // three ups must bring the cursor back to 0.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, GameCanvas.cursorOffset);
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, GameCanvas.cursorOffset);
    }

    @Test
    public void c_galleryWalksItsFifteenCellsWithWrapAround() {
        Phone.choose(2);
        // Left from cell 0 wraps to 14, then two rights go from 14 to 0 to 1.
        Phone.press(Phone.LEFT);
        assertEquals(14, GameCanvas.cursorOffset);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, GameCanvas.cursorOffset);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void d_optionsToggleSoundVibrationAndKeyLayout() {
        Phone.choose(5);
        boolean vibration = (Boolean) Phone.field("vibrationOn");
        // Fire on the first row turns sound back on after setup left it off; the key layout row
        // toggles from 0 to 1 and back.
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.soundOn);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(!vibration, Phone.field("vibrationOn"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameCanvas.keyLayout);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.keyLayout);
        // The erase entry is not offered while it is locked: the cursor wraps after three rows.
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.cursorOffset);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void e_helpAndAboutPagesTurn() {
        Phone.choose(6);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        // Two lefts from page 1 pass page 0 and wrap to 12.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(12, GameCanvas.helpPage);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(7);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.historyPos);
        assertTrue(GameCanvas.cursorOffset > 0);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.historyPos);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void f_exitAsksFirstThenSavesAndEnds() {
        Phone.choose(8);
        // The first fire must leave the game on screenState 6; only down then fire ends it.
        Phone.press(Phone.FIRE);
        assertEquals(6, GameCanvas.screenState);
        Phone.choose(8);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(-1, 3000);
    }
}
