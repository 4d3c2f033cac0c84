/*
 * Plays the flight mini-game through the harness and reads or writes FlightScreen's private static
 * fields by reflection. The first test decodes each level file itself and checks it record by
 * record against the spawn lists the game fills. The others open a level from the menu through
 * openFlightLevel. That helper first closes any flight level an earlier test left open, then fixes
 * the game's random seed so runs repeat. Those tests cover an untouched level won at tick 1800,
 * hazards flown into on purpose while vibrations are counted, FIRE at the end of a level, and the
 * pause box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.game.Sprite;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The flight mini-game (game 0 of the Mini-games menu), music on: 5 lives, 50 stars to win. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest extends MidletHarness {

    /**
     * These are the character codes of the diagonal number keys.
     */
    private static final int NUM1 = '1', NUM3 = '3', NUM7 = '7', NUM9 = '9';
    /** Steering keys by vertical (up, none, down) and horizontal (left, none, right) sign. */
    private static final int[][] KEYS = { { NUM1, UP, NUM3 }, { LEFT, 0, RIGHT }, { NUM7, DOWN, NUM9 } };

    private static Object fly(String name) throws Exception {
        return field(FlightScreen.class, name);
    }

    /**
     * The field is static, so it is set with a null receiver.
     */
    private static void setFly(String name, Object value) throws Exception {
        Field f = FlightScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Back from a level an earlier test left open, then from the main list with sound on: all six
     * flight pages unlocked, the loop in the test's hands, the game's random numbers fixed.
     */
    private static void openFlightLevel(int level) throws Exception {
        // A flight screen still showing from an earlier test is closed with the overlay cleared,
        // via handleCommand(8), before the menu is reopened.
        if (game != null && canvas.currentScreen == game.flightScreen) {
            canvas.setOverlayActive(false);
            game.handleCommand(8);
        }
        toMainList(true);
        game.highestLevel = 36;
        takeOverLoop();
        openLevel(0, level);
        assertSame(game.flightScreen, canvas.currentScreen);
        ((Random) fly("random")).setSeed(1);
    }

    @Test
    public void a_levelFileIsReadIntoItsSpawnLists() throws Exception {
        startMidlet();
        FlightScreen flight = FlightScreen.instance();
        for (int level = 1; level <= 6; level++) {
            flight.loadLevel(level, 1);
            // The lists are ordered so their index is the list number computed below. File type 0
            // lands in sequenceTimes[1], and type 1 in sequenceTimes[0].
            short[][] times = { ((short[][]) fly("sequenceTimes"))[1], ((short[][]) fly("sequenceTimes"))[0],
                    (short[]) fly("balloonSpawnTimes"), (short[]) fly("birdSpawnTimes"), (short[]) fly("starSpawnTimes") };
            short[][] ys = { ((short[][]) fly("sequenceYs"))[1], ((short[][]) fly("sequenceYs"))[0],
                    (short[]) fly("balloonSpawnYs"), (short[]) fly("birdSpawnYs"), (short[]) fly("starSpawnYs") };
            byte[] kinds = (byte[]) fly("spawnKinds");
            int[] next = new int[5];
            Set<Integer> types = new HashSet<>();
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/fly" + level + ".dat"));
            try {
                while (true) {
                    // A record is a type byte, a tick short and a y short. The y goes through
                    // integer scaling, so a file y of 101 becomes 10100 / 320 = 31, then 31 × 320
                    // = 9920, then / 100 = 99.
                    int type = in.readByte(), tick = in.readShort(), y = 100 * in.readShort() / 320 * 320 / 100;
                    // Types 2 to 4 share the balloon list, with kind = type − 2. Type 5 goes to
                    // birds and type 6 to stars, so for example type 3 maps to list 2 and type 6
                    // to list 4.
                    int list = type < 2 ? type : type < 5 ? 2 : type - 2;
                    int i = next[list]++;
                    assertEquals("level " + level + " type " + type + " tick", tick, times[list][i]);
                    assertEquals("level " + level + " type " + type + " y", y, ys[list][i]);
                    assertTrue("ticks rise", i == 0 || times[list][i - 1] <= tick);
                    if (list == 2) {
                        assertEquals("balloon kind", type - 2, kinds[i]);
                    }
                    types.add(type);
                }
            } catch (EOFException end) {
            }
            for (int list = 0; list < 5; list++) {
                // Reading ends at EOFException. Every list must then hold exactly as many entries
                // as records were read for it.
                assertEquals("no record lost or added", next[list], times[list].length);
            }
            assertEquals("every hazard type and stars", 7, types.size());
            assertTrue("enough stars for the target", times[4].length >= 50);
            assertTrue("the last star comes well before tick 1800", times[4][times[4].length - 1] < 1720);
        }
        FlightScreen.releaseResources();
    }

    @Test
    public void b_levelOnePlaysFromTheMenuToAWinAndBack() throws Exception {
        openFlightLevel(1);
        assertEquals("/g1", playingTrack());
        // With no key pressed, the level must still be running after 1799 frames and end on the
        // 1800th with every star taken and all 5 lives. FIRE after that win returns to the menu.
        tick(1799);
        assertFalse("still flying at tick 1799", (Boolean) fly("levelEnded"));
        tick(1);
        assertTrue("the level ends at tick 1800", (Boolean) fly("levelEnded"));
        assertEquals("every star on the starting line taken", 0, fly("starsLeft"));
        assertEquals((byte) 5, fly("lives"));
        press(FIRE);
        assertSame(game.listScreen, canvas.currentScreen);
        assertEquals(4, game.listScreen.state);
        assertEquals("/g2", playingTrack());
        assertNull("the game is released", fly("instance"));
    }

    /** Steers into a bird, a balloon and the clouds in turn until no life is left, then retries. */
    @Test
    public void c_eachHazardCostsOneLifeWithVibration() throws Exception {
        List<Integer> vibrations = new ArrayList<>();
        Device device = DeviceFactory.getDevice();
        // The proxy forwards every Device call unchanged and records the duration of each vibrate
        // call.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] { Device.class }, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        openFlightLevel(1);
        // The hazard chased is chosen by 5 − lives: first a bird, then a balloon, then clouds
        // twice, then a bird.
        String[] chase = { "birdSprites", "balloonSprites", "cloudSprites", "cloudSprites", "birdSprites" };
        Set<String> hitBy = new HashSet<>();
        Set<Integer> keysUsed = new HashSet<>();
        int held = 0, lives = 5;
        while (lives > 0) {
            assertTrue("lives run out before the level's end", (Integer) fly("tick") < 1800);
            Sprite plane = (Sprite) fly("planeSprite"), target = null;
            String name = chase[5 - lives];
            // lives % 2 picks the cloud row, giving row 1 at 3 lives and row 0 at 2 lives.
            Sprite[] pool = name.equals("cloudSprites") ? ((Sprite[][]) fly(name))[lives % 2] : (Sprite[]) fly(name);
            boolean[] active = name.equals("cloudSprites") ? ((boolean[][]) fly("cloudActive"))[lives % 2]
                    : (boolean[]) fly(name.equals("birdSprites") ? "birdActive" : "balloonActive");
            for (int i = 0; i < pool.length; i++) {
                // The target is the leftmost active sprite in the pool with x below 240. Birds and
                // balloons count only on frames where frame % 5 < 3.
                if (active[i] && (pool[i].getFrame() % 5 < 3 || name.equals("cloudSprites")) && pool[i].getX() < 240 && (target == null || pool[i].getX() < target.getX())) {
                    target = pool[i];
                }
            }
            int key = 0;
            if (target != null && (Boolean) fly("canMove")) {
                int dx = target.getX() + target.getWidth() / 2 - plane.getX() - plane.getWidth() / 2;
                int dy = target.getY() + target.getHeight() / 2 - plane.getY() - plane.getHeight() / 2;
                // The centre offsets are divided by 5, so an offset under 5 px counts as none. For
                // example, dy −12 and dx 3 give KEYS[0][1], which is UP.
                key = KEYS[Integer.signum(dy / 5) + 1][Integer.signum(dx / 5) + 1];
            }
            if (key != held) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if (key != 0) {
                    canvas.keyPressed(key);
                    keysUsed.add(key);
                }
                held = key;
            }
            tick(1);
            int now = (Byte) fly("lives");
            // Each change in lives must be exactly one. It must come with one more vibration, 500
            // ms long. state tells the cause: 0 is a balloon, 1 a cloud, anything else a bird.
            if (now != lives) {
                assertEquals("one life a hit", lives - 1, now);
                assertEquals("one 500 ms vibration a hit", 6 - lives, vibrations.size());
                assertEquals(500, (int) vibrations.get(vibrations.size() - 1));
                int state = (Integer) fly("state");
                hitBy.add(state == 0 ? "balloon" : state == 1 ? "cloud" : "bird");
                lives = now;
            }
        }
        if (held != 0) {
            canvas.keyReleased(held);
        }
        assertEquals(Set.of("bird", "balloon", "cloud"), hitBy);
        assertTrue("diagonals steer", keysUsed.stream().anyMatch(k -> k == NUM1 || k == NUM3 || k == NUM7 || k == NUM9));
        assertTrue("no lives left ends the level at once", (Boolean) fly("levelEnded"));
        assertTrue((Boolean) fly("falling"));
        press(FIRE);
        assertFalse("FIRE retries a lost level", (Boolean) fly("levelEnded"));
        assertEquals((byte) 5, fly("lives"));
        assertEquals(0, fly("tick"));
        DeviceFactory.setDevice(device);
    }

    @Test
    public void d_fireAtTheEndRetriesUnlessWonAndFreePlayReturnsToTheMenu() throws Exception {
        // FIRE in the middle of the flight leaves the tick at 100.
        openFlightLevel(2);
        tick(100);
        press(FIRE);
        assertEquals("FIRE does nothing in flight", 100, fly("tick"));

        // An end forced with stars left must restart the level from tick 0 with 50 stars.
        setFly("levelEnded", true);
        setFly("starsLeft", 3);
        press(FIRE);
        assertFalse("stars left: the level starts again", (Boolean) fly("levelEnded"));
        assertEquals(0, fly("tick"));
        assertEquals(50, fly("starsLeft"));

        // No stars left and a life still in hand count as a win. In free play that returns to the
        // menu and releases the game.
        setFly("levelEnded", true);
        setFly("starsLeft", 0);
        setFly("lives", (byte) 1);
        press(FIRE);
        assertSame("won in free play: back to the menu", game.listScreen, canvas.currentScreen);
        assertNull(fly("instance"));
    }

    @Test
    public void e_pauseBoxResumesOrReturnsToTheMenu() throws Exception {
        openFlightLevel(3);
        tick(50);
        // Under the box ten frames leave the tick at 50. FIRE on No resumes, and one frame then
        // gives 51.
        press(STAR);
        assertTrue(canvas.overlayActive);
        tick(10);
        assertEquals("the game stands still under the box", 50, fly("tick"));
        press(FIRE);
        assertFalse("FIRE on No resumes", canvas.overlayActive);
        tick(1);
        assertEquals(51, fly("tick"));

        quitThroughPauseBox(SOFT_LEFT);
        assertEquals("/g2", playingTrack());
        assertNull("and releases the game", fly("instance"));
    }
}
