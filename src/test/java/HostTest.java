/*
 * Launches the game once per test class in MicroEmulator's headless host and keeps the MIDlet and
 * its canvas in static fields shared by every helper and subclass test. Tests read state by
 * reflection on PuzzleCanvas fields and send input straight to the canvas's keyPressed. The
 * helpers build on each other: waitFor polls, toMenu leaves any screen for the menu, select walks
 * the menu to a row, and newGame picks a mode before starting.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator's Headless launcher does, drives its canvas by the phone's keys
 * and reads the game's own state.
 */
public abstract class HostTest {
    /**
     * Sent to keyPressed as a raw key code, while the game actions are first mapped through
     * getKeyCode.
     */
    static final int SOFT1 = -6;
    static Game game;
    static PuzzleCanvas canvas;
    static long splashMillis;
    static int splashTrackState;

    @BeforeClass
    public static void startHost() throws Exception {
        long start = System.currentTimeMillis();
        Headless.main(new String[] {"--usesystemclassloader", "Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        // Screen state 1 is the menu, and the time until it shows is counted as the splash length.
        waitFor(() -> num("screenState") == 1, 15000);
        splashMillis = System.currentTimeMillis() - start;
        canvas = (PuzzleCanvas) Display.getDisplay(game).getCurrent();
        splashTrackState = MidiPlayer.player.getState();
        // Muted, so that each key does not load a synthesizer.
        select(2);
        press(Canvas.RIGHT);
    }

    static Object get(String name) {
        try {
            Field field = PuzzleCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // Reads from the shared canvas; any reflection failure, such as a wrong field name,
            // becomes an AssertionError that fails the test.
            return field.get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return (Integer) get(name);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Polls every 20 ms and fails with "timed out" once the deadline has passed while the
            // condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void press(int... actions) {
        for (int action : actions) {
            canvas.keyPressed(canvas.getKeyCode(action));
        }
    }

    /** Back to the menu from wherever the game is. */
    static void toMenu() throws InterruptedException {
        waitFor(() -> num("screenState") != 0
            && (num("screenState") != 2 || (Boolean) get("gameRunning")), 10000);
        if (num("screenState") == 5) {
            // On screen 5 this moves the choice across, yes to no or no to yes, and FIRE takes it;
            // a replay then lands on screen 2, which the next step pauses.
            press((Boolean) get("yesSelected") ? Canvas.RIGHT : Canvas.LEFT, Canvas.FIRE);
        }
        if (num("screenState") == 2) {
            canvas.keyPressed(SOFT1);
        }
        if (num("screenState") != 1) {
            press(Canvas.FIRE);
        }
    }

    static void select(int row) throws InterruptedException {
        toMenu();
        // At most eight DOWN presses; if the row is never reached, select returns without failing.
        for (int i = 0; i < 8 && num("menuSelection") != row; i++) {
            press(Canvas.DOWN);
        }
    }

    static void newGame(int mode) throws InterruptedException {
        select(1);
        if (num("gameMode") != mode) {
            press(Canvas.RIGHT);
        }
        select(0);
        press(Canvas.FIRE);
    }

    /** Move the cursor by keys to the given screen position. */
    static void moveTo(int x, int y) {
        // Moves horizontally first, then vertically, with each axis capped at 20 presses, so an
        // unreachable target stops without failing.
        for (int i = 0; i < 20 && num("cursorX") != x; i++) {
            press(num("cursorX") < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        for (int i = 0; i < 20 && num("cursorY") != y; i++) {
            press(num("cursorY") < y ? Canvas.DOWN : Canvas.UP);
        }
    }
}
