package build;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource archive (zz.dat) from the readable sources in src/main/archive, one
 * folder for each part of the game (common, cup, game0 ... game10); each folder may hold:
 * <ul>
 * <li>texts.txt: KEY=text lines, stored as "~KEY#" in UTF-8 ("\n" in a text is a line break);</li>
 * <li>tables/NAME.txt: a nested list of numbers four levels deep, stored as "_NAME#" in the form
 * that AppContext.decodeStages reads (a count byte before each list, values as signed 16-bit
 * big-endian); "v*n" in a list stands for n copies of v;</li>
 * <li>images.txt: "name WxH RRGGBB" lines, drawn as blank single-colour PNGs stored as "name";</li>
 * <li>sheets.txt: sprite sheets, each "sheet NAME RRGGBB" followed by lines "variant anims frames
 * WxH ticks" (anims as "3" or "0-5"); the sheet's image is a blank PNG as large as its largest
 * frame, and its frame table "_NAME#" is [variant][anim][frame] = {0, 0, w, h, ticks}, with ids
 * that are not listed filled by one frame of the sheet's first size;</li>
 * <li>sounds.txt: file names, stored as "_name#" (up to the first dot): short silent WAV or MIDI.</li>
 * </ul>
 * The archive is a sequence of entries: writeUTF(name), writeInt(length), the bytes.
 * Usage: java src/build/ArchiveBuilder.java SOURCE_DIR OUT_FILE
 */
public final class ArchiveBuilder {
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public static void main(String[] args) throws IOException {
        ArchiveBuilder builder = new ArchiveBuilder();
        builder.readSources(new File(args[0]));
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        stream.write(builder.archive());
        stream.close();
    }

    private void readSources(File root) throws IOException {
        File[] parts = root.listFiles();
        Arrays.sort(parts);
        for (File part : parts) {
            if (part.isDirectory()) {
                readPart(part);
            }
        }
    }

    private void readPart(File dir) throws IOException {
        for (String line : lines(new File(dir, "texts.txt"))) {
            int eq = line.indexOf('=');
            put("~" + line.substring(0, eq).trim() + "#", line.substring(eq + 1).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        }
        File[] tables = new File(dir, "tables").listFiles();
        for (File table : tables == null ? new File[0] : tables) {
            String name = table.getName().substring(0, table.getName().lastIndexOf('.'));
            put("_" + name + "#", encode(parse(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8))));
        }
        for (String line : lines(new File(dir, "images.txt"))) {
            String[] f = line.split("\\s+");
            int[] size = size(f[1]);
            put(f[0], png(size[0], size[1], Integer.parseInt(f[2], 16)));
        }
        readSheets(lines(new File(dir, "sheets.txt")));
        for (String line : lines(new File(dir, "sounds.txt"))) {
            String name = line.trim();
            put("_" + name.substring(0, name.indexOf('.')) + "#", name.endsWith(".mid") ? silentMidi() : silentWav());
        }
    }

    private void put(String name, byte[] data) {
        if (entries.put(name, data) != null) {
            throw new IllegalArgumentException("entry given twice: " + name);
        }
    }

    private void readSheets(List<String> lines) throws IOException {
        String name = null;
        int colour = 0;
        List<int[]> rows = new ArrayList<int[]>();
        lines.add("sheet"); // flushes the last sheet
        for (String line : lines) {
            String[] f = line.split("\\s+");
            if (f[0].equals("sheet")) {
                if (name != null) {
                    writeSheet(name, colour, rows);
                }
                if (f.length > 1) {
                    name = f[1];
                    colour = Integer.parseInt(f[2], 16);
                    rows = new ArrayList<int[]>();
                }
                continue;
            }
            int[] anims = range(f[1]);
            int[] size = size(f[3]);
            for (int anim = anims[0]; anim <= anims[1]; ++anim) {
                rows.add(new int[] {Integer.parseInt(f[0]), anim, Integer.parseInt(f[2]), size[0], size[1], Integer.parseInt(f[4])});
            }
        }
    }

    /** rows: {variant, anim, frames, w, h, ticks}. */
    private void writeSheet(String name, int colour, List<int[]> rows) throws IOException {
        int variants = 0;
        int anims = 0;
        int width = 1;
        int height = 1;
        for (int[] row : rows) {
            variants = Math.max(variants, row[0] + 1);
            anims = Math.max(anims, row[1] + 1);
            width = Math.max(width, row[3]);
            height = Math.max(height, row[4]);
        }
        int[] first = rows.get(0);
        List<Object> table = new ArrayList<Object>();
        for (int v = 0; v < variants; ++v) {
            List<Object> variant = new ArrayList<Object>();
            for (int a = 0; a < anims; ++a) {
                int[] row = find(rows, v, a);
                if (row == null) {
                    row = find(rows, 0, a);
                }
                if (row == null) {
                    row = new int[] {0, a, 1, first[3], first[4], 1};
                }
                List<Object> frames = new ArrayList<Object>();
                for (int k = 0; k < row[2]; ++k) {
                    List<Object> frame = new ArrayList<Object>();
                    for (int value : new int[] {0, 0, row[3], row[4], row[5]}) {
                        frame.add(value);
                    }
                    frames.add(frame);
                }
                variant.add(frames);
            }
            table.add(variant);
        }
        put(name, png(width, height, colour));
        put("_" + name + "#", encode(table));
    }

    private static int[] find(List<int[]> rows, int variant, int anim) {
        for (int[] row : rows) {
            if (row[0] == variant && row[1] == anim) {
                return row;
            }
        }
        return null;
    }

    /** The archive's bytes. */
    public byte[] archive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeInt(entry.getValue().length);
            out.write(entry.getValue());
        }
        return bytes.toByteArray();
    }

    /**
     * Parses a nested list such as "[[[[1], [30, 25, 20]]]]" into lists of Integers; "v*n" stands
     * for n copies of v, and text from '#' to the end of a line is a comment.
     */
    public static List<Object> parse(String text) {
        text = text.replaceAll("#[^\n]*", "");
        int[] pos = {text.indexOf('[') + 1};
        return parseList(text, pos);
    }

    private static List<Object> parseList(String text, int[] pos) {
        List<Object> list = new ArrayList<Object>();
        while (true) {
            char c = text.charAt(pos[0]);
            if (c == '[') {
                ++pos[0];
                list.add(parseList(text, pos));
            } else if (c == ']') {
                ++pos[0];
                return list;
            } else if (c == '-' || Character.isDigit(c)) {
                int end = pos[0] + 1;
                while (Character.isDigit(text.charAt(end)) || text.charAt(end) == '*') {
                    ++end;
                }
                String[] item = text.substring(pos[0], end).split("\\*");
                int count = item.length > 1 ? Integer.parseInt(item[1]) : 1;
                for (int i = 0; i < count; ++i) {
                    list.add(Integer.valueOf(item[0]));
                }
                pos[0] = end;
            } else {
                ++pos[0];
            }
        }
    }

    /**
     * Encodes a list four levels deep: a count byte before every list, then the values of the
     * innermost lists as signed 16-bit big-endian.
     */
    public static byte[] encode(List<Object> table) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(table, 4, out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void encode(List<Object> list, int depth, ByteArrayOutputStream out) {
        if (list.size() > 255) {
            throw new IllegalArgumentException("a list holds more than 255 items");
        }
        out.write(list.size());
        for (Object item : list) {
            if (depth > 1) {
                encode((List<Object>) item, depth - 1, out);
            } else {
                int value = (Integer) item;
                out.write(value >> 8);
                out.write(value);
            }
        }
    }

    private static byte[] png(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 0.1 s of 8 kHz, 8-bit mono silence. */
    private static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; ++i) {
            out.write(0x80);
        }
        return bytes.toByteArray();
    }

    /** A one-track MIDI file holding a quarter-note rest. */
    private static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.write(new byte[] {0x60, (byte) 0xFF, 0x2F, 0x00});
        return bytes.toByteArray();
    }

    private static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<String>();
        if (!file.exists()) {
            return result;
        }
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                // a text keeps the spaces it ends with
                result.add(line.replaceAll("^\\s+|\r$", ""));
            }
        }
        return result;
    }

    private static int[] size(String text) {
        String[] f = text.split("x");
        return new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[1])};
    }

    private static int[] range(String text) {
        String[] f = text.split("-");
        return new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[f.length - 1])};
    }
}
