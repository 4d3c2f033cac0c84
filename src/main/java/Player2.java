/*
 * Simulates and draws the player of a tile platformer. spawn resets all state, processInput
 * applies a queued bounce or hit, and update advances one tick in a fixed order: jumps step
 * through jumpTable, walking speed ramps through speedTable, and ladders, moving platforms,
 * slopes, pickups and a timed block bounce are handled in turn. Collision works by probing:
 * sampleBelow or sampleSide fills tileTypes, tileCols and tileRows, and the caller tests bits of
 * GameScreen2.tileLayer.tileAttributes for those tiles. The hitbox is reshaped before each probe
 * and restored to full size at the end of the tick, after which draw blits the current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {
    /**
     * Only scrollY is read here, to tell when a dying player has risen out of view; spawn sets
     * both to 0.
     */
    public int scrollX;
    public int scrollY;
    public int posX;
    public int posY;
    /**
     * Pixels moved per tick, indexed by jumpPhase. A rise from startJump(0) moves 20, the phase
     * clamp then jumps to 5, and steps of 6, 4, 3 and 2 follow until phase 17 gives 0 at the apex.
     * Falling reads the table backwards and speeds up to 6.
     */
    public static final byte[] jumpTable = {20, 12, 12, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4, 3, 3, 2, 0};
    /**
     * Horizontal pixels per tick, indexed by moveTimer: index 0 means standing still and index 11
     * gives the top speed of 8.
     */
    public static final byte[] speedTable = {0, 2, 2, 3, 3, 4, 4, 4, 5, 6, 7, 8};
    public int width;
    public int height;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public static Image spriteSheet;
    /**
     * Current frame set; frame indexes into it, and the entry picks a 25-pixel column of
     * spriteSheet.
     */
    public byte[] frames;
    public boolean visible = true;
    public int frame;
    public short heldKeys;
    public short previousKeys;
    public int direction = 1;
    public int speed;
    public boolean jumping;
    public boolean walking;
    public boolean alive = true;
    public boolean dead;
    /**
     * Object the player rides. Its posY, speedX, speedY, posX, offsetX and hitWidth drive the
     * carry and the detach test.
     */
    public Enemy platform;
    public boolean onPlatform;
    /**
     * Platform speed applied while the player stands still. It is refreshed from platform.speedX
     * after use, so the carry trails the platform by one tick.
     */
    public int savedSpeed;
    public int climbSpeed;
    public boolean climbing;
    /**
     * Left x that startClimb snaps to, set by checkLadder.
     */
    public int ladderX;
    /**
     * Columns of spriteSheet. update and takeHit use frames 7 and 8 for rising and falling and
     * 10 and 11 for dying, so this set needs at least 12 entries.
     */
    private static final byte[] rightFrames = {0, 1, 2, 3, 2, 3, 2, 4, 5, 5, 14, 15};
    private static final byte[] leftFrames = {6, 7, 8, 9, 8, 9, 8, 10, 11, 11};
    /**
     * Loaded when a climb starts; update cycles the frame while climbSpeed is nonzero.
     */
    private static final byte[] landFrames = {12, 12, 13, 13};
    /**
     * Index into speedTable. Walking ramps it up, idling decays it, and a value above 3 also
     * defers turns. update can set it to -1 after the player hits a wall in mid-air.
     */
    public int moveTimer;
    /**
     * Reset to 7 every tick, and set to 3 or 10 only while standing on a tile with bits 1 and 32.
     * With 7, moveTimer settles between 7 and 8, giving speeds of 4 and 5.
     */
    public int speedLimit = 7;
    public int jumpPhase;
    /**
     * 1 while rising, -1 while falling, and 0 while a placed block holds the player in place.
     */
    public int jumpDirection = 1;
    /**
     * processInput launches a bounce from phase 10 for any positive value and then clears it.
     */
    public int queuedBounce;
    public boolean hitPending;
    public int pendingX;
    public int pendingY;
    /**
     * Starts at 2 and gains 1 for every 80 points collected through addScore.
     */
    public short score = 2;
    public short scoreProgress;
    /**
     * Turn held back while moveTimer is above 3. update applies it once the ramp has decayed below
     * 3; 0 means no turn is waiting.
     */
    private int queuedDirection;
    /**
     * Derived by initSizes from the 25 by 36 size: 12, 6 and 3 across, and 9 and 4 down.
     */
    public static short halfWidth;
    public static short quarterWidth;
    public static short eighthWidth;
    public static short quarterHeight;
    public static short eighthHeight;
    public byte lives;
    /**
     * Set to 32 by hurt. Each tick it counts down and flips visible, so the sprite blinks, and
     * non-pit hits are ignored until it reaches 0.
     */
    public int invulnerableTicks;
    /**
     * Results of the last probe. Slots 0 and 1 are filled by both samplers, but slot 2 only by
     * sampleSide, so slot 2 can hold an older tile.
     */
    public byte[] tileTypes = new byte[3];
    public int[] tileCols = new int[3];
    public int[] tileRows = new int[3];
    /**
     * Counts down from 4 after a block is placed; see update.
     */
    public short blockTimer;
    /**
     * Cell last written by placeBlock, so clearBlock restores exactly that one; a second placement
     * replaces it.
     */
    public int lastTileX;
    public int lastTileY;
    public static byte emptyTile = 0;
    public static byte blockTile = 1;


    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    private void setHitbox(int x, int y, int w, int h) {
        this.hitX = x;
        this.hitY = y;
        this.hitWidth = w;
        this.hitHeight = h;
    }

    /**
     * Resets the frame to 0 and the hitbox to the full sprite. Callers that need another frame set
     * it afterwards, as takeHit does.
     */
    private void setFrames(byte[] frames) {
        this.frames = frames;
        this.frame = 0;
        this.setHitbox(0, 0, this.width, this.height);
    }

    private void clearKeys() {
        this.previousKeys = 0;
        this.heldKeys = 0;
    }

    /**
     * Takes tile coordinates and lifts the sprite so its feet sit on the bottom of the tile. With
     * 32-pixel tiles, tile row 5 gives 160 - (36 - 32) = 156.
     */
    public final void spawn(int tileX, int tileY) {
        // initSizes runs first because setPosition and setFrames below use width and height.
        this.initSizes();
        this.visible = true;
        this.direction = 1;
        this.moveTimer = 0;
        this.speedLimit = 7;
        this.jumpPhase = 0;
        this.jumpDirection = 1;
        this.climbSpeed = 0;
        this.climbing = false;
        this.ladderX = 0;
        this.onPlatform = false;
        this.platform = null;
        this.alive = true;
        this.dead = false;
        this.jumping = false;
        this.walking = false;
        this.invulnerableTicks = 0;
        this.clearKeys();
        // The life count depends on the controller's musicEnabled flag: 5 when it is set, 7
        // otherwise.
        if (((GameController) GameController.instance).musicEnabled) {
            this.lives = 5;
        } else {
            this.lives = 7;
        }
        // Clears the shared flag that doubles the rise rate.
        GameScreen2.jumpReleased = false;
        this.setPosition(tileX * TileMap.tileWidth, tileY * TileMap.tileHeight - (this.height - TileMap.tileHeight));
        this.scrollX = this.scrollY = 0;
        this.setFrames(rightFrames);
    }

    public final void resetScore() {
        this.score = 2;
        this.scoreProgress = 0;
    }

    /**
     * Progress is compared for equality with 80. From 79, one more point resets progress to 0 and
     * raises score by one.
     */
    private void addScore(int points) {
        this.scoreProgress = (short)(this.scoreProgress + points);
        if(this.scoreProgress == 80) {
            this.scoreProgress = 0;
            this.score = (short)(this.score + 1);
        }

    }

    /**
     * Takes -1 for left frames, 1 for right frames, or -2 to reapply the current facing; any
     * change of facing while moveTimer is above 3 is only queued. With -2 the facing is kept but
     * its frame set is reloaded, which is how stopClimbing leaves landFrames.
     */
    public final void setDirection(int dir) {
        if(this.moveTimer > 3 && this.direction != dir) {
            this.queuedDirection = dir;
        } else {
            if(this.direction != dir) {
                if(dir == -2) {
                    dir = this.direction;
                }

                switch(dir) {
                case -1:
                    this.setFrames(leftFrames);
                    break;
                case 0:
                default:
                    break;
                case 1:
                    this.setFrames(rightFrames);
                }
            }

            // Turning during a jump cancels horizontal momentum.
            if(this.jumping && this.direction != dir) {
               this.moveTimer = 0;
            }

            this.direction = dir;
            this.queuedDirection = 0;
        }
    }

    public final void processInput() {
        // A queued bounce takes priority, and the pending hit is ignored that tick.
        if(this.queuedBounce > 0) {
            this.startJump(10);
            this.queuedBounce = 0;
        } else {
            if(this.hitPending) {
                // Goes through takeHit(false). This costs a life unless invulnerable and kills
                // when no lives are left.
                this.takeHit(false);
            }

        }
    }

    /**
     * Sets the 25 by 36 sprite size and the shifted fractions used as hitbox insets.
     */
    private void initSizes() {
        this.width = 25;
        this.height = 36;
        halfWidth = (short)(this.width >> 1);
        quarterWidth = (short)(this.width >> 2);
        eighthWidth = (short)(this.width >> 3);
        quarterHeight = (short)(this.height >> 2);
        eighthHeight = (short)(this.height >> 3);
    }

    /**
     * A negative amount costs lives, and either way the player gets 32 ticks of invulnerability.
     */
    private void hurt(int amount) {
        this.invulnerableTicks = 32;
        this.lives += amount;
    }

    // Samples the tiles under the left and right edges of the hitbox, shifted down by inset.
    private void sampleBelow(int inset) {
        // With inset equal to hitHeight, the row is the one just under the hitbox; with 0, it is
        // the row at its top. The right probe sits at the box's left edge plus hitWidth.
        int sy = (this.posY + this.hitY + inset) / TileMap.tileHeight;
        int sx = (this.posX + this.hitX) / TileMap.tileWidth;
        this.tileTypes[0] = GameScreen2.tileLayer.getTile(sx, sy);
        this.tileCols[0] = sx;
        this.tileRows[0] = sy;
        sx = (this.posX + this.hitX + this.hitWidth) / TileMap.tileWidth;
        this.tileTypes[1] = GameScreen2.tileLayer.getTile(sx, sy);
        this.tileCols[1] = sx;
        this.tileRows[1] = sy;
    }

    // Samples the tiles at the top, middle and bottom of the hitbox, shifted sideways by offset.
    private void sampleSide(int offset) {
        // update passes stepX when moving left and width + stepX when moving right, so the column
        // tested is where the leading edge will be.
        int sx = (this.posX + this.hitX + offset) / TileMap.tileWidth;
        int sy = (this.posY + this.hitY) / TileMap.tileHeight;
        this.tileTypes[0] = GameScreen2.tileLayer.getTile(sx, sy);
        this.tileCols[0] = sx;
        this.tileRows[0] = sy;
        sy = (this.posY + this.hitY + (this.hitHeight >> 1)) / TileMap.tileHeight;
        this.tileTypes[1] = GameScreen2.tileLayer.getTile(sx, sy);
        this.tileCols[1] = sx;
        this.tileRows[1] = sy;
        sy = (this.posY + this.hitY + this.hitHeight) / TileMap.tileHeight;
        this.tileTypes[2] = GameScreen2.tileLayer.getTile(sx, sy);
        this.tileCols[2] = sx;
        this.tileRows[2] = sy;
    }

    /**
     * speedY is added to posY every tick while climbing; checkLadder passes 2 or -2.
     */
    public final void startClimb(int speedY) {
        this.climbSpeed = speedY;
        // Only the first call snaps to ladderX and loads landFrames; later calls only change the
        // speed.
        if(!this.climbing) {
            // Moves the player onto the ladder column found by checkLadder.
            this.setPosition(this.ladderX, this.posY);
            this.setFrames(landFrames);
        }
        this.climbing = true;
    }

    public final void checkLadder(boolean down) {
        // Only while no walk key is held and not jumping; down true probes a wider, taller box.
        if(!this.walking && !this.jumping) {
            if(down) {
                // Going down, the probe box is 19 wide from x 3 and 40 tall, so the tiles 4 pixels
                // below the feet are tested. Going up, it is 12 wide from x 6 and 27 tall, so
                // tiles inside the body are tested.
                this.setHitbox(eighthWidth, 0, this.width - quarterWidth, this.height + eighthHeight);
            } else {
                this.setHitbox(quarterWidth, 0, halfWidth, this.height - quarterHeight);
            }

            this.sampleBelow(this.hitHeight);
            // Bit 4 under either bottom corner starts climbing, and the left tile wins when both
            // have it.
            if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 4) == 4 || (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 4) == 4) {
                if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 4) != 4) {
                    // The snap x is the tile's left edge plus 16 - 12 - 1 = 3.
                    this.ladderX = this.tileCols[1] * TileMap.tileWidth + 16 - (this.width >> 1) - 1;
                } else {
                    this.ladderX = this.tileCols[0] * TileMap.tileWidth + 16 - (this.width >> 1) - 1;
                }

                if(down) {
                    this.startClimb(2);
                } else {
                    this.startClimb(-2);
                }

                // The climb starts with the horizontal ramp at zero.
                this.moveTimer = 0;
            }

        }
    }

    public final void stopClimbing(int mode) {
        if(this.climbing) {
            this.climbing = false;
            this.climbSpeed = 0;
            // Mode 1 also launches a jump from phase 10; any other mode only stops climbing.
            if(mode == 1) {
                this.startJump(10);
            }

            // Reloads the frames of the current facing in place of landFrames.
            this.setDirection(-2);
        }
    }

    /**
     * Every jump detaches the player from a platform. Only phase 10 zeroes moveTimer, so jumps
     * from other phases keep the walking speed.
     */
    public final void startJump(int phase) {
        this.jumping = true;
        this.jumpPhase = phase;
        if(phase == 10) {
            this.moveTimer = 0;
        }

        this.jumpDirection = 1;
        this.platform = null;
        this.onPlatform = false;
    }

    public final void tryLand(boolean onSlope) {
        int dist;
        if(onSlope) {
            // On a slope, the floor comes from distanceToFloor under the sprite's centre, and the
            // jump ends only if that floor is no more than jumpTable[5] = 6 pixels below. posY is
            // not moved here; the floor snap later in update places the feet.
            dist = TileMap.pixelHeight - GameScreen2.distanceToFloor(this.posX + halfWidth, this.posY) - this.height;
            if(dist - this.posY > jumpTable[5]) {
                return;
            }
        } else {
            // Off a slope, dist is how far the hitbox bottom has passed a tile boundary. With
            // 32-pixel tiles, up to 15 pixels of overlap snaps the player back up, while 16 or
            // more keeps the fall going unless the player is on a platform.
            dist = (this.posY + this.hitY + this.hitHeight) % TileMap.tileHeight;
            if(!this.onPlatform && dist > (TileMap.tileHeight >> 1) - 1) {
                return;
            }

            this.posY -= dist;
        }

        this.jumping = false;
        this.jumpPhase = 0;
        this.jumpDirection = 1;
        GameScreen2.jumpReleased = false;
        if(this.onPlatform) {
            // Landing on a platform clears walking.
            this.walking = false;
        }
    }

    /**
     * Without pit, an invulnerable player ignores the hit, a player with lives left loses one, and
     * only a hit with no lives left kills. With pit, lives and invulnerability are skipped and the
     * player always dies. For example, with 1 life a hit leaves 0 lives and 32 safe ticks, and the
     * next hit after that kills.
     */
    private void takeHit(boolean pit) {
        if(this.alive) {
            if(!pit) {
                if(this.invulnerableTicks > 0) {
                    return;
                }

                SoundPlayer.vibrate(500);
                if(this.lives > 0) {
                    this.hurt(-1);
                    return;
                }
            } else {
                SoundPlayer.vibrate(500);
            }

            this.alive = false;
            this.setFrames(rightFrames);
            this.frame = 10;
            this.jumpDirection = 1;
            this.jumpPhase = 10;
        }
    }

    /**
     * The test box starts at the tile's origin, using 32-pixel tiles, shifted by the offset, and
     * is w by h. It is compared with the full 25 by 36 sprite box, not the current hitbox.
     */
    private boolean overlaps(int index, int ox, int oy, int w, int h) {
        int left = this.tileCols[index] * 32 + ox;
        int top = this.tileRows[index] * 32 + oy;
        return this.posX + this.width > left && left + w > this.posX && this.posY + this.height > top && top + h > this.posY;
    }

    /**
     * Runs only while GameScreen2.state is 10. The bit-8 test reads the live tile at each probe,
     * while the sampled type's attribute shifted right by 8 picks the effect. Effect 1 removes the
     * tile and scores a point when a 14-pixel square inside it is touched; effect 2 sets
     * endReached when an 18-pixel square is touched.
     */
    private void checkHits() {
        int i;
        if(GameScreen2.state == 10) {
            for(i = 2; i >= 0; --i) {
                short tile = GameScreen2.tileLayer.getTile(this.tileCols[i], this.tileRows[i]);
                if((GameScreen2.tileLayer.tileAttributes[tile] & 8) == 8) {
                    switch(GameScreen2.tileLayer.tileAttributes[this.tileTypes[i]] >> 8) {
                    case 0:
                    default:
                        break;
                    case 1:
                        if(this.overlaps(i, 10, 10, 14, 14)) {
                            GameScreen2.tileLayer.setTile(this.tileCols[i], this.tileRows[i], (byte)0);
                            this.addScore(1);
                        }
                        break;
                    case 2:
                        if(this.overlaps(i, 7, 7, 18, 18)) {
                            GameScreen2.endReached = true;
                        }
                    }
                }
            }
        }

    }

    private void placeBlock(int tx, int ty) {
        this.lastTileX = tx;
        this.lastTileY = ty;
        GameScreen2.tileLayer.setTile(tx, ty, blockTile);
    }

    private void clearBlock() {
        GameScreen2.tileLayer.setTile(this.lastTileX, this.lastTileY, emptyTile);
    }

    /**
     * The order of steps matters, because later steps read flags and probes left by earlier ones.
     * Falling below the map marks the player dead at once.
     */
    public final void update() {
        int stepX = 0;
        int floorY;
        if(this.posY > TileMap.pixelHeight) {
            this.dead = true;
        } else if(!this.alive) {
            // A dying player rises 6 pixels a tick and is marked dead once fully above the view,
            // that is, once posY - scrollY drops below -36.
            this.posY -= 6;
            if(this.frame == 10) {
                this.frame = 11;
            } else {
                this.frame = 10;
            }

            if(this.posY - this.scrollY < -this.height) {
                this.dead = true;
            }

        } else {
            if(this.climbing) {
                // The climb moves first, so the probes below use the new position.
                this.posY += this.climbSpeed;
            }

            // placeBlock callers set 4. The next tick (3) bounces with startJump(0), and two
            // ticks later (1) the block is removed.
            if(this.blockTimer > 0) {
                --this.blockTimer;
                if(this.blockTimer == 1) {
                    this.clearBlock();
                } else if(this.blockTimer == 3) {
                    this.tryLand(false);
                    this.startJump(0);
                }
            }

            if(this.jumping) {
                // For example, rising at phase 10 moves 6 pixels up and goes to phase 11, and
                // falling at phase 16 moves 2 pixels down and goes to phase 15.
                int stepY = -this.jumpDirection * jumpTable[this.jumpPhase];
                this.posY += stepY;
                // jumpReleased doubles the rise rate; for example, phase 10 goes to 12, shortening
                // the jump.
                if(!GameScreen2.jumpReleased || this.jumpDirection != 1) {
                    this.jumpPhase += this.jumpDirection;
                } else {
                    this.jumpPhase += this.jumpDirection << 1;
                }

                // The floor of 5 caps the fall at 6 pixels a tick. It also sends a jump started at
                // phase 0 straight to phase 5 after its first 20-pixel step.
                if(this.jumpPhase < 5) {
                    this.jumpPhase = 5;
                }

                // Passing the end marks the apex: the player turns to falling at the last phase,
                // whose step is 0.
                if(this.jumpPhase >= jumpTable.length) {
                    this.jumpDirection = -1;
                    this.jumpPhase = jumpTable.length - 1;
                }

                if(this.jumpDirection == -1) {
                    this.frame = 8;
                    // Falling probes the tiles just under two points, 8 pixels in from each side
                    // of the sprite.
                    this.setHitbox(8, 0, this.width - 16, this.height);
                    this.sampleBelow(this.hitHeight);
                    // Bit 1 under either point lands the player, and bits 1 and 32 together on
                    // either point use the slope landing instead.
                    if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 1) == 1 || (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 1) == 1) {
                        if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 33) != 33 && (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 33) != 33) {
                            this.tryLand(false);
                            if(GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] == 6657 || GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] == 6657) {
                                GameScreen2.tileLayer.setHighlight(2, 4, 2, this);
                            }
                        } else {
                            this.tryLand(true);
                        }
                    }

                    // An attribute of exactly 320 under either corner places a block and freezes
                    // vertical motion until blockTimer runs.
                    if(GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] == 320) {
                        this.placeBlock(this.tileCols[0], this.tileRows[0]);
                        this.blockTimer = 4;
                        this.jumpDirection = 0;
                    } else if(GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] == 320) {
                        this.placeBlock(this.tileCols[1], this.tileRows[1]);
                        this.blockTimer = 4;
                        this.jumpDirection = 0;
                    }
                } else {
                    this.frame = 7;
                    // Rising probes the row 4 pixels above the head with a 13-pixel box from x 6.
                    // Bit 2 there ends the rise and stops horizontal speed.
                    this.setHitbox(quarterWidth, -eighthHeight, this.width - halfWidth, this.height);
                    this.sampleBelow(0);
                    if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 2) == 2 || (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 2) == 2) {
                        GameScreen2.tileLayer.setHighlight(-3, -6, -3, this);
                        this.jumpDirection = -1;
                        this.moveTimer = 0;
                    }
                }

                // checkHits sees the probes made this tick, while slot 2 still holds an older side
                // probe.
                this.checkHits();
            }

            if(this.invulnerableTicks > 0) {
                --this.invulnerableTicks;
                this.visible = !this.visible;
            }

            // walking true ramps moveTimer toward speedLimit; false decays it to 0. Above the
            // limit it drops 1 per tick, so leaving a fast slope slows gradually.
            if(this.walking) {
                if(this.moveTimer > this.speedLimit) {
                    --this.moveTimer;
                } else if(this.queuedDirection == 0) {
                    ++this.moveTimer;
                } else {
                    --this.moveTimer;
                    if(this.moveTimer < 3) {
                        this.setDirection(this.queuedDirection);
                    }

                    if(this.moveTimer < 0) {
                        this.moveTimer = 0;
                    }
                }

                this.speed = speedTable[this.moveTimer];
            } else {
                --this.moveTimer;
                if(this.moveTimer < 0) {
                    this.moveTimer = 0;
                }

                this.speed = speedTable[this.moveTimer];
            }

            // The limit is reset each tick, so a slope changes it only while the player stands on
            // one.
            this.speedLimit = 7;
            if(!this.jumping && !this.onPlatform) {
                this.setHitbox(8, 0, this.width - 16, this.height);
                this.sampleBelow(this.hitHeight);
                // On a tile with bits 1 and 32, the high byte of the foot tile on the facing side,
                // compared with GameScreen2.slopeCount + 1, picks the limit. A limit of 3 holds
                // speed at 3; a limit of 10 lets moveTimer reach 11, for a speed of 8.
                if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 33) == 33 || (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 33) == 33) {
                    if(this.direction == -1) {
                        if(GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] >> 8 >= GameScreen2.slopeCount + 1) {
                            this.speedLimit = 3;
                        } else {
                            this.speedLimit = 10;
                        }
                    } else if(GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] >> 8 < GameScreen2.slopeCount + 1) {
                        this.speedLimit = 3;
                    } else {
                        this.speedLimit = 10;
                    }
                }

                // With neither foot over bit 1 and no climb in progress, the player starts falling
                // at phase 7, already at 6 pixels a tick.
                if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 1) == 0 && (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 1) == 0 && !this.climbing) {
                    this.startJump(7);
                    this.jumpDirection = -1;
                }
            }

            // A player standing still takes the carried speed as stepX. Since speed 0 means
            // moveTimer is 0, the step below does not overwrite it. A moving player gains the
            // platform's speed when speedX >> 1 equals the facing and loses it otherwise: with
            // speedX 2, facing right adds 2 and facing left takes 2 off, never going below 0.
            if(this.onPlatform) {
                if(this.speed == 0) {
                    this.speed = stepX = this.savedSpeed;
                    if(this.savedSpeed != this.platform.speedX) {
                        this.savedSpeed = this.platform.speedX;
                    }
                } else {
                    if((this.platform.speedX >> 1) == this.direction) {
                        this.speed += this.platform.speedX < 0 ? -this.platform.speedX : this.platform.speedX;
                    } else {
                        this.speed -= this.platform.speedX < 0 ? -this.platform.speedX : this.platform.speedX;
                        if(this.speed < 0) {
                            this.speed = 0;
                        }
                    }
                }

                // While the player stands still, the probe faces the way the platform moves, so
                // pickups the platform carries the player into are still collected.
                if(this.moveTimer == 0) {
                    this.setHitbox(0, 0, this.width, this.height);
                    if(this.platform.speedY < 0) {
                        this.sampleBelow(0);
                    } else if(this.platform.speedY > 0) {
                        this.sampleBelow(this.hitHeight);
                    } else if(this.platform.speedX < 0) {
                        this.sampleSide(0);
                    } else if(this.platform.speedX > 0) {
                        this.sampleSide(this.hitWidth);
                    }

                    this.checkHits();
                }

                // The feet are pinned to the platform's top every tick.
                this.posY = this.platform.posY - this.height;
            }

            // The side hitbox runs from 1 pixel left of the sprite to 2 pixels past its right edge
            // and stops 1 pixel above the feet, so the floor row is not tested when the feet rest
            // on a tile boundary.
            this.setHitbox(-1, 0, this.width + eighthWidth, this.height - 1);
            if(this.moveTimer > 0) {
                stepX = this.direction * this.speed;
                if(this.direction == -1) {
                    this.sampleSide(stepX);
                } else {
                    this.sampleSide(this.width + stepX);
                }

                // Bit 2 in any of the three rows cancels the move. The -1 set in mid-air delays
                // the restart by one tick, because the next ramp step only brings moveTimer back
                // to 0.
                if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 2) == 2 || (GameScreen2.tileLayer.tileAttributes[this.tileTypes[1]] & 2) == 2 || (GameScreen2.tileLayer.tileAttributes[this.tileTypes[2]] & 2) == 2) {
                    this.speed = 0;
                    stepX = 0;
                    this.moveTimer = 0;
                    if(this.jumping) {
                        this.moveTimer = -1;
                    }
                }

                this.checkHits();
            }

            this.posX += stepX;
            if(!this.jumping && !this.climbing && !this.onPlatform) {
                // On foot, the feet snap to the floor from distanceToFloor under the centre when
                // it lies less than one tile below, or anywhere above. This keeps the player on
                // slopes and completes a slope landing begun by tryLand. With highlightStep at -2,
                // the highlight offset is added.
                floorY = TileMap.pixelHeight - GameScreen2.distanceToFloor(this.posX + halfWidth, this.posY + (this.height >> 1)) - this.height;
                if(floorY - this.posY < TileMap.tileHeight) {
                    if(GameScreen2.tileLayer.highlightStep == -2) {
                        this.setPosition(this.posX, floorY + GameScreen2.tileLayer.highlightOffset);
                    } else {
                        this.setPosition(this.posX, floorY);
                    }
                }
            }

            if(this.climbing) {
                this.setHitbox(0, 0, this.width, this.height);
                this.sampleBelow(this.hitHeight);
                // Leaving a bit-4 tile ends climbing; with no bit 1 underneath, a jump starts.
                if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 4) == 0) {
                    if((GameScreen2.tileLayer.tileAttributes[this.tileTypes[0]] & 1) == 0) {
                        this.stopClimbing(1);
                    } else {
                        this.stopClimbing(2);
                    }
                }
            }

            // The player leaves the platform once less than a quarter of the width, 6 pixels,
            // still overlaps either end of it.
            if(this.onPlatform && (this.posX + (this.width >> 2) > this.platform.posX + this.platform.offsetX + this.platform.hitWidth || this.posX + this.width - (this.width >> 2) < this.platform.posX + this.platform.offsetX)) {
                this.platform = null;
                this.onPlatform = false;
            }

            // Clamping to the map edges also stops horizontal speed.
            if(this.posX < 0) {
                this.setPosition(0, this.posY);
                this.moveTimer = 0;
            } else if(this.posX > TileMap.pixelWidth - TileMap.tileWidth - this.width) {
                this.setPosition(TileMap.pixelWidth - TileMap.tileHeight - this.width, this.posY);
                this.moveTimer = 0;
            }

            if(this.climbing && this.climbSpeed != 0) {
                this.frame = GameScreen2.wrapIndex(this.frame, 0, 1, 4);
            } else {
                if(!this.jumping) {
                    if(this.moveTimer > 0) {
                        if(this.queuedDirection != 0) {
                            // Frame 8 shows while a queued turn is waiting, and the walk cycle is
                            // kept within frames 1 to 7.
                            this.frame = 8;
                        } else {
                            this.frame = GameScreen2.wrapIndex(this.frame, 1, 1, 7);
                            if(this.frame > 7) {
                                this.frame = 1;
                            }
                        }
                    } else {
                        this.frame = 0;
                    }
                }

                // The full hitbox is restored for code that runs outside this tick.
                this.setHitbox(0, 0, this.width, this.height);
            }
        }
    }

    /**
     * The source x is the frame's column times 25, so column 3 starts at 75. The camera offsets
     * are added to the world position.
     */
    public final void draw(Graphics g, int cameraX, int cameraY) {
        if(this.visible) {
            short idx = this.frames[this.frame];
            int srcx = idx * this.width;
            int dx = this.posX + cameraX;
            int dy = this.posY + cameraY;
            Enemy.drawFrame(g, spriteSheet, dx, dy, srcx, 0, this.width, this.height);
        }
    }
}
