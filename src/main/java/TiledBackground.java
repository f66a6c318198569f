/*
 * Draws a large tile map through a small off-screen image used as a circular buffer. Map tile (c,
 * r) always sits in buffer cell (c mod viewCols, r mod viewRows), so scrolling by one tile only
 * redraws the row or column that comes into view. init must build the buffer before draw runs, and
 * setMap installs the map and resets the cursor so the next draw fills the whole buffer. draw
 * clamps or wraps the scroll position, updates the buffer, then blits it four times to cover the
 * wrap seam.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground {

    /**
     * Tile size in px; tiles in the tileset are read left to right in rows tileH high.
     */
    private int tileW;
    private int tileH;

    // Size of the off-screen buffer in tiles
    private int viewCols;
    private int viewRows;

    /**
     * One byte per map cell, row-major with mapCols per row; this is the array passed to setMap.
     */
    private byte[] tileMap;
    private int mapCols;
    private int mapRows;
    private Image tileset;

    private Image[] buffer;
    private Graphics bufferGraphics;

    // When set, scrolling is clamped to the map; otherwise negative positions wrap
    private boolean clampX = true;
    /**
     * Both flags start true and the shown code never changes them.
     */
    private boolean clampY = true;

    /**
     * Map tile at the view's top-left after the last draw; -1 after resetCursor.
     */
    private int lastTileX, lastTileY;

    public void release() {
        tileMap        = null;
        tileset        = null;
        bufferGraphics = null;
        buffer         = null;
    }

    /**
     * The buffer is viewCols*tileW by viewRows*tileH px; 12x11 tiles of 12 px gives 144x132. An
     * existing buffer of the same size is kept.
     */
    public void init(Image tileSet, int tileW, int tileH, int viewCols, int viewRows) {
        try {
            this.tileset = tileSet;
            this.tileW   = tileW;
            this.tileH   = tileH;
            this.viewCols = viewCols;
            this.viewRows = viewRows;

            int bufW = viewCols * this.tileW;
            int bufH = viewRows * this.tileH;

            if (buffer == null || buffer[0].getWidth() != bufW ||
                    buffer[0].getHeight() != bufH) {
                buffer = new Image[1];
                buffer[0] = Image.createImage(bufW, bufH);
                bufferGraphics = buffer[0].getGraphics();
            }
        } catch (Exception e) {
        }
    }

    // Forces a full redraw of the buffer on the next draw
    public void resetCursor() {
        lastTileX = -1;
        lastTileY = -1;
    }

    public void draw(Graphics g, int xDst, int yDst, int width, int height, int scrollX, int scrollY) {
        // Holds scrollX to 0..mapCols*tileW-width: a map 2400 px wide viewed 128 px wide stops at
        // 2272.
        if (clampX) {
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX >= mapCols * tileW - width) {
                scrollX = mapCols * tileW - width;
            }
        }
        else
        {
            if (scrollX < 0) {
                // Wraps a negative position: with a map 2400 px wide, -30 becomes -30+2400 = 2370.
                scrollX = (scrollX % (mapCols * tileW)) + mapCols * tileW;
            }
        }

        if (clampY) {
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY >= mapRows * tileH - height) {
                scrollY = mapRows * tileH - height;
            }
        }
        else
        {
            if (scrollY < 0) {
                scrollY = (scrollY % (mapRows * tileH)) + mapRows * tileH;
            }
        }

        // Top-left visible tile and the pixel offset inside it: scrollX 100 with 12 px tiles gives
        // tile 8 and offset 4.
        int cTileX = scrollX / tileW;
        int cTileY = scrollY / tileH;

        int cOffX = scrollX % tileW;
        int cOffY = scrollY % tileH;

        int scrollDiffX = cTileX - lastTileX;
        int scrollDiffY = cTileY - lastTileY;

        // Redraw the whole buffer on the first draw or after a jump of more than one tile
        if (lastTileX == -1 && clampX || 
            scrollDiffX > 1 || scrollDiffX < -1 ||
            scrollDiffY > 1 || scrollDiffY < -1 ) {
            Graphics bg = bufferGraphics;

            // nx comes to sx0*tileW, the buffer pixel where tile cTileX belongs, so nx - sx0*tileW
            // is 0.
            int nx = (scrollX - cOffX) % buffer[0].getWidth();
            int ny = (scrollY - cOffY) % buffer[0].getHeight();

            // Four blocks cover the buffer. With viewCols 12 and cTileX 27, sx0 is 3 and w0 is 9,
            // so tiles 27..35 fill buffer columns 3..11 and tiles 36..38 fill columns 0..2; rows
            // split the same way.
            int sx0 = cTileX % viewCols;
            int sy0 = cTileY % viewRows;
            int w0 = viewCols - sx0;
            int h0 = viewRows - sy0;

            drawBlock(bg, nx, ny, cTileX, cTileY, w0, h0);
            drawBlock(bg, nx, ny - sy0 * tileH, cTileX, cTileY + h0, w0, sy0);

            drawBlock(bg, nx - sx0 * tileW, ny, cTileX + w0, cTileY, sx0, h0);
            drawBlock(bg, nx - sx0 * tileW, ny - sy0 * tileH, cTileX + w0, cTileY + h0, sx0, sy0);

        } else if (scrollDiffY != 0 || scrollDiffX != 0) {
            // Moved by one tile: only redraw the newly exposed column and/or row
            Graphics bg = bufferGraphics;
            int lX = -1;
            int lY = -1;

            // Moving left exposes the leftmost column, moving right the rightmost; a column and a
            // row can both be redrawn in one call.
            if (cTileX < lastTileX) {
                lX = 0;
            } else if (cTileX > lastTileX) {
                lX = viewCols - 1;
            }

            if (cTileY < lastTileY) {
                lY = 0;
            } else if (cTileY > lastTileY) {
                lY = viewRows - 1;
            }

            if (lX != -1) {
                int tx = (cTileX + lX) % mapCols;
                int x = scrollX - cOffX + lX * tileW;
                int y = scrollY - cOffY;
                int tileX = x % buffer[0].getWidth();
                int tileY = y % buffer[0].getHeight();

                int tidx = tx + cTileY * mapCols;

                int eh = viewRows;
                if (cTileY + eh > mapRows) {
                    eh = mapRows - cTileY;
                }

                // Walks down the column from row cTileY, wrapping buffer y at the buffer height;
                // at the map's last row, tidx %= mapCols jumps back to row 0 of the column.
                for (int itx = 0; itx < viewRows; itx++) {
                    if (!clampY) {
                        tidx = tidx % tileMap.length;
                    }
                    // tt is the tile index times tileW, a place along the tiles laid end to end.
                    // With a tileset 120 px wide, 12 px tiles and index 13, tt is 156, so the tile
                    // is at x 36 in row 1, y 12.
                    int tt = tileMap[tidx] * tileW;
                    bg.setClip(tileX, tileY, tileW, tileH);
                    int tsx = tileX - tt % tileset.getWidth();
                    int tsy = tileY - tt / tileset.getWidth() * tileH;
                    bg.drawImage(tileset, tsx, tsy, Graphics.LEFT | Graphics.TOP);

                    tidx += mapCols;
                    tileY += tileH;
                    if (tileY >= buffer[0].getHeight()) {
                        tileY = 0;
                    }
                    if (itx == eh - 1) {
                        tidx %= mapCols;
                    }
                }
            }

            if (lY != -1) {
                int ty = (cTileY + lY) % mapRows;
                int x = scrollX - cOffX;
                int y = scrollY - cOffY + lY * tileH;
                int tileX = x % buffer[0].getWidth();
                int tileY = y % buffer[0].getHeight();

                int tidx = cTileX + ty * mapCols;

                int ew = viewCols;
                if (cTileX + ew > mapCols) {
                    ew = mapCols - cTileX;
                }

                // The same walk along a row; past the map's last column, subtracting mapCols
                // returns tidx to column 0 of that row.
                for (int itx = 0; itx < viewCols; itx++) {
                    if (!clampX) {
                        tidx = tidx % tileMap.length;
                    }
                    int tt = tileMap[tidx] * tileW;
                    bg.setClip(tileX, tileY, tileW, tileH);
                    int tsx = tileX - tt % tileset.getWidth();
                    int tsy = tileY - tt / tileset.getWidth() * tileH;
                    bg.drawImage(tileset, tsx, tsy, Graphics.LEFT | Graphics.TOP);

                    tidx ++;
                    tileX += tileW;
                    if (tileX >= buffer[0].getWidth()) {
                        tileX = 0;
                    }
                    if (itx == ew - 1) {
                        tidx -= mapCols;
                    }
                }
            }
        }

        // Saved so the next call can tell how many tiles the view moved.
        lastTileX = cTileX;
        lastTileY = cTileY;

        int x = scrollX - cOffX;
        int y = scrollY - cOffY;

        // The buffer pixel that holds the top-left visible tile; the blits below put that tile at
        // xDst - cOffX.
        x %= buffer[0].getWidth();
        y %= buffer[0].getHeight();

        // The buffer is circular, so it is drawn four times to cover the view
        g.drawImage(buffer[0], xDst - cOffX - x, yDst - cOffY - y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(buffer[0], xDst - cOffX - x, yDst - cOffY - y +
                    buffer[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawImage(buffer[0], xDst - cOffX - x + buffer[0].getWidth(), yDst - cOffY - y,
                    Graphics.LEFT | Graphics.TOP);
        g.drawImage(buffer[0], xDst - cOffX - x + buffer[0].getWidth(), yDst - cOffY - y +
                    buffer[0].getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Paints w by h tiles from map tile (tx, ty) into g at (dx, dy), row by row, each through a
     * tile-sized clip. w or h drops by one when the block runs past the map's right or bottom
     * edge.
     */
    private void drawBlock(Graphics g, int dx, int dy, int tx, int ty, int w, int h) {
        if (tx + w > mapCols) {
            w--;
        }
        if (ty + h > mapRows) {
            h--;
        }

        int z = dy;
        int x = tx + ty * mapCols;
        for (int j = 0; j < h; j++) {
            int zz = dx;
            int w1 = x;
            for (int i = 0; i < w; i++) {
                int tt = tileMap[w1] * tileW;
                g.setClip(zz, z, tileW, tileH);
                int tsx = zz - tt % tileset.getWidth();
                int tsy = z - tt / tileset.getWidth() * tileH;
                g.drawImage(tileset, tsx, tsy, Graphics.LEFT | Graphics.TOP);

                zz += tileW;
                w1++;
            }
            z += tileH;
            x += mapCols;
        }
    }

    /**
     * Stores data itself as tileMap and resets the cursor, so the next draw with clampX set
     * redraws the whole buffer.
     */
    public void setMap(byte[] data, int mapWidth, int mapHeight, int tilesAmount) throws Exception {
        this.mapCols = mapWidth;
        this.mapRows = mapHeight;
        if (tileMap == null || tileMap.length !=  mapCols * mapRows) {
            tileMap = new byte[mapCols * mapRows];
        }
        tileMap = data;
        resetCursor();
    }
}
