/*
 * Drives the real MIDlet's main menu with key presses and checks the list screen's state, cursor,
 * scroll position and SoundPlayer's flags. All four tests share one started MIDlet held in static
 * fields, and NAME_ASCENDING fixes their order. a_ starts it and answers the sound question, and
 * b_ and c_ reuse the main list. d_ ends the loop thread, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, each from the main list; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends MidletHarness {

    @Test
    public void a_startShowsSplashThenSoundQuestionThenList() throws Exception {
        // Starts the MIDlet only if no earlier call did; state 0 is the splash.
        startMidlet();
        assertEquals(0, game.listScreen.state);
        press(FIRE);
        assertEquals("keys do nothing on the splash", 0, game.listScreen.state);
        // The splash ends by itself, and no tune plays until the sound question (state 3) is
        // answered.
        waitFor(() -> game.listScreen.state == 3, 10000);
        assertNull(playingTrack());

        // RIGHT picks yes, as toMainList(true) does, so FIRE turns sound on and starts /g2 on the
        // main list (state 4).
        press(RIGHT);
        press(FIRE);
        assertEquals(4, game.listScreen.state);
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals("/g2", playingTrack());

        assertEquals(6, game.listScreen.listState.count);
        assertEquals("New game", game.listScreen.listState.items[0]);
        // The items array is longer than count, and slot 7, past the six entries, must stay empty.
        assertEquals("no other section's strings in the list", "", game.listScreen.listState.items[7]);
        // The cursor wraps while a frame is drawn, which press does after each key: with six
        // entries, index 0 goes to 5 and back.
        press(UP);
        assertEquals("UP from the top wraps to the last entry", 5, game.listScreen.listState.index);
        press(DOWN);
        assertEquals("DOWN from the last entry wraps to the top", 0, game.listScreen.listState.index);
        press(DOWN);
        assertEquals(1, game.listScreen.listState.index);
    }

    @Test
    public void b_optionsToggleSoundVibrationAndMusic() throws Exception {
        // In test order the list is already at state 4 with the cursor on 1, so select presses
        // DOWN twice, then opens Options (state 2).
        toMainList(true);
        select(3);
        assertEquals(2, game.listScreen.state);

        press(LEFT);
        assertFalse(SoundPlayer.soundEnabled);
        assertNull("sound off stops the tune", playingTrack());
        press(FIRE);
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals("sound on restarts the tune", "/g2", playingTrack());

        press(DOWN);
        press(RIGHT);
        assertFalse(SoundPlayer.vibrationEnabled);
        press(RIGHT);
        assertTrue(SoundPlayer.vibrationEnabled);

        // Music is read rather than assumed, so the check is only that each key flips it.
        boolean music = game.musicEnabled;
        press(DOWN);
        press(FIRE);
        assertEquals(!music, game.musicEnabled);
        // DOWN on the music row keeps the cursor there, so LEFT flips music back to the value read
        // above.
        press(DOWN);
        press(LEFT);
        assertEquals("DOWN stops at the last option", music, game.musicEnabled);

        press(SOFT_RIGHT);
        assertEquals(4, game.listScreen.state);
    }

    @Test
    public void c_helpAndAboutScrollWithinTheirBounds() throws Exception {
        toMainList(true);
        for (int entry = 4; entry <= 5; entry++) {
            select(entry);
            int state = entry == 4 ? 1 : 5;
            int lines = entry == 4 ? game.listScreen.itemCount : game.listScreen.extraItemCount;
            assertEquals(state, game.listScreen.state);
            assertTrue("a page longer than the screen", lines > 10);

            press(UP);
            assertEquals(0, field(game.listScreen, "scrollIndex"));
            // The extra DOWN presses stop at the last full page: with 25 lines, scrollIndex ends
            // at 15 and one UP gives 14.
            for (int i = 0; i < lines + 5; i++) {
                press(DOWN);
            }
            assertEquals("the last line ends the page", lines - 10, field(game.listScreen, "scrollIndex"));
            press(UP);
            assertEquals(lines - 11, field(game.listScreen, "scrollIndex"));

            // Leaving resets scrollIndex, or the about page would open part way down after help.
            press(SOFT_RIGHT);
            assertEquals(4, game.listScreen.state);
            assertEquals(0, field(game.listScreen, "scrollIndex"));
        }
    }

    @Test
    public void d_exitAsksThenQuits() throws Exception {
        toMainList(true);
        press(SOFT_RIGHT);
        assertTrue(canvas.overlayActive);
        press(LEFT);
        press(FIRE);
        assertFalse("LEFT then FIRE closes the box", canvas.overlayActive);
        assertEquals(4, game.listScreen.state);
        assertTrue(((Thread) field(game, "thread")).isAlive());

        // RIGHT arms yes; the thread field is then cleared and no tune plays.
        press(SOFT_RIGHT);
        press(RIGHT);
        long start = System.currentTimeMillis();
        press(FIRE);
        assertTrue("quitting does not wait the full 1.5 s", System.currentTimeMillis() - start < 1000);
        assertNull("the loop has ended", field(game, "thread"));
        assertNull(playingTrack());
    }
}
