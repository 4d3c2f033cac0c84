/*
 * Runs the boat mini-game through the MidletHarness and reads BoatGameScreen's private static
 * fields by reflection to check its state. The first test parses each level file itself and
 * compares the counts with the spawn lists the game builds. The others open level 1 from the menu
 * and drive it with key events and tick() calls: a steered win, the pause box, and lives lost to
 * islands and sharks followed by retries. The methods run in name order (a, b, c, d), so the pause
 * test runs before the lives test. Each of the last three reopens the level through openLevelOne.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.game.Sprite;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boat mini-game (game 1 of the Mini-games menu), opened from the menu at level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoatTest extends MidletHarness {

    /**
     * The key that steerToNextStar is holding down, or 0 when none is held. It is static so the
     * hold lasts across ticks: a key is released only when a different choice replaces it.
     */
    private static int heldKey;

    @Test
    public void a_levelFileIsReadIntoTheSpawnListOfEachType() throws Exception {
        startMidlet();
        BoatGameScreen boat = BoatGameScreen.getInstance();
        for (int level = 1; level <= 5; level++) {
            boat.startLevel(level, 1);
            // The array is indexed by the record's type byte, so its 17 slots hold types 0 to 16.
            // Only types 8 to 16 are checked below.
            int[] count = new int[17];
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/boat" + level + ".dat"));
            // Each record is one type byte followed by an int. The int is skipped by the readInt
            // in the loop's update part, and the loop stops once available() reports no bytes
            // left.
            for (int type; in.available() > 0; in.readInt()) {
                type = in.readByte();
                count[type]++;
            }
            String where = "boat" + level + ".dat";
            // Sharks, stars and cakes each fill one list. Islands, swirls and gums are split in
            // two by type, so type 9 goes to islandTimes[0] and type 10 to islandTimes[1].
            assertEquals(where + " sharks", count[8], ((short[]) boat("sharkTimes")).length);
            assertEquals(where + " islands", count[9], ((short[][]) boat("islandTimes"))[0].length);
            assertEquals(where + " islands", count[10], ((short[][]) boat("islandTimes"))[1].length);
            assertEquals(where + " swirls", count[11], ((short[][]) boat("swirlTimes"))[0].length);
            assertEquals(where + " swirls", count[12], ((short[][]) boat("swirlTimes"))[1].length);
            assertEquals(where + " stars", count[13], ((short[]) boat("starTimes")).length);
            assertEquals(where + " cakes", count[14], ((short[]) boat("cakeTimes")).length);
            assertEquals(where + " gums", count[15], ((short[][]) boat("gumTimes"))[0].length);
            assertEquals(where + " gums", count[16], ((short[][]) boat("gumTimes"))[1].length);
            assertTrue(where + " holds the 50 stars a win needs", count[13] >= 50);
        }
        // The first shark of level 1 comes at tick 440 at y 228 of 320, on the 320-high screen.
        boat.startLevel(1, 1);
        assertEquals(440, ((short[]) boat("sharkTimes"))[0]);
        assertEquals(227, ((short[]) boat("sharkYs"))[0]);
        BoatGameScreen.releaseResources();
    }

    @Test
    public void b_aLevelOpenedFromTheMenuIsPlayedToAWinAndBackToTheMenu() throws Exception {
        openLevelOne();
        assertSame(game.boatScreen, canvas.currentScreen);
        assertEquals("/g3", playingTrack());
        // 51 is the character code of '3'. Pressed during the intro it must leave steerUp unset.
        canvas.keyPressed(51);
        assertFalse("steering waits for the intro", bool("steerUp"));
        canvas.keyReleased(51);
        tickUntil(() -> bool("steeringEnabled"));
        int x = sprite().getX(), y = sprite().getY();
        // The key is held for five frames and then released. Afterwards both steering flags must
        // be clear again.
        canvas.keyPressed(51);
        tick(5);
        canvas.keyReleased(51);
        assertTrue("3 steers up and right", sprite().getX() > x && sprite().getY() < y);
        assertFalse(bool("steerRight") || bool("steerUp"));

        // steerToNextStar picks the key on every frame until the level ends on its own, at tick
        // 1800.
        while (!bool("levelEnded")) {
            steerToNextStar();
            tick(1);
        }
        assertEquals(1800, boat("tick"));
        assertEquals("every star taken", 0, boat("starsLeft"));
        assertTrue((Byte) boat("lives") > 0);
        // FIRE after a win returns to the list screen in state 4, clears the game's instance and
        // switches to the menu tune.
        press(FIRE);
        assertSame(game.listScreen, canvas.currentScreen);
        assertEquals(4, game.listScreen.state);
        assertNull("the game is released", boat("instance"));
        assertEquals("/g2", playingTrack());
    }

    @Test
    public void d_sharksAndIslandsCostALifeUntilTheLevelEndsAndFireRetries() throws Exception {
        openLevelOne();
        // Left alone the boat stays in the middle lane, where an island and later a shark come.
        tickUntil(() -> lives() < 5);
        // The first hit takes lives from 5 to 4. While playerState is 1, the tick counter is
        // frozen.
        assertEquals(4, lives());
        assertEquals("island crash", 1, boat("playerState"));
        int now = (Integer) boat("tick");
        tick(20);
        assertEquals("an island crash stops the clock", now, boat("tick"));
        // A playerState of -1 marks the end of the crash. From that point invulnerableStart holds
        // the frame where the safe period began.
        tickUntil(() -> (Integer) boat("playerState") == -1);
        int start = (Integer) boat("invulnerableStart");
        // Forty-nine frames into the safe period, an island is placed on the boat. The next frame
        // must still find invulnerable set and take no life.
        tickUntil(() -> (Integer) boat("tick") == start + 49);
        islandOnTheBoat();
        tick(1);
        assertTrue("an island still on the boat keeps it safe", bool("invulnerable"));
        // The next loss comes from a shark, which gives playerState 0 or 2. An island dropped on
        // the boat during that crash must leave both lives and state unchanged.
        tickUntil(() -> lives() < 4);
        int state = (Integer) boat("playerState");
        assertTrue("shark crash", state == 0 || state == 2);
        islandOnTheBoat();
        tick(1);
        assertEquals("an island during a shark crash costs no second life", 3, lives());
        assertEquals(state, boat("playerState"));

        // The clock runs out at tick 1800 with stars left and lives remaining. That counts as a
        // loss, so FIRE restarts the level.
        tickUntil(() -> bool("levelEnded"));
        assertEquals(1800, boat("tick"));
        assertTrue("stars left", (Integer) boat("starsLeft") > 0 && lives() > 0);
        press(FIRE);
        assertRetried();

        // lives is a static byte, hence the null receiver. Setting it to 1 makes the next hit the
        // last one, which must end the level at once.
        Field lives = BoatGameScreen.class.getDeclaredField("lives");
        lives.setAccessible(true);
        lives.setByte(null, (byte) 1);
        tickUntil(() -> lives() == 0);
        assertTrue("the last life ends the level at once", bool("levelEnded"));
        press(FIRE);
        assertRetried();
    }

    @Test
    public void c_pauseBoxResumesOrReturnsToTheMenu() throws Exception {
        openLevelOne();
        tick(100);
        // STAR opens the pause overlay. While it is shown, ten frames pass with the tick
        // unchanged. After FIRE resumes, one frame moves the tick by exactly one.
        press(STAR);
        assertTrue(canvas.overlayActive);
        Object now = boat("tick");
        tick(10);
        assertEquals("paused", now, boat("tick"));
        press(FIRE);
        assertFalse(canvas.overlayActive);
        tick(1);
        assertEquals((Integer) now + 1, boat("tick"));

        quitThroughPauseBox(SOFT_LEFT);
        assertNull("the game is released", boat("instance"));
    }

    /**
     * highestLevel 10 lets the menu offer the level. takeOverLoop hands the game loop to the test,
     * so frames advance only through tick().
     */
    private static void openLevelOne() throws Exception {
        toMainList(true);
        game.highestLevel = 10;
        openLevel(1, 1);
        takeOverLoop();
    }

    /** Moves the boat to x 60 and island slot 0 to where the next update puts it on the boat. */
    private static void islandOnTheBoat() throws Exception {
        // With the boat at x 60, island slot 0 is placed at 6200 (100 × 60 + 200), on the boat's
        // own y.
        sprite().setPosition(60, sprite().getY());
        ((boolean[][]) boat("islandActive"))[0][0] = true;
        ((Sprite[][]) boat("islandSprites"))[0][0].setPosition(100 * sprite().getX() + 200, sprite().getY());
    }

    /**
     * A retry resets the same screen to tick 0 with 5 lives and 50 stars to take.
     */
    private static void assertRetried() throws Exception {
        assertSame(game.boatScreen, canvas.currentScreen);
        assertFalse(bool("levelEnded"));
        assertEquals(0, boat("tick"));
        assertEquals(5, lives());
        assertEquals(50, boat("starsLeft"));
    }

    /** Plays as a player would: holds UP or DOWN toward the nearest star not yet taken. */
    private static void steerToNextStar() throws Exception {
        // The target is the active star with the smallest x that is still on frame 0 and not
        // wholly behind the boat (its x + 20 exceeds the boat's x). The boat aims 5 px above that
        // star's y.
        Sprite[] stars = (Sprite[]) boat("starSprites");
        boolean[] active = (boolean[]) boat("collectibleActive");
        int y = sprite().getY(), target = y, nearest = Integer.MAX_VALUE;
        for (int i = 0; i < stars.length; i++) {
            if (active[i] && stars[i].getFrame() == 0 && stars[i].getX() + 20 > sprite().getX()
                    && stars[i].getX() < nearest) {
                nearest = stars[i].getX();
                target = stars[i].getY() - 5;
            }
        }
        // A 10 px dead zone keeps the boat from jittering. With the boat at y 150, a target of 135
        // gives UP, while 155 gives no key.
        int key = target < y - 10 ? UP : target > y + 10 ? DOWN : 0;
        if (key != heldKey) {
            if (heldKey != 0) {
                canvas.keyReleased(heldKey);
            }
            if (key != 0) {
                canvas.keyPressed(key);
            }
            heldKey = key;
        }
    }

    private static Object boat(String name) throws Exception {
        return field(BoatGameScreen.class, name);
    }

    /**
     * The checked exception is wrapped so that bool() and lives() can be called from the lambdas
     * passed to tickUntil.
     */
    private static boolean bool(String name) {
        try {
            return (Boolean) boat(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int lives() {
        try {
            return (Byte) boat("lives");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Sprite sprite() throws Exception {
        return (Sprite) boat("playerSprite");
    }
}
