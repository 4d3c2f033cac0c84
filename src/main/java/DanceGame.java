/*
 * Runs a rhythm-dance minigame. start loads the sprite sheets and, when the stage changed, a
 * timeline file of beats, events and notes. onUpdate then advances a tick counter that walks those
 * timelines, scrolls notes toward a hit window, judges the two held-key flags that onKey sets, and
 * moves hazards; render draws the same static state. A miss costs a life and can launch a drop,
 * peel or cake hazard whose landing replaces the dance animation. The stage is won at tick 1800
 * with lives left, or lost when lives reach 0.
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
 * Singleton screen whose state is almost all static, so only one game runs at a time; getInstance
 * and release manage its lifetime.
 */
public final class DanceGame extends GameScreen
{
	/**
	 * X centres of the three lanes in pixels, filled by resetState from the screen width;
	 * dancerLane and targetLane index into it.
	 */
	private static short[] lanePos = {0,0,0};
	/**
	 * Y of the floor line the dancer stands on; each dancer sprite is placed at floorY minus its
	 * own frame height.
	 */
	private static short floorY;
	
	/**
	 * Size of the idle image, which is one frame; it also places the jelly and cake and sets the
	 * point where the cake reaches the dancer.
	 */
	private static short playerWidth, playerHeight;
	
	/**
	 * Per-frame sizes, found in start by dividing each sheet's width by its frame count.
	 */
	private static short spinFrameWidth, spinFrameHeight;
	private static short buttFrameWidth, buttFrameHeight;
	private static short discoFrameWidth, discoFrameHeight;
	private static short jumpFrameWidth, jumpFrameHeight;
	private static short crossFrameWidth, crossFrameHeight;
	private static short robotFrameWidth, robotFrameHeight;
	private static short creamFrameWidth, creamFrameHeight;
	private static short slipFrameWidth, slipFrameHeight;
	
	/**
	 * Held as bytes, so a frame wider or taller than 127 px would wrap to a negative size.
	 */
	private static byte peelWidth, peelHeight;
	private static byte dropWidth, dropHeight;
	/**
	 * Top Y of the background, so its bottom meets the note strip at the bottom of the screen.
	 */
	private byte backgroundY;
	
	/**
	 * Centre X of the two flames shown in stages 2 and 3.
	 */
	private static final short[] flameX = {45, 200};
	
	private static Image guiImage;
	private static Image backgroundImage;
	private static Image skyImage, cloudImage;
	private static Image shadowImage;
	
	private static Sprite idleSprite, jumpSprite, robotSprite, discoSprite;
	private static Sprite crossSprite, spinSprite, buttSprite, slipSprite;
	private static Sprite creamSprite, jellySprite;
	
	/**
	 * Scroll X of the cloud strip, stepped left every other tick and wrapped by 240 so the tiling
	 * in render starts within one tile of the left edge.
	 */
	private static short cloudOffset;
	
	private static Sprite[] flameSprites;
	
	/**
	 * Tick of the last beat or animation step; each animation case waits a fixed number of ticks
	 * after it before stepping again.
	 */
	private static int lastBeatTick;
	/**
	 * Lane that a lane-switch beat (type 1 or 11) slides to; dancerLane takes its value when the
	 * slide ends.
	 */
	private static byte targetLane;
	
	private static Sprite peelSprite;
	private static boolean peelActive;
	
	private static Sprite cakeSprite; 
	private static boolean cakeActive;
	
	private static Sprite dropSprite;
	/**
	 * dropActive means the drop hangs and wobbles, dropFalling that it is dropping, and
	 * dropPending that a miss has asked it to fall at the next wobble step.
	 */
	private static boolean dropActive, dropFalling, dropPending;
	private static int lastDropTick;
	
	/**
	 * Set by the first hazard trigger after a beat and cleared on each beat that is not skipped,
	 * so at most one hazard launches per beat.
	 */
	private static boolean eventLocked;
	/**
	 * Event type read with the current beat; a miss hands it to triggerEvent, and the next beat
	 * uses it to remove an unused drop or peel.
	 */
	private static byte nextEventType;
	/**
	 * Set by a miss made before the lock; the next beat then only advances the index, so the
	 * hazard animation plays for one more beat.
	 */
	private static boolean skipNext;
	
	/**
	 * 0 while the slip frames play forward, 1 while they play backward.
	 */
	private static byte slipDirection;
	
	/**
	 * Stage timeline from dance<stage>.dat: beat times with dance types, event types, and note
	 * times with note types, each pair in parallel arrays. Times are compared against tick.
	 */
	private static short[] beatTimes;
	private static byte[] beatTypes;
	private static short[] itemTimes;
	private static byte[] itemTypes;
	private static byte[] eventTypes;
	
	/**
	 * The note sheet is cut into 3 columns and 2 rows, giving frames 0 to 5.
	 */
	private static byte numberFrameWidth, numberFrameHeight;
	/**
	 * guiTopY and guiMidY are the rows for type 9 and type 10 notes; itemIndex is the next note
	 * record still to place.
	 */
	private static short guiTopY, guiMidY, itemIndex;
	/**
	 * 30 note slots: slotActive marks those in use, numberSprites hold their sprites with X in
	 * hundredths of a pixel, and slotTypes hold the note type, 9 or 10.
	 */
	private static boolean[] slotActive;
	private static Sprite[] numberSprites;
	private static byte[] slotTypes;
		
	private static boolean gameOver;
	/**
	 * Set on key press and cleared on release, on a hit or on a miss; onUpdate reads them once per
	 * tick.
	 */
	private static boolean jumpHeld, crossHeld;
	
	/**
	 * robotPhase is the direction flag for the jump and disco ping-pong and the sliding flag (1)
	 * during lane switches; pose is the animation step; currentEvent picks the dance or hazard
	 * animation, with -1 for idle.
	 */
	private static byte robotPhase, pose, currentEvent;
	
	private static byte dancerLane;
	private static short beatIndex;
	/**
	 * Copied from width in onEnter; the hit window, note retirement and the cake spawn point use
	 * it.
	 */
	private static int screenWidth;
	
	private static boolean showFps;
	/**
	 * now and lastFpsTime time the one-second windows in which render counts frames into
	 * frameCount.
	 */
	private static long now, lastFpsTime;
	private static int frameCount;
	private static String fpsText;
	
	/**
	 * Update count since resetState; the timelines, the animation timers and the 1800-tick stage
	 * end all read it.
	 */
	private static int tick;
	private static Random random;
	private static DanceGame instance = null;
	
	private int stage;
	/**
	 * Static scratch values shared by the loops in start, onUpdate and render.
	 */
	private static int drawIndex;
	private static int loopIndex;
	private static int freeSlot;
	private static int tempX;
	private static int bestSlot;
	private static byte lives;
	/**
	 * start reloads the timeline only when stage differs from this value.
	 */
	private static byte lastStage;
	
	/**
	 * Allocates the 30 note slots and seeds the random source; resetState then reads width, height
	 * and GameController.instance, so those must already be set.
	 */
	private DanceGame() 
	{
		random = new Random( System.currentTimeMillis() );
		slotTypes = new byte[ 30 ];
		slotActive = new boolean[ 30 ];
		showFps = false;
		fpsText = "";
		cloudOffset = 0;
		lastStage = -1;
	    System.gc();
	    resetState();
	}
	
	/**
	 * Copies the screen width into screenWidth. Notes are judged around half of it, and the cake
	 * spawns at it.
	 */
	public final void onEnter() {
	    screenWidth = width;
	}
	
	/**
	 * Creates the instance lazily; after release the next call builds a new one, whose constructor
	 * sets lastStage to -1 so start reloads the timeline.
	 */
	public static DanceGame getInstance()  
	{
      if ( instance == null )
        instance = new DanceGame();
      
      return instance;
    }
	
	/**
	 * Drops every image, sprite and timeline array and the instance so they can be collected;
	 * start must run again before the next update or render.
	 */
	public static void release() 
	{
        random = null;
        idleSprite = null;
        backgroundImage = skyImage = cloudImage = null;
        flameSprites = null;
        shadowImage = null;
        guiImage = null;
        spinSprite = jumpSprite = crossSprite = discoSprite = robotSprite = buttSprite = null;
        numberSprites = null;
        peelSprite = slipSprite = creamSprite = cakeSprite = jellySprite = dropSprite = null;
        slotTypes = null;
        slotActive = null;
        fpsText = null;
        beatTimes = null;
        beatTypes = null;
        itemTimes = null;
        itemTypes = null;
        eventTypes = null;
        instance = null;
        System.gc();
    } 
  	
	/**
	 * Loads each sheet for the stage, reloads the timeline when the stage changed, then resets
	 * play state. Stages 2 and 3 add sky, clouds and flames, and stage 4 takes a different
	 * background. An exception during loading ends the remaining loads without any report.
	 */
	public final void start( int currentStage, int setting ) {
	    stage = currentStage;
	    
	    if ( stage == 2 || stage == 3 )
	      backgroundY += 53;
	    
	    try {
	    	 // The idle image is one whole frame, so its size gives playerWidth and playerHeight.
	    	 Image someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_stand" );
             playerWidth = (short)someImage.getWidth();
             playerHeight = (short)someImage.getHeight();
	    	 idleSprite = new Sprite( someImage, playerWidth, playerHeight );
	
	      if ( stage == 2 || stage == 3 )
	      {
	        backgroundImage = BitmapFont.loadImage( "/dance.ajp", "dance_bg" );
	        skyImage = BitmapFont.loadImage( "/dance.ajp", "dance_sky" );
	        cloudImage = BitmapFont.loadImage( "/dance.ajp", "dance_cloud" );
	      }
	      else if( stage == 4 )
	      {
	    	  backgroundImage = BitmapFont.loadImage( "/dance.ajp", "dance_bg2" );
	      }
	      else
	      {
	    	  backgroundImage = BitmapFont.loadImage( "/dance.ajp", "dance_bg1" );
	      }
	   
	       shadowImage = BitmapFont.loadImage( "/dance.ajp", "dance_shadow" );
	       guiImage = BitmapFont.loadImage( "/dance.ajp", "dance_gui" );
	       
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_spin" );
	       // The spin sheet holds four frames side by side.
	       spinFrameWidth = ( short )( someImage.getWidth() / 4 );
	       spinFrameHeight = ( short )someImage.getHeight();
	       spinSprite = new Sprite( someImage, spinFrameWidth, spinFrameHeight );
	       
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_jump" );
	       jumpFrameWidth = ( short )( someImage.getWidth() / 3 );
	       jumpFrameHeight = ( short )someImage.getHeight();
	       jumpSprite = new Sprite( someImage, jumpFrameWidth, jumpFrameHeight );
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_crossleg" );
	       crossFrameWidth = ( short )( someImage.getWidth() / 3 );
	       crossFrameHeight = ( short )someImage.getHeight();
	       crossSprite = new Sprite( someImage, crossFrameWidth, crossFrameHeight );
	       // Cross-leg plays frames 0, 1, 0, 2, so the middle pose shows between each side pose.
	       int[] frames = { 0, 1, 0, 2 };
	       crossSprite.setFrameSequence( frames );
	       
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_disco" );
	       discoFrameWidth = ( short )( someImage.getWidth() / 2 );
	       discoFrameHeight = ( short )someImage.getHeight();
	       discoSprite = new Sprite( someImage, discoFrameWidth, discoFrameHeight );
	       
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_robot" );
	       robotFrameWidth = ( short )( someImage.getWidth() / 4 );
	       robotFrameHeight = ( short )someImage.getHeight();
	       robotSprite = new Sprite( someImage, robotFrameWidth, robotFrameHeight );
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_butt" );
	       buttFrameWidth = ( short )( someImage.getWidth() / 4 );
	       buttFrameHeight = ( short )someImage.getHeight();
	       buttSprite = new Sprite( someImage, buttFrameWidth, buttFrameHeight );
           
	       // Butt dance plays this ten-step order; nextFrame in onUpdate walks it and wraps to the
	       // start.
	       int[] buttSequence = {0, 1, 0, 1, 2, 3, 2, 3, 2, 1};
	       buttSprite.setFrameSequence( buttSequence );
	
	       numberSprites = new Sprite[ 30 ];
	       someImage = BitmapFont.loadImage( "/dance.ajp", "dance_number" );
	       numberFrameWidth = ( byte )( someImage.getWidth() / 3 );
	       numberFrameHeight = ( byte )( someImage.getHeight() / 2 );
	       // guiTopY is the top edge of the note strip and guiMidY its vertical middle; a 40 px
	       // strip on a 320 px screen gives 280 and 300.
	       guiTopY = (short)( height - guiImage.getHeight() );
	       guiMidY = (short)( height - ( guiImage.getHeight() >> 1 ) );
	       
	       // All 30 note sprites share one image but keep their own position and frame.
	       for ( loopIndex = 0; loopIndex < 30; loopIndex++ ) {
	         numberSprites[ loopIndex ] = new Sprite( someImage, numberFrameWidth, numberFrameHeight );
	       }
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_bananapeel" );
	       peelWidth = ( byte )( someImage.getWidth() / 2 );
	       peelHeight = ( byte )someImage.getHeight();
	       peelSprite = new Sprite( someImage, peelWidth, peelHeight );
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_slip" );
	       slipFrameWidth = ( short )( someImage.getWidth() / 3 );
	       slipFrameHeight = ( short )someImage.getHeight();
	       slipSprite = new Sprite( someImage, slipFrameWidth, slipFrameHeight );
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_cream_v2" );
	       creamFrameWidth = ( short )( someImage.getWidth() / 4 );
	       creamFrameHeight = ( short )someImage.getHeight();
	       creamSprite = new Sprite( someImage, creamFrameWidth, creamFrameHeight );
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_cake" );
	       // The cake is one frame the size of its image; the jelly below has two frames.
	       cakeSprite = new Sprite( someImage, someImage.getWidth(), someImage.getHeight() );
	
	       someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_jelly" );
	       jellySprite = new Sprite( someImage, someImage.getWidth() / 2, someImage.getHeight() );
	
	       	if ( stage == 2 || stage == 3 )
	        {
		         flameSprites = new Sprite[ 2 ];
		         someImage = BitmapFont.loadImage( "/dance.ajp", "dance_flame_1" );
		         
		         // Each flame sheet has four frames; the second flame copies the first sprite.
		         flameSprites[ 0 ] = new Sprite( someImage, someImage.getWidth() / 4, someImage.getHeight() );
		         flameSprites[ 1 ] = new Sprite( flameSprites[ 0 ] );
		
		         // Each flame gets its own random start frame out of the four.
		         flameSprites[ 0 ].setFrame( Math.abs( random.nextInt() % 4 ) );
		         flameSprites[ 1 ].setFrame( Math.abs( random.nextInt() % 4 ) );
		
		         // Each flame is centred on its flameX value with its bottom at Y 181.
		         flameSprites[ 0 ].setPosition( ( flameX[ 0 ] - flameSprites[ 0 ].getWidth() / 2 ), ( 181 - someImage.getHeight() ) );
		         flameSprites[ 1 ].setPosition( ( flameX[ 1 ] - flameSprites[ 1 ].getWidth() / 2 ), ( 181 - someImage.getHeight() ) );
	        }
	       	someImage = BitmapFont.loadImage( "/dance.ajp", "gummy_jellydrop" );
	        dropWidth = ( byte )( someImage.getWidth() / 3 );
	        dropHeight = ( byte )someImage.getHeight();
	        dropSprite = new Sprite( someImage, dropWidth, dropHeight );
	
	        // Places the background directly above this screen's note strip at the bottom.
	        backgroundY = (byte)( height - backgroundImage.getHeight() - guiImage.getHeight() );
		} catch( Exception e ){}
	   
	    // The timeline file is parsed only for a stage that differs from lastStage; otherwise the
	    // arrays from the last load are reused.
	    if( stage != lastStage )
	    {
	    	beatTimes = null;
	    	beatTypes = null;
	    	itemTimes = null;
	    	itemTypes = null;
	    	eventTypes = null;	    	
	    	System.gc();
	    	
		    Vector beatTimesVector = new Vector( 50 );
		    Vector beatTypesVector = new Vector( 50 );
		    Vector eventTypesVector = new Vector( 50 );
		    Vector itemTimesVector = new Vector( 50 );
		    Vector itemTypesVector = new Vector( 50 );
		    
		    // Each record is a type byte, a time short and a second short that is read and
		    // discarded.
		    InputStream fileInputStream = getClass().getResourceAsStream( "dance" + stage + ".dat" );
		    
		    DataInputStream dataInputStream = new DataInputStream( fileInputStream );
		    
		    // Read records until the end of the stream
		    do
		    {
		      try  {
		        byte type = dataInputStream.readByte();
		        short time = dataInputStream.readShort();
		        
		        dataInputStream.readShort();
		        // Types 0 to 5 and 11 are beats kept with their time, 6 to 8 are events kept
		        // without time, and 9 and 10 are notes kept with time; any other type is skipped.
		        switch ( type )
		        {
			        case 0: // '\0'
			        case 1: // '\001'
			        case 2: // '\002'
			        case 3: // '\003'
			        case 4: // '\004'
			        case 5: // '\005'
			        case 11: // '\013'
			          beatTimesVector.addElement( new Short( time ) );
			          beatTypesVector.addElement( new Byte( type ) );
			          break;
			
			        case 6: // '\006'
			        case 7: // '\007'
			        case 8: // '\b'
			          eventTypesVector.addElement( new Byte( type ) );
			          break;
			
			        case 9: // '\t'
			        case 10: // '\n'
			          itemTimesVector.addElement( new Short( time ) );
			          itemTypesVector.addElement( new Byte( type ) );
			          break;
			
			        default:
			      }
		      } 
		      catch( Exception e )
		      {
		          // Any exception, end of stream included, ends the reading; the records gathered
		          // so far are copied into arrays and break leaves the loop.
		          try {
		            dataInputStream.close();
		            fileInputStream.close();
		          } catch( Exception ex ) {
		          }
		          
		          beatTimes = new short[ beatTimesVector.size() ];
		          beatTypes = new byte[ beatTimes.length ];
		     
		          for ( loopIndex = 0; loopIndex < beatTimes.length; loopIndex++ )
		          {
		        	beatTimes[ loopIndex ] = ( ( Short )beatTimesVector.elementAt( loopIndex ) ).shortValue();
		            beatTypes[ loopIndex ] = ( ( Byte )beatTypesVector.elementAt( loopIndex ) ).byteValue();
		          }
		          
		          eventTypes = new byte[ eventTypesVector.size() ];
		          for ( loopIndex = 0; loopIndex < eventTypes.length; loopIndex++ ) {
		            eventTypes[ loopIndex ] = ( ( Byte )eventTypesVector.elementAt( loopIndex ) ).byteValue();
		          }
		          
		          itemTimes = new short[ itemTimesVector.size() ];
		          itemTypes = new byte[ itemTimes.length ];
		          for ( loopIndex = 0; loopIndex < itemTimes.length; loopIndex++ )
		          {
		        	itemTimes[ loopIndex ] = ( ( Short )itemTimesVector.elementAt( loopIndex ) ).shortValue();
		            itemTypes[ loopIndex ] = ( ( Byte )itemTypesVector.elementAt( loopIndex ) ).byteValue();
		          }
		          
		          System.gc();
		      
		          break;
		      }
		    }while ( true );
	    }
	    
	    // Always resets play state, whether or not the timeline was reloaded.
	    resetState();
	}
	
	/**
	 * Restores state for a new run: lane positions from the current size, lives, counters,
	 * indices, hazards and note slots. The constructor, start and a retry after a loss use it.
	 */
	private void resetState()
	{
		random.setSeed( System.currentTimeMillis() );
		// With a width of 240 the lanes sit at 15 + 60 = 75, 120, and 120 + 30 + 15 = 165.
		lanePos[0] = (short)( (width>>4)+(width>>2) );
		lanePos[1] = (short)( width>>1 );
		lanePos[2] = (short)( (width>>1)+(width>>3)+(width>>4) );
		floorY = (short)( (height>>1)+(height>>2) );
		
		// The run gets 5 lives when musicEnabled is set and 7 otherwise.
		if( ((GameController)GameController.instance).musicEnabled )
		{
			lives = 5;
		}
		else
		{
			lives = 7;
		}
		SplashScreen.getInstance().markDirty();
		
		tick = lastBeatTick = 0;
		beatIndex = 0;
		skipNext = false;
		itemIndex = 0;
		dancerLane = 1;
		crossHeld = jumpHeld = false;
		// -1 makes render draw the idle dancer until the first beat is consumed.
		currentEvent = -1;
		peelActive = cakeActive = dropActive = dropFalling = dropPending = false;
		lastDropTick = 0;
		gameOver = false;
		
		// Inactive slots are skipped by update and render, so their old sprite positions do no
		// harm.
		for( loopIndex = 0; loopIndex < 30; loopIndex++ )
		slotActive[ loopIndex ] = false;
	}
	
	/**
	 * Launches the hazard for a missed beat. The lock is set before the type is checked, so a
	 * rejected or unknown type also blocks further triggers until the next beat.
	 */
	private static void triggerEvent( byte type )
	{
		if( eventLocked ) return;
		eventLocked = true;
		
		switch( type )
		{
			// The drop already hangs above the lane since its beat began; this only asks it to
			// fall at the next wobble step.
			case 6: // '\006'
		        dropPending = true;
		        return;

		    case 7: // '\007'
		    	if ( peelActive )
		    		return;
		    	
		        peelActive = true;
		        peelSprite.setFrame( 0 );
		        // During a lane switch the peel aims at the lane being slid to, where the dancer
		        // will end.
		        if ( currentEvent != 1 && currentEvent != 11 )
		          peelSprite.setPosition( ( lanePos[ dancerLane ] - peelWidth / 2 ), 0 );
		        else
		          peelSprite.setPosition( ( lanePos[ targetLane ] - peelWidth / 2 ), 0 );
		        
		        break;

		    case 8: // '\b'
		    	// No new cake starts while one slides or while the cream animation plays.
		    	if ( cakeActive || currentEvent == 8 )
		    		return;
		    	
		        cakeActive = true;
		        // The cake starts at screenWidth, the right screen edge, and slides left 10 px a tick.
		        cakeSprite.setPosition( screenWidth, floorY - playerHeight );
		        break;
		}
	}
	
	/**
	 * Lives stop at 0. Only a miss made before the beat's lock sets skipNext, so later misses in
	 * the same beat cost lives without skipping another beat.
	 */
	private static void loseLife()
	{
		lives--;

		if ( lives < 0 )
			lives = 0;
		
		if ( !eventLocked )
			skipNext = true;
		
		SoundPlayer.vibrate( 500 );
	}
	
	/**
	 * A key still held at this point matched no note in the window. The pending note furthest
	 * right, the one closest to passing, is marked missed. With no pending note, or after game
	 * over, nothing happens and the key stays armed.
	 */
	private static void missSlot() 
	{
		// Scans every slot for a pending note (frame 0 or 3) with the largest X; tempX starts at
		// the smallest int so any X wins. Pending notes at 9000 and 12000 make the one at 12000
		// bestSlot.
		for ( tempX = Integer.MIN_VALUE, bestSlot = -1, loopIndex = 0; loopIndex < 30; loopIndex++ )
		{
		     if ( slotActive[ loopIndex ] )
		     {
		    	 if ( numberSprites[ loopIndex ].getFrame() == 0 || numberSprites[ loopIndex ].getFrame() == 3 )
		         {
		    		if ( numberSprites[ loopIndex ].getX() > tempX )
		    		{
		    			tempX = numberSprites[ loopIndex ].getX();
		    			bestSlot = loopIndex;
		    		}
		         }
		     }
		}
		
		if ( !gameOver && bestSlot != -1 )
		{
		    // Type 9 takes miss frame 2 and type 10 miss frame 5.
		    numberSprites[ bestSlot ].setFrame( slotTypes[ bestSlot ] == 9 ? 2 : 5 );
		    loseLife();
		    triggerEvent( nextEventType );
		    // Clearing both flags keeps the crossHeld check that follows in onUpdate from charging
		    // a second life in the same tick.
		    jumpHeld = crossHeld = false;
		}
	}
	
	/**
	 * One game tick: scroll scenery, consume due beats and notes, move and judge notes, punish
	 * held keys, step the animation, move hazards, check the stage end, then advance tick. An
	 * exception is printed and the rest of that tick, tick++ included, is skipped.
	 */
	public final void onUpdate()
	{
	    try
	    {
	      if ( stage == 2 || stage == 3 )
	      {
	        // Clouds drift 1 px every 2 ticks.
	        if ( tick % 2 == 0 )
	          cloudOffset--;
	
	        if ( cloudOffset + 240 < 0 )
	          cloudOffset += 240;
	
	        // Both flames step one frame every 7 ticks.
	        if ( tick % 7== 0) {
	          flameSprites[ 0 ].nextFrame();
	          flameSprites[ 1 ].nextFrame();
	        }
	      }
	
	      // After game over no beats or notes are read, but notes already on screen keep moving.
	      if ( !gameOver )
	      {
		      // Consumes every beat whose time has passed, so one tick can catch up several; each
		      // sets lastBeatTick, which restarts the animation timers.
		      for ( loopIndex = beatIndex; loopIndex < beatTimes.length && tick > beatTimes[ loopIndex ]; loopIndex++ )
		      {
		        beatIndex = ( short )( loopIndex + 1 );
		        lastBeatTick = tick;
		
		        if ( skipNext )
		          skipNext = false;
		        else
		        {
		          // The event of the beat that just ended is withdrawn: a hanging drop or a peel
		          // disappears.
		          switch ( nextEventType )
		          {
		            case 6: // '\006'
		              dropActive = false;
		              break;
		
		            case 7: // '\007'
		              peelActive = false;
		              break;
		          }
		
		          // The new dance replaces currentEvent even when a hazard animation was playing,
		          // ending it.
		          currentEvent = beatTypes[ loopIndex ];
		          // Events are read by beat position, so the file's event records pair with its
		          // beat records in order.
		          nextEventType = eventTypes[ loopIndex ];
		          eventLocked = false;
		
		          switch ( beatTypes[ loopIndex ] )
		          {
		          	case 0: // '\0'
			            jumpSprite.setFrame( 0 );
			            pose = robotPhase = 0;
			            break;
		
				    case 1: // '\001'
				    	robotSprite.setFrame( 2 );
		            	robotPhase = 0;
				        // The robot's X is kept in hundredths of a pixel; from lane 1 at width 240
				        // it starts at 12000.
				        robotSprite.setPosition(100 * ( lanePos[dancerLane] ), 0);
		            	// A left switch goes from lane 2 to lane 1, and from any other lane to
		            	// lane 0.
		            	if (dancerLane == 2)
		            		targetLane = 1;
		            	else
		            		targetLane = 0;
		            	break;
		            	
		            case 2: // '\002'
		              discoSprite.setFrame( 0 );
		              pose = robotPhase = 0;
		              break;
		
		            case 5: // '\005'
		              buttSprite.setFrame( 0 );
		              break;
		            
		            case 11: // '\013'
		            	robotSprite.setFrame(0);
		            	robotPhase = 0;
				        robotSprite.setPosition(100 * ( lanePos[dancerLane] ), 0);
		            	// A right switch goes from lane 0 to lane 1, and from any other lane to
		            	// lane 2.
		            	if (dancerLane == 0)
		            		targetLane = 1;
		            	else
		            		targetLane = 2;
		            	break;		         
		           
		          }
		          // A drop event shows the drop at once, hanging just below the top HUD strip
		          // above the lane the dancer is in or heading to.
		          if ( nextEventType == 6 )
		          {
		            dropActive = true;
		            if ( currentEvent != 1 && currentEvent != 11) {
		              dropSprite.setPosition( ( lanePos[ dancerLane ] - dropWidth / 2 ), SplashScreen.guiImage.getHeight() );
		            }
		            else
		              dropSprite.setPosition( ( lanePos[ targetLane ] - dropWidth / 2 ), SplashScreen.guiImage.getHeight() );
		          }
		        }
		      }
		
		      for ( loopIndex = itemIndex; loopIndex < itemTimes.length && tick > itemTimes[ loopIndex ]; loopIndex++ )
		      {
		        itemIndex = (short)( loopIndex + 1 );
		        
		        // Takes the lowest free slot; with all 30 in use the note is not placed.
		        freeSlot = -1;
		        do {
		          freeSlot++;
		        }while ( freeSlot < 30 && slotActive[ freeSlot ] );
		
		        if ( freeSlot < 30 )
		        {
		          slotActive[ freeSlot ] = true;
		          slotTypes[ freeSlot ] = itemTypes[loopIndex];
		          // Notes start one frame width left of the screen, in hundredths, on the top row
		          // for type 9 and the middle row for type 10.
		          numberSprites[freeSlot].setPosition(-100 * numberFrameWidth, slotTypes[freeSlot] == 9 ? guiTopY : guiMidY);
		          // Pending frame is 0 for type 9 and 3 for type 10.
		          numberSprites[freeSlot].setFrame( slotTypes[ freeSlot ] != 9 ? 3 : 0 );
		        }
		      }
	      }
	
	      // Each active note moves 1.6 px a tick. With a 20 px frame and a width of 240 it starts
	      // at -2000 and can be hit from tick 75 to 87 after spawning, while its X runs from 10000
	      // to 12000.
	      for ( loopIndex = 0; loopIndex < 30; loopIndex++ )
		      {
		        if ( !slotActive[ loopIndex ] )
		          continue;
		        numberSprites[ loopIndex ].move( 160, 0 );
		        
		        // Hit window: the whole note must lie within 20 px (2000 hundredths) of screenWidth/2.
		        // With a width of 240, screenWidth is 240, so the note must span only 100 to 140 px,
		        // and a note wider than 40 px can never be hit. Frame 0 for type 9 or frame 3 for
		        // type 10 means the note is still pending.
		        if ( !gameOver && numberSprites[ loopIndex ].getFrame() == ( slotTypes[ loopIndex ] == 9 ? 0 : 3 ) && numberSprites[ loopIndex ].getX() >= 100 * screenWidth/2 - 2000 && numberSprites[ loopIndex ].getX() + 100 * numberFrameWidth <= 100 * screenWidth/2 + 2000)
		          if ( slotTypes[ loopIndex ] == 9 && jumpHeld )
		          {
		            // A hit consumes the held key, so missSlot later in this tick finds nothing to
		            // punish; frame 1 marks a type 9 hit and frame 4 below a type 10 hit.
		            jumpHeld = false;
		            numberSprites[ loopIndex ].setFrame( 1 );
		          }
		          else if ( slotTypes[ loopIndex ] == 10 && crossHeld )
		          {
		            crossHeld = false;
		            numberSprites[ loopIndex ].setFrame( 4 );
		          }
		       
		
		        // A note still pending when its right edge passes the window is missed; this also
		        // runs after game over, but costs no life then.
		        if ( numberSprites[ loopIndex ].getFrame() == ( slotTypes[ loopIndex ] == 9 ? 0 : 3 ) && numberSprites[ loopIndex ].getX() + 100 * numberFrameWidth > 100 * screenWidth/2 + 2000)
		        {
		          numberSprites[ loopIndex ].setFrame( slotTypes[ loopIndex ] == 9 ? 2 : 5 );
		        
		          if ( !gameOver ) {
		            // Same order as in missSlot: losing the life first lets skipNext be set before
		            // the event locks.
		            loseLife();
		            triggerEvent( nextEventType );
		          }
		          
		          crossHeld = jumpHeld = false;
		        }
		
		        // Notes retire once their scaled X passes 100 * screenWidth, the right screen edge.
		        if ( numberSprites[ loopIndex ].getX() > 100 * screenWidth)
		          slotActive[ loopIndex ] = false;
	      }
	
	      // A key still held here matched no note this tick.
	      if ( jumpHeld )
	          missSlot();
	
	      if ( crossHeld )
	          missSlot();
	
	      // Steps the current animation on its own period; lastBeatTick doubles as the timer, so a
	      // new beat restarts it.
	      switch ( currentEvent )
	      {
		      case 0: // '\0'
		        // Every 5 ticks the pose climbs 1 to 4, turns at 5 to 3 and falls to 0, then turns
		        // at -1 to 1; render shows jump frames for poses 1 to 3 and idle at 0 and 4.
		        if ( tick > lastBeatTick + 4) {
		          
		          lastBeatTick = tick;
		          
		          if ( robotPhase == 0)
		          {
		        	pose++;
		            if ( pose > 4)
		            {
		              pose = 3;
		              robotPhase = 1;
		            }
		          } else {
		            pose--;
		            if ( pose < 0)
		            {
		              pose = 1;
		              robotPhase = 0;
		            }
		          }
		        }
		        break;
		
		      case 2: // '\002'
		        // Every 11 ticks the pose runs 0, 1, 2, 2, 1, 0, 0, 1, repeating its end values at
		        // each turn.
		        if ( tick > lastBeatTick + 10) {	
		          lastBeatTick = tick;
		          
		          if ( robotPhase == 0 ) 
		          {
		            pose++;
		            if ( pose > 2)
		            {
		              robotPhase = 1;
		              pose--;
		            }
		          } else {
		            pose--;
		            if ( pose < 0)
		            {
		              robotPhase = 0;
		              pose++;
		            }
		          }
		        }
		        break;
		
		      case 3: // '\003'
		        // Cross-leg steps every 7 ticks, spin every 3 and butt every 5.
		        if ( tick > lastBeatTick + 6) {
		          lastBeatTick = tick;
		          crossSprite.nextFrame();
		        }
		        break;
		
		      case 4: // '\004'
		        if ( tick > lastBeatTick + 2) {
		          lastBeatTick = tick;
		          spinSprite.nextFrame();
		        }
		        break;
		
		      case 5: // '\005'
		        if ( tick > lastBeatTick + 4) {
		          lastBeatTick = tick;
		          buttSprite.nextFrame();
		        }
		        break;
		
		      case 6: // '\006'
		        // The jelly toggles between frames 0 and 1 every 11 ticks.
		        if ( tick > lastBeatTick + 10) {
		          lastBeatTick = tick;
		          if ( jellySprite.getFrame() == 1 )
		            jellySprite.prevFrame();
		          else
		            jellySprite.setFrame( 1 );
		        }
		        break;
		
		      case 7: // '\007'
		        if ( tick > lastBeatTick + 4) {
		          lastBeatTick = tick;
		          // Play the slip frames forward, then backward
		          if ( slipDirection == 0 )
		          {
		            if ( slipSprite.getFrame() < 2)
		              slipSprite.nextFrame();
		            else
		            {
		              slipDirection = 1;
		              slipSprite.prevFrame();
		            }
		          }
		          else
		          {
		            if ( slipSprite.getFrame() > 0)
		              slipSprite.prevFrame();
		            else
		            {
		              slipDirection = 0;
		              slipSprite.nextFrame();
		            }
		          }
		        }
		        break;
		
		      case 8: // '\b'
		        // The cream steps every 11 ticks and holds on its last frame, 3.
		        if ( tick > lastBeatTick + 10) {
		          lastBeatTick = tick;
		          if ( creamSprite.getFrame() < 3 )
		            creamSprite.nextFrame();
		        }
		        break;
		
		      case 1: // '\001'  switching lanes to the left
		    	  if ( tick > lastBeatTick + 3) {
			      	   lastBeatTick = tick;
				       // robotPhase 1 means sliding. Every 4 ticks the robot moves 3.3 px (330
				       // hundredths). On reaching the target centre the phase returns to 0 and
				       // dancerLane takes the target. While not sliding, frames alternate between 2
				       // and 3.
				       if( robotPhase == 0 && (robotSprite.getX() + robotFrameWidth / 2) > ( 100 * lanePos[ targetLane ] ))
				       {
				             robotPhase = 1;
				       }else
				       {
				    	     if( robotSprite.getFrame() == 2 )
				    	    	 robotSprite.nextFrame();
				    	     else
				    	    	 robotSprite.prevFrame();
				       }
				       if( robotPhase == 1 )
				       {
				            robotSprite.move(-330, 0);
				            if( (robotSprite.getX() + robotFrameWidth / 2 ) <= ( 100 * lanePos[ targetLane ] ))
				        	{
				        		   robotPhase = 0;
				        		   dancerLane = targetLane;
				        	}
				       }
		    	  }
				  break;
				  
		      // Mirror of the left switch: frames 0 and 1 alternate while standing, and the slide
		      // adds 330 hundredths a step.
		      case 11:  // switching lanes to the right
		    	 
		    	  if ( tick > lastBeatTick + 3) {
			      	   lastBeatTick = tick;
				       if( robotPhase == 0 && (robotSprite.getX() + robotFrameWidth / 2) < ( 100 * lanePos[ targetLane ] ))
				       {
				             robotPhase = 1;
				       }else
				       {
				    	     if( robotSprite.getFrame() == 0 )
				    	    	 robotSprite.nextFrame();
				    	     else
				    	    	 robotSprite.prevFrame();
				       }
				       if( robotPhase == 1 )
				       {
				            robotSprite.move(330, 0);
				            if( (robotSprite.getX() + robotFrameWidth / 2 ) >= ( 100 * lanePos[ targetLane ] ))
				        	{
				        		   robotPhase = 0;
				        		   dancerLane = targetLane;
				        	}
				       }
		    	  }
				  break;
		    }
		
		    if ( peelActive )
		    {
		      // The peel falls 10 px a tick in frame 0 until its bottom reaches floorY, then lies
		      // on the floor in frame 1.
		      if ( peelSprite.getFrame() == 0)
		      {
		        peelSprite.move( 0, 10 );
		        if ( peelSprite.getY() + peelSprite.getHeight() >= floorY )
		          peelSprite.setFrame( 1 );
		      }
		      // A landed peel starts the slip animation, waiting until any lane slide has
		      // finished.
		      if ( currentEvent != 7 && peelSprite.getFrame() != 0
		          && ( ( currentEvent != 1 && currentEvent != 11 ) || ( robotPhase == 0 && dancerLane == targetLane ) ) )
		        currentEvent = 7;
		    }
		
		    if ( cakeActive )
		    {
		      // The cake pauses while the dancer slides between lanes.
		      if ( ( currentEvent != 1 && currentEvent != 11) || ( robotPhase == 0 && dancerLane == targetLane))
		        cakeSprite.move( -10, 0 );
		      
		      // With lane 1 at 120 and a 40 px idle frame, the cake stops at 140 after 10 moves
		      // from 240 and starts the cream animation.
		      if ( cakeSprite.getX() <= ( lanePos[ dancerLane ] + playerWidth / 2 ) )
		      {
		        cakeActive = false;
		        currentEvent = 8;
		        creamSprite.setFrame( 0 );
		      }
		    }
		
		    // The hanging drop wobbles between frames 0 and 1 every 7 ticks.
		    if ( dropActive && tick > lastDropTick + 6)
		    {
		      lastDropTick = tick;
		      if ( dropSprite.getFrame() == 0)
		        dropSprite.nextFrame();
		      else
		        dropSprite.prevFrame();
		
		      // A requested fall starts on a wobble step, but not while the dancer is mid-slide.
		      if ( dropPending && ( ( currentEvent != 1 && currentEvent != 11 ) || ( robotPhase == 0 && dancerLane == targetLane ) ) )
		      {
		          dropPending = false;
		          dropSprite.setFrame( 2 );
		          dropFalling = true;
		          dropActive = false;
		      }
		    }
		
		    if ( dropFalling )
		    {
		      // The drop falls 10 px a tick until its bottom reaches the top of the dancer, floorY
		      // - playerHeight, then the jelly animation starts.
		      dropSprite.move( 0, 10);
		      if ( dropSprite.getY() + dropHeight >= floorY - playerHeight) {
		
		        dropFalling = false;
		        currentEvent = 6;
		      }
		    }
		
		    // Lasting 1800 ticks with lives left wins: the dancer switches to the disco loop and
		    // every hazard is cleared.
		    if ( !gameOver && lives > 0 && tick >= 1800) 
		    {
		      gameOver = true;
		      currentEvent = 2;
		      discoSprite.setFrame( 0 );
		      dropFalling = false;
		      dropActive = false;
		      peelActive = false;
		      cakeActive = false;
		      pose = robotPhase = 0;
		    }
		
		    // Running out of lives ends the stage as a loss.
		    if ( lives == 0 )
		      gameOver = true; 
		
		    tick++;
		    
	    } catch ( Exception ex) {
    	ex.printStackTrace();
    }
	}
	

  /**
   * Soft key -2000 opens the overlay; other soft keys are ignored.
   */
  public final void onSoftKey( int softKey, boolean down )
  {
    if ( softKey == -2000)
    	canvas.setOverlayActive(true);
  }

  /**
   * Presses set jumpHeld (left or 4) or crossHeld (right or 6) and releases clear them; onUpdate
   * judges the flags. Star opens the overlay, and after game over fire or 5 moves on.
   */
  public final void onKey( int keyCode, boolean pressed ) {
	  if(pressed)
	  {
		if( keyCode == Canvas.KEY_STAR )
		{
			canvas.setOverlayActive(true);
			return;
		}
		
		if( gameOver )
		{
			try {
				if( canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 )
				{
				    // With lives left the stage was won: outside campaign mode command 11 runs,
				    // while in campaign mode the next level unlocks and command 16 runs. With no
				    // lives the same stage restarts through resetState.
				    if( lives > 0 )
				    {
				    	if( ((GameController) GameController.instance).campaignMode == false )
				    		GameController.instance.handleCommand( 11 );	
				    	else
				    	{
				    		((GameController) GameController.instance).unlockedLevel++;
				    		GameController.instance.handleCommand( 16 );
				    	}
				    }
				    else
				    	resetState();
				    
				    return;
				}
			} catch(Exception e) {
			}
		}
		
	    try {
	        // getGameAction may throw for some keys; that case falls through to the number-key
	        // checks.
	        switch (canvas.getGameAction(keyCode)) {
	            case Canvas.LEFT:
	            {
	                jumpHeld = true;
	                return;
	            }
	            case Canvas.RIGHT:
	            {
	                crossHeld = true;
	                return;
	            }
	        }
	    } catch (Exception ex) {
	    	
	    }
	    
	    switch (keyCode) {
	        case Canvas.KEY_NUM4:
	        {
	        	jumpHeld = true;
	        	return;
	        }
	        case Canvas.KEY_NUM6:
	        {
	        	crossHeld = true;
	        	return;
	        }
	        
	    }
	  }
	  else
	  {
		    // Releases clear the same flags the presses set, using the same game-action then
		    // number-key order.
		    try {
		        switch (canvas.getGameAction(keyCode)) {
		            case Canvas.LEFT:
		            {
		              jumpHeld  = false;
		                return;
		            }
		            case Canvas.RIGHT:
		            {
		                crossHeld  = false;
		                return;
		            }
		        }
		    } catch (Exception ex) {
		    	
		    }
		    
		    switch (keyCode) {
		        case Canvas.KEY_NUM4:
		        {
		        	jumpHeld = false;
		        	return;
		        }
		        case Canvas.KEY_NUM6:
		        {
		        	crossHeld = false;
		        	return;
		        }	        
		    }
		  } 
  }

  /**
   * Draws the play area clipped below the HUD strip at the top, then the HUD, wave, FPS text and
   * end-of-stage text with the clip removed.
   */
  public final void render( Graphics graphics )
  {
  
    now = System.currentTimeMillis();
    
    // Once a second the frames counted so far become the FPS text and the count restarts.
    if ( now > lastFpsTime + 1000L )
    {
      lastFpsTime = now;
      fpsText = String.valueOf( frameCount );
      frameCount = 0;
    }
    
    frameCount++;
    // Keeps scenery and sprites out of the top strip whose height comes from SplashScreen's image.
    graphics.setClip( 0, SplashScreen.guiImage.getHeight(), width, height - SplashScreen.guiImage.getHeight() );
    
    if ( stage == 2 || stage == 3 )
    {
      graphics.drawImage( skyImage, 0, SplashScreen.guiImage.getHeight(), Graphics.TOP | Graphics.LEFT );
      // Tiles the cloud image every 240 px at Y 73 from cloudOffset until the screen width is
      // covered.
      drawIndex = cloudOffset;
      do {
        graphics.drawImage( cloudImage, drawIndex, 73, Graphics.TOP | Graphics.LEFT );
        drawIndex += 240;
      } while ( drawIndex < width );
    }
    
    graphics.drawImage( backgroundImage, 0, backgroundY, Graphics.TOP | Graphics.LEFT );
    graphics.drawImage( guiImage, 0, height, Graphics.BOTTOM | Graphics.LEFT );

    if ( stage == 2 || stage == 3)
    {
      flameSprites[ 0 ].paint( graphics );
      flameSprites[ 1 ].paint( graphics );
    }
    
    // During a lane switch the shadow follows the robot, whose X is converted from hundredths.
    if ( currentEvent != 1 && currentEvent != 11) {
      graphics.drawImage( shadowImage, lanePos[ dancerLane ], floorY, Graphics.HCENTER | Graphics.VCENTER );
    }
    else
      graphics.drawImage( shadowImage, ( robotSprite.getX() / 100 ), floorY, Graphics.HCENTER | Graphics.VCENTER );
    
    if ( peelActive ) {
      peelSprite.move( 0, 0 );
      peelSprite.paint( graphics );
      peelSprite.move( 0, 0 );
    }
    
    // currentEvent picks the dancer drawing; each case places its sprite at the dancer's lane
    // before painting.
    switch ( currentEvent)
    {
	    case -1:
	      idleSprite.setPosition( ( lanePos[ dancerLane ] - playerWidth / 2 ), floorY - playerHeight );
	      idleSprite.paint( graphics );
	      break;
	
	    case 0: // '\0'
	      if ( pose != 0 && pose != 4)
	      {
	        jumpSprite.setFrame( pose - 1 );
	        jumpSprite.setPosition( ( lanePos[ dancerLane ] - jumpFrameWidth / 2 ), floorY - jumpFrameHeight );
	        jumpSprite.paint( graphics );
	      }
	      else
	      {
	        idleSprite.setPosition( ( lanePos[ dancerLane ] - playerWidth / 2 ), floorY - playerHeight );
	        idleSprite.paint( graphics );
	      }
	      break;
	
	    case 1: // '\001'
	    case 11:
	      // A standing phase draws the idle figure; while sliding, the robot X is converted from
	      // hundredths and centred for painting, then restored so onUpdate keeps working in
	      // hundredths.
	      if ( robotPhase == 0 )
	      {
	        idleSprite.setPosition( ( lanePos[ dancerLane ] - playerWidth / 2 ), floorY - playerHeight );
	        idleSprite.paint( graphics );
	      }
	      else
	      {
	        tempX = robotSprite.getX();
	        robotSprite.setPosition( robotSprite.getX() / 100 - robotFrameWidth / 2, floorY - robotFrameHeight );
	    	robotSprite.paint( graphics );
	        robotSprite.setPosition( tempX, floorY - robotFrameHeight );
	      }
	      break;
	
	    case 2: // '\002'
	        // Pose 0 and 2 show the two disco frames and pose 1 the idle figure.
	        switch ( pose)
	        {
		        case 0: // '\0'
		          discoSprite.setFrame( 0 );
		          discoSprite.setPosition( ( lanePos[ dancerLane ] - discoFrameWidth / 2 ), floorY - discoFrameHeight );
		          discoSprite.paint( graphics );
		          break;
		
		        case 1: // '\001'
		          idleSprite.setPosition( ( lanePos[ dancerLane ] - playerWidth / 2 ), floorY - playerHeight );
		          idleSprite.paint( graphics );
		          break;
		
		        case 2: // '\002'
		          discoSprite.setFrame( 1 );
		          discoSprite.setPosition( ( lanePos[ dancerLane ] - discoFrameWidth / 2 ), floorY - discoFrameHeight );
		          discoSprite.paint( graphics );
		          break;
	        }
	      
	      break;
	
	    case 3: // '\003'
	      crossSprite.setPosition( ( lanePos[ dancerLane ] - crossFrameWidth / 2 ), floorY - crossFrameHeight );
	      crossSprite.paint( graphics );
	      break;
	
	    case 4: // '\004'
	      spinSprite.setPosition( ( lanePos[ dancerLane ] - spinFrameWidth / 2 ), floorY - spinFrameHeight );
	      spinSprite.paint( graphics );
	      break;
	
	    case 5: // '\005'
	      buttSprite.setPosition( ( lanePos[ dancerLane ] - buttFrameWidth / 2 ), floorY - buttFrameHeight );
	      buttSprite.paint( graphics );
	      break;
	
	    case 6: // '\006'
	      idleSprite.setPosition( ( lanePos[ dancerLane ] - playerWidth / 2 ), floorY - playerHeight );
	      idleSprite.paint( graphics );
	      // The jelly is painted over the idle figure at the same spot.
	      jellySprite.setPosition( ( lanePos[ dancerLane ] - playerWidth / 2 ), floorY - playerHeight );
	      jellySprite.paint( graphics );
	      break;
	
	    case 7: // '\007'
	      slipSprite.setPosition( ( lanePos[ dancerLane ] - slipFrameWidth / 2 ), floorY - slipFrameHeight );
	      slipSprite.paint( graphics );
	      break;
	
	    case 8: // '\b'
	      creamSprite.setPosition( ( lanePos[ dancerLane ] - creamFrameWidth / 2 ), floorY - creamFrameHeight );
	      creamSprite.paint( graphics );
    }

    // Note X is divided by 100 only for painting and then restored.
    for ( drawIndex = 0; drawIndex < 30; drawIndex++ ) {
      if ( slotActive[ drawIndex ])
      {
        tempX = numberSprites[ drawIndex ].getX();
        numberSprites[ drawIndex ].setPosition( tempX / 100, numberSprites[ drawIndex ].getY() );
        numberSprites[ drawIndex ].paint( graphics );
        numberSprites[ drawIndex ].setPosition( tempX, numberSprites[ drawIndex ].getY() );
      }
    }
    
    if ( cakeActive ) {
      cakeSprite.paint( graphics );
    }

    if ( dropActive || dropFalling ) {
      dropSprite.paint( graphics );
    }

    graphics.setClip(0, 0, width, height);
      
    SplashScreen.getInstance().drawHud( graphics, 0, stage, lives );
    SplashScreen.getInstance().drawWave( graphics );
   
    // End-of-stage and FPS text is drawn shifted down by the HUD height; the translate back at the
    // end must stay paired with this one.
    graphics.translate( 0, SplashScreen.guiImage.getHeight() );
    		
    if ( showFps )
    	GameController.smallFont.drawString( graphics, fpsText, 0, 0, Graphics.TOP | Graphics.LEFT );

    if ( gameOver )
    {
      SplashScreen.getInstance().drawTextBox( graphics );
      
      // A win shows the credits text on level target 4 in campaign mode and the complete text
      // otherwise; a loss shows the lost text.
      if( lives > 0 )
      {
    	  if( ((GameController) GameController.instance).loadingScreen.loadTarget == 4 && ((GameController) GameController.instance).campaignMode == true )
    		  GameController.altFont.drawString( graphics, ((GameController) GameController.instance).creditsText, ( width >> 1 ), ( height >> 1 ) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER );
    	  else
    		  GameController.altFont.drawString( graphics, ((GameController) GameController.instance).completeText, ( width >> 1 ), ( height >> 1 ) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER );
      }
      else
      {
    	  GameController.altFont.drawString( graphics, ((GameController) GameController.instance).lostText, ( width >> 1 ), ( height >> 1 ) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER );
      }
      
      // The thanks line appears only with that credits text; otherwise the button prompt is shown.
      if( lives > 0 && ((GameController) GameController.instance).loadingScreen.loadTarget == 4 && ((GameController) GameController.instance).campaignMode == true )
      {
    	  GameController.smallFont.drawString( graphics, ((GameController) GameController.instance).thanksText, ( width >> 1 ), ( height >> 1 ) + GameController.smallFont.getCharHeight(), Graphics.BOTTOM | Graphics.HCENTER );
      }
      else
      {
    	  GameController.smallFont.drawString( graphics, ((GameController) GameController.instance).buttonText, ( width >> 1 ), ( height >> 1 ) + GameController.smallFont.getCharHeight(), Graphics.BOTTOM | Graphics.HCENTER );
      }
    }
    
    graphics.translate( 0, -SplashScreen.guiImage.getHeight() );
  }
}
