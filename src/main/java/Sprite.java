import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's sprites and bitmap fonts. The pictures are missing, so a frame draws as a blank
// placeholder box of its size in its palette's colour, and a font draws each character with the
// phone's own font in the palette's colour, at the font sprite's metrics.
//
// Data (little-endian):
//   u8 paletteCount, paletteCount x { u8 filled, u8 red, u8 green, u8 blue }
//   u16 frameCount, frameCount x { u8 width, u8 height, s8 left, s8 top }   (top-left relative to the draw point)
//   u16 animCount, animCount x { u8 length, length x u8 frame }
// A font's frames are its glyphs; the font map (setFontMap) gives the glyph of each Latin-1 character,
// 0xFF for none.
public class Sprite {
    private static Graphics graphics;
    private static byte[] fontMap;
    private static Font phoneFont;
    public static int lastTextWidth;

    public int imageCount;
    public int lineSpacing;
    // Null until mapColors has built a palette.
    public int[] images;
    private byte[] data;
    private int[] colours;
    private boolean[] filled;
    private byte[] frames;
    private byte[][] animations;
    private int palette;
    // The tallest frame: a font's line height.
    private int lineHeight;
    private short[] lastLines;

    public static void drawAll(Graphics g) {
        graphics = g;
    }

    public static void setFontMap(byte[] map) {
        fontMap = map;
    }

    public void load(byte[] bytes, int offset) {
        data = bytes;
        int pos = offset;
        // imageCount is the palette count.
        imageCount = bytes[pos++] & 0xFF;
        colours = new int[imageCount];
        filled = new boolean[imageCount];
        for (int i = 0; i < imageCount; ++i, pos += 4) {
            filled[i] = bytes[pos] != 0;
            // Each byte is masked because Java bytes are signed: 0xFF would otherwise be -1 and
            // set every higher bit.
            colours[i] = (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
        }
        int count = readShort(pos);
        pos += 2;
        frames = new byte[count * 4];
        System.arraycopy(bytes, pos, frames, 0, frames.length);
        pos += frames.length;
        // Starts at 1, so a sprite with no frames still gives a positive line pitch.
        lineHeight = 1;
        // Starts at index 1 to read the height byte of each 4-byte frame.
        for (int i = 1; i < frames.length; i += 4) {
            lineHeight = Math.max(lineHeight, frames[i] & 0xFF);
        }
        animations = new byte[readShort(pos)][];
        pos += 2;
        for (int i = 0; i < animations.length; ++i) {
            animations[i] = new byte[bytes[pos++] & 0xFF];
            System.arraycopy(bytes, pos, animations[i], 0, animations[i].length);
            pos += animations[i].length;
        }
    }

    private int readShort(int pos) {
        return data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
    }

    // Builds one palette; with no pixels to build, the frame range leaves nothing to do.
    public void mapColors(int pal, int first, int last, int palCopy) {
        if (images == null) {
            images = new int[imageCount];
        }
    }

    // Frees the raw data; the tables read from it stay.
    public void buildImages() {
        data = null;
    }

    public void setPalette(int pal) {
        palette = pal;
    }

    private int colour() {
        // A palette out of range draws in white.
        return palette >= 0 && palette < imageCount ? colours[palette] : 0xFFFFFF;
    }

    private boolean hasFrame(int frame) {
        return frame >= 0 && frame * 4 < frames.length;
    }

    public short getFrameWidth(int frame) {
        return hasFrame(frame) ? (short) (frames[frame * 4] & 0xFF) : 0;
    }

    public short getFrameHeight(int frame) {
        return hasFrame(frame) ? (short) (frames[frame * 4 + 1] & 0xFF) : 0;
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        if (!hasFrame(frame) || graphics == null) {
            return;
        }
        int w = getFrameWidth(frame);
        int h = getFrameHeight(frame);
        // left and top stay signed: no mask.
        int left = frames[frame * 4 + 2];
        graphics.setColor(colour());
        // Flag bit 0 mirrors the box about x. Example: left -3 and w 10 put the box at x-3
        // unmirrored and at x-7 mirrored.
        x += (flags & 1) != 0 ? -left - w : left;
        y += frames[frame * 4 + 3];
        if (palette >= 0 && palette < imageCount && filled[palette]) {
            graphics.fillRect(x, y, w, h);
        } else if (w > 0 && h > 0) {
            // drawRect covers width+1 by height+1 pixels, hence the minus one.
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    public int getAnimationLength(int anim) {
        // Never 0, so callers can take a step modulo it.
        return anim >= 0 && anim < animations.length && animations[anim].length > 0 ? animations[anim].length : 1;
    }

    public void drawAnimation(int anim, int step, int x, int y, int flags) {
        if (anim < 0 || anim >= animations.length || animations[anim].length == 0) {
            return;
        }
        // Here the step is clamped, not wrapped.
        step = Math.max(0, Math.min(step, animations[anim].length - 1));
        drawFrame(animations[anim][step] & 0xFF, x, y, flags);
    }

    // Font metrics

    public int getLineHeight() {
        return lineHeight;
    }

    private static int glyph(char c) {
        // Characters at or above 256, or a missing map, give 0xFF.
        return c < 256 && fontMap != null && c < fontMap.length ? fontMap[c] & 0xFF : 0xFF;
    }

    private int glyphWidth(int glyph) {
        if (glyph == 0xFF || !hasFrame(glyph)) {
            // An unknown character takes frame 0's width, which is the space for a font packed
            // with no frame lines.
            return getFrameWidth(0);
        }
        return getFrameWidth(glyph);
    }

    private int charWidth(char c) {
        // Character 1 takes no width; encodeText marks it -1.
        return c == 1 ? 0 : glyphWidth(glyph(c));
    }

    public static short[] encodeText(String s) {
        short[] glyphs = new short[s.length()];
        for (int i = 0; i < glyphs.length; ++i) {
            glyphs[i] = s.charAt(i) == 1 ? -1 : (short) glyph(s.charAt(i));
        }
        return glyphs;
    }

    public void measureText(short[] glyphs) {
        int width = 0;
        for (int i = 0; i < glyphs.length; ++i) {
            width += glyphs[i] < 0 ? 0 : glyphWidth(glyphs[i]);
        }
        lastTextWidth = width;
    }

    private int textWidth(String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    private static boolean isBreak(String s, int i) {
        return s.charAt(i) == '\n' || s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n';
    }

    // Breaks s into lines no wider than maxW, and at "\n" (a newline, or backslash and n).
    // [0] = line count, then the start and end index of each line.
    public short[] wrapText(String s, int maxW, int h) {
        // The text has at most s.length()+1 lines, because each line but the last consumes at
        // least one character.
        short[] lines = new short[1 + 2 * (s.length() + 1)];
        int count = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = start;
            int lastSpace = -1;
            int width = 0;
            while (end < s.length() && !isBreak(s, end)) {
                width += charWidth(s.charAt(end));
                // end > start keeps at least one character on a line even if it is wider than
                // maxW, so the loop always advances.
                if (width > maxW && end > start) {
                    break;
                }
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                ++end;
            }
            int next;
            // A space at the very start of the line does not count as a break point, so the line
            // cannot come out empty. The space at the break belongs to neither line.
            if (end < s.length() && !isBreak(s, end) && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < s.length() && isBreak(s, end)) {
                // Backslash-n is two characters, a newline one.
                next = end + (s.charAt(end) == '\n' ? 1 : 2);
            } else {
                next = end;
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            ++count;
            // A trailing break gives one more, empty line: "a\n" yields (0,1) and (2,2).
            if (end >= s.length()) {
                break;
            }
            start = next;
        }
        lines[0] = (short) count;
        // Kept so drawWrappedString can be passed null.
        lastLines = lines;
        return lines;
    }

    public void drawWrappedString(String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        if (lines == null) {
            lines = lastLines;
        }
        if (lines == null) {
            return;
        }
        // A negative maxLines draws through the last line.
        int last = maxLines < 0 ? lines[0] : Math.min(lines[0], firstLine + maxLines);
        int pitch = getLineHeight() + lineSpacing;
        int shown = Math.max(0, last - firstLine);
        if ((anchor & Graphics.VCENTER) != 0) {
            // Centres or bottom-aligns on the height of the lines actually drawn.
            y -= shown * pitch >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= shown * pitch;
        }
        for (int i = Math.max(0, firstLine); i < last; ++i, y += pitch) {
            drawLine(s, lines[1 + 2 * i], lines[2 + 2 * i], x, y, anchor);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        // With MAX_VALUE as the width, lines break only at "\n".
        drawWrappedString(s, wrapText(s, Integer.MAX_VALUE, 0), x, y, 0, -1, anchor);
    }

    private void drawLine(String s, int start, int end, int x, int y, int anchor) {
        if (graphics == null) {
            return;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s, start, end);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(s, start, end) >> 1;
        }
        if (phoneFont == null) {
            phoneFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(phoneFont);
        graphics.setColor(colour());
        // The baseline sits one pixel above the line's bottom edge.
        int baseline = y + getLineHeight() - 1;
        for (int i = start; i < end; ++i) {
            char c = s.charAt(i);
            int w = charWidth(c);
            // Spaces and control characters only advance the pen.
            if (c > ' ') {
                // Each character is centred in its glyph's box, because the phone font's widths
                // differ from the glyph widths.
                graphics.drawChar(c, x + (w >> 1), baseline, Graphics.HCENTER | Graphics.BASELINE);
            }
            x += w;
        }
    }
}
