/*
 * Keeps a buffer image slightly larger than the view, filled with map tiles, and paints the view
 * from it. scrollBy first clamps a move to the map. While offsetX and offsetY stay within the
 * spare margin it only shifts them. Past that it recentres the offset, moves the buffered map area
 * (posX, posY), and refresh redraws the tiles. The buffer wraps around, so paint splits the view
 * into up to four pieces at the wrap point given by drawnX and drawnY modulo the buffer size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Scrolling background that caches the map tiles in a wrap-around buffer image.
 */
public class TiledBackground {
    private int viewWidth;
    private int viewHeight;
    private MapGrid map;
    private Image buffer;
    private Graphics bufferGraphics;
    private int drawnX;
    private int drawnY;
    private int posX;
    private int posY;
    private int offsetX;
    private int offsetY;

    public TiledBackground(MapGrid t, int vWidth, int vHeight, int offx, int offy) {
        // The view plus the margins offx and offy becomes the buffer size, which must fit inside
        // the map; negative margins or an empty view are rejected as well.
        if (offx < 0 
        || offy < 0 
        || vWidth < 1 
        || vHeight < 1 
        || vWidth + offx > t.getWidth() 
        || vHeight + offy > t.getHeight()) {
            throw new IllegalArgumentException();
        }
        viewWidth = vWidth;
        viewHeight = vHeight;
        map = t;
        //create the tile cache
        buffer = Image.createImage(vWidth + offx, vHeight + offy);
        bufferGraphics = buffer.getGraphics();
        redrawTiles(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    public final void paint(Graphics g, int px, int py) {
        // Draw the tile buffer into the background.
        int oldX = drawnX % buffer.getWidth();
        int oldY = drawnY % buffer.getHeight();

        // Example: buffer width 140, view width 100, drawnX 200 and offsetX 20 give oldX 60,
        // totalLeft 80 and ww 60, so the first piece copies buffer columns 80 to 139 to px and the
        // second copies columns 0 to 39 to px + 60.
        int totalLeft = oldX + offsetX;
        int ww = buffer.getWidth() - oldX - offsetX;
        int totalTop = oldY + offsetY;
        int hh = buffer.getHeight() - oldY - offsetY;

        drawClipped(g, buffer, totalLeft, totalTop, ww, hh, px, py, px,
                py);
        drawClipped(g, buffer, 0, totalTop, viewWidth - ww, hh,
                px + ww, py, px, py);
        drawClipped(g, buffer, totalLeft, 0, ww, viewHeight - hh,
                px, py + hh, px, py);
        drawClipped(g, buffer, 0, 0, viewWidth - ww, viewHeight - hh, 
                px + ww, py + hh, px, py);
    }

    public final void drawClipped(Graphics dest, Image root, int x, int y, int w, int h,
            int drawX, int drawY, int anchorx, int anchory) {
        if ((w <= 0) || (h <= 0)) {
            return;
        }
        int cx = drawX;
        int cy = drawY;
        int cw = w;
        int ch = h;
        int offx = drawX - x;
        int offy = drawY - y;
        // A piece wider than the view is cut to viewWidth columns, keeping its left end when it
        // starts at the anchor and its right end otherwise; heights are handled the same way
        // below.
        if (w > viewWidth) {
            if (anchorx == drawX) {
                cw = viewWidth;
            } else {
                cx += w - viewWidth;
                cw = viewWidth;
            }
        }
        if (h > viewHeight) {
            if (anchory == drawY) {
                ch = viewHeight;
            } else {
                cy += h - viewHeight;
                ch = viewHeight;
            }
        }
        int clipX = dest.getClipX(), clipY = dest.getClipY(), clipW = dest.getClipWidth(), clipH = dest.getClipHeight();
        dest.setClip(cx, cy, cw, ch);
        // Drawing the whole image offset by (drawX-x, drawY-y) together with the clip shows only
        // the source rectangle at (x, y); the caller's clip is then given back.
        dest.drawImage(root, offx, offy, Graphics.TOP | Graphics.LEFT);
        dest.setClip(clipX, clipY, clipW, clipH);
    }

    public void moveTo(int x, int y) {
        // The view's map position is the drawn position plus the offset, so the difference to (x,
        // y) is the scroll still needed.
        scrollBy(x - drawnX - offsetX, y - drawnY - offsetY);
    }

    public void scrollBy(int dx, int dy) {
        // Clamps dx so the view's left map edge, posX + offsetX, stays between 0 and the map width
        // minus the view width.
        if (posX + offsetX + dx < 0) {
            dx = -offsetX - posX;
        } else if (posX + offsetX + dx > map.getWidth() - viewWidth) {
            dx = map.getWidth() - viewWidth - offsetX - posX;
        }

        if (posY + offsetY + dy < 0) {
            dy = -offsetY - posY;
        } else if (posY + offsetY + dy > map.getHeight() - viewHeight) {
            dy = map.getHeight() - viewHeight - offsetY - posY;
        }

        int maxOffsetX = buffer.getWidth() - viewWidth;
        int maxOffsetY = buffer.getHeight() - viewHeight;

        // scroll inside the buffer while possible, otherwise recentre the
        // offset and move the buffered area instead
        if (dx != 0) {
            int t = offsetX;
            offsetX += dx;

            // Example: view 100, buffer 140 (maxOffsetX 40), offsetX 30 and dx 20 make offsetX 50,
            // which is too large, so offsetX becomes 20 and dx 30 moves the buffer, leaving the
            // view edge at the old posX + 50 as asked.
            if ((offsetX < 0) || (offsetX > maxOffsetX)) {
                offsetX = maxOffsetX >> 1;
                dx = t + dx - offsetX;

                // If moving the buffer by dx would take it past the map edge, it stops at that
                // edge and the rest of the move goes back into offsetX.
                if (posX + dx < 0) {
                    offsetX += posX + dx;
                    dx = -posX;
                } else if (posX + dx > map.getWidth() - buffer.getWidth()) {
                    offsetX -= map.getWidth() - buffer.getWidth() - posX - dx;
                    dx = map.getWidth() - buffer.getWidth() - posX;
                }
            } else {
                dx = 0;
            }
        }

        if (dy != 0) {
            int v = offsetY;
            offsetY += dy;
            if ((offsetY < 0) || (offsetY > maxOffsetY)) {
                offsetY = maxOffsetY >> 1;
                dy = v + dy - offsetY;

                if (posY + dy < 0) {
                    offsetY += posY + dy;
                    dy = -posY;
                } else if (posY + dy > map.getHeight() - buffer.getHeight()) {
                    offsetY -= map.getHeight() - buffer.getHeight() - posY - dy;
                    dy = map.getHeight() - buffer.getHeight() - posY;
                }
            } else {
                dy = 0;
            }
        }

        if (dx != 0 || dy != 0) {
            posX += dx;
            posY += dy;
            refresh();
        }
    }

    private void redrawTiles(int x, int y, int width, int height) {


        // Map column posX + i is kept at buffer column (posX + i) modulo the buffer width; e.g.
        // width 140 and posX 200 put map columns 200 to 279 at buffer 60 to 139 and 280 to 339 at
        // buffer 0 to 59.
        int buffX = posX % buffer.getWidth();
        int buffY = posY % buffer.getHeight();

        map.drawTiles(bufferGraphics, 
                posX, posY, 
                buffer.getWidth() - buffX, buffer.getHeight() - buffY, 
                buffX, buffY);

        if (buffX > 0) {
            map.drawTiles(bufferGraphics, 
                    posX + buffer.getWidth() - buffX, posY, 
                    buffX, buffer.getHeight() - buffY, 
                    0, buffY);
        }
        if (buffY > 0) {
            map.drawTiles(bufferGraphics, 
                    posX, posY + buffer.getHeight() - buffY, 
                    buffer.getWidth() - buffX, buffY, 
                    buffX, 0);
        }
        if (buffX > 0 && buffY > 0) {
            map.drawTiles(bufferGraphics,
                    posX + buffer.getWidth() - buffX, posY + buffer.getHeight() - buffY, 
                    buffX, buffY, 
                    0, 0);
        }
    }

    /*
     * redraws the buffer if the position changed since the last redraw.
     */
    private void refresh() {
        // drawnX and drawnY record the position the buffer was filled for, which paint and moveTo
        // rely on.
        if (drawnX == posX && drawnY == posY) {
            return;
        }
        redrawTiles(0, 0, buffer.getWidth(), buffer.getHeight());
        drawnX = posX;
        drawnY = posY;
    }
}
