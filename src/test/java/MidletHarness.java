import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.microemu.app.Headless;

/**
 * Starts the real MiniTest in MicroEmulator's headless device (record stores in memory) and
 * presses keys through its canvas. GameCanvasBase allows one controller per JVM, so every test
 * class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public abstract class MidletHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    protected static GameController game;
    protected static GameCanvas2 canvas;

    /** Starts the MIDlet once and waits until its loop drives the list screen. */
    protected static void startMidlet() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--appclassloader", "system", "MiniTest" });
            waitFor(() -> GameController.instance != null && GameCanvas2.getInstance().currentScreen != null, 10000);
            game = (GameController) GameController.instance;
            canvas = GameCanvas2.getInstance();
        }
    }

    /** Starts the MIDlet if needed and answers the sound question, ending on the main list. */
    protected static void toMainList(boolean sound) throws Exception {
        startMidlet();
        if (game.listScreen.state < 3) {
            waitFor(() -> game.listScreen.state == 3, 10000);
        }
        if (game.listScreen.state == 3) {
            press(sound ? RIGHT : LEFT);
            press(FIRE);
        }
        waitFor(() -> game.listScreen.state == 4, 2000);
    }

    /**
     * Ends the MIDlet's own loop (GameCanvasBase.stop) so that the test drives it with tick(),
     * frame by frame and without racing the loop thread.
     */
    protected static void takeOverLoop() throws Exception {
        game.stop();
        waitFor(() -> {
            try {
                return field(game, "thread") == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 2000);
    }

    /** Runs the loop's pass n times: GameCanvasBase.updateAll, then a frame drawn. */
    protected static void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.updateAll();
            paint();
        }
    }

    /** A condition a test waits for; it may read private fields. */
    protected interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the loop's pass until the check holds, failing after 3000 passes. */
    protected static void tickUntil(Check check) throws Exception {
        for (int t = 0; !check.ok(); t++) {
            assertTrue("reached within 3000 ticks", t < 3000);
            tick(1);
        }
    }

    /** Moves the main list's cursor to an entry and opens it. */
    protected static void select(int entry) {
        while (game.listScreen.listState.index != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main list: Mini-games, then the page list of the game at gameIndex. */
    protected static void openPages(int gameIndex) {
        select(2);
        while (game.listScreen.gameMenuState.index != gameIndex) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * From the main list: Mini-games, the game at gameIndex (0 flight, 1 boat, 2 dance, 3
     * platform), then the level page; waits until the loader thread has shown the game's screen.
     * The page must be unlocked by game.highestLevel.
     */
    protected static void openLevel(int gameIndex, int level) throws Exception {
        openPages(gameIndex);
        while (game.listScreen.pageState.index != level - 1) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> canvas.currentScreen != game.loadingScreen && canvas.currentScreen != game.listScreen, 20000);
    }

    /**
     * Raises the pause box with key (left soft key or *), arms Yes and confirms: the box closes
     * and the main list is back.
     */
    protected static void quitThroughPauseBox(int key) {
        press(key);
        assertTrue("the pause box is up", canvas.overlayActive);
        press(RIGHT);
        press(FIRE);
        assertFalse(canvas.overlayActive);
        assertSame("Yes returns to the menu", game.listScreen, canvas.currentScreen);
    }

    /** A key press and its release, then one frame drawn, as the device does. */
    protected static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        paint();
    }

    /** Draws one frame of the canvas; the menus wrap their cursors while drawing. */
    protected static Image paint() {
        Image frame = Image.createImage(240, 320);
        canvas.paint(frame.getGraphics());
        return frame;
    }

    protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Reads a private field; owner is the instance, or the class for a static field. */
    protected static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (!Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** The tune (/g1 ... /g5) that SoundPlayer's player is playing, or null when none plays. */
    protected static String playingTrack() throws Exception {
        Player player = (Player) field(SoundPlayer.class, "player");
        if (player == null || player.getState() != Player.STARTED) {
            return null;
        }
        byte[] notes = firstNote((Sequence) field(player, "sequence"));
        for (int i = 1; i <= 5; i++) {
            Sequence tune = MidiSystem.getSequence(MidletHarness.class.getResourceAsStream("/g" + i));
            if (Arrays.equals(notes, firstNote(tune))) {
                return "/g" + i;
            }
        }
        return "?";
    }

    private static byte[] firstNote(Sequence sequence) {
        return sequence.getTracks()[0].get(0).getMessage().getMessage();
    }
}
