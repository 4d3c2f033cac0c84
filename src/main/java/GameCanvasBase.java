/*
 * Runs the single application instance. The constructor registers it, creates the engine and a
 * debug form, `start` launches a low-priority thread running the `run` loop, and `stop` ends that
 * loop. Static members reach the game through `instance`. `updateAll` gives each tick to the
 * overlay screen while the overlay is active, otherwise to the subclass `update`.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class GameCanvasBase implements Runnable, CommandListener {
	private volatile boolean running = true;
	private volatile Thread thread = null;
	public GameCanvas2 engine;
	public static Display display;
	public static GameCanvasBase instance;
	public static boolean soundOn = true;

	public GameCanvasBase(int w, int h, Display d) {
		// A second construction throws, because `instance` and `display` are static and the static
		// methods rely on them.
		if (instance != null) {
			throw new RuntimeException("There can be only one app instance!");
		}
		instance = this;
		engine = GameCanvas2.create(w, h, this);
		if (d == null)
			throw new RuntimeException("Display can't be null!");
		display = d;
		debugForm = new Form("DebugLog");
		debugForm.addCommand(new Command("Back", Command.BACK, 1));
		debugForm.setCommandListener(this);
	}

	private Form debugForm;

	public void updateAll() {
		GameScreen s = engine.currentScreen;
		if (s == null) {
			return;
		}
		// While the overlay is up, only the overlay is updated and the game's own `update` is
		// skipped for that tick.
		if (engine.overlayActive && engine.overlayScreen != null) {
			engine.overlayScreen.onUpdate();
			return;
		}
		update();
	}

	public abstract void update();

	public abstract void render();

	/**
	 * Going inactive (canvas hidden or MIDlet paused) pauses the game through pauseScreen.
	 */
	public static void setActive(boolean active) {
		if (!active && instance != null) {
			((GameController) instance).pauseScreen();
		}
	}

	public static void setSoundOn(boolean b) {
		// Renders only when the value actually changes; setting the current value does nothing.
		if (soundOn && !b) {
			soundOn = false;
			instance.render();
		} else if (!soundOn && b) {
			soundOn = true;
			instance.render();
		}
	}

	public void handleCommand(int command) {
	}

	public final void start() {
		// Only a call while no loop thread runs creates and starts one.
		if (thread == null) {
			running = true;
			engine.show();
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	// Main loop: adapts the sleep time and the frame skip to the measured
	// frame rate every half second.
	public void run() {
		long lastTime = 0;
		long delay = 20;
		int lastFps = 0;
		int count = 0;
		int frameSkip = 6;
		long frames = 0;
		while (running) {
			updateAll();
			// At 6 or more, every frame is shown. Below 6, each frame whose number is a multiple
			// of `frameSkip` is skipped, so `frameSkip` 3 shows two of every three frames.
			if (frameSkip >= 6)
				engine.refresh();
			else {
				if (frames % frameSkip > 0)
					engine.refresh();
			}
			try {
				Thread.sleep(delay);
			} catch (Exception ignore) {
			}
			count++;
			// Measurement pauses while the overlay is active. Because `lastTime` starts at 0, the
			// first pass measures at once: count 1 gives 2 fps, and delay drops from 20 to 19.
			if (lastTime + 500 < System.currentTimeMillis()
					&& !engine.overlayActive) {
				lastTime = System.currentTimeMillis();
				lastFps = count * 2;
				if (lastFps <= 30) {
					delay--;
				} else {
					delay += 4;
				}
				if (delay < 0) {
					delay = 0;
				}
				if (delay > 30) {
					delay = 30;
				}
				// Frame skipping starts only once the delay cannot drop any further, and it never
				// goes below 2.
				if (delay == 0 && frameSkip > 2) {
					frameSkip--;
				}
				count = 0;
			}
			frames++;
		}
		// Clearing `thread` lets `stop` see that the loop has ended, and lets `start` launch a new
		// thread.
		thread = null;
	}

	public final void stop() {
		long startTime = System.currentTimeMillis();
		running = false;
		// Waits at most 1.5 seconds, polling every millisecond, for `run` to clear `thread`.
		while (System.currentTimeMillis() - startTime < 1500
				&& thread != null) {
			System.out.println("Waiting to exit...");
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.BACK) {
			engine.show();
		}
	}
}
