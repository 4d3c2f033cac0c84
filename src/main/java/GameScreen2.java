/*
 * Runs one screen of a tile-based side-scrolling game as a state machine on the integer `state`:
 * onUpdate advances it once per tick, render draws according to it, and onKey, onSoftKey and
 * updateHeroInput turn key presses into bits in hero.heldKeys or into state and controller-command
 * changes. Entering a level (state 8, enterLevel) reads a binary level resource with loadLevel,
 * which fills static tile attributes, run-length layer data and enemy spawn triples. decodeLayer
 * then expands those runs into the two TileMap layers, and spawnEnemies fills the enemies array.
 * Level data, scroll position and checkpoint values are static fields shared across these methods
 * and read by the hero and enemy classes. onUpdate and render are both synchronized on the
 * instance, so a frame is not drawn in the middle of a tick. computeViewport (state 0) must run
 * before any level load, because setupLayer and the scroll limits use the viewport size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
   extends GameScreen
{

   /**
    * Sprite pack that BitmapFont.loadImage reads for the tilesets, background, player, menu icon
    * and most enemy images.
    */
   private static final String     kSpritePath  = "/platform.ajp";
   /**
    * Header property names. Their position in headerKeys fixes the headerValues slot each one
    * fills: background 0, backcolor 1, btileset 2, tileset 3, music 4, time 5, fxs 6, herox 7,
    * heroy 8.
    */
   private static final String     kStringBackd = "background";
   private static final String     kStringBackc = "backcolor";
   private static final String     kStringBtile = "btileset";
   private static final String     kStringTile  = "tileset";
   private static final String     kStringMusic = "music";
   private static final String     kStringTime  = "time";
   private static final String     kStringFxs   = "fxs";
   private static final String     kStringCx    = "herox";
   private static final String     kStringCy    = "heroy";
   /**
    * Base slot in enemySprites for the shared enemy image that loadSprites always loads first.
    */
   private static final int        kGameSprites = 0;
   private static final int[]      kColorKeys   = {
                                                0x99B6FF, 0xC0D4DE, 0x1B1303, 0xFDFDA6
                                                };
   /**
    * Starting size only; computeViewport replaces both values with the canvas size.
    */
   public static int               screenWidth  = 128;
   public static int               screenHeight = 128;
   /**
    * Foreground layer. distanceToFloor tests its attributes for solid ground, and render draws it
    * over backLayer.
    */
   public static TileMap           tileLayer    = new TileMap("t");
   /**
    * Background tile layer. It is drawn first, and getSectionData sends it every layer id other
    * than "tiles".
    */
   public static TileMap           backLayer    = new TileMap("bt");
   /**
    * Surface height per pixel column, with 32 entries per row to match the 32-pixel tiles given to
    * setup. distanceToFloor picks the row from bits 8 to 15 of a tile's attributes and the column
    * from the pixel x inside the tile. Row 0 is empty. Rows 1 and 2 rise from 0 to 15 and from 16
    * to 31. Rows 3 and 4 fall back from 31 to 16 and from 15 to 0. For example, row 1 at pixel 10
    * gives 5.
    */
   public static final byte[][]    slopeTable   = {
                                                {},
                                                {
                                                0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
                                                11, 11, 12, 12, 13, 13, 14, 14, 15, 15
                                                },
                                                {
                                                16, 16, 17, 17, 18, 18, 19, 19, 20,
                                                20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27, 28, 28,
                                                29, 29, 30, 30, 31, 31
                                                },
                                                {
                                                31, 31, 30, 30, 29, 29, 28, 28, 27,
                                                27, 26, 26, 25, 25, 24, 24, 23, 23, 22, 22, 21, 21, 20, 20, 19, 19,
                                                18, 18, 17, 17, 16, 16
                                                },
                                                {
                                                15, 15, 14, 14, 13, 13, 12, 12, 11,
                                                11, 10, 10, 9, 9, 8, 8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0,
                                                0
                                                }
                                                };
   /**
    * Five rows shifted right by one gives 2.
    */
   public static final int         slopeCount   = slopeTable.length >>1;
   /**
    * Map size in tiles, read from the level file. decodeLayer wraps runs at mapCols, and
    * setupLayer sizes each layer one tile larger in both directions.
    */
   public static int               mapCols      = 0;
   public static int               mapRows      = 0;
   /**
    * Filled by getSectionProps: slot 0 holds 0, and slots 1 to count hold the enemy type read from
    * the file. spawnEnemies indexes it with the spawn's type value.
    */
   public static int[]             enemyTypes;
   /**
    * Spawn records stored flat as x, y, type triples, so entry i occupies indices 3i to 3i+2.
    */
   public static short[]           enemySpawns;
   private static final String[]   headerKeys   = {
                                                kStringBackd, kStringBackc, kStringBtile, kStringTile, kStringMusic,
                                                kStringTime, kStringFxs, kStringCx, kStringCy
                                                };
   /**
    * One byte per header key, filled by getPropHeader. Slots 7 and 8 are never written there,
    * because those keys go to the hero instead.
    */
   public static byte[]            headerValues = new byte[headerKeys.length];

   //------------------------------------------------------------------------------------
   // General Variables
   //------------------------------------------------------------------------------------
   public static Image             hudImage;
   /**
    * Score progress needed to finish a level: 40 or 30, chosen in enterLevel. drawHud shows how
    * much is still missing, never below 0.
    */
   private static int              progressTarget;
   /**
    * Single player object shared by every method and by enemies through interact.
    */
   public static final Player2     hero         = new Player2();
   //
   private static long             lastTickTime = 0;
   //
   public static int               state        = 0;
   //
   private static byte             lastLevel    = -1;
   /**
    * Zero-based level number. The level resource name uses levelIndex + 1, for example l3.ajm for
    * index 2.
    */
   public static byte              levelIndex   = 0;
   /**
    * True while the hero stands at the map end without enough progress. render then draws the text
    * box, and FIRE in onKey reloads the level.
    */
   public static boolean           showDialog;

   //------------------------------------------------------------------------------------
   // Backgound Variables
   //------------------------------------------------------------------------------------
   private static byte             lastBackground = -1;
   /**
    * Width of the background image, used as the horizontal step when render tiles it across the
    * screen.
    */
   private static int              backWidth      = 0;
   /**
    * Reloaded in enterLevel only when header slot 0 differs from lastBackground.
    */
   public static Image             background     = null;
   public static Image             menuImage      = null;

   //------------------------------------------------------------------------------------
   // Enemy Variables
   //------------------------------------------------------------------------------------
   public static Image[]           enemySprites   = null;
   /**
    * Index of the last filled slot in enemies, or -1 when there are none. createEnemy
    * pre-increments it, and every loop over enemies runs from this index down to 0.
    */
   public static byte              enemyCount     = -1;
   /**
    * Fixed capacity of 70, so enemyCount must stay at 69 or below.
    */
   public static Enemy[]           enemies        = new Enemy[70];
   /**
    * Set by spawnEnemies when a created enemy is a BossEnemy; otherwise it stays null for the
    * level.
    */
   public static BossEnemy         boss;

   //------------------------------------------------------------------------------------
   // Music Variables
   //------------------------------------------------------------------------------------
   public static byte              musicIndex     = -1;
   //------------------------------------------------------------------------------------
   // Key
   //------------------------------------------------------------------------------------
   public static int               pendingTransition;
   /**
    * In state 11 this acts as a one-tick delay. The first tick sets it, the next tick clears it
    * and leaves the state, using pendingTransition to choose between countdown (-1) and scrolling.
    * State 6 uses it the same way, with pendingTransition deciding whether the checkpoint is kept.
    */
   public static boolean           keyPending;
   //------------------------------------------------------------------------------------
   // Viewport Variables
   //------------------------------------------------------------------------------------
   public static int               viewportWidth;
   /**
    * Both sizes are set by computeViewport as the screen size rounded up to 32-pixel blocks. They
    * are used for tile counts, scroll limits, visibility tests and the wipe grid.
    */
   public static int               viewportHeight;
   /**
    * computeViewport sets both offsets to 0; render adds them to the scroll offsets when drawing.
    */
   public static int               offsetY;
   public static int               offsetX;
   //------------------------------------------------------------------------------------
   // Game State Variables
   //------------------------------------------------------------------------------------
   // Checkpoint system
   public static byte              checkpointLevel = -1;
   /**
    * Checkpoint position, copied to hero.pendingX and pendingY when set or restored. checkpointX 0
    * makes enterLevel use the header start position instead.
    */
   public static int               checkpointX   = 0;
   public static int               checkpointY   = 0;
   /**
    * hero.scoreProgress saved at the checkpoint, put back when the hero dies or the player retries
    * from state 6.
    */
   public static short             savedProgress = 0;
   // Timer
   public static short             timer         = 200;
   //------------------------------------------------------------------------------------
   // Scrolling Variables
   //------------------------------------------------------------------------------------
   public static int               maxScrollY;
   /**
    * Scroll limits, computed in enterLevel from the map's pixel size and the viewport size.
    */
   public static int               maxScrollX;
   /**
    * Horizontal distance between the hero and the left edge of the view. hero.scrollX is derived
    * as posX - scrollOffset.
    */
   public static int               scrollOffset;
   /**
    * A quarter and three quarters of the viewport width. Example: 256 gives 64 and 192.
    */
   public static int               scrollMarginLeft;
   public static int               scrollMarginRight;
   /**
    * When false, or when the hero is dead, the view stops following and the hero is kept inside
    * the screen instead.
    */
   public static boolean           followCamera  = true;
   // Hero reached the end of the map
   public static boolean           endReached     = false;
   //
   private static int              parallaxOffset;
   /**
    * Set when the up key is released mid-jump. Player code outside this screen can read it to cut
    * the jump short.
    */
   public static boolean           jumpReleased    = false;
   /**
    * Grows by 4 on each drawWipe call. enterLevel resets it to 0.
    */
   public static int               wipeProgress;
   /**
    * Set by drawWipe once the screen is fully black. State 13 waits for it before moving to the
    * next level.
    */
   public static boolean           wipeDone;
   // Screen shake frames
   public static byte              shakeTimer;

   /**
    * Frame counter for the bobbing menu icon, cycling 0 to 5 in render.
    */
   public static int               animTick       = 0;

   /**
    * Reads a short count followed by that many (UTF key, byte value) pairs. Keys matching the
    * first seven headerKeys are stored in headerValues, herox and heroy go to the hero's pending
    * position, and other keys are read and ignored. Any read error ends the header quietly and
    * keeps what was already stored.
    */
   private static void getPropHeader(DataInputStream is) {
      // Seven keys are compared, so herox and heroy (slots 7 and 8) are only handled by the checks
      // below.
      int length = headerKeys.length - 2;
      try {
         int pCount = is.readShort();
         for (int p = 0; p < pCount; p++) {
            String key = is.readUTF();
            byte value = is.readByte();
            for (int i = 0; i < length; i++) {
               if (headerKeys[i].equals(key)) {
                  headerValues[i] = value;
                  break;
               }
            }

            // The value is a signed byte, so a start coordinate here lies in -128 to 127.
            if (key.equals(headerKeys[7])) {
               hero.pendingX = value;
            } else if (key.equals(headerKeys[8])) {
               hero.pendingY = value;
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Reads one section record: 5 skipped bytes, an id string, an image name that is discarded, 2
    * skipped bytes, then a short count. For "btiles" and "tiles" the count is the number of tile
    * attribute entries read into that layer. For "enemies" it is the number of type codes that
    * follow.
    */
   private final static void getSectionProps(DataInputStream is) {
      try {
         is.skip(5);
         String id = is.readUTF();
         is.readUTF(); // image name
         is.skip(2);
         short count = is.readShort();
         // Only these three ids read a body; for any other id nothing past the count is read.
         if (id.equals("btiles")) {
            backLayer.readTileAttributes(is, count);
         } else if (id.equals("tiles")) {
            tileLayer.readTileAttributes(is, count);
         } else if (id.equals("enemies")) {
            // Sized count + 1 so the file's first type lands in slot 1.
            enemyTypes = new int[count + 1];
            // Slot 0 stays 0 so the spawn type index can be used directly; file types land at 1 to
            // count.
            enemyTypes[0] = 0; // first empty
            for (int i = 0; i < count; i++) {
               // Unsigned read, so each type lies in 0 to 65535.
               enemyTypes[i + 1] = is.readUnsignedShort();
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Reads one layer data block. For "enemies", a false flag means a short spawn count and that
    * many x, y, type triples follow. For any tile layer, a true flag means a skipped short, a
    * short run count and that many run entries follow. When the tile flag is false, nothing more
    * is read and runData stays as loadLevel cleared it.
    */
   private final static void getSectionData(DataInputStream is) {
      short count;
      TileMap layer;
      try {
         String id = is.readUTF();
         if (id.equals("enemies")) {
            // enemy layer
            if (!is.readBoolean()) {
               // Three shorts per spawn. A count of 4 gives an array of 12.
               enemySpawns = new short[is.readShort() * 3];
               for (int i = 0; i < enemySpawns.length; i += 3) {
                  enemySpawns[i] = is.readShort(); // x
                  enemySpawns[i + 1] = is.readShort(); // y
                  // readChar is unsigned 16-bit. Casting to short makes values from 32768 up
                  // negative, for example 65535 becomes -1, and spawnEnemies skips negative types.
                  enemySpawns[i + 2] = (short) is.readChar(); // type
               }
            }
         } else {
            // Any id other than "tiles" selects backLayer.
            layer = (id.equals("tiles") ? tileLayer : backLayer);
            if (is.readBoolean()) {
               // RL encoded layer
               is.readShort(); // max
               // Each run entry packs the run length in its high byte and the tile number in its
               // low byte; decodeLayer unpacks them.
               count = is.readShort();
               layer.runData = new short[count];
               for (int i = 0; i < count; i++) {
                  layer.runData[i] = is.readShort();
               }
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   /***************************************************************************
    * loadLevel
    * 
    * @param filePath
    *           level resource path
    **************************************************************************/
   private boolean loadLevel(String filePath) {
      // Level data is nulled and collected before reading so old and new arrays are not held at
      // the same time. The result is false only when an IOException occurs; other exceptions leave
      // this method.
      boolean done = true;
      tileLayer.tileAttributes = null;
      backLayer.tileAttributes = null;
      enemyTypes = null;
      tileLayer.runData = null;
      backLayer.runData = null;
      enemySpawns = null;
      System.gc();
      try {
         DataInputStream is = new DataInputStream(getClass().getResourceAsStream(filePath));
         // File layout: 6 skipped bytes, column and row counts as unsigned shorts, 4 skipped
         // bytes, the property header, a section count byte with its section records, then a layer
         // count byte with its data blocks. The order must match, because every read continues
         // where the last one stopped.
         is.skip(6);
         mapCols = is.readUnsignedShort();
         mapRows = is.readUnsignedShort();
         is.skip(4);
         // read properties
         getPropHeader(is);
         // read sections
         byte numSections = is.readByte();
         for (int section = 0; section < numSections; section++) {
            getSectionProps(is);
         }
         // read data
         byte numLayers = is.readByte();
         for (int section = 0; section < numLayers; section++) {
            getSectionData(is);
         }
         is.close();
      } catch (IOException ioe) {
         done = false;
      }
      System.gc();
      return done;
   }

   /***************************************************************************
    * spawnEnemies
    **************************************************************************/
   private void spawnEnemies() {
      // Creates one enemy per spawn triple whose type is not negative, mapping the spawn's type
      // through enemyTypes. It relies on enterLevel having reset enemyCount to -1, so the first
      // enemy lands in slot 0. A boss also builds its children, and a SelectorSprite builds its
      // child.
      clearEnemies();
      int length = enemySpawns.length;
      // Cleared first so a level without a boss does not keep the previous level's boss.
      boss = null;
      for (int i = 0; i < length; i += 3) {
         if (enemySpawns[i + 2] > -1) {
            Enemy e = createEnemy(enemyTypes[enemySpawns[i + 2]], enemySpawns[i], enemySpawns[i + 1]);
            if (e instanceof BossEnemy) {
               boss = (BossEnemy) e;
               boss.createChildren();
            }

            if (e instanceof SelectorSprite) {
               ((SelectorSprite) e).createChild();
            }
         }
      }
   }

   /**
    * Two passes. First, tiles whose attribute has bit 0x80 set are paired in order: the 1st with
    * the 2nd, the 3rd with the 4th, and so on. The first tile of each pair receives addAnimFrame's
    * result in the bits above 16. Second, run entries are expanded into setTile calls row by row.
    * For example, if tiles 4 and 9 are flagged, attribute 4 keeps its low 16 bits and gains
    * addAnimFrame(4, 9) << 16.
    */
   private final static void decodeLayer(TileMap layer) {
      // check for animations
      int limit = layer.tileAttributes.length;
      int animation = -1;
      for (int t = 0; t < limit; t++) {
         if ((layer.tileAttributes[t] & 0x80) == 0x80) {
            // tile is a frame of an animation
            if (animation == -1) {
               // keep the index of the first animation frame
               animation = t;
            } else {
               // flag first animation frame with the animation data
               layer.tileAttributes[animation] = (layer.tileAttributes[animation] & 0xFFFF);
               layer.tileAttributes[animation] = ((layer.tileAttributes[animation])
                  | (layer.addAnimFrame((byte) animation, (byte) t)) << 16);
               // Reset animation frame
               animation = -1;
            }
         }
      }

      // Expansion starts at column 0, row 0, and moves right through the map one run at a time.
      int maxRuns = layer.runData.length;
      int absX = 0, absY = 0;
      for (int iLayerTile = 0; iLayerTile < maxRuns; iLayerTile++) {
         // decompress RL encoded layer
         int run = ((char) layer.runData[iLayerTile]) >>8;
         // The low byte is cast to a signed byte, so tile numbers 128 to 255 become negative. Like
         // tile 0, they write nothing but still advance the position.
         byte tile = (byte) (layer.runData[iLayerTile] & 0xFF);
         if (tile > 0) {
            for (int i = 0; i < run; i++) {
               // A tile number beyond the attribute table is written as 0 for this and every
               // remaining cell of the run.
               if (tile > (layer.tileAttributes.length - 1)) {
                  // discard tile
                  tile = 0;
               }
               // A run that passes the row end continues on the next row. Example with mapCols 20,
               // absX 18, run 5: columns 18 and 19 of row y, then columns 0 to 2 of row y + 1.
               if (absX + i >= mapCols) {
                  layer.setTile(absX + i - mapCols, absY + 1, tile);
               } else {
                  layer.setTile(absX + i, absY, tile);
               }
            }
         }
         // The position advances by the run length even for empty runs. Continuing the example,
         // absX 23 becomes row y + 1, column 3.
         absX += run;
         if (absX >= mapCols) {
            absY += absX / mapCols;
            absX %= mapCols;
         }
      }
   }

   /**
    * Adds amount to current. Only a result exactly equal to wrapSize goes back to min, and a
    * result below min goes to wrapSize - 1. Example with min 0 and wrapSize 5: 4 + 1 gives 0, and
    * 0 - 1 gives 4.
    */
   public static int wrapIndex(int current, int min, int amount, int wrapSize) {
      current += amount;
      if (current == wrapSize) {
         current = min;
      }
      // Wrap around for values below the minimum
      if (current < min) {
         current = wrapSize - 1;
      }
      return current;
   }

   /**
    * Returns the height of the first floor surface at or below the given point, measured in pixels
    * up from the map bottom, or -1 when no solid tile lies in that column down to mapHeight.
    * Attribute bit 1 marks solid, and bits 0x21 together mark a solid slope whose slopeTable row
    * is in bits 8 to 15. Example with 32-pixel tiles and mapHeight 10: a flat floor at row 7 gives
    * 96. A row-1 slope at pixel 10 gives 96 - (32 - 5) = 69.
    */
   public final static int distanceToFloor(int bottomX, int bottomY) {
      // Calculate the map cell to test
      int row = bottomY / TileMap.tileHeight;
      // Integer division finds the cell, and the remainder below gives the column inside the tile
      // used for slopes.
      int col = bottomX / TileMap.tileWidth;

      // Pixel offset inside the tile
      int pixelX = bottomX % TileMap.tileWidth;

      // Solid flag of the starting tile
      int flag = (tileLayer.tileAttributes[tileLayer.getTile(col, row)] & 1);

      // Find the row with a solid tile if the starting tile isn't solid
      while (row < TileMap.mapHeight && flag == 0) {
         row++;
         flag = (tileLayer.tileAttributes[tileLayer.getTile(col, row)] & 1);
      }

      // The tile is read before the range check, using the row where the scan stopped.
      byte tile = tileLayer.getTile(col, row);
      if (row == TileMap.mapHeight) {
         // No floor found, just return an invalid height
         return -1;
      } else {
         // Sloped solid tiles
         if ((tileLayer.tileAttributes[tile] & 0x21) == 0x21) {
            // Bits 8 to 15 of the attributes choose the slopeTable row.
            int rowIndex = (tileLayer.tileAttributes[tile] >>8) & 0xFF;
            int amount = TileMap.tileHeight - slopeTable[rowIndex][pixelX];

            return ((TileMap.mapHeight - row) * TileMap.tileHeight) - amount;
         } else {
            return (TileMap.mapHeight - row) * TileMap.tileHeight;
         }
      }
   }

   /**
    * Records the current level, the given position and the hero's progress as the checkpoint, and
    * copies the position to the hero's pending start. It returns false without changes when the
    * same level and position are already stored.
    */
   private static boolean setCheckpoint(int x, int y) {
      if (checkpointLevel == levelIndex && x == checkpointX && y == checkpointY) {
         return false;
      } else {
         checkpointLevel = levelIndex;
         hero.pendingX = checkpointX = x;
         hero.pendingY = checkpointY = y;
         savedProgress = hero.scoreProgress;
         return true;
      }
   }

   /**
    * Returns true on the first call (lastTickTime 0) or once more than delay ms have passed since
    * the last true result; only a true result moves lastTickTime. Example with delay 600, last
    * true at 1000: a call at 1500 gives false, and a call at 1700 gives true.
    */
   private static boolean isTimeReady(int delay) {
      if (lastTickTime != 0 && System.currentTimeMillis() - lastTickTime - delay <= 0) {
         return false;
      } else {
         lastTickTime = System.currentTimeMillis();
         return true;
      }
   }

   /***************************************************************************
    * drawHud
    * 
    * @param g
    *           graphics context
    **************************************************************************/
   private static void drawHud(Graphics g) {
      // HUD background
      g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Draw level number
      GameController.smallFont.drawString(g, ((GameController) GameController.instance).levelLabel + (levelIndex + 1),
         5, hudImage.getHeight() >>1, Graphics.LEFT | Graphics.VCENTER);
      // Draw lives
      GameController.smallFont.drawString(g, ((GameController) GameController.instance).countPrefix + hero.lives,
         120 + GameController.smallFont.getStringWidth(((GameController) GameController.instance).countPrefix), hudImage
            .getHeight() >>1, Graphics.HCENTER | Graphics.VCENTER);
      // Draw remaining progress
      GameController.smallFont.drawString(g,
         ((GameController) GameController.instance).countPrefix + (progressTarget - Math.min(hero.scoreProgress, progressTarget)),
         235, hudImage.getHeight() >>1, Graphics.RIGHT | Graphics.VCENTER);
   }

   /**
    * Rounds the viewport width up to the next multiple of 32 whenever it is not one already. The
    * height is rounded up only when its remainder is above 16. Example 240x320: width 240 % 32 =
    * 16 becomes 256, and height 320 stays. Example 176x208: width becomes 192, and height stays
    * 208 because 208 % 32 = 16 is not above 16.
    */
   private void computeViewport() {
      screenWidth = canvas.width;
      screenHeight = canvas.height;
      //Realign the level to a higher multiple of the block size (32)
      offsetX = 0;
      offsetY = 0;
      if (screenWidth % 32 != 0) {
         viewportWidth = screenWidth - (screenWidth % 32) + 32;
      } else {
         viewportWidth = screenWidth;
      }
      if ((screenHeight % 32) > 16) {
         viewportHeight = screenHeight - (screenHeight % 32) + 32;
      } else {
         viewportHeight = screenHeight;
      }
      viewportWidth -= offsetX;
      viewportHeight -= offsetY;
      // The scroll margins split the rounded viewport into quarters. Width 256 gives 64 and 192.
      scrollMarginLeft = viewportWidth >>2;
      scrollMarginRight = (viewportWidth >>2) * 3;
   }

   /**
    * Reloads a layer's tileset image only when layerIndex differs from the layer's activeIndex.
    * The image name is layer.name followed by "1", so layerIndex only decides whether a reload
    * happens. After an IOException, activeIndex is still updated, so the same index does not retry
    * the load.
    */
   private final static void setupLayer(byte layerIndex, TileMap layer) {
      // Reload the tileSet from the pool
      if (layer.activeIndex != layerIndex) { // only when modified
         try {
            layer.tileset = BitmapFont.loadImage(kSpritePath, layer.name + "1");
         } catch (IOException ioe) {
            System.out.println("Error loading tileset!");
            ioe.printStackTrace();
         }
         layer.activeIndex = layerIndex;
         System.gc();
      }

      // Layers are sized one tile wider and taller than the map file, with 32x32 tiles.
      layer.setup(mapCols + 1, mapRows + 1, 32, 32);
      // Visible tiles plus one extra in each direction, so partly shown tiles at the scroll edges
      // get drawn. Example 256x320 with 32-pixel tiles: 9 columns, and 10 + 0 + 1 = 11 rows.
      layer.setViewport(viewportWidth / TileMap.tileWidth + 1,
         viewportHeight / TileMap.tileHeight + ((viewportHeight % TileMap.tileHeight) > 0 ? 1 : 0) + 1);
   }

   /**
    * Prepares a level for play. It runs from state 8 on a new level, after a death and after a
    * retry. When levelIndex differs from lastLevel, it reloads sprites, map data and tilesets,
    * then refreshes the background, timer and scroll limits. It places the hero, expands both
    * layers and spawns enemies. Layers must be decoded after loadLevel has filled their attributes
    * and runs, and the enemyCount reset must come before spawnEnemies.
    */
   private void enterLevel() {
      wipeProgress = 0;
      endReached = false;
      if (((GameController) GameController.instance).musicEnabled) {
         // The progress needed to finish depends on the controller's musicEnabled flag: 40 when
         // set, 30 otherwise.
         progressTarget = 40;
      } else {
         progressTarget = 30;
      }
      byte index;
      // The hero starts at the checkpoint by default. The branches below may replace this with the
      // header start.
      int startX = checkpointX;
      int startY = checkpointY;
      // levelIndex starts at 0
      if (!((GameController) GameController.instance).campaignMode) {
         // The loading screen's target is one-based, so subtracting one gives the zero-based
         // levelIndex; both branches compute the same value.
         levelIndex = (byte) (((GameController) GameController.instance).loadingScreen.loadTarget - 1);
      } else {
         levelIndex = (byte) (((GameController) GameController.instance).loadingScreen.loadTarget - 1);
      }
      // Check if we are moving to a new level
      if (lastLevel != levelIndex) {
         // Clear any old enemies
         if (enemyCount != -1) {
            clearEnemies();
         }
         try {
            // Level index 8 frees the current sprites and loads the five-image set. Other levels
            // load the seven-image set only when no sprites are loaded, so that set survives
            // between levels.
            if (levelIndex == 8) {
               // Free memory for sprites used on the last level
               releaseSprites();
               // Boss sprite set
               loadSprites((byte) 5);
            } else if (enemySprites == null) {
               loadSprites((byte) 7);
            }
         } catch (IOException ioe) {
            System.out.println("Failed to load sprites.\n");
         }
         // Build
         loadLevel("l" + Integer.toString(levelIndex + 1) + ".ajm");
         // On a level that is not the checkpoint level, the hero starts at the header herox/heroy.
         // For level indices 1 and 2, that start is also stored as the new checkpoint.
         if (levelIndex != checkpointLevel) {
            if (levelIndex > 0 && levelIndex < 3) {
               setCheckpoint(hero.pendingX, hero.pendingY);
            }
            startX = hero.pendingX;
            startY = hero.pendingY;
         }
         // Header slots 2 and 3 act as tileset ids. setupLayer reloads an image only when the id
         // changes.
         index = headerValues[2];
         setupLayer(index, backLayer);
         index = headerValues[3];
         setupLayer(index, tileLayer);
         // Level title Text
         String title = "LEVEL " + (levelIndex + 1);
      }
      // Check for changes to the background      
      index = headerValues[0];
      // A new background is loaded only when header slot 0 changes. The image name is always "b1".
      if (lastBackground != index) {
         try {
            background = BitmapFont.loadImage(kSpritePath, "b1");
         } catch (IOException e) {
            e.printStackTrace();
         }
         lastBackground = index;
         System.gc();
      }
      // Read after the reload so the tiling step in render matches the current image.
      backWidth = background.getWidth();
      // Track the music index
      index = headerValues[4];
      if (musicIndex != index) {
         musicIndex = index;
      }
      lastLevel = levelIndex;
      // reset timer
      timer = (short) (headerValues[5] * 10);
      // The hero starts a quarter of the viewport from the left edge of the view.
      scrollOffset = viewportWidth >>2;
      followCamera = true;
      // The vertical limit keeps a 32-pixel margin and is raised to 0 on maps shorter than the
      // view. The horizontal limit keeps 16 pixels and is not clamped.
      maxScrollY = TileMap.pixelHeight - viewportHeight - 32;
      if (maxScrollY < 0) {
         maxScrollY = 0;
      }
      maxScrollX = TileMap.pixelWidth - viewportWidth - 16;
      // Reposition hero
      if (checkpointX == 0 || levelIndex == 3) {
         startX = hero.pendingX;
         startY = hero.pendingY;
      }
      hero.spawn(startX, startY);
      // Add enemies
      enemyCount = -1;
      // Decode the tile layers
      decodeLayer(tileLayer);
      decodeLayer(backLayer);
      spawnEnemies();
      System.gc();
   }

   /**
    * Places a new enemy in the next slot of enemies and returns it. The first enemy after a reset
    * lands in slot 0, and the array's 70 slots bound how many can exist.
    */
   public static Enemy createEnemy(int type, int x, int y) {
      Enemy em = null;
      // DEBUG
      System.out.println("Enemy count: " + enemyCount);
      // The pre-increment means enemyCount always indexes the newest enemy.
      enemies[++enemyCount] = em = Enemy.create(x, y, type);
      return em;
   }

   /**
    * Drops every enemy image and the array itself, so the next loadSprites call builds a fresh
    * set. It does nothing when nothing is loaded.
    */
   private static void releaseSprites() {
      if (enemySprites == null) {
         return;
      }
      for (int img = 0; img < enemySprites.length; img++) {
         enemySprites[img] = null;
      }
      enemySprites = null;
      System.gc();
   }

   /**
    * Empties all 70 slots and drops each enemy's image. It leaves enemyCount unchanged; enterLevel
    * resets that counter itself.
    */
   private static void clearEnemies() {
      Enemy em = null;
      for (int e = 0; e < enemies.length; e++) {
         em = enemies[e];
         if (em != null) {
            em.image = null;
         }
         // removed object
         enemies[e] = null;
      }
      System.gc();
   }

   /**
    * Builds the enemy image set. Slot 0 is always "e0". A count of 5 adds the boss images and a
    * count of 7 adds the regular enemies; any other count leaves slots 1 and up null. A failed
    * load throws out, leaving the array partly filled.
    */
   private static void loadSprites(byte count) throws IOException {
      String imgPath = kSpritePath;
      enemySprites = new Image[count];
      // Enemies
      enemySprites[kGameSprites + 0] = BitmapFont.loadImage(imgPath, "e0");
      switch (count) {
         case 5:
            enemySprites[kGameSprites + 1] = BitmapFont.loadImage(imgPath, "boss1");
            enemySprites[2] = BitmapFont.loadImage(imgPath, "boss2");
            enemySprites[3] = BitmapFont.loadImage(imgPath, "boss3");
            enemySprites[4] = BitmapFont.loadImage(imgPath, "e7");
            break;
         case 7:
            enemySprites[kGameSprites + 1] = BitmapFont.loadImage(imgPath, "e1");
            enemySprites[2] = BitmapFont.loadImage(imgPath, "e2");
            // This one image comes from the common pack rather than kSpritePath.
            enemySprites[3] = BitmapFont.loadImage("/common.ajp", "fly_bird");
            enemySprites[4] = BitmapFont.loadImage(imgPath, "e3");
            enemySprites[5] = BitmapFont.loadImage(imgPath, "e4");
            enemySprites[6] = BitmapFont.loadImage(imgPath, "e6");
            break;
      }
   }

   /**
    * Frees screen images, sprites, tilesets and level data. It sets lastLevel, lastBackground and
    * musicIndex back to -1 so the next enterLevel reloads everything, and returns state to 0 so
    * onUpdate reloads the HUD, player and menu images first.
    */
   public final void releaseResources() {
      // Free HUD and menu 
      hudImage = null;
      menuImage = null;
      // Free sprites
      releaseSprites();
      // Free backgrounds
      background = null;
      // Free tilesets
      tileLayer.tileset = null;
      backLayer.tileset = null;
      // Free player
      Player2.spriteSheet = null;
      clearEnemies();
      enemySpawns = null;
      //reset variables
      lastLevel = -1;
      levelIndex = 0;
      lastBackground = -1;
      musicIndex = -1;
      tileLayer.clearMap();
      backLayer.clearMap();
      state = 0;
      System.gc();
   }

   /**
    * Visits enemies from the newest slot down to 0. Each slot up to enemyCount must hold an enemy.
    * An enemy updates only when it is active and near the view, and it interacts with the hero
    * only if it is still alive after its update.
    */
   private static void updateEnemies() {
      Enemy[] enemyArray = enemies;
      // hitPending is cleared before the enemy pass, and processInput runs only after every enemy
      // has been handled.
      hero.hitPending = false;
      Enemy em = null;
      boolean inviewport = false;
      // A byte counter is enough because enemyCount never exceeds 69.
      for (byte e = enemyCount; e >= 0; e--) {
         em = enemyArray[e];
         inviewport = em.isNear(hero.scrollX, hero.scrollY, viewportWidth, viewportHeight);
         // type 7 is updated twice per frame
         if (em.type == 7) {
            inviewport = em.isNear(hero.scrollX, hero.scrollY, viewportWidth, viewportHeight);
         }
         // object affected by gravity?
         if (em.active && inviewport) {
            // interact runs after update, so it sees the enemy's position for this tick.
            em.update();
            if (em.alive) {
               em.interact(hero);
            }
         }
      }
      hero.processInput();
   }

   /**
    * Advances the state machine once per tick. A thrown exception is printed and swallowed, and
    * the state stays as far as the case got, so a case that failed before changing state runs
    * again on the next tick.
    */
   public final synchronized void onUpdate() {
      try {
         switch (state) {
            case 0: // init_resources
               // State 0 loads shared images and measures the viewport before the first level load
               // in state 8, which needs viewportWidth and viewportHeight.
               computeViewport();
               hudImage = BitmapFont.loadImage("/common.ajp", "gui");
               // Player Sprites
               Player2.spriteSheet = BitmapFont.loadImage(kSpritePath, "a");
               menuImage = BitmapFont.loadImage(kSpritePath, "gmenu");
               // set score
               hero.resetScore();
               state = 8; // state_load
               return;
            case 1: // state_reset
               state = 8; // state_load
               return;
            case 2: // state_prep_play
               timer = 150;
               state = 3;
               return;
            case 3: // countdown
               // isTimeReady only refreshes lastTickTime here. timer drops once per tick, so
               // starting from 150 set in state 2, the countdown reaches state 5 after 150 ticks.
               isTimeReady(600);
               timer--;
               if (timer == 0) {
                  state = 5; // state_wait
                  return;
               }
               return;
            case 4: // state_dialog
               return;
            case 5: // state_wait: Keys ignored until the state is changed
               return;
            case 6: // state_prep_exit          
               // Retry handling. A pendingTransition of -1 or less drops the checkpoint and saved
               // progress; any other value moves the hero back to the checkpoint level, position
               // and progress. State 1 then leads to state 8 on the next tick.
               if (keyPending) {
                  keyPending = false;
                  if (pendingTransition > -1) {
                     levelIndex = checkpointLevel;
                     hero.pendingX = checkpointX;
                     hero.pendingY = checkpointY;
                     hero.scoreProgress = savedProgress;
                  } else {
                     checkpointLevel = -1;
                     savedProgress = 0;
                     checkpointX = 0;
                     checkpointY = 0;
                  }
                  pendingTransition = 0;
                  state = 1; // state_reset
               }
               return;
            case 7:
            case 12:
            case 17:
               return;
            case 8: // state_load
               // enterLevel runs once here, and state 11 then waits for the start delay.
               enterLevel();
               state = 11; // state_start
               return;
            case 9: // state_scroll
               state = 10; // state_running
               // fall through
            case 10: // state_running
               // The end flag is set once the hero's column reaches two tiles from the right edge
               // and stays set until enterLevel clears it. Example: mapWidth 40 needs posX of at
               // least 1216.
               if (!endReached) {
                  endReached = ((hero.posX / 32) >= TileMap.mapWidth - 2);
               }
               if (endReached) {
                  // With enough progress the level completes (state 19). Otherwise the dialog
                  // shows and the tick ends without moving the hero or enemies.
                  if (hero.scoreProgress >= progressTarget) {
                     state = 19; // levelcomplete
                     return;
                  }
                  showDialog = true;
                  return;
               }
               showDialog = false;
               // Per-tick order: tile animation, enemies (which also run hero.processInput), key
               // bits into hero movement, hero.update, then the camera. The camera must follow the
               // update so it uses the hero's new position.
               tileLayer.advanceAnimation();
               // update enemies
               updateEnemies();
               // if not dead
               if (hero.alive) {
                  // get user input
                  updateHeroInput(hero);
               }
               // Update player state
               hero.update();
               // When the camera is not following, the hero is held inside the visible screen, and
               // scrollOffset is rebuilt from the fixed view.
               if (!hero.alive || !followCamera) {
                  // If we collide with the screen borders, reset the position
                  if (hero.posX < hero.scrollX) {
                     hero.posX = hero.scrollX;
                  }
                  if (hero.posX + hero.width >= hero.scrollX + canvas.width) {
                     hero.posX = hero.scrollX + canvas.width - hero.width;
                  }
                  scrollOffset = hero.posX - hero.scrollX;
               } else {
                  // Scroll the screen to keep the player on the first or third section of the screen
                  if (hero.posX > scrollMarginLeft && hero.posX < TileMap.pixelWidth
                     - scrollMarginRight) {
                     // Scroll the view with the player for some space while walking
                     if (hero.direction == -1 && scrollOffset < (scrollMarginRight - hero.width)) {
                        // Between the margins, the offset drifts a quarter tile per tick, 8 px
                        // with 32-pixel tiles. Walking left pushes the hero toward the right
                        // margin, and walking right pulls it toward the left margin, leaving more
                        // view ahead.
                        scrollOffset += (TileMap.tileWidth >>2);
                     } else if (hero.direction == 1 && scrollOffset > (scrollMarginLeft)) {
                        scrollOffset -= (TileMap.tileWidth >>2);
                     }
                  }
                  // The horizontal scroll is derived from the offset and then held between 0 and
                  // maxScrollX.
                  hero.scrollX = hero.posX - scrollOffset;
                  // Check Horizontal scroll bounds
                  if (hero.scrollX < 0) {
                     hero.scrollX = 0;
                  } else if (hero.scrollX > maxScrollX) {
                     hero.scrollX = maxScrollX;
                  }
                  // Vertical Scrolling
                  hero.scrollY = hero.posY + hero.height - (viewportHeight >>1);
                  // The view centres vertically on the hero's feet. Maps two or more pages high
                  // shift it up a further eighth of the viewport, for example 40 px on a 320-pixel
                  // view.
                  if (tileLayer.pagesPerMap >= 2) {
                     hero.scrollY -= (viewportHeight >>3);
                  }
                  // Check Vertical scroll bounds
                  if (hero.scrollY < 0) {
                     hero.scrollY = 0;
                  } else if (hero.scrollY > maxScrollY) {
                     hero.scrollY = maxScrollY;
                  }
               }
               // The background scrolls at a quarter of the map speed, wrapped by the screen
               // width. Example: scrollX 1000 on a 240-pixel screen gives 250 % 240 = 10.
               parallaxOffset = ((hero.scrollX >>2) % screenWidth);
               // A negative score ends the game. Any other death restores the checkpoint progress
               // and reloads the level through state 8.
               if (hero.dead) {
                  if (hero.score < 0) {
                     // Game Over
                     state = 14; // state_game_over
                     return;
                  }
                  hero.scoreProgress = savedProgress;
                  state = 8; // state_load
               }
               return;
            case 11: // state_start
               // The first tick in this state sets keyPending and returns. The next tick clears it
               // and moves on, so state 11 always lasts at least two ticks.
               if (keyPending) {
                  keyPending = false;
                  // A pendingTransition of -1 goes through the countdown in state 2 and is reset
                  // to 0; any other value starts play at once through state 9.
                  if (pendingTransition == -1) {
                     pendingTransition = 0;
                     state = 2; // state_prep_play
                  } else {
                     state = 9; // state_scroll
                  }
               } else {
                  keyPending = true;
               }
               return;
            case 13: // level exit
               // During the exit, the hero keeps walking right. timer drops by 2 per tick down to
               // 0, and the level only advances once the timer is 0 and drawWipe has reported the
               // screen black.
               hero.moveTimer = 2;
               hero.direction = 1;
               hero.update(); // Update player
               if (timer > 0 || !wipeDone) {
                  // Wait until screen wipe is complete
                  timer -= 2;
                  if (timer < 0) {
                     timer = 0;
                  }
                  return;
               } else {
                  wipeDone = false;
                  timer = 0;
               }
               // update level data
               levelIndex++;
               // Index 4 after the increment means the last level is done, so the checkpoint is
               // dropped and the win state shown.
               if (levelIndex == 4) {
                  checkpointLevel = -1;
                  state = 16; // state_win_game
                  return;
               }
               state = 8; // state_load
               return;
            case 14: // state_game_over 
            case 16: // state_win_game
               // States 14 and 16 wait here for keyPending, then go to the countdown state.
               if (keyPending) {
                  keyPending = false;
                  state = 2; // state_prep_play
                  return;
               }
               return;
            case 15: // state_menu
               state = 1; // state_reset
               return;
            default:
               return;
         } // switch	
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onEnter() {
   }

   /**
    * Maps a key to hero.heldKeys bits: 1 left, 2 right, 4 up, 8 down, 32 fire. Keypad 1 and 3 give
    * 21 (16 + 4 + 1) and 22 (16 + 4 + 2), jumps with a side step that also carry bit 16. Keypad
    * digits are checked first. Keys matching neither table give 0, which sets and clears nothing.
    */
   private short keyToMask(int key_code) {
      short mask = 0;
      // Numeric keypad
      switch (key_code) {
         case Canvas.KEY_NUM1:
            mask = 21;
            break;
         case Canvas.KEY_NUM2:
            mask = 4;
            break;
         case Canvas.KEY_NUM3:
            mask = 22;
            break;
         case Canvas.KEY_NUM4:
            mask = 1;
            break;
         case Canvas.KEY_NUM5:
            mask = 32;
            break;
         case Canvas.KEY_NUM6:
            mask = 2;
            break;
         case Canvas.KEY_NUM8:
            mask = 8;
            break;
      }// end switch
      // Game-action mapping is used only when the key is not one of the listed keypad digits, so
      // keypad 2, 4, 5, 6 and 8 never reach mapKey.
      if (mask == 0) {
         // Game actions
         switch (canvas.mapKey(key_code)) {
            case Canvas.UP:
               mask = 4;
               break;
            case Canvas.LEFT:
               mask = 1;
               break;
            case Canvas.RIGHT:
               mask = 2;
               break;
            case Canvas.DOWN:
               mask = 8;
               break;
            case Canvas.FIRE:
               mask = 32;
               break;
         }
      }
      return mask;
   }

   /**************************************************************************
    * setDialogState
    *************************************************************************/
   private static void setDialogState() {
      // State 4 makes onUpdate return at once, freezing the level, while render keeps drawing it.
      state = 4; // state_dialog
   }

   /**
    * Releases clear their key bits only in state 10; releases in other states leave heldKeys as
    * they were. The star key opens the overlay in every state. States 3 and 11 ignore presses. In
    * state 10, each press adds its mask to heldKeys.
    */
   public final void onKey(int key_code, boolean isDown) {
      try {
         if (!isDown) {
            if (state == 10) { // state_running
               clearInput(keyToMask(key_code));
            }
            return;
         }
         // '*' key
         if (key_code == Canvas.KEY_STAR) {
            canvas.setOverlayActive(true);
            return;
         }
         switch (state) {
            case 3:
            case 11: // state_start
               return;
            case 10: // state_running
               // FIRE with the end dialog up drops lives and progress and reloads the level.
               if (canvas.mapKey(key_code) == Canvas.FIRE && showDialog) {
                  showDialog = false;
                  hero.lives = 0;
                  hero.scoreProgress = 0;
                  state = 8;
                  showDialog = false;
               }
               hero.heldKeys |= keyToMask(key_code);
               return;
            case 14: // state_game_over
            case 16: // state_win_game 
               // In campaign mode, leaving the game-over or win screen unlocks one more level and
               // sends command 16. Otherwise it sends command 10.
               if (((GameController) GameController.instance).campaignMode) {
                  ((GameController) GameController.instance).unlockedLevel++;
                  GameController.instance.handleCommand(16);
                  return;
               }
               GameController.instance.handleCommand(10);
               break;
            case 19: // state_end_level
               // On the level-complete screen only FIRE responds, with the same campaign and
               // non-campaign choice as above.
               if (canvas.mapKey(key_code) == Canvas.FIRE) {
                  if (((GameController) GameController.instance).campaignMode) {
                     ((GameController) GameController.instance).unlockedLevel++;
                     GameController.instance.handleCommand(16);
                     return;
                  }
                  GameController.instance.handleCommand(10);
                  return;
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void onSoftKey(int softkey, boolean isUp) {
      // Any soft key leaves the finished level through command 10, whatever campaignMode holds.
      if (state == 19) { // state_end_level
         GameController.instance.handleCommand(10);
         return;
      }
      // Outside the level-complete screen, only soft key -2000 does anything: it opens the
      // overlay.
      if (softkey == -2000) {
         canvas.setOverlayActive(true);
      }
   }

   /**
    * Removes the given bits from heldKeys. Example: held 7 with mask 4 leaves 3.
    */
   private static void clearInput(int mask) {
      hero.heldKeys &= (~mask);
   }

   /**
    * Turns hero.heldKeys into movement once per running tick, comparing against previousKeys to
    * detect releases. Bit 0x40 opens the dialog state. Horizontal movement is handled when the
    * hero is not climbing or a diagonal key (bit 16) is held, and a diagonal first stops the
    * climb.
    */
   private static void updateHeroInput(Player2 player) {
      if ((player.heldKeys & 0x40) == 0x40) {
         setDialogState();
      }
      if (!player.climbing || (player.heldKeys & 0x10) != 0) {
         if (player.climbing) {
            player.stopClimbing(0);
         }
         // Both left and right pressed count as moving
         boolean moving = true;
         // Left and right together keep moving true without changing direction. Only one of them
         // sets the facing: left -1, right 1.
         if ((player.heldKeys & 3) != 3) {
            moving = false;
            if ((player.heldKeys & 1) != 0) {
               moving = true;
               player.setDirection(-1);
            } else if ((player.heldKeys & 2) != 0) {
               moving = true;
               player.setDirection(1);
            }
         }
         if (moving) {
            player.walking = true;
         } else if (player.walking) {
            player.walking = false;
            // Letting go of the direction during a jump with a positive jumpDirection sets
            // moveTimer to 7.
            if (player.jumping && player.jumpDirection > 0) {
               player.moveTimer = 7;
            }
         }
      }

      // Up key
      if ((player.heldKeys & 4) != 0) {
         // On the ground, up first checks for a ladder (skipped for diagonal keys), then climbs at
         // -2 when on one or jumps with strength 5 otherwise.
         if (!player.jumping) {
            if ((player.heldKeys & 0x10) == 0) {
               player.checkLadder(false);
            }
            if (player.climbing) {
               player.startClimb(-2);
            } else {
               jumpReleased = false;
               player.startJump(5);
            }
         } else if (player.jumpDirection == -1) {
            // While jumpDirection is -1, the up bit is cleared, so holding the key does not chain
            // another jump after landing.
            clearInput(4);
         }
      } else if ((player.previousKeys & 4) != 0) {
         // An up release ends a rising jump early through jumpReleased, or stops the climb on a
         // ladder.
         if (player.jumping) {
            jumpReleased = true;
         } else if (player.climbing) {
            player.startClimb(0);
         }
      }
      // Down key
      if ((player.heldKeys & 8) != 0) {
         // Down on the ground climbs down at 2 when a ladder is found, otherwise it stops walking.
         // It does nothing mid-jump.
         if (!player.jumping) {
            player.checkLadder(true);
            if (player.climbing) {
               player.startClimb(2);
            } else {
               player.walking = false;
            }
         }
      } else if ((player.previousKeys & 8) != 0) {
         if (player.climbing) {
            player.startClimb(0);
         }
      }
      // The snapshot must come last so the next tick's release checks compare against this tick's
      // keys.
      player.previousKeys = player.heldKeys;
   }

   /**
    * Closes the screen with black squares centred on each 32-pixel cell. A square's half-size is
    * wipeProgress / (row / 4 + 1), capped at 32, so rows 0 to 3 close fastest and each later group
    * of four rows is slower. Example wipeProgress 40: rows 0 to 3 get half-size 32, and rows 4 to
    * 7 get 20.
    */
   private static void drawWipe(Graphics g) {
      g.setColor(0x000000);
      // Loops run from rows and cols inclusive, adding one extra row and column so partly visible
      // cells are covered too.
      int rows = viewportHeight / 32;
      // The wipe counts as finished once wipeProgress reaches a quarter of 32 * rows. Example:
      // viewport height 320 gives rows 10 and a threshold of 80, which is 20 calls at 4 per call.
      if (wipeProgress < ((32 * rows) >>2)) {
         int cols = viewportWidth / 32;
         int box;
         for (int row = rows; row >= 0; row--) {
            box = wipeProgress / ((row >>2) + 1);
            if (box > 32) {
               box = 32;
            }
            for (int col = cols; col >= 0; col--) {
               g.fillRect(col * 32 + 16 - box, row * 32 + 16 - box, box << 1, box << 1);
            }
         }
         wipeProgress += 4;
         if (wipeProgress > 32 * (rows + 1)) {
            wipeProgress = 32 * (rows + 1);
         }
      } else {
         // After the threshold, every call fills the whole screen black and reports completion.
         wipeDone = true;
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Loading-type states (1, 2, 8, 11, 14, 16) draw a black, start, or result screen. Play states
    * (4, 10, 13, 19) draw the level back to front: background, special enemies, background layer,
    * tile layer, other enemies, wipe, hero, menu icon, HUD, then dialogs. Other states draw
    * nothing.
    */
   public final synchronized void render(Graphics g) {
      switch (state) {
         case 1: // state_reset
         case 2: // state_prep_play
         case 8: // state_load
         case 11: // state_start
         case 14: // state_game_over 
         case 16: // state_win_game
            // In the start state with a background loaded, the screen is not cleared, because the
            // background image covers it next.
            if (background == null || state != 11) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (state == 11) { // state_start
               if (background != null && background.getWidth() > 32) {
                  g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
               }
               drawHud(g);
               if ((System.currentTimeMillis() - lastTickTime - 150) < 0) {
                  return;
               }
            }
            else if (state == 14 || state == 16) {
               // Game over and win show a fixed frame from the hero's sprite sheet at the screen
               // centre.
               Enemy.drawFrame(g, Player2.spriteSheet, (screenWidth >> 1) - 8, (screenHeight >> 1)
                  - hero.height - 2, 224, 0, hero.width, hero.height);
            } else {
               // Loading screens
               g.setColor(0);
               g.fillRect(0, 0, width, height);
               LoadingScreen.loadingSprite.setPosition((width >>1)
                  - LoadingScreen.loadingSprite.getWidth() / 2, (height >>1)
                  - LoadingScreen.loadingSprite.getHeight() / 2);
               LoadingScreen.loadingSprite.paint(g);
               GameController.smallFont.drawString(g,
                  ((GameController) GameController.instance).listScreen.loadingText,
                  (width >>1), (height >>1) + (LoadingScreen.loadingSprite.getHeight() >>1)
                     + GameController.smallFont.getCharHeight() + 2, Graphics.HCENTER
                     | Graphics.VCENTER);
            }
            return;
         case 4:
         case 10:
         case 13:
         case 19:
            // The background is tiled across the screen from -parallaxOffset in steps of its own
            // width. Example: width 240 with offset 10 draws at -10 and 230.
            for (int x = -parallaxOffset; x < screenWidth; x += backWidth) {
               g.drawImage(background, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            // paint objects
            int scrollX = -hero.scrollX + offsetX;
            int scrollY = -hero.scrollY + offsetY;
            // While shakeTimer counts down, every even value moves the scene 8 px down, giving a
            // shake of one frame down and one back.
            if (shakeTimer > 0) {
               if ((shakeTimer % 2) == 0) {
                  scrollY += 8;
               }
               shakeTimer--;
            }
            // draw enemies behind the map
            Enemy em = null;
            // Special enemies are drawn before the tile layers, so map tiles cover them. Other
            // enemies are drawn after the tile layers.
            for (int d = enemyCount; d >= 0; d--) {
               em = enemies[d];
               if (em.special && em.isInside(hero.scrollX, hero.scrollY, viewportWidth, viewportHeight)) {
                  em.draw(g, scrollX, scrollY);
               }
            }
            // draw map
            backLayer.drawMap(g, scrollX, scrollY);
            // The tile layer is drawn after the background layer so it sits on top.
            tileLayer.drawMap(g, scrollX, scrollY);
            // draw enemies
            for (int d = enemyCount; d >= 0; d--) {
               em = enemies[d];
               if (!em.special
                  && em.isInside(hero.scrollX, hero.scrollY, viewportWidth, viewportHeight)) {
                  em.draw(g, scrollX, scrollY);
               }
            }
            // The death wipe is drawn before the hero, so the hero stays visible on the blackening
            // screen.
            if (!hero.alive) {
               drawWipe(g);
            }
            // Draw player
            hero.draw(g, scrollX, scrollY);
            // During the exit the wipe starts once timer falls below 96, which happens as state 13
            // subtracts 2 per tick.
            if (state == 13 && timer < 96) {
               drawWipe(g);
            }
            switch (state) {
               case 10: // state_running
                  if (hero.alive) {
                     // animTick cycles 0 to 5, so the menu icon bobs by 0 to 2 px.
                     if (++animTick == 6) {
                        animTick = 0;
                     }
                     // The menu icon sits 2 px from the lower-left corner and moves down by
                     // animTick / 2, so 0 to 2 px.
                     g.drawImage(menuImage, 2, screenHeight - 2 + (animTick >>1), Graphics.LEFT | Graphics.BOTTOM);
                  }
                  break;
               default:
                  break;
            }
            drawHud(g);
            // Draw dialogs
            if (showDialog) {
               // The not-enough-progress box is drawn after the HUD so it covers the scene.
               SplashScreen.getInstance().drawTextBox(g);
               GameController.altFont.drawString(g, ((GameController) GameController.instance).notEnoughText, width >>1,
                  (height >>1) - GameController.altFont.getCharHeight(), Graphics.HCENTER
                     | Graphics.VCENTER);
               GameController.smallFont.drawString(g, ((GameController) GameController.instance).buttonText, width >>1,
                  (height >>1) + GameController.smallFont.getCharHeight(), Graphics.BOTTOM
                     | Graphics.HCENTER);
            }
            // Level finished
            if (state == 19) {
               // The level-complete box is drawn last, with the same layout as the dialog above.
               SplashScreen.getInstance().drawTextBox(g);
               GameController.altFont.drawString(g, ((GameController) GameController.instance).completeText, width >>1,
                  (height >>1) - GameController.altFont.getCharHeight(), Graphics.HCENTER
                     | Graphics.VCENTER);
               GameController.smallFont.drawString(g, ((GameController) GameController.instance).buttonText, width >>1,
                  (height >>1) + GameController.smallFont.getCharHeight(), Graphics.BOTTOM
                     | Graphics.HCENTER);
               return;
            }
            break;
         default:
            break;
      }
   }

}
