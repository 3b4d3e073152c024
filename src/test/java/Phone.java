import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the game as the phone does, without a window, and plays the phone's keys into the canvas.
final class Phone {
    /**
     * STAR is 42, the character code of '*'. Digit keys are passed as their characters in the same
     * way.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
    // The keys of lanes 0..4 in key layouts 0 and 1 (GameCanvas.keyMasks).
    static final int[][] LANE_KEYS = {{'1', LEFT, FIRE, RIGHT, '3'}, {LEFT, '1', FIRE, '3', RIGHT}};

    interface Condition {
        boolean holds();
    }

    // The running game's canvas: a GameCanvas, or after a fresh start one of the emulator's own class loader.
    static Object canvas;

    // Starts the MIDlet through the emulator, sharing this class loader, with the record store in memory.
    static void start() {
        start(false);
    }

    // Fresh: as a new run of the phone, with the record store in files (under user.home) and the game's classes
    // loaded anew by the emulator's own class loader, so that nothing an earlier start left in memory is seen.
    static void start(boolean fresh) {
        String jad = System.getProperty("jad");
        // Fresh leaves out --usesystemclassloader. The game's classes then come from the
        // emulator's loader, and GameCanvas in this code is a different class from the canvas's
        // class.
        Headless.main(fresh ? new String[] {"--rms", "file", "--propertiesjad", jad, "GloftGILG"}
                : new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "GloftGILG"});
        try {
            // The field is read with null as the object, so the MIDlet's canvas field must be
            // static. getDeclaredField looks only at the MIDlet's own class.
            Field field = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField("canvas");
            field.setAccessible(true);
            canvas = field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Starts the game and answers the sound question with the given key, then passes the title screen.
    static void startToMenu(int soundKey) {
        startToMenu(false, soundKey);
    }

    static void startToMenu(boolean fresh, int soundKey) {
        start(fresh);
        // 12, 10 and 6 are the sound question, the title screen and the menu, in the order the
        // comment above gives.
        waitForScreen(12, 20000);
        press(soundKey);
        waitForScreen(10, 20000);
        press(FIRE);
        waitForScreen(6, 5000);
        sleep(500);
    }

    // Waits until the condition holds, failing after the given time.
    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so a condition that already holds returns at
        // once. The wait can run up to one poll past the limit.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + field("screenState") + ")");
            }
            sleep(10);
        }
    }

    static void waitForScreen(int screenState, long millis) {
        // This goes through field rather than GameCanvas.screenState, so it also works after a
        // fresh start.
        waitFor("screenState " + screenState, millis, () -> (Integer) field("screenState") == screenState);
    }

    // A key pressed for a few frames, then released.
    // Method handles, not Method.invoke: the accessor classes that reflection makes after some calls cannot be
    // loaded through the emulator's class loader.
    static void press(int keyCode) {
        MethodType type = MethodType.methodType(void.class, int.class);
        try {
            // publicLookup finds keyPressed and keyReleased only while they are public methods of
            // a public class.
            MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyPressed", type).invoke(canvas, keyCode);
            // Each 200 ms sleep keeps the key down, then up, long enough for the game's frames to
            // see it.
            sleep(200);
            MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyReleased", type).invoke(canvas, keyCode);
            sleep(200);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A single key code picks press(int), not this overload.
     */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    // Moves the menu cursor down to the entry and chooses it.
    static void choose(int entry) {
        // After 20 presses it chooses whatever entry the cursor is on, without failing.
        for (int i = 0; i < 20 && (Integer) field("cursorOffset") != entry; ++i) {
            press(DOWN);
        }
        press(FIRE);
        sleep(300);
    }

    // Types a code: its digits, then '*'.
    static void type(String code) {
        for (char digit : code.toCharArray()) {
            // A char widens to its character code, so '7' is sent as 55.
            press(digit);
        }
        press(STAR);
    }

    // Reads a field of the game, static or of the canvas, private or not.
    static Object field(String name) {
        try {
            // Only the canvas's own class is searched, not its superclasses. get ignores the
            // canvas for a static field.
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Plays the running stage as a player who hits every note on time (the lane's flag 1), until the condition holds.
    static void playUntil(long millis, Condition done) {
        playUntil(millis, 1, done);
    }

    // Plays the running stage, pressing each lane's key when its hit flag shows the given judgement
    // (1 on time, 2 early, 3 late), until the condition holds.
    static void playUntil(long millis, int judgement, Condition done) {
        // Records which lanes this loop holds, so each press it makes gets exactly one release.
        boolean[] down = new boolean[5];
        long end = System.currentTimeMillis() + millis;
        // This reads GameCanvas and GloftGILG directly, so it works only after a start that is not
        // fresh.
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing (screenState " + GameCanvas.screenState + ", gameState " + GameCanvas.gameState + ")");
            }
            for (int lane = 0; lane < 5; ++lane) {
                int key = LANE_KEYS[GameCanvas.keyLayout][lane];
                // A lane is pressed only during the song (gameState 2). It is let go only once its
                // flag and hit state are back at 0, so a long note stays held to its end.
                if (!down[lane] && GameCanvas.gameState == 2 && GloftGILG.canvas.laneHitFlags[lane] == judgement) {
                    GloftGILG.canvas.keyPressed(key);
                    down[lane] = true;
                } else if (down[lane] && GloftGILG.canvas.laneHitFlags[lane] == 0 && GloftGILG.canvas.hitStates[lane] == 0) {
                    GloftGILG.canvas.keyReleased(key);
                    down[lane] = false;
                }
            }
            sleep(10);
        }
    }

    // Waits for the stage loader's end, goes on with fire, skips the tutorial's pages and waits for the song.
    static void startSong() {
        waitFor("the loader's end", 20000, () -> GameCanvas.screenState == 7 && GameCanvas.loadStep >= 52);
        press(FIRE);
        waitForScreen(8, 3000);
        press(FIRE);
        waitFor("the song", 30000, () -> GameCanvas.gameState == 2);
    }

    // Plays the stage whose loader is running: a few seconds of hits, then code 77997 ends the song as cleared.
    static void playStage() {
        startSong();
        long start = System.currentTimeMillis();
        // Five seconds of hits. The 20 s limit only guards against a song that never runs.
        playUntil(20000, () -> System.currentTimeMillis() - start > 5000);
        type("77997");
        waitFor("the results screen", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.menuScreen == 3);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
