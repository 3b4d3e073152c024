import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

// Packs the readable sources of the game's data files into the files the game opens.
// Run by the build as: java src/build/Pack.java <source dir> <output dir>
//
// Source NAME.txt gives the file /NAME. str.txt holds one string per line (line N = string N).
// Every other source is a list of blocks. A line starting with a block kind starts the next block,
// the lines after it are its content; blank lines and lines starting with '#' are skipped.
//   sprite                 lines: palette fill|line rrggbb, frame w h left top, anim frame...
//   font height width sp   a font: its glyphs are the characters 32..126, all of that height and of
//                          the given width (sp for the space); lines: palette ..., width w chars
//   fontmap                the character -> glyph map shared by the fonts (32..126 -> 0..94)
//   png w h rrggbb         a blank picture of one colour
//   shorts v...            16-bit values
//   chart                  lines: time type [length], times in ms, in order
//   records                lines: one record of 16-bit values each
//   midi ms                a silent MIDI file lasting ms
// Container written for each file: u16 count of offsets (blocks + 1), u32 offsets, the blocks.
// All numbers are little-endian, except the charts' base-128 values and the MIDI file.
public class Pack {
    /**
     * Each name N is read from N.txt and written as output file N. str is handled on its own
     * because its source is plain lines, not blocks.
     */
    static final String[] FILES = {"d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "s1", "s2", "s3", "s4"};
    /**
     * A line whose first word is one of these starts a new block, so a content line must never
     * begin with one of them. midi is the default case in block(), so a new kind also needs its
     * own case there.
     */
    static final List<String> KINDS = List.of("sprite", "font", "fontmap", "png", "shorts", "chart", "records", "midi");
    static final int FIRST_CHAR = 32;
    /**
     * Characters 32..126 inclusive: 126 - 32 + 1 = 95.
     */
    static final int GLYPHS = 95;

    public static void main(String[] args) throws IOException {
        Path source = Path.of(args[0]);
        Path output = Path.of(args[1]);
        Files.createDirectories(output);
        write(output.resolve("str"), strings(source.resolve("str.txt")));
        for (String name : FILES) {
            write(output.resolve(name), blocks(source.resolve(name + ".txt")));
        }
    }

    static void write(Path file, List<byte[]> blocks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One more offset than blocks, because the last one marks the end of the last block: block
        // i spans offsets i..i+1. Offsets count from the first block, not the file start. Example:
        // blocks of 5 and 3 bytes give count 3 and offsets 0, 5, 8.
        short16(out, blocks.size() + 1);
        int offset = 0;
        for (int i = 0; i <= blocks.size(); ++i) {
            int32(out, offset);
            if (i < blocks.size()) {
                // Empty blocks are refused, so two consecutive offsets are never equal.
                check(blocks.get(i).length > 0, file + ": block " + i + " is empty");
                offset += blocks.get(i).length;
            }
        }
        for (byte[] block : blocks) {
            out.write(block);
        }
        // Written only after every block of this file has passed its checks, so a failing block
        // leaves no partial file under this name.
        Files.write(file, out.toByteArray());
    }

    // Block 0: the strings, each ended by a NUL. Block 1: u16 count, then the offset just past each NUL.
    static List<byte[]> strings(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        // Each offset is where a string ends, so string N starts at offset N-1, or at 0 for the
        // first. Example: "ab", "c" give text "ab\0c\0" and offsets 3, 5.
        short16(offsets, lines.size());
        for (String line : lines) {
            text.write(line.getBytes(StandardCharsets.US_ASCII));
            text.write(0);
            // Checked after the NUL, because the offsets are u16 and the end of the last string
            // must fit.
            check(text.size() <= 0xFFFF, file + ": strings past 64 KB");
            short16(offsets, text.size());
        }
        return List.of(text.toByteArray(), offsets.toByteArray());
    }

    static List<byte[]> blocks(Path file) throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        String[] head = null;
        List<String> body = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
            // Stripped before the tests, so indented '#' lines are skipped too; content lines are
            // kept stripped.
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (KINDS.contains(words[0])) {
                // Content lines before the first block line collect in a body that is dropped
                // here.
                if (head != null) {
                    blocks.add(block(head, body));
                }
                head = words;
                body = new ArrayList<>();
            } else {
                body.add(line);
            }
        }
        // A source with no block lines gives no blocks; write() then emits count 1 and a single
        // offset 0.
        if (head != null) {
            blocks.add(block(head, body));
        }
        return blocks;
    }

    static byte[] block(String[] head, List<String> body) throws IOException {
        switch (head[0]) {
            case "sprite":
                return sprite(body, null);
            case "font":
                return sprite(body, head);
            case "fontmap":
                return fontMap();
            case "png":
                // Width and height are decimal; the colour is six hex digits with no prefix.
                return png(number(head[1]), number(head[2]), Integer.parseInt(head[3], 16));
            case "shorts":
                return shorts(head);
            case "chart":
                return chart(body);
            case "records":
                return records(body);
            default:
                // Only midi reaches here, because a head's first word is always one of KINDS.
                return midi(number(head[1]));
        }
    }

    // Sprite data: u8 palette count, palettes {u8 filled, u8 r, u8 g, u8 b}, u16 frame count,
    // frames {u8 w, u8 h, s8 left, s8 top}, u16 animation count, animations {u8 length, u8 frames}.
    static byte[] sprite(List<String> body, String[] font) {
        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        int paletteCount = 0;
        int frameCount = 0;
        int animCount = 0;
        int[] widths = new int[GLYPHS];
        if (font != null) {
            // font[2] is the width of every glyph and font[3] that of the space; widths[0] is
            // character 32.
            Arrays.fill(widths, number(font[2]));
            widths[0] = number(font[3]);
        }
        for (String line : body) {
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "palette":
                    int colour = Integer.parseInt(words[2], 16);
                    // Any word other than "fill" gives an outline.
                    palettes.write(words[1].equals("fill") ? 1 : 0);
                    // write(int) keeps only the low 8 bits, so shifting without a mask yields r, g
                    // and b.
                    palettes.write(colour >> 16);
                    palettes.write(colour >> 8);
                    palettes.write(colour);
                    ++paletteCount;
                    break;
                case "frame":
                    frames.write(number(words[1]));
                    frames.write(number(words[2]));
                    // left and top may be negative: -1 is stored as 0xFF and read back as s8.
                    frames.write(number(words[3]));
                    frames.write(number(words[4]));
                    ++frameCount;
                    break;
                case "anim":
                    anims.write(words.length - 1);
                    for (int i = 1; i < words.length; ++i) {
                        anims.write(number(words[i]));
                    }
                    ++animCount;
                    break;
                case "width":
                    // Everything after the second word is the character list, e.g. "width 3 il!"
                    // sets 'i', 'l' and '!' to 3. A character outside 32..126 indexes outside
                    // widths and throws.
                    for (char c : line.split("\\s+", 3)[2].toCharArray()) {
                        widths[c - FIRST_CHAR] = number(words[1]);
                    }
                    break;
            }
        }
        // Glyph frames follow any frame lines, in character order. With no frame lines, glyph g is
        // frame g, which is what the fontmap indexes.
        if (font != null) {
            for (int width : widths) {
                frames.write(width);
                frames.write(number(font[1]));
                // left and top of 0 put each glyph's box at the draw point.
                frames.write(0);
                frames.write(0);
                ++frameCount;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(paletteCount);
        out.writeBytes(palettes.toByteArray());
        short16(out, frameCount);
        out.writeBytes(frames.toByteArray());
        short16(out, animCount);
        out.writeBytes(anims.toByteArray());
        return out.toByteArray();
    }

    static byte[] fontMap() {
        byte[] map = new byte[256];
        for (int c = 0; c < map.length; ++c) {
            // 256 entries cover every Latin-1 code: 'A' (65) maps to 33, and anything outside
            // 32..126 maps to 0xFF.
            map[c] = (byte) (c >= FIRST_CHAR && c < FIRST_CHAR + GLYPHS ? c - FIRST_CHAR : 0xFF);
        }
        return map;
    }

    static byte[] png(int width, int height, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha, so the colour's top byte plays no part.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] shorts(String[] head) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < head.length; ++i) {
            short16(out, number(head[i]));
        }
        return out.toByteArray();
    }

    // u16 count of values, then (time, type, length) triples in base 128, each time as the
    // difference to the time before it.
    static byte[] chart(List<String> body) {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        int previous = 0;
        for (String line : body) {
            String[] words = line.split("\\s+");
            int time = number(words[0]);
            // Times become gaps: 100, 250, 250 are stored as 100, 150, 0.
            base128(values, time - previous);
            base128(values, number(words[1]));
            // A missing length is stored as 0, so every line adds exactly three values.
            base128(values, words.length == 3 ? number(words[2]) : 0);
            previous = time;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This counts values, not lines: 4 lines give 12.
        short16(out, body.size() * 3);
        out.writeBytes(values.toByteArray());
        return out.toByteArray();
    }

    // Each record: u8 count, then count 16-bit values.
    static byte[] records(List<String> body) {
        check(body.size() <= 40, "at most 40 records in a block");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : body) {
            String[] words = line.split("\\s+");
            check(words.length <= 20, "at most 20 values in a record: " + line);
            // At most 20 values, so the count fits the u8.
            out.write(words.length);
            for (String word : words) {
                short16(out, number(word));
            }
        }
        return out.toByteArray();
    }

    // Format 0, one track, 1000 ticks per beat at 1,000,000 us per beat: one tick is 1 ms. The track
    // sets the tempo and ends after ms ticks, with nothing to play.
    static byte[] midi(int ms) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, tempo meta event FF 51 of length 3; 0x0F4240 = 1,000,000 us per beat.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x0F, 0x42, 0x40});
        // The end-of-track event comes ms ticks later, which sets the file's length.
        base128(track, ms);
        track.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header length 6, format 0, one track, then division 1000 big-endian: 0x03, 0xE8.
        out.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 1000 >> 8, (byte) 1000});
        out.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int length = track.size();
        // The track length, big-endian, is known only after the track is built.
        out.writeBytes(new byte[] {(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        out.writeBytes(track.toByteArray());
        return out.toByteArray();
    }

    // Big-endian groups of 7 bits, bit 7 set on every byte but the last (as in MIDI).
    static void base128(ByteArrayOutputStream out, int value) {
        int shift = 28;
        // Skips leading zero groups; the first group holds bits 28..31. Example: 200 gives 0x81
        // 0x48, and 0 gives the single byte 0.
        while (shift > 0 && value >>> shift == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            // Precedence: >>> binds before &, and & before |.
            out.write(0x80 | value >>> shift & 0x7F);
        }
        out.write(value & 0x7F);
    }

    static void short16(ByteArrayOutputStream out, int value) {
        // write() keeps only the low byte of each, so -1 gives FF FF and bits above 16 are
        // dropped.
        out.write(value);
        out.write(value >> 8);
    }

    static void int32(ByteArrayOutputStream out, int value) {
        // Low half first, keeping the file little-endian.
        short16(out, value & 0xFFFF);
        short16(out, value >>> 16);
    }

    static int number(String word) {
        return Integer.parseInt(word);
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
