/*
 * Displays a centred, two-frame animated sprite on black with the loading text beneath it, while
 * run() builds the screen selected by step. That screen uses loadTarget, and run() then passes
 * control on through a command code. start() caches the sprite image and records the step.
 * onUpdate() changes the frame on a timer. Key input is ignored while this screen is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingScreen extends GameScreen implements Runnable {

	private int step;
	/**
	 * Static, so the sprite is loaded once and shared by every instance. render() and onUpdate()
	 * dereference it, so start() must run before the first frame.
	 */
	public static Sprite loadingSprite;
	private GameController game;
	/**
	 * Level number passed to the loaders in steps 0 to 2; the caller sets it before run()
	 * executes.
	 */
	public int loadTarget;
	/**
	 * Time of the last frame change; starting at zero makes the first onUpdate() advance the
	 * animation at once.
	 */
	public long lastFrameTime = 0L;

	public LoadingScreen(GameController game) {
		this.game = game;
	}

	public final void onSoftKey(int keyCode, boolean pressed) {

	}

	public final void onKey(int keyCode, boolean pressed) {

	}

	public final void onEnter() {

	}

	/**
	 * The sprite image is loaded only once and split into two frames of half its width; the load
	 * then runs on a new thread that showScreen(3) starts once this screen is shown.
	 */
	public final void start(int step) {

		if (loadingSprite == null)
			try {
				Image image = BitmapFont.loadImage("/dance.ajp", "gummy_disco");
				loadingSprite = new Sprite(image, image.getWidth() / 2, image.getHeight());
			} catch (Exception e) {
				e.printStackTrace();
			}
		this.step = step;
	}

	public final void onUpdate() {
		// Advances at most once per 500 ms: if the last change was at 1000 ms, the next happens
		// after 1500 ms.
		if (lastFrameTime + 500 < System.currentTimeMillis()) {
			lastFrameTime = System.currentTimeMillis();
			loadingSprite.nextFrame();
		}
	}

	public final void run() {

		// Each step creates or fetches its screen, loads it where needed, and then issues a
		// command: step 0 gives 1, 1 gives 2, 2 gives 3, 3 gives 4, and 4 gives 15. Any other step
		// does nothing.
		switch (step) {
			case 0:
				game.flightScreen = FlightScreen.instance();
				game.flightScreen.loadLevel(loadTarget, 1);
				game.handleCommand(1);
				return;
			case 1:
				game.boatScreen = BoatGameScreen.getInstance();
				game.boatScreen.startLevel(loadTarget, 1);
				game.handleCommand(2);
				return;
			case 2:
				game.danceScreen = DanceGame.getInstance();
				game.danceScreen.start(loadTarget, 1);
				game.handleCommand(3);
				return;
			case 3:
				game.platformScreen = new GameScreen2();
				game.handleCommand(4);
				return;
			case 4:
				game.resultScreen = new ResultScreen();
				game.handleCommand(15);
				return;
		}

	}

	public final void render(Graphics currentGraphics) {

		currentGraphics.setColor(0);
		currentGraphics.fillRect(0, 0, width, height);

		// Centres the sprite on the screen. With width 240 and a frame width of 40, x = 120 - 20 =
		// 100.
		loadingSprite.setPosition((width >> 1) - loadingSprite.getWidth() / 2, (height >> 1) - loadingSprite.getHeight() / 2);
		loadingSprite.paint(currentGraphics);

		// The text's centre sits half a sprite height below the screen centre, plus one character
		// height and 2 pixels, so it falls just under the sprite.
		GameController.smallFont.drawString(currentGraphics,
				game.listScreen.loadingText,
				width >> 1,
				(height >> 1) + (LoadingScreen.loadingSprite.getHeight() >> 1) + GameController.smallFont.getCharHeight() + 2,
				Graphics.VCENTER | Graphics.HCENTER);
	}
}
