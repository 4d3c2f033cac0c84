/*
 * Checks the dance mini-game on DanceGame's private static fields, read by reflection. The first
 * test loads all four stage files directly and checks their beats, events and notes. The later
 * tests share one stage opened from the menu, and they must run in name order. b plays a stage
 * perfectly and returns to the menu. c reopens it and probes the hit window note by note. d takes
 * over the stage c leaves running, lets it be lost, replays it, pauses it and quits. The helpers
 * find notes through their sprite slots and judge them as the next update would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.game.Sprite;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The dance mini-game: its stage files, the note window, a stage played from the menu, its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DanceTest extends MidletHarness {

    @Test
    public void a_stageFilesReadIntoBeatsEventsAndNotes() throws Exception {
        startMidlet();
        Set<Byte> moves = new HashSet<>(), hazards = new HashSet<>(), rows = new HashSet<>();
        for (int stage = 1; stage <= 4; stage++) {
            // start(stage, 1) fills the beat, event and note (item) arrays from the stage file.
            DanceGame.getInstance().start(stage, 1);
            short[] beatTimes = (short[]) field(DanceGame.class, "beatTimes");
            byte[] beatTypes = (byte[]) field(DanceGame.class, "beatTypes");
            byte[] eventTypes = (byte[]) field(DanceGame.class, "eventTypes");
            short[] noteTimes = (short[]) field(DanceGame.class, "itemTimes");
            byte[] noteTypes = (byte[]) field(DanceGame.class, "itemTypes");
            assertTrue("stage " + stage + " has beats", beatTimes.length > 5);
            assertEquals("one event per beat", beatTypes.length, eventTypes.length);
            assertTrue(noteTimes.length > 20);
            // Beat times must rise strictly, and no two consecutive beats may share a move type.
            for (int i = 1; i < beatTimes.length; i++) {
                assertTrue("beats in time order", beatTimes[i] > beatTimes[i - 1]);
                assertNotEquals("the move changes on each beat", beatTypes[i], beatTypes[i - 1]);
            }
            for (int i = 1; i < noteTimes.length; i++) {
                assertTrue("notes in time order", noteTimes[i] > noteTimes[i - 1]);
            }
            // A note reaches the window 75 to 87 ticks after its time; the stage ends at 1800.
            assertTrue(noteTimes[noteTimes.length - 1] + 88 < 1800);
            // The types are gathered over all four stages. Moves are 0–5 and 11, hazards 6–8, and
            // note rows 9 and 10.
            for (byte b : beatTypes) moves.add(b);
            for (byte b : eventTypes) hazards.add(b);
            for (byte b : noteTypes) rows.add(b);
        }
        assertEquals(Set.of((byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 11), moves);
        assertEquals(Set.of((byte) 6, (byte) 7, (byte) 8), hazards);
        assertEquals(Set.of((byte) 9, (byte) 10), rows);
        DanceGame.release();
    }

    @Test
    public void b_stageFromTheMenuPlayedToItsEndThenBackToTheMenu() throws Exception {
        toMainList(true);
        takeOverLoop();
        game.highestLevel = 3;
        openLevel(2, 1);
        assertSame(game.danceScreen, canvas.currentScreen);
        assertEquals("/g4", playingTrack());

        Set<Object> moves = new HashSet<>();
        // The loop covers ticks 0 to 1800, 1801 frames in all. A type 9 note in the window gets
        // LEFT, any other gets RIGHT, and an empty window gets no key. currentEvent is sampled
        // each frame and takes -1 between moves.
        for (int t = 0; t <= 1800; t++) {
            int slot = noteInWindow();
            int key = slot < 0 ? 0 : type(slot) == 9 ? LEFT : RIGHT;
            hold(key);
            moves.add(field(DanceGame.class, "currentEvent"));
        }
        assertEquals("every note hit", (byte) 5, field(DanceGame.class, "lives"));
        assertTrue("won at tick 1800", (Boolean) field(DanceGame.class, "gameOver"));
        assertEquals(1801, field(DanceGame.class, "tick"));
        assertEquals(Set.of((byte) -1, (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 11), moves);
        ((boolean[]) field(DanceGame.class, "slotActive"))[0] = true;
        ((byte[]) field(DanceGame.class, "slotTypes"))[0] = 9;
        note(0).setFrame(0);
        note(0).setPosition(0, note(0).getY());
        hold(LEFT);
        assertEquals("a press after the win costs nothing", (byte) 5, field(DanceGame.class, "lives"));

        press(FIRE);
        assertSame(game.listScreen, canvas.currentScreen);
        assertNull("the game is released", field(DanceGame.class, "instance"));
    }

    @Test
    public void c_aPressHitsOnlyInsideTheWindow() throws Exception {
        assertSame("starts from the menu", game.listScreen, canvas.currentScreen);
        game.highestLevel = 3;
        openLevel(2, 1);
        // Stage 1 opens with two top-row notes, then a middle-row one.
        tickUntil(() -> noteX(0) >= 98);
        hold(LEFT);
        assertEquals("a press before the window misses", 2, frame(0));
        assertEquals((byte) 4, field(DanceGame.class, "lives"));
        // The miss drops the beat's hazard, the jelly, on the dancer.
        tickUntil(() -> (Byte) field(DanceGame.class, "currentEvent") == 6);

        // Note 1 is a top-row note already inside the window. RIGHT is the wrong key for it and
        // still costs a life.
        tickUntil(() -> noteX(1) >= 100);
        hold(RIGHT);
        assertEquals("the other row's key misses", 2, frame(1));
        assertEquals((byte) 3, field(DanceGame.class, "lives"));

        tickUntil(() -> noteX(2) >= 100);
        assertEquals("the first position inside", 100, noteX(2));
        hold(RIGHT);
        // Pending notes show frame 0 (type 9) or 3 (other rows). These asserts show a middle-row
        // hit turns to frame 4 and a middle-row miss to frame 5.
        assertEquals("a hit inside the window", 4, frame(2));
        assertEquals((byte) 3, field(DanceGame.class, "lives"));

        tickUntil(() -> noteInWindow() >= 0);
        int slot = noteInWindow();
        tickUntil(() -> frame(slot) != 3);
        assertEquals("an unpressed note misses once past", 5, frame(slot));
        assertTrue(noteX(slot) > 120);
        assertEquals((byte) 2, field(DanceGame.class, "lives"));
    }

    @Test
    public void d_lostStageReplaysAndThePauseBoxResumesOrQuits() throws Exception {
        // This picks up the stage c left running. With no key pressed, lives reach 0 before tick
        // 1800. FIRE on a lost stage replays it on the same screen, unlike a win.
        tickUntil(() -> (Boolean) field(DanceGame.class, "gameOver"));
        assertEquals((byte) 0, field(DanceGame.class, "lives"));
        assertTrue((Integer) field(DanceGame.class, "tick") < 1800);
        press(FIRE);
        assertSame("a lost stage stays", game.danceScreen, canvas.currentScreen);
        assertFalse("and replays", (Boolean) field(DanceGame.class, "gameOver"));
        assertEquals((byte) 5, field(DanceGame.class, "lives"));
        assertEquals(0, field(DanceGame.class, "tick"));

        press(STAR);
        assertTrue(canvas.overlayActive);
        tick(5);
        assertEquals("paused", 0, field(DanceGame.class, "tick"));
        press(FIRE);
        assertFalse(canvas.overlayActive);
        tick(5);
        assertEquals(5, field(DanceGame.class, "tick"));

        quitThroughPauseBox(SOFT_LEFT);
        assertNull(field(DanceGame.class, "instance"));
        assertEquals("/g2", playingTrack());
    }

    /** Holds a key (0 for none) for one frame, as a player's press lasts. */
    private static void hold(int key) {
        if (key != 0) canvas.keyPressed(key);
        tick(1);
        if (key != 0) canvas.keyReleased(key);
    }

    private static Sprite note(int slot) throws Exception {
        return ((Sprite[]) field(DanceGame.class, "numberSprites"))[slot];
    }

    /** The note's left edge in pixels once the next update has moved it (X is kept in 1/100 px). */
    private static int noteX(int slot) throws Exception {
        // The added 160 is the move the next update makes. For example, an X of 9840 gives (9840 +
        // 160) / 100 = 100.
        return (note(slot).getX() + 160) / 100;
    }

    private static int frame(int slot) throws Exception {
        return note(slot).getFrame();
    }

    private static byte type(int slot) throws Exception {
        return ((byte[]) field(DanceGame.class, "slotTypes"))[slot];
    }

    /** A pending note that the next update judges inside the 40-px window at the centre. */
    private static int noteInWindow() throws Exception {
        // The window covers 100 to 140 px and a note is 20 px wide, so its left edge must lie
        // between 100 and 120. An edge at 121 is out. The method returns the first such slot, or
        // -1 when there is none.
        boolean[] active = (boolean[]) field(DanceGame.class, "slotActive");
        for (int i = 0; i < active.length; i++) {
            if (active[i] && frame(i) == (type(i) == 9 ? 0 : 3) && noteX(i) >= 100 && noteX(i) + 20 <= 140) {
                return i;
            }
        }
        return -1;
    }
}
