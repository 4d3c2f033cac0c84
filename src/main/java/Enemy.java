import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Generic enemy instance. Carries every per-frame field used by every monster
 * type; the meaning of these fields changes depending on the current
 * {@link #type}.
 */
public class Enemy {
	// Position in pixels.
	public int posX;
	public int posY;
	// Grid column.
	public int column = 0;
	// Y coordinate saved at the end of setup.
	public int originY = 0;
	// Grid row.
	public int row = 0;
	// Flag indicating whether the object is active.
	public boolean active = true;
	// Frame width.
	public int width;
	// Frame height.
	public int height;
	// X offset for the collision box.
	public int offsetX;
	// Y offset for the collision box.
	public int offsetY;
	// Collision box width.
	public int hitWidth;
	// Collision box height.
	public int hitHeight;
	// Animation sequence.
	public byte[] sequence;
	/**
	 * Index into sequence; draw reads sequence[frameIndex + sequenceOffset], so with paired set it
	 * stays within the first half.
	 */
	public int frameIndex = 0;
	// Image resource.
	public Image image = null;
	// Set when the variant is 3; the enemy is then not snapped to the floor.
	public boolean special = false;
	public boolean alive = true;
	// Perception range x.
	public short rangeX = 0;
	// Perception range y.
	public short rangeY = 0;
	// Phase-transition flag.
	public boolean done = false;
	// X velocity.
	public int speedX = -1;
	// Y velocity.
	public int speedY = 0;
	// Enemy type code (low byte of the spawn code).
	public int type;
	/**
	 * Spawn code bits above the low byte; 3 sets special, and 1 makes type-3 platforms start
	 * horizontally.
	 */
	private int variant;
	// Frame offset for paired animation.
	public int sequenceOffset = 0;
	// Having two animations to switch between.
	public boolean paired = false;
	public short drawOffsetX = 0;
	// Multiplier for the horizontal movement per frame.
	public int stepSize = 1;
	// Upper limit for stepSize.
	private int maxStep = 1;

	// Animation sequences.
	private static final byte[] SEQ_PAIR = { 9, 4 };
	private static final byte[] SEQ_FAST = { 8, 8, 9, 9, 3, 3, 4, 4 };
	private static final byte[] SEQ_SHOT = { 5, 5, 6, 6, 7, 7, 8, 8, 0, 0, 1, 1, 2, 2, 3, 3 };
	private static final byte[] SEQ_SMALL = { 5, 5, 6, 6, 7, 7, 0, 0, 1, 1, 2, 2 };
	private static final byte[] SEQ_LOOP = { 0, 0, 0, 1, 1, 1 };
	private static final byte[] SEQ_BLINK = { 1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 2 };
	public static final byte[] SEQ_ROWS = { 0, 0, 1, 1, 2, 2 };
	private static final byte[] SEQ_DROP = { 1, 2, 3, 0, 4, 5 };


	// When not -1, a defeated enemy is deactivated after a short count.
	public int targetId = -1;

	// Phase counter — used as a state machine within each enemy type's animation cycle.
	public byte phase = 0;
	/**
	 * One blink cycle of 12 entries times 4, so 48 frames.
	 */
	public static final byte TIMER_RESET = (byte) (SEQ_BLINK.length * 4);

	public byte timer = 0;
	// Whether the animation advances each frame.
	public boolean animating = true;
	// Whether walls are checked and the enemy is moved down onto the ground.
	public boolean groundCheck = true;
	/**
	 * Rest height for the falling types, set by snapToGround.
	 */
	public int groundY = 0;
	// Grace counter before contact hurts the player.
	private byte cooldown = 1;
	// Travel direction for type-3 platforms; 0 = patrols back and forth.
	private byte facing = 0;
	// Vertical speed used by enemies dropped by the boss.
	public int slope;
	/**
	 * Falling speed ramp in pixels per frame; adjustSpeed clamps the index at the last entry, so
	 * the speed tops out at 4.
	 */
	public static final byte[] EASE_TABLE = { 1, 1, 1, 2, 2, 3, 3, 4 };
	// Index into EASE_TABLE while falling.
	public int easeIndex = 0;
	// How long the enemy is left lying dead on the ground after defeat.
	public byte deadTimer = 0;

	static {
		byte[] offsets = { -4, -8, -12, -16, -10, -6, 0, 4 };
		byte[] steps = { 4, 8, 12, 16, 20, 24, 28, 32 };
	}

	public final void setPosition(int newX, int newY) {
		posX = newX;
		posY = newY;
	}

	/**
	 * Always restarts at frame 0, so callers wanting another start frame set frameIndex
	 * afterwards; sequenceOffset is left as it was.
	 */
	public final void setSequence(byte[] newSeq) {
		sequence = newSeq;
		frameIndex = 0;
	}

	/**
	 * Matches the whole code, so 8 or 6 with variant bits set fall through to the generic enemy.
	 */
	public static Enemy create(int cellX, int cellY, int type) {
		switch (type) {
			case 8 -> {
				return new BossEnemy(cellX, cellY);
			}
			case 6 -> {
				return new SelectorSprite(cellX, cellY);
			}
			default -> {
				return new Enemy(cellX, cellY, type);
			}
		}
	}

	public Enemy(int col, int row, int type) {
		// Cells are 32 pixels; cell (3, 2) starts at (96, 64).
		setPosition(col * 32, row * 32);
		column = col;
		this.row = row;
		setSequence(SEQ_SMALL);
		setType(type);
	}

	public final void snapToGround() {
		// Probes one pixel below the bottom of the 32-pixel cell; subtracting height puts the
		// sprite's bottom on the result.
		groundY = TileMap.pixelHeight - GameScreen2.distanceToFloor(posX, posY + 32 + 1) - height;
	}

	/**
	 * Configures the sprite, hit box and animation for a given enemy type code.
	 *
	 * @param type type in the low byte, variant in the bits above
	 */
	public void setType(int type) {
		int spriteIndex = 0;

		// Reset on every call; the switch below only overrides what a type needs. groundCheck,
		// animating and special are not reset here.
		alive = true;
		offsetY = 0;
		offsetX = 0;
		width = 32;
		hitWidth = 32;
		height = 32;
		hitHeight = 32;
		rangeX = (short) GameScreen2.viewportWidth;
		rangeY = (short) (GameScreen2.viewportHeight >> 1);

		// Code 0x301 gives type 1, variant 3.
		this.type = type & 0xFF;
		variant = type >> 8;

		if (variant == 3) {
			special = true;
		}

		switch (this.type) {
			case 1 -> {
				spriteIndex = 1;
				paired = true;

				width = 32;
				hitWidth = 32;

				height = hitHeight = GameScreen2.enemySprites[1].getHeight();

				// Aligns the sprite's bottom with the cell's bottom: a 24-pixel sprite moves down
				// 8.
				posY += 32 - height;

				offsetY = 2;

				setSequence(SEQ_SMALL);
			}
			case 2 -> {
				spriteIndex = 2;

				setSequence(SEQ_SHOT);

				height = GameScreen2.enemySprites[2].getHeight();

				posY += 32 - height;

				paired = true;

				offsetY = -1;
				offsetX = 1;
				hitWidth = width - 1;
				hitHeight = height - 1;
			}
			case 3 -> {
				spriteIndex = 0;

				setSequence(SEQ_DROP);
				// Set after setSequence, which resets the index; SEQ_DROP[3] is frame 0.
				frameIndex = 3;

				groundCheck = false;

				rangeX = (short) GameScreen2.screenWidth;
				rangeY = (short) GameScreen2.viewportHeight;
				animating = false;

				width = 32;

				height = GameScreen2.enemySprites[0].getHeight();

				// With width 32 this gives offsetX 4 and hitWidth 24; offsetY puts the box top
				// half a sprite above the drawn top.
				offsetX = width >> 3;
				offsetY = -(height >> 1);

				hitWidth = width - (width >> 2);

				speedX = 0;
				speedY = 0;

				// A spawn tile with both 0x110 bits set gives the platform a facing from attribute
				// bits 12 and up, and it stays still; otherwise it starts moving at once.
				if ((GameScreen2.tileLayer.tileAttributes[GameScreen2.tileLayer.getTile(column, row)] & 0x110)
						!= 0x110) {
					chooseDirection();
				} else {
					facing = (byte) (GameScreen2.tileLayer.tileAttributes[GameScreen2.tileLayer.getTile(column, row)] >> 12);

					if (facing == 2) {
						// Facing 2 shifts the platform left by 15 for width 32.
						posX -= (width >> 1) - 1;
					}
					if (facing == 0) {
						// Facing 0 would mean a patrolling platform, so a stop tile always yields
						// a waiting one.
						facing = 1;
					}
				}
			}
			case 4, 5, 7, 9 -> {
				width = 32;
				offsetX = 8;
				hitWidth = 16;
				speedX = 0;
				phase = 0;

				if (this.type == 4) {
					setSequence(SEQ_LOOP);
					timer = 15;
					spriteIndex = 4;
				} else if (this.type == 5) {
					setSequence(SEQ_BLINK);
					timer = TIMER_RESET;
					spriteIndex = 5;
				} else if (this.type == 9) {
					setSequence(SEQ_DROP);
					frameIndex = 3;
					width = 10;
					offsetX = 0;
					hitWidth = width;
					timer = 2;
					phase = 2;
					spriteIndex = 4;
				} else {
					setSequence(SEQ_DROP);
					frameIndex = 3;
					timer = 2;
					width = 16;
					offsetX = 0;
					hitWidth = width;
					posX += 17;
					posY += 16;
					spriteIndex = 6;
				}

				groundCheck = false;

				rangeX = (short) (GameScreen2.viewportWidth >> 3);
				animating = false;
				height = hitHeight = GameScreen2.enemySprites[spriteIndex].getHeight();

				// Runs after height is final, since groundY subtracts it.
				snapToGround();
			}
		}

		image = GameScreen2.enemySprites[spriteIndex];
		// Taken after all per-type shifts; type 5 returns here after each drop.
		originY = posY;
	}

	/**
	 * Picks the platform's starting velocity from its variant and facing.
	 */
	private void chooseDirection() {
		// Variant 1 moves horizontally, to the right only for facing 1. Other variants move up at
		// 2, and facing 2 adds rightward motion.
		if (variant == 1) {
			speedX = -2;

			if (facing == 1) {
				speedX = 2;
			}
			speedY = 0;
		} else {
			speedX = 0;
			speedY = -2;

			if (facing == 2) {
				speedX = 2;
			}
		}
	}

	/**
	 * Reverses the horizontal direction and, for paired animations, picks the
	 * matching half of the sequence.
	 */
	private void reverseDirection() {
		speedX = -speedX;

		if (paired) {
			// Only a speedX of exactly -1 selects the first half; any other speed selects the
			// second.
			if (speedX == -1) {
				sequenceOffset = 0;
			} else {
				sequenceOffset = sequence.length >> 1;
			}
		}
	}

	public final void adjustSpeed(int targetY) {
		// A target of -1 means no floor, so the fall keeps ramping; otherwise coming within
		// stepSize of targetY stops the fall.
		if (targetY <= posY + stepSize && targetY != -1) {
			easeIndex = 0;
			speedY = 0;
		} else {
			// With stepSize 1 the speed runs 1, 1, 1, 2, 2, 3, 3, 4, 4, ...
			speedY = EASE_TABLE[easeIndex];
			easeIndex += stepSize;

			if (easeIndex >= EASE_TABLE.length) {
				easeIndex = EASE_TABLE.length - 1;
			}
		}

		// Reaching the bottom 32 pixels of the map ends the enemy.
		if (posY >= TileMap.pixelHeight - 32) {
			alive = false;
			done = true;
		}
	}

	// Per-frame AI for every enemy type.
	public void update() {
		int tileX = 0;

		if (animating) {
			// Paired sequences wrap within their first half; sequenceOffset picks the half that is
			// drawn.
			frameIndex = GameScreen2.wrapIndex(frameIndex, 0, 1, paired ? sequence.length >> 1 : sequence.length);
		}

		if (alive) {
			// Stops at 1 here; only interact takes it to 0.
			if (cooldown > 1) {
				cooldown--;
			}

			int lookAhead = 0;

			if (groundCheck) {
				// Probes stepSize pixels past the leading edge: the left edge for speedX -1, the
				// right edge for any other speed.
				if (speedX == -1) {
					lookAhead = -stepSize;
				} else {
					lookAhead = width + stepSize;
				}

				tileX = (posX + lookAhead) / TileMap.tileWidth;
				int tileY = (posY + (height - 1)) / TileMap.tileHeight;
				byte lowerTile = GameScreen2.tileLayer.getTile(tileX, tileY);
				tileY = (posY + 1) / TileMap.tileHeight;
				byte upperTile = GameScreen2.tileLayer.getTile(tileX, tileY);

				// Attribute bit 2 marks a wall; both the top and bottom rows of the body are
				// checked.
				if ((GameScreen2.tileLayer.tileAttributes[lowerTile] & 2) == 2
						|| (GameScreen2.tileLayer.tileAttributes[upperTile] & 2) == 2) {
					// Hitting a wall while falling takes back one step of horizontal speed.
					if (easeIndex > 0 && stepSize > 1) {
						--stepSize;
					}

					reverseDirection();
				}

				int rightLimit = TileMap.pixelWidth - width;

				if (posX <= 1 || posX >= rightLimit) {
					reverseDirection();
				}
			}

			posX += speedX * stepSize;
			posY += speedY;

			// stepSize recovers only while not falling.
			if (groundCheck && easeIndex == 0 && stepSize < maxStep) {
				stepSize++;
			}

			if (!special && groundCheck) {
				int centerX = posX + (width >> 1);
				int floorY;

				// Any floor at or above posY + stepSize is snapped to; a lower floor leaves posY
				// alone.
				if ((floorY = TileMap.pixelHeight - GameScreen2.distanceToFloor(centerX, posY + 1) - height) <= posY
						+ stepSize) {
					posY = floorY;
				}
			}

			switch (type) {
				case 1, 2: {
					int aheadX = (posX + lookAhead) / TileMap.tileWidth;

					// Probes 16 pixels below the feet in the leading column; attribute bit 1 marks
					// ground.
					int belowY = (posY + height + 16) / TileMap.tileHeight;

					byte belowTile = GameScreen2.tileLayer.getTile(aheadX, belowY);

					// Turn around at a ledge.
					if ((GameScreen2.tileLayer.tileAttributes[belowTile] & 1) == 0) {
						reverseDirection();

						return;
					}

					break;
				}
				case 3: {
					// Vertical movers probe their left edge column, horizontal ones their centre,
					// and stopped ones the column just past the edge they face.
					if (speedX == 0 && speedY != 0) {
						tileX = posX / TileMap.tileWidth;
					} else if (speedX != 0) {
						tileX = (posX + (width >> 1)) / TileMap.tileWidth;
					} else if (facing != 0) {
						if (facing == 1) {
							tileX = (posX + width) / TileMap.tileWidth;
						} else {
							tileX = (posX - 1) / TileMap.tileWidth;
						}
					}

					int midY = (posY + (height >> 1)) / TileMap.tileHeight;

					byte midTile = GameScreen2.tileLayer.getTile(tileX, midY);

					// A stop tile halts a waiting platform and flips its facing until it is
					// stepped on again; a patrolling one reverses both axes.
					if ((GameScreen2.tileLayer.tileAttributes[midTile] & 0x110) == 0x110) {

						if (facing != 0) {
							speedX = 0;
							speedY = 0;

							if (facing == 1) {
								facing = 2;
							} else {
								facing = 1;
							}
						} else {
							speedX = -speedX;
							speedY = -speedY;
						}
					}

					break;
				}
				case 4:
					switch (phase) {
						case 0:
							// Starting at 15: idle until 0, animate until -15, then 45 idle frames
							// before the next 15-frame animation.
							timer--;

							if (timer == 0) {
								animating = true;
							} else {
								if (timer <= -15) {
									animating = false;
									frameIndex = 0;
									timer = 45;
								}
							}

							// True when the hero's x lies between posX - 48 and posX + 16.
							if (Math.abs(GameScreen2.hero.posX - posX + 16) < 32) {
								animating = false;
								setSequence(SEQ_DROP);

								timer = 2;

								phase = 2;

								break;
							} else {
								return;
							}
						case 2:
							// Falls 8 pixels a frame until groundY, holds frame 1 until the timer
							// runs out, then is deactivated on the next frame.
							if (posY >= groundY) {
								posY = groundY;
								speedY = 0;
								frameIndex = 1;

								--timer;

								if (timer == 0) {
									done = true;

									phase = 3;
									break;
								} else {
									return;
								}
							}

							speedY = 8;

							break;
						case 3:
							active = false;

							return;
						default:
							return;
					}

					break;
				case 5:
					switch (phase) {
						case 0:
							timer--;

							// Counting down from 48, it blinks once the timer reaches 11 and drops
							// at 0.
							if (timer == SEQ_BLINK.length - 1) {
								animating = true;

								break;
							} else {
								if (timer == 0) {
									animating = false;
									timer = 2;

									posY += height >> 1;

									setSequence(SEQ_DROP);

									frameIndex = 2;

									phase = 2;

									break;
								} else {
									return;
								}
							}
						// Lands on frame 4, switches to frame 5 when the timer runs out, and
						// starts a 10-frame phase 3.
						case 2:
							if (posY >= groundY) {
								posY = groundY;
								speedY = 0;

								done = true;

								frameIndex = 4;

								timer--;

								if (timer == 0) {
									frameIndex = 5;

									timer = 10;

									phase = 3;

									break;
								} else {
									return;
								}
							}

							speedY = 8;

							break;
						case 3:
							timer--;

							// At 2 the enemy jumps back to originY; at 0 the blink cycle restarts
							// with a full timer.
							if (timer == 2) {
								posY = originY;

								frameIndex = 3;

								break;
							} else {
								if (timer == 0) {
									setSequence(SEQ_BLINK);

									done = false;

									timer = TIMER_RESET;

									phase = 0;
								}

								return;
							}
						default:
							return;
					}

					break;
				case 9:
					switch (phase) {
						case 2:
							// Moves left 3 and down by slope each frame until it reaches groundY.
							posX -= 3;
							posY += slope;

							if (posY >= groundY) {
								phase = 3;

								break;
							} else {
								return;
							}
						case 3:
							// Arriving with timer 2, it shows frame 0 and is deactivated on its
							// third frame here.
							if (timer == 2) {
								frameIndex = 0;
							} else {
								if (timer == 0) {
									active = false;
								}
							}

							timer--;

							return;
						default:
							return;
					}

					break;
				case 7:
					switch (phase) {
						case 2:
							if (posY >= groundY) {
								posY = groundY;
								speedY = 0;
								speedX = 0;

								phase = 3;

								break;
							} else {
								speedY = 8;

								break;
							}
						// Also entered directly when the player touches it; holds frame 0 until
						// the timer runs out.
						case 3:
							speedY = 0;
							speedX = 0;
							done = true;

							frameIndex = 0;

							timer--;

							if (timer == 0) {
								active = false;
								phase = 4;
							}

							return;
						default:
							return;
					}

					break;
				default:
					break;
			}

			return;
		} else {
			// A defeated enemy with a target is deactivated on the eighth frame after defeat.
			if (targetId != -1) {
				deadTimer++;

				if (deadTimer > 7) {
					active = false;
					deadTimer = 8;

					return;
				} else {
					return;
				}
			} else {
				// A defeated type 2 keeps falling on the ease ramp until it meets the floor below
				// its centre.
				if (type == 2) {
					int floorY = TileMap.pixelHeight - GameScreen2.distanceToFloor(posX + (width >> 1),
							posY) - height;

					adjustSpeed(floorY);

					posY += speedY * stepSize;
				}

				return;
			}
		}
	}

	/**
	 * The other box starts at (otherX + insetX, otherY + insetY) and is otherW by otherH in size;
	 * left and top tests are strict, right and bottom inclusive.
	 */
	public final boolean overlapsBox(int otherX, int otherY, int insetX, int insetY, int otherW, int otherH) {
		if (active && posX + offsetX < otherX + insetX + otherW && posX + offsetX + hitWidth >= otherX + insetX
				&& posY + offsetY < otherY + insetY + otherH && posY + offsetY + hitHeight >= otherY + insetY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns {@code true} if the player is alive and this enemy's hit box
	 * overlaps the player's hit box.
	 *
	 * @param player player
	 * @return {@code true} if this enemy's hit box overlaps the player's hit box.
	 * @see #overlapsBox
	 */
	public final boolean collidesWith(Player2 player) {
		// The player box is inset 2 pixels on each side: at x 100 with hitWidth 20 it spans 102 to
		// 118.
		if (player.alive && overlapsBox(player.posX, player.posY, 2, 0, player.hitWidth - 4, player.hitHeight)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns {@code true} when the player's jump direction is -1 and the jump
	 * phase is before the last three entries of the jump table.
	 *
	 * @param player the player
	 * @return {@code true} when the player can stomp an enemy
	 */
	public static boolean isTargetable(Player2 player) {
		return player.jumpDirection == -1
				&& player.jumpPhase < Player2.jumpTable.length - 3;
	}

	/**
	 * Handles contact between this enemy and the player.
	 *
	 * @param player player
	 * @see #collidesWith
	 */
	public void interact(Player2 player) {
		if (collidesWith(player) && alive) {
			switch (type) {
				case 1, 2:
					// A blockTimer above 1 also defeats the enemy on contact.
					if (isTargetable(player) || player.blockTimer > 1) {
						alive = false;

						player.queuedBounce++;

						if (type == 1) {
							setSequence(SEQ_FAST);

							// SEQ_FAST has 8 entries; offset 4 picks the rightward half. Any speed
							// other than 1 or -1 keeps the current offset.
							switch (speedX) {
								case 1:
									sequenceOffset = 4;
									break;
								case -1:
									sequenceOffset = 0;
							}

							return;
						}

						if (type == 2) {
							setSequence(SEQ_PAIR);

							animating = false;
							sequenceOffset = 0;

							// The frame is picked by direction and held, since animating is off.
							switch (speedX) {
								case 1:
									frameIndex = 1;
									break;
								case -1:
									frameIndex = 0;
							}
						}

						return;
					} else {
						// Because cooldown starts at 1, the first touching frame is a grace frame;
						// later contact sets hitPending.
						if (cooldown == 0) {
							player.hitPending = true;
						} else {
							cooldown--;
						}

						return;
					}
				case 3:
					// Lands only when falling, not already on a platform, and with feet less than
					// 16 pixels below the platform top.
					if (!player.onPlatform && player.posY + player.height < posY + 16
							&& player.jumpDirection < 0) {
						// A waiting platform starts moving when stepped on.
						if (facing != 0) {
							chooseDirection();
						}

						player.platform = this;
						player.onPlatform = true;

						player.tryLand(false);

						player.savedSpeed = speedX;

						player.setPosition(player.posX, posY - player.height);
					}
					break;
				case 4, 5, 6:
					player.hitPending = true;

					return;
				case 7:
					phase = 3;

					player.hitPending = true;

					return;
				case 9:
					player.hitPending = true;

					active = false;

					return;
				default:
			}
		}
	}

	public boolean isNear(int camX, int camY, int viewW, int viewH) {
		// The view rectangle is widened by rangeX and rangeY on each side; a negative range
		// shrinks it.
		if (posX > camX - rangeX && posX < camX + viewW + rangeX && posY > camY - rangeY
				&& posY < camY + viewH + rangeY) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isInside(int camX, int camY, int viewW, int viewH) {
		// Widened by the enemy's own size, so partly visible enemies count.
		if (posX > camX - width && posX < camX + viewW + width && posY > camY - height && posY < camY + viewH + height) {
			return true;
		} else {
			return false;
		}
	}

	public static final void drawFrame(Graphics g, Image img, int x, int y, int fx, int fy, int fw, int fh) {
		g.drawRegion(img, fx, fy, fw, fh, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g, int camX, int camY) {
		if (active) {
			// Camera values are added to the world position, not subtracted.
			camX = posX + camX;
			camY = posY + camY;

			// Frames sit side by side: entry 3 with width 32 starts at x 96, plus drawOffsetX.
			int frameX = sequence[frameIndex + sequenceOffset] * width + drawOffsetX;

			drawFrame(g, image, camX, camY, frameX, 0, width, height);
		}
	}
}
