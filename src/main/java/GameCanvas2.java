/*
 * Provides a single full-screen MIDP canvas that shows one current GameScreen with an optional
 * overlay on top, paints them in that order, and forwards key presses and releases to whichever of
 * the two is in front. create must run before any GameScreen is built, because the GameScreen
 * constructor reads getInstance. paint and the two screen setters lock the canvas, so a screen
 * swap never lands in the middle of a frame. Visibility changes are passed on to
 * GameCanvasBase.setActive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas {

    private static GameCanvas2 instance;
    private GameCanvasBase controller;
    public GameScreen currentScreen;
    public GameScreen overlayScreen;
    public boolean overlayActive = false;
    public int width;
    public int height;

    public static GameCanvas2 getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the canvas; later calls return it and ignore their arguments.
     */
    public static GameCanvas2 create(int width, int height, GameCanvasBase controller) {
        if (instance == null) {
            instance = new GameCanvas2(width, height, controller);
        }
        return instance;
    }

    /**
     * onEnter runs before the swap and outside the lock, so the screen is prepared before paint
     * can render it.
     */
    public final void setScreen(GameScreen screen) {
        screen.onEnter();
        synchronized (this) {
            this.currentScreen = screen;
        }
    }

    public final void setOverlay(GameScreen overlay) {
        synchronized (this) {
            this.overlayScreen = overlay;
        }
    }

    public final void setOverlayActive(boolean active) {
        // Activation needs an overlay to be set. Each activation calls the overlay's onEnter
        // again, while deactivating calls nothing.
        if ((this.overlayActive = active && this.overlayScreen != null)) {
            this.overlayScreen.onEnter();
        }
    }

    public final void show() {
        GameCanvasBase.display.setCurrent(this);
    }

    public final void showNotify() {
        GameCanvasBase.setActive(true);
    }

    public final void hideNotify() {
        GameCanvasBase.setActive(false);
    }

    /**
     * serviceRepaints makes the call wait until paint has finished. While the canvas is hidden,
     * nothing is drawn.
     */
    public final void refresh() {
        if (this.isShown()) {
            this.repaint();
            this.serviceRepaints();
        }

    }

    public final synchronized void paint(Graphics g) {
        if (this.currentScreen != null) {
            this.currentScreen.render(g);
        }

        if (this.overlayActive && this.overlayScreen != null) {
            this.overlayScreen.render(g);
        }

    }

    /**
     * getGameAction throws for a code that is not a valid key. Such codes map to 0, which matches
     * no game action.
     */
    public final int mapKey(int keyCode) {
        try {
            return super.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // Soft keys and FIRE (when game actions are on) are routed to onSoftKey, everything else to onKey.
    private void dispatchKey(int keyCode, boolean pressed) {
        int gameAction = 0;
        if (this.currentScreen.useGameActions) {
            gameAction = this.mapKey(keyCode);
        }

        // Key -6, or a FIRE action when useGameActions is set, becomes soft key -2000, and key -7
        // becomes -2001. An active overlay takes all input in place of the current screen.
        if (keyCode != -6 && (!this.currentScreen.useGameActions || gameAction != FIRE)) {
            if (keyCode == -7) {
                if (this.overlayActive && this.overlayScreen != null) {
                    this.overlayScreen.onSoftKey(-2001, pressed);
                } else {
                    this.currentScreen.onSoftKey(-2001, pressed);
                }

            } else {
                if (this.overlayActive && this.overlayScreen != null) {
                    this.overlayScreen.onKey(keyCode, pressed);
                } else {
                    this.currentScreen.onKey(keyCode, pressed);
                }

            }
        } else if (this.overlayActive && this.overlayScreen != null) {
            this.overlayScreen.onSoftKey(-2000, pressed);
        } else {
            this.currentScreen.onSoftKey(-2000, pressed);
        }
    }

    public final void keyPressed(int keyCode) {
        // Events that arrive before any screen is set are dropped, since dispatchKey reads
        // currentScreen.
        if (this.currentScreen != null) {
            this.dispatchKey(keyCode, true);
        }
    }

    public final void keyReleased(int keyCode) {
        if (this.currentScreen != null) {
            this.dispatchKey(keyCode, false);
        }
    }

    private GameCanvas2(int width, int height, GameCanvasBase controller) {
        this.setFullScreenMode(true);
        this.width = width;
        this.height = height;
        this.controller = controller;
    }

}
