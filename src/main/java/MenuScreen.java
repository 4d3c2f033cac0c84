/*
 * A confirmation overlay drawn over another screen, with three modes: the exit prompt, a hint
 * shown while the list screen has no pages in state 6, and a two-option choice that leaves the
 * current screen. onEnter records which screen was showing, and that screen later decides both the
 * prompt text render shows and the command an armed FIRE sends. confirmArmed is shared between
 * onKey and render: LEFT clears it, RIGHT sets it, and render draws the matching option with a
 * wave. All five text fields must be set before render, since they are drawn without null checks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameScreen {

    /**
     * Starts false, so a fresh overlay highlights optionB; FIRE leaves it armed in the exit-prompt
     * branch but clears it on both other exits.
     */
    private boolean confirmArmed = false;
    public String message;
    public String promptText;
    public String hintText;
    public String optionA;
    public String optionB;
    private GameController game;
    /**
     * The screen that was current when the overlay opened, compared by identity in onKey and
     * render.
     */
    private GameScreen pausedScreen;

    public MenuScreen(GameController game) {
        this.game = game;
    }

    public final void onUpdate() {
        SplashScreen.updateWave();
    }

    /**
     * Must run before onKey and render; with no recorded screen an armed FIRE hides the overlay
     * without sending any command.
     */
    public final void onEnter() {
        this.pausedScreen = this.canvas.currentScreen;
    }

    /**
     * Soft keys do nothing in this overlay.
     */
    public final void onSoftKey(int keyCode, boolean pressed) {
    }

    /**
     * LEFT disarms, RIGHT arms and FIRE confirms. The exit box branch ignores pressed, so key
     * releases act too.
     */
    public final void onKey(int keyCode, boolean pressed) {
        if (this.game.exitPrompt) {
            try {
                switch (this.canvas.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        this.confirmArmed = false;
                        break;
                    case Canvas.RIGHT:
                        this.confirmArmed = true;
                        break;
                    case Canvas.FIRE:
                        // An armed FIRE sends command 0. Otherwise FIRE clears exitPrompt and hides
                        // the overlay.
                        if (this.confirmArmed) {
                            GameController.instance.handleCommand(0);
                        } else {
                            this.game.exitPrompt = false;
                            this.canvas.setOverlayActive(false);
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.game.listScreen.pageState.count == 0 && this.game.listScreen.state == 6) {
            if (pressed) {
                try {
                    switch (this.canvas.getGameAction(keyCode)) {
                        case Canvas.FIRE:
                            // Cleared so the next opening starts on optionB again.
                            this.confirmArmed = false;
                            this.canvas.setOverlayActive(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (pressed) {
            try {
                switch (this.canvas.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        this.confirmArmed = false;
                        break;
                    case Canvas.RIGHT:
                        this.confirmArmed = true;
                        break;
                    case Canvas.FIRE:
                        if (this.confirmArmed) {
                            this.confirmArmed = false;
                            // Both list selections go back to the first entry before the screen is
                            // left.
                            this.game.listScreen.listState.index = 0;
                            this.game.listScreen.gameMenuState.index = 0;
                            this.canvas.setOverlayActive(false);
                            // The command depends on the paused screen: boat 6, flight 8, platform
                            // 10, dance 11, result 14; for any other screen the overlay just
                            // closes.
                            if (this.pausedScreen == this.game.boatScreen) {
                                GameController.instance.handleCommand(6);
                            } else if (this.pausedScreen == this.game.flightScreen) {
                                GameController.instance.handleCommand(8);
                            } else if (this.pausedScreen == this.game.danceScreen) {
                                GameController.instance.handleCommand(11);
                            } else if (this.pausedScreen == this.game.platformScreen) {
                                GameController.instance.handleCommand(10);
                            } else if (this.pausedScreen == this.game.resultScreen) {
                                GameController.instance.handleCommand(14);
                            } else if (this.pausedScreen == this.game.listScreen) {
                                // Leaving from the list screen resets progress to level 1 and
                                // campaign game 4 and saves before sending command 55.
                                this.game.unlockedLevel = 1;
                                this.game.campaignGame = 4;
                                this.game.saveScores();
                                GameController.instance.handleCommand(55);
                            }
                        } else {
                            this.canvas.setOverlayActive(false);
                        }
                }
            } catch (Exception e) {
            }
        }

    }

    public final void render(Graphics graphics) {
        // Forces the next drawHud to repaint the whole bar.
        SplashScreen.getInstance().markDirty();
        SplashScreen.getInstance().drawTextBox(graphics);
        // Hint mode, matching onKey: only hintText is shown, centred on the screen.
        if (this.game.listScreen.pageState.count == 0 && this.game.listScreen.state == 6) {
            GameController.smallFont.drawString(graphics, this.hintText, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // The list screen outside the exit prompt shows promptText, anything else shows
            // message, one altFont line above centre.
            if (this.pausedScreen == this.game.listScreen && !this.game.exitPrompt) {
                GameController.altFont.drawString(graphics, this.promptText, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                GameController.altFont.drawString(graphics, this.message, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), Graphics.HCENTER | Graphics.VCENTER);
            }

            // optionA sits right of centre and optionB left of it; the highlighted one is drawn
            // wavy in altFont, which always starts at its x whatever the anchor, and the other in
            // smallFont offset so it lands beside it.
            if (this.confirmArmed) {
                SplashScreen.drawWavyText(graphics, this.optionA, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                GameController.smallFont.drawString(graphics, this.optionB, (width >> 1) - GameController.smallFont.getStringWidth(this.optionB), (height >> 1) + (GameController.smallFont.getCharHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                GameController.smallFont.drawString(graphics, this.optionA, (width >> 1) + (GameController.smallFont.getStringWidth(this.optionA) >> 1), (height >> 1) + (GameController.smallFont.getCharHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                SplashScreen.drawWavyText(graphics, this.optionB, (width >> 1) - GameController.smallFont.getStringWidth(this.optionA), height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }
}
