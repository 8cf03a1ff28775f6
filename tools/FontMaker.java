/*
 * FontMaker: builds the bitmap font resource read by BitmapFont.loadFont.
 *
 * It collects every character used by the game (string and char literals in .java files,
 * with unicode escapes decoded, and every character of .txt files), adds printable ASCII 32..126,
 * renders each one with the 12px bitmap strike of WenQuanYi Zen Hei Sharp (Debian package
 * fonts-wqy-zenhei) and writes the wide table (chars above 255, 12x12 cells) and the narrow
 * table (chars up to 255, width = glyph advance), both sorted by char.
 *
 * Run from the repository root (arguments: output file, then source files or folders):
 *
 *   java tools/FontMaker.java src/main/resources/font.bin src/main/java tools
 *
 * Another font file can be chosen with -Dfontmaker.font=/path/to/font.ttc. The output depends
 * only on the inputs, so the tool can be re-run whenever the texts change.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FontMaker {
    static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    static final String FONT_NAME = "WenQuanYi Zen Hei Sharp"; // the face with embedded bitmaps
    static final int HEIGHT = 12, WIDE = 12, BASELINE = 10, PAD = 4;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 2) {
            System.err.println("usage: java tools/FontMaker.java OUT.bin SOURCE...");
            System.exit(1);
        }
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c <= 126; c++) chars.add(c);
        for (int i = 1; i < args.length; i++) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(Paths.get(args[i]))) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path p : files) {
                String name = p.toString();
                boolean direct = name.equals(args[i]);
                if (name.endsWith(".java")) collectLiterals(read(p), chars);
                else if (name.endsWith(".txt") || direct) for (char c : read(p).toCharArray()) chars.add(c);
            }
        }
        chars.removeIf(c -> c < 32 || Character.isISOControl(c) || Character.isSurrogate(c));

        Font font = null;
        for (Font f : Font.createFonts(new File(System.getProperty("fontmaker.font", FONT_FILE)))) {
            if (font == null || f.getFontName().equals(FONT_NAME)) font = f;
        }
        font = font.deriveFont((float) HEIGHT);

        TreeSet<Character> wide = new TreeSet<>(), narrow = new TreeSet<>();
        for (char c : chars) {
            if (!font.canDisplay(c)) System.err.println("warning: font has no glyph for U+" + hex(c));
            else (c > 255 ? wide : narrow).add(c);
        }

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]))) {
            out.writeInt(wide.size());
            if (!wide.isEmpty()) {
                out.writeByte(WIDE);
                out.writeByte(HEIGHT);
                for (char c : wide) {
                    out.writeUTF(String.valueOf(c));
                    out.write(render(font, c, WIDE));
                }
            }
            out.writeInt(narrow.size());
            for (char c : narrow) out.writeChar(c);
            if (!narrow.isEmpty()) {
                out.writeByte(HEIGHT);
                for (char c : narrow) {
                    int width = Math.max(1, Math.min(WIDE, advance(font, c)));
                    out.writeByte(width);
                    out.write(render(font, c, width));
                }
            }
        }
        System.out.println(args[0] + ": " + wide.size() + " wide + " + narrow.size() + " narrow chars");
    }

    static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static String hex(char c) {
        return String.format("%04X", (int) c);
    }

    /** Adds the characters of all string and char literals, skipping comments. */
    static void collectLiterals(String s, TreeSet<Character> chars) {
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                while (i < n && s.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int end = s.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < n && s.charAt(i) != c && s.charAt(i) != '\n') {
                    char ch = s.charAt(i++);
                    if (ch == '\\' && i < n) {
                        char e = s.charAt(i++);
                        if (e == 'u') {
                            while (s.charAt(i) == 'u') i++;
                            ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (e >= '0' && e <= '7') {
                            int v = e - '0';
                            for (int k = 0; k < 2 && i < n && s.charAt(i) >= '0' && s.charAt(i) <= '7' && v * 8 + s.charAt(i) - '0' <= 255; k++) v = v * 8 + s.charAt(i++) - '0';
                            ch = (char) v;
                        } else {
                            int k = "btnfr".indexOf(e);
                            ch = k >= 0 ? "\b\t\n\f\r".charAt(k) : e;
                        }
                    }
                    chars.add(ch);
                }
                i++;
            } else {
                i++;
            }
        }
    }

    static int advance(Font font, char c) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = setup(img, font);
        int w = g.getFontMetrics().charWidth(c);
        g.dispose();
        return w;
    }

    static Graphics2D setup(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        return g;
    }

    /** Renders one glyph into a width x HEIGHT cell, packed MSB first at bit row*width+col. */
    static byte[] render(Font font, char c, int width) {
        BufferedImage img = new BufferedImage(width + 2 * PAD, HEIGHT + 2 * PAD, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = setup(img, font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), PAD, PAD + BASELINE);
        g.dispose();
        // A glyph reaching above or below the cell is moved vertically if it fits that way.
        int top = HEIGHT, bottom = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xff) >= 128) {
                    top = Math.min(top, y - PAD);
                    bottom = Math.max(bottom, y - PAD);
                }
            }
        }
        int dy = top < 0 ? Math.max(0, Math.min(-top, HEIGHT - 1 - bottom))
                : bottom >= HEIGHT ? -Math.max(0, Math.min(bottom - HEIGHT + 1, top)) : 0;
        byte[] bits = new byte[(width * HEIGHT + 7) / 8];
        boolean clipped = false;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xff) < 128) continue;
                int row = y - PAD + dy, col = x - PAD;
                if (row < 0 || row >= HEIGHT || col < 0 || col >= width) {
                    clipped = true;
                    continue;
                }
                int bit = row * width + col;
                bits[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        if (clipped) System.err.println("warning: glyph U+" + hex(c) + " clipped to " + width + "x" + HEIGHT);
        return bits;
    }
}
