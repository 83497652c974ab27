import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds a whole PNG file in memory so palette entries can be rewritten in place before the bytes
 * are turned into an Image.
 */
public class PngImage {
    /** CRC table for the png files */
    private static int[] crcTable;

    /** the png file
     */
    private byte[] pngData;

    /** the offset of the palette chunk in the png */
    private int paletteOffset;

    /**
     * Only type 1 loads the file; any other type leaves pngData null, so createImage and
     * replaceColor would then fail.
     */
    public PngImage(String path, byte type) {
        switch (type) {
            case 1:
                load(path);
                break;
            default:
                break;
        }
    }

    /** read file from a resource
     * @return null in case of an error, the filecontent otherwise
     */
    public static byte[] readResource(String path) {
        byte[] result = null;
        try {
            // The resource is looked up through the String class, so the path is resolved against
            // that class, and a leading slash makes it absolute.
            InputStream is = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bis = new ByteArrayOutputStream();

            // Reads one byte at a time until read() returns -1 at end of stream.
            for (int ch = is.read(); ch >= 0; ch = is.read()) {
                bis.write(ch);
            }
            is.close();

            result = bis.toByteArray();
        } catch (Exception e) {
        }
        // Stays null if the stream could not be opened or read, since the exception is swallowed
        // above.
        return result;
    }

    /**
     * load the png and search the offset of its PLTE chunk
     */
    private void load(String path) {
        pngData = readResource(path);

        // paletteOffset ends up pointing at the 4-byte length field that comes before the "PLTE"
        // type bytes, because the match tests offsets +4 to +7, which must lie inside the data.
        while (paletteOffset + 7 < pngData.length) {
            if (pngData[paletteOffset + 4] == 'P' && pngData[paletteOffset + 5] == 'L' && pngData[paletteOffset + 6] == 'T' && pngData[paletteOffset + 7] == 'E') {
                break;
            }
            paletteOffset++;
        }
    }

    /**
     * Midlet-method to create the Image object.
     * @return Image the new image object.
     */
    public Image createImage() {
        return Image.createImage(pngData, 0, pngData.length);
    }

    /**
     * Method to replace colors with new colors
     */
    public void replaceColor(int[] search, int[] replace) {
        if (search.length != replace.length) {
            return;
        }
        // The chunk length counts palette bytes only; for example, 48 bytes give 16 RGB entries.
        int len = readInt(pngData, paletteOffset);
        int paletteend = len / 3;

        for (int i = 0; i < search.length; i++) {
            // the colors to search
            byte rs = (byte) (search[i] >> 16 & 0xff);
            byte gs = (byte) (search[i] >> 8 & 0xff);
            byte bs = (byte) (search[i] & 0xff);
            //the colors to write
            byte rr = (byte) (replace[i] >> 16 & 0xff);
            byte gr = (byte) (replace[i] >> 8 & 0xff);
            byte br = (byte) (replace[i] & 0xff);

            // Palette data starts after the 4-byte length and the 4-byte chunk type.
            int poff = paletteOffset + 8;
            for (int p = 0; p < paletteend; p++) {
                int o = p * 3;
                // Every pair is matched against the palette as it stands after the earlier pairs,
                // so a replace colour can be matched again by a later search colour.
                if (pngData[poff + o] == rs && pngData[poff + 1 + o] == gs && pngData[poff + 2 + o] == bs) {
                    pngData[poff + o] = rr;
                    pngData[poff + 1 + o] = gr;
                    pngData[poff + 2 + o] = br;
                }
            }
        }
        // The CRC has to be rewritten after editing, because a PLTE chunk with a stale CRC fails
        // PNG validation.
        updateChunkCrc(pngData, paletteOffset);
    }
    /** internal method to set the crc value of a png chunk */

    private void updateChunkCrc(byte[] data, int offset) {
        int count = readInt(data, offset);
        // The CRC covers the chunk type and the data, but not the length field, hence the start at
        // offset+4 and the span of 4+count.
        int crc = computeCrc(data, offset + 4, 4 + count);
        // The CRC sits right after the data: 4 length bytes plus 4 type bytes plus count data
        // bytes.
        writeInt(data, offset + 8 + count, crc);
    }

    /** method to calculate a CRC value */
    private int computeCrc(byte[] data, int offset, int len) {
        int crc = -1;

        if (crcTable == null) {
            initCrcTable();
        }

        for (int i = offset; i < len + offset; i++) {
            // The byte is sign-extended before the XOR, but the & 0xFF keeps only the low 8 bits,
            // so the table index always stays in 0..255.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) that zlib and PNG use.
     */
    private static void initCrcTable() {
        crcTable = new int[256];
        int c;
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 8; --k >= 0;) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Writes big-endian, the byte order PNG uses; returns false without writing anything if the 4
     * bytes would not fit.
     */
    private boolean writeInt(byte[] target, int offset, int value) {
        if (offset + 4 > target.length) {
            return false;
        }
        int index = offset;
        target[index++] = (byte) (value >> 24 & 0xff);
        target[index++] = (byte) (value >> 16 & 0xff);
        target[index++] = (byte) (value >> 8 & 0xff);
        target[index++] = (byte) (value & 0xff);
        return true;
    }

    /**
     * Returns -1 when fewer than 4 bytes remain, which callers do not check.
     */
    private int readInt(byte[] source, int offset) {
        if (source.length - offset < 4) {
            return -1;
        }

        int value = (source[offset] & 0xff) << 24 // merke: 0xff ist eine bitmask bei vorzeichenlosen daten
                | (source[offset + 1] & 0xff) << 16 // wird das nicht gemacht und ist der wert negativ, dann wird kein 
                | (source[offset + 2] & 0xff) << 8 // sauberes ergebnis erziehlt.
                | source[offset + 3] & 0xff;
        return value;
    }
}
