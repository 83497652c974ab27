/*
 * Loads one tagged section of 16-bit little-endian text from a resource, splits it into lines and
 * pages that fit a font and box, and paints either one page or a scrolling, clipped view. load
 * runs loadText and then layout; layout must follow a loadText, since it throws on null text and
 * uses the loaded length. Inside the text, a backslash followed by the first break mark ends a
 * line, and a backslash followed by the second ends a page. The static overflow and pageCount are
 * reset by every layout and shared by all instances.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {

	/**
	 * Indexed by section; loadText matches these against closing tags, and for section 5 it
	 * appends the tag string, so tag "7" would match "</D7>".
	 */
	public static final char[][] sectionTags = {
			{'H'},
			{'A'},
			{'S'},
			{'P'},
			{'E'},
			{'D'},
			{'I'},
			{'G'},
			{'C'},
			{'U'}};

	/**
	 * Characters that may follow a backslash: the first forces a line break and the second a page
	 * break; any other character after a backslash is kept as text along with the backslash.
	 */
	public static final char[] breakMarks = {'n', 'p'};

	public char[] text;

	private int textLength;

	public int lineCount;

	public int lastLineIndex;

	public int totalHeight;

	private int width;

	public int height;

	private int[] lineStarts;

	private int[] lineEnds;

	public int[] pageStarts;

	private int[] pageBreaks;

	private int lineSpacing;

	private int style;

	public int scrollOffset;

	private int wrapMode;

	public static boolean overflow;

	public static int pageCount;

	/**
	 * In character-wrap layout, a line that would start with one of these marks is folded into the
	 * previous line instead.
	 */
	private static boolean isBreakChar(int c) {
		return ",./?;':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001"
				.indexOf(c) >= 0;
	}

	public TextPager(int spacing) {
		this(spacing, 0);
	}

	public TextPager(int spacing, int mode) {
		// Rows are three pixels taller than the given spacing; for example, 12 gives 15.
		lineSpacing = spacing + 3;
		wrapMode = mode;
	}

	/**
	 * Content no taller than the box is always at the bottom; otherwise the bottom stop is
	 * totalHeight - height - 10, matching the 10 that layout adds. With totalHeight 310 and height
	 * 100, that stop is offset 200.
	 */
	public boolean isAtBottom() {
		if (totalHeight <= height)
			return true;
		return scrollOffset >= totalHeight - height - 10;
	}

	public void scrollToEnd() {
		if (totalHeight <= height) {
			scrollOffset = 0;
			return;
		}
		scrollOffset = totalHeight - height - 10;
	}

	/**
	 * Scrolling past the end snaps back to the bottom stop, so after this call the offset never
	 * exceeds it.
	 */
	public void scrollBy(int amount) {
		scrollOffset += amount;
		if (isAtBottom())
			scrollToEnd();
	}

	public void scrollUp(int amount) {
		scrollOffset -= amount;
		if (scrollOffset <= 0)
			scrollOffset = 0;
	}

	public void paint(Graphics g, int page, int x, int y, boolean wrap,
					  int flags, int color) {
		int lineX = x;
		int lineY = y;
		char[] chars = text;
		// Pages are numbered from 1, and pageStarts and lineStarts hold 1-based line numbers,
		// hence the -1s. A page ends one line before the next page starts, or at the last line on
		// the final page, since lineCount holds the page count.
		int first = pageStarts[page - 1];
		int last = page < lineCount ? pageStarts[page] - 1
				: lastLineIndex;
		Font font = g.getFont();
		switch (style) {
			case 3 :
				// Style 3 centres each line; the do-while draws at least the first line even when
				// first already exceeds last.
				do {
					int start = lineStarts[first - 1];
					int len = lineEnds[first - 1] - start;
					if (len != 0) {
						g.drawChars(chars, start, len,
								x + (width - font.charsWidth(chars, start, len)) / 2,
								lineY, Graphics.TOP | Graphics.LEFT);
					}
					lineY += lineSpacing;
				} while (first++ < last);
				break;
			case 4 :
			case 5 :
				// Styles 4 and 5 ignore page and walk every line from the first page, shifted up
				// by scrollOffset and clipped to the box, skipping lines that lie wholly above or
				// below it.
				int first2 = pageStarts[0];
				int lastLine = lastLineIndex;
				int bottom = y + height;
				int rowY = y - scrollOffset;
				g.setClip(x, y, width, height);
				do {
					int start = lineStarts[first2 - 1];
					int len = lineEnds[first2 - 1] - start;
					if (len != 0) {
						if (rowY > y - lineSpacing && rowY < bottom) {
							if (style == 5) {
								if (wrap == false) {
									g.drawChars(chars, start, len, lineX, rowY, Graphics.TOP | Graphics.LEFT);
								} else {
									// Per-character drawing places each char at the width of the
									// line up to it (len - (start + len - k) equals k - start). It
									// switches to color at '[' and back to flags after ']', and
									// draws both brackets.
									for (int k = start; k < start + len; k++) {
										if (chars[k] == '[')
											g.setColor(color);
										g.drawChar(chars[k], lineX
														+ font.charsWidth(
												chars,
												start,
												len
														- (start + len - k)),
												rowY, 0);
										if (chars[k] == ']')
											g.setColor(flags);
									}
								}
							} else {
								lineX = x
										+ (width - font.charsWidth(chars, start, len)) / 2;
								g.drawChars(chars, start, len, lineX, rowY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					rowY += lineSpacing;
				} while (first2++ < lastLine);
				break;
			default :
				do {
					int start = lineStarts[first - 1];
					int len = lineEnds[first - 1] - start;
					if (len != 0) {
						g.drawChars(chars, start, len, lineX, lineY, Graphics.TOP | Graphics.LEFT);
					}
					lineY += lineSpacing;
				} while (first++ < last);
				break;
		}
	}

	public void layout(Font font, int format, int columnWidth, int boxHeight) {
		if (text == null) {
			throw new NullPointerException();
		}
		width = columnWidth;
		height = boxHeight;
		char[] chars = text;
		style = format;
		overflow = false;
		pageCount = 0;
		// Fixed scratch capacities are 500 lines, 100 pages and 500 page breaks; exceeding them
		// raises ArrayIndexOutOfBoundsException before the trimmed copies at the end.
		int[] tmpLineStarts = new int[500];
		int[] tmpLineEnds = new int[500];
		int[] tmpPageStarts = new int[100];
		int[] tmpPageBreaks = new int[500];
		int lines = 0;
		int pages = 0;
		int pos = 0;
		int breaks = 0;
		int prevWidth = 0;
		// remaining tracks the height used on the current page. Starting it at boxHeight makes the
		// first line open page 1; after that it restarts at lineSpacing - 3 and gains lineSpacing
		// per line. With spacing 15 and a box of 60 it goes 12, 27, 42, 57, 72, so four lines fit
		// and the fifth opens a new page.
		int remaining = boxHeight;
		int len = textLength;
		int escaped = 0;
		int pendingBreak = 1;
		switch (format) {
			default :
				// Mode 0 wraps by characters: a line takes characters while their summed width
				// stays below columnWidth.
				if (wrapMode == 0) {
					while (pos < len) {
						tmpLineStarts[lines++] = pos;
						int first = 1;
						int charWidth = font.charWidth(chars[pos]);
						if (!TextPager.isBreakChar(chars[pos])) {
							if (remaining >= boxHeight) {
								tmpPageStarts[pages++] = lines;
								// A page opened only for a final two-character escape is taken
								// back.
								if (pos == len - 2 && chars[pos] == '\\')
									pages--;
								remaining = lineSpacing - 3;
							}
							while (charWidth < columnWidth && pos < len) {
								if (chars[pos++] == '\\') {
									char c = chars[pos];
									if (c == breakMarks[0]) {
										pos++;
										escaped = 1;
										break;
									}
									// A page-break mark records the page. At the start of a line,
									// other than the very start of the text, the mark is skipped
									// and the line continues; otherwise it ends the line and sets
									// remaining to boxHeight, so the next line opens a new page.
									if (c == breakMarks[1]) {
										tmpPageBreaks[breaks++] = pages;
										if (first == 0 || pos == 1)
											;
										else
											tmpLineStarts[lines - 1] += 2;
										if (first != 0 && pos != 1) {
											pos++;
											first = 0;
											continue;
										}
										pos++;
										escaped = 1;
										remaining = boxHeight;
										tmpPageBreaks[breaks - 1] = pages + 1;
										break;
									}
								}
								first = 0;
								charWidth += font
										.charWidth(chars[pos < len ? pos
												: len - 1]);
							}
							// After an escape, the line ends before the two escape characters.
							tmpLineEnds[lines - 1] = escaped != 0 ? pos - 2
									: pos;
							remaining += lineSpacing;
						} else {
							pos++;
							if (lines > 1) {
								lines--;
								tmpLineEnds[lines - 1] = pos;
							}
						}
						escaped = 0;
					}
					break;
				}
				// Other wrap modes break at spaces: lineWidth measures the current word and
				// prevWidth the line so far. When a space or the text end finds their sum over
				// columnWidth, pos steps back and the line ends at the last kept space, held in
				// lineEndPos. pendingBreak starts at 1 and is set again by each page mark, so each
				// page it opens is recorded in pageBreaks.
				int lineStart = 0;
				int lineEndPos = 0;
				int lineWidth = 0;
				while (pos < len) {
					tmpLineStarts[lines++] = lineStart;
					if (remaining >= boxHeight) {
						tmpPageStarts[pages++] = lines;
						remaining = lineSpacing - 3;
						if (pendingBreak != 0) {
							tmpPageBreaks[breaks++] = pages;
							pendingBreak = 0;
						}
					}
					while (pos < len) {
						char c = chars[pos++];
						if (c == '\\') {
							char c1 = chars[pos];
							if (c1 == breakMarks[0]) {
								pos++;
								escaped = 1;
								lineStart = pos;
								lineEndPos = pos - 2;
								prevWidth = lineWidth;
								lineWidth = 0;
								break;
							}
							if (c1 == breakMarks[1]) {
								pos++;
								remaining = boxHeight;
								escaped = 1;
								pendingBreak = 1;
								lineStart = pos;
								lineEndPos = pos - 2;
								prevWidth = lineWidth;
								lineWidth = 0;
								break;
							}
						} else if (c == ' ' || pos >= len) {
							if (prevWidth + lineWidth > columnWidth) {
								prevWidth = lineWidth;
								lineWidth = 0;
								pos--;
								break;
							}
							prevWidth += lineWidth;
							lineWidth = 0;
							lineStart = pos;
							lineEndPos = pos - 1;
						}
						if (escaped == 0)
							lineWidth += font.charWidth(chars[pos < len
									? pos
									: len - 1]);
					}
					// Reaching the text end without an escape ends the last line at the full
					// length.
					if (pos >= len && escaped == 0)
						lineEndPos = len;
					escaped = 0;
					tmpLineEnds[lines - 1] = lineEndPos;
					remaining += lineSpacing;
				}
				break;
		}
		lineStarts = new int[lines];
		System.arraycopy(tmpLineStarts, 0, lineStarts, 0, lines);
		lineEnds = new int[lines];
		System.arraycopy(tmpLineEnds, 0, lineEnds, 0, lines);
		pageStarts = new int[pages];
		for (int k = 0; k < pageStarts.length; k++) {
			System.arraycopy(tmpPageStarts, 0, pageStarts, 0, pages);
		}
		pageBreaks = new int[breaks];
		System.arraycopy(tmpPageBreaks, 0, pageBreaks, 0, breaks);
		// lastLineIndex receives the line count and lineCount the page count; totalHeight adds 10
		// to the rows, so 20 lines at 15 give 310.
		lastLineIndex = lines;
		lineCount = pages;
		totalHeight = lineSpacing * lines + 10;
	}

	public void load(String file, int section, String tag, Font font,
					 int format, int columnWidth, int boxHeight) {
		loadText(file, section, tag);
		layout(font, format, columnWidth, boxHeight);
	}

	public void loadText(String file, int section, String tag) {
		try {
			DataInputStream stream = new DataInputStream("a".getClass()
					.getResourceAsStream(file));
			int length = sectionTags[section].length;

			char[] cs;
			if (section == 5) {
				int i1 = length;
				length += tag.length();
				cs = new char[length];
				System
						.arraycopy(sectionTags[section], 0, cs, 0, i1);
				char[] cs1 = tag.toCharArray();
				System.arraycopy(cs1, 0, cs, i1, cs1.length);
			} else {
				cs = new char[length];
				System.arraycopy(sectionTags[section], 0, cs, 0, length);
			}
			char[] tagBuf = new char[10];
			char[] buf = new char[2048];
			int tagLen = 0;
			int outLen = 0;
			int inSection = 0;
			int done = 0;
			int hasText = 0;
			// The first 16-bit character is read and discarded before scanning begins.
			TextPager.readChar(stream);
			try {
				while (true) {
					char a1 = TextPager.readChar(stream);
					if (a1 == '\n' || a1 == '\r') {
						continue;
					}
					// Only closing-form tags count: the first one whose name matches cs opens the
					// section and the next one ends it. A '<' not followed by '/' is dropped, and
					// the character after it is handled as text.
					if (a1 == '<') {
						a1 = TextPager.readChar(stream);
						if (a1 == '/') {
							do
								tagBuf[tagLen++] = TextPager.readChar(stream);
							while (tagBuf[tagLen - 1] != '>');
							// The tag length, minus the '>', must equal the wanted length and
							// every char must match; otherwise tagLen drops to 0 and the tag is
							// ignored.
							if (--tagLen == length) {
								for (int k = 0; k < tagLen; k++) {
									if (tagBuf[k] != cs[k]) {
										tagLen = 0;
										break;
									}
								}
								if (tagLen == 0)
									;
								else if (inSection != 0) {
									done = 1;
								} else
									inSection = 1;
							}
							tagLen = 0;
						}
					} else if (inSection != 0)
						hasText = 1;
					// Text is kept only after the section opens and a non-tag character has been
					// seen, so the '/' from the opening tag is not stored; the ending tag stops
					// the scan before its '/' is stored.
					if (inSection == 0 || hasText == 0)
						continue;
					if (done != 0)
						break;
					// At most 2048 characters are kept; anything beyond that is read and dropped.
					if (outLen < buf.length)
						buf[outLen++] = a1;
				}
			} catch (EOFException e) {
			}
			// End of file ends the scan quietly and keeps whatever was collected, even if the
			// section never closed; any other IOException becomes IllegalArgumentException.
			stream.close();
			text = null;
			textLength = outLen;
			text = new char[textLength];
			System.arraycopy(buf, 0, text, 0, textLength);
			System.gc();
			return;
		} catch (IOException e) {
			throw new IllegalArgumentException();
		}
	}

	// Reads one little-endian 16-bit character.
	public static final char readChar(DataInputStream stream)
			throws IOException {
		int read = stream.read();
		int read1 = stream.read();
		if ((read | read1) < 0)
			throw new EOFException();
		// Bytes 0x41 then 0x00 give 'A'; if either read returns -1, EOFException is thrown.
		return (char) ((read1 << 8) + read);
	}
}
