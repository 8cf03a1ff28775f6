/*
 * Makes the game's placeholder art: every image the program draws, as flat opaque colour blocks
 * at the sizes the code cuts from them, one colour per cell of a sheet so that cells can be told
 * apart. No drawing. Run from the repository root:
 *   java tools/ArtMaker.java src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class ArtMaker {

    // Each row: image id, width, height, then cells as x, y, w, h (none: one block).
    static final int[][] IMAGES = {
        {0, 96, 96},                                   // map tiles: 4 x 4 cells of 24
        {3, 192, 48},                                  // units: 8 classes across, row 0 ours, row 1 the foe's
        {6, 176, 208},                                 // menu backdrop
        {18, 96, 24},                                  // skill effects: 4 cells of 24
        {23, 52, 19, 0, 0, 8, 9, 8, 0, 8, 9, 0, 12, 9, 6, 16, 0, 14, 10, 30, 0, 11, 10, 41, 0, 11, 10, 9, 10, 6, 9},
        {33, 172, 30, 8, 3, 24, 24, 35, 3, 24, 24, 62, 3, 24, 24, 89, 3, 24, 24, 116, 3, 24, 24, 143, 3, 24, 24},
        {34, 120, 90},                                 // portraits: 4 x 3 cells of 30
        {36, 177, 77, 0, 0, 116, 77, 116, 0, 61, 77},   // intro
        {37, 101, 89},                                 // intro
        {38, 150, 60},                                 // title logo
    };

    // Sheets cut into a grid: image id, cell width, cell height.
    static final int[][] GRIDS = {{0, 24, 24}, {3, 24, 24}, {18, 24, 24}, {34, 30, 30}};

    public static void main(String[] args) throws Exception {
        for (int[] spec : IMAGES) {
            BufferedImage image = new BufferedImage(spec[1], spec[2], BufferedImage.TYPE_INT_ARGB);
            int cell = 0;
            if (spec.length > 3) {
                fill(image, 0, 0, spec[1], spec[2], colour(spec[0], 99));
                for (int i = 3; i < spec.length; i += 4) {
                    fill(image, spec[i], spec[i + 1], spec[i + 2], spec[i + 3], colour(spec[0], cell++));
                }
            } else {
                int cw = spec[1];
                int ch = spec[2];
                for (int[] grid : GRIDS) {
                    if (grid[0] == spec[0]) {
                        cw = grid[1];
                        ch = grid[2];
                    }
                }
                for (int y = 0; y < spec[2]; y += ch) {
                    for (int x = 0; x < spec[1]; x += cw) {
                        fill(image, x, y, cw, ch, colour(spec[0] == 3 && y > 0 ? 300 : spec[0], cell++));
                    }
                }
            }
            ImageIO.write(image, "png", new File(args[0], spec[0] + ".png"));
        }
    }

    static int colour(int image, int cell) {
        int r = (image * 73 + cell * 151) % 200 + 40;
        int g = (image * 37 + cell * 89) % 200 + 40;
        int b = (image * 11 + cell * 53) % 200 + 40;
        if (image == 300) {
            r = 200 + cell * 7 % 55;
            b = 40 + cell * 13 % 60;
        } else if (image == 3) {
            b = 200 + cell * 7 % 55;
            r = 40 + cell * 13 % 60;
        }
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                image.setRGB(i, j, argb);
            }
        }
    }
}
