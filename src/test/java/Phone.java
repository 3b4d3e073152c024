import org.microemu.app.Headless;

// Test helper: starts the game as the phone does, without a window, and plays the phone's keys into the canvas.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    // Starts the MIDlet through the emulator, sharing this class loader, with the record store in memory.
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", System.getProperty("jad"), "GloftGILG"});
    }

    // Waits until the condition holds, failing after the given time.
    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + GameCanvas.screenState + ")");
            }
            sleep(20);
        }
    }

    static void waitForScreen(int screenState, long millis) {
        waitFor("screenState " + screenState, millis, () -> GameCanvas.screenState == screenState);
    }

    // A key pressed for a few frames, then released.
    static void press(int keyCode) {
        GloftGILG.canvas.keyPressed(keyCode);
        sleep(250);
        GloftGILG.canvas.keyReleased(keyCode);
        sleep(250);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
