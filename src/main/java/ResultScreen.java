/*
 * Shows the story dialogue for the current unlocked level and then moves the game on. `onEnter`
 * loads that level's images, places the gum sprite and calls `parseScript`. `parseScript` copies
 * the level's frame, speaker and text entries from the controller's `labels` into the line arrays,
 * splitting long texts with `wrapText`. `render` draws the scene, the portrait picked by the
 * current line's flag, and the current line wrapped by `findBreak`. FIRE steps `lineIndex`
 * forward; reaching an empty line, or pressing the skip soft key, increments `unlockedLevel` and
 * sends command 16.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ResultScreen extends GameScreen {

	private Image bgImage1, bgImage2, bgImage3, bgImage4;
	private Image background;
	private Image benguImage, chefImage;
	private Image storyDownImage, gumImage;
	private Image hBenguImage, hChefImage;
	private Image tfk1Image, tfk2Image, tfk3Image;
	private int spriteMode;
	/**
	 * Script lines of the screen; an empty string marks the end of the script, which `onKey`
	 * checks before leaving.
	 */
	private String[] lineTexts = { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "" };
	/**
	 * Speaker of each line, 0 to 5, which picks the portrait in `render`; any other value draws no
	 * portrait.
	 */
	private int[] lineFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };
	/**
	 * Sprite frame for each line, applied in `onKey`; the value 3 keeps the current frame.
	 */
	private int[] lineFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };
	private int lineIndex = 0;
	private static Sprite gumSprite;
	public static int charsPerLine, textWidth;
	public static int[] lineStarts = new int[32];
	/**
	 * Position inside the text being split by `wrapText`; 0 means the next call starts at the
	 * beginning of a text.
	 */
	private int wrapOffset = 0;
	public int spriteX, spriteY;
	private static int maxChars = 120;
	private int bgAX = 116, bgAY = 80;
	private int bgBX = 116, bgBY = 90;
	private int defaultX = 105, defaultY = 96;
	private int benguX = 190, benguY = 60;
	private int chefX = 145, chefY = 80;
	private int portraitX = 35, portraitY = 20;

	// Returns the next part of the line (up to maxChars characters, cut at the
	// last space); wrapOffset is left at the next start, or 0 when the line ends.
	private String wrapText(String line) {
		int stop = line.length();
		int start = wrapOffset;
		int end = 0;
		String word = "";
		String result = "";
		char ch;
		// A word joins `result` only when its space is reached, so a word cut by the limit is left
		// for the next call. For example, with `maxChars` 120 and a 150-character text whose last
		// space in range is at 115, the first call returns characters 0 to 115 and sets
		// `wrapOffset` to 116. The second call returns the rest and resets `wrapOffset` to 0.
		for (end = start; end < maxChars + start; end++) {
			ch = line.charAt(end);
			word = word + ch;
			if (ch == ' ') {
				result = result + word;
				word = "";
				wrapOffset = end + 1;
			}
			if (end == stop - 1) {
				result = result + word;
				wrapOffset = 0;
				return result;
			}
		}
		return result;
	}

	/**
	 * Returns where the display line starting at `start` ends. That is the index after a
	 * backslash, which forces a break; otherwise the last space seen once the summed glyph widths
	 * (each reduced by 1) exceed `maxWidth`; otherwise the text length when all of it fits.
	 */
	private static int findBreak(String text, int start, int maxWidth) {
		int length = text.length(), width = 0;
		int lastBreak = start;
		for (int i = start; i < length; i++) {
			char ch = text.charAt(i);
			if (ch == '\\')
				return i + 1;
			if (ch == ' ')
				lastBreak = i;
			width += GameController.smallFont.getCharWidth(ch) - 1;
			if (width > maxWidth)
				return lastBreak;
		}
		return length;
	}

	/**
	 * Draws the current script line from offset `lineStarts[i]`, one row per font height. Rows
	 * start at height/2 + height/8 (y 100 for height 160) and continue until y passes the bottom;
	 * rows after the text ends draw empty strings.
	 */
	private void drawLine(Graphics g, int i) {
		String text = lineTexts[lineIndex];
		int halfW = width >> 1;
		int y = (height >> 1) + (height >> 3);
		int start = lineStarts[i];
		int end = findBreak(text, start, textWidth);
		for (;;) {
			String line = text.substring(start, end);
			line = line.trim();
			GameController.smallFont.drawString(g, line, halfW, y,
					Graphics.HCENTER | Graphics.LEFT);
			if ((y += GameController.smallFont.getCharHeight()) > height)
				break;
			start = end;
			// Searching from `start + 1` stops a space at `start` from returning the same index
			// again; `trim` then drops that space from the drawn row.
			end = findBreak(text, start + 1, textWidth);
		}
	}

	// Reads the frame, speaker and text entries of the "@NN" section that
	// matches the current level.
	private void parseScript() {
		String digits = "";
		boolean reading = true;
		String[] texts = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		int[] flags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0 };
		int[] frames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0 };
		int i = 0;
		int count = 0;
		int section = 0;
		while (reading) {
			// `labels` is read as headers "@NN", each followed by triples of frame, flag and text;
			// the two characters after @ give the section number.
			if (((GameController) GameController.instance).labels[i].charAt(0) == '@') {
				digits += ((GameController) GameController.instance).labels[i]
						.charAt(1);
				digits += ((GameController) GameController.instance).labels[i]
						.charAt(2);
				section = Integer.parseInt(digits);
				i++;
			}

			// Only the matching section's triples are stored; `i` ends on the text entry, and the
			// `i++` below steps past it.
			if (section == ((GameController) GameController.instance).unlockedLevel) {
				frames[count] = Integer
						.parseInt(((GameController) GameController.instance).labels[i]);
				i++;
				flags[count] = Integer
						.parseInt(((GameController) GameController.instance).labels[i]);
				i++;
				texts[count] = ((GameController) GameController.instance).labels[i];
				count++;
			} else {
				// Clearing digits lets the next header build a fresh two-digit number.
				digits = "";
			}

			i++;
			// Reading ends at the first step, after at least one triple is stored, where the
			// section no longer matches, which happens after the next header.
			if (count > 0) {
				if (section != ((GameController) GameController.instance).unlockedLevel) {
					reading = false;
				}
			}
		}
		count = 0;
		// Ends at the first slot still holding its initial empty string. Long texts are split by
		// wrapText into several entries that share the same frame and flag. textIndex only advances
		// once a text is used up.
		for (int textIndex = 0; texts[textIndex] != "";) {
			lineFrames[count] = frames[textIndex];
			lineFlags[count] = flags[textIndex];
			lineTexts[count] = wrapText(texts[textIndex]);
			if (wrapOffset == 0) {
				textIndex++;
			}
			count++;
		}
	}

	public final void onEnter() {
		lineIndex = 0;
		try {
			Image img;
			img = BitmapFont.loadImage("/story.ajp", "story_gumi");
			// The image holds two frames side by side, each half its width.
			gumSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());
			switch (((GameController) GameController.instance).unlockedLevel) {
			case 1:
			case 3:
				bgImage1 = BitmapFont.loadImage("/story.ajp", "storybg_1");
				background = bgImage1;
				break;
			case 5:
				// `spriteMode` 3 keeps `render` from drawing the gum sprite.
				spriteMode = 3;
				bgImage2 = BitmapFont.loadImage("/story.ajp", "storybg_2");
				background = bgImage2;
				break;
			case 6:
				bgImage3 = BitmapFont.loadImage("/story.ajp", "storybg_3");
				background = bgImage3;
				break;
			case 7:
				bgImage3 = BitmapFont.loadImage("/story.ajp", "storybg_3");
				hBenguImage = BitmapFont.loadImage("/story.ajp", "h_bengu");
				benguImage = BitmapFont.loadImage("/story.ajp", "story_bengu");
				gumSprite.setFrame(1);
				background = bgImage3;
				break;
			case 8:
			case 15:
			case 17:
			case 24:
			case 26:
			case 33:
				bgImage4 = BitmapFont.loadImage("/story.ajp", "storybg_4");
				hBenguImage = BitmapFont.loadImage("/story.ajp", "h_bengu");
				hChefImage = BitmapFont.loadImage("/story.ajp", "h_chef");
				benguImage = BitmapFont.loadImage("/story.ajp", "story_bengu");
				gumSprite.setFrame(1);
				background = bgImage4;
				break;
			case 34:
				bgImage3 = BitmapFont.loadImage("/story.ajp", "storybg_3");
				hBenguImage = BitmapFont.loadImage("/story.ajp", "h_bengu");
				benguImage = BitmapFont.loadImage("/story.ajp", "story_bengu");
				chefImage = BitmapFont.loadImage("/story.ajp", "chef");
				hChefImage = BitmapFont.loadImage("/story.ajp", "h_chef");
				gumSprite.setFrame(1);
				background = bgImage3;
				break;
			}
			storyDownImage = BitmapFont.loadImage("/story.ajp", "story_down");
			gumImage = BitmapFont.loadImage("/story.ajp", "h_gum");
			tfk1Image = BitmapFont.loadImage("/story.ajp", "h_tfk1");
			tfk2Image = BitmapFont.loadImage("/story.ajp", "h_tfk2");
			tfk3Image = BitmapFont.loadImage("/story.ajp", "h_tfk3");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For example, height 208 and width 176 give `charsPerLine` 8 and `textWidth` 144.
		charsPerLine = (height >> 5) + 2;
		textWidth = width - (4 * charsPerLine);
		// The sprite position is chosen by comparing references with the level images, so this
		// must run before those fields are cleared below.
		if (background == bgImage1) {
			spriteX = bgAX;
			spriteY = bgAY;
		} else if (background == bgImage3) {
			spriteX = bgBX;
			spriteY = bgBY;
		} else {
			spriteX = defaultX;
			spriteY = defaultY;
		}
		bgImage1 = null;
		bgImage2 = null;
		bgImage3 = null;
		bgImage4 = null;
		parseScript();
	}

	public final void onUpdate() {
	}

	public final void releaseAssets() {
		background = null;
		benguImage = null;
		gumSprite = null;
		// Emptying every text makes the script look finished until `onEnter` parses a new one.
		for (int i = 0; i < lineTexts.length; i++) {
			lineTexts[i] = "";
			storyDownImage = null;
			gumImage = null;
			tfk1Image = null;
			tfk2Image = null;
			tfk3Image = null;
		}
	}

	public final void onKey(int k, boolean down) {
		if (down) {
			// '*' key
			if (k == Canvas.KEY_STAR) {
				canvas.setOverlayActive(true);
				return;
			}
			if (GameCanvas2.getInstance().mapKey(k) == Canvas.FIRE) {
				if (lineTexts.length != 0) {
					lineIndex++;
					if (lineFrames[lineIndex] != 3) {
						gumSprite.setFrame(lineFrames[lineIndex]);
					}
					if (lineTexts[lineIndex] == "") {
						((GameController) GameController.instance).unlockedLevel += 1;
						GameController.instance.handleCommand(16);
					}
				}
			}
		}
	}

	public final void onSoftKey(int k, boolean down) {
		// Unlike the skip key, this opens the overlay on both press and release.
		if (k == -2000) {
			canvas.setOverlayActive(true);
		}
		// Skips the rest of the script, on the press only.
		if (k == -2001 && down) {
			((GameController) GameController.instance).unlockedLevel += 1;
			GameController.instance.handleCommand(16);
		}
	}

	public final void render(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The lower panel sits directly under the background.
		g.drawImage(storyDownImage, 0, background.getHeight(), Graphics.TOP
				| Graphics.LEFT);
		if (((GameController) GameController.instance).unlockedLevel == 7
				|| ((GameController) GameController.instance).unlockedLevel == 34) {
			g.drawImage(benguImage, benguX, benguY, Graphics.TOP | Graphics.LEFT);
		}
		if (((GameController) GameController.instance).unlockedLevel == 34) {
			g.drawImage(chefImage, chefX, chefY, Graphics.TOP | Graphics.LEFT);
		}
		if (spriteMode != 3) {
			gumSprite.setPosition(spriteX, spriteY);
			gumSprite.paint(g);
		}
		// Portrait by speaker flag: 0 gum, 1 to 3 the `tfk` images, 4 `bengu`, 5 `chef`.
		if (lineFlags[lineIndex] == 0) {
			g.drawImage(gumImage, portraitX, storyDownImage.getHeight() + portraitY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if (lineFlags[lineIndex] == 1) {
			g.drawImage(tfk1Image, portraitX, storyDownImage.getHeight() + portraitY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if (lineFlags[lineIndex] == 2) {
			g.drawImage(tfk2Image, portraitX, storyDownImage.getHeight() + portraitY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if (lineFlags[lineIndex] == 3) {
			g.drawImage(tfk3Image, portraitX, storyDownImage.getHeight() + portraitY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if (lineFlags[lineIndex] == 4) {
			g.drawImage(hBenguImage, portraitX, storyDownImage.getHeight() + portraitY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if (lineFlags[lineIndex] == 5) {
			g.drawImage(hChefImage, portraitX, storyDownImage.getHeight() + portraitY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		drawLine(g, 0);
		GameController.smallFont.drawString(g,
				((GameController) GameController.instance).nextText,
				width >> 1, height - 3, Graphics.HCENTER | Graphics.BOTTOM);
		// With HCENTER, x is the text's middle, so subtracting half its width plus 3 puts the
		// right edge 3 pixels from the border; a 30-pixel text is centred at width - 18.
		GameController.smallFont.drawString(g,
				((GameController) GameController.instance).skipText, width
						- (GameController.smallFont
								.getStringWidth(((GameController) GameController.instance).skipText) >> 1)
						- 3, height - 3, Graphics.HCENTER | Graphics.BOTTOM);
		// Drawn last, so the wave lies over everything else.
		SplashScreen.drawWave(g);
	}
}
