/*
 * Runs the front-end menus as one state machine keyed by the byte state. The states are 0 splash,
 * 3 sound prompt, 4 main list, 1 and 5 scrolling text pages, 2 options, 6 game choice and 8 level
 * page choice. onKey() and onSoftKey() change state and selection, onUpdate() drives the splash
 * timer and wave animation, and render() draws whatever the current state needs. setState() lazily
 * loads the shared background images and works out how many level pages are unlocked. Choosing a
 * level in state 8 primes the loading screen with the level and game, then issues command 5. All
 * displayed strings live in public fields that are filled elsewhere.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 extends GameScreen {

	/**
	 * Current menu state. The values handled are 0 to 6 and 8.
	 */
	public byte state;
	/**
	 * True only while setState() is loading the background images; render() then shows nothing but
	 * loadingText.
	 */
	private boolean loading;
	/**
	 * Counts updates in the splash state. The limit of 66 stays within byte range.
	 */
	private byte timer;
	private static Image splashImage;
	private static Image[] arrowImages;
	public static Image menuBackground, bottomBar;

	/**
	 * One selectable list: the highlighted index, its labels, and how many labels are active.
	 * items has 13 slots, and drawBottomBar() reads slot 6 of listState as its label.
	 */
	public static class MenuState {
		public byte index = 0;
		public String[] items = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		public byte count;
	}

	/**
	 * Static, so shared by all instances. cursor is the highlighted row within the visible window
	 * of a scrolling list, kept between 0 and maxVisible by onKey(). pageSize + 1 lines of a text
	 * page are drawn at once.
	 */
	private static int maxVisible = 5,
			pageSize = 9,
			cursor = 0;
	/**
	 * scrollIndex is the first line shown on the text pages (states 1 and 5). listY is recomputed
	 * on every drawMenuList() call.
	 */
	private int scrollIndex = 0,
			centerX,
			listY;

	/**
	 * rowHeight is the pixel step between list rows; listTop is the top margin above which list
	 * rows are not centred.
	 */
	private byte rowHeight = 24,
			listTop = 80;

	/**
	 * Number of filled lines in extraItems and pageItems; these set the scroll limits and decide
	 * whether arrows are shown.
	 */
	public int extraItemCount, itemCount;

	public String pageTitle;

	public String[] pageItems = new String[32],
			extraItems = new String[32],
			optionLabels = new String[] { "", "", "" };

	public String onLabel, onLabelLast, offLabelLast, offLabel;
	public String primaryText, secondaryText, titleText, loadingText;

	/**
	 * Selected row on the options screen, kept between 0 and 2.
	 */
	private static byte optionIndex;
	public MenuState gameMenuState = new MenuState();
	public MenuState pageState = new MenuState();
	public MenuState listState = new MenuState();

	/**
	 * Sound, vibration and music rows in order. Index 2 holds the negation of the controller's
	 * musicEnabled.
	 */
	private static boolean[] optionValues = new boolean[] { false, false, true };

	/**
	 * Choice on the sound prompt: RIGHT sets it true, LEFT false, and FIRE applies it to
	 * soundEnabled.
	 */
	private boolean confirmed;

	/**
	 * Load failures are ignored, which would leave the images null. The main list gets 6 active
	 * entries and the game list 4.
	 */
	public MenuScreen2() {
		timer = 0;
		state = 0;
		loading = false;
		arrowImages = new Image[2];
		try {
			splashImage = BitmapFont.loadImage("/platform.ajp", "ge");
			arrowImages[0] = BitmapFont.loadImage("/platform.ajp", "arrowup");
			arrowImages[1] = BitmapFont.loadImage("/platform.ajp", "arrowdown");
		} catch (Exception e) {
		}
		listState.count = 6;
		gameMenuState.count = 4;
		// Computed once from width at construction, so it does not follow later size changes.
		centerX = width >> 1;
	}

	/**
	 * On first use, loading is set and a repaint is forced synchronously with serviceRepaints().
	 * This puts the loading text on screen before the slow image loads run.
	 */
	public final void setState(byte newState) {
		if (MenuScreen2.menuBackground == null) {
			loading = true;
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				MenuScreen2.menuBackground = BitmapFont.loadImage("/platform.ajp", "sp");
				MenuScreen2.bottomBar = BitmapFont.loadImage("/platform.ajp", "mdown");
			} catch (Exception e) {
			}
			loading = false;
		}
		state = newState;
		// Entering any state resets the option and level-page selections.
		MenuScreen2.optionIndex = 0;
		pageState.index = 0;
		// The options screen copies the current settings on entry, so the rows start out matching
		// them.
		if (newState == 2) {
			optionValues[0] = SoundPlayer.soundEnabled;
			optionValues[1] = SoundPlayer.vibrationEnabled;
			optionValues[2] = !((GameController) GameController.instance).musicEnabled;
		}
		// Counts level pages unlocked for the chosen game from highestLevel. For example, game 0
		// with highestLevel 20 passes > 4, > 11 and > 18, giving a count of 3. With nothing
		// unlocked, the count is 0, the overlay is activated, and setState(6) returns to game
		// choice with gameMenuState untouched.
		if (newState == 8) {
			switch (gameMenuState.index) {
				case 0:
					if (((GameController) GameController.instance).highestLevel > 4) {
						pageState.count = 1;
						if (((GameController) GameController.instance).highestLevel > 11)
							pageState.count = 2;
						if (((GameController) GameController.instance).highestLevel > 18)
							pageState.count = 3;
						if (((GameController) GameController.instance).highestLevel > 22)
							pageState.count = 4;
						if (((GameController) GameController.instance).highestLevel > 29)
							pageState.count = 5;
						if (((GameController) GameController.instance).highestLevel > 35)
							pageState.count = 6;
						return;
					} else {
						pageState.count = 0;
						canvas.setOverlayActive(true);
						setState((byte) 6);
						return;
					}
				case 1:
					if (((GameController) GameController.instance).highestLevel > 9) {
						pageState.count = 1;
						if (((GameController) GameController.instance).highestLevel > 13)
							pageState.count = 2;
						if (((GameController) GameController.instance).highestLevel > 20)
							pageState.count = 3;
						if (((GameController) GameController.instance).highestLevel > 27)
							pageState.count = 4;
						if (((GameController) GameController.instance).highestLevel > 31)
							pageState.count = 5;
						return;
					} else {
						pageState.count = 0;
						canvas.setOverlayActive(true);
						setState((byte) 6);
						return;
					}
				case 2:
					if (((GameController) GameController.instance).highestLevel > 2) {
						pageState.count = 1;
						if (((GameController) GameController.instance).highestLevel > 16)
							pageState.count = 2;
						if (((GameController) GameController.instance).highestLevel > 25)
							pageState.count = 3;
						if (((GameController) GameController.instance).highestLevel > 36)
							pageState.count = 4;
						return;
					} else {
						pageState.count = 0;
						canvas.setOverlayActive(true);
						setState((byte) 6);
						return;
					}
				case 3:
					if (((GameController) GameController.instance).highestLevel > 10) {
						pageState.count = 1;
						if (((GameController) GameController.instance).highestLevel > 12)
							pageState.count = 2;
						if (((GameController) GameController.instance).highestLevel > 14)
							pageState.count = 3;
						if (((GameController) GameController.instance).highestLevel > 19)
							pageState.count = 4;
						if (((GameController) GameController.instance).highestLevel > 21)
							pageState.count = 5;
						if (((GameController) GameController.instance).highestLevel > 23)
							pageState.count = 6;
						if (((GameController) GameController.instance).highestLevel > 28)
							pageState.count = 7;
						if (((GameController) GameController.instance).highestLevel > 30)
							pageState.count = 8;
						if (((GameController) GameController.instance).highestLevel > 32)
							pageState.count = 9;
						return;
					} else {
						pageState.count = 0;
						canvas.setOverlayActive(true);
						setState((byte) 6);
						return;
					}
			}
		}
	}

	/**
	 * The splash state counts updates and then moves to the sound prompt. Every other state listed
	 * only animates the shared wave text.
	 */
	public final void onUpdate() {
		switch (state) {
			case 0:
				timer++;
				// timer is incremented before the test, so the switch happens on the 67th update.
				// The splash image is dropped and System.gc() is requested to free its memory.
				if (timer > 6 * 11) {
					state = 3;
					splashImage = null;
					System.gc();
				}
				return;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				SplashScreen.getInstance().updateWave();
				return;
		}
	}

	/**
	 * Frees the cached background and bottom bar; the next setState() reloads them.
	 */
	public static void releaseImages() {
		menuBackground = null;
		bottomBar = null;
		System.gc();
	}

	/**
	 * Acts only on a press of soft key -2001. It works as "back": 6 and 1, 2, 5 go to the main
	 * list, and 8 goes to game choice. On the main list it sets exitPrompt and activates the
	 * overlay instead.
	 */
	public final void onSoftKey(int keyCode, boolean pressed) {
		if (!pressed || keyCode != -2001)
			return;
		cursor = 0;
		switch (state) {
			case 6:
				listState.index = 0;
				gameMenuState.index = 0;
				state = 4;
				break;
			case 4:
				((GameController) GameController.instance).exitPrompt = true;
				canvas.setOverlayActive(true);
				break;
			case 1:
			case 2:
			case 5:
				scrollIndex = 0;
				listState.index = 0;
				state = 4;
				break;
			case 8:
				state = 6;
				break;
		}
	}

	public final void onKey(int keyCode, boolean pressed) {

		if (!pressed)
			return;
		// Runs in every state, even the splash: UP and DOWN move the shared cursor within 0 to
		// maxVisible, and FIRE resets it to 0.
		switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
			case Canvas.UP:
				if (cursor > 0)
					cursor--;
				break;
			case Canvas.DOWN:
				if (cursor < maxVisible)
					cursor++;
				break;
			case Canvas.FIRE:
				cursor = 0;
				break;
		}

		switch (state) {
			case 0:
				return;
			case 1:
				try {
					switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
						case Canvas.UP:
							if (scrollIndex != 0)
								scrollIndex--;
							return;
						case Canvas.DOWN:
							if (scrollIndex < itemCount - pageSize - 1)
								scrollIndex++;
					}
				} catch (Exception e) {
				}

				return;
			case 2:
				switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
					// UP and DOWN clamp the row to 0 to 2. LEFT, RIGHT and FIRE toggle the
					// selected value. The music row also flips the controller's musicEnabled
					// directly.
					case Canvas.UP:
						if (optionIndex - 1 >= 0)
							optionIndex--;
						break;
					case Canvas.RIGHT:
					case Canvas.FIRE:
					case Canvas.LEFT:
						switch (optionIndex) {
							case 0: // Sound
								optionValues[optionIndex] = !optionValues[optionIndex];
								break;
							case 1: // Vibration
								optionValues[optionIndex] = !optionValues[optionIndex];
								break;
							case 2: // Music
								optionValues[optionIndex] = !optionValues[optionIndex];
								((GameController) GameController.instance).musicEnabled = !((GameController) GameController.instance).musicEnabled;
								break;
						}
						break;
					case Canvas.DOWN:
						if (optionIndex + 1 <= 2)
							optionIndex++;
						break;
				}

				// Applied after every key in this state. Turning sound off stops playback, and
				// turning it on starts the "/g2" MIDI track. Vibration is copied every time.
				if (!optionValues[0] && SoundPlayer.soundEnabled) {
					SoundPlayer.soundEnabled = optionValues[0];
					SoundPlayer.stop();
				}
				if (optionValues[0] && !SoundPlayer.soundEnabled) {
					SoundPlayer.soundEnabled = optionValues[0];
					GameController.audioPlayer.play("/g2","audio/midi", 10);
					GameController.audioPlayer.resume();
					SoundPlayer.soundEnabled = optionValues[0];
				}

				SoundPlayer.vibrationEnabled = optionValues[1];
				return;
			// LEFT and RIGHT pick the answer and stay here. FIRE stores it as the sound setting,
			// opens the main list, and starts music when sound is on.
			case 3:
				try {
					switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
						case Canvas.LEFT:
							confirmed = false;
							state = 3;
							break;
						case Canvas.RIGHT:
							confirmed = true;
							state = 3;
							break;
						case Canvas.FIRE:
							SoundPlayer.soundEnabled = confirmed;
							state = 4;
							if (SoundPlayer.soundEnabled) {
								GameController.audioPlayer.play("/g2", "audio/midi", 10);
								GameController.audioPlayer.resume();
							}

							break;
					}
				} catch (Exception e) {
				}

				return;
			// UP decrements without a bound and DOWN can reach count; drawMenuList() wraps both
			// ends. FIRE acts on the entry: 0 enables campaign mode with the overlay, 1 continues
			// the campaign at campaignTarget through the loading screen, 2 opens game choice in
			// non-campaign mode, 3 opens options, and 4 and 5 show the two text pages.
			case 4:
				try {
					switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
						case Canvas.UP:
							listState.index--;
							return;
						case Canvas.DOWN:
							if (listState.index < listState.count)
								listState.index++;
							break;
						case Canvas.FIRE:
							switch (listState.index) {
								case 0:
									((GameController) GameController.instance).campaignMode = true;
									canvas.setOverlayActive(true);
									break;
								case 1:
									((GameController) GameController.instance).campaignMode = true;
									((GameController) GameController.instance).loadingScreen.loadTarget = ((GameController) GameController.instance).campaignTarget;
									((GameController) GameController.instance).openLoadingScreen();
									break;
								case 2:
									((GameController) GameController.instance).campaignMode = false;
									setState((byte) 6);
									break;
								case 3:
									setState((byte) 2);
									break;
								case 4:
									state = 1;
									break;
								case 5:
									state = 5;
									return;
								default:
									return;
							}
					}
				} catch (Exception e) {
				}
				return;
			case 5:
				try {
					switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
						case Canvas.UP:
							if (scrollIndex != 0)
								scrollIndex--;
							break;
						case Canvas.DOWN:
							// Same limit as the other text page, measured against extraItemCount.
							if (scrollIndex < extraItemCount - pageSize - 1)
								scrollIndex++;
					}
				} catch (Exception e) {

				}
				return;
			// Selects a game. FIRE goes through setState(8) so the unlocked page count is worked
			// out.
			case 6:
				switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
					case Canvas.UP:
						gameMenuState.index--;
						break;
					case Canvas.DOWN:
						if (gameMenuState.index < gameMenuState.count)
							gameMenuState.index++;
						break;
					case Canvas.FIRE:
						pageState.index = 0;
						setState((byte) 8);
						break;
				}
				return;
			case 8:
				switch (GameCanvas2.getInstance().getGameAction(keyCode)) {
					case Canvas.UP:
						pageState.index--;
						break;
					case Canvas.DOWN:
						if (pageState.index < pageState.count) {
							pageState.index++;
						}

						break;
					// Levels are numbered from 1, so page index 0 loads level 1. The game index
					// becomes the loading step, which makes game 0 load the flight screen and game
					// 3 the platform screen. Command 5 is then issued.
					case Canvas.FIRE:
						((GameController) GameController.instance).loadingScreen.loadTarget = pageState.index + 1;
						listState.index = 0;
						((GameController) GameController.instance).miniGame = gameMenuState.index;
						((GameController) GameController.instance).loadingScreen.start(gameMenuState.index);
						((GameController) GameController.instance).handleCommand(5);
				}
				return;
		}
	}

	public final void onEnter() {

	}

	/**
	 * Draws the bar at the bottom edge with its label centred at seven eighths of the width; with
	 * width 240 that is x = 210. The main list uses items[6] as the label, other states use
	 * pageTitle.
	 */
	private void drawBottomBar(Graphics g) {
		g.drawImage(MenuScreen2.bottomBar, 0, height - MenuScreen2.bottomBar.getHeight(), 0);
		if (state == 4) {
			GameController.smallFont.drawString(g, listState.items[6], width - (width >> 3), height, Graphics.BOTTOM | Graphics.HCENTER);
		} else
			GameController.smallFont.drawString(g, pageTitle, width - (width >> 3), height, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void drawMenuList(Graphics currentGraphics, MenuState menuState) {

		// Centres the visible rows in the area below listTop. With height 320, listTop 80, count 4
		// and rowHeight 24: 80 + 120 - 48 = 152.
		listY = listTop + (height - listTop >> 1) - (Math.min(menuState.count, maxVisible) * rowHeight >> 1);
		currentGraphics.drawImage(MenuScreen2.menuBackground, 0, 0, 0);
		currentGraphics.drawImage(MenuScreen2.bottomBar, 0, height - MenuScreen2.bottomBar.getHeight(), 0);

		// Normalises the unbounded index changes from onKey(). Reaching count wraps to the first
		// entry with cursor 0. Reaching -1 wraps to the last entry with cursor min(count,
		// maxVisible).
		if (menuState.index == menuState.count) {
			menuState.index = 0;
			cursor = 0;
		}

		if (menuState.index == -1) {
			menuState.index = menuState.count;
			menuState.index--;
			cursor = Math.min(menuState.count, maxVisible);
		}

		// Taken when count is at least 7. The window shows maxVisible + 1 rows starting at index -
		// cursor. Arrows are chosen by comparing the String reference at the window's start: down
		// only at the first entry, up only at the start of the last window, and both otherwise.
		if (menuState.count - 1 > maxVisible) {

			if (menuState.items[menuState.index - cursor] == menuState.items[0])
				currentGraphics.drawImage(arrowImages[1],
						centerX,
						listY + (rowHeight * (maxVisible + 1) - (GameController.smallFont.getCharHeight() >> 1)),
						Graphics.BOTTOM | Graphics.HCENTER);

			else if (menuState.items[menuState.index - cursor] == menuState.items[menuState.count - maxVisible - 1])
				currentGraphics.drawImage(arrowImages[0],
						centerX,
						listY - rowHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
			else {
				currentGraphics.drawImage(arrowImages[0],
						centerX,
						listY - rowHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
				currentGraphics.drawImage(arrowImages[1],
						centerX,
						listY + (rowHeight * (maxVisible + 1) - (GameController.smallFont.getCharHeight() >> 1)),
						Graphics.BOTTOM | Graphics.HCENTER);
			}

			// The row at cursor is drawn as wavy text in the alternate font. Half its width is
			// subtracted so it is centred; the other rows use the small font centred.
			for (int i = 0; i <= maxVisible; i++) {

				if (cursor != i)
					GameController.smallFont.drawString(currentGraphics,
							menuState.items[i + Math.max(0, menuState.index - cursor)],
							centerX,
							listY + i * rowHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
				else {
					SplashScreen.getInstance().drawWavyText(currentGraphics, menuState.items[i + Math.max(0, menuState.index - cursor)], centerX
							- (GameController.altFont.getStringWidth(menuState.items[i + Math.max(0, menuState.index - cursor)]) >> 1),
							listY - GameController.altFont.getCharHeight() + i * rowHeight,
							0);
				}

			}

			return;
		}

		// With no scrolling, the highlighted row is the one whose position equals index.
		for (int i = 0; i < menuState.count; i++) {

			if (menuState.index != i)
				GameController.smallFont.drawString(currentGraphics,
						menuState.items[i],
						centerX,
						listY + i * rowHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
			else
				SplashScreen.getInstance().drawWavyText(currentGraphics,
						menuState.items[i],
						centerX - (GameController.altFont.getStringWidth(menuState.items[i]) >> 1),
						listY - GameController.altFont.getCharHeight() + i * rowHeight,
						0);

		}
	}

	/**
	 * itemSpacing is one and a half character heights. With charH 10, itemSpacing is 15 and startY
	 * is 10 + 15 + 5 = 30.
	 */
	public final void render(Graphics currentGraphics) {

		int charH = GameController.smallFont.getCharHeight();

		int itemSpacing,
				startY;

		itemSpacing = charH + (charH >> 1);
		startY = charH + (itemSpacing) + (charH >> 1);

		// The loading frame takes priority over every state.
		if (loading) {
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, width, height);
			GameController.smallFont.drawString(currentGraphics, loadingText, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		switch (state) {
			case 0:
				currentGraphics.setColor(0);
				currentGraphics.fillRect(0, 0, width, height);
				currentGraphics.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
				return;
			case 1:
			case 5:
				currentGraphics.setColor(0);
				currentGraphics.fillRect(0, 0, width, height);
				// Draws pageSize + 1 = 10 lines starting at scrollIndex.
				for (int i = 0; i <= pageSize; i++) {

					if (state == 5) {
						GameController.smallFont.drawString(currentGraphics,
								extraItems[i + scrollIndex],
								width >> 1,
								startY + i * itemSpacing,
								Graphics.BOTTOM | Graphics.HCENTER);
					} else
						GameController.smallFont.drawString(currentGraphics,
								pageItems[i + scrollIndex],
								width >> 1,
								startY + i * itemSpacing,
								Graphics.BOTTOM | Graphics.HCENTER);
				}
				// Arrows appear only when there are more lines than pageSize. The down arrow shows
				// at the top, the up arrow at the last window (count - scrollIndex - 1 ==
				// pageSize), and both in between.
				if (state == 5) {
					if (extraItemCount > pageSize) {
						if (scrollIndex == 0) {
							currentGraphics.drawImage(arrowImages[1], centerX, startY + pageSize * (itemSpacing + 2), Graphics.BOTTOM | Graphics.HCENTER);
						} else if (extraItemCount - scrollIndex - 1 == pageSize) {
							currentGraphics.drawImage(arrowImages[0], centerX, charH, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							currentGraphics.drawImage(arrowImages[1], centerX, startY + pageSize * (itemSpacing + 2), Graphics.BOTTOM | Graphics.HCENTER);
							currentGraphics.drawImage(arrowImages[0], centerX, charH, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				} else {

					if (itemCount > pageSize) {

						if (scrollIndex == 0) {
							currentGraphics.drawImage(arrowImages[1], centerX, startY + pageSize * (itemSpacing + 2), Graphics.BOTTOM | Graphics.HCENTER);
						} else if (itemCount - scrollIndex - 1 == pageSize) {
							currentGraphics.drawImage(arrowImages[0], centerX, charH, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							currentGraphics.drawImage(arrowImages[1], centerX, startY + pageSize * (itemSpacing + 2), Graphics.BOTTOM | Graphics.HCENTER);
							currentGraphics.drawImage(arrowImages[0], centerX, charH, Graphics.BOTTOM | Graphics.HCENTER);
						}

					}

				}
				break;
			case 2:
				currentGraphics.drawImage(MenuScreen2.menuBackground, 0, 0, 0);
				// Labels are right-aligned just left of centre, and values left-aligned a little
				// right of it. The selected row is drawn as wavy text instead.
				for (int i = 0; i < optionLabels.length; ++i) {

					if (optionIndex != i) {
						GameController.smallFont.drawString(currentGraphics, optionLabels[i], centerX - 5, (height >> 1) + itemSpacing * i, Graphics.TOP
								| Graphics.RIGHT);

						if (optionValues[i]) {

							if (i != 2) { // the last option has its own labels, its value is stored inverted
								GameController.smallFont.drawString(currentGraphics, onLabel, centerX + (centerX >> 3) - 5, (height >> 1) + itemSpacing * i, Graphics.LEFT | Graphics.TOP);
							} else
								GameController.smallFont.drawString(currentGraphics, onLabelLast, centerX + (centerX >> 3) - 5, (height >> 1) + itemSpacing * i, Graphics.LEFT | Graphics.TOP);
						} else {
							if (i != 2) {
								GameController.smallFont.drawString(currentGraphics, offLabel, centerX + (centerX >> 3) - 5, (height >> 1) + itemSpacing * i, Graphics.LEFT | Graphics.TOP);
							} else
								GameController.smallFont.drawString(currentGraphics, offLabelLast, centerX + (centerX >> 3) - 5, (height >> 1) + itemSpacing * i, Graphics.LEFT | Graphics.TOP);
						}

					} else {
						SplashScreen.getInstance().drawWavyText(currentGraphics,
								optionLabels[i],
								centerX - 5 - GameController.altFont.getStringWidth(optionLabels[i]),
								(height >> 1) + itemSpacing * i,
								Graphics.LEFT | Graphics.TOP);

						String text;
						if (i != 2) {
							text = optionValues[i] ? onLabel : offLabel;
						} else {
							text = optionValues[i] ? onLabelLast : offLabelLast;
						}
						SplashScreen.getInstance().drawWavyText(currentGraphics, text, centerX + (centerX >> 3) - 5, (height >> 1) + itemSpacing * i, 0);
					}

				}

				drawBottomBar(currentGraphics);
				return;
			// The title is drawn above the centre. The chosen answer is drawn as wavy text and the
			// other in the small font, each offset to its side by string widths.
			case 3:
				currentGraphics.setColor(0);
				currentGraphics.fillRect(0, 0, width, height);
				GameController.altFont.drawString(currentGraphics,
						titleText,
						width >> 1,
						(height >> 1) - GameController.altFont.getCharHeight(),
						Graphics.VCENTER | Graphics.HCENTER);
				if (confirmed) {
					SplashScreen.getInstance().drawWavyText(currentGraphics, primaryText, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);

					GameController.smallFont.drawString(currentGraphics,
							secondaryText,
							(width >> 1) - GameController.smallFont.getStringWidth(secondaryText),
							(height >> 1) + (GameController.smallFont.getCharHeight() >> 1),
							Graphics.VCENTER | Graphics.HCENTER);

					return;
				} else {
					GameController.smallFont.drawString(currentGraphics,
							primaryText,
							(width >> 1) + (GameController.smallFont.getStringWidth(primaryText) >> 1),
							(height >> 1) + (GameController.smallFont.getCharHeight() >> 1),
							Graphics.VCENTER | Graphics.HCENTER);

					SplashScreen.getInstance().drawWavyText(currentGraphics, secondaryText, (width >> 1) - GameController.smallFont.getStringWidth(primaryText), height
							>> 1,
							Graphics.VCENTER | Graphics.HCENTER);
					return;
				}

			// The list states fall through to drawBottomBar(), as the text pages do. The splash
			// and prompt states return without it.
			case 4:
				drawMenuList(currentGraphics, listState);
				break;
			case 6:
				drawMenuList(currentGraphics, gameMenuState);
				break;
			case 8:
				drawMenuList(currentGraphics, pageState);
				break;
			default:
				return;
		}
		drawBottomBar(currentGraphics);
	}
}
