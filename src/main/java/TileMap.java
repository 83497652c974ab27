/*
 * Loads a binary map resource and draws its tile layers. loadMap reads its sections in file order:
 * header, tilesets with tile layers, a byte grid, objects and triggers; after the header, each
 * section starts with a byte and an int that are skipped. The pixel origin of every tile in each
 * tileset image is precomputed, so drawing finds a tile's source rectangle from its byte value.
 * Objects are handed to Game according to the suffix of their name. drawLayer draws the visible
 * window of one layer, drawMapTiles draws any rectangle of layer 0 with edge tiles trimmed by
 * computeClip, and initViewer and drawViewer delegate to a TiledBackground.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    private Image[] tileImages;
    /**
     * tileOffsetX[t][i] and tileOffsetY[t][i] give the pixel origin of tile i inside tileset image
     * t.
     */
    private int[][] tileOffsetX;
    private int[][] tileOffsetY;
    /**
     * Indexed [layer][row][col]; a negative byte marks an empty cell that is not drawn, so only
     * values 0 to 127 can name tiles.
     */
    private byte[][][] tileLayers;
    private int[] tileIndex; // layer->tileset index
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    private int layerRows; // y in tiles
    private int layerCols; // x in tiles
    /**
     * Indexed [gridRows][gridCols], read raw from the map and exposed publicly.
     */
    public byte[][] flags;
    private byte[] dataBlock;
    public int blockW;
    public int blockH;
    private int gridRows; // y in blocks
    private int gridCols; // x in blocks
    private short[][][] triggerData;
    private Image[] spriteImages;
    /**
     * Six ints per object, in slot order: a byte, a byte, two shorts, a byte and a byte; the
     * object's name is not kept.
     */
    private int[][] objectTable;
    private byte[] scratchBuffer;
    private byte[] scratchBuffer2;
    private String[] labels;
    /**
     * Subtracted from tile positions in drawLayer only.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Fixed at 240 by 240; it bounds the tile range in drawLayer and sizes the TiledBackground.
     */
    private int viewWidth;
    private int viewHeight;
    final int FLAG_ONE = 1;
    final int FLAG_TWO = 2;
    final int FLAG_FOUR = 4;
    final int FLAG_EIGHT = 8;
    /**
     * drawLayer draws only when the FLAG_ONE bit is set, and this starting value includes it.
     */
    private int renderMode = FLAG_ONE | FLAG_FOUR;
    
    MapGrid grid;
    
    
    TiledBackground viewer;
    
    public TileMap()
    {
        tileImages = null;
        tileLayers = null;
        tileIndex = null;
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        layerRows = 0;
        layerCols = 0;
        flags = null;
        dataBlock = null;
        blockW = 0;
        blockH = 0;
        gridRows = 0;
        gridCols = 0;
        spriteImages = null;
        objectTable = null;
        scratchBuffer = null;
        scratchBuffer2 = null;
        labels = null;
        scrollX = 0;
        scrollY = 0;
        viewWidth = 240;
        viewHeight = 240;                
    }
  
    public int getMapWidth()
    {
        return mapWidth;
    }
    
    public int getMapHeight()
    {
        return mapHeight;
    }
    
    /**
     * Returns false on a header mismatch, after readHeader has already closed the stream; I/O
     * errors in later sections propagate, except those in the trigger section.
     */
    public boolean loadMap(String path) throws IOException
    {
        DataInputStream in = new DataInputStream(openResource(path));
        if(!readHeader(in))
        {
            System.out.println("fuck!!!!!!!!!!");
            return false;
        }

        // The readers consume one stream in sequence, so this order must match the file layout.
        readTiles(in);
        readLayerData(in);
        readObjects(in);
        readTriggers(in);
        in.close();

        return true;
    }

    private boolean readHeader(DataInputStream in) throws IOException
    {
        byte[] magic = { 0x4a, 0x43, 0x4d, 0x41, 0x50 }; // "JCMAP"
        byte[] version = { 0x31, 0x34, 0x30 }; // "140"
        // Eight bytes in all: five compared against the magic and the next three against the
        // version.
        byte[] head = new byte[8];

        in.readFully(head);

        for(int i = 0; i < magic.length; i++)
        {
            if(magic[i] != head[i])
            {
                in.close();
                System.out.println("readMapHead__eror1");
                return false;
            }
        }

        for(int i = 0; i < version.length; i++)
        {
            if(version[i] != head[i + 5])
            {
                in.close();
                System.out.println("readMapHead__eror2");
                return false;
            }
        }

        // An int after the header is skipped; the map size follows as two signed shorts.
        in.readInt();
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        return true;
    }    
    
    private void readTiles(DataInputStream in) throws IOException
    {
        // Section prefix of one byte and one int, skipped; each later section begins the same way.
        in.readByte();
        in.readInt();
        tileWidth = in.readByte();
        tileHeight = in.readByte();
        // The layer size in tiles is stored columns first, then rows.
        layerCols = in.readShort();
        layerRows = in.readShort();
        in.readByte();

        // The tileset count is a signed byte.
        int tsetCount = in.readByte();
        tileImages = new Image[tsetCount];
        tileOffsetX = new int[tileImages.length][];
        tileOffsetY = new int[tileImages.length][];

        for(int i = 0; i < tileImages.length; i++)
        {
            String name = in.readUTF();
            tileImages[i] = Game.loadImage("/" + name);
            // For example, a 96 by 48 image with 24 by 24 tiles gives cols 4 and count 8; tile 5
            // then sits at x = 5 % 4 * 24 = 24 and y = 5 / 4 * 24 = 24.
            int cols = tileImages[i].getWidth() / tileWidth;
            int count = cols * (tileImages[i].getHeight() / tileHeight);
            tileOffsetX[i] = new int[count];
            tileOffsetY[i] = new int[count];

            for(int j = 0; j < count; j++)
            {
                tileOffsetX[i][j] = j % cols * tileWidth;
                tileOffsetY[i][j] = j / cols * tileHeight;
            }
        }

        // The layer count is read here, and every layer shares the same rows and columns.
        tileLayers = new byte[in.readByte()][layerRows][layerCols];
        tileIndex = new int[tileLayers.length];

        for(int i = 0; i < tileLayers.length; i++)
        {
            // Each layer names its tileset, then one byte is skipped before its rows are read one
            // by one.
            tileIndex[i] = in.readByte();
            in.readByte();

            for(int j = 0; j < layerRows; j++)
            {
                in.readFully(tileLayers[i][j]);
            }
        }
    }    
    
    private void readLayerData(DataInputStream in) throws IOException
    {
        in.readByte();
        in.readInt();
        dataBlock = new byte[in.readByte()];
        in.readFully(dataBlock);
        blockW = in.readByte();
        blockH = in.readByte();
        // The grid is sized in blocks of blockW by blockH, stored columns first, and is
        // independent of the tile layer size.
        gridCols = in.readShort();
        gridRows = in.readShort();
        flags = new byte[gridRows][gridCols];

        for(int i = 0; i < flags.length; i++)
        {
            in.readFully(flags[i]);
        }
    }    
    
    private void readObjects(DataInputStream in) throws IOException
    {
        in.readByte();
        in.readInt();
        byte objCount = in.readByte();
        // The count is read as unsigned: a byte of -1 gives 255 and -128 gives 128; zero skips the
        // loop and leaves objectTable untouched.
        int count = objCount < 0 ? 256 + objCount : objCount;

        if(count > 0)
        {
            objectTable = new int[count][6];
        }

        for(int i = 0; i < count; i++)
        {            
            objectTable[i][0] = in.readByte();
	    String name = in.readUTF();                                    
	    objectTable[i][2] = in.readShort();
	    objectTable[i][3] = in.readShort();
	    objectTable[i][4] = in.readByte();
	    objectTable[i][1] = in.readByte();
	    // byteArg1 is both stored in slot 5 and passed on.
	    byte byteArg1 = (byte) (objectTable[i][5] = in.readByte());
	    byte byteArg2 = in.readByte();
	    short shortArg = in.readShort();
	    int intArg = in.readInt();
            
            // Every field is read before this dispatch, so the stream stays aligned whatever the
            // name; suffixes are tested in order, and a name matching none is kept only in
            // objectTable.
            if (name.endsWith("game"))
            {
                Game.addSpawnPoint(objectTable[i][2],objectTable[i][3], objectTable[i][4], objectTable[i][1], byteArg1, byteArg2, shortArg, intArg);
            }
            else if (name.endsWith("goods"))
            {
                Game.addItem(Game.goods,objectTable[i][2],objectTable[i][3],objectTable[i][4], objectTable[i][1], 0);
            }            
            else if (name.endsWith("reddeasil"))
            {
                Game.addRedObject(Game.redDeasil,objectTable[i][2], objectTable[i][3],objectTable[i][4], objectTable[i][1], 0);
            }
            else if (name.endsWith("redwiddershins"))
            {
                Game.addRedObject(Game.redWiddershins,objectTable[i][2], objectTable[i][3],objectTable[i][4], objectTable[i][1], 0);
            }
            else if (name.endsWith("cloud"))
            {
                Game.addItem(Game.clouds,objectTable[i][2], objectTable[i][3],objectTable[i][4], objectTable[i][1], 0);
            }
            else if (name.endsWith("shop"))
            {
                Game.addRedObject(Game.shops,objectTable[i][2], objectTable[i][3],objectTable[i][4], objectTable[i][1], 0);
            }
            else if (name.endsWith("factory"))
            {
                Game.addRedObject(Game.factories,objectTable[i][2], objectTable[i][3],objectTable[i][4], objectTable[i][1], 0);
            }
            
        }
    }

    private void readTriggers(DataInputStream in)
    {
        try
        {
            in.readByte();
            in.readInt();
            // Each trigger group is a count byte followed by that many triples of shorts.
            triggerData = new short[in.readByte()][][];

            for(int i = 0; i < triggerData.length; i++)
            {
                byte count = in.readByte();
                triggerData[i] = new short[count][3];

                for(int j = 0; j < triggerData[i].length; j++)
                {
                    triggerData[i][j][0] = in.readShort();
                    triggerData[i][j][1] = in.readShort();
                    triggerData[i][j][2] = in.readShort();
                }
            }
        }
        catch(Exception e)
        {
            // Any failure here is only printed, and loadMap still returns true.
            e.printStackTrace();
        }
    }    

    public void drawLayer(Graphics g, int x, int y, int layer)
    {
        // A layer index past the loaded layers draws nothing.
        if (layer >= tileLayers.length)
        {
            return;
        }

        if((renderMode & FLAG_ONE) != 0)
        {
          
            // The visible tile range adds one extra row and column for partly shown tiles and is
            // then clamped to the layer; for example, tileHeight 24, y 30 and viewHeight 240 give
            // rows 1 up to 12.
            int rowStart = y / tileHeight;
            int rowEnd = (y + viewHeight) / tileHeight + 1;
            int colStart = x / tileWidth;
            int colEnd = (x + viewWidth) / tileWidth + 1;
            
            rowStart = (rowStart < 0 ? 0 : rowStart);
            rowEnd = (rowEnd > layerRows ? layerRows : rowEnd);
            colStart = (colStart < 0 ? 0 : colStart);
            colEnd = (colEnd > layerCols ? layerCols : colEnd);
            
            int tile = tileIndex[layer];
            int[] tileX = tileOffsetX[tile];
            int[] tileY = tileOffsetY[tile];
            byte[][] cells = tileLayers[layer];
            // Both scrollY and y are subtracted, the latter at the draw call, so the two offsets
            // add up.
            int py = rowStart * tileHeight - scrollY;            

            for(int r = rowStart; r < rowEnd; r++)
            {
                int px = colStart * tileWidth - scrollX;
                for(int c = colStart; c < colEnd; c++)
                {
                    byte cell = cells[r][c];
                    if(cell >= 0)
                    {
                        Animation.drawRegion(g, tileImages[tile], px - x, py - y, tileX[cell], tileY[cell], tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, 0);
                        if(Game.debugTiles)
                        {
                            drawDebugRect(g, tileImages[tile], tileX[cell], tileY[cell], tileWidth, tileHeight, px - x, py - y);
                        }
                    }

                    px += tileWidth;
                }

                py += tileHeight;
            }
        }
    }
    
    public void drawDebugRect(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy)
    {
        // The clip is reset to 0, 0, 240, 320 and not restored, and a fixed 24-pixel outline is
        // drawn at the destination.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xff00ff);
        g.drawRect(dx, dy, 24, 24);
    }    
    
    public final InputStream openResource(String name)
    {
        // The name is resolved through this class, so a leading "/" makes it absolute.
        return getClass().getResourceAsStream(name);
    }     
    
    public void initViewer(int width, int height)
    {
        // grid and viewer exist only when Game.backgroundEnabled is set, and drawViewer needs
        // viewer, so it depends on this call.
        if(Game.backgroundEnabled)
        {
            grid = new MapGrid(width, height);
            // The vertical offset is two tile heights, for example 48 when tileHeight is 24.
            viewer = new TiledBackground(grid, viewWidth, viewHeight, 0, tileHeight << 1);            
        }
    }
    
    public void drawViewer(Graphics g, int x, int y, int moveX, int moveY)
    {
        // The viewer is moved before it paints, so each frame shows the new position.
        viewer.moveTo(moveX, moveY);
        viewer.paint(g, x, y);
    }    

    /**
     * Draws the part of the first layer inside the rectangle (x, y, width, height),
     * clipping the edge tiles, shifted on screen by (offsetX, offsetY).
     */
    public void drawMapTiles(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY)
    {

        // The range is computed as in drawLayer, but from the given rectangle and without
        // scrolling.
        int rowStart = y / this.tileHeight;
        int rowEnd = (y + height) / this.tileHeight + 1;
        int colStart = x / this.tileWidth;
        int colEnd = (x + width) / this.tileWidth + 1;
        rowStart = rowStart < 0 ? 0 : rowStart;
        rowEnd = rowEnd > this.layerRows ? this.layerRows : rowEnd;
        colStart = colStart < 0 ? 0 : colStart;
        colEnd = colEnd > this.layerCols ? this.layerCols : colEnd;
        int layer = 0;
        int tile = this.tileIndex[layer];
        int[] tileX = this.tileOffsetX[tile];
        int[] tileY = this.tileOffsetY[tile];
        byte[][] cells = this.tileLayers[layer];
        // Positions are measured from the rectangle's top-left corner, so the first row or column
        // may start at a negative offset.
        int py = rowStart * this.tileHeight - y;

        for(int row = rowStart; row < rowEnd; ++row)
        {
            int px = colStart * this.tileWidth - x;

            for(int col = colStart; col < colEnd; ++col)
            {
                byte cell = cells[row][col];
                if(cell >= 0)
                {
                    int[] clip = this.computeClip(row, col, rowStart, colStart, rowEnd, colEnd, x, y, width, height, px, py);
                    // The tile is drawn at its position plus the caller's offset plus the clip's
                    // shift, taking the source region moved by clip[0] and clip[1] with size
                    // clip[2] by clip[3].
                    Animation.drawRegion(g, this.tileImages[tile], px + offsetX + clip[4], py + offsetY + clip[5], tileX[cell] + clip[0], tileY[cell] + clip[1], clip[2], clip[3], Graphics.TOP | Graphics.LEFT, 0);
                }

                px += this.tileWidth;
            }

            py += this.tileHeight;
        }
    }

    /**
     * Returns {source x shift, source y shift, width, height, destination x shift, destination y
     * shift}; interior tiles get the whole tile with zero shifts, and rows and columns are trimmed
     * independently.
     */
    private int[] computeClip(int row, int col, int rowStart, int colStart, int rowEnd, int colEnd, int x, int y, int width, int height, int px, int py)
    {
        int[] clip = new int[]{0, 0, this.tileWidth, this.tileHeight, 0, 0};
        if(row == rowStart)
        {
            // rowOffset is zero or negative, being the distance back from the rectangle's top to
            // the first tile's top; with tileHeight 24 and y 30 it is -6, so 6 pixels are cut from
            // the source top and the tile is drawn 6 lower, at 0.
            int rowOffset = rowStart * this.tileHeight - y;
            if(rowOffset == 0)
            {
                if(clip[3] > height)
                {
                    clip[3] = height;
                }
            }
            else
            {
                clip[1] = -rowOffset;
                clip[3] = this.tileHeight - clip[1];
                clip[5] = -rowOffset;
                // A rectangle only one row tall also caps the height of the first row.
                if(row == rowEnd - 1 && clip[3] > height)
                {
                    clip[3] = height;
                }
            }
        }
        else if(row == rowEnd - 1)
        {
            clip[1] = 0;
            // rowExcess counts the pixels of the last row below the rectangle; with y 30, height
            // 100 and tileHeight 24 the last row is 5, the excess is 144 - 130 = 14, and 10 pixels
            // are drawn.
            int rowExcess = (row + 1) * this.tileHeight - (height + y);
            clip[3] = this.tileHeight - rowExcess;
            clip[5] = 0;
        }

        if(col == colStart)
        {
            // Unlike rowOffset, this is zero or positive; with x 50 and tileWidth 24 it is 2,
            // giving a 2-pixel source shift, width 22 and a 2-pixel destination shift.
            int colOffset = x - colStart * this.tileWidth;
            if(colOffset == 0)
            {
                if(clip[2] > width)
                {
                    clip[2] = width;
                }
            }
            else
            {
                clip[0] = colOffset;
                clip[2] = this.tileWidth - clip[0];
                clip[4] = colOffset;
                if(col == colEnd - 1 && clip[2] > width)
                {
                    clip[2] = width;
                }
            }
        }
        else if(col == colEnd - 1)
        {
            clip[0] = 0;
            // The same trim as for the last row, applied to the right edge.
            int colExcess = (col + 1) * this.tileWidth - (width + x);
            clip[2] = this.tileWidth - colExcess;
            clip[4] = 0;
        }

        return clip;
    }
}
