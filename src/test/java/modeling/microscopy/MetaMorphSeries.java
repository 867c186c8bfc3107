package modeling.microscopy;

import filter.Pipe;
import filter.items.ImageArrayPipeItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Makes a small MetaMorph series for tests: "seq.nd" and "seq_t1.tif", "seq_t2.tif", ..., each
 * with two 8-bit planes of bright spots on a dim, blotchy and grainy background. The whole image
 * drifts by {@code DRIFT} per frame, and each spot also moves by its own motion. Each page's
 * ImageDescription holds its MetaMorph acquisition time, 2 s apart from 2008-12-17 01:45:00.500.
 * A test sets the scale of the raw images itself: headless, the filters' scale prompts give no
 * answer. Tests that need only images, not a series, take black ones from {@code blank}.
 */
public final class MetaMorphSeries {

    /** The sequence name. */
    public static final String NAME = "seq";

    /** The width and height of a plane. */
    public static final int SIZE = 128;

    /** The drift of the whole image per frame, x and y, in pixels. */
    public static final int[] DRIFT = {3, 2};

    /** Each spot's x and y in frame 0 and its own motion per frame, in pixels. */
    public static final int[][] SPOTS = {{36, 40, 2, 1}, {84, 36, -1, 2}, {52, 84, 1, -2}};

    /** The centres, radii and heights of the background's blotches. */
    private static final double[][] BLOTCHES = new double[150][4];

    static {
        // The fixed seed gives the same blotches in every run, so a test can compare read images
        // with frame() pixel by pixel.
        final Random random = new Random(7L);
        for (final double[] blotch : BLOTCHES) {
            // Centres fall from -40 to 167, past the 128-pixel plane, so blotches also shade the
            // edges and the scene that drifts in.
            blotch[0] = random.nextInt(SIZE + 80) - 40;
            blotch[1] = random.nextInt(SIZE + 80) - 40;
            // Radii run from 6 to 13 pixels and heights from -20 to 20.
            blotch[2] = 6 + random.nextInt(8);
            blotch[3] = random.nextInt(41) - 20;
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private MetaMorphSeries() {

        super();
    }

    /**
     * Writes the series into a folder, with the .nd file splitting the frames into two sets and
     * spacing the planes 0.5 microns apart.
     *
     * @param dir    the folder
     * @param frames the number of time points
     * @throws IOException if a file cannot be written
     */
    public static void make(final File dir, final int frames) throws IOException {

        // Lines end in CRLF, and the trailing empty entry gives the last one. The sets split the
        // frames as frames / 2 and the rest: 4 gives 2 and 2, 5 gives 2 and 3, and 1 gives 0 and
        // 1.
        Files.writeString(new File(dir, NAME + ".nd").toPath(), String.join("\r\n",
                "\"NDInfoFile\", Version 1.0", "\"NTimePoints\", " + frames,
                "\"DoZSeries\", TRUE", "\"NZSteps\", 2", "\"ZStepSize\", 0.5",
                "\"NAppendedSets\", 2",
                "\"NTimePointsPerSet\", " + frames / 2 + ", " + (frames - frames / 2),
                "\"EndFile\"", ""), StandardCharsets.US_ASCII);
        for (int t = 0; t < frames; t++) {
            // Minutes advance every 30 frames as the seconds wrap: t = 29 gives 01:45:58.500 and t
            // = 30 gives 01:46:00.500. Times stay valid up to t = 449, minute 59.
            final String time = String.format("20081217 01:%02d:%02d.500",
                    Integer.valueOf(45 + t / 30), Integer.valueOf(2 * t % 60));
            final String description = "<MetaData><PlaneInfo><prop id=\"acquisition-time-local\""
                    + " type=\"time\" value=\"" + time + "\"/></PlaneInfo></MetaData>";
            // Files count from 1, so frame 0 is seq_t1.tif. Both planes carry the same time.
            writeTiff(new File(dir, NAME + "_t" + (t + 1) + ".tif"),
                    new BufferedImage[] {frame(t, 0), frame(t, 1)},
                    new String[] {description, description});
        }
    }

    /**
     * Draws a plane of the series.
     *
     * @param t the frame, from 0
     * @param z the plane, 0 or 1; plane 1's spots are dimmer
     * @return the 8-bit grey image
     */
    public static BufferedImage frame(final int t, final int z) {

        final BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // The background is drawn in scene coordinates, so it moves with the drift: at t =
                // 2, pixel x = 10 shows scene x = 4.
                final int sceneX = x - DRIFT[0] * t;
                final int sceneY = y - DRIFT[1] * t;
                double value = 24;
                for (final double[] blotch : BLOTCHES) {
                    value += blotch[3] * gauss(sceneX - blotch[0], sceneY - blotch[1], blotch[2]);
                }
                // The clamp keeps the blotchy level within 10 to 37, and the grain adds -8 to 8,
                // so background pixels run from 2 to 45 and are never 0. The grain's seed is the
                // scene position, so a scene point has the same grain in every frame and aligned
                // frames match exactly.
                value = Math.max(10, Math.min(value, 37))
                        + new Random(sceneX * 100003L + sceneY).nextInt(17) - 8;
                for (final int[] spot : SPOTS) {
                    // Spots are placed in image coordinates and move by their own motion plus the
                    // drift: spot 0 at t = 1 is centred at (41, 43).
                    value += (z == 0 ? 100 : 80) * gauss(x - spot[0] - (spot[2] + DRIFT[0]) * t,
                            y - spot[1] - (spot[3] + DRIFT[1]) * t, 1.5);
                }
                image.getRaster().setSample(x, y, 0, (int) Math.round(value));
            }
        }

        return image;
    }

    /**
     * Adds to a pipe an item of black 8-bit images, one plane per frame.
     *
     * @param pipe   the pipe
     * @param key    the key of the item
     * @param size   the width and height of an image
     * @param frames the number of frames
     * @return the item
     */
    public static ImageArrayPipeItem blank(final Pipe pipe, final String key, final int size,
                                           final int frames) {

        // Frames by 1 plane. A new TYPE_BYTE_GRAY image is all zeros, hence black.
        final ImageArrayPipeItem images = new ImageArrayPipeItem(key, "Images", pipe, size, size,
                "t", "z", frames, 1, "png");
        for (int t = 0; t < frames; t++) {
            images.setImage(t, 0, new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY));
        }
        pipe.add(images);

        return images;
    }

    /**
     * Computes a Gaussian of height 1.
     *
     * @param dx    the x distance from the centre
     * @param dy    the y distance from the centre
     * @param sigma the radius
     * @return the value
     */
    private static double gauss(final double dx, final double dy, final double sigma) {

        // The height is 1 at the centre. At one sigma away the value is e^-0.5, about 0.61.
        return Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
    }

    /**
     * Writes a multi-page TIFF file, each page with an ImageDescription.
     *
     * @param file         the file
     * @param pages        the pages
     * @param descriptions the description of each page
     * @throws IOException if the file cannot be written
     */
    public static void writeTiff(final File file, final BufferedImage[] pages,
                                 final String[] descriptions) throws IOException {

        // next() throws if ImageIO has no TIFF writer registered.
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // A write sequence makes each writeToSequence call append a page to the same file.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < pages.length; i++) {
                // Metadata is built from each page's own image type, so pages of different layouts
                // get matching tags. The descriptions array needs an entry for every page.
                final TIFFDirectory dir = TIFFDirectory.createFromMetadata(
                        writer.getDefaultImageMetadata(
                                ImageTypeSpecifier.createFromRenderedImage(pages[i]),
                                writer.getDefaultWriteParam()));
                dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance()
                        .getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION), TIFFTag.TIFF_ASCII, 1,
                        new String[] {descriptions[i]}));
                writer.writeToSequence(new IIOImage(pages[i], null, dir.getAsMetadata()), null);
            }
            // The sequence is ended while the stream is still open. The writer is disposed even
            // when writing fails.
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }
}
