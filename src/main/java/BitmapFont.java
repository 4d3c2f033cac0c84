/*
 * Loads a proportional bitmap font from a resource archive and draws text with it. loadFont reads
 * the glyph strip image and a "dat"-prefixed data entry from the same archive, then readFontData
 * fills three parallel tables: charIndex maps a character code to a glyph number, glyphWidths
 * holds each glyph's width, and glyphOffsets holds its x start in the strip. Every draw copies a
 * region one glyph wide and one frame tall from the top of the image. The public spacing, color
 * and drawBackground fields change how later drawString and getStringWidth calls behave.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

    private byte[] glyphWidths;
    private short[] glyphOffsets;
    /**
     * Indexed directly by character code, so only codes below 1000 can be looked up; codes never
     * listed in the data map to glyph 0.
     */
    private char[] charIndex = new char[1000];
    private Image image = null;
    /**
     * Number of equal-height rows the image is split into; getCharHeight divides the image height
     * by it.
     */
    private byte frameCount = 1;
    /**
     * Extra pixels added after every glyph, both when measuring and when advancing the pen in
     * drawString.
     */
    public int spacing = 0;
    public int color = 0;
    /**
     * When false, drawString first fills a box in color behind the text.
     */
    public boolean drawBackground = true;

    /**
     * The GameCanvas2 instance's class is used to resolve the resource path, so an instance must
     * exist before any loading.
     */
    public static Image loadImage(String archivePath, String entryName) throws IOException {
        if (GameCanvas2.getInstance() == null) {
            throw new IOException("AJScreen not instanced!");
        } else {
            Class screenClass = GameCanvas2.getInstance().getClass();
            ResourceArchive archive = new ResourceArchive(screenClass.getResourceAsStream(archivePath));
            return archive.loadImage(entryName);
        }
    }

    public static BitmapFont loadFont(String archivePath, String entryName) throws IOException {
        if (GameCanvas2.getInstance() == null) {
            throw new IOException("AJScreen not instanced!");
        } else {
            Class screenClass = GameCanvas2.getInstance().getClass();
            ResourceArchive archive = new ResourceArchive(screenClass.getResourceAsStream(archivePath));
            Image fontImage = archive.loadImage(entryName);

            try {
                archive = new ResourceArchive(screenClass.getResourceAsStream(archivePath));
                // openEntry's result sizes the buffer, so the following read fills exactly the
                // data entry.
                byte[] fontData = new byte[archive.openEntry("dat" + entryName)];
                archive.read(fontData);
                return new BitmapFont(new ByteArrayInputStream(fontData), fontImage);
            } catch (Exception e) {
                throw new IOException("Unable to load font from " + archivePath + " " + entryName);
            }
        }
    }

    private BitmapFont(InputStream input, Image fontImage) throws IOException {
        this.image = fontImage;
        this.readFontData(input);
    }

    private void readFontData(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        // The header is three signed bytes (version, glyph count, frame count), followed by one
        // record per glyph.
        byte version = data.readByte();
        byte glyphCount = data.readByte();
        this.frameCount = data.readByte();
        // newer versions carry an extra short that is skipped
        if (version > 1) {
            data.readShort();
        } else {
            this.getCharHeight();
        }

        this.glyphWidths = new byte[glyphCount];
        this.glyphOffsets = new short[glyphCount];

        // Each record is a two-byte char and a one-byte width; glyphs lie side by side in the
        // strip in record order.
        for (int glyph = 0; glyph < glyphCount; ++glyph) {
            char ch = data.readChar();
            this.charIndex[ch] = (char) glyph;
            this.glyphWidths[glyph] = data.readByte();
            int offset = 0;

            // A glyph's offset is the sum of all earlier widths, so widths 5, 7 and 4 give offsets
            // 0, 5 and 12.
            for (int previous = 0; previous < glyph; ++previous) {
                offset += this.glyphWidths[previous];
            }

            this.glyphOffsets[glyph] = (short) offset;
        }
    }

    public final int getCharWidth(char ch) {
        return this.glyphWidths[this.charIndex[ch]];
    }

    /**
     * Each character adds its width plus spacing, so the total includes trailing spacing: widths 5
     * and 6 with spacing 1 give 13. A character outside charIndex stops the loop, prints it and
     * returns the width summed so far.
     */
    public final int getStringWidth(String text) {
        int width = 0;
        int length = text.length();
        int failedIndex = 0;

        try {
            for (int index = 0; index < length; ++index) {
                failedIndex = index;
                width += this.glyphWidths[this.charIndex[text.charAt(index)]] + this.spacing;
            }
        } catch (Exception e) {
            System.err.println("Invalid charcter: " + text.charAt(failedIndex) + " in: " + text);
        }

        return width;
    }

    public final int getCharHeight() {
        // A 40-pixel-tall image with frameCount 2 gives 20.
        return this.image.getHeight() / this.frameCount;
    }

    /**
     * Draws one glyph with its top-left corner at x, y, ignoring spacing, anchor and background.
     */
    public final void drawChar(Graphics graphics, char ch, int x, int y) {
        char glyph = this.charIndex[ch];
        byte glyphWidth = this.glyphWidths[glyph];
        int offset = this.glyphOffsets[glyph];
        int charHeight = this.getCharHeight();
        graphics.drawRegion(this.image, offset, 0, glyphWidth, charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int length = text.length();
        int charHeight = this.getCharHeight();
        // Without RIGHT, HCENTER, BOTTOM or VCENTER the text is drawn from top-left.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= this.getStringWidth(text);
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // The text starts half its measured width left of x, so a width of 50 moves it 25
            // pixels left.
            x -= this.getStringWidth(text) >> 1;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= charHeight;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= charHeight >> 1;
        }

        if (!this.drawBackground) {
            graphics.setColor(this.color);
            // The box reaches one pixel past the text on every side.
            graphics.fillRect(x - 1, y - 1, this.getStringWidth(text) + 2, charHeight + 2);
        }

        for (int index = 0; index < length; ++index) {
            char glyph = this.charIndex[text.charAt(index)];
            byte glyphWidth = this.glyphWidths[glyph];
            int offset = this.glyphOffsets[glyph];
            graphics.drawRegion(this.image, offset, 0, glyphWidth, charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            // Each glyph starts where the previous one ended plus spacing.
            x += glyphWidth + this.spacing;
        }

    }
}
