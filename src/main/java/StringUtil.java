/*
 * Reads enemy spawn tables from UTF-16 little-endian text resources and plays them back as a timed
 * spawn sequence at one map point. init builds a trigger rectangle, loads the entry whose id
 * equals type from the stage file and parses it into table. After that the caller runs update each
 * tick: checkTrigger arms or retires the point, and advance steps the frame counter and calls
 * Game.spawnEnemyByIndex for the rows that match. The static helpers read 16-bit characters and
 * split bracket-tagged entries or comma/CR separated numbers for other loaders.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人出现点：进入触发范围后按帧表生成敌人，并负责读取ini资源数据
 */
public class StringUtil {

	/**
	 * 初始化 x，y位置，mode模式，type类型， xrange,yrange出现范围
	 * 
	 * x int位置横坐标
	 * y int位置纵坐标
	 * mode 0常数点 1范围点
	 * type 类型
	 * xrange 横向范围
	 * yrange 纵向范围
	 */
	public int originX, originY;
	public int mode;
	public int type;
	public int clipX, clipY, clipW, clipH;
	public boolean triggered;
	public boolean done;
	public int sequenceLength;
	public boolean once;
	public int frame;
	public int frameDelay;
	public int tick;
	private int parsePos;
	/**
	 * Rows of six ints: column 0 is the sequence frame, and columns 2, 3, 1, 4 go to
	 * Game.spawnEnemyByIndex in that order; it stays null when no entry was found, which keeps
	 * advance idle.
	 */
	private int[][] table;
	public static final char[] brackets = new char[] { '[', ']' };

	public void init(int x, int y, int mode, int type, int xrange, int yrange,
			int range2, int range3) {

		this.originX = x;
		this.originY = y;
		this.mode = mode;
		// Clip rectangle in 24-pixel tiles: xrange and yrange extend left and up, range2 and
		// range3 right and down. For example, x=240, xrange=2 and range2=3 give clipX=192 and
		// clipW=240+72-192=120.
		this.clipX = this.originX - xrange * 24;
		this.clipY = this.originY - yrange * 24;
		this.clipW = this.originX + range2 * 24 - this.clipX;
		this.clipH = this.originY + range3 * 24 - this.clipY;
		this.type = type;
		// The stage number picks the file and type picks the entry id; a missing entry yields
		// null, and parseTable then leaves table null.
		char[] content = loadEntry("/enemyway_out" + Game.levelId + ".ini",
				this.type);
		parseTable(content);

	}

	public void update() {
		checkTrigger();
		advance();
	}

	public void advance() {
		if (!this.triggered || this.done || this.table == null) {
			return;
		}

		/* 生成敌人 */

		if (this.tick >= this.frameDelay) {
			// Each sequence frame lasts frameDelay calls. With frameDelay 4, frame 0 spawns on the
			// first call and frame 1 on the fifth; a frameDelay of 0 moves to a new frame on every
			// call.
			this.tick = 0;
			this.frame++;
		}

		/* 是否要生成敌人 */
		if (this.tick == 0) { // 时机成熟
			// Spawning happens only on the call where tick is 0, so once per frame, and every row
			// whose column 0 matches fires.
			int i = 0;
			while (i < this.table.length) {
				/* 是否是指定帧 */
				if (this.table[i][0] == this.frame) {
					Game.spawnEnemyByIndex(this.table[i][2],
							this.table[i][3],
							this.table[i][1],
							this.table[i][4]);
				}
				i++;
			}
		}
		/* 序列结束，从头开始 */
		if (this.frame >= this.sequenceLength) {
			// The wrap test comes after spawning, so rows numbered sequenceLength still fire. tick
			// becomes -1 so that the increment below makes it 0 and the next call spawns frame 0
			// at once.
			this.frame = 0;
			this.tick = -1;
			// Set when the third header value is 0: the point ends after one pass instead of
			// repeating.
			if (this.once) {
				this.done = true;
			}
		}
		this.tick++;
	}

	public void checkTrigger() {

		// Retires the point once its origin (mode 0) or its clip top (other modes) has a screen y
		// above 252; this runs even after triggering.
		if ((this.mode == 0) ? (this.originY - Game.cameraY > 252)
				: (this.clipY - Game.cameraY > 252)) {
			/* 保证删除 */
			this.done = true;
		}
		if (this.done || this.triggered) {
			return;
		}
		if (this.mode == 0) {
			// Mode 0 tests Game.isOnScreen at the point's screen position, with extents of 24 by 104
			// while cameraY is below 500 and 24 by 24 after that.
			if (Game.cameraY < 500) {
				if (Game.isOnScreen(this.originX - Game.cameraX, this.originY
						- Game.cameraY, 24, 104)) {
					this.triggered = true;
				}
			} else {
				if (Game.isOnScreen(this.originX - Game.cameraX, this.originY
						- Game.cameraY, 24, 24)) {
					this.triggered = true;
				}
			}
		} else {
			if (Game.player != null) {
				// Other modes trigger when a 4 by 4 box at the player's position minus (2, 4)
				// overlaps the clip rectangle.
				if (Game.rectsOverlap(this.clipX, this.clipY, this.clipW,
						this.clipH, Game.player.posX - 2, Game.player.posY - 4, 4, 4)) {
					this.triggered = true;
				}
			}

		}
	}

	public void draw(Graphics g) {
		/* debug code */
		if (!Game.debugSpawnPoints) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0xff0000);
		g.drawString(triggered + "", this.originX - Game.cameraX, this.originY
				- Game.cameraY, 0);
		g.setColor(0xf0ff00);
		g.drawRect(this.originX - Game.cameraX, this.originY - Game.cameraY, 2,
				2);
		g.drawRect(this.clipX - Game.cameraX, this.clipY - Game.cameraY,
				this.clipW, this.clipH);
	}

	public static short readShort(DataInputStream ds) throws java.io.IOException {
		int c1, c2;
		c1 = ds.read();
		c2 = ds.read();

		// The OR of the two reads is -1 if either read hit the end of the stream, so a half
		// character also ends input.
		if ((c1 | c2) == -1) {
			throw new EOFException();
		}

		// Little-endian: the first byte is the low half, so bytes 0x41, 0x00 give 0x0041.
		return (short) (((c2 << 8) & 0xff00) | (c1 & 0x00ff));
	}

	private static char[] readUntil(DataInputStream is, char until) {
		short tempShort = 49;
		StringBuffer buffer = new StringBuffer();
		try {
			// Gathers the characters before the terminator and leaves the terminator out; a read
			// failure stops the loop quietly and returns what was gathered.
			while ((tempShort = (readShort(is))) != ((until))) {
				buffer.append((char) tempShort);
			}
			// Matters only when the terminator is CR (0x0d); one more 16-bit unit is then skipped.
			if (tempShort == 0x0d) {
				is.skip(2);
			}

		} catch (Exception e) {

		}
		return buffer.toString().toCharArray();
	}

	/**
	 * 读取需要的entry
	 */
	public static char[] loadEntry(String path, int id) {
		char[] result = null;
		try {
			DataInputStream is = new DataInputStream((new String()).getClass()
					.getResourceAsStream(path));
			is.skip(2);
			try {
				while (true) {
					is.skip(2);
					// Reads the tag that follows its opening unit; the tag's second char must be
					// 'E', and the chars from index 2 on form the id.
					char[] tag = readUntil(is, brackets[1]);
					char[] digits = new char[tag.length - 2];
					System.arraycopy(tag, 2, digits,
							0, digits.length);
					int currentID = Integer.parseInt(String.valueOf(digits));
					if (tag[1] == 'E' && currentID == id) {
						// On a match, the body runs up to the next '['; the closing tag is read
						// through ']' and 4 bytes are skipped.
						result = readUntil(is, brackets[0]);
						readUntil(is, brackets[1]);
						is.skip(4);
						is.close();
						return result;
					}
					// A non-matching entry is skipped by reading through its closing tag's ']' and
					// 4 more bytes, which leaves the stream at the next tag.
					readUntil(is, brackets[1]);
					is.skip(4);
				}
			} catch (Exception e) {
				// At end of file the tag reads as empty, new char[-2] throws and lands here, so an
				// id that never matched returns null.
				System.out.println("gamevoid。。。");
				is.close();
				return result;
			}
		} catch (IOException e) {
			throw new java.lang.IllegalArgumentException();
		}
	}

	public static char[][] loadEntries(String path) {
		char[][] result = null;
		StringBuffer strbuff = new StringBuffer();
		try {
			DataInputStream is = new DataInputStream((new String()).getClass()
					.getResourceAsStream(path));
			is.skip(2);
			try {
				// The first number is the entry count; each tag is read and dropped, so the bodies
				// come back in file order.
				int total = readNumber(strbuff, is);
				result = new char[total][];
				for (int i = 0; i < total; i++) {
					is.skip(2);
					readUntil(is, brackets[1]);
					result[i] = readUntil(is, brackets[0]);
					readUntil(is, brackets[1]);
					is.skip(2);
				}
			} catch (Exception e) {
				System.out.println("gamevoid。。。");
			}
			is.close();
			return result;
		} catch (IOException e) {
			throw new java.lang.IllegalArgumentException();
		}
	}

	public void parseTable(char[] data) {
		if (data == null) {
			return;
		}
		this.parsePos = 2;
		/* 排除掉数据头 */
		int size = (countChar(data, ',') - 2) / 5;
		this.sequenceLength = nextInt(data);
		this.frameDelay = nextInt(data);
		this.once = (nextInt(data) == 0);
		// The row count comes from the commas: the header has 2 and each six-value row has 5. A
		// header plus two rows has 12 commas, so (12-2)/5 = 2.
		this.table = new int[size][6];
		int i = 0;
		while (i < this.table.length) {
			int j = 0;
			while (j < this.table[0].length) {
				this.table[i][j] = nextInt(data);
				j++;
			}
			i++;
		}
	
		this.parsePos = 2;
	}

	public static int countChar(char[] data, char match) {
		int i = 0, count = 0;
		while (i < data.length) {
			if (data[i] == match) {
				count++;
			}
			i++;
		}
		return count;
	}

	public int nextInt(char[] data) {
		StringBuffer sb = new StringBuffer();
		try {
			// A value ends at ',' or CR. After CR the cursor moves two chars, after ',' one.
			// Running off the end is swallowed, and an empty value then makes parseInt throw
			// NumberFormatException.
			while ((data[this.parsePos] != 0x0d && data[this.parsePos] != ',')) {
				sb.append(data[this.parsePos]);
				this.parsePos++;
			}
			if (data[this.parsePos] == 0x0d)
				this.parsePos += 2;
			if (data[this.parsePos] == ',')
				this.parsePos++;
		} catch (Exception e) {
		}
		return Integer.parseInt(sb.toString());
	}

	public static short readNumber(StringBuffer strbuff, DataInputStream is) {
		short tempShort = 49;
		strbuff.delete(0, strbuff.length());
		try {
			// Works like nextInt but reads from the stream; parseShort throws
			// NumberFormatException on an empty field.
			while ((tempShort = (readShort(is))) != 0x0d && tempShort != ',') {
				strbuff.append((char) tempShort);
			}
			if (tempShort == 0x0d) {
				is.skip(2);
			}

		} catch (Exception e) {

		}
		return Short.parseShort(strbuff.toString());
	}

	public static short[][] loadShortTable(String path) {
		short[][] result = null;
		StringBuffer strbuff = new StringBuffer();
		DataInputStream is;
		try {
			is = new DataInputStream((new String()).getClass()
					.getResourceAsStream(path));
			is.skip(2);

			// The first two numbers give the size, then row*column values follow in row order, so
			// a 2,3 header reads six values.
			short row = readNumber(strbuff, is);
			short column = readNumber(strbuff, is);
			result = new short[row][column];
			for (int i = 0; i < row; i++) {
				for (int k = 0; k < column; k++) {
					result[i][k] = readNumber(strbuff, is);
				}
			}
			is.close();
		} catch (IOException e) {
			return result;
		}
		return result;
	}
}
