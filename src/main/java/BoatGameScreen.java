/*
 * Runs the boat level: a boat steered in four directions across a sideways-scrolling sea, where
 * stars must be collected and contact with sharks or islands costs a life, swirls drag the boat up
 * or down, cakes speed it up and gum only drifts past. The private constructor loads the images
 * and builds fixed sprite pools, startLevel reads a level's timed spawn records into per-kind
 * arrays, and resetGame clears the runtime state before play. Each onUpdate call advances one tick
 * of shared static state (spawning entries whose time has passed, moving and colliding objects,
 * and running the player's crash and respawn states), while onKey only sets steering flags for the
 * next update to read. render draws the world through a vertical scroll window under the HUD.
 * Nearly all state is static and reached through the getInstance singleton, and releaseResources
 * drops it so the next getInstance builds it again.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Object pools are fixed in size: 10 sharks, 20 stars, 5 islands and 5 swirls of each of the 2
 * kinds, 3 gum of each kind and 2 cakes. A spawn that finds its pool full is skipped, because its
 * level entry is consumed anyway. Sharks, stars and gum keep a plain pixel x, unlike the objects
 * stored in hundredths.
 */
public final class BoatGameScreen extends GameScreen {

    //screen size and basic layout
    private int currentLevel;
    /**
     * Copies of the inherited width and height, taken once in the constructor and used where the
     * code names the screen size explicitly.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * x at which new sharks, stars and gum appear (times 100 for islands, swirls and cakes), and
     * the limit of the boat's automatic sail after a won level.
     */
    private static int rightEdgeX;
    /**
     * Counts onUpdate calls since resetGame, start delay included. Every level time is compared
     * against it. It does not advance while playerState is 1, because that case returns before the
     * increment.
     */
    private static int tick;
    /**
     * Set at tick 1800 or when lives reach 0. render then shows the result box, and FIRE in onKey
     * either moves on or restarts.
     */
    private static boolean levelEnded;
    /**
     * Compared with the level number in startLevel to decide whether the level file is read again.
     * The constructor sets it to -1, which matches no level number.
     */
    private static int loadedLevel;
    /**
     * Singleton created lazily by getInstance and cleared by releaseResources.
     */
    private static BoatGameScreen instance;

    //player stats and status
    private static byte lives;
    /**
     * Stars required for the level, 50 or 40 depending on a controller flag read in resetGame.
     * starsLeft counts down from it, and the level counts as won only when starsLeft is 0.
     */
    private static int startStars;
    private static int starsLeft;

    //player state and animation
    private Image playerImage;
    private static Sprite playerSprite;
    private static Sprite playerSharkSprite;
    private static Sprite playerIslandSprite;
    /**
     * False during the start delay, during the intro, and after the level ends. While it is false,
     * onKey ignores steering presses and the right-edge clamp in onUpdate is lifted.
     */
    private static boolean steeringEnabled;
    /**
     * hitShake requests a short camera jolt after a shark hit. hitShakeStep counts its steps, and
     * lastShakeTick spaces them two ticks apart.
     */
    private static boolean hitShake;
    private static byte hitShakeStep;
    private static int lastShakeTick;
    /**
     * Set on key press and cleared on release by onKey. onUpdate also clears steerUp, steerDown
     * and steerLeft when the boat reaches that edge, so the key must be pressed again.
     */
    private static boolean steerUp;
    private static boolean steerDown;
    private static boolean steerLeft;
    private static boolean steerRight;
    /**
     * Counts ticks within a crash state. It is reset to 1 when the crash animation reaches frame
     * 2, so the respawn wait is measured from that point.
     */
    private static int stateTimer;
    /**
     * -1 sailing, 0 caught by a shark, 1 crashed on an island, 2 hit by a shark from the side
     * (drawn with the island crash frames). 3 and 4 are the final shark and island poses after the
     * last life is lost.
     */
    private static int playerState;
    /**
     * 0 none, 3 up, 4 down. This is derived each tick from the steer flags, and up wins when both
     * are held.
     */
    private static int verticalInput;
    private static int playerFrameWidth;
    private static int playerFrameHeight;
    /**
     * Last steering speed in pixels per tick. The boat keeps coasting at this speed after the key
     * is released, and the speed shrinks by 1 every third tick until it reaches 0.
     */
    private static int verticalVelocity;
    private static int horizontalVelocity;
    /**
     * The idle bob moves the boat one pixel every fourth tick, 4 steps up then 4 steps down.
     */
    private static int bobCounter;
    private static int lastBobTick;
    private static boolean bobUp;
    /**
     * Sailing animation frame, cycling 0 to 2. Frames 3 and 4 are the steering-up and
     * steering-down poses.
     */
    private static byte playerFrame;
    private static int lastAnimTick;
    /**
     * 0 none, 1 left, 2 right. Left wins when both are held.
     */
    private static int horizontalInput;
    /**
     * Advanced once per render while the boat is invulnerable, cycling 0 to 10. The boat is drawn
     * only for values under 5, so the blink rate follows the frame rate.
     */
    private static byte blinkCounter;
    /**
     * Set on respawn. It is cleared only after 49 ticks have passed and the boat overlaps no
     * active island, swirl or shark. While it is set, islands, swirls and sharks do not affect the
     * boat.
     */
    private static int invulnerableStart;
    private static boolean invulnerable;
    /**
     * A cake sets boosted and records boostStart. Boost adds 2 pixels per tick to steering, speeds
     * up the sail animation, and ends 166 ticks after pickup.
     */
    private static int boostStart;
    private static boolean boosted;
    /**
     * Scratch result of the overlap test that ends invulnerability.
     */
    private static boolean collided;
    /**
     * 0 drifts up, 2 drifts down, 1 no drift. A swirl sets 0 or 2 only when the value is 1.
     * driftTicks then counts sailing ticks until the drift ends after 166 of them.
     */
    private static byte driftDirection;
    private static short driftTicks;
    /**
     * The boat's collision box: full frame width and 2 pixels shorter than the frame. The clamps
     * also use these sizes to keep the boat on screen.
     */
    private static byte playerCollisionWidth;
    private static byte playerCollisionHeight;

    //level data read from the level resource files
    private static short[] starTimes;
    private static short[] starYs;
    private static short[] sharkTimes;
    private static short[] sharkYs;
    private static short[][] islandTimes;
    private static short[][] islandYs;
    private static short[][] gumTimes;
    private static short[][] gumYs;
    private static short[][] swirlTimes;
    private static short[][] swirlYs;
    private static short[] cakeTimes;
    private static short[] cakeYs;

    // limits how far the player can move up or down
    private static int waterTop;
    private static int waterBottom;
    private final int waterWidth;
    private final int waterHeight;
    /**
     * Left x of the first water tile column, kept between -waterWidth and 0.
     */
    private static int waterScroll;
    /**
     * Row 0 holds the x and row 1 the y of 10 one-pixel wave points, re-randomised every fourth
     * tick.
     */
    private static short[][] wavePoints;
    private static int starWidth;

    // beach tiling
    private static byte beachTileWidth;
    private static byte beachHeight;
    /**
     * x of each top-row (0) and bottom-row (1) beach tile in hundredths of a pixel, plus the image
     * column each tile shows: 0 or 1 on top, 2 or 3 at the bottom.
     */
    private static short[][] beachTileX;
    private static byte[][] beachTileKind;
    private static byte sharkWidth;
    private static byte sharkHeight;
    /**
     * Pixels per tick for sharks. It starts at 4, and startLevel sets it to 3 as soon as a level
     * file yields a record.
     */
    private static short sharkSpeed = 4;
    /**
     * First level entry of each kind not yet spawned. Entries are consumed in order, and the
     * counter is reset to 0 by resetGame.
     */
    private static short sharkNextIndex;
    private static boolean[] sharkActive;
    private static Sprite[] sharkSprites;
    private static int[] sharkTimers;
    private static byte cakeWidth;
    /**
     * Next star entry to spawn.
     */
    private static short nextCollectibleIndex;

    // islands
    private static int[] islandWidths = {0, 0};
    private static int[] islandHeights = {0, 0};
    /**
     * Next island entry for each kind.
     */
    private static short[] islandNextIndex;
    private static boolean[][] islandActive;
    private static Sprite[][] islandSprites;
    /**
     * Vertical pan of the world view, from 0 to maxScrollOffset. updateCamera sets it and render
     * applies it.
     */
    private static int scrollOffset;

    //swirl stuff
    private static int[] swirlFrameWidths = {0, 0};
    /**
     * Pixels a swirl moves vertically at each of its animation steps.
     */
    private static final int[] swirlSpeeds = {2, 2};
    private static short[] swirlNextIndex;
    private static boolean[][] swirlActive;
    private static Sprite[][] swirlSprites;
    /**
     * Per swirl slot: ticks since spawn, steps taken in the current direction, and the current
     * vertical direction.
     */
    private static int[][] swirlTimers;
    private static int[][] swirlFrameCounts;
    private static boolean[][] swirlMovingUp;

    //gum stuff
    private static final byte[] gumWidths = {0, 0};
    private static Sprite[][] gumSprites;
    /**
     * Next gum entry for each kind.
     */
    private static byte[] gumNextIndex;
    private static boolean[][] gumActive;

    //cake stuff
    private static byte cakeNextIndex;
    private static boolean[] cakeActive;
    private static Sprite[] cakeSprites;
    /**
     * The FPS counter is updated in every render, but it is drawn only when showFps is set.
     */
    private static boolean showFps;
    private static String fpsText;
    private static long lastFpsTime;
    private static int frameCount = 0;
    /**
     * Boat height as a percentage of the water band, and the largest possible pan, both computed
     * in updateCamera.
     */
    private static int playerYPercent;
    private static int maxScrollOffset;

    //intro text animation
    private static boolean introActive;
    private static boolean introGrowing;
    private static int introStep;
    private static int introTick;

    //stars
    private static Sprite[] starSprites;
    /**
     * Whether each of the 20 star slots is on screen. collectibleLastHit holds the tick of each
     * slot's last collect-animation step.
     */
    private static boolean[] collectibleActive;

    //timers and helpers
    private static int startDelay;
    private static int[] collectibleLastHit;
    private static Random random;
    /**
     * Static scratch variables shared by the loops in several methods. index is the loop variable
     * of most onUpdate loops, so loseLife and updateCamera, which those loops call, must not
     * change it.
     */
    private static int index;
    private static int scratchX;
    private static int scratchY;
    private static int rowIndex;
    private static int columnIndex;
    private static long now;
    /**
     * Holds a cake's hundredths x while the sprite temporarily carries a pixel x, in both onUpdate
     * and render.
     */
    private static int savedCakeX;

    //graphics
    private static Image beachImage;
    private static Image[] gumImages;
    private static Image[] islandImages;
    private static Image starImage;
    private static Image[] swirlImages;
    private static Image waterImage;
    private static Image cakeImage;
    private static Image sharkImage;

    /**
     * Loads every image from the boat and common archives, builds the sprite pools and sets the
     * fixed geometry, then calls resetGame. Load errors are printed and not rethrown.
     */
    private BoatGameScreen() {

        // Seeded here and reseeded in resetGame. It drives the beach tile choice, the wave points
        // and shark start frames.
        random = new Random(System.currentTimeMillis());

        try {
            waterImage = BitmapFont.loadImage("/boat.ajp", "boat_water");
            cakeImage = BitmapFont.loadImage("/boat.ajp", "boat_cake");
            beachImage = BitmapFont.loadImage("/boat.ajp", "boat_beach");
            sharkImage = BitmapFont.loadImage("/boat.ajp", "boat_shark");
            islandImages = new Image[2];
            islandImages[1] = BitmapFont.loadImage("/boat.ajp", "boat_island2");
            islandImages[0] = BitmapFont.loadImage("/boat.ajp", "boat_island1");
            gumImages = new Image[2];
            gumImages[0] = BitmapFont.loadImage("/boat.ajp", "boat_gumy1");
            gumImages[1] = BitmapFont.loadImage("/boat.ajp", "boat_gumy2");
            swirlImages = new Image[2];
            swirlImages[1] = BitmapFont.loadImage("/boat.ajp", "boat_swirl2");
            swirlImages[0] = BitmapFont.loadImage("/boat.ajp", "boat_swirl1");
            playerImage = BitmapFont.loadImage("/boat.ajp", "boat_player");
            Image islandCrashImage = BitmapFont.loadImage("/boat.ajp", "boat_player_island");
            // Crash sprites have three frames side by side. The update code advances them to frame
            // 2 and holds there.
            playerIslandSprite = new Sprite(islandCrashImage, islandCrashImage.getWidth() / 3, islandCrashImage.getHeight());
            Image sharkCrashImage = BitmapFont.loadImage("/boat.ajp", "boat_player_shark");
            playerSharkSprite = new Sprite(sharkCrashImage, sharkCrashImage.getWidth() / 3, sharkCrashImage.getHeight());
            starImage = BitmapFont.loadImage("/common.ajp", "star");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        screenWidth = width;
        screenHeight = height;
        rightEdgeX = width;


        // Frame widths come from strips: 3 shark frames, 4 swirl frames, 5 player frames and 4
        // beach tiles.
        sharkWidth = (byte) (sharkImage.getWidth() / 3);
        sharkHeight = (byte) sharkImage.getHeight();
        gumWidths[0] = (byte) gumImages[0].getWidth();
        gumWidths[1] = (byte) gumImages[1].getWidth();
        swirlFrameWidths[0] = swirlImages[0].getWidth() / 4;
        swirlFrameWidths[1] = swirlImages[1].getWidth() / 4;
        playerFrameWidth = playerImage.getWidth() / 5;
        playerFrameHeight = playerImage.getHeight();
        playerCollisionWidth = (byte) playerFrameWidth;
        playerCollisionHeight = (byte) (playerFrameHeight - 2);
        waterWidth = waterImage.getWidth();
        waterHeight = waterImage.getHeight();
        beachHeight = (byte) beachImage.getHeight();
        beachTileWidth = (byte) (beachImage.getWidth() / 4);
        // waterTop is the beach height minus 1/64 of it. For example, beachHeight 64 gives 63, so
        // the boat may overlap the beach by one row. Any beach under 64 pixels loses nothing.
        waterTop = beachHeight - (beachHeight >> 6);
        waterBottom = height - waterTop;
        cakeWidth = (byte) cakeImage.getWidth();
        playerSprite = new Sprite(playerImage, playerFrameWidth, playerFrameHeight);
        // The collision box is centred in the frame. With the sizes above it starts at (0, 1) and
        // leaves one pixel row free at the top and bottom.
        playerSprite.defineCollisionRectangle(
                (playerFrameWidth - playerCollisionWidth) / 2,
                (playerFrameHeight - playerCollisionHeight) / 2,
                playerCollisionWidth,
                playerCollisionHeight
        );
        starWidth = starImage.getWidth() / 3;


        // 20 star sprites of 3 frames each: frame 0 waits to be collected, and frames 1 and 2 play
        // after collection.
        starSprites = new Sprite[20];
        collectibleLastHit = new int[20];
        collectibleActive = new boolean[20];
        for (int idx = 0; idx < starSprites.length; idx++) {
            starSprites[idx] = new Sprite(
                    starImage,
                    starImage.getWidth() / 3,
                    starImage.getHeight()
            );
        }
        islandWidths[0] = islandImages[0].getWidth();
        islandWidths[1] = islandImages[1].getWidth();
        islandHeights[0] = islandImages[0].getHeight();
        islandHeights[1] = islandImages[1].getHeight();
        sharkSprites = new Sprite[10];
        // nextFrame walks this 9-entry sequence, so the shark frames go 0,1,2,1,0,1,2,1,0 and then
        // repeat.
        final int[] sharkFrames = new int[]{0, 1, 2, 1, 0, 1, 2, 1, 0};
        for (index = 0; index < sharkSprites.length; index++) {
            sharkSprites[index] = new Sprite(sharkImage, sharkWidth, sharkHeight);
            // The box covers a horizontal band in the middle of the shark. For a height of 32 it
            // starts at row 8+4=12 and is 12 rows tall (rows 12 to 23), so touching the top or
            // bottom of the shark image does not count.
            sharkSprites[index].defineCollisionRectangle(
                    0, (sharkHeight >> 2) + (sharkHeight >> 3), sharkWidth, (sharkHeight >> 2) + (sharkHeight >> 3)
            );
            sharkSprites[index].setFrameSequence(sharkFrames);
        }
        sharkTimers = new int[10];
        // Enough tiles to cover the width plus two spares, so the row stays filled while tiles
        // scroll. For example, width 240 and tile width 32 give 7+2 = 9 tiles.
        final int tileCount = width / beachTileWidth + 2;
        beachTileX = new short[2][tileCount];
        beachTileKind = new byte[2][tileCount];
        index = 0;
        for (; index < beachTileX[0].length; index++) {
            // Tiles start edge to edge from x 0, in hundredths. For example, tile 8 of width 32
            // sits at 8*32*100 = 25600.
            beachTileX[0][(index)] = (short) (100 * (index) * (beachTileWidth));
            beachTileX[1][(index)] = (short) (100 * (index) * (beachTileWidth));
            // Math.abs of a remainder by 2 gives 0 or 1. The bottom row adds 2 to use the other
            // two tiles.
            beachTileKind[0][(index)] = (byte) Math.abs(random.nextInt() % 2);
            beachTileKind[1][(index)] = (byte) (2 + Math.abs(random.nextInt() % 2));
        }
        islandNextIndex = new short[2];
        islandActive = new boolean[2][5];
        islandSprites = new Sprite[2][5];
        for (index = 0; index < 5; index++) {
            islandSprites[0][index] = new Sprite(
                    islandImages[0],
                    islandImages[0].getWidth(),
                    islandImages[0].getHeight()
            );
            // The box starts a quarter of the width and height into the image and runs to its
            // right and bottom edges. For example, a width of 40 gives x 10 to 40, so the top-left
            // margin never collides.
            islandSprites[0][index].defineCollisionRectangle(
                    islandImages[0].getWidth() >> 2,
                    islandImages[0].getHeight() >> 2,
                    islandImages[0].getWidth() - (islandImages[0].getWidth() >> 2),
                    islandImages[0].getHeight() - (islandImages[0].getHeight() >> 2)
            );
            islandSprites[1][index] = new Sprite(
                    islandImages[1],
                    islandImages[1].getWidth(),
                    islandImages[1].getHeight()
            );
            islandSprites[1][index].defineCollisionRectangle(
                    islandImages[1].getWidth() >> 2,
                    islandImages[1].getHeight() >> 2,
                    islandImages[1].getWidth() - (islandImages[1].getWidth() >> 2),
                    islandImages[1].getHeight() - (islandImages[1].getHeight() >> 2)
            );
        }
        swirlNextIndex = new short[2];
        swirlActive = new boolean[2][5];
        swirlSprites = new Sprite[2][5];
        swirlTimers = new int[2][5];
        swirlFrameCounts = new int[2][5];
        swirlMovingUp = new boolean[2][5];
        for (index = 0; index < 5; index++) {
            swirlSprites[0][index] = new Sprite(
                    swirlImages[0],
                    swirlImages[0].getWidth() / 4,
                    swirlImages[0].getHeight()
            );
            swirlSprites[1][index] = new Sprite(
                    swirlImages[1],
                    swirlImages[1].getWidth() / 4,
                    swirlImages[1].getHeight()
            );
        }
        gumNextIndex = new byte[2];
        gumActive = new boolean[2][3];
        gumSprites = new Sprite[2][3];
        // Gum sprites are single-image sprites with no collision box set. onUpdate never tests
        // them against the boat.
        for (index = 0; index < 3; index++) {
            gumActive[0][(index)] = false;
            gumActive[1][(index)] = false;
            gumSprites[0][(index)] = new Sprite(gumImages[0]);
            gumSprites[1][(index)] = new Sprite(gumImages[1]);
        }

        cakeActive = new boolean[2];
        cakeSprites = new Sprite[2];
        for (index = 0; index < 2; index++) {
            cakeActive[(index)] = false;
            cakeSprites[(index)] = new Sprite(cakeImage);
        }
        // Wave points start at (0,0) until the first update randomises them on tick 0.
        wavePoints = new short[2][10];
        waterScroll = 0;
        showFps = false;
        bobUp = true;
        bobCounter = 0;
        fpsText = "";
        // Makes the first startLevel call read its level file.
        loadedLevel = -1;
        steerUp = false;
        steerDown = false;
        steerLeft = false;
        steerRight = false;
        System.gc();

        // Must come last, because resetGame writes into the arrays and sprites built above and
        // calls updateCamera, which reads the boat's geometry.
        resetGame();
    }

    /**
     * Builds the screen on the first call and after releaseResources. Later calls return the same
     * instance with its static state kept.
     */
    public static BoatGameScreen getInstance() {
        if (instance == null) {
            instance = new BoatGameScreen();
        }
        return instance;
    }

    /**
     * Nulls the static images, sprites, pools and level arrays so they can be collected, and
     * clears instance. After this, only getInstance may be used, because every other method would
     * meet null arrays.
     */
    public static void releaseResources() {
        random = null;
        sharkImage = null;
        starImage = null;
        playerSprite = null;
        starSprites = null;
        collectibleLastHit = null;
        collectibleActive = null;
        beachImage = null;
        sharkSprites = null;
        sharkTimers = null;
        beachTileX = null;
        beachTileKind = null;
        gumImages = null;
        cakeImage = null;
        islandImages = null;
        islandNextIndex = null;
        islandActive = null;
        islandSprites = null;
        swirlImages = null;
        swirlNextIndex = null;
        swirlActive = null;
        swirlSprites = null;
        swirlTimers = null;
        swirlFrameCounts = null;
        swirlMovingUp = null;
        gumNextIndex = null;
        gumActive = null;
        gumSprites = null;
        cakeActive = null;
        cakeSprites = null;
        waterImage = null;
        wavePoints = null;
        playerIslandSprite = null;
        playerSharkSprite = null;
        fpsText = null;
        starTimes = null;
        starYs = null;
        sharkTimes = null;
        sharkYs = null;
        islandTimes = null;
        islandYs = null;
        gumTimes = null;
        gumYs = null;
        swirlTimes = null;
        swirlYs = null;
        cakeTimes = null;
        cakeYs = null;
        instance = null;
        System.gc();
    }

    /**
     * Loads the level's spawn records when num differs from loadedLevel, then resets play.
     * currentLevel is stored for the HUD.
     */
    public final void startLevel(int num, int option) {

        currentLevel = num;
        // The old arrays are dropped and System.gc is called before the new Vectors are filled, so
        // two levels' data are never held at once.
        if ((num) != (loadedLevel)) {

            starTimes = null;
            starYs = null;
            sharkTimes = null;
            sharkYs = null;
            islandTimes = null;
            islandYs = null;
            gumTimes = null;
            gumYs = null;
            swirlTimes = null;
            swirlYs = null;
            cakeTimes = null;
            cakeYs = null;
            System.gc();
            final Vector starTimeList = new Vector(50);
            final Vector starYList = new Vector(50);
            final Vector sharkTimeList = new Vector(20);
            final Vector sharkYList = new Vector(20);
            final Vector islandTimeList1 = new Vector(20);
            final Vector islandYList1 = new Vector(20);
            final Vector islandTimeList0 = new Vector(20);
            final Vector islandYList0 = new Vector(20);
            final Vector swirlTimeList1 = new Vector(20);
            final Vector swirlYList1 = new Vector(20);
            final Vector swirlTimeList0 = new Vector(20);
            final Vector swirlYList0 = new Vector(20);
            final Vector tileTimeList = new Vector(50);
            final Vector tileTypeList = new Vector(50);
            final Vector gumTimeList0 = new Vector(20);
            final Vector gumYList0 = new Vector(20);
            final Vector gumTimeList1 = new Vector(20);
            final Vector gumYList1 = new Vector(20);
            final Vector cakeYList = new Vector(10);
            final Vector cakeTimeList = new Vector(10);
            final Vector extraTimeList = new Vector(20);
            final Vector extraYList = new Vector(20);

            // The name is relative to this class, for example boat3.dat for level 3.
            InputStream resourceAsStream = getClass().getResourceAsStream("boat" + num + ".dat");
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            try {
                // each record: type byte, time, y scaled from a 320 pixel high layout
                while (true) {
                    final byte type = dataInputStream.readByte();
                    final short time = dataInputStream.readShort();
                    // y is turned into a whole percentage of a 320-pixel layout first, then scaled
                    // to the screen height. For example, 100 at height 208: 10000/320 = 31, then
                    // 31*208/100 = 64.
                    final short y = (short) (100 * dataInputStream.readShort() / 320 * height / 100);
                    // Sets the shark speed to 3 on every record, so any level with at least one
                    // record moves sharks 3 pixels per tick.
                    sharkSpeed = 3;
                    // Type 8 is sharks, 9 and 10 are the two island kinds, 11 and 12 the two swirl
                    // kinds, 13 stars, 14 cakes, and 15 and 16 the two gum kinds. Unlisted types
                    // are read and skipped.
                    switch ((type)) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            tileTypeList.addElement(new Byte(type));
                            tileTimeList.addElement(new Short(time));
                            continue;
                        }
                        case 8: {
                            sharkTimeList.addElement(new Short(time));
                            sharkYList.addElement(new Short(y));
                            continue;
                        }
                        case 9: {
                            islandTimeList0.addElement(new Short(time));
                            islandYList0.addElement(new Short(y));
                            continue;
                        }
                        case 10: {
                            islandTimeList1.addElement(new Short(time));
                            islandYList1.addElement(new Short(y));
                            continue;
                        }
                        case 11: {
                            swirlTimeList0.addElement(new Short(time));
                            swirlYList0.addElement(new Short(y));
                            continue;
                        }
                        case 12: {
                            swirlTimeList1.addElement(new Short(time));
                            swirlYList1.addElement(new Short(y));
                            continue;
                        }
                        case 13: {
                            starTimeList.addElement(new Short(time));
                            starYList.addElement(new Short(y));
                            continue;
                        }
                        case 14: {
                            cakeTimeList.addElement(new Short(time));
                            cakeYList.addElement(new Short(y));
                            continue;
                        }
                        case 15: {
                            gumTimeList0.addElement(new Short(time));
                            gumYList0.addElement(new Short(y));
                            continue;
                        }
                        case 16: {
                            gumTimeList1.addElement(new Short(time));
                            gumYList1.addElement(new Short(y));
                            continue;
                        }
                        case 17: {
                            extraTimeList.addElement(new Short(time));
                            extraYList.addElement(new Short(y));
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            } catch (Exception ex) {
                // reached the end of the level data
                starTimes = new short[starTimeList.size()];
                starYs = new short[starYList.size()];
                for (index = 0; index < (starTimes).length; index++) {
                    starTimes[(index)] = ((Short) starTimeList.elementAt(index)).shortValue();
                    starYs[(index)] = ((Short) starYList.elementAt(index)).shortValue();
                }
                cakeTimes = new short[cakeTimeList.size()];
                cakeYs = new short[cakeYList.size()];
                for (index = 0; index < (cakeTimes).length; index++) {
                    cakeTimes[(index)] = ((Short) cakeTimeList.elementAt(index)).shortValue();
                    cakeYs[(index)] = ((Short) cakeYList.elementAt(index)).shortValue();
                }
                sharkTimes = new short[sharkTimeList.size()];
                sharkYs = new short[sharkYList.size()];
                for (index = 0; index < (sharkTimes).length; index++) {
                    sharkTimes[(index)] = ((Short) sharkTimeList.elementAt(index)).shortValue();
                    sharkYs[(index)] = ((Short) sharkYList.elementAt(index)).shortValue();
                }
                islandTimes = new short[2][];
                islandTimes[0] = new short[islandTimeList0.size()];
                islandTimes[1] = new short[islandTimeList1.size()];
                islandYs = new short[2][];
                islandYs[0] = new short[islandYList0.size()];
                islandYs[1] = new short[islandYList1.size()];
                for (index = 0; index < (islandTimes[0]).length; index++) {
                    islandTimes[0][(index)] = ((Short) islandTimeList0.elementAt(index)).shortValue();
                    islandYs[0][(index)] = ((Short) islandYList0.elementAt(index)).shortValue();
                }
                for (index = 0; index < (islandTimes[1]).length; index++) {
                    islandTimes[1][(index)] = ((Short) islandTimeList1.elementAt(index)).shortValue();
                    islandYs[1][(index)] = ((Short) islandYList1.elementAt(index)).shortValue();
                }
                gumYs = new short[2][];
                gumYs[0] = new short[gumYList0.size()];
                gumYs[1] = new short[gumYList1.size()];
                gumTimes = new short[2][];
                gumTimes[0] = new short[gumYList0.size()];
                gumTimes[1] = new short[gumYList1.size()];
                for (index = 0; index < (gumYs[0]).length; index++) {
                    gumYs[0][(index)] = ((Short) gumYList0.elementAt(index)).shortValue();
                    gumTimes[0][(index)] = ((Short) gumTimeList0.elementAt(index)).shortValue();
                }
                for (index = 0; index < (gumYs[1]).length; index++) {
                    gumYs[1][(index)] = ((Short) gumYList1.elementAt(index)).shortValue();
                    gumTimes[1][(index)] = ((Short) gumTimeList1.elementAt(index)).shortValue();
                }
                swirlTimes = new short[2][];
                swirlTimes[0] = new short[swirlTimeList0.size()];
                swirlTimes[1] = new short[swirlTimeList1.size()];
                swirlYs = new short[2][];
                swirlYs[0] = new short[swirlYList0.size()];
                swirlYs[1] = new short[swirlYList1.size()];
                for (index = 0; index < (swirlTimes[0]).length; index++) {
                    swirlTimes[0][(index)] = ((Short) swirlTimeList0.elementAt(index)).shortValue();
                    swirlYs[0][(index)] = ((Short) swirlYList0.elementAt(index)).shortValue();
                }
                for (index = 0; index < (swirlTimes[1]).length; index++) {
                    swirlTimes[1][(index)] = ((Short) swirlTimeList1.elementAt(index)).shortValue();
                    swirlYs[1][(index)] = ((Short) swirlYList1.elementAt(index)).shortValue();
                }

                // Close errors are ignored because the data is already copied.
                try {
                    dataInputStream.close();
                    resourceAsStream.close();
                } catch (Exception ex2) {
                }
                System.gc();
            }
        }
        // Runs on both paths, so replaying the same level only resets the runtime state.
        resetGame();
    }

    /**
     * Puts the level back to its first tick without touching the loaded level arrays, the beach
     * tiles or the boost start tick. startLevel and onKey's retry both call it.
     */
    private static void resetGame() {

        // Asks the splash screen to mark itself for redraw.
        SplashScreen.getInstance().markDirty();
        invulnerable = false;
        steerUp = false;
        steerDown = false;
        steerLeft = false;
        steerRight = false;
        verticalVelocity = 0;
        horizontalVelocity = 0;
        random.setSeed(System.currentTimeMillis());
        // The lives and the star target both follow the controller's musicEnabled flag: 5 lives
        // and 50 stars when it is set, otherwise 7 and 40.
        if (((GameController) GameController.instance).musicEnabled) {
            lives = 5;
            startStars = 50;
        } else {
            lives = 7;
            startStars = 40;
        }
        tick = 0;
        levelEnded = false;
        // The boat starts at the left edge, centred in the water band, on sailing frame 0.
        playerSprite.setPosition(0, (waterTop + waterBottom) / 2 - playerFrameHeight / 2);
        playerSprite.setFrame(0);
        verticalInput = 0;
        horizontalInput = 0;
        lastShakeTick = 0;
        hitShake = false;
        // The shark flags are reallocated here, unlike the other pools, which are only cleared.
        sharkActive = new boolean[10];
        for (index = 0; index < 10; index++) sharkActive[(index)] = false;
        sharkNextIndex = 0;
        starsLeft = startStars;
        nextCollectibleIndex = 0;
        for (index = 0; index < 20; index++) collectibleActive[(index)] = false;
        islandNextIndex[0] = 0;
        islandNextIndex[1] = 0;
        for (index = 0; index < 5; index++) {
            islandActive[0][(index)] = false;
            islandActive[1][(index)] = false;
        }
        swirlNextIndex[1] = swirlNextIndex[0] = 0;
        for (index = 0; index < 5; index++) {
            swirlActive[0][(index)] = false;
            swirlActive[1][(index)] = false;
        }
        gumNextIndex[1] = gumNextIndex[0] = 0;
        for (index = 0; index < 3; index++) {
            gumActive[0][(index)] = false;
            gumActive[1][(index)] = false;
        }
        cakeNextIndex = 0;
        for (index = 0; index < 2; index++) {
            cakeActive[(index)] = false;
        }
        // Play starts with a 16-tick delay, then the intro. Steering stays off until the intro
        // finishes.
        introActive = false;
        introStep = 1;
        introGrowing = true;
        introTick = 0;
        steeringEnabled = false;
        startDelay = 16;
        lastBobTick = 0;
        // The boat starts sailing.
        playerState = -1;
        waterScroll = 0;
        lastAnimTick = 0;
        playerFrame = 0;
        driftDirection = 1;
        boosted = false;
        // Sets the camera for the new boat position before the first render.
        updateCamera();
    }

    /**
     * Removes one life, never going below 0, and asks SoundPlayer to vibrate with 500.
     */
    private static void loseLife() {
        lives--;
        if (lives < 0) {
            lives = 0;
        }
        SoundPlayer.vibrate(500);
    }

    /**
     * One game tick. Order: background and animations, the crash states (state 1 returns early),
     * the tick count, an early return once lives are 0, input, boat motion, then spawning, moving
     * and colliding each object kind, the beach, the start delay and intro, invulnerability, the
     * camera, and the level-end checks.
     */
    public final void onUpdate() {

        // Water scrolls 2 pixels per tick unless the boat is crashed on an island or shown in a
        // final pose, and stops once no lives are left.
        if (playerState == -1 || playerState == 0
                || playerState == 2) {
            if ((lives) > 0) {
                waterScroll = waterScroll - 2;
            }
            // Wraps by one tile width so the tiling looks continuous. For example, waterWidth 64
            // turns -66 into -2.
            if ((waterScroll) < -waterWidth) {
                waterScroll = waterScroll + waterWidth;
            }
        }
        // Every fourth tick, each wave point gets a random x within the width and a y from
        // beachHeight up to the screen height.
        if ((tick) % 4 == 0) {
            for (index = 0; index < wavePoints[0].length; index++) {
                wavePoints[0][index] = (short) Math.abs(random.nextInt() % (width));
                wavePoints[1][index] = (short) ((beachHeight) + Math.abs(random.nextInt() % ((height) - (beachHeight))));
            }
        }
        // Every third tick of its own timer, a swirl advances one frame and moves swirlSpeeds
        // pixels. Kind 0 turns after 6 steps (12 pixels) and kind 1 after 11 steps (22 pixels),
        // giving a vertical bob.
        for (index = 0; index < (swirlActive).length; index++) {
            for (int slot = 0; slot < (swirlActive[index]).length; slot++) {
                if ((swirlActive[index][slot])) {
                    swirlTimers[index][slot] = swirlTimers[index][slot] + 1;
                    if ((swirlTimers[index][slot]) % 3 == 0) {
                        swirlSprites[index][slot].nextFrame();
                        swirlFrameCounts[index][slot] = swirlFrameCounts[index][slot] + 1;
                        if ((swirlMovingUp[index][slot])) {
                            swirlSprites[index][slot].setPosition(
                                    swirlSprites[index][slot].getX(),
                                    swirlSprites[index][slot].getY() - (swirlSpeeds[index])
                            );
                        } else {
                            swirlSprites[index][slot].setPosition(
                                    swirlSprites[index][slot].getX(),
                                    swirlSprites[index][slot].getY() + (swirlSpeeds[index])
                            );
                        }
                        if ((index) == 0) {
                            if ((swirlFrameCounts[index][slot]) > 5) {
                                swirlMovingUp[index][slot] = !(swirlMovingUp[index][slot]);
                                swirlFrameCounts[index][slot] = 0;
                            }
                        } else {
                            if ((swirlFrameCounts[index][slot]) > 10) {
                                swirlMovingUp[index][slot] = !(swirlMovingUp[index][slot]);
                                swirlFrameCounts[index][slot] = 0;
                            }
                        }
                    }
                }
            }
        }
        // Sharks advance one step of their frame sequence every 6 of their own ticks. Spawning
        // starts the timers at random offsets so the sharks animate out of step.
        for (index = 0; index < 10; index++) {
            if ((sharkActive[index])) {
                sharkTimers[index] = sharkTimers[index] + 1;
                if ((sharkTimers[index]) % 6 == 0) {
                    sharkSprites[index].nextFrame();
                }
            }
        }

        switch ((playerState)) {
            // Island crash: the crash sprite advances every 5 ticks to frame 2, then after 32 more
            // calls the boat respawns or, with no lives, takes pose 4. That is 42 calls in all.
            case 1:
                stateTimer = stateTimer + 1;
                if (playerIslandSprite.getFrame() != 2) {
                    if ((stateTimer) % 5 == 0) {
                        playerIslandSprite.nextFrame();
                        if (playerIslandSprite.getFrame() == 2) {
                            stateTimer = 1;
                        }
                    }
                }
                // Respawn: back to the left edge, centred, invulnerable from this tick, with
                // drift, boost and coasting cleared.
                if ((stateTimer) % 33 == 0) {
                    if ((lives) > 0) {
                        playerState = -1;
                        playerSprite.setPosition(0, (waterTop + waterBottom) / 2 - playerFrameHeight / 2);
                        invulnerable = true;
                        invulnerableStart = tick;
                        blinkCounter = 0;
                        driftDirection = 1;
                        boosted = false;
                        verticalVelocity = 0;
                        horizontalVelocity = 0;
                    } else {
                        playerState = 4;
                    }
                }
                // Returns before the tick increment, so the whole world freezes during the island
                // crash.
                return;
            case -1:
                break;
            // A side hit by a shark uses the island crash frames, advancing every 6 ticks. After
            // frame 2, respawn follows 15 calls later, 27 calls in all, while the world keeps
            // moving.
            case 2:
                stateTimer = stateTimer + 1;
                if (playerIslandSprite.getFrame() != 2) {
                    if ((stateTimer) % 6 == 0) {
                        playerIslandSprite.nextFrame();
                        if (playerIslandSprite.getFrame() == 2) {
                            stateTimer = 1;
                        }
                    }
                }
                if (playerIslandSprite.getFrame() == 2) {
                    if ((lives) > 0) {
                        if ((stateTimer) % 16 == 0) {
                            playerState = -1;
                            playerSprite.setPosition(0, (waterTop + waterBottom) / 2 - playerFrameHeight / 2);
                            invulnerable = true;
                            invulnerableStart = tick;
                            driftDirection = 1;
                            boosted = false;
                            verticalVelocity = 0;
                            horizontalVelocity = 0;
                        }
                    } else {
                        playerState = 4;
                    }
                }
                break;
            // Shark catch works like state 2 but uses the shark crash sprite and ends in pose 3
            // when no lives are left.
            case 0:
                stateTimer = stateTimer + 1;
                if (playerSharkSprite.getFrame() != 2) {
                    if ((stateTimer) % 6 == 0) {
                        playerSharkSprite.nextFrame();
                        if (playerSharkSprite.getFrame() == 2) {
                            stateTimer = 1;
                        }
                    }
                }
                if (playerSharkSprite.getFrame() == 2) {
                    if ((lives) > 0) {
                        if ((stateTimer) % 16 == 0) {
                            playerState = -1;
                            playerSprite.setPosition(0, (waterTop + waterBottom) / 2 - playerFrameHeight / 2);
                            invulnerable = true;
                            invulnerableStart = tick;
                            blinkCounter = 0;
                            driftDirection = 1;
                            boosted = false;
                            verticalVelocity = 0;
                            horizontalVelocity = 0;
                        }
                    } else {
                        playerState = 3;
                    }
                }
                break;
            default:
                break;
        }
        tick = tick + 1;
        // From the tick after the last life is lost, everything below stops. The loss itself
        // happens further down in this same tick, where levelEnded is then set.
        if ((lives) <= 0) {
            return;
        }
        // The boost ends 166 ticks after the cake was taken.
        if ((tick) > boostStart + 165) {
            boosted = false;
        }
        if ((steerUp)) {
            verticalInput = 3;
        } else if ((steerDown)) {
            verticalInput = 4;
        } else {
            verticalInput = 0;
        }
        if ((steerLeft)) {
            horizontalInput = 1;
        } else if ((steerRight)) {
            horizontalInput = 2;
        } else {
            horizontalInput = 0;
        }
        // Only a sailing boat moves by input, drift or coasting. Crash states hold it in place.
        if ((playerState) == -1) {
            // A swirl's drift moves the boat one pixel per tick.
            switch ((driftDirection)) {
                case 0:
                    playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() - 1);
                    break;
                case 2:
                    playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() + 1);
                    break;
                default:
                    break;
            }
            if ((driftDirection) != 1 && ++driftTicks > 165) {
                driftDirection = 1;
            }
            // Steering moves 3 pixels per tick (5 when boosted) and stores that speed for
            // coasting. At the left edge, the left flag is cleared instead.
            switch ((horizontalInput)) {
                case 1:
                    if (playerSprite.getX() <= 0) {
                        steerLeft = false;
                        break;
                    } else {
                        playerSprite.setPosition(playerSprite.getX() - 3, playerSprite.getY());
                        horizontalVelocity = -3;
                        if ((boosted)) {
                            playerSprite.setPosition(playerSprite.getX() - 2, playerSprite.getY());
                            horizontalVelocity -= 2;
                        }
                        break;
                    }
                // With no horizontal key held, the boat coasts. For example, a speed of -5 moves
                // it 5 pixels per tick, and the speed gets 1 closer to zero every third tick until
                // it reaches 0.
                case 0:
                    if ((horizontalVelocity) < 0) {
                        playerSprite.setPosition(playerSprite.getX() + horizontalVelocity, playerSprite.getY());
                        if ((tick) % 3 == 0) {
                            horizontalVelocity++;
                        }
                        break;
                    } else if ((horizontalVelocity) > 0) {
                        playerSprite.setPosition(playerSprite.getX() + horizontalVelocity, playerSprite.getY());
                        if ((tick) % 3 == 0) {
                            horizontalVelocity--;
                        }
                        break;
                    }
                    break;
                // Moving right never clears steerRight. The clamp below keeps the boat on screen.
                case 2:
                    playerSprite.setPosition(playerSprite.getX() + 3, playerSprite.getY());
                    horizontalVelocity = 3;
                    if ((boosted)) {
                        playerSprite.setPosition(playerSprite.getX() + 2, playerSprite.getY());
                        horizontalVelocity += 2;
                    }
                    break;
            }

            // With no vertical key held, the boat bobs, animates and coasts. Steering up or down
            // sets frame 3 or 4 instead.
            switch ((verticalInput)) {
                case 0:
                    // Runs when more than 3 ticks have passed, so the boat bobs one pixel every
                    // fourth tick. Four steps go one way, then bobCounter resets and the direction
                    // flips.
                    if ((tick) > lastBobTick + 3) {
                        lastBobTick = tick;
                        if ((bobUp)) {
                            bobCounter = bobCounter + 1;
                            playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() - 1);
                            if ((bobCounter) > 3) {
                                bobCounter = 0;
                                bobUp = false;
                            }
                        } else {
                            bobCounter = bobCounter + 1;
                            playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() + 1);
                            if ((bobCounter) > 3) {
                                bobCounter = 0;
                                bobUp = true;
                            }
                        }
                    }
                    // The sail frames cycle every 6 ticks, or every 3 when boosted. Holding left
                    // shows frame 0 still.
                    if ((horizontalInput) != 1) {
                        if ((tick) > lastAnimTick + (boosted ? 2 : 5)) {
                            lastAnimTick = tick;
                            if ((playerFrame) + 1 > 2) {
                                playerFrame = 0;
                            } else {
                                playerFrame++;
                            }
                            playerSprite.setFrame(playerFrame);
                        }
                    } else {
                        playerSprite.setFrame(0);
                    }
                    // When the vertical speed is already 0, control falls through to the break of
                    // case 1.
                    if ((verticalVelocity) < 0) {
                        playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() + verticalVelocity);
                        if ((tick) % 3 == 0) {
                            verticalVelocity++;
                        }
                        break;
                    } else if ((verticalVelocity) > 0) {
                        playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() + verticalVelocity);
                        if ((tick) % 3 == 0) {
                            verticalVelocity--;
                        }
                        break;
                    }
                case 1:
                case 2:
                default:
                    break;
                // Stopping uses waterTop for the top edge and the full frame height for the bottom
                // edge. The clamps below use the collision height.
                case 3:
                    if (playerSprite.getY() <= waterTop) {
                        steerUp = false;
                        break;
                    } else {
                        playerSprite.setFrame(3);
                        playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() - 3);
                        verticalVelocity = -3;
                        if ((boosted)) {
                            playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() - 2);
                            verticalVelocity -= 2;
                        }
                        break;
                    }
                case 4:
                    if (playerSprite.getY() + playerFrameHeight >= waterBottom) {
                        steerDown = false;
                        break;
                    } else {
                        playerSprite.setFrame(4);
                        playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() + 3);
                        verticalVelocity = 3;
                        if ((boosted)) {
                            playerSprite.setPosition(playerSprite.getX(), playerSprite.getY() + 2);
                            verticalVelocity += 2;
                        }
                        break;
                    }
            }

            // The clamps run after all movement of this tick, so coasting and drift can never
            // leave the boat outside the water band.
            if (playerSprite.getX() < 0) {
                playerSprite.setPosition(0, playerSprite.getY());
            }

            // The right edge holds only while steeringEnabled, so after the level ends the boat
            // can leave the screen.
            if (playerSprite.getX() + playerCollisionWidth > (screenWidth) && steeringEnabled) {
                playerSprite.setPosition((screenWidth) - playerCollisionWidth, playerSprite.getY());
            }

            if (playerSprite.getY() < waterTop) {
                playerSprite.setPosition(playerSprite.getX(), waterTop);
            }

            if (playerSprite.getY() + playerCollisionHeight
                    > (waterBottom)) {
                playerSprite.setPosition(
                        playerSprite.getX(),
                        (waterBottom) - playerCollisionHeight
                );
            }
        }

        // After a won level, the boat sails right one pixel per tick until its x reaches
        // rightEdgeX. The right clamp is already off because steeringEnabled is false.
        if ((levelEnded) && (starsLeft) == 0 && (lives) > 0
                && playerSprite.getX() < rightEdgeX) {
            playerSprite.setPosition(playerSprite.getX() + 1, playerSprite.getY());
        }

        // islands, swirls and cakes keep their x in hundredths of a pixel
        for (index = 0; index < (islandTimes).length; index++) {
            for (int entry = (islandNextIndex[index]);
                 entry < (islandTimes[index]).length && (tick) > (islandTimes[index][entry]);
                 entry++) {
                islandNextIndex[index] = (short) (entry + 1);
                columnIndex = -1;
                // Scans for the first inactive slot. columnIndex ends at the pool length when
                // every slot is busy.
                while (++columnIndex < (islandSprites[index]).length && (islandActive[index][columnIndex]))
                    ;
                if ((columnIndex) < (islandSprites[index]).length) {
                    islandActive[index][columnIndex] = true;
                    // x is stored as rightEdgeX*100. y comes from the level data in pixels.
                    islandSprites[index][columnIndex].setPosition((100 * rightEdgeX), islandYs[index][entry]);
                }
            }
        }
        for (index = 0; index < (islandActive).length; index++) {
            for (int slot = 0; slot < (islandActive[index]).length; slot++) {
                if ((islandActive[index][slot])) {
                    // Islands move 200 hundredths (2 pixels) per tick.
                    islandSprites[index][slot].setPosition(
                            islandSprites[index][slot].getX() - 200,
                            islandSprites[index][slot].getY()
                    );
                    // The sprite holds pixels only during the collision test. The hundredths x is
                    // put back right after.
                    final int savedX = islandSprites[index][slot].getX();
                    islandSprites[index][slot].setPosition(
                            islandSprites[index][slot].getX() / 100,
                            islandSprites[index][slot].getY()
                    );
                    // Costs a sailing player a life and starts the island crash, which pauses the
                    // world from the next tick.
                    if (!invulnerable && (playerState) == -1
                            && islandSprites[index][slot].collidesWith(playerSprite, false)) {
                        playerState = 1;
                        stateTimer = 0;
                        playerIslandSprite.setFrame(0);
                        loseLife();
                    }
                    islandSprites[index][slot].setPosition(
                            (savedX),
                            islandSprites[index][slot].getY()
                    );
                    // An island is freed once its right edge, in hundredths, is left of 0.
                    if (islandSprites[index][slot].getX()
                            + 100 * (islandWidths[index]) < 0) {
                        islandActive[index][slot] = false;
                    }
                }
            }
        }

        // Gum uses pixel x and moves 2 pixels per tick. It never touches the boat.
        for (index = 0; index < (gumTimes).length; index++) {
            for (int entry = (gumNextIndex[index]);
                 entry < (gumTimes[index]).length && (tick) > (gumTimes[index][entry]);
                 entry++) {
                gumNextIndex[index] = (byte) (entry + 1);
                columnIndex = -1;
                while (++columnIndex < (gumSprites[index]).length && (gumActive[index][columnIndex]))
                    ;
                if ((columnIndex) < (gumSprites[index]).length) {
                    gumActive[index][columnIndex] = true;
                    gumSprites[index][columnIndex].setPosition(rightEdgeX, gumYs[index][entry]);
                }
            }
        }
        for (index = 0; index < (gumActive).length; index++) {
            for (int slot = 0; slot < (gumActive[index]).length; slot++) {
                if ((gumActive[index][slot])) {
                    gumSprites[index][slot].setPosition(
                            gumSprites[index][slot].getX() - 2,
                            gumSprites[index][slot].getY()
                    );
                }
                // This test also runs on inactive slots, where it only clears a flag that is
                // already false.
                if (gumSprites[index][slot].getX() + (gumWidths[index]) < 0) {
                    gumActive[index][slot] = false;
                }
            }
        }

        // Swirls spawn like islands and reset their animation counters. The vertical direction is
        // kept from the slot's last use.
        for (index = 0; index < (swirlTimes).length; index++) {
            for (int entry = (swirlNextIndex[index]);
                 entry < (swirlTimes[index]).length && (tick) > (swirlTimes[index][entry]);
                 entry++) {
                swirlNextIndex[index] = (short) (entry + 1);
                columnIndex = -1;
                while (++columnIndex < (swirlSprites[index]).length && (swirlActive[index][columnIndex]))
                    ;
                if ((columnIndex) < (swirlSprites[index]).length) {
                    swirlActive[index][columnIndex] = true;
                    swirlSprites[index][columnIndex].setPosition((100 * rightEdgeX), swirlYs[index][entry]);
                    swirlTimers[index][columnIndex] = 0;
                    swirlFrameCounts[index][columnIndex] = 0;
                }
            }
        }

        for (index = 0; index < (swirlActive).length; index++) {
            for (int slot = 0; slot < (swirlActive[index]).length; slot++) {
                if ((swirlActive[index][slot])) {
                    swirlSprites[index][slot].setPosition(
                            swirlSprites[index][slot].getX() - 200,
                            swirlSprites[index][slot].getY()
                    );
                    final int savedX = swirlSprites[index][slot].getX();
                    swirlSprites[index][slot].setPosition(
                            swirlSprites[index][slot].getX() / 100,
                            swirlSprites[index][slot].getY()
                    );
                    // Any swirl contact, in any state except invulnerable, pushes the boat 2
                    // pixels right per tick. It starts a drift only when none is running.
                    if (!invulnerable && swirlSprites[index][slot].collidesWith(playerSprite, false)) {
                        if ((driftDirection) == 1) {
                            // The drift pulls toward the swirl's vertical centre. For example, a
                            // swirl centred at y 120 and a boat centred at y 100 gives 2 (down).
                            if (swirlSprites[index][slot].getY() + (swirlSprites[index][slot].getHeight() / 2) > playerSprite.getY() + (playerFrameHeight / 2)) {
                                driftDirection = 2;

                            } else {
                                driftDirection = 0;

                            }
                            driftTicks = 0;
                        }
                        playerSprite.setPosition(playerSprite.getX() + 2, playerSprite.getY());
                    }
                    swirlSprites[index][slot].setPosition((savedX), swirlSprites[index][slot].getY());
                    if (swirlSprites[index][slot].getX()
                            + 100 * (swirlFrameWidths[index]) < 0) {
                        swirlActive[index][slot] = false;
                    }
                }
            }
        }

        // Sharks spawn at rightEdgeX in pixels, on a random step 0 to 2 of their frame sequence.
        for (index = (sharkNextIndex); index < (sharkTimes).length && (tick) > (sharkTimes[index]);
             index++) {
            sharkNextIndex = (short) (index + 1);
            rowIndex = -1;
            while (++rowIndex < 10 && (sharkActive[(rowIndex)]))
                ;
            if ((rowIndex) < 10) {
                sharkActive[rowIndex] = true;
                sharkTimers[rowIndex] = Math.abs(random.nextInt() % 5);
                sharkSprites[rowIndex].setFrame(Math.abs(random.nextInt() % 3));
                sharkSprites[rowIndex].setPosition((rightEdgeX), sharkYs[index]);
            }
        }

        for (index = 0; index < (sharkSprites).length; index++) {
            if ((sharkActive[index])) {
                // Sharks move sharkSpeed pixels per tick and keep moving after hitting the boat.
                sharkSprites[index].setPosition(
                        sharkSprites[index].getX() - (sharkSpeed),
                        sharkSprites[index].getY()
                );
                // A hit sets a crash state, which stops further hits from the same or another
                // shark until the respawn.
                if (!invulnerable && (playerState) == -1
                        && playerSprite.collidesWith(sharkSprites[index], false)) {
                    loseLife();
                    hitShake = true;
                    // A catch needs the boat's y strictly between shark y minus 10 and shark y
                    // plus 6. For example, with shark y 100, boat y 91 to 105 is a catch, and any
                    // other y shows the side-hit crash.
                    if (playerSprite.getY() + 4 < sharkSprites[index].getY() + 10 && playerSprite.getY() + 30 > sharkSprites[index].getY() + 20) {
                        playerState = 0;
                        playerSharkSprite.setFrame(0);
                        stateTimer = 0;
                        // Centres the catching shark vertically on the boat's frame.
                        sharkSprites[index].setPosition(sharkSprites[index].getX(), playerSprite.getY() + (playerFrameHeight - sharkSprites[index].getHeight()) / 2);
                    } else {
                        playerState = 2;
                        playerIslandSprite.setFrame(0);
                        stateTimer = 0;
                    }
                }

                // Freed once fully left of the screen.
                if (sharkSprites[index].getX() + (sharkWidth) < 0) {
                    sharkActive[index] = false;
                }
            }
        }


        // Stars spawn at rightEdgeX in pixels on frame 0.
        index = nextCollectibleIndex;
        for (; index < (starTimes).length && (tick) > (starTimes[index]); index++) {
            nextCollectibleIndex = (short) (index + 1);
            rowIndex = -1;
            while (++rowIndex < 20 && (collectibleActive[(rowIndex)]))
                ;
            if ((rowIndex) < 20) {
                collectibleActive[(rowIndex)] = true;
                starSprites[rowIndex].setFrame(0);
                starSprites[rowIndex].setPosition((rightEdgeX), starYs[index]);
            }
        }
        for (index = 0; index < 20; index++) {
            if ((collectibleActive[(index)])) {
                starSprites[index].setPosition(starSprites[index].getX() - 2, starSprites[index].getY());
                // A star counts once, while on frame 0. Collection checks neither playerState nor
                // invulnerability. starsLeft stops at 0.
                if ((starSprites[index].getFrame()) == 0 && starSprites[index].collidesWith(playerSprite, false)) {
                    starSprites[index].setFrame(1);
                    starsLeft--;
                    if ((starsLeft) < 0) {
                        starsLeft = 0;
                    }
                    collectibleLastHit[index] = tick;
                }
                // After collection, the star steps a frame every 4 ticks. When nextFrame wraps
                // back to 0, the slot is freed.
                if ((starSprites[index].getFrame()) > 0 && (tick) > (collectibleLastHit[index]) + 3) {
                    collectibleLastHit[index] = tick;
                    starSprites[index].nextFrame();
                    if ((starSprites[index].getFrame()) == 0) {
                        collectibleActive[(index)] = false;
                    }
                }
                if (starSprites[index].getX() + (starWidth) < 0) {
                    collectibleActive[(index)] = false;
                }
            }
        }


        // Cakes spawn at rightEdgeX*100, in hundredths.
        index = cakeNextIndex;

        for (; index < (cakeTimes).length && (tick) > (cakeTimes[index]); index++) {
            cakeNextIndex = (byte) (index + 1);
            rowIndex = -1;
            while (++rowIndex < 2 && (cakeActive[(rowIndex)]))
                ;
            if ((rowIndex) < 2) {
                cakeActive[(rowIndex)] = true;
                cakeSprites[rowIndex].setFrame(0);
                cakeSprites[rowIndex].setPosition(
                        (rightEdgeX * 100),
                        cakeYs[index]
                );
            }
        }
        for (index = 0; index < 2; index++) {
            if ((cakeActive[index])) {
                // 170 hundredths, so cakes drift at 1.7 pixels per tick.
                cakeSprites[index].setPosition(
                        cakeSprites[index].getX()
                                - 170,
                        cakeSprites[index].getY()
                );
                savedCakeX =
                        cakeSprites[index].getX();
                cakeSprites[index].setPosition(
                        cakeSprites[index].getX()
                                / 100,
                        cakeSprites[index].getY()
                );
                // Any contact takes the cake and restarts the boost timer, whatever the boat's
                // state.
                if (cakeSprites[index].collidesWith(playerSprite, false)) {
                    cakeActive[(index)] = false;
                    boosted = true;
                    boostStart =
                            tick;
                }
                if (cakeSprites[index].getX()
                        + (cakeWidth)
                        < 0) {
                    cakeActive[index] = false;
                }
                cakeSprites[index].setPosition(
                        savedCakeX,
                        cakeSprites[index].getY()
                );
            }
        }


        // Both beach rows move 2 pixels per tick in hundredths.
        for (index = 0; index < (beachTileX[0]).length; index++) {
            beachTileX[0][(index)] = (short) ((beachTileX[0][index]) - 200);
            beachTileX[1][(index)] = (short) ((beachTileX[1][index]) - 200);
        }

        // When the first tile is fully off screen, the row shifts down one slot. The last slot,
        // still holding the old last x, moves one tile width right with a new random tile. For
        // example, tile width 32: a first tile at -3202 is dropped. One tile per tick is enough at
        // this speed.
        if (beachTileX[0][0] + 100 * (beachTileWidth) < 0) {
            for (index = 0; index < (beachTileX[0]).length - 1; index++) {
                beachTileX[0][(index)] = beachTileX[0][index + 1];
                beachTileKind[0][(index)] = beachTileKind[0][index + 1];
            }
            beachTileX[0][(beachTileX[0]).length - 1] = (short) (beachTileX[0][(beachTileX[0]).length - 1] + 100 * (beachTileWidth));
            beachTileKind[0][(beachTileKind[0]).length - 1] = (byte) Math.abs(random.nextInt() % 2);
        }

        if (beachTileX[1][0] + 100 * (beachTileWidth) < 0) {
            for (index = 0; index < (beachTileX[1]).length - 1; index++) {
                beachTileX[1][(index)] = beachTileX[1][index + 1];
                beachTileKind[1][(index)] = beachTileKind[1][index + 1];
            }
            beachTileX[1][(beachTileX[1]).length - 1] = (short) (beachTileX[1][(beachTileX[1]).length - 1] + 100 * (beachTileWidth));
            beachTileKind[1][(beachTileKind[1]).length - 1] = (byte) (2 + Math.abs(random.nextInt() % 2));
        }

        // Before the intro, startDelay counts down and the rest of the tick is skipped. After it
        // reaches 0, this branch always runs.
        if ((introActive) || (startDelay) <= 0) {

            // The intro steps every 3 ticks: 1 to 2 to 3, holds 33 extra ticks, jumps back to 2,
            // then goes 1 and 0, which turns steering on. That is about 45 ticks from the first
            // step.
            if ((introActive) && (tick) > introTick + 2) {
                introTick = tick;
                if ((introGrowing)) {
                    introStep = introStep + 1;
                    if ((introStep) == 3) {
                        introTick = introTick + 33;
                    } else if ((introStep) > 3) {
                        introGrowing = false;
                        introStep = 2;
                    }
                } else {
                    introStep = introStep - 1;
                    if ((introStep) <= 0) {
                        introActive = false;
                        steeringEnabled = true;
                    }
                }
            }
        } else {
            startDelay = (startDelay) - 1;
            if ((startDelay) == 0) {
                introActive = true;
            }
            return;
        }
        // From the 50th tick after respawn, invulnerability ends only on a tick when the boat
        // overlaps no active island, swirl or shark, so a respawn can never start inside an
        // obstacle.
        if ((invulnerable)) {
            if ((tick) > invulnerableStart + 49) {
                collided = false;
                for (index = 0; index < (islandActive).length; index++) {
                    for (int slot = 0; slot < (islandActive[index]).length; slot++) {
                        // x is kept in hundredths, so the test runs on pixels.
                        final int savedX = islandSprites[index][slot].getX();
                        islandSprites[index][slot].setPosition(savedX / 100, islandSprites[index][slot].getY());
                        if ((islandActive[index][slot])
                                && islandSprites[index][slot].collidesWith(playerSprite, false)) {
                            collided = true;
                        }
                        islandSprites[index][slot].setPosition(savedX, islandSprites[index][slot].getY());
                        if ((collided)) {
                            break;
                        }
                    }
                    if ((collided)) {
                        break;
                    }
                }
                if (!(collided)) {
                    for (index = 0; index < (swirlActive).length; index++) {
                        for (int slot = 0; slot < (swirlActive[index]).length; slot++) {
                            // x is kept in hundredths, so the test runs on pixels.
                            final int savedX = swirlSprites[index][slot].getX();
                            swirlSprites[index][slot].setPosition(savedX / 100, swirlSprites[index][slot].getY());
                            if ((swirlActive[index][slot])
                                    && swirlSprites[index][slot].collidesWith(playerSprite, false)) {
                                collided = true;
                            }
                            swirlSprites[index][slot].setPosition(savedX, swirlSprites[index][slot].getY());
                            if ((collided)) {
                                break;
                            }
                        }
                        if ((collided)) {
                            break;
                        }
                    }
                }
                // Shark x is already in pixels, so no conversion is needed here.
                if (!(collided)) {
                    for (index = 0; index < 10; index++) {
                        if ((sharkActive[index]) && sharkSprites[index].collidesWith(playerSprite, false)) {
                            collided = true;
                            break;
                        }
                    }
                }
                if (!(collided)) {
                    invulnerable = false;
                }
            }
        }
        // Runs every tick after the start delay, so the camera follows the boat and any shake.
        updateCamera();
        // The level ends at tick 1800 whether or not stars remain; onKey and render treat it as
        // won only when starsLeft is 0.
        if ((lives) > 0 && (tick) >= 1800) {
            levelEnded = true;
            steeringEnabled = false;
            driftDirection = 1;
        }
        // Also reached when lives are lost in a crash state, because the early return above only
        // takes effect from the next tick.
        if ((lives) == 0) {
            steeringEnabled = false;
            levelEnded = true;
        }
    }

    /**
     * Sets the vertical view offset in proportion to the player's y inside the water band, from 0
     * up to the HUD image height (maxScrollOffset). E.g. waterTop 32, waterBottom 208, frame 24, y
     * 120 -> 78%, and with a HUD height of 40 the offset is 31.
     */
    private static void updateCamera() {
        // The expression reduces to the HUD image height, so the view can pan by exactly that many
        // pixels.
        maxScrollOffset = screenHeight - (screenHeight
                - SplashScreen.guiImage.getHeight());
        // Uses the raw y, not y minus waterTop, and caps at 100 but not at 0.
        playerYPercent = 100 * playerSprite.getY()
                / (waterBottom - waterTop - playerFrameHeight);
        if (playerYPercent > 100) {
            playerYPercent = 100;
        }
        scrollOffset = playerYPercent * maxScrollOffset / 100;
        // The shake is added to a freshly computed offset only on the ticks it steps. For example,
        // on steps 0, 2 and 4 it subtracts 3 and on steps 1 and 3 it adds 2, two ticks apart. The
        // value is clamped to the pan range, and the shake stops after five steps.
        if ((hitShake) && (tick) > lastShakeTick + 1) {
            lastShakeTick = tick;
            if (hitShakeStep % 2 == 0) {
                scrollOffset -= 3;
            } else {
                scrollOffset += 2;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if ((scrollOffset) > maxScrollOffset) {
                scrollOffset = maxScrollOffset;
            }
            hitShakeStep = (byte) (hitShakeStep + 1);
            if ((hitShakeStep) > 4) {
                hitShake = false;
                hitShakeStep = 0;
            }
        }
    }

    public final void onEnter() {
    }

    /**
     * Soft key code -2000 turns on the canvas overlay. Other soft keys do nothing here.
     */
    public final void onSoftKey(int key, boolean pressed) {

        if (key == -2000) {
            canvas.setOverlayActive(true);
        }
    }

    /**
     * Presses set steering flags and releases clear them. onUpdate reads the flags, so a tap
     * shorter than a tick can be missed.
     */
    public final void onKey(int key, boolean pressed) {
        if (pressed) {
            // The star key turns on the canvas overlay before any other handling.
            if ((key) == Canvas.KEY_STAR) {
                canvas.setOverlayActive(true);
                return;
            }
            int action;
            try {
                // getGameAction may throw for key codes the device does not map. The catch then
                // sets action to -1, and only steering is attempted.
                action = canvas.getGameAction(key);
                if ((action) == Canvas.FIRE || (key) == Canvas.KEY_NUM5) {
                    // FIRE or 5 does nothing during play. After the level ends, a win (no stars
                    // left, lives above 0) goes on, and anything else restarts the level with
                    // resetGame.
                    if ((levelEnded)) {
                        if ((starsLeft) == 0 && (lives) != 0) {
                            // In campaign mode a win raises unlockedLevel and sends command 16.
                            // Otherwise it sends command 6.
                            if (((GameController) GameController.instance).campaignMode) {
                                ((GameController) GameController.instance).unlockedLevel++;
                                GameController.instance
                                        .handleCommand(16);
                            } else {
                                GameController.instance
                                        .handleCommand(6);
                            }
                        } else {
                            resetGame();
                        }
                    }
                    return;
                }
            } catch (Exception ignored) {
                action = -1;
            }
            // Direction presses are ignored until the intro ends and after the level ends.
            if (!(steeringEnabled)) {
                return;
            }
            switch ((key)) {
                case Canvas.KEY_NUM5:
                    break;
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                default:
                    switch ((action)) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            steerUp = true;
                            break;
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            steerLeft = true;
                            break;
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6:
                            steerRight = true;
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            steerDown = true;
                            break;
                    }
                    break;
                // Keys 1, 3, 7 and 9 steer diagonally by setting two flags. Their release clears
                // both and returns early.
                case Canvas.KEY_NUM1:
                    steerLeft = true;
                    steerUp = true;
                    break;
                case Canvas.KEY_NUM3:
                    steerRight = true;
                    steerUp = true;
                    break;
                case Canvas.KEY_NUM7:
                    steerLeft = true;
                    steerDown = true;
                    break;
                case Canvas.KEY_NUM9:
                    steerRight = true;
                    steerDown = true;
                    break;
            }
        } else {
            // Releases are handled even while steering is off, so flags set earlier can always be
            // cleared.
            switch ((key)) {
                case Canvas.KEY_NUM1:
                    steerLeft = false;
                    steerUp = false;
                    return;
                case Canvas.KEY_NUM3:
                    steerRight = false;
                    steerUp = false;
                    return;
                case Canvas.KEY_NUM7:
                    steerLeft = false;
                    steerDown = false;
                    return;
                case Canvas.KEY_NUM9:
                    steerRight = false;
                    steerDown = false;
                    return;
                default:
                    break;
            }
            int action;
            try {
                action = canvas.getGameAction(key);
            } catch (Exception ex) {
                action = -1;
            }
            switch ((action)) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    steerUp = false;
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    steerLeft = false;
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    steerRight = false;
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    steerDown = false;
                    break;
            }
        }
    }

    /**
     * Draws the sea, beach and objects in world coordinates shifted by the camera, then the HUD in
     * screen coordinates.
     */
    public final void render(Graphics graphics) {
        // Only the area under the HUD is drawn, and world y lands at y plus the HUD height minus
        // scrollOffset. For example, with a HUD 40 pixels tall, offset 0 shows the world top under
        // the HUD, and offset 40 shows rows 40 and down at the same place.
        graphics.setClip(0, SplashScreen.guiImage.getHeight(), width, height - SplashScreen.guiImage.getHeight());
        graphics.translate(0, -(scrollOffset) + SplashScreen.guiImage.getHeight());

        // Water tiles fill the band between the beaches, starting at waterScroll. The do-while
        // loops draw at least one column and row.
        scratchX = waterScroll;
        do {
            scratchY = beachHeight;
            do {
                graphics.drawImage(waterImage, scratchX, scratchY, Graphics.TOP | Graphics.LEFT);
                scratchY += waterHeight;
            } while (scratchY < height - beachHeight);
            scratchX += waterWidth;
        } while (scratchX < width);

        graphics.setColor(16777215);

        // Each wave point is a line from a point to itself, one pixel.
        for (scratchX = 0; (scratchX) < 10; scratchX++) {
            graphics.drawLine(wavePoints[0][scratchX],
                    wavePoints[1][scratchX],
                    wavePoints[0][scratchX], wavePoints[1][scratchX]);
        }

        // Beach tiles are cut from their image column and drawn at x/100: the top row at y 0, the
        // bottom row at the screen height minus the beach height.
        for (scratchX = 0; (scratchX) < (beachTileKind[0]).length; scratchX++) {
            graphics.drawRegion(beachImage, beachTileKind[0][scratchX] * (beachTileWidth), 0,
                    beachTileWidth, beachHeight, Sprite.TRANS_NONE, beachTileX[0][scratchX] / 100, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(beachImage, beachTileKind[1][scratchX] * (beachTileWidth), 0,
                    beachTileWidth, beachHeight, Sprite.TRANS_NONE, beachTileX[1][scratchX] / 100,
                    (screenHeight) - (beachHeight), Graphics.TOP | Graphics.LEFT);
        }

        // Draw order sets layering: gum kind 0 under the islands, gum kind 1 over them, then
        // swirls, sharks, stars, cakes and the boat on top.
        for (rowIndex = 0; (rowIndex) < 3; rowIndex++) {
            if ((gumActive[0][rowIndex])) {
                gumSprites[0][rowIndex].paint(graphics);
            }
        }

        for (scratchY = 0; (scratchY) < 5; scratchY++) {
            if ((islandActive[0][scratchY])) {
                // Islands are drawn straight from their image at x/100 instead of moving the
                // sprite.
                graphics.drawRegion(islandImages[0], islandSprites[0][scratchY].getFrame()
                        * (islandWidths[0]), 0, islandWidths[0], islandHeights[0], Sprite.TRANS_NONE,
                        islandSprites[0][scratchY].getX() / 100,
                        islandSprites[0][scratchY].getY(), Graphics.TOP | Graphics.LEFT);
            }
            if ((islandActive[1][scratchY])) {
                graphics.drawRegion(islandImages[1], islandSprites[1][scratchY].getFrame()
                        * (islandWidths[1]), 0, islandWidths[1], islandHeights[1], Sprite.TRANS_NONE,
                        islandSprites[1][scratchY].getX() / 100,
                        islandSprites[1][scratchY].getY(), Graphics.TOP | Graphics.LEFT);
            }
        }

        for (rowIndex = 0; (rowIndex) < 3; rowIndex++) {
            if ((gumActive[1][rowIndex])) {
                gumSprites[1][rowIndex].paint(graphics);
            }
        }

        for (scratchX = 0; (scratchX) < (swirlSprites).length; scratchX++) {
            for (scratchY = 0; (scratchY) < 5; scratchY++) {
                if ((swirlActive[scratchX][scratchY])) {
                    // Swirl sprites get a pixel x only for the paint, so the hundredths value is
                    // restored for the next update.
                    final int savedX =
                            swirlSprites[scratchX][scratchY].getX();
                    swirlSprites[scratchX][scratchY].setPosition(
                            swirlSprites[scratchX][scratchY].getX()
                                    / 100,
                            swirlSprites[scratchX][scratchY].getY()
                    );
                    swirlSprites[scratchX][scratchY].paint(graphics);
                    swirlSprites[scratchX][scratchY].setPosition(
                            (savedX),
                            swirlSprites[scratchX][scratchY].getY()
                    );
                }
            }
        }

        for (scratchX = 0; (scratchX) < 10; scratchX++) {
            if ((sharkActive[scratchX])) {
                sharkSprites[scratchX].paint(graphics);
            }
        }

        for (scratchX = 0; (scratchX) < 20; scratchX++) {
            if ((collectibleActive[scratchX])) {
                starSprites[scratchX].paint(graphics);
            }
        }

        for (scratchX = 0; (scratchX) < 2; scratchX++) {
            if ((cakeActive[scratchX])) {
                // Cakes use the same temporary pixel x as swirls.
                savedCakeX = cakeSprites[scratchX].getX();
                cakeSprites[scratchX].setPosition(
                        cakeSprites[scratchX].getX() / 100,
                        cakeSprites[scratchX].getY()
                );
                cakeSprites[scratchX].paint(graphics);
                cakeSprites[scratchX].setPosition(
                        (savedCakeX),
                        cakeSprites[scratchX].getY()
                );
            }
        }
        // While invulnerable, the sailing boat blinks.
        if ((playerState) == -1) {
            if ((invulnerable)) {

                blinkCounter = (byte) (blinkCounter + 1);
                if ((blinkCounter) > 10) {
                    blinkCounter = 0;
                }


                if ((blinkCounter) < 5) {
                    playerSprite.paint(graphics);
                }
            } else {
                playerSprite.paint(graphics);
            }
        } else {
            // Crash and final states draw the matching crash sprite at the boat's position instead
            // of the boat.
            switch ((playerState)) {
                case 0:
                    playerSharkSprite.setPosition(
                            playerSprite.getX(),
                            playerSprite.getY() - (playerFrameHeight - playerFrameHeight)
                    );
                    playerSharkSprite.paint(graphics);
                    break;
                case 1:
                case 2:
                    playerIslandSprite.setPosition(
                            playerSprite.getX(),
                            playerSprite.getY() - (playerFrameHeight - playerFrameHeight)
                    );
                    playerIslandSprite.paint(graphics);
                    break;
                case 3:
                    playerSharkSprite.setPosition(
                            playerSprite.getX(),
                            playerSprite.getY() - (playerFrameHeight - playerFrameHeight)
                    );
                    // The final poses are forced to frame 2 on every draw.
                    playerSharkSprite.setFrame(2);
                    playerSharkSprite.paint(graphics);
                    break;
                case 4:
                    playerIslandSprite.setPosition(
                            playerSprite.getX(),
                            playerSprite.getY() - (playerFrameHeight - playerFrameHeight)
                    );
                    playerIslandSprite.setFrame(2);
                    playerIslandSprite.paint(graphics);
                    break;
            }
        }
        if ((introActive)) {
            GameController.smallFont.drawString(
                    graphics,
                    ((GameController) GameController.instance).readyText,
                    (width) >> 1,
                    (height) >> 1,
                    Graphics.HCENTER | Graphics.VCENTER
            );
        }
        // The result box shows "lost" when no lives remain, "not enough" when stars remain, and
        // "won" otherwise, with the button prompt below.
        if ((levelEnded)) {
            SplashScreen.getInstance().drawTextBox(graphics);
            if ((lives) == 0) {
                GameController.altFont.drawString(
                        graphics,
                        ((GameController) GameController.instance).lostText,
                        (width) >> 1,
                        ((height) >> 1) - GameController.altFont.getCharHeight(),
                        Graphics.HCENTER | Graphics.VCENTER
                );
            } else if ((starsLeft) != 0) {
                GameController.altFont.drawString(
                        graphics,
                        ((GameController) GameController.instance).notEnoughText,
                        (width) >> 1,
                        ((height) >> 1) - GameController.altFont.getCharHeight(),
                        Graphics.HCENTER | Graphics.VCENTER
                );
            } else {
                GameController.altFont.drawString(
                        graphics,
                        ((GameController) GameController.instance).wonText,
                        (width) >> 1,
                        ((height) >> 1) - GameController.altFont.getCharHeight(),
                        Graphics.HCENTER | Graphics.VCENTER
                );
            }
            GameController.smallFont.drawString(
                    graphics,
                    ((GameController) GameController.instance).buttonText,
                    (width) >> 1,
                    ((height) >> 1) + GameController.smallFont.getCharHeight(),
                    Graphics.HCENTER | Graphics.BOTTOM
            );
        }
        // Undoes the translation and restores a full-screen clip, so the HUD is drawn in screen
        // coordinates.
        graphics.translate(0, (scrollOffset) - SplashScreen.guiImage.getHeight());
        graphics.setClip(0, 0, (width), height);
        SplashScreen.getInstance().drawHud(graphics, starsLeft, currentLevel, lives);
        SplashScreen.drawWave(graphics);

        // Counts renders and, once more than a second has passed, stores the count as the FPS text
        // and starts again.
        frameCount++;
        now = System.currentTimeMillis();
        if ((now) > lastFpsTime + 1000L) {
            lastFpsTime = now;
            fpsText = String.valueOf(frameCount);
            frameCount = 0;
        }
        if ((showFps)) {
            GameController.smallFont.drawString(
                    graphics,
                    fpsText,
                    0,
                    SplashScreen.guiImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT
            );
        }
    }
}
