// Stand-in for the platform's FontServiceProvider: serves a font file of this machine as the print fonts.
package kd.bos.print.service.provider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.print.core.service.PrtFont;

/**
 * The font is taken from /usr/share/fonts (a CJK font if there is one, else any TrueType font) and laid down in
 * java.io.tmpdir/epa-fonts under the file name of the print font, as a TrueType collection when that name ends in
 * .ttc (a single .ttf is wrapped in a one-font collection).
 */
public class FontServiceProvider {

    private static final Path FONT_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "epa-fonts");

    private static final Path SYSTEM_FONTS = Paths.get("/usr/share/fonts");

    private static final PrtFont DEFAULT_FONT = new PrtFont("simsun", "SimSun", "simsun.ttc");

    public PrtFont getDefaultFont() {
        return DEFAULT_FONT;
    }

    /** The folder of the font files; the default font's file is laid down there first. */
    public String getFontFilesDir() {
        downloadFont(DEFAULT_FONT);
        return FONT_DIR.toString();
    }

    /** Lays down the file of a print font in the font folder and gives it. */
    public synchronized File downloadFont(PrtFont font) {
        Path target = FONT_DIR.resolve(font.getFontFileName());
        try {
            if (!Files.exists(target) || Files.size(target) == 0) {
                Files.createDirectories(FONT_DIR);
                Path source = machineFont(font.getFontFileName().toLowerCase().endsWith(".ttc"));
                byte[] bytes = Files.readAllBytes(source);
                boolean wrap = font.getFontFileName().toLowerCase().endsWith(".ttc")
                    && !source.toString().toLowerCase().endsWith(".ttc");
                Files.write(target, wrap ? collectionOf(bytes) : bytes);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target.toFile();
    }

    /** A CJK font first, a collection first when one is wanted, then the shortest file name. */
    private static Path machineFont(boolean collection) throws IOException {
        List<Path> fonts;
        try (Stream<Path> files = Files.walk(SYSTEM_FONTS)) {
            fonts = files.filter(p -> p.toString().toLowerCase().matches(".*\\.tt[cf]")).collect(Collectors.toList());
        }
        Comparator<Path> order = Comparator.comparing((Path p) -> !isCjk(p))
            .thenComparing(p -> collection != p.toString().toLowerCase().endsWith(".ttc"))
            .thenComparing(p -> p.getFileName().toString().length())
            .thenComparing(Path::toString);
        return fonts.stream().min(order)
            .orElseThrow(() -> new IOException("No TrueType font under " + SYSTEM_FONTS));
    }

    private static boolean isCjk(Path font) {
        String name = font.getFileName().toString().toLowerCase();
        return name.matches(".*(cjk|wqy|han|song|hei|ming|kai|simsun|droidsansfallback|uming|ukai).*");
    }

    /** A TrueType collection holding the one font: the 'ttcf' header, then the font with its table offsets moved. */
    private static byte[] collectionOf(byte[] ttf) {
        int header = 16;
        ByteBuffer out = ByteBuffer.allocate(header + ttf.length);
        out.putInt(0x74746366).putInt(0x00010000).putInt(1).putInt(header);
        out.put(ttf);
        int tables = ((ttf[4] & 0xff) << 8) | (ttf[5] & 0xff);
        for (int i = 0; i < tables; i++) {
            int offsetAt = header + 12 + 16 * i + 8;
            out.putInt(offsetAt, out.getInt(offsetAt) + header);
        }
        return out.array();
    }
}
