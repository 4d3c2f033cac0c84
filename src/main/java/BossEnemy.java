/**
 * Boss enemy: bounces through three sprite forms and drops child enemies
 * (type 9) while bouncing. Landing on it in its last form defeats it.
 */
public final class BossEnemy extends Enemy
{
	// Current boss stage; corresponds to one of the three sprite forms.
	private byte stage = 0;
	// Maximum spawn count, depending on GameController's musicEnabled flag.
	private static int poolSize;
	// Pool of child enemies to drop.
	private Enemy[] children = new Enemy[40];
	// Number of children dropped so far.
	public int spawnCount = 0;
	// Row of spawnMask used for the current bounce.
	public byte cycleStep = 0;

	// Vertical step pattern for one hop (ascent followed by descent).
	private static final byte[] bounceSteps =
	{ 8, 0, 7, 0, 6, 5, 4, 3, 2, 1, 0, 0, 1, 0, 1 };
	// Spawn offsets by stage.
	private static final byte[] spawnOffsets =
	{ 16, 12 };
	// Which bounce steps drop a child, one row per bounce.
	private static final int[][] spawnMask =
	{
	{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 },
	{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	// Current position in the bounce animation.
	private int cycleIndex = 0;
	// Direction of bounce animation.
	private int cycleDirection = 1;
	// Animation sequence.
	private static final byte[] SEQ_STAGES =
	{ 0, 1, 2 };

	public BossEnemy ( int col, int row )
	{
		// setType runs inside this call, before this class's field initializers, so values it
		// stores in fields that have initializers are overwritten afterwards.
		super ( col, row, 8 );

		if ( ( ( GameController ) GameController.instance ).musicEnabled )
		{
			// Must not exceed the 40-slot children array; being static, the last boss constructed
			// sets it for all.
			poolSize = 40;
		}
		else
		{
			poolSize = 30;
		}
	}

	// Switches the boss to the given stage's sprite and hit box
	private void setStage ( byte stage )
	{
		image = GameScreen2.enemySprites[ ( 1 + stage )];
		this.stage = stage;
		offsetY = 0;
		offsetX = 0;
		// Sheets hold two frames side by side, three in stage 2.
		hitWidth = width = ( image.getWidth() / 2 );
		hitHeight = height = image.getHeight();

		switch ( stage )
		{
			case 2 :
				hitWidth = width = ( image.getWidth() / 3 );

			default :
				break;
		}

		// Keeps the boss's bottom on the same line whatever the form's height.
		setPosition ( posX, groundY + 32 - height );
	}

	// Sets up the boss after the base enemy setup
	public final void setType ( int type )
	{
		super.setType ( type );

		groundCheck = false;

		setSequence ( SEQ_STAGES );
		snapToGround();
		setStage ( ( byte ) 0 );

		// Negative, so the boss counts as near only when its x is more than width + width/8 inside
		// the view; width 64 gives 72.
		rangeX = ( short ) -( width + ( width >> 3 ) );

		timer = 10;
		cycleDirection = 1;
	}

	// Fills the pool with inactive child enemies
	public final void createChildren()
	{
		// update reads children[spawnCount], so this must run before the boss starts bouncing.
		for ( int i = 0; i < poolSize; i++ )
		{
			Enemy child = GameScreen2.createEnemy ( 9, column, row );
			children[i] = child;
			child.active = false;
		}
	}

	// Defeats the boss when the player stomps its last form, otherwise hurts the player
	public final void interact ( Player2 player )
	{
		if ( collidesWith ( player ) )
		{
			if ( stage == 2 && isTargetable ( player ) )
			{
				player.queuedBounce = 1;
				// Shows frame 2 and is deactivated on the seventh update, since timer is tested
				// before the decrement.
				phase = 11;
				alive = false;
				timer = 6;

				GameScreen2.tileLayer.setTile ( 61, 13, ( byte ) 54 );

				// isNear clears this only while the boss is alive.
				GameScreen2.followCamera = true;

				return;
			}

			player.hitPending = true;
		}
	}

	// Also clears followCamera while the living boss is in range
	public final boolean isNear ( int camX, int camY, int canvasWidth, int canvasHeight )
	{
		if ( super.isNear ( camX, camY, canvasWidth, canvasHeight ) )
		{
			if ( GameScreen2.followCamera && alive )
			{
				GameScreen2.followCamera = false;
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	// Bounces the boss and drops children from the pool
	public final void update()
	{
		switch ( phase )
		{
			case 0 :
				--timer;

				if ( timer == 0 )
				{
					frameIndex = 1;
					phase = 2;
				}

				return;

			case 2 :
				// Rises by the steps and retraces them on the way down, so one bounce peaks 38
				// pixels up and ends where it began.
				posY += ( cycleDirection == 1 ? -1 : 1 ) * bounceSteps[cycleIndex];

				if ( cycleStep == spawnMask.length )
				{
					cycleStep = 0;
				}

				// Only on the way up and while the pool lasts; the mask rows drop four children
				// per five bounces.
				if ( spawnMask[cycleStep][cycleIndex] == 1 && cycleDirection == 1
						&& spawnCount < poolSize )
				{
					GameScreen2.hero.scoreProgress++;

					Enemy child;
					( child = children[spawnCount++] ).active = true;
					// spawnOffsets is indexed only in stages 0 and 1, since stage 2 begins once
					// the pool is spent.
					child.originY = child.posY = posY + spawnOffsets[stage] - ( child.height >> 1 );
					child.posX = posX + ( spawnOffsets[stage] >> 1 ) - ( child.width >> 1 );
					// Vertical speed aimed at reaching groundY as the child, moving 3 left per
					// frame, reaches the hero: a drop of 60 over 90 pixels gives 2, truncated. With
					// the hero at the boss's own x it drops the whole way in one frame.
					child.slope = posX == GameScreen2.hero.posX ? child.groundY - posY
							: ( child.groundY - posY ) * 3 / ( posX - GameScreen2.hero.posX );
				}

				if ( cycleDirection == -1
						&& cycleIndex == bounceSteps.length - 7 )
				{
					frameIndex = 0;
				}

				cycleIndex += cycleDirection;

				if ( cycleIndex == -1 )
				{
					timer = 5;
					frameIndex = 1;

					// Second form from 20 drops on; the last form comes once the pool is spent,
					// after which the boss only toggles frames until stomped.
					if ( spawnCount >= 20 && spawnCount < poolSize - 1 )
					{
						setStage ( ( byte ) 1 );
					}

					if ( spawnCount >= poolSize )
					{
						setStage ( ( byte ) 2 );

						timer = 5;
						frameIndex = 0;
						phase = 3;
					}

					cycleIndex = 0;
					cycleDirection = 1;
				}
				else if ( cycleIndex == bounceSteps.length )
				{
					// Steps back so the last entry is applied again on the way down, and moves to
					// the next mask row.
					cycleDirection = -1;
					--cycleIndex;
					++cycleStep;
					return;
				}
				else
				{
					return;
				}

				break;
			case 3 :
				--timer;

				if ( timer == 0 )
				{
					frameIndex = ( frameIndex == 1 ) ? 0 : 1;
					timer = 5;
					return;
				}

				return;

			case 11 :
				frameIndex = 2;

				if ( timer-- == 0 )
				{
					active = false;
				}
			default :
				break;
		}
	}
}
