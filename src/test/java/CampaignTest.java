import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story campaign: New game, the story screens, the steps of handleCommand(16), the five saved
 * records, Continue, and pausing. One MIDlet runs through all of them, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends MidletHarness {

    /** The campaign steps (unlockedLevel) that handleCommand(16) sends to a story screen. */
    static final int[] STORY_STEPS = { 1, 3, 5, 6, 7, 8, 15, 17, 24, 26, 33, 34 };

    @Test
    public void a_newGameRunsTheFirstStoryIntoTheNextStep() throws Exception {
        toMainList(true);
        takeOverLoop();
        game.unlockedLevel = 9;
        game.highestLevel = 9;
        game.saveScores();

        select(0);
        assertTrue("New game asks first", canvas.overlayActive);
        assertEquals(9, game.unlockedLevel);
        press(RIGHT);
        press(FIRE);
        ResultScreen story = story();
        assertEquals(1, records()[0]);
        assertEquals(script(1).get(0), texts(story)[0]);

        press(FIRE);
        assertEquals(1, field(story, "lineIndex"));
        assertSame(story, canvas.currentScreen);
        press(FIRE);
        assertEquals("after the last line the campaign goes on", 2, game.unlockedLevel);
        assertSame(game.loadingScreen, canvas.currentScreen);
        assertEquals("dance stage 1", 1, game.loadingScreen.loadTarget);
        assertEquals(2, game.campaignGame);
        assertEquals("[2, 9, 2, 1, 0]", Arrays.toString(records()));
        waitFor(() -> game.danceScreen != null && canvas.currentScreen == game.danceScreen, 20000);
        assertEquals(1, field(game.danceScreen, "stage"));
        press(SOFT_LEFT);
        press(RIGHT);
        press(FIRE);
        assertSame(game.listScreen, canvas.currentScreen);
    }

    /** Every story step finds its own section of /initl, and each of its lines can be drawn. */
    @Test
    public void b_eachStoryStepShowsItsOwnScriptSection() throws Exception {
        startMidlet();
        int level = game.unlockedLevel;
        try {
            for (int step : STORY_STEPS) {
                game.unlockedLevel = step;
                ResultScreen story = new ResultScreen();
                story.onEnter();
                List<String> expected = script(step);
                String[] texts = texts(story);
                assertEquals("step " + step, expected, Arrays.asList(texts).subList(0, expected.size()));
                assertEquals("step " + step + " ends after its section", "", texts[expected.size()]);
                for (int line = 0; line < expected.size(); line++) {
                    set(story, "lineIndex", line);
                    story.render(Image.createImage(240, 320).getGraphics());
                }
            }
        } finally {
            game.unlockedLevel = level;
        }
    }

    @Test
    public void c_saveScoresWritesFiveRecordsThatLoadScoresReadsBack() throws Exception {
        startMidlet();
        game.unlockedLevel = 27;
        game.highestLevel = 30;
        game.campaignGame = 1;
        game.campaignTarget = 4;
        game.musicEnabled = false;
        game.saveScores();
        game.saveScores();
        assertEquals("[27, 30, 1, 4, 1]", Arrays.toString(records()));

        game.unlockedLevel = game.highestLevel = game.campaignGame = game.campaignTarget = 0;
        loadScores();
        assertEquals(27, game.unlockedLevel);
        assertEquals(30, game.highestLevel);
        assertEquals(1, game.campaignGame);
        assertEquals(4, game.campaignTarget);
        assertEquals(1, field(game, "musicSetting"));

        RecordStore.deleteRecordStore("topfive");
        loadScores();
        assertEquals("an empty store starts the campaign", 1, game.unlockedLevel);
        assertEquals(0, game.highestLevel);
        assertEquals(4, game.campaignGame);
        assertEquals(0, field(game, "musicSetting"));
        game.musicEnabled = true;
    }

    /** The records of an earlier run, as loadScores reads them at start: Continue opens that step. */
    @Test
    public void d_continueOpensTheSavedStep() throws Exception {
        startMidlet();
        save(5, 5, 4, 1);

        assertSame(game.listScreen, canvas.currentScreen);
        select(1);
        assertEquals(script(5).get(0), texts(story())[0]);
        assertTrue(game.campaignMode);
    }

    /**
     * From story 5, the right soft key skips to story 6, then 7, each with its own sprite and
     * text, and raises highestLevel but never lowers it; winning the last dance (stage 4) shows
     * the credits, then ends the campaign at the menu with dance stage 4 listed.
     */
    @Test
    public void e_storyStepsAdvanceAndTheLastEndsAtTheMenu() throws Exception {
        for (int step = 6; step <= 7; step++) {
            canvas.keyPressed(SOFT_RIGHT);
            ResultScreen story = story();
            canvas.keyReleased(SOFT_RIGHT);
            assertEquals("the key's release, after the next story is up, skips nothing", step, game.unlockedLevel);
            assertSame(story, canvas.currentScreen);
            assertEquals(script(step).get(0), texts(story)[0]);
            paint();
        }
        assertEquals("[7, 7, 4, 1, 0]", Arrays.toString(records()));

        game.highestLevel = 30;
        press(SOFT_RIGHT);
        assertEquals(script(8).get(0), texts(story())[0]);
        assertEquals("highestLevel never falls", "[8, 30, 4, 1, 0]", Arrays.toString(records()));

        press(SOFT_LEFT);
        press(RIGHT);
        press(FIRE);
        game.resultScreen = null; // as after a restart: Continue goes straight to the last dance
        save(36, 30, 2, 4);
        select(1);
        waitFor(() -> game.danceScreen != null && canvas.currentScreen == game.danceScreen, 20000);
        assertEquals("dance stage 4", 4, field(game.danceScreen, "stage"));
        set(DanceGame.class, "tick", 1800);
        tick(1);
        assertTrue("won", (Boolean) field(DanceGame.class, "gameOver"));
        int[] withCredits = middle(paint());
        String credits = game.creditsText;
        game.creditsText = "";
        assertFalse("the credits text is drawn", Arrays.equals(withCredits, middle(paint())));
        game.creditsText = credits;

        press(FIRE);
        assertSame(game.listScreen, canvas.currentScreen);
        assertEquals(4, game.listScreen.state);
        assertEquals("the campaign starts over", 1, records()[0]);
        assertEquals("the campaign's end counts as reached", 37, records()[1]);
        openPages(2);
        assertEquals("dance stage 4 is listed", 4, game.listScreen.pageState.count);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
    }

    /** A new game after an earlier story, then its pause box: confirming goes back to the menu. */
    @Test
    public void f_pauseBoxOverAStoryReturnsToTheMenu() throws Exception {
        assertSame(game.listScreen, canvas.currentScreen);
        select(0);
        press(RIGHT);
        press(FIRE);
        assertSame("the loading screen, not the earlier story", game.loadingScreen, canvas.currentScreen);
        story();
        assertNull("a story plays no tune", playingTrack());
        quitThroughPauseBox(SOFT_LEFT);
        assertEquals(4, game.listScreen.state);
        assertEquals("/g2", playingTrack());
    }

    /**
     * Over a game (flight 1, a saved step), hiding the canvas or pauseApp raises the pause box and
     * stops the tune, and startApp restarts it; over the menu there is no box.
     */
    @Test
    public void g_interruptionPausesAGameAndStartAppRestartsTheTune() throws Exception {
        MiniTest midlet = (MiniTest) field(game, "midlet");
        midlet.pauseApp();
        assertFalse("no box over the menu", canvas.overlayActive);
        midlet.startApp();

        save(4, 4, 0, 1);
        select(1);
        waitFor(() -> game.flightScreen != null && canvas.currentScreen == game.flightScreen, 20000);
        assertEquals("/g1", playingTrack());
        canvas.hideNotify();
        assertTrue(canvas.overlayActive);
        assertNull(playingTrack());
        press(LEFT);
        press(FIRE);
        assertFalse(canvas.overlayActive);

        midlet.pauseApp();
        assertTrue(canvas.overlayActive);
        assertNull(playingTrack());
        midlet.startApp();
        assertEquals("/g1", playingTrack());
    }

    /** Waits for the loader to show the story screen. */
    static ResultScreen story() throws Exception {
        waitFor(() -> game.resultScreen != null && canvas.currentScreen == game.resultScreen, 10000);
        return game.resultScreen;
    }

    static String[] texts(ResultScreen story) throws Exception {
        return (String[]) field(story, "lineTexts");
    }

    /** The texts of section @NN of /initl: every third line after its header. */
    static List<String> script(int step) throws Exception {
        String[] lines = LineReader.readLines(new InputStreamReader(CampaignTest.class.getResourceAsStream("/initl"), "UTF-8"), true);
        List<String> texts = new ArrayList<>();
        int at = Arrays.asList(lines).indexOf(String.format("@%02d", step));
        assertTrue("a section for step " + step, at >= 0);
        for (int i = at + 3; i < lines.length && lines[i - 2].charAt(0) != '@'; i += 3) {
            texts.add(lines[i]);
        }
        return texts;
    }

    /** Writes the records an earlier run would have left, and reads them back as the start does. */
    static void save(int unlockedLevel, int highestLevel, int campaignGame, int campaignTarget) throws Exception {
        game.unlockedLevel = unlockedLevel;
        game.highestLevel = highestLevel;
        game.campaignGame = campaignGame;
        game.campaignTarget = campaignTarget;
        game.saveScores();
        game.unlockedLevel = game.highestLevel = game.campaignGame = game.campaignTarget = 0;
        loadScores();
    }

    /** The five one-byte records of "topfive", ids 1 to 5. */
    static int[] records() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("topfive", false);
        try {
            assertEquals(5, rs.getNumRecords());
            int[] values = new int[5];
            for (int i = 0; i < 5; i++) {
                values[i] = rs.getRecord(i + 1)[0];
            }
            return values;
        } finally {
            rs.closeRecordStore();
        }
    }

    static void loadScores() throws Exception {
        Method load = GameController.class.getDeclaredMethod("loadScores");
        load.setAccessible(true);
        load.invoke(game);
    }

    /** Sets a private field; owner is the instance, or the class for a static field. */
    static void set(Object owner, String name, Object value) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** The pixels of the screen's middle band, where the dance draws its end text. */
    static int[] middle(Image frame) {
        int[] rgb = new int[240 * 100];
        frame.getRGB(rgb, 0, 240, 0, 110, 240, 100);
        return rgb;
    }
}
