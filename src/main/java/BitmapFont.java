/*
 * Loads sprite banks from a packed resource and draws their frames, and bitmap-font text, onto a
 * shared MIDP Graphics. loadBanks fills the static banks array. Each bank holds a palette, boxes
 * (image regions or solid rectangles), frames built from boxes or nested frames, and animations
 * that list frame indices. drawSprite walks a frame's parts, cuts each part to the static clip
 * rectangle and draws it through canvas. For text, setLayout is called first, then drawText, which
 * measures each line with measureText for alignment and then draws each byte's glyph frame from
 * the bank picked by fontIndex; all of this state is static and shared, so canvas must be set
 * before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	public static BitmapFont[] banks;
	
	public int paletteOffset;
	
	/**
	 * Five bytes per box: image index, source x, source y, width, height; image index 255 means an
	 * outline rectangle and 254 a filled one.
	 */
	public byte[] boxData;
	public int[] palette;
	/**
	 * Each frame is a run of four-byte parts: box or nested frame index, signed x offset, signed y
	 * offset, flag bits.
	 */
	public byte[][] frames;
	/**
	 * Two bytes per animation step; drawAnimationFrame reads only the first byte of each pair, as
	 * a frame index.
	 */
	public byte[][] animations;
	public static int clipLeft;
	public static int clipTop;
	public static int clipRight;
	public static int clipBottom;
	public static int spaceWidth;
	public static int lineHeight;
	public static int letterSpacing;
	public static int fontIndex;
	public static int alignment;
	public static int colorCode;
	public static int limitMode;
	public static int limitIndex;
	public static final byte[] layoutTable;
	public static Graphics canvas;
	private static final byte[] charMap;
 public static boolean markupEnabled;
	
	public static boolean inMarkup;
	public static boolean largeMode;

	public BitmapFont() {
	}

	/**
	 * Reads 49 banks in sequence, each as: a skipped short and byte, a palette count with RGB
	 * triplets, a box count (times 5 bytes), a frame count with per-frame part counts (times 4),
	 * and an animation count with per-animation step counts (times 2). All counts are unsigned
	 * bytes. banks must already hold at least 49 slots. Any exception is swallowed, so banks after
	 * a failed read stay unfilled.
	 */
	public static void loadBanks() {
		try {
			String spritePath = "/3";
			DataInputStream stream = new DataInputStream(spritePath.getClass().getResourceAsStream(spritePath));

			for (int i = 0; i < 49; i++) {
				stream.readShort();
				banks[i] = new BitmapFont();
				stream.readByte();

				int palLength = stream.readByte() & 0xff;
				banks[i].palette = new int[palLength];
				for (int j = 0; j < palLength; j++) {
					banks[i].palette[j] = (stream.readByte() & 0xff) << 16 | (stream.readByte() & 0xff) << 8
							| stream.readByte() & 0xff;
				}

				int boxDataLen = stream.readByte() & 0xff;
				banks[i].boxData = new byte[boxDataLen * 5];
				stream.read(banks[i].boxData);

				int frameSize = stream.readByte() & 0xff;
				banks[i].frames = new byte[frameSize][];
				for (int j = 0; j < frameSize; j++) {
					int frameLen = stream.readByte() & 0xff;
					banks[i].frames[j] = new byte[frameLen * 4];
					stream.read(banks[i].frames[j]);
				}

				int animationCount = stream.readByte() & 0xff;
				banks[i].animations = new byte[animationCount][];
				for (int j = 0; j < animationCount; j++) {
					int animationLength = stream.readByte() & 0xff;
					banks[i].animations[j] = new byte[animationLength * 2];
					stream.read(banks[i].animations[j]);
				}
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	public static void setClip(int x, int y, int w, int h) {
		clipLeft = x;
		clipTop = y;
		clipRight = x + w;
		clipBottom = y + h;
	}

	private static final void applyClip(int x, int y, int w, int h) {
		canvas.setClip(x, y, w, h);
	}

	public final int drawAnimationFrame(int animation, int frame, int x, int y) {
		return drawSprite(animations[animation][frame * 2] & 0xff, x, y);
	}

	public final int drawFrame(int index, int x, int y) {
		// Resets the clip to the full 240 by 320 area, so an earlier setClip does not limit frames
		// drawn this way, including every glyph from drawText.
		setClip(0, 0, 240, 320);
		return drawSprite(index, x, y);
	}

	/**
	 * Returns 0 for a negative index and 1 otherwise. A part with flag 0x4 recurses into another
	 * frame at the shifted position. Flags 0x1 and 0x2 make the offset the right or bottom edge
	 * instead of the left or top.
	 */
	public final int drawSprite(int index, int x, int y) {
		if (index < 0)
			return 0;

		byte[] frame = frames[index];

		for (int i = 0; i < frame.length; i += 4) {
			int boxIndex = frame[i + 0] & 0xff;
			int mirror = frame[i + 3] & 0xff;
			byte offsetX = frame[i + 1];
			byte offsetY = frame[i + 2];

			if ((mirror & 0x4) != 0) /* nested frame */{
				drawSprite(boxIndex, x + offsetX, y + offsetY);
				continue;
			} else {
				int boxOff = boxIndex * 5;
				int imageIndex = boxData[boxOff + 0] & 0xff;
				int imageX = boxData[boxOff + 1] & 0xff;
				int imageY = boxData[boxOff + 2] & 0xff;
				int width = boxData[boxOff + 3] & 0xff;
				int height = boxData[boxOff + 4] & 0xff;
				int drawX = x + offsetX;
				int drawY = y + offsetY;

				if (imageIndex < 255) {
					if ((mirror & 0x1) != 0)
						drawX -= width;

					if ((mirror & 0x2) != 0)
						drawY -= height;
				}

				// The visible part is the box cut to the clip rectangle; its bottom edge is the
				// smaller of the clip bottom and the box bottom.
				int visibleBottom = Math.min(clipBottom, drawY + height);
				int visibleLeft = Math.max(clipLeft, drawX);
				int visibleTop = Math.max(clipTop, drawY);
				int visibleRight = Math.min(clipRight, drawX + width);
				if (visibleRight > visibleLeft && visibleBottom > visibleTop) {
					if ((mirror & 0x8) == 0)
						applyClip(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop);
					else
						applyClip(visibleLeft, visibleTop, visibleBottom - visibleTop, visibleRight - visibleLeft);

					// drawImage draws the whole image shifted so that source point (imageX,
					// imageY) lands on (drawX, drawY), and the clip set above keeps only the box.
					// Anchor 20 is Graphics.TOP | LEFT. Flag values 1, 2 and 3 map to the Sprite
					// transforms mirror, mirror-rot180 and rot180.
					if (imageIndex < 254) {
						Image image;
						// paletteOffset shifts the image index, so text colour codes pick among
						// neighbouring images. A missing image skips this part, including the
						// dirty-range update.
						if ((image = MeteosCanvas.images[imageIndex + paletteOffset]) == null)
							continue;

						int drawMode = 0;
						if (mirror == 1)
							drawMode = 2;
						else if (mirror == 2)
							drawMode = 1;
						else if (mirror == 3)
							drawMode = 3;

						if (drawMode == 0)
							canvas.drawImage(image, drawX - imageX, drawY - imageY, 20);
						else
							canvas.drawRegion(image, imageX, imageY, width, height, drawMode, drawX, drawY, 20);
					} else {
						applyClip(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop);

						// For solid boxes, imageX holds the palette index. The offset is applied
						// only while it stays inside the palette; for example, index 0 with offset
						// 3 in a 2-entry palette falls back to palette[0].
						if (imageX + paletteOffset < palette.length)
							canvas.setColor(palette[imageX + paletteOffset]);
						else
							canvas.setColor(palette[imageX]);

						if (255 == imageIndex)
							canvas.drawRect(drawX, drawY, width - 1, height - 1);
						else if (254 == imageIndex)
							canvas.fillRect(drawX, drawY, width, height);
					}

					if (visibleBottom > 78)
						MeteosCanvas.extendDirtyRange(visibleLeft, visibleRight);
				}
			}
		}

		return 1;
	}

	public static void setLayout(int style) {
		// Bits 12-15 pick a four-byte row of layoutTable: (style & 0xf000) >> 10 equals the top
		// nibble times 4, so 0x1000 gives offset 4 and 0x2000 gives offset 8.
		int offs = (style & 0xf000) >> 10;

		// With style 0x1203: offs 4 gives fontIndex 1, spaceWidth 4, letterSpacing -1 and
		// lineHeight 18; alignment becomes 1 and colorCode 3.
		fontIndex = layoutTable[offs];
		spaceWidth = layoutTable[offs + 1];
		letterSpacing = layoutTable[offs + 2];
		lineHeight = layoutTable[offs + 3];
		alignment = ((style & 0xf00) >> 8) - 1;
		colorCode = style & 0xff;
	}

	/**
	 * Passing -1 returns to colour code 0. Any other value is written into palette entry 1 of bank
	 * 2 and selects colour code 1, which, through paletteOffset, makes that bank's index-0 solid
	 * boxes use the new colour.
	 */
	public static void setHighlight(int newHighlight) {
		if (banks == null || banks[2] == null) return;

		if (newHighlight == -1) {
			colorCode = 0;
			return;
		} else {
			colorCode = 1;
			banks[2].palette[1] = newHighlight;
			return;

		}

	}

	private static void setFontStyle(int nStyleCode) {
		// Unlike setLayout, this takes an already shifted row offset: 4096 selects row 4 and 0
		// selects row 0, and lineHeight is left unchanged.
		int offs = nStyleCode >> 10;

		fontIndex = layoutTable[offs];
		spaceWidth = layoutTable[offs + 1];
		letterSpacing = layoutTable[offs + 2];
	}

	private int frameWidth(int frameIndex) {
		// Both bounds start at 0, so the frame origin always counts. A single box at x 2 with
		// width 5 gives max 7 and min 0, a width of 7.
		int minX = 0;
		int maxX = 0;

		byte[] frame = frames[frameIndex];
		for (int i = 0; i < frame.length; i += 4) {
			int width = 0;
			int index = frame[i + 0] & 0xff;
			int mirror = frame[i + 3] & 0xff;
			int xPos = frame[i + 1];

			if ((mirror & 0x4) != 0) /* nested frame */
				width = frameWidth(index);
			else
				width = boxData[5 * index + 3];

			if ((mirror & 0x1) != 0)
				xPos -= width;

			if (minX > xPos)
				minX = xPos;

			if (xPos + width > maxX)
				maxX = xPos + width;
		}

		return maxX - minX;
	}

	// returns the pixel width of the text from offset up to end or the next line break
	public static int measureText(byte[] string, int offset, int end) {
		// Reads string[offset] before checking it against end, so offset must be a valid index.
		// The trailing letterSpacing is removed at the end: glyphs 5 and 6 wide with spacing 1
		// give 5+1+6+1-1 = 12. In large mode, markup here changes fontIndex, spacing and
		// lineHeight, and those changes remain after it returns.
		int useage = 0;
		int c = string[offset] & 0xff;
		int glyph;

		if (largeMode)
			lineHeight = 18;

		while (c != 0x5e) {
			if (markupEnabled && c == 0x7e) {
				offset++;

				// An opening tilde also skips the colour character that follows it.
				if (inMarkup) {
					if (largeMode && (string[offset] == 'L' || string[offset] == 'l')) {
						setFontStyle(4096);
						lineHeight = 20;
					}

					offset++;
				} else if (largeMode)
					setFontStyle(0);

				inMarkup = !inMarkup;

				if (offset < end) {
					c = string[offset] & 0xff;

					continue;
				}
			} else {
				if ((glyph = charToGlyph(c)) < 0)
					useage += spaceWidth;
				else
					useage += banks[fontIndex].frameWidth(glyph);

				useage += letterSpacing;

				if (++offset != end) {
					c = string[offset] & 0xff;

					continue;
				}
			}

			break;
		}

		return useage - letterSpacing;
	}

	/**
	 * Letters are folded to upper case, and printable ASCII maps to code minus 0x21, so 'a' and
	 * 'A' both give 32. Space returns -1, which callers treat as a gap of spaceWidth. Latin-1 0xbf
	 * to 0xff goes through charMap plus 30, so a zero entry yields glyph 30, the same glyph as the
	 * fallback.
	 */
	private static int charToGlyph(int uniCode) {
		int glyph;
		int specialGlyph = 0x75;

		if (fontIndex == 2)
			specialGlyph = 0x97;

		if (uniCode >= 0x61 && uniCode <= 0x7a) /* lower -> to upper case */
			uniCode -= 32;

		if (uniCode == 0xa9) /* copyright */
			glyph = 0x5d;
		else if (uniCode >= 0x21 && uniCode <= 0x7e) /* ascii */
			glyph = uniCode - 0x21;
		else if (uniCode == 0x20) /* space */
			glyph = -1;
		else if (uniCode >= 0xbf && uniCode <= 0xff) /* latin 1 */
			glyph = charMap[uniCode - 0xbf] + 30;
		else if (uniCode == 0xa1) /* inverted exclamation mark - depends on selected font */
			glyph = specialGlyph;
		else
			glyph = 30; /* questionmark */

		return glyph;
	}

	public static int drawText(byte[] string, int offset, int x, int y) {
		if (string == null)
			return 0;

		int stringEnd;
		int currIndex;

		// With an offset, the range comes from the stringOffsets pair at offset and offset + 1.
		if (offset != -1) /* do we have an offset index; otherwise take raw string and len */
		{
			stringEnd = MeteosCanvas.stringOffsets[offset + 1];
			currIndex = MeteosCanvas.stringOffsets[offset];
		} else if (string == MeteosCanvas.digitChars) /* shared buffer: starts at digitCount, ends at 16 */
		{
			currIndex = MeteosCanvas.digitCount;
			stringEnd = 16;
		} else {
			currIndex = 0;
			stringEnd = string.length;
		}

		
		boolean markupToggle = true;

  			
		int tx = x;
		int ty = y;

		while (currIndex < stringEnd) {
			tx = x;

			int lineUsage = measureText(string, currIndex, stringEnd);

			if (alignment > 0) {
				if (alignment == 1)
					tx -= lineUsage >> 1;
				else
					tx -= lineUsage;
			}

			for (int c, glyph; currIndex < stringEnd;) {
				if ((c = string[currIndex] & 0xff) == 0x5e /* ^ */)
				{					
					ty += lineHeight;
					currIndex++;
					break;
				} else if ( markupEnabled && c == 0x7e) {
					currIndex++;

					// markupToggle is this call's own copy of the markup toggle, kept apart from
					// inMarkup, which measureText flips.
					if (markupToggle) {
						if (largeMode && (string[currIndex] == 'L' || string[currIndex] == 'l')) {
							colorCode = 0;
							setFontStyle(4096);
						} else
							colorCode = string[currIndex] - 0x31;

						currIndex++;
					} else {
						colorCode = 0;

						if (largeMode)
							setFontStyle(0);
					}

					markupToggle = !markupToggle;

					continue;
				}

				if ((glyph = charToGlyph(c)) < 0) {
					tx += spaceWidth + letterSpacing;
					currIndex++;
					continue;
				}

				// The colour code becomes the bank's paletteOffset for each glyph.
				banks[fontIndex].paletteOffset = colorCode;

				int glyphY = ty - 1;
				if (largeMode && fontIndex == 0 && lineHeight == 20)
					glyphY += 3;

				banks[fontIndex].drawFrame(glyph, tx, glyphY);
				tx += banks[fontIndex].frameWidth(glyph) + letterSpacing;
				currIndex++;

				// In limitMode 1, drawing stops once limitIndex is reached. A white block is drawn
				// after the last glyph when tickCount is even, and the call returns 0 instead of
				// the end position.
				if (currIndex >= limitIndex && limitMode == 1) {
					if ((MeteosCanvas.tickCount & 0x1) == 0)
						MeteosCanvas.fillScreenRect(tx + 1, ty + 3, spaceWidth - 1, lineHeight + 0, 0xffffff);

					return 0;
				}
			}
		}

		// Packs the end position as y in the high 16 bits and x in the low 16 bits.
		return ty << 16 | tx;
	}

	/**
	 * Starts with inMarkup true, so the first tilde that measureText meets is an opener, matching
	 * drawText's own toggle, which also starts true.
	 */
	public static int drawMarkupText(byte[] string, int idx, int x, int y) {
		markupEnabled = true;
		inMarkup = true;

		int r = drawText(string, idx, x, y);
		markupEnabled = false;
		inMarkup = false;
		return r;
	}

	public static int drawLargeText(byte[] string, int idx, int x, int y) {
		largeMode = true;

		int r = drawMarkupText(string, idx, x, y);
		largeMode = false;
		return r;
	}

	/**
	 * Uses the current lineHeight. Two carets with lineHeight 10 give (2 + 1) * 10 = 30.
	 */
	public static int measureHeight(int offset) {
		int lines = 0;
		short end = MeteosCanvas.stringOffsets[offset + 1];

		for (int i = MeteosCanvas.stringOffsets[offset]; i < end; i++) {
			if (MeteosCanvas.stringData[i] == 0x5e /* ^ */)
				lines++;
		}

		return (lines + 1) * lineHeight;
	}

		static {
		int colorCode[] = { 0x000000, 0xff0000, 0x429e39, 0xff2884, 0xffffff, 0x42ff00, 0xffef7b };
		clipLeft = 0;
		clipTop = 0;
		clipRight = 240;
		clipBottom = 320;
		spaceWidth = 2;
		lineHeight = 10;
		letterSpacing = 1;
		// Three four-byte rows of font index, space width, letter spacing and line height, read by
		// setLayout and setFontStyle.
		layoutTable = new byte[] { 0, 4, -1, 7, 1, 4, -1, 18, 2, 4, 1, 18 };
		// One entry per code from 0xbf to 0xff, in order.
		charMap = new byte[] { 88, 95, 94, 101, 114, 105, 0, 0, 112, 90, 89, 102, 106, 92, 91, 103, 107, 0, 74, 98, 93, 99, 113, 100, 0, 0, 97, 96, 104, 108, 0, 80, 80, 86, 82, 75, 117, 70, 0, 0, 115, 83, 66, 73, 69, 78, 84, 72, 68, 0, 74, 77, 79, 76, 116, 109, 0, 0, 81, 85, 71, 67, 0, 80, 0 };
	}

}
