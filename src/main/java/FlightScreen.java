/*
 * Runs one side-scrolling flight level on a MIDP canvas. The player steers a plane while storm
 * clouds, birds and balloons cost lives and stars must be collected, and all of these spawn at the
 * right edge on tick schedules read from a level data file. Every field is static and shared
 * through one lazily built instance: the constructor loads images and fixed object pools,
 * loadLevel fills the spawn schedules and resets play, and releaseResources drops it all so the
 * next instance() rebuilds it. onKey only sets pressed flags, which onUpdate turns into movement
 * each tick before it spawns, moves and collides every pool, scrolls scenery, runs the intro and
 * shake, and decides the end. render draws the world shifted by cameraY, then the overlays and the
 * HUD, and loadLevel has to run before the first onUpdate because the spawn arrays stay null until
 * it reads a level.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FlightScreen extends GameScreen {

	/**
	 * Lives left. resetLevel sets 5 or 7, loseLife floors it at 0, and reaching 0 makes onUpdate
	 * start the fall and end the level.
	 */
	private static byte lives;
	/**
	 * Level number from the last loadLevel call, passed to the HUD; the only instance field,
	 * everything else is static.
	 */
	private int level = 0;
	/**
	 * Base tick count the timings scale from: with 33, introDelay is 2, cloudFrameDelay 11, and
	 * starFrameDelay, birdFrameDelay and blinkInterval 3.
	 */
	private static byte unit = 11*3;
	/**
	 * Glide left after a steering key is released. A held key sets it to -4 or 4, and each later
	 * tick without input moves the plane by it and steps it toward 0, so a release adds 4+3+2+1 =
	 * 10 px of drift.
	 */
	private static int horizontalSpeed, verticalSpeed;
	/**
	 * -1 while the normal plane is drawn and steerable, 0 while the balloon-hit animation plays, 1
	 * while the cloud-hit blink plays; render draws hitSprite instead of the plane whenever it is
	 * not -1.
	 */
	private static int state;
	/**
	 * Tick at which the current hit animation last changed frame.
	 */
	private static int stateTick;
	/**
	 * Ticks since resetLevel. onUpdate raises it first thing, so the first update sees 1, and
	 * spawn times from the level file are compared with it.
	 */
	private static int tick;
	private static Random random;
	/**
	 * Shows the ready text while true. It turns on when introWait runs out and off when
	 * introCounter falls back to 0, which also sets canMove.
	 */
	private static boolean introActive;
	private static boolean introRising;
	private static int introCounter;
	/**
	 * 33 / 15 = 2, so the intro counter changes at most every third tick.
	 */
	private static final int introDelay = unit / 15;
	private static int introTick;
	private static int introWait;
	/**
	 * Cloud spawn ticks and y positions from the level file, indexed by cSmall and cLarge.
	 */
	private static short[][] sequenceTimes;
	private static short[][] sequenceYs;
	/**
	 * Pixels a cloud moves left each tick, per size.
	 */
	private static byte[] cloudSpeeds;
	/**
	 * Per size, the first schedule entry not yet spawned. Each tick scans from here and stops at
	 * the first entry still in the future, so an entry listed after a later time waits for that
	 * one.
	 */
	private static short[] nextCloudIndex;
	private static boolean[][] cloudActive;
	/**
	 * Tick of the last frame change per cloud, seeded with a random offset at spawn so clouds do
	 * not animate in step.
	 */
	private static int[][] cloudNextTick;
	/**
	 * Tick of the last 1 px bob step per cloud.
	 */
	private static int[][] cloudBobTick;
	private static boolean[][] cloudBobUp;
	/**
	 * Bob steps taken in the current direction; after six the direction flips.
	 */
	private static byte[][] cloudPhase;
	/**
	 * Index of the first balloon spawn record not yet used.
	 */
	private static short nextBalloonIndex;
	/**
	 * Sway direction per balloon slot: true shifts it left with tilt frame +2, false shifts it
	 * right with frame +1.
	 */
	private static boolean[] balloonDirections;
	/**
	 * Sway steps since the last turn; reaching 5 flips the direction.
	 */
	private static byte[] balloonSteps;
	/**
	 * Tick of the last sway or pop frame step per balloon.
	 */
	private static int[] balloonNextTick;
	/**
	 * Upward pixels per tick for each balloon kind, scaled from groundY in the constructor.
	 */
	private static byte[] balloonRise;
	private static boolean[] balloonActive;
	/**
	 * Index of the first star spawn record not yet used.
	 */
	private static short nextStarIndex;
	/**
	 * Tick of the last collect-animation frame change per star.
	 */
	private static int[] starTick;
	private static boolean[] starActive;
	/**
	 * 33 / 10 = 3, so collect frames change every fourth tick.
	 */
	private static final byte starFrameDelay = (byte) (unit / 10);
	/**
	 * Reallocated by resetLevel rather than only cleared like the other pools.
	 */
	private static boolean[] birdActive;
	private static short nextBirdIndex;
	/**
	 * 3 ticks, so a flap frame changes every fourth tick.
	 */
	private static final int birdFrameDelay = unit / 10;
	/**
	 * False during the intro and after the level ends. onKey then ignores steering presses, and
	 * onUpdate stops clamping the plane at the right edge.
	 */
	private static boolean canMove;
	/**
	 * Set when time runs out or lives reach 0. From then on FIRE or 5 restarts or leaves the
	 * level, and render shows the result box.
	 */
	private static boolean levelEnded;
	/**
	 * Set with the last life; the plane then sinks and input no longer steers it.
	 */
	private static boolean falling;
	/**
	 * Pixels per tick the plane moves while a key is held; the fall and the end glide use half of
	 * these.
	 */
	private static int moveStep = 4, horizontalStep = 4;
	/**
	 * Sideways sway per balloon step, indexed by kind.
	 */
	private static final int[] sideSteps = {
		4, 2, 3
	};

	/**
	 * The single screen that instance() hands out; null again after releaseResources.
	 */
	private static FlightScreen instance;
	/**
	 * Kind per balloon slot, copied from spawnKinds. The balloon sheet has one row of five frames
	 * per kind, so kind k uses frames 5k..5k+4: the first three fly, and 5k+3 and 5k+4 pop.
	 */
	private static byte[] balloonTypes;
	/**
	 * Right clamp for the plane, the screen width.
	 */
	private static int rightLimit;
	/**
	 * Vertical range of the camera offset; see updateShake.
	 */
	private static int cameraRange;
	private static int cameraPercent;
	/**
	 * Lowest y the plane's bottom may reach while steering; equals height.
	 */
	private static int bottomLimit;
	/**
	 * Ground line: palms stand on it, falling birds past it are freed, and the falling plane sinks
	 * toward it.
	 */
	private static int groundY;
	/**
	 * Tick of the last shake nudge.
	 */
	private static int lastShakeTick;
	/**
	 * Idle bob state: pixels moved in the current direction, the direction, and the tick of the
	 * last step.
	 */
	private static int bobCount;
	private static boolean bobUp;
	private static int lastBobTick;
	private static int verticalAction;
	private static int horizontalAction;
	/**
	 * Width of one of the three plane frames.
	 */
	private static int planeWidth;
	private static Sprite[][] cloudSprites;
	private static Image[] cloudImages;
	private static Image backgroundImage;
	/**
	 * Tile step for drawing the background across the width.
	 */
	private static int backgroundWidth;
	private static Image birdImage;
	private static Sprite planeSprite, flashSprite;
	/**
	 * Drawn at the plane's position in its place while state is 0 or 1.
	 */
	private static Sprite hitSprite;
	private static Sprite[] balloonSprites;
	private static Sprite[] starSprites;
	private static Image starImage;
	/**
	 * Width of the whole star image, used by the off-screen test in onUpdate.
	 */
	private static int starWidth;
	private static Sprite[] birdSprites;
	private static int[] birdNextTick;
	private static boolean[] birdDirection;
	/**
	 * Blink toggles in state 1; the eighth ends it.
	 */
	private static int blinkCount;
	private static Image balloonImage;
	/**
	 * X where every spawned object and re-placed palm starts, the screen width.
	 */
	private static int spawnX;
	private static final byte cSmall = 0;
	private static final byte cLarge = 1;
	/**
	 * 33 / 3 = 11 ticks; large clouds change frame every 12 ticks, small ones every 23.
	 */
	private static final byte cloudFrameDelay = (byte) (unit / 3);
	/**
	 * Per large-cloud slot, the x offsets of the two lightning frames from the cloud's left edge,
	 * each below 60% of the cloud width.
	 */
	private static short[][] flashOffsets;
	
	/**
	 * Indices into balloonRise. onUpdate reads balloonRise with a kind from balloonTypes, so these
	 * line up by value with sKid, sBomb and sRoundBomb.
	 */
	private static final byte bRect = 0;
	private static final byte bLeft = 1;
	private static final byte bRight= 2;
	/**
	 * Nudges done in the current shake; the fifth ends it.
	 */
	private static byte shakeCounter;
	/**
	 * Set by every life loss; updateShake clears it.
	 */
	private static boolean shaking;
	/**
	 * -1 from the constructor; loadLevel reads the data file only when the level differs from it.
	 */
	private static int currentLevel;
	/**
	 * Balloon kinds stored in spawnKinds and balloonTypes; each value is also the frame row and
	 * the index into sideSteps and balloonRise.
	 */
	private static final byte sKid = 0;
	private static final byte sBomb = 1;
	private static final byte sRoundBomb = 2;
	private static boolean showDebug;
	/**
	 * Stars still to collect; a level that ends with lives left is won only if this is 0.
	 */
	private static int starsLeft;
	private static int planeHeight;
	/**
	 * Stars required, 50 or 40 depending on the music setting.
	 */
	private static int starsNeeded;
	/**
	 * True while the balloon-hit animation runs forward to frame 1, false while it runs back.
	 */
	private static boolean hitPlaying;
	/**
	 * Background cloud speeds per layer in 1/100 px per tick, the same unit as backCloudX.
	 */
	private static int[] backCloudSpeed;
	/**
	 * Loop counter for render's outer draw loops.
	 */
	private static int drawIndex;
	/**
	 * Camera offset in pixels from updateShake; render shifts the world by the GUI height minus
	 * this.
	 */
	private static int cameraY;
	/**
	 * colIndex and rowIndex are shared static counters reused by most loops, and sometimes hold a
	 * frame number. placePalm and placeBackCloud use their own scanIndex and checkIndex because
	 * they are called inside loops over rowIndex and colIndex.
	 */
	private static int colIndex;
	private static int rowIndex;
	/**
	 * Free cloud slot found during spawning, kept apart from colIndex, which holds the schedule
	 * index at that time.
	 */
	private static int cloudSlot;
	/**
	 * 3 ticks, so a blink toggle happens every fourth tick.
	 */
	private static final int blinkInterval = unit / 10;
	private static int innerDrawIndex;
	/**
	 * Held-key flags. onKey sets and clears them, onUpdate reads them each tick, and resetLevel
	 * clears them.
	 */
	private static boolean upPressed, downPressed, leftPressed, rightPressed;
	private static int scanIndex;
	/**
	 * Result of each try in placeBackCloud's retry loop.
	 */
	private static boolean spacingValid;
	/**
	 * Scratch value for placePalm.
	 */
	private static int maxValue;
	private static int checkIndex;
	
	/**
	 * Parallel spawn lists from the level file for stars, birds and balloons, with the balloons'
	 * kind in spawnKinds. The same index in each list comes from the same record.
	 */
	private static short[] starSpawnTimes, starSpawnYs;
	private static short[] birdSpawnTimes, birdSpawnYs;
	private static short[] balloonSpawnTimes, balloonSpawnYs;
	private static byte[] spawnKinds;
	// x positions of the background clouds, in 1/100 pixel
	private static int[][] backCloudX;
	/**
	 * Pixels per tick for each palm layer.
	 */
	private static byte[] palmSpeed;
	/**
	 * Palms per layer.
	 */
	private static final byte[] palmCounts = {
		2, 2
	};
	/**
	 * Palm x positions per layer, in whole pixels.
	 */
	private static int[][] palmX;
	/**
	 * Background clouds per layer.
	 */
	private static final int[] backCloudCounts = {
		2, 2, 1
	};
	/**
	 * Filled from the palm images in the constructor.
	 */
	private static int[] palmWidths = {
		0, 0
	};
	private static int[] backCloudWidths = {
		0, 0, 0
	};
	private static int[] backCloudHeights = {
		0, 0, 0
	};
	/**
	 * Background cloud y positions per layer.
	 */
	private static short[][] backCloudY;
	/**
	 * "frames ticks" text refreshed once a second in render.
	 */
	private static String debugText;
	private static Image[] backCloudImages;
	private static Image[] palmImages;
	/**
	 * Time of the last debugText refresh; frameCount counts render calls since then.
	 */
	private static long lastFpsTime;
	private static int frameCount = 0;
	/**
	 * Current time, read at the start of each render.
	 */
	private static long now;

	/**
	 * Sets fixed pools of 20 stars, 10 balloons, 15 small and 10 large clouds, and 15 birds. width
	 * and height must already be set when it runs.
	 */
	private FlightScreen() {
		// Limits and the spawn point come from the screen size; groundY and bottomLimit both equal
		// height.
		rightLimit = width;
		groundY = height;
		bottomLimit = height;
		spawnX = width;
		// Reseeded by resetLevel at each level start.
		random = new Random(System.currentTimeMillis());
		// Any failing image load is caught and printed, and construction goes on with the images
		// loaded so far.
		try {
			backgroundImage = BitmapFont.loadImage("/flight.ajp", "fly_grad");
			backgroundWidth = backgroundImage.getWidth();

			birdImage = BitmapFont.loadImage("/common.ajp", "fly_bird");
			Image plane = BitmapFont.loadImage("/flight.ajp", "fly_paler");
			// The plane sheet has three equal frames: 0 level, 1 diving, 2 climbing, as onUpdate
			// sets them.
			planeWidth = plane.getWidth() / 3;
			planeHeight = plane.getHeight();
			planeSprite = new Sprite(plane, planeWidth, plane.getHeight());
			Image planeHit = BitmapFont.loadImage("/flight.ajp", "fly_plane_hit");
			// Three hit frames: state 0 plays 0, 1, 0 and state 1 toggles between 0 and 2.
			hitSprite = new Sprite(planeHit, planeHit.getWidth() / 3, planeHit.getHeight());
			Image flash = BitmapFont.loadImage("/flight.ajp", "fly_flash");
			// Two flash frames, drawn together on a large cloud while it shows frame 3.
			flashSprite = new Sprite(flash, flash.getWidth() / 2, flash.getHeight());
			cloudImages = new Image[2];
			cloudImages[cSmall] = BitmapFont.loadImage("/flight.ajp", "fly_stormcloud_small");
			cloudImages[cLarge] = BitmapFont.loadImage("/flight.ajp", "fly_stormcloud_large");

			balloonImage = BitmapFont.loadImage("/flight.ajp", "fly_balloons");
			starImage = BitmapFont.loadImage("/common.ajp", "star");
			starWidth = starImage.getWidth();
			palmImages = new Image[2];
			// Layer 1 is drawn after the plane, so it passes in front; layer 0 is drawn behind
			// everything but the sky and the background clouds.
			palmImages[1] = BitmapFont.loadImage("/flight.ajp", "fly_palm1");
			palmWidths[1] = palmImages[1].getWidth();
			palmImages[0] = BitmapFont.loadImage("/flight.ajp", "fly_palm2");
			palmWidths[0] = palmImages[0].getWidth();

			backCloudImages = new Image[3];
			backCloudImages[0] = BitmapFont.loadImage("/flight.ajp", "fly_c3");

			backCloudImages[1] = BitmapFont.loadImage("/flight.ajp", "fly_c2");
			backCloudImages[2] = BitmapFont.loadImage("/flight.ajp", "fly_c1");
			backCloudHeights[2]=backCloudImages[2].getHeight();
			backCloudWidths[2]=backCloudImages[2].getWidth();
			backCloudHeights[0]=backCloudImages[0].getHeight();
			backCloudHeights[1]=backCloudImages[1].getHeight();
			backCloudWidths[0] = backCloudImages[0].getWidth();
			backCloudWidths[1] = backCloudImages[1].getWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		backCloudSpeed = new int[3];
		backCloudX = new int[3][];
		backCloudY = new short[3][];
		// 173 and 226 are 1.73 and 2.26 px per tick.
		backCloudSpeed[0] = 173;
		backCloudSpeed[1] = 226;
		// Layer 2 crosses width plus its image in 7*unit/2 = 115 ticks: width 240 and image 60
		// give 100*300/115 = 260, so 2.6 px a tick.
		backCloudSpeed[2] = 100 * (width + backCloudImages[2].getWidth()) / (7 * unit / 2);
		backCloudX[2] = new int[backCloudCounts[2]];
		backCloudY[2] = new short[backCloudCounts[2]];
		backCloudX[0] = new int[backCloudCounts[0]];
		backCloudX[1] = new int[backCloudCounts[1]];
		backCloudY[0] = new short[backCloudCounts[0]];
		backCloudY[1] = new short[backCloudCounts[1]];
		palmSpeed = new byte[2];
		// Palm layer 1 crosses width plus palm in about 2*unit = 66 ticks: 240 + 60 = 300 gives
		// 300/66 = 4 px per tick. Layer 0 uses 99 ticks, so 3 px, and moves slower.
		palmSpeed[1] = (byte) ((palmImages[1].getWidth() + width) / (2 * unit));
		palmX = new int[2][];
		palmX[1] = new int[palmCounts[1]];
		palmSpeed[0] = (byte) ((palmImages[0].getWidth() + width) / (3 * unit));
		palmX[0] = new int[palmCounts[0]];
		// placePalm puts each palm past spawnX, and subtracting width brings the first ones onto
		// the screen. With all x still 0 it picks spawnX plus 0..131, so after the shift each palm
		// starts at 0..131.
		for (rowIndex = 0; rowIndex < palmX.length; rowIndex++) {
			palmX[rowIndex][0] = 0;
			for (colIndex = 0; colIndex < palmX[rowIndex].length; colIndex++) {
				placePalm(rowIndex, colIndex);
				palmX[rowIndex][colIndex] -= width;
			}
		}
		for (rowIndex = 0; rowIndex < backCloudX.length; rowIndex++) {
			for (colIndex = 0; colIndex < backCloudX[rowIndex].length; colIndex++) {
				// Initial x anywhere across the screen, stored times 100.
				backCloudX[rowIndex][colIndex] = 100 * Math.abs(random.nextInt() % width);
				placeBackCloud(rowIndex, colIndex);
			}
		}

		starSprites = new Sprite[20];
		starTick = new int[20];
		starActive = new boolean[20];
		
		for (int i = 0; i < starSprites.length; i++) {
			starSprites[i] = new Sprite(starImage, starImage.getWidth() / 3, starImage.getHeight());
		}

		balloonRise = new byte[3];
		// Rise per tick per kind, taken from the ground height: with groundY 320 this gives
		// 320/198 = 1, 320/99 = 3 and 320/132 = 2 px.
		balloonRise[bRect] = (byte) (groundY / (6 * unit));
		balloonRise[bLeft] = (byte) (groundY / (3 * unit));
		balloonRise[bRight] = (byte) (groundY / (4 * unit));
		balloonSprites = new Sprite[10];
		for (rowIndex = 0; rowIndex < 10; rowIndex++) {
			// Five columns and three rows, one row per balloon kind.
			balloonSprites[rowIndex] = new Sprite(balloonImage, balloonImage.getWidth() / 5, balloonImage.getHeight() / 3);
		}
		balloonTypes = new byte[10];
		balloonDirections = new boolean[10];
		balloonSteps = new byte[10];
		balloonNextTick = new int[10];
		balloonActive = new boolean[10];
		cloudSprites = new Sprite[2][];
		cloudSprites[cSmall] = new Sprite[15];
		cloudSprites[cLarge] = new Sprite[10];
		for (rowIndex = 0; rowIndex < cloudSprites.length; rowIndex++) {
			for (colIndex = 0; colIndex < cloudSprites[rowIndex].length; colIndex++) {
				// Small clouds have two frames and large ones four; onUpdate treats small frame 1
				// and large frame 3 as the striking frames.
				if (rowIndex == cSmall)
					cloudSprites[rowIndex][colIndex] = new Sprite(cloudImages[rowIndex], cloudImages[rowIndex].getWidth() / 2, cloudImages[rowIndex].getHeight());
				else
					cloudSprites[rowIndex][colIndex] = new Sprite(cloudImages[rowIndex], cloudImages[rowIndex].getWidth() / 4, cloudImages[rowIndex].getHeight());
				// The hit box skips the top 30% of the cloud and covers the rest.
				cloudSprites[rowIndex][colIndex].defineCollisionRectangle(0, 30 * cloudSprites[rowIndex][colIndex].getHeight() / 100, cloudSprites[rowIndex][colIndex].getWidth(), 70 * cloudSprites[rowIndex][colIndex].getHeight() / 100);
			}
		}
		cloudNextTick = new int[2][];
		cloudNextTick[cSmall] = new int[15];
		cloudNextTick[cLarge] = new int[10];
		cloudSpeeds = new byte[2];
		// Small clouds cross spawnX plus their width in about 4*unit = 132 ticks and large ones in
		// 198: a 240 px screen and a 60 px small cloud give 300/132 = 2 px per tick, truncated to
		// whole pixels.
		cloudSpeeds[cSmall] = (byte) ((spawnX + cloudSprites[cSmall][0].getWidth()) / (4 * unit));
		cloudSpeeds[cLarge] = (byte) ((spawnX + cloudSprites[cLarge][0].getWidth()) / (6 * unit));
		cloudBobUp = new boolean[2][];
		cloudBobUp[cSmall] = new boolean[15];
		cloudBobUp[cLarge] = new boolean[10];
		cloudPhase = new byte[2][];
		cloudPhase[cSmall] = new byte[15];
		cloudPhase[cLarge] = new byte[10];
		cloudBobTick = new int[2][];
		cloudBobTick[cSmall] = new int[15];
		cloudBobTick[cLarge] = new int[10];
		cloudActive = new boolean[2][];
		cloudActive[cSmall] = new boolean[15];
		cloudActive[cLarge] = new boolean[10];
		flashOffsets = new short[cloudSprites[cLarge].length][2];
		nextCloudIndex = new short[2];
		
		birdSprites = new Sprite[15];
		for (rowIndex = 0; rowIndex < 15; rowIndex++) {
			birdSprites[rowIndex] = new Sprite(birdImage, birdImage.getWidth() / 5, birdImage.getHeight());

			// The box runs from 20 percent of the width to the right edge, and from 20 to 80
			// percent of the height. birdSprites[0] supplies the sizes because all birds share one
			// image.
			birdSprites[rowIndex].defineCollisionRectangle(20 * birdSprites[0].getWidth() / 100, 20 * birdSprites[0].getHeight() / 100, 80 * birdSprites[0].getWidth() / 100, 60 * birdSprites[0].getHeight() / 100);
		}
		birdNextTick = new int[15];
		birdDirection = new boolean[15];
		showDebug = false;
		bobUp = true;
		bobCount = 0;

		debugText = "";
		currentLevel = -1;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		System.gc();
		// resetLevel runs last because it uses the plane sprite, the pools and random set up
		// above.
		resetLevel();
	}

	/**
	 * Builds the screen on first use and again after releaseResources; width and height must
	 * already be set.
	 */
	public static FlightScreen instance() {
		if (instance == null)
			instance = new FlightScreen();
		return instance;
	}

	public final void loadLevel(int level, int count) {
		this.level = level;
		// The data is reread only when the level differs from currentLevel; otherwise only
		// resetLevel runs.
		if (level != currentLevel) {
			// The old arrays are dropped and collected before the new lists are built.
			starSpawnTimes = null;
			starSpawnYs = null;
			birdSpawnTimes = null;
			birdSpawnYs = null;
			balloonSpawnTimes = null;
			balloonSpawnYs = null;
			spawnKinds = null;
			sequenceTimes=null;
			sequenceYs=null;
			System.gc();

			Vector starTimes = new Vector(50);
			Vector starYs = new Vector(50);
			Vector birdTimes = new Vector(20);
			Vector birdYs = new Vector(20);
			Vector balloonTimes = new Vector(20);
			Vector kinds = new Vector(20);
			Vector balloonYs = new Vector(20);
			Vector smallCloudTimes = new Vector(20);
			Vector smallCloudYs = new Vector(20);
			Vector largeCloudTimes = new Vector(20);
			Vector largeCloudYs = new Vector(20);
			// A relative name, resolved against this class's package. If getResourceAsStream finds
			// nothing it returns null, the first read then throws, and the level gets empty
			// schedules.
			InputStream is = getClass().getResourceAsStream("fly" + level + ".dat");
			DataInputStream dis = new DataInputStream(is);
			// records are read until the stream ends
			while (true) {
				// Each record is a type byte, a spawn tick and a y on a 320-high scale. EOF or any
				// read error ends the loop, and a record cut short is dropped because nothing is
				// added before all three fields are read.
				try {
					final byte type = dis.readByte();
					short spawnTick = dis.readShort();
					// The y goes through a whole percent: raw 160 gives 50%, and with height 240
					// that is 120, so screen y moves in 1% steps of the height.
					int yPercent = 100 * dis.readShort() / 320;
					short y = (short) (yPercent * height/100);
					// Types 2, 3 and 4 all go to the balloon lists and differ only in the kind
					// recorded; unknown types are read and skipped.
					switch (type) {
					case 0://large clouds
						largeCloudTimes.addElement(new Short(spawnTick));
						largeCloudYs.addElement(new Short(y));
						break;
					case 1://small clouds
						smallCloudTimes.addElement(new Short(spawnTick));
						smallCloudYs.addElement(new Short(y));
						break;
					case 2://balloons
						balloonTimes.addElement(new Short(spawnTick));
						balloonYs.addElement(new Short(y));
						kinds.addElement(new Byte(sKid));
						break;
					case 3:
						balloonTimes.addElement(new Short(spawnTick));
						balloonYs.addElement(new Short(y));
						kinds.addElement(new Byte(sBomb));
						break;
					case 4:
						balloonTimes.addElement(new Short(spawnTick));
						balloonYs.addElement(new Short(y));
						kinds.addElement(new Byte(sRoundBomb));
						break;
					case 5://birds
						birdTimes.addElement(new Short(spawnTick));
						birdYs.addElement(new Short(y));
						break;
					case 6://stars
						starTimes.addElement(new Short(spawnTick));
						starYs.addElement(new Short(y));
						break;
					}
				} catch (Exception e) {
					break;
				}
			}
			// The vectors are copied into plain arrays in file order. The same index in the time
			// and y arrays comes from the same record, and the spawn scans in onUpdate read them
			// in this order.
			starSpawnTimes = new short[starTimes.size()];
			starSpawnYs = new short[starYs.size()];
			for (rowIndex = 0; rowIndex < starSpawnTimes.length; rowIndex++) {
				starSpawnTimes[rowIndex] = ((Short) starTimes.elementAt(rowIndex)).shortValue();
				starSpawnYs[rowIndex] = ((Short) starYs.elementAt(rowIndex)).shortValue();
			}
			birdSpawnTimes = new short[birdTimes.size()];
			birdSpawnYs = new short[birdYs.size()];
			for (rowIndex = 0; rowIndex < birdSpawnTimes.length; rowIndex++) {
				birdSpawnTimes[rowIndex] = ((Short) birdTimes.elementAt(rowIndex)).shortValue();
				birdSpawnYs[rowIndex] = ((Short) birdYs.elementAt(rowIndex)).shortValue();
			}
			balloonSpawnTimes = new short[balloonTimes.size()];
			balloonSpawnYs = new short[balloonYs.size()];
			spawnKinds = new byte[kinds.size()];
			for (rowIndex = 0; rowIndex < balloonSpawnTimes.length; rowIndex++) {
				balloonSpawnTimes[rowIndex] = ((Short) balloonTimes.elementAt(rowIndex)).shortValue();
				balloonSpawnYs[rowIndex] = ((Short) balloonYs.elementAt(rowIndex)).shortValue();
				spawnKinds[rowIndex] = ((Byte) kinds.elementAt(rowIndex)).byteValue();
			}
			sequenceTimes=new short[2][];
			sequenceYs=new short[2][];
			sequenceTimes[cSmall]=new short[smallCloudTimes.size()];
			sequenceYs[cSmall]=new short[smallCloudYs.size()];
			for(rowIndex=0;rowIndex<sequenceTimes[cSmall].length;rowIndex++){
				sequenceTimes[cSmall][rowIndex]=((Short)smallCloudTimes.elementAt(rowIndex)).shortValue();
				sequenceYs[cSmall][rowIndex]=((Short)smallCloudYs.elementAt(rowIndex)).shortValue();
			}
			sequenceTimes[cLarge]=new short[largeCloudTimes.size()];
			sequenceYs[cLarge]=new short[largeCloudYs.size()];
			for(rowIndex=0;rowIndex<sequenceTimes[cLarge].length;rowIndex++){
				sequenceTimes[cLarge][rowIndex]=((Short)largeCloudTimes.elementAt(rowIndex)).shortValue();
				sequenceYs[cLarge][rowIndex]=((Short)largeCloudYs.elementAt(rowIndex)).shortValue();
			}
			// Close failures are ignored, since the data is already copied.
			try {
				dis.close();
				is.close();
			} catch (Exception e) {
			}
			System.gc();
		}
		// Runs on every call, so loading the same level again restarts it.
		resetLevel();
	}

	/**
	 * Drops every image, sprite, pool and schedule and the instance itself, so the next instance()
	 * runs the constructor again and reloads the images. onUpdate and render must not run in
	 * between, as all their arrays are null.
	 */
	public static void releaseResources() {
		random = null;
		backgroundImage = null;
		birdImage = null;
		planeSprite = null;
		hitSprite = null;

		flashSprite = null;
		cloudImages = null;
		balloonImage = null;
		starImage = null;
		palmImages = null;
		backCloudImages = null;
		backCloudSpeed = null;
		backCloudX = null;
		backCloudY = null;
		palmSpeed = null;
		palmX = null;
		
		starSprites = null;
		starTick = null;
		starActive = null;
		
		balloonRise = null;
		balloonSprites = null;
		balloonTypes = null;
		balloonDirections = null;
		balloonSteps = null;
		balloonNextTick = null;
		balloonActive = null;
		
		cloudSprites = null;
		cloudNextTick = null;
		cloudSpeeds = null;
		cloudBobUp = null;
		cloudPhase = null;
		cloudBobTick = null;
		cloudActive = null;
		
		flashOffsets = null;
		nextCloudIndex = null;
		birdSprites = null;
		birdNextTick = null;
		birdDirection = null;
		debugText = null;
		
		starSpawnTimes = null;
		starSpawnYs = null;
		birdSpawnTimes = null;
		birdSpawnYs = null;
		balloonSpawnTimes = null;
		balloonSpawnYs = null;
		spawnKinds = null;
		sequenceTimes = null;
		sequenceYs = null;
		instance = null;
		System.gc();
	}

	private static void resetLevel() {
		SplashScreen.getInstance().markDirty();
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		falling = false;
		// A fresh seed gives new random offsets and placements on each attempt.
		random.setSeed(System.currentTimeMillis());
			// With music enabled the level has 5 lives and needs 50 stars; without it, 7 lives and
			// 40 stars.
			if (((GameController) GameController.instance).musicEnabled)
				{
		lives = 5;
		starsNeeded = 50;
				}
				else{
					lives = 7;
					starsNeeded = 40;
				}
		tick = 0;
		levelEnded = false;
		// The plane starts at the left edge, vertically centred in the steering range.
		planeSprite.setPosition(0, bottomLimit / 2 - planeHeight / 2);
		planeSprite.setFrame(0);
		verticalAction = 0;
		horizontalAction = 0;
		lastShakeTick = 0;
		shaking=false;

		// Clearing the active flags empties the pools; the sprites keep their old positions and
		// get new ones when spawned.
		for (rowIndex = 0; rowIndex < 10; rowIndex++) {
			balloonActive[rowIndex] = false;

		}
		// Schedule indexes go back to the first record, so spawning replays the level from its
		// start.
		nextBalloonIndex = 0;
		for (rowIndex = 0; rowIndex < cloudActive.length; rowIndex++) {
			nextCloudIndex[rowIndex] = 0;
			for (colIndex = 0; colIndex < cloudActive[rowIndex].length; colIndex++)
				cloudActive[rowIndex][colIndex] = false;
		}
		birdActive = new boolean[15];
		for (rowIndex = 0; rowIndex < 15; rowIndex++) {
			birdActive[rowIndex] = false;
		}
		nextBirdIndex = 0;
		starsLeft = starsNeeded;
		nextStarIndex = 0;
		for (rowIndex = 0; rowIndex < 20; rowIndex++) {
			starActive[rowIndex] = false;
		}
		introActive = false;
		introCounter = 1;
		introRising = true;
		introTick = 0;
		canMove = false;
		// 16 ticks of plain scrolling before the ready text appears.
		introWait = unit / 2;
		lastBobTick = 0;
		state = -1;

		// Fills cameraY so the first frame is drawn with the right camera offset.
		updateShake();
	}

	
	/**
	 * Each hit removes one life, floored at 0, and vibrates; callers also set shaking and pick the
	 * hit animation.
	 */
	private static void loseLife() {
		lives--;
		if (lives < 0)
			lives = 0;
		SoundPlayer.vibrate(500);
	}

	/**
	 * Advances the level by one tick in a fixed order: input, hit animations, birds, clouds,
	 * balloons, stars and scenery, and only then the intro, shake and end checks, which the intro
	 * wait skips by returning early.
	 */
	public final void onUpdate() {
		tick++;
		// vertical action: 0 none, 1 down, 2 up; horizontal action: 0 none, 3 left, 4 right
		if (upPressed)
			verticalAction = 2;
		else if (downPressed)
			verticalAction = 1;
		else verticalAction = 0;
		// Left wins over right, as up wins over down, when both are held.
		if (leftPressed)
			horizontalAction = 3;
		else if (rightPressed)
			horizontalAction = 4;
		else horizontalAction = 0;
		// Steering applies only in state -1 and before the fall; during a hit animation the plane
		// holds still.
		if (state == -1 && !falling) {
			planeSprite.setFrame(0);

			switch (horizontalAction) {
			case 0:
				// With no horizontal key the glide decays by 1 a tick: 4, 3, 2, 1 px, then it
				// stops.
				if (horizontalSpeed < 0) {
					planeSprite.setPosition(planeSprite.getX() + horizontalSpeed, planeSprite.getY());
					horizontalSpeed++;
				} else if (horizontalSpeed > 0) {
					planeSprite.setPosition(planeSprite.getX() + horizontalSpeed, planeSprite.getY());
					horizontalSpeed--;
				}
				break;
			case 3:
				planeSprite.setPosition(planeSprite.getX() - horizontalStep, planeSprite.getY());
				horizontalSpeed = -4;
				break;
			case 4:
				planeSprite.setPosition(planeSprite.getX() + horizontalStep, planeSprite.getY());
				horizontalSpeed = 4;
				break;
			}
			switch (verticalAction) {
			case 0:
				// The idle bob steps 1 px every fourth tick and turns after 4 steps, so the plane
				// rocks 4 px up and 4 down.
				if (tick > lastBobTick + unit / 10) {
					lastBobTick = tick;
					if (bobUp) {
						bobCount++;
						planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() - 1);
						if (bobCount > 3) {
							bobCount = 0;
							bobUp = false;
						}
					} else {
						bobCount++;
						planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() + 1);
						if (bobCount > 3) {
							bobCount = 0;
							bobUp = true;
						}
					}
				}
				// Vertical glide decays the same way, while the bob above keeps running.
				if (verticalSpeed < 0) {
					planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() + verticalSpeed);
					verticalSpeed++;
				} else if (verticalSpeed > 0) {
					planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() + verticalSpeed);
					verticalSpeed--;
				}
				break;
			case 1:
				planeSprite.setFrame(1);
				planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() + moveStep);
				verticalSpeed = 4;
				break;
			case 2:
				planeSprite.setFrame(2);
				planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() - moveStep);
				verticalSpeed = -4;
				break;
			}
			// The left edge is always clamped. The right edge is clamped only while canMove, so
			// after a win the plane can glide past rightLimit.
			if (planeSprite.getX() < 0)
				planeSprite.setPosition(0, planeSprite.getY());
			if (planeSprite.getX() + planeWidth > rightLimit && canMove)
				planeSprite.setPosition(rightLimit - planeWidth, planeSprite.getY());
			// Clamping to an edge also shows the level frame, since the plane cannot climb or dive
			// any further.
			if (planeSprite.getY() < 0) {
				planeSprite.setPosition(planeSprite.getX(), 0);
				planeSprite.setFrame(0);
			}
			if (planeSprite.getY() + planeHeight > bottomLimit) {
				planeSprite.setPosition(planeSprite.getX(), bottomLimit - planeHeight);
				planeSprite.setFrame(0);
			}
		} else switch (state) {
			// Advances every other tick: forward from frame 0 to 1, then back to 0, then state
			// returns to -1, about 8 ticks in all.
			case 0:
			if (tick > stateTick + 1) {
				stateTick = tick;
				if (hitPlaying) {
					if (hitSprite.getFrame() == 1) {
						hitPlaying = false;

					} else
						hitSprite.nextFrame();
				} else if (hitSprite.getFrame() == 0) {
					state = -1;
				} else
					hitSprite.prevFrame();
			}

			break;
			case 1:
			// Toggles frames 0 and 2 every fourth tick; the eighth toggle ends the blink after
			// about 32 ticks.
			if (tick > stateTick + blinkInterval) {
				stateTick = tick;

				if (hitSprite.getFrame() == 0)
					hitSprite.setFrame(2);
				else hitSprite.setFrame(0);
				blinkCount++;
				if (blinkCount > 7)
					state = -1;
			}
			break;
			}
		// The falling plane shows its diving frame unless a hit animation is being drawn, and
		// sinks 2 px a tick.
		if (falling) {
			if (state == -1)
				planeSprite.setFrame(1);
			if (planeSprite.getY() - planeHeight < groundY)
				planeSprite.setPosition(planeSprite.getX(), planeSprite.getY() + moveStep / 2);
		} else if (levelEnded && starsLeft == 0 && lives > 0 && planeSprite.getX() < spawnX)
			planeSprite.setPosition(planeSprite.getX() + horizontalStep / 2, planeSprite.getY());
		// Spawns every bird whose time has passed, in file order. If all 15 slots are busy the
		// record is still consumed, so that bird never appears. Birds test > here while balloons
		// test >=, so a bird at time t appears one tick after a balloon at t.
		for (rowIndex = nextBirdIndex; rowIndex < birdSpawnTimes.length; rowIndex++) {
			if (tick > birdSpawnTimes[rowIndex]) {
				nextBirdIndex = (short) (rowIndex + 1);
				// The loop leaves colIndex at the first free slot, or at 15 when none is free.
				for (colIndex = -1; ++colIndex < 15; )
					if (!birdActive[colIndex])
						break;
				if (colIndex < 15) {
					birdActive[colIndex] = true;
					// Math.abs is applied after %, so the result lies in 0..n-1 even for
					// Integer.MIN_VALUE. The random offset keeps birds from flapping in step.
					birdNextTick[colIndex] = tick + Math.abs(random.nextInt() % birdFrameDelay);
					// A random start frame 0..2 so birds spawned together do not flap in step.
					birdSprites[colIndex].setFrame(Math.abs(random.nextInt() % 3));
					birdSprites[colIndex].setPosition(spawnX, birdSpawnYs[rowIndex]);
				}
			} else
				break;
		}
		for (rowIndex = 0; rowIndex < birdSprites.length; rowIndex++) {
			if (birdActive[rowIndex]) {
				colIndex = birdSprites[rowIndex].getFrame();
				// Frames 3 and 4 mark a bird that was hit. Both drift left 4 px a tick, and frame
				// 4 also drops 3 px a tick until it passes groundY and its slot is freed. Frame 3
				// holds until birdNextTick plus birdFrameDelay, and the hit set birdNextTick
				// unit/3 = 11 ticks ahead.
				if (colIndex == 3 || colIndex == 4) {
					if (birdSprites[rowIndex].getFrame() == 3) {
						birdSprites[rowIndex].setPosition(birdSprites[rowIndex].getX() - 4, birdSprites[rowIndex].getY());
					} else
						birdSprites[rowIndex].setPosition(birdSprites[rowIndex].getX() - 4, birdSprites[rowIndex].getY() + 3);
					if (tick > birdNextTick[rowIndex] + birdFrameDelay) {
						if (birdSprites[rowIndex].getFrame() == 3) {
							birdSprites[rowIndex].nextFrame();
						}
					}
				} else {
					// Healthy birds fly 3 px a tick left, 1 px slower than hit birds.
					birdSprites[rowIndex].setPosition(birdSprites[rowIndex].getX() - 3, birdSprites[rowIndex].getY());
					if (tick > birdNextTick[rowIndex] + birdFrameDelay) {
						birdNextTick[rowIndex] = tick;
						// The flap ping-pongs over frames 0..2. Going one way, nextFrame reaches 3
						// and is pulled back to 2. Going the other, prevFrame from 0 wraps to the
						// last frame 4 and is reset to 0. Each change also moves the bird 2 px
						// down or up.
						if (birdDirection[rowIndex]) {
							birdSprites[rowIndex].nextFrame();
							birdSprites[rowIndex].setPosition(birdSprites[rowIndex].getX(), birdSprites[rowIndex].getY() + 2);
							if (birdSprites[rowIndex].getFrame() > 2) {
								birdSprites[rowIndex].setFrame(2);
								birdDirection[rowIndex] = !birdDirection[rowIndex];
							}
						} else {
							birdSprites[rowIndex].prevFrame();
							birdSprites[rowIndex].setPosition(birdSprites[rowIndex].getX(), birdSprites[rowIndex].getY() - 2);
							if (birdSprites[rowIndex].getFrame() == 4) {
								birdSprites[rowIndex].setFrame(0);
								birdDirection[rowIndex] = !birdDirection[rowIndex];
							}
						}
					}
					// A bird can take a life only once, since the hit frame 3 moves it out of this
					// branch. Unlike the cloud check, this one does not look at state.
					if (planeSprite.collidesWith(birdSprites[rowIndex], false)) {
						birdSprites[rowIndex].setFrame(3);
						birdNextTick[rowIndex] = tick + unit / 3;

						loseLife();
						shaking=true;
					}
				}
				// The slot frees once the bird passes the left edge or falls below groundY.
				if (birdSprites[rowIndex].getX() + birdSprites[rowIndex].getWidth() < 0 || birdSprites[rowIndex].getY() > groundY) {
					birdActive[rowIndex] = false;

				}
			}
		}
		// Same scheme as for birds, per cloud size: spawn in file order, and a record is dropped
		// when every slot of its size is busy.
		for (rowIndex = 0; rowIndex < sequenceTimes.length; rowIndex++) {
			for(colIndex=nextCloudIndex[rowIndex];colIndex<sequenceTimes[rowIndex].length;colIndex++){
				if(tick>sequenceTimes[rowIndex][colIndex]){
					nextCloudIndex[rowIndex]=(short)(colIndex+1);
					for (cloudSlot = -1; ++cloudSlot < cloudSprites[rowIndex].length; )
						if (!cloudActive[rowIndex][cloudSlot])
							break;
					if (cloudSlot < cloudSprites[rowIndex].length) {
						cloudActive[rowIndex][cloudSlot] = true;
						// Small clouds start calm at frame 0; large ones start at a random frame
						// 0..2, so their first strikes come at different times.
						if (rowIndex == cSmall)
							cloudSprites[rowIndex][cloudSlot].setFrame(0);
						else cloudSprites[rowIndex][cloudSlot].setFrame(Math.abs(random.nextInt() % 3));
						cloudSprites[rowIndex][cloudSlot].setPosition(spawnX, sequenceYs[rowIndex][colIndex]);
						// A 0 or 1 tick offset so neighbouring clouds do not bob in step.
						cloudBobTick[rowIndex][cloudSlot] = tick + Math.abs(random.nextInt() % 2);
						cloudPhase[rowIndex][cloudSlot] = 0;
						cloudNextTick[rowIndex][cloudSlot]=tick+Math.abs(random.nextInt()%cloudFrameDelay);
					}
				}else break;
			}
			
		}
		for (rowIndex = 0; rowIndex < cloudSprites.length; rowIndex++) {
			for (colIndex = 0; colIndex < cloudSprites[rowIndex].length; colIndex++) {
				if (cloudActive[rowIndex][colIndex]) {
					
					cloudSprites[rowIndex][colIndex].setPosition(cloudSprites[rowIndex][colIndex].getX() - cloudSpeeds[rowIndex], cloudSprites[rowIndex][colIndex].getY());

					
					// Small clouds change frame every 23 ticks and large ones every 12. nextFrame
					// wraps, so small clouds alternate calm 0 and striking 1, and large ones cycle
					// 0..3; reaching frame 3 picks new lightning offsets.
					if((rowIndex==cSmall&&tick>cloudNextTick[rowIndex][colIndex]+cloudFrameDelay*2)||
						(rowIndex!=cSmall&&tick>cloudNextTick[rowIndex][colIndex]+cloudFrameDelay)
					){
						cloudNextTick[rowIndex][colIndex]=tick;
						cloudSprites[rowIndex][colIndex].nextFrame();
						if(rowIndex==cLarge&&cloudSprites[rowIndex][colIndex].getFrame()==3){
							flashOffsets[colIndex][0] = (short) Math.abs(random.nextInt() % (60 * cloudSprites[rowIndex][colIndex].getWidth() / 100));
							flashOffsets[colIndex][1] = (short) Math.abs(random.nextInt() % (60 * cloudSprites[rowIndex][colIndex].getWidth() / 100));
						}
					}
					
					// Bob: 1 px every third tick, six steps each way, so a cloud drifts 6 px up
					// and down.
					if (tick > cloudBobTick[rowIndex][colIndex] + 2) {
						cloudBobTick[rowIndex][colIndex] = tick;
						if (cloudBobUp[rowIndex][colIndex]) {
							cloudSprites[rowIndex][colIndex].setPosition(cloudSprites[rowIndex][colIndex].getX(), cloudSprites[rowIndex][colIndex].getY() - 1);
						} else {
							cloudSprites[rowIndex][colIndex].setPosition(cloudSprites[rowIndex][colIndex].getX(), cloudSprites[rowIndex][colIndex].getY() + 1);
						}
						cloudPhase[rowIndex][colIndex]++;
						if (cloudPhase[rowIndex][colIndex] > 5) {
							cloudPhase[rowIndex][colIndex] = 0;
							cloudBobUp[rowIndex][colIndex] = !cloudBobUp[rowIndex][colIndex];
						}
					}
					// A cloud hurts only in its striking frame and only in state -1, so touching
					// clouds during a running hit animation costs nothing. The cloud stays active
					// and can strike again once state is back to -1.
					if (((cloudSprites[rowIndex][colIndex].getFrame() == 1 && rowIndex == cSmall) || (cloudSprites[rowIndex][colIndex].getFrame() == 3 && rowIndex == cLarge)) && state == -1 && planeSprite.collidesWith(cloudSprites[rowIndex][colIndex], false)) {
						state = 1;
						blinkCount = 0;
						stateTick = tick;
						hitSprite.setFrame(0);
						loseLife();
						shaking=true;
					}
					// Frees the slot once the cloud is fully off the left edge.
					if(cloudSprites[rowIndex][colIndex].getX() + cloudSprites[rowIndex][colIndex].getWidth() < 0)
						cloudActive[rowIndex][colIndex] = false;
				}

			}
		}
		// Balloons also spawn on the tick equal to their time.
		for(rowIndex=nextBalloonIndex;rowIndex<balloonSpawnTimes.length;rowIndex++){
			if(tick>=balloonSpawnTimes[rowIndex]){
				nextBalloonIndex=(short)(rowIndex+1);
				for (colIndex = -1; ++colIndex < 10; )
					if (!balloonActive[colIndex])
						break;
				if (colIndex < 10) {
					// Random first sway direction.
					balloonDirections[colIndex] = Math.abs(random.nextInt() % 2) == 0;
					balloonSteps[colIndex] = 0;
					balloonActive[colIndex] = true;
					balloonNextTick[colIndex] = tick + Math.abs(random.nextInt() % 2);
					balloonTypes[colIndex] = spawnKinds[rowIndex];
					// The first frame of the kind's row.
					balloonSprites[colIndex].setFrame(balloonTypes[colIndex] * 5);
					balloonSprites[colIndex].setPosition(spawnX, balloonSpawnYs[rowIndex]);
				}
			}else break;
		}
		for(rowIndex=0;rowIndex<balloonTypes.length;rowIndex++)if(balloonActive[rowIndex]){
			colIndex=balloonSprites[rowIndex].getFrame();
			// Flying frames only: 0..2, 5..7 and 10..12; the pop frames 3, 4, 8, 9, 13 and 14 go
			// to the else branch.
			if((colIndex>-1&&colIndex<3)||
				(colIndex>4&&colIndex<8)||
				(colIndex>9&&colIndex<13)){
				// Moves 3 px left and rises by the kind's rate every tick.
				balloonSprites[rowIndex].setPosition(balloonSprites[rowIndex].getX() - 3, balloonSprites[rowIndex].getY() - balloonRise[balloonTypes[rowIndex]]);

				// Every third tick the sway advances: steps 1..4 shift the balloon by sideSteps
				// and tilt it, and step 5 resets to 0, flips the direction and shows the upright
				// frame. For sKid that is 4 shifts of 4 px, 16 px one way, then 16 the other.
				if (tick > balloonNextTick[rowIndex] + 2) {
					balloonNextTick[rowIndex] = tick;
					balloonSteps[rowIndex]++;
					if (balloonSteps[rowIndex] >= 5) {
						balloonSteps[rowIndex] = 0;
						balloonDirections[rowIndex] = !balloonDirections[rowIndex];
						balloonSprites[rowIndex].setFrame(balloonTypes[rowIndex] * 5);
					}
					if (balloonSteps[rowIndex] != 0) {
						if (balloonDirections[rowIndex]) {
							balloonSprites[rowIndex].setPosition(balloonSprites[rowIndex].getX() - sideSteps[balloonTypes[rowIndex]], balloonSprites[rowIndex].getY());
							balloonSprites[rowIndex].setFrame(balloonTypes[rowIndex] * 5 + 2);
						} else {
							balloonSprites[rowIndex].setPosition(balloonSprites[rowIndex].getX() + sideSteps[balloonTypes[rowIndex]], balloonSprites[rowIndex].getY());
							balloonSprites[rowIndex].setFrame(balloonTypes[rowIndex] * 5 + 1);
						}
					}
				}
				// A touched balloon pops and starts the state 0 animation. Unlike the cloud check
				// this is not gated by state, and the pop frame takes the balloon out of this
				// branch, so each balloon hits once.
				if (planeSprite.collidesWith(balloonSprites[rowIndex], false)) {
					balloonSprites[rowIndex].setFrame(balloonTypes[rowIndex] * 5 + 3);
					state=0;
					hitSprite.setFrame(0);
					hitPlaying=true;
					stateTick=tick;
					loseLife();
					shaking=true;
				}
				// Freed when fully above the top or off the left edge.
				if (balloonSprites[rowIndex].getY() + balloonSprites[rowIndex].getHeight() < 0 || balloonSprites[rowIndex].getX() + balloonSprites[rowIndex].getWidth() < 0) {
					balloonActive[rowIndex] = false;

				}
			}else{
				
				// Popping: every third tick frame 5k+3 steps to 5k+4, and the next step frees the
				// slot.
				if (tick > balloonNextTick[rowIndex] + 2) {
					balloonNextTick[rowIndex] = tick;
					if(colIndex==4||colIndex==9||colIndex==14)
					balloonActive[rowIndex]=false;
					else
					balloonSprites[rowIndex].nextFrame();
				}
			}
		}
		// Same spawn scheme as the other pools, written as a while loop.
		rowIndex=nextStarIndex;
		while(rowIndex<starSpawnTimes.length&&tick>starSpawnTimes[rowIndex]){
			nextStarIndex=(short)(rowIndex+1);
			for (colIndex = -1; ++colIndex < 20; )
				if (!starActive[colIndex])
					break;
			if (colIndex < 20) {
				starActive[colIndex] = true;
				starSprites[colIndex].setFrame(0);
				starSprites[colIndex].setPosition(spawnX, starSpawnYs[rowIndex]);
			}
			rowIndex++;
		}
		// Stars drift 3 px a tick left.
		for (rowIndex = 0; rowIndex < 20; rowIndex++) {
			if (starActive[rowIndex]) {
				starSprites[rowIndex].setPosition(starSprites[rowIndex].getX() - 3, starSprites[rowIndex].getY());

				// A star counts only while in frame 0. Frames 1 and 2 then play, and nextFrame
				// wraps to 0, which frees the slot. starsLeft never drops below 0.
				if (starSprites[rowIndex].getFrame() == 0 && starSprites[rowIndex].collidesWith(planeSprite, false)) {
					starSprites[rowIndex].setFrame(1);
					starsLeft--;
					if (starsLeft < 0)
						starsLeft = 0;
					starTick[rowIndex] = tick;
				}
				if (starSprites[rowIndex].getFrame() > 0 && tick > starTick[rowIndex] + starFrameDelay) {
					starTick[rowIndex] = tick;
					starSprites[rowIndex].nextFrame();
					if (starSprites[rowIndex].getFrame() == 0)
						starActive[rowIndex] = false;
				}
				// Stars that were not collected free their slot once they pass the left edge.
				if (starSprites[rowIndex].getX() + starWidth < 0)
					starActive[rowIndex] = false;
			}
		}
		// Palms whose right edge has passed 0 are re-placed beyond spawnX by placePalm, then every
		// palm moves palmSpeed px left.
		for (rowIndex = 0; rowIndex < palmX.length; rowIndex++) {
			for (colIndex = 0; colIndex < palmX[rowIndex].length; colIndex++) {
				if (palmX[rowIndex][colIndex] + palmWidths[rowIndex] <= 0) {
					placePalm(rowIndex, colIndex);
				}
				if (palmX[rowIndex][colIndex] + palmWidths[rowIndex] > 0)
					palmX[rowIndex][colIndex] -= palmSpeed[rowIndex];
			}
		}
		// Background clouds work in 1/100 px: one fully off the left restarts 0..131 px past the
		// right edge, at a new height from placeBackCloud.
		for (rowIndex = 0; rowIndex < backCloudX.length; rowIndex++) {
			for (colIndex = 0; colIndex < backCloudX[rowIndex].length; colIndex++) {
				if (backCloudX[rowIndex][colIndex]+100*backCloudWidths[rowIndex] <= 0) {
					backCloudX[rowIndex][colIndex] =100* (width + Math.abs(random.nextInt() % (4 * unit)));
					placeBackCloud(rowIndex, colIndex);
				}
				backCloudX[rowIndex][colIndex] -= backCloudSpeed[rowIndex];
			}
		}
		// The first 16 ticks only move the world; returning early skips the intro, shake and end
		// checks, so the level cannot end then.
		if (!introActive && introWait > 0) {
			introWait--;
			if (introWait == 0)
				introActive = true;
			return;
		}
		// Every third tick the intro counter steps 1, 2, 3; at 3 the next step is put off by
		// another 33 ticks; past 3 it turns and counts 2, 1, 0, which ends the intro and enables
		// steering.
		if (introActive && tick > introTick + introDelay) {
			introTick = tick;
			if (introRising) {
				introCounter++;
				if (introCounter == 3)
					introTick += unit; else if (introCounter > 3) {
					introRising = false;
					introCounter = 2;
				}
			} else {
				introCounter--;
				if (introCounter <= 0) {
					introActive = false;
					canMove = true;
				}
			}
		}
		// The camera offset is recomputed every tick after the intro wait.
		updateShake();
		if (lives > 0)
		{
		// The time limit is 1800 ticks. Ending with lives left counts as a win only if starsLeft
		// is 0, which onKey and render check.
		if (tick >= 30 * 60) {
			levelEnded = true;
			canMove = false;
		}
			}
			// Zero lives ends the level at once and starts the fall.
			if(lives==0)
			{
				falling=true;
				canMove=false;
				levelEnded=true;
			}
	}

	/**
	 * cameraRange works out to the GUI image height. cameraY is the camera offset, proportional to
	 * where the plane sits in its travel: with a 40 px GUI strip and the plane halfway down, it is
	 * 20. While shaking, it is nudged -3 or +2 every other tick, clamped to 0..cameraRange, for
	 * five nudges.
	 */
	private static void updateShake() {
		cameraRange = groundY - (groundY - SplashScreen.guiImage.getHeight());
		// Capped at 100 because the falling plane sinks past bottomLimit - planeHeight.
		cameraPercent = 100 * planeSprite.getY() / (bottomLimit - planeHeight);
		if (cameraPercent > 100)
			cameraPercent = 100;
		cameraY = cameraPercent * cameraRange / 100;
		if (shaking&&tick > lastShakeTick + 1) {
			lastShakeTick=tick;
			// cameraY is rebuilt from the plane position on each call, so nudges do not add up: a
			// shaken frame sits 3 px above or 2 px below the plain offset, and ticks between
			// nudges show it unshaken.
			if(shakeCounter%2==0)
			cameraY -= 3;
			else cameraY += 2;
			if(cameraY<0)cameraY=0;
			else if(cameraY>cameraRange)
				cameraY=cameraRange;
			shakeCounter++;
			if(shakeCounter>4){
				shaking=false;
				shakeCounter=0;
			}
			}
	}

	private static void placeBackCloud(int rowIndex, int colIndex) {
		// pick a height that does not overlap the other clouds of the same layer
		do {
			spacingValid = true;
			// Picks y in 0 up to 80% of groundY minus the cloud height, and retries while another
			// cloud of the layer lies strictly within one cloud height above or below; an equal y
			// is accepted. Slots not yet placed hold 0 and count as a cloud at y 0. The range must
			// be positive, since a zero divisor throws ArithmeticException.
			backCloudY[rowIndex][colIndex] = (short) (Math.abs(random.nextInt() % ((80 * groundY / 100) - backCloudHeights[rowIndex])));
			
				for (checkIndex = 0; checkIndex < backCloudY[rowIndex].length; checkIndex++) {
					if (checkIndex == colIndex)
						continue;
					if (backCloudY[rowIndex][colIndex] < backCloudY[rowIndex][checkIndex] && backCloudY[rowIndex][colIndex] > backCloudY[rowIndex][checkIndex] - backCloudHeights[rowIndex])
						spacingValid = false;
					if (spacingValid && backCloudY[rowIndex][colIndex] > backCloudY[rowIndex][checkIndex] && backCloudY[rowIndex][colIndex] < backCloudY[rowIndex][checkIndex] + backCloudHeights[rowIndex])
						spacingValid = false;
				}
		} while (!spacingValid);
	}

	/**
	 * Finds the furthest-right other palm in the row, counting from 0. If it still waits beyond
	 * spawnX, the new palm goes past it by that overshoot plus half a palm width; otherwise it
	 * starts at spawnX. A random 0..131 px is added. Example: spawnX 240, another palm at 300 and
	 * width 60 give 60 + 30 + 240 = 330, plus the random part.
	 */
	private static void placePalm(int rowIndex, int colIndex) {
		maxValue = 0;
		for (scanIndex = 0; scanIndex < palmX[rowIndex].length; scanIndex++) {
			if (scanIndex == colIndex)
				continue;
			if (palmX[rowIndex][scanIndex] > maxValue)
				maxValue = palmX[rowIndex][scanIndex];
		}
		if (maxValue > spawnX) {
			maxValue -= spawnX;
			maxValue += palmWidths[rowIndex] / 2;
		} else maxValue = 0;
		palmX[rowIndex][colIndex] = maxValue + spawnX + Math.abs(random.nextInt() % (4 * unit));
	}

	/**
	 * Star pauses. FIRE or 5 acts only once the level has ended: a loss restarts it, and a win
	 * either sends command 8 while campaignMode is false or raises unlockedLevel and sends 16.
	 * getGameAction throws IllegalArgumentException for an invalid key code, hence the empty
	 * catches.
	 */
	public final void onKey(int keyCode, boolean pressed) {
		if (pressed) {
			if (keyCode == Canvas.KEY_STAR) {
				canvas.setOverlayActive(true);
				return;
			}
			try {
				// FIRE or 5 is tested before steering and always returns, so it never steers;
				// before the level ends it does nothing.
				if (canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					if (levelEnded) {
						// Lost, or short of stars: the same level restarts with its schedules
						// kept.
						if (starsLeft != 0 || lives == 0) {
							resetLevel();
						} else {
							if (!((GameController) GameController.instance).campaignMode) {
								GameController.instance.handleCommand(8);
								return;
							}
							// In campaign mode the unlocked level count rises by one before
							// command 16 is sent.
							++((GameController) GameController.instance).unlockedLevel;
							GameController.instance.handleCommand(16);
						}
					}
					return;
				}
			} catch (Exception e) {}

			// Steering presses are dropped during the intro and after the end, so keys held
			// through the intro do nothing until pressed again.
			if (!canMove) return;

			// Diagonal keys 1, 3, 7 and 9 are matched on the raw key code and set two flags at
			// once.
			switch (keyCode) {
			case Canvas.KEY_NUM7:
				leftPressed = true;
				downPressed = true;
				return;

			case Canvas.KEY_NUM9:
				rightPressed = true;
				downPressed = true;
				return;

			case Canvas.KEY_NUM1:
				leftPressed = true;
				upPressed = true;
				return;

			case Canvas.KEY_NUM3:
				rightPressed = true;
				upPressed = true;
				return;
			}
			try {
				switch (canvas.getGameAction(keyCode)) {
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					upPressed = true;
					return;

				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					downPressed = true;
					return;

				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					leftPressed = true;
					return;

				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					rightPressed = true;
					return;
				}
			} catch (Exception e) {}
		} else {
			// Releases are not gated by canMove, so a flag set before the end still clears.
			switch (keyCode) {
			case Canvas.KEY_NUM7:
				leftPressed = false;
				downPressed = false;
				return;

			case Canvas.KEY_NUM9:
				rightPressed = false;
				downPressed = false;
				return;

			case Canvas.KEY_NUM1:
				leftPressed = false;
				upPressed = false;
				return;

			case Canvas.KEY_NUM3:
				rightPressed = false;
				upPressed = false;
				return;
			}
			try {
				switch (canvas.getGameAction(keyCode)) {
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					upPressed = false;
					return;

				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					downPressed = false;
					return;

				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					leftPressed = false;
					return;

				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					rightPressed = false;
					return;
				}
			} catch (Exception e) {}
		}
	}

	public final void onEnter() {}

	/**
	 * Opens the overlay for soft key code -2000; other soft keys do nothing.
	 */
	public final void onSoftKey(int keyCode, boolean pressed) {
		if (keyCode == -2000) 
			canvas.setOverlayActive(true);
	}

	/**
	 * Besides drawing, it re-rolls lightning offsets, moves the flash and hit sprites to their
	 * draw positions and updates the debug counters.
	 */
	public final void render(Graphics g) {
		// Once a second, debugText becomes the number of frames drawn since the last refresh and
		// the current tick.
		now=System.currentTimeMillis();
			if (now > lastFpsTime + 1000) {
				lastFpsTime = now;

				debugText = String.valueOf(frameCount);

				debugText += " ";
				debugText += String.valueOf(tick);

				frameCount = 0;
			}
		// World drawing is clipped to the area below the GUI strip.
		g.setClip(0, SplashScreen.guiImage.getHeight(), width, height-SplashScreen.guiImage.getHeight());
		// Shifts the world by the GUI height minus cameraY. With the plane at the top, the world
		// is drawn a full GUI height lower; at the bottom, it is not shifted. The shift is undone
		// after drawing with the same cameraY, which only updates change.
		g.translate(0, -cameraY + SplashScreen.guiImage.getHeight());
		for (drawIndex = 0; ;) {
			// Tiles the background across the width; at least one copy is drawn even if it is
			// wider than the screen.
			g.drawImage(backgroundImage, drawIndex, 0, Graphics.TOP | Graphics.LEFT);
			drawIndex += backgroundWidth;
			if (drawIndex >= width)
				break;
		}
		for (drawIndex = 0; drawIndex < backCloudX.length; drawIndex++) {
			for (innerDrawIndex = 0; innerDrawIndex < backCloudX[drawIndex].length; innerDrawIndex++) {
				// backCloudX is in 1/100 px; clouds still to the right of the screen are skipped.
				if (backCloudX[drawIndex][innerDrawIndex] <= 100*width){
					g.drawImage(backCloudImages[drawIndex], backCloudX[drawIndex][innerDrawIndex]/100, backCloudY[drawIndex][innerDrawIndex], Graphics.TOP | Graphics.LEFT);
				}}
		}
		for(drawIndex=0;drawIndex<palmX[0].length;drawIndex++)
		if (palmX[0][drawIndex] <= width)
			g.drawImage(palmImages[0], palmX[0][drawIndex], groundY , Graphics.BOTTOM | Graphics.LEFT);

		// Draw order sets depth: background, background clouds, back palms, stars, storm clouds,
		// balloons, birds, plane, front palms.
		for (drawIndex = 0; drawIndex < starSprites.length; drawIndex++) {
			if (starActive[drawIndex])
				starSprites[drawIndex].paint(g);
		}

		for (drawIndex = 0; drawIndex < cloudSprites.length; drawIndex++) {
			for (innerDrawIndex = 0; innerDrawIndex < cloudSprites[drawIndex].length; innerDrawIndex++) {
				if (cloudActive[drawIndex][innerDrawIndex]) {
					cloudSprites[drawIndex][innerDrawIndex].paint(g);
					if (drawIndex == cLarge && cloudSprites[drawIndex][innerDrawIndex].getFrame() == 3) {
							// New lightning offsets on every render during ticks divisible by 3,
							// on top of those picked when the frame turned to 3.
							if(tick%3==0){
						flashOffsets[innerDrawIndex][0] = (short) Math.abs(random.nextInt() % (60 * cloudSprites[drawIndex][innerDrawIndex].getWidth() / 100));
						flashOffsets[innerDrawIndex][1] = (short) Math.abs(random.nextInt() % (60 * cloudSprites[drawIndex][innerDrawIndex].getWidth() / 100));
							}
						// Frame 0 hangs from the cloud's middle line, and frame 1 sits right above
						// it.
						flashSprite.setFrame(0);
						flashSprite.setPosition(flashOffsets[innerDrawIndex][0] + cloudSprites[drawIndex][innerDrawIndex].getX(),
							cloudSprites[drawIndex][innerDrawIndex].getY() + cloudSprites[drawIndex][innerDrawIndex].getHeight() / 2);
						flashSprite.paint(g);
						flashSprite.setFrame(1);
						flashSprite.setPosition(flashOffsets[innerDrawIndex][1] + cloudSprites[drawIndex][innerDrawIndex].getX(),
							cloudSprites[drawIndex][innerDrawIndex].getY() + cloudSprites[drawIndex][innerDrawIndex].getHeight() / 2 - flashSprite.getHeight());
						flashSprite.paint(g);
					}
				}
			}
		}
		g.setColor(0xeeeeee);
		for (drawIndex = 0; drawIndex < balloonSprites.length; drawIndex++) {
			if (balloonActive[drawIndex]) {
				balloonSprites[drawIndex].paint(g);
				innerDrawIndex=balloonSprites[drawIndex].getFrame();
				// The string runs from the bottom centre down to twice the balloon height below
				// its top, leaning 1 px against the sway; the last pop frames 4, 9 and 14 have no
				// string.
				if(innerDrawIndex!=4&&innerDrawIndex!=9&&innerDrawIndex!=14)
				if(balloonDirections[drawIndex])
				g.drawLine(balloonSprites[drawIndex].getX()+balloonSprites[drawIndex].getWidth()/2,
					balloonSprites[drawIndex].getY()+balloonSprites[drawIndex].getHeight()-1,
					balloonSprites[drawIndex].getX()+balloonSprites[drawIndex].getWidth()/2+1,
					balloonSprites[drawIndex].getY()+2*balloonSprites[drawIndex].getHeight());
				else g.drawLine(balloonSprites[drawIndex].getX()+balloonSprites[drawIndex].getWidth()/2,
					balloonSprites[drawIndex].getY()+balloonSprites[drawIndex].getHeight()-1,
					balloonSprites[drawIndex].getX()+balloonSprites[drawIndex].getWidth()/2-1,
					balloonSprites[drawIndex].getY()+2*balloonSprites[drawIndex].getHeight());
			}
		}
		for (drawIndex = 0; drawIndex < birdSprites.length; drawIndex++) {
			if (birdActive[drawIndex])
				birdSprites[drawIndex].paint(g);
		}

		if (state == -1)
			planeSprite.paint(g);
		else switch (state) {
		case 1:
		case 0:
			// Lines the taller hit sprite up with the plane's bottom edge.
			hitSprite.setPosition(planeSprite.getX(), planeSprite.getY() - (hitSprite.getHeight() - planeHeight));
			hitSprite.paint(g);
			break;
		}
		// Front palms are drawn after the plane so it passes behind them.
		for(drawIndex=0;drawIndex<palmX[1].length;drawIndex++)
		if (palmX[1][drawIndex] <= width)
			g.drawImage(palmImages[1], palmX[1][drawIndex], groundY , Graphics.BOTTOM | Graphics.LEFT); 
		// The clip is widened for the text, but the camera shift still applies, so the ready text
		// and the end messages move with it.
		g.setClip(0, 0, width, height);
		if (introActive) {
			GameController.smallFont.drawString(g, ((GameController) GameController.instance).readyText, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (levelEnded) {
			SplashScreen.getInstance().drawTextBox(g);
			// The message follows onKey's check: no lives means lost, missing stars means not
			// enough, otherwise won.
			if (lives == 0)
			{
				GameController.altFont.drawString(g, ((GameController) GameController.instance).lostText, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (starsLeft != 0) {
				GameController.altFont.drawString(g, ((GameController) GameController.instance).notEnoughText, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER);
			} else {
				GameController.altFont.drawString(g, ((GameController) GameController.instance).wonText, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER);
			}
			GameController.smallFont.drawString(g, ((GameController) GameController.instance).buttonText, width >> 1, (height >> 1) + GameController.smallFont.getCharHeight(), Graphics.HCENTER | Graphics.BOTTOM);
		}
		// Undoes the shift with the same cameraY, so the HUD is drawn unshifted.
		g.translate(0, cameraY - SplashScreen.guiImage.getHeight());
		g.setClip(0, 0, width, height);
		if (showDebug)
			GameController.smallFont.drawString(g, debugText, 0, SplashScreen.guiImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		SplashScreen.getInstance().drawHud(g, starsLeft, level, lives);
		SplashScreen.drawWave(g);
		frameCount++;
	}
}
