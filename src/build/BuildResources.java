import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.imageio.ImageIO;

/**
 * The build's one helper, run by exec-maven-plugin (see pom.xml).
 *
 * resources SRC OUT: writes the MIDlet's resource files into OUT from the plain sources in SRC:
 * /main.tmr (layout.txt, labels.txt, images.txt, nine tunes and the font sheet drawn here),
 * /l201.dat and /l202.dat (l201.txt, l202.txt) and /dict.tmr (dict.txt and the words of
 * Debian's wamerican-small). The formats are GameState's readers.
 *
 * jad JAR JAD URL: writes the JAD beside the jar: the jar's MIDlet attributes, its URL and size,
 * and gmg-string naming the attribute that holds the "more games" link URL.
 */
public class BuildResources {
    static final String WORDS = "/usr/share/dict/american-english-small";

    public static void main(String[] args) throws Exception {
        if (args[0].equals("jad")) {
            writeJad(new File(args[1]), new File(args[2]), args[3]);
            return;
        }
        Path src = Path.of(args[1]);
        File out = new File(args[2]);
        out.mkdirs();
        int[] layout = readInts(src.resolve("layout.txt"));
        try (DataOutputStream main = open(new File(out, "main.tmr"))) {
            writeInts(main, layout);
            writeStrings(main, readLines(src.resolve("labels.txt")));
            for (String line : readLines(src.resolve("images.txt"))) {
                String[] f = line.split("\\s+");
                writeBytes(main, png(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2], 16)));
            }
            for (int track = 0; track < 9; track++) {
                writeBytes(main, midi(60 + track));
            }
            writeFont(main);
        }
        for (int i = 19; i < 25; i++) {
            if (layout[i] >= 0) {
                List<String> texts = readLines(src.resolve("l" + layout[i] + ".txt"));
                for (int id = 0; id < texts.size(); id++) {
                    String text = texts.get(id);
                    if (!text.startsWith(id + "=")) {
                        throw new IOException("l" + layout[i] + ".txt: line of text " + id + " starts " + text);
                    }
                    texts.set(id, text.substring(text.indexOf('=') + 1));
                }
                try (DataOutputStream dat = open(new File(out, "l" + layout[i] + ".dat"))) {
                    writeStrings(dat, texts);
                }
            }
        }
        try (DataOutputStream dict = open(new File(out, "dict.tmr"))) {
            writeDictionary(dict, readLines(src.resolve("dict.txt")));
        }
    }

    /** Lines of a source file, less the comment lines that start with '#'. */
    static List<String> readLines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** One int a line; anything after the number is a comment. */
    static int[] readInts(Path file) throws IOException {
        return readLines(file).stream().mapToInt(l -> Integer.parseInt(l.trim().split("\\s+")[0])).toArray();
    }

    static DataOutputStream open(File file) throws IOException {
        return new DataOutputStream(new FileOutputStream(file));
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    static void writeStrings(DataOutputStream out, List<String> strings) throws IOException {
        out.writeShort(strings.size());
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    static byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A blank placeholder picture: one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return toPng(image);
    }

    /** A minimal tune: a MIDI file of format 0 with one short note. */
    static byte[] midi(int note) throws IOException {
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    /**
     * The font of GameCanvas.loadFonts: printable ASCII in three glyph rows, drawn from a JDK font
     * once in the normal colour and once in the highlight colour, then the rows and the offsets
     * ([1] rows, [2] y of the first row, [3] glyph height minus one, then each glyph's right edge).
     */
    static void writeFont(DataOutputStream out) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        List<String> rows = new ArrayList<>();
        for (int c = 32; c < 127; c += 32) {
            StringBuilder row = new StringBuilder();
            for (int k = c; k < Math.min(c + 32, 127); k++) {
                row.append((char) k);
            }
            rows.add(row.toString());
        }
        List<Integer> offsets = new ArrayList<>(List.of(0, rows.size(), 0, height - 1));
        int width = 0;
        for (String row : rows) {
            int edge = -1;
            for (char c : row.toCharArray()) {
                edge += metrics.charWidth(c) + 1;
                offsets.add(edge);
            }
            width = Math.max(width, edge + 1);
        }
        for (int rgb : new int[] {0xFFFFFF, 0xFFE040}) {
            BufferedImage sheet = new BufferedImage(width, height * rows.size(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(new Color(rgb));
            for (int r = 0; r < rows.size(); r++) {
                int x = 0;
                for (char c : rows.get(r).toCharArray()) {
                    g.setClip(x, r * height, metrics.charWidth(c), height); // no overhang into a neighbour
                    g.drawString(String.valueOf(c), x, r * height + metrics.getAscent());
                    x += metrics.charWidth(c) + 1;
                }
            }
            g.dispose();
            writeBytes(out, toPng(sheet));
        }
        writeStrings(out, rows);
        writeInts(out, offsets.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * dict.txt holds the dictionary's name and the 48-letter deck. The words are the lowercase
     * a-z words of 2 to 7 letters; for each first letter, the tails follow one leading '|', each
     * ended by '|'.
     */
    static void writeDictionary(DataOutputStream out, List<String> source) throws IOException {
        TreeMap<Character, TreeSet<String>> tails = new TreeMap<>();
        for (String word : Files.readAllLines(Path.of(WORDS), StandardCharsets.UTF_8)) {
            if (word.matches("[a-z]{2,7}")) {
                word = word.toUpperCase();
                tails.computeIfAbsent(word.charAt(0), k -> new TreeSet<>()).add(word.substring(1));
            }
        }
        List<String> tables = new ArrayList<>(List.of(source.get(0), "", source.get(1)));
        StringBuilder letters = new StringBuilder();
        for (Character letter : tails.keySet()) {
            letters.append(letter);
            tables.add("|" + String.join("|", tails.get(letter)) + "|");
        }
        tables.set(1, letters.toString());
        out.writeShort(tables.size());
        for (String table : tables) {
            out.writeShort(table.length());
            out.writeBytes(table);
        }
    }

    static void writeJad(File jar, File jad, String moreGamesUrl) throws IOException {
        Manifest manifest;
        try (JarFile jarFile = new JarFile(jar)) {
            manifest = jarFile.getManifest();
        }
        StringBuilder text = new StringBuilder();
        for (String name : new String[] {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version", "MIDlet-1",
                "MicroEdition-Profile", "MicroEdition-Configuration"}) {
            text.append(name).append(": ").append(manifest.getMainAttributes().getValue(name)).append('\n');
        }
        text.append("MIDlet-Jar-URL: ").append(jar.getName()).append('\n');
        text.append("MIDlet-Jar-Size: ").append(jar.length()).append('\n');
        text.append("gmg-string: more-games-url\n");
        text.append("more-games-url: ").append(moreGamesUrl).append('\n');
        Files.writeString(jad.toPath(), text.toString(), StandardCharsets.UTF_8);
    }
}
