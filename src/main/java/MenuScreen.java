import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameScreen {

    private boolean confirmArmed = false;
    public String message;
    public String promptText;
    public String hintText;
    public String optionA;
    public String optionB;
    private GameController game;
    private GameScreen selectedItem;

    public MenuScreen(GameController game) {
        this.game = game;
    }

    public final void onUpdate() {
        SplashScreen.getInstance();
        SplashScreen.updateWave();
    }

    /**
     * The screen open when the menu appeared decides which command a confirm sends.
     */
    public final void onEnter() {
        this.selectedItem = this.canvas.currentScreen;
    }

    public final void onSoftKey(int keyCode, boolean pressed) {
    }

    /**
     * Game actions: 2 is LEFT (disarm), 5 is RIGHT (arm), 8 is FIRE (confirm). This branch ignores
     * pressed, so key releases act too.
     */
    public final void onKey(int keyCode, boolean pressed) {
        if (this.game.isDirty) {
            try {
                switch (this.canvas.getGameAction(keyCode)) {
                    case 2:
                        this.confirmArmed = false;
                        break;
                    case 5:
                        this.confirmArmed = true;
                        break;
                    case 8:
                        // An armed FIRE sends command 0. Otherwise FIRE clears isDirty and hides
                        // the overlay.
                        if (this.confirmArmed) {
                            GameController.instance.handleCommand(0);
                        } else {
                            ((GameController) GameController.instance).isDirty = false;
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
                        case 8:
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
                    case 2:
                        this.confirmArmed = false;
                        break;
                    case 5:
                        this.confirmArmed = true;
                        break;
                    case 8:
                        if (this.confirmArmed) {
                            this.confirmArmed = false;
                            ((GameController) GameController.instance).listScreen.listState.index = 0;
                            ((GameController) GameController.instance).listScreen.gameMenuState.index = 0;
                            this.canvas.setOverlayActive(false);
                            if (this.selectedItem == this.game.helpScreen) {
                                GameController.instance.handleCommand(6);
                            } else if (this.selectedItem == this.game.optionsScreen) {
                                GameController.instance.handleCommand(8);
                            } else if (this.selectedItem == this.game.titleScreen) {
                                GameController.instance.handleCommand(11);
                            } else if (this.selectedItem == this.game.playScreen) {
                                GameController.instance.handleCommand(10);
                            } else if (this.selectedItem == this.game.resultScreen) {
                                GameController.instance.handleCommand(14);
                            } else if (this.selectedItem == this.game.listScreen) {
                                ((GameController) GameController.instance).unlockedLevel = 1;
                                ((GameController) GameController.instance).difficulty = 4;
                                ((GameController) GameController.instance).saveScores();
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
        // Forces the HUD to redraw fully on its next draw.
        SplashScreen.getInstance().markDirty();
        SplashScreen.getInstance().drawTextBox(graphics);
        // Anchor 3 is HCENTER | VCENTER.
        if (this.game.listScreen.pageState.count == 0 && this.game.listScreen.state == 6) {
            GameController.smallFont.drawString(graphics, this.hintText, width >> 1, height >> 1, 3);
        } else {
            if (this.selectedItem == this.game.listScreen && !this.game.isDirty) {
                GameController.altFont.drawString(graphics, this.promptText, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), 3);
            } else {
                GameController.altFont.drawString(graphics, this.message, width >> 1, (height >> 1) - GameController.altFont.getCharHeight(), 3);
            }

            // The option drawn wavy is the one a FIRE press would choose: optionA when armed,
            // optionB otherwise.
            if (this.confirmArmed) {
                SplashScreen.getInstance();
                SplashScreen.drawWavyText(graphics, this.optionA, width >> 1, height >> 1, 3);
                GameController.smallFont.drawString(graphics, this.optionB, (width >> 1) - GameController.smallFont.getStringWidth(this.optionB), (height >> 1) + (GameController.smallFont.getCharHeight() >> 1), 3);
            } else {
                GameController.smallFont.drawString(graphics, this.optionA, (width >> 1) + (GameController.smallFont.getStringWidth(this.optionA) >> 1), (height >> 1) + (GameController.smallFont.getCharHeight() >> 1), 3);
                SplashScreen.getInstance();
                SplashScreen.drawWavyText(graphics, this.optionB, (width >> 1) - GameController.smallFont.getStringWidth(this.optionA), height >> 1, 3);
            }

        }
    }
}
