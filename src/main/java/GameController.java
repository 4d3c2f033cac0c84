/*
 * Runs a MIDP game made of several mini-games, a loading screen, a result screen, a list menu and
 * a pause overlay, and keeps campaign progress and the music setting in the "topfive" record
 * store. Construction loads saved progress, reads two UTF-8 string tables, fills the menus from
 * them and shows the list screen. The integer screenIndex decides which screen update() drives,
 * while an active overlay takes over update() entirely. handleCommand turns numbered commands into
 * screen switches, resource releases, campaign steps and saves through saveScores. playMusic picks
 * a MIDI track from screenIndex and the current game index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

public final class GameController extends GameCanvasBase {

    /**
     * Index of the screen update() drives: 0 dance, 1 boat, 2 flight, 3 loading, 4 platform, 5
     * list, 14 result; any other value makes update() do nothing.
     */
    private int screenIndex = 0;
    /**
     * These progress values are saved as the first four records of "topfive", each as a single
     * byte, so only 0 to 255 survive a save and load; campaignTarget is copied from
     * loadingScreen.loadTarget, and highestLevel is only ever raised in handleCommand.
     */
    public int campaignTarget = 1, highestLevel = 0, unlockedLevel = 0, campaignGame;
    /**
     * Stored music flag with inverted sense: 0 means music on, 1 off. saveScores derives it from
     * musicEnabled and loadResources turns it back into musicEnabled.
     */
    private int musicSetting = 0;
    /**
     * Counts updates while the platform screen is active; showScreen(4) resets it to 0 so the
     * one-in-three skip pattern in update() starts over.
     */
    public static int pauseCounter;
    private MiniTest midlet;
    public LoadingScreen loadingScreen;
    public FlightScreen flightScreen;
    public BoatGameScreen boatScreen;
    public DanceGame danceScreen;
    public ResultScreen resultScreen;
    public GameScreen2 platformScreen;
    public MenuScreen pauseMenu;
    public String labels[], gameStrings[];
    public String readyText, nextText, lostText, notEnoughText, wonText, buttonText,
            completeText, skipText, countPrefix, levelLabel, thanksText, creditsText;
    /**
     * campaignMode decides whether openLoadingScreen and playMusic use campaignGame or miniGame.
     */
    public boolean musicEnabled = false, campaignMode = false, exitPrompt = false;
    private GameScreen lastScreen;
    /**
     * Shared by all callers; playMusic uses this instance to play and resume, and SoundPlayer's
     * static stop and soundEnabled to halt and gate it.
     */
    public static SoundPlayer audioPlayer;
    public static BitmapFont smallFont, altFont;
    public MenuScreen2 listScreen;

    public GameController(MiniTest midlet) {
        // The canvas is 240 by 320, and loadResources runs inside the constructor, so the whole
        // setup, including start(), is done before the constructor returns.
        super(240, 320, midlet.display);
        this.midlet = midlet;
        loadResources();
    }

    //
    // TopFive save/load
    //
    public final void saveScores() {
        //Record Store Handling
        try {
            //Deleting the RecordStore
            RecordStore.deleteRecordStore("topfive");
        } catch (Exception e) {
            //No record store exists
        }
        RecordStore rs = null;
        DataOutputStream dos = null;
        try {
            // Because the store was just deleted, the new one numbers its records from 1, so the
            // five records get IDs 1 to 5 in the order written, which loadScores relies on when it
            // calls getRecord(i + 1).
            rs = RecordStore.openRecordStore("topfive", true);

            // One record per value in fixed order: unlockedLevel, highestLevel, campaignGame,
            // campaignTarget, musicSetting; loadScores reads them back by the same positions.
            for (int i = 0; i <= 4; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                if (i == 0) {
                    // DataOutputStream.write(int) keeps only the low 8 bits, so each record is one
                    // byte; a level of 256 would be saved as 0.
                    dos.write(unlockedLevel);   //write level 
                }
                if (i == 1) {
                    dos.write(highestLevel);    //write highest level achieved
                }
                if (i == 2) {
                    dos.write(campaignGame);  //write the campaign's game
                }
                if (i == 3) {
                    dos.write(campaignTarget);
                }
                //music
                if (i == 4) {
                    // musicSetting is refreshed from musicEnabled on every save, so changing
                    // musicEnabled needs nothing else before saving.
                    if (!musicEnabled) {
                        musicSetting = 1;
                    } else {
                        musicSetting = 0;
                    }
                    dos.write(musicSetting);
                }

                dos.flush();
                // Any exception leaves the loop, so the store then holds only the records added so
                // far, and a later loadScores stops at the first missing ID.
                rs.addRecord(baos.toByteArray(), 0, baos.size());
                dos.close();
            }
        } catch (Exception e) {
        } finally {
            // Runs on success and failure; if opening failed, rs is null and the resulting
            // exception is swallowed by the empty catch.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
    }

    private void loadScores() {
        RecordStore rs = null;
        DataInputStream dis = null;

        try {
            // Opening with create set to true turns a missing store into an empty one, which the
            // zero-record check below fills with defaults.
            rs = RecordStore.openRecordStore("topfive", true);

            // A new, empty store gets the defaults: unlocked level 1, highest level 0, campaignGame
            // 4 and music on.
            if (rs.getNumRecords() == 0) {
                unlockedLevel = 1;
                highestLevel = 0;
                campaignGame = 4;
                musicSetting = 0;
                rs.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            // If opening fails, rs is still null, and the fields keep their initial values:
            // unlockedLevel 0, highestLevel 0, campaignGame 0, campaignTarget 1, musicSetting 0.
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            return;

        }
        try {
            for (int i = 0; i <= 4; i++) {  //opening the data from the recordstore
                // Record IDs 1 to 5 match the order saveScores writes; read() returns the byte as
                // 0 to 255, or -1 for an empty record.
                dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 1)));

                if (i == 0) {
                    unlockedLevel = dis.read();
                }
                if (i == 1) {
                    highestLevel = dis.read();
                }
                if (i == 2) {
                    campaignGame = dis.read();
                }
                if (i == 3) {
                    campaignTarget = dis.read();
                }
                if (i == 4) {
                    musicSetting = dis.read();
                }
                dis.close();
            }
        } catch (Exception e) {
            // A failure partway keeps the values already read; fields not yet reached keep what
            // they held before.
            try {
                dis.close();
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            return;
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void loadResources() {
        // Initialize the sound player
        audioPlayer = new SoundPlayer();

        // Load all text string resources from resource files
        // Load persisted settings from the record store
        try {
            loadScores();

            // musicSetting 0 turns music on, which is also what a new store or a failed open
            // leaves.
            if (musicSetting == 0) {
                musicEnabled = true;
            } else {
                musicEnabled = false;
            }
            // Any failure reading this table is printed and leaves labels unset; musicEnabled is
            // decided before the read, so it does not depend on it.
            InputStream iostream = getClass().getResourceAsStream("/initl");
            InputStreamReader inputreader = new InputStreamReader(iostream, "UTF-8");
            labels = LineReader.readLines(inputreader, true);
            iostream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // gameStrings must load: the code after this block indexes it directly outside any
            // catch, so a null table or one with fewer than 26 lines throws there.
            InputStream iostream = getClass().getResourceAsStream("/initg");
            InputStreamReader inputreader = new InputStreamReader(iostream, "UTF-8");
            gameStrings = LineReader.readLines(inputreader, true);
            iostream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SplashScreen.getInstance();

        // ================
        // loading screen

        loadingScreen = new LoadingScreen(this);

        // ================
        // pause menu

        pauseMenu = new MenuScreen(this);
        // The pause menu is installed as overlay once here; pauseScreen later only makes it
        // active, and while active update() hands every tick to it.
        engine.setOverlay(pauseMenu);

        // ================
        // fonts for the menu

        try {
            // An IOException leaves the fonts as they were, null on first load, and setup
            // continues.
            altFont = BitmapFont.loadFont("/font_240_2.ajp", "small");
            smallFont = BitmapFont.loadFont("/font_240.ajp", "small");
        					
		} catch (IOException e) { // Ignore this expection
		}		

        // ================
        // main menu

        listScreen = new MenuScreen2();

        listScreen.pageTitle = gameStrings[0];
        listScreen.loadingText = gameStrings[1];
        listScreen.onLabel = gameStrings[2];
        listScreen.offLabel = gameStrings[3];
        listScreen.primaryText = gameStrings[4];
        listScreen.secondaryText = gameStrings[5];
        
        listScreen.onLabelLast = gameStrings[25];
        listScreen.offLabelLast = gameStrings[24];

                pauseMenu.optionA = gameStrings[4];
                pauseMenu.optionB = gameStrings[5];
        listScreen.titleText = gameStrings[6];
        nextText = gameStrings[7];
		
		pauseMenu.message = gameStrings[8];
		pauseMenu.promptText = gameStrings[9];
		pauseMenu.hintText = gameStrings[10];

        readyText = gameStrings[11];
        lostText = gameStrings[12];
        notEnoughText = gameStrings[13];
        wonText = gameStrings[14];
        buttonText = gameStrings[15];
        completeText = gameStrings[16];
        skipText = gameStrings[17];
        countPrefix = gameStrings[19];
        levelLabel = gameStrings[20];
        creditsText = gameStrings[21];
        thanksText = gameStrings[22];

        // Byte counters limit each section to 127 items before itemIdx wraps negative. Lines
        // before the first '@' line form section 0, which the switch ignores.
        byte sectionIdx = 0,
                itemIdx = 0,
                pos = 0;

        // Lines starting with '@' begin a new section of the string table
        for (int i = 0; i < gameStrings.length; i++) {
            // Every line must be non-empty, since charAt(0) on an empty string throws. On a
            // marker, pos keeps the item count of the section just ended, itemIdx restarts and i++
            // skips the marker, so the next line is always item 0 even if it starts with '@'.
            // Example: lines x, @, a, b, @, c give pageItems a and b, then itemCount 2 and
            // extraItems[0] c.
            if (gameStrings[i].charAt(0) == '@') {
                pos = itemIdx;
                itemIdx = 0;
                sectionIdx++;
                i++;
            }
            switch (sectionIdx) {
                case 1:
                    listScreen.pageItems[itemIdx] = gameStrings[i];
                    break;
                case 2:
                    // pos is the size of section 1, set again on each section-2 line with the same
                    // value.
                    listScreen.itemCount = pos;
                    listScreen.extraItems[itemIdx] = gameStrings[i];
                    break;
                case 3:
                    // extraItemCount likewise takes the size of section 2; sections 4 to 6 store
                    // no count, and sections beyond 6 are read but dropped.
                    listScreen.extraItemCount = pos;
                    listScreen.optionLabels[itemIdx] = gameStrings[i];
                    break;
                case 4:
                    listScreen.gameMenuState.items[itemIdx] = gameStrings[i];
                    break;
                case 5:
                    listScreen.pageState.items[itemIdx] = gameStrings[i];
                    break;
                case 6:
                    listScreen.listState.items[itemIdx] = gameStrings[i];
                    break;
                default:
                    break;
            }
            itemIdx++;
        }

        // ================
        // finish up
        listScreen.setState((byte) 0);
        // With state 0 and screenIndex 5, update() drives the list screen; start() comes only
        // after every screen and string is in place.
        engine.setScreen(listScreen);
        screenIndex = 5;

        start();
    }

    public final void render() {
        // Drawing is left entirely to the engine; render keeps no state of its own.
        engine.refresh();
    }

    // Switches the active screen
    private void showScreen(int screenType) {
        // In cases 0, 1, 2 and 4, playMusic runs before screenIndex is reassigned below, so it
        // still sees the previous index.
        switch (screenType) {
            case 0:
                playMusic();
                engine.setScreen(danceScreen);
                break;
            case 1:
                playMusic();
                engine.setScreen(boatScreen);
                break;
            case 2:
                playMusic();
                engine.setScreen(flightScreen);
                break;
            case 3:
                // The loading screen stops the sound and releases the list screen's images before
                // the loader thread starts.
                SoundPlayer.stop();
                engine.setScreen(loadingScreen);
                MenuScreen2.releaseImages();
                break;
            case 4:
                playMusic();
                pauseCounter = 0;
                engine.setScreen(platformScreen);
                break;
            case 5:
                // No music starts here; handleCommand calls playMusic after showScreen(5), when
                // screenIndex is already 5 and the list track is chosen.
                engine.setScreen(listScreen);
                listScreen.setState((byte) 4);
                break;
            case 14:
                SoundPlayer.stop();
                engine.setScreen(resultScreen);
                break;
            default:
                break;
        }
        // Assigned even for values with no case, which leave the engine's screen unchanged while
        // update() then drives nothing.
        screenIndex = screenType;
        if (screenType == 3) {
            // The loader thread starts only after screenIndex is 3, so update() already forwards
            // ticks to loadingScreen while it works; each showScreen(3) starts a new thread on the
            // same LoadingScreen object.
            new Thread(loadingScreen).start();
        }
    }

    //MAIN UPDATE MACHINE
    public final void update() {
        // While the overlay is active the screen beneath it is not ticked at all.
        if (engine.overlayActive && engine.overlayScreen != null) {
            engine.overlayScreen.onUpdate();
            return;
        }
        switch (screenIndex) {
            case 0:
                danceScreen.onUpdate();
                break;
            case 1:
                boatScreen.onUpdate();
                break;
            case 2:
                flightScreen.onUpdate();
                break;
            case 3:
                loadingScreen.onUpdate();
                break;
            case 4:		// The gameplay screen				
                // Counter 0 is skipped, 1 and 2 run, 3 is skipped, and so on, so the platform
                // screen gets two of every three ticks and the first tick after showScreen(4)
                // never reaches it.
                if (pauseCounter % 3 != 0) {	// Skip every third update						
                    platformScreen.onUpdate();
                }
				pauseCounter++;
                break;
            case 14:
                resultScreen.onUpdate();
		// falls through to update the list screen as well
            case 5:
                listScreen.onUpdate();
                break;
        }
    }

    /**
     * The campaignGame field only counts once campaignMode is true. Otherwise miniGame reaches
     * loadingScreen.start, whatever value handleCommand assigned.
     */
    public final void openLoadingScreen() {
        if (campaignMode) {
            loadingScreen.start(campaignGame);
        } else {
            loadingScreen.start(miniGame);
        }
        // start() sets up the loader before showScreen(3) launches its thread on it.
        showScreen(3);
    }

    // The game picked under Mini-games
    public int miniGame = 4;

    /**
     * Command numbers are not screen numbers: 1 opens flight (2), 2 boat (1), 3 dance (0), 4
     * platform (4), 5 loading (3) and 15 result (14). Commands 6, 8, 10, 11 and 14 return to the
     * list and release the boat, flight, platform, dance and result resources. Values with no case
     * do nothing.
     */
    public final void handleCommand(int command) {
        switch (command) {
            case 0:
                // Stop audio playback
                SoundPlayer.stop();
                // Sleep a while
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
                // Sound stops first, then stop(), then notifyDestroyed; nothing is saved on this
                // path, so progress is what the last saveScores wrote.
                stop();
                // Terminate Midlet
                midlet.notifyDestroyed();
                break;
            case 1:
                showScreen(2);
                break;
            case 2:
                showScreen(1);
                break;
            case 3:
                showScreen(0);
                break;
            case 4:
                showScreen(4);
                break;
            case 5:
                showScreen(3);
                break;
            case 6:
                // The release follows showScreen(5), when screenIndex no longer selects the
                // released screen in update(), and playMusic follows it so it picks the list
                // track.
                showScreen(5);
                playMusic();
                BoatGameScreen.releaseResources();
                break;
            case 8:
                showScreen(5);
                playMusic();
                FlightScreen.releaseResources();
                break;
            case 10:
                showScreen(5);
                playMusic();
                platformScreen.releaseResources();
                break;
            case 11:
                showScreen(5);
                playMusic();
                DanceGame.release();
                break;
            case 14:
                showScreen(5);
                playMusic();
                resultScreen.releaseAssets();
                break;
            case 55:
                // Always loads step 4, whatever campaignMode is, unlike openLoadingScreen.
                loadingScreen.start(4);
                showScreen(3);
                break;
            case 15:
                showScreen(14);
                break;
            case 16:
                // unlockedLevel picks the next load target and campaignGame. Branches that leave
                // loadTarget alone keep its previous value, and that value is then stored as
                // campaignTarget.
                // highestLevel only ever rises, to match unlockedLevel.
                if (highestLevel < unlockedLevel) {
                    highestLevel = unlockedLevel;
                }
                // Only level 37 changes unlockedLevel here; every other case reads the value set
                // before the command. Example: unlockedLevel 9 raises highestLevel to at least 9,
                // sets loadTarget 1 and campaignGame 1, starts the loader with 1 when campaignMode
                // is true, releases the result assets, then stores campaignTarget 1 and saves.
                // Levels 1, 6, 7, 8, 34, anything below 2 and anything above 37 take the default
                // branch.
                switch (unlockedLevel) {
                    case 2:
                        loadingScreen.loadTarget = 1;
                        campaignGame = 2;
                        openLoadingScreen();
                        // Each branch releases after openLoadingScreen, so the loader thread has
                        // already been started when the release runs.
                        resultScreen.releaseAssets();
                        break;
                    case 3:
                        campaignGame = 4;
                        openLoadingScreen();
                        DanceGame.release();
                        break;
                    case 4:
                        loadingScreen.loadTarget = 1;
                        campaignGame = 0;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 5:
                        campaignGame = 4;
                        openLoadingScreen();
                        FlightScreen.releaseResources();
                        break;
                    case 9:
                        loadingScreen.loadTarget = 1;
                        campaignGame = 1;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 10:
                        loadingScreen.loadTarget = 1;
                        campaignGame = 3;
                        openLoadingScreen();
                        BoatGameScreen.releaseResources();
                        break;
                    case 11:
                        loadingScreen.loadTarget = 2;
                        campaignGame = 0;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 12:
                        loadingScreen.loadTarget = 2;
                        campaignGame = 3;
                        openLoadingScreen();
                        FlightScreen.releaseResources();
                        break;
                    case 13:
                        loadingScreen.loadTarget = 2;
                        campaignGame = 1;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 14:
                        loadingScreen.loadTarget = 3;
                        campaignGame = 3;
                        openLoadingScreen();
                        BoatGameScreen.releaseResources();
                        break;
                    case 15:
                        campaignGame = 4;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 16:
                        loadingScreen.loadTarget = 2;
                        campaignGame = 2;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 17:
                        campaignGame = 4;
                        openLoadingScreen();
                        DanceGame.release();
                        break;
                    case 18:
                        loadingScreen.loadTarget = 3;
                        campaignGame = 0;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 19:
                        loadingScreen.loadTarget = 4;
                        campaignGame = 3;
                        openLoadingScreen();
                        FlightScreen.releaseResources();
                        break;
                    case 20:
                        loadingScreen.loadTarget = 3;
                        campaignGame = 1;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 21:
                        loadingScreen.loadTarget = 5;
                        campaignGame = 3;
                        openLoadingScreen();
                        BoatGameScreen.releaseResources();
                        break;
                    case 22:
                        loadingScreen.loadTarget = 4;
                        campaignGame = 0;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 23:
                        loadingScreen.loadTarget = 6;
                        campaignGame = 3;
                        openLoadingScreen();
                        FlightScreen.releaseResources();
                        break;
                    case 24:
                        campaignGame = 4;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 25:
                        loadingScreen.loadTarget = 3;
                        campaignGame = 2;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 26:
                        campaignGame = 4;
                        openLoadingScreen();
                        DanceGame.release();
                        break;
                    case 27:
                        loadingScreen.loadTarget = 4;
                        campaignGame = 1;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 28:
                        loadingScreen.loadTarget = 7;
                        campaignGame = 3;
                        openLoadingScreen();
                        BoatGameScreen.releaseResources();
                        break;
                    case 29:
                        loadingScreen.loadTarget = 5;
                        campaignGame = 0;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 30:
                        loadingScreen.loadTarget = 8;
                        campaignGame = 3;
                        openLoadingScreen();
                        FlightScreen.releaseResources();
                        break;
                    case 31:
                        loadingScreen.loadTarget = 5;
                        campaignGame = 1;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 32:
                        loadingScreen.loadTarget = 9;
                        campaignGame = 3;
                        openLoadingScreen();
                        BoatGameScreen.releaseResources();
                        break;
                    case 33:
                        // Level 33 saves once before campaignGame becomes 4 and again after the
                        // switch, so the store ends with campaignGame 4.
                        saveScores();
                        campaignGame = 4;
                        openLoadingScreen();
                        platformScreen.releaseResources();
                        break;
                    case 35:
                        loadingScreen.loadTarget = 6;
                        campaignGame = 0;
                        openLoadingScreen();
                        resultScreen.releaseAssets();
                        break;
                    case 36:
                        loadingScreen.loadTarget = 4;
                        campaignGame = 2;
                        openLoadingScreen();
                        // Level 36 releases no screen's resources.
                        break;
                    case 37:
                        showScreen(5);
                        playMusic();
                        DanceGame.release();
                        // Progress goes back to level 1. highestLevel keeps the best level
                        // reached, since the check above only ever raises it.
                        unlockedLevel = 1;
                        // The save after the switch runs as well, so the store ends with
                        // unlockedLevel 1 and campaignTarget equal to the unchanged loadTarget.
                        saveScores();
                        break;
                    default:
                        // Any level without a case opens the loading screen on step 4, a story.
                        // The story just left is released before the loader builds the next one.
                        resultScreen.releaseAssets();
                        // campaignGame is left as it was, and step 4 is started whatever
                        // campaignMode is.
                        loadingScreen.start(4);
                        showScreen(3);
                        break;
                }
                
                // campaignTarget is written as the fourth record by the saveScores call below.
                campaignTarget = loadingScreen.loadTarget;
                // save game scores
                saveScores();
                break;
            default:
                break;
        }
    }

    // Restarts the background music for the current screen
    public final void playMusic() {
        // Any track is stopped first, so with sound disabled music stays off; the gate below is
        // SoundPlayer.soundEnabled, not this class's musicEnabled.
        SoundPlayer.stop();
        try {
            Thread.sleep(10);
        } catch (Exception ex) {
        }

        // campaignGame only applies once campaignMode is true, as in openLoadingScreen.
        int index = campaignMode ? campaignGame : miniGame;

        if (SoundPlayer.soundEnabled) {
            // The list screen always gets /g2, whatever the game.
            if (screenIndex == 5) {
                audioPlayer.play("/g2", "audio/midi", 10);
	    } else {
                // Index 4, a story, matches no case, so no new track is started
                // before resume().
                switch (index) {
                    case 0:
                        audioPlayer.play("/g1", "audio/midi", 10);
                        break;
                    case 1:
                        audioPlayer.play("/g3", "audio/midi", 10);
                        break;
                    case 2:
                        audioPlayer.play("/g4", "audio/midi", 10);
                        break;
                    case 3:
                        audioPlayer.play("/g5", "audio/midi", 10);
                        break;
                }
            }
            // resume() runs whenever sound is enabled, including for index 4 where no new track
            // was played.
            audioPlayer.resume();
            System.out.println("Play started...");
        }
    }

    // Shows the overlay unless the list screen is active, and stops the sound
    public final void pauseScreen() {

        // lastScreen keeps the screen shown at pause time; the list screen gets no overlay, but
        // sound stops on every pause.
        lastScreen = engine.currentScreen;
        if (lastScreen != listScreen) {
            engine.setOverlayActive(true);
        }
        SoundPlayer.stop();
    }

}
