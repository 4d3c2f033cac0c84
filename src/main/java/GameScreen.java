/*
 * Serves as the base for the game's screens. The constructor attaches to the canvas singleton and
 * copies its size, throwing if the canvas has not been created yet, and subclasses supply the
 * enter, update, key and render steps.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {

    public GameCanvas2 canvas;
    public int width;
    public int height;
    /**
     * When true, the canvas turns key codes into game actions and routes FIRE as soft key -2000.
     */
    public boolean useGameActions;

    public GameScreen() {
        this.useGameActions = false;
        this.canvas = GameCanvas2.getInstance();
        if (this.canvas == null) {
            throw new RuntimeException("Error, screen is not initialized!");
        } else {
            this.setSize(this.canvas.width, this.canvas.height);
        }
    }

    public abstract void onEnter();

    public abstract void onUpdate();

    public abstract void onKey(int keyCode, boolean pressed);

    public abstract void onSoftKey(int key, boolean pressed);

    public abstract void render(Graphics g);

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
