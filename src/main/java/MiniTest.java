/*
 * MIDlet entry point: the first startApp gets the Display and builds the GameController; later
 * startApp calls reactivate it and restart music, and pauseApp deactivates it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiniTest extends MIDlet {

    public Display display;
    private GameController game;

    public void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new GameController(this);
            return;
        }
        GameController.setActive(true);
        game.playMusic();
    }

    public void pauseApp() {
        if (game != null) {
            GameController.setActive(false);
            return;
        }
    }

    public void destroyApp(boolean flag) {
    }
}
