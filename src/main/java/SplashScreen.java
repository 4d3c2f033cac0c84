/*
 * A lazily built singleton for shared overlay drawing: the first getInstance loads the gui,
 * effects and text-box images, and the instance then draws the text box and a cached top HUD bar.
 * Two independent static animations also live here: drawWave bobs the effects image at the screen
 * bottom each call, and updateWave steps an eight-entry offset table that drawWavyText uses to
 * lift each letter. The screen size is fixed at 240 by 320.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    private static Image fxImage;
    private static byte waveOffset;
    private static boolean waveDown;
    /**
     * waveVelocity[i] moves waveOffsets[i]; a sign flips only after its offset passes 2 or -2, so
     * offsets range from -3 to 3.
     */
    private static int[] waveVelocity = {1, 1, -1, -1, -1, -1, 1, 1};
    private static int[] waveOffsets = {0, 1, 2, 1, 0, -1, -2, -1};
    private static boolean waveToggle;
    private static int textWidth;
    private static int height = 320;
    private static int width = 240;
    public static Image guiImage;
    private int cachedRightValue;
    private int cachedLeftValue;
    private int cachedCenterValue;
    private boolean dirty;
    private Image txtboxImage;
    private static SplashScreen instance = null;

    private SplashScreen() {
        instance = this;
        waveOffset = 0;
        waveDown = true;
        this.cachedRightValue = -1;
        this.cachedCenterValue = -1;
        this.cachedLeftValue = -1;
        this.dirty = true;

        try {
            // If one load throws, the trace is printed and that image and any later ones stay
            // null.
            guiImage = BitmapFont.loadImage("/common.ajp", "gui");
            fxImage = BitmapFont.loadImage("/common.ajp", "fx3");
            this.txtboxImage = BitmapFont.loadImage("/platform.ajp", "txtbox_240");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }

        return instance;
    }

    /**
     * waveOffset goes 0, -1 … -6, then climbs back to 1 and turns again, so the image bottom moves
     * between height - 6 and height + 1.
     */
    public static void drawWave(Graphics graphics) {
        if (waveDown) {
            --waveOffset;
            if (waveOffset < -5) {
                waveDown = false;
            }
        } else {
            ++waveOffset;
            if (waveOffset > 0) {
                waveDown = true;
            }
        }

        graphics.drawImage(fxImage, 0, height + waveOffset, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawTextBox(Graphics graphics) {
        // The bottom sits half the box height below the centre, so the box is centred vertically.
        graphics.drawImage(this.txtboxImage, width >> 1, (height >> 1) + (this.txtboxImage.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * waveToggle flips each call, so the table advances only on every second call.
     */
    public static void updateWave() {
        if (waveToggle) {
            int index;
            for (index = 0; index < waveVelocity.length; ++index) {
                if (waveOffsets[index] > 2 || waveOffsets[index] < -2) {
                    waveVelocity[index] = -1 * waveVelocity[index];
                }

                waveOffsets[index] += waveVelocity[index];
            }
        }

        waveToggle = !waveToggle;
    }

    public static void drawWavyText(Graphics graphics, String text, int x, int y, int anchor) {
        // textWidth is the pen advance from x; the text always starts at x, and no font spacing is
        // added.
        textWidth = 0;

        for (int index = 0; index < text.length(); ++index) {
            if (anchor == 0) {
                // Character i uses entry i modulo 8, so letters further along repeat the same
                // pattern.
                GameController.altFont.drawChar(graphics, text.charAt(index), x + textWidth, y - waveOffsets[index % waveOffsets.length]);
            } else {
                GameController.altFont.drawChar(graphics, text.charAt(index), x + textWidth, y - waveOffsets[index % waveOffsets.length]);
            }

            textWidth += GameController.altFont.getCharWidth(text.charAt(index));
        }

    }

    /**
     * Makes the next drawHud repaint even when no value changed.
     */
    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * The cached values start at -1 and dirty starts true, so the first call always draws.
     */
    public final void drawHud(Graphics graphics, int rightValue, int leftValue, int centerValue) {
        // redraw only when a value changed or a full redraw was requested
        if (this.dirty || rightValue != this.cachedRightValue || leftValue != this.cachedLeftValue || centerValue != this.cachedCenterValue) {
            this.dirty = false;
            this.cachedRightValue = rightValue;
            this.cachedLeftValue = leftValue;
            this.cachedCenterValue = centerValue;
            graphics.drawImage(guiImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // leftValue goes at the left edge after levelLabel, centerValue just right of centre,
            // and rightValue flush with the right edge, all centred on the bar image's height.
            GameController.smallFont.drawString(graphics, ((GameController) GameController.instance).levelLabel + String.valueOf(leftValue), 5, guiImage.getHeight() >> 1, Graphics.LEFT | Graphics.VCENTER);
            GameController.smallFont.drawString(graphics, ((GameController) GameController.instance).countPrefix + String.valueOf(centerValue), (width >> 1) + GameController.smallFont.getStringWidth(((GameController) GameController.instance).countPrefix), guiImage.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            GameController.smallFont.drawString(graphics, ((GameController) GameController.instance).countPrefix + String.valueOf(rightValue), width - 5, guiImage.getHeight() >> 1, Graphics.RIGHT | Graphics.VCENTER);
        }
    }
}
