/*
 * Holds a tile grid with per-tile attribute words and draws the visible window of it from a
 * tileset image. A caller sets tileset, then calls setup for the grid and sizes, reads attributes,
 * fills tiles and optionally narrows the window with setViewport; drawMap then runs each frame,
 * with advanceAnimation stepping animated tiles. Map and tile sizes are static, shared by every
 * TileMap. Tile value 0 is empty, and value n draws tileset cell n - 1, counted row by row with
 * tilesAcross cells per row.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    public Image tileset;
    public byte[][] tiles = null;
    public short[] runData;
    public int[] tileAttributes;
    public static int mapWidth;
    public static int mapHeight;
    public int pagesPerMap;
    public static int pixelWidth;
    public static int pixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    public byte animCount = 0;
    /**
     * Animation slots 1 to 14: the first and last tile numbers of each cycle and the one shown
     * now.
     */
    public byte[] animMin = new byte[15];
    public byte[] animMax = new byte[15];
    public byte[] animCurrent = new byte[15];
    public int tilesAcross = 0;
    private int viewCols = 5;
    private int viewRows = 5;
    public byte activeIndex = -1;
    /**
     * While nonzero, drawMap pushes the two tiles under the player down by this many pixels and
     * steps it by highlightStep each frame.
     */
    public int highlightOffset = 0;
    public int highlightLimit = 0;
    public int highlightStep = 0;
    public int[] highlightBounds = new int[4];
    public String name;
    /**
     * Static, so one countdown is shared by all maps; animations advance on every third call.
     */
    private static int frameDelay = 2;

    public TileMap(String name) {
        this.name = name;
    }

    /**
     * Rows are capped at the map height; pagesPerMap is mapHeight / rows, so 20 rows and 5 view
     * rows give 4. Zero rows divides by zero.
     */
    public final void setViewport(int cols, int rows) {
        this.viewCols = cols;
        this.viewRows = rows > mapHeight ? mapHeight : rows;
        this.pagesPerMap = mapHeight / this.viewRows;
    }

    public final void setup(int cols, int rows, int tileW, int tileH) {
        this.tiles = new byte[rows][cols];
        mapWidth = cols;
        mapHeight = rows;
        this.viewCols = cols;
        this.viewRows = rows;
        pixelWidth = tileW * mapWidth;
        pixelHeight = tileH * mapHeight;
        tileWidth = tileW;
        tileHeight = tileH;
        // tileset must already be set, since its width fixes how many cells make one row.
        this.tilesAcross = this.tileset.getWidth() / tileW;
        this.animCount = 0;
    }

    public final void readTileAttributes(DataInputStream input, int count) throws IOException {
        int index = 0;
        this.tileAttributes = new int[count + 1];
        // Slot 0 is zero for the empty tile; the file's i-th word goes to tile i + 1.
        this.tileAttributes[0] = 0;

        for (index = 0; index < count; ++index) {
            int attributes;
            this.tileAttributes[index + 1] = attributes = input.readUnsignedShort();
            // A word with bits 1, 2 and 8 set and a high byte of 15 is reduced to 3.
            if ((attributes & 11) == 11 && (attributes >> 8 & 255) == 15) {
                this.tileAttributes[index + 1] = 3;
            }

            // The tile whose word is exactly 320 becomes Player2's empty tile, and the next tile
            // number its block tile.
            if (attributes == 320) {
                Player2.emptyTile = (byte) (index + 1);
                Player2.blockTile = (byte) (index + 2);
            }
        }

    }

    public final byte getTile(int col, int row) {
        // Positions outside the map read as 0, the empty tile.
        return row >= 0 && row < mapHeight && col >= 0 && col < mapWidth ? this.tiles[row][col] : 0;
    }

    public final void setTile(int col, int row, byte tile) {
        if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
            this.tiles[row][col] = tile;
        }
    }

    public final void clearMap() {
        int rowCount = this.tiles.length;

        for (int row = 0; row < rowCount; ++row) {
            this.tiles[row] = null;
        }

        this.tiles = null;
        this.activeIndex = -1;
        this.runData = null;
        this.tileAttributes = null;
    }

    /**
     * Slot 0 is never filled, so 14 pairs fit. The return value is the slot the pair was stored
     * in; a later pair is not stored and gets slot 14.
     */
    public final int addAnimFrame(byte first, byte last) {
        if (this.animCount < 14) {
            ++this.animCount;
            this.animMin[this.animCount] = first;
            this.animMax[this.animCount] = last;
            this.animCurrent[this.animCount] = first;
        }

        return this.animCount;
    }

    public final void advanceAnimation() {
        if (frameDelay == 0) {
            // Each slot cycles from its minimum to its maximum and wraps: a 3..5 slot shows 3, 4,
            // 5, 3.
            for (int anim = this.animCount; anim > 0; --anim) {
                this.animCurrent[anim]++;
                if (this.animCurrent[anim] > this.animMax[anim]) {
                    this.animCurrent[anim] = this.animMin[anim];
                }
            }

            frameDelay = 2;
        } else {
            --frameDelay;
        }

    }

    public final void setHighlight(int offset, int limit, int step, Player2 player) {
        this.highlightOffset = offset;
        this.highlightLimit = limit;
        this.highlightStep = step;
        this.highlightBounds[0] = player.tileCols[0];
        this.highlightBounds[1] = player.tileRows[0];
        this.highlightBounds[2] = player.tileCols[1];
        this.highlightBounds[3] = player.tileRows[1];
    }

    public final void drawMap(Graphics graphics, int x, int y) {
        int deltaX;
        // Uses the offset's magnitude: x - offsetX of -50 with 16-pixel tiles gives startCol 3,
        // and shiftX below is -50 % 16 = -2.
        int startCol = (deltaX = x - GameScreen2.offsetX) < 0 ? -deltaX / tileWidth : deltaX / tileWidth;
        int deltaY;
        int startRow = (deltaY = y - GameScreen2.offsetY) < 0 ? -deltaY / tileHeight : deltaY / tileHeight;
        int shiftX = (x - GameScreen2.offsetX) % tileWidth;
        int shiftY = (y - GameScreen2.offsetY) % tileHeight;
        int lastRow = this.viewRows - 1;
        int lastCol = this.viewCols - 1;

        // Drawn from the bottom-right cell back to the top-left; start plus viewport must stay
        // inside the map, since tiles is indexed unchecked.
        for (int row = lastRow; row >= 0; --row) {
            for (int col = lastCol; col >= 0; --col) {
                int tile = this.tiles[row + startRow][col + startCol];
                int attributes = this.tileAttributes[tile];
                // Bit 16 in a tile's attributes keeps it from being drawn.
                if (tile > 0 && (attributes & 16) != 16) {
                    // animated tiles take the current frame of their animation slot
                    if ((attributes & 128) == 128) {
                        // Bits 16–23 of the attribute word pick the animation slot; its current
                        // value is a tile number, 1-based like the grid.
                        tile = this.animCurrent[attributes >> 16 & 255];
                    }

                    --tile;
                    int drawX = col * tileWidth + shiftX;
                    int drawY = row * tileHeight + shiftY;
                    if (this.highlightOffset != 0) {
                        boolean highlighted = false;
                        if (this.highlightBounds[0] == col + startCol && this.highlightBounds[1] == row + startRow
                                || this.highlightBounds[2] == col + startCol && this.highlightBounds[3] == row + startRow) {
                            highlighted = true;
                        }

                        if (highlighted) {
                            drawY += this.highlightOffset;
                        }
                    }

                    // With 8 cells per row, tile index 10 comes from cell row 1, column 2.
                    int sourceY = tile / this.tilesAcross * tileHeight;
                    int sourceX = tile % this.tilesAcross * tileWidth;
                    graphics.drawRegion(this.tileset, sourceX, sourceY, tileWidth, tileHeight, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The step reverses only when the offset equals the limit exactly: offset 2, step 2, limit
        // 8 goes 4, 6, 8, then 6, 4, 2, 0, where it stops and the step is reset to 0.
        if (this.highlightOffset != 0) {
            this.highlightOffset += this.highlightStep;
            if (this.highlightOffset == this.highlightLimit) {
                this.highlightStep = -this.highlightStep;
            }
        } else {
            this.highlightStep = 0;
        }

    }

}
