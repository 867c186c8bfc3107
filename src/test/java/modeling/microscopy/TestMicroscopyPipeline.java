package modeling.microscopy;

import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImageArrayPipeItem;
import filter.items.ImagePoint;
import filter.items.PointSetArrayPipeItem;

import java.awt.HeadlessException;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the microscopy pipeline on series made by {@code MetaMorphSeries}, headless.
 */
public class TestMicroscopyPipeline {

    /** The messages of the option panes made since the last test began. */
    static final List<Object> MESSAGES = new ArrayList<Object>(2);

    /** The folder of each test. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The reader gives the sequence name, the time stamps with their sets, the images by t and z
     * and the plane spacing, and saves them into subfolders.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void readerLoadsSeries() throws Exception {

        final File dir = this.folder.getRoot();
        // Four frames, split into two sets of two.
        MetaMorphSeries.make(dir, 4);
        final Pipe pipe = new Pipe(dir);
        new MetaMorphReaderFilter().filter(new FilterTreeExecutor(pipe), pipe);

        final ImageArrayPipeItem raw = (ImageArrayPipeItem) pipe.get("raw_images");
        // The X size counts time points and the Y size counts planes.
        Assert.assertEquals(4, raw.getXSize());
        Assert.assertEquals(2, raw.getYSize());
        for (int t = 0; t < 4; t++) {
            for (int z = 0; z < 2; z++) {
                // The seeded background makes frame() repeat exactly, so read planes must match to
                // the pixel.
                Assert.assertArrayEquals(pixels(MetaMorphSeries.frame(t, z)),
                        pixels(raw.getImage(t, z)));
            }
        }
        Assert.assertEquals("seq\r\n", read(dir, "sequence_name/sequence_name.txt"));
        Assert.assertEquals("time point, time, set\r\n"
                + "1, 2008-12-17 01:45:00.500, Set 1\r\n2, 2008-12-17 01:45:02.500, Set 1\r\n"
                + "3, 2008-12-17 01:45:04.500, Set 2\r\n4, 2008-12-17 01:45:06.500, Set 2\r\n",
                read(dir, "time_series/time_series.csv"));
        Assert.assertTrue(new File(dir, "raw_images/t4_z2.tif").isFile());
        // Headless, no scale is set, so metres per pixel is 0.0. ZStepSize 0.5 microns gives
        // 5.0E-7 m.
        Assert.assertEquals("metres per pixel, plane spacing in metres\r\n0.0, 5.0E-7\r\n",
                read(dir, "raw_images/scale.csv"));
    }

    /**
     * An RGB plane is read whole, each band in its place.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void readerKeepsRgbPlanes() throws Exception {

        final File dir = this.folder.getRoot();
        final BufferedImage rgb = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(3, 4, 0x123456);
        // An empty .nd file is enough to name the sequence "rgb".
        Assert.assertTrue(new File(dir, "rgb.nd").createNewFile());
        MetaMorphSeries.writeTiff(new File(dir, "rgb_t1.tif"), new BufferedImage[] {rgb},
                new String[] {"<MetaData/>"});
        final Pipe pipe = new Pipe(dir);
        new MetaMorphReaderFilter().filter(new FilterTreeExecutor(pipe), pipe);

        // getRGB puts alpha in the top byte, so only the colour bits are compared.
        Assert.assertEquals(0x123456, ((ImageArrayPipeItem) pipe.get("raw_images"))
                .getImage(0, 0).getRGB(3, 4) & 0xffffff);
    }

    /**
     * Without a .nd file the reader reports that there is no sequence, and it reports a file of
     * 32-bit grey planes, whose layout it does not take, as unreadable. Headless, its error
     * dialog cannot open, so the message is taken from the option pane as it is made.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void readerReportsErrors() throws Exception {

        final File dir = this.folder.getRoot();
        MetaMorphSeries.make(dir, 1);
        // Deleting the .nd file leaves the TIFF but no sequence.
        Assert.assertTrue(new File(dir, "seq.nd").delete());
        Assert.assertEquals("No metaMorph sequences to read.", readerError(dir));

        Assert.assertTrue(new File(dir, "seq.nd").createNewFile());
        // One float band per pixel makes a 32-bit grey plane.
        final ComponentColorModel grey = new ComponentColorModel(ColorSpace.getInstance(
                ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        final File file = new File(dir, "seq_t1.tif");
        MetaMorphSeries.writeTiff(file, new BufferedImage[] {new BufferedImage(grey,
                grey.createCompatibleWritableRaster(16, 16), false, null)},
                new String[] {"<MetaData/>"});
        Assert.assertEquals("Error reading file: " + file.getAbsolutePath(), readerError(dir));
    }

    /**
     * A reader whose run is cancelled before it loads stops without an error and without the
     * images.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void readerStopsWhenCancelled() throws Exception {

        final File dir = this.folder.getRoot();
        MetaMorphSeries.make(dir, 2);
        final Pipe pipe = new Pipe(dir);
        final FilterTreeExecutor executor = new FilterTreeExecutor(pipe);
        // Cancelled before the reader starts.
        executor.cancel(false);
        new MetaMorphReaderFilter().filter(executor, pipe);

        Assert.assertNull(pipe.get("raw_images"));
    }

    /**
     * Through the executor, motion compensation's shifts undo the drift, and the maxima finder
     * finds each spot and its own motion per frame in maxima_and_motion.csv.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void compensationAndMaximaFinder() throws Exception {

        final int frames = 4;
        final File dir = this.folder.getRoot();
        MetaMorphSeries.make(dir, frames);
        final Pipe pipe = new Pipe(dir);
        new MetaMorphReaderFilter().filter(new FilterTreeExecutor(pipe), pipe);
        ((ImageArrayPipeItem) pipe.get("raw_images")).setMetersPerPixel(1.0e-7);
        final FilterTreeExecutor executor = new FilterTreeExecutor(pipe,
                PipelineMain.bind(new MotionCompensationFilter(), "raw_images"),
                PipelineMain.bind(new MaximaFinderFilter(), "stabilized_images"));
        executor.run();
        Assert.assertTrue(executor.get().booleanValue());

        final ImageArrayPipeItem stable = (ImageArrayPipeItem) pipe.get("stabilized_images");
        for (int t = 1; t < frames; t++) {
            // Shifted frames leave black borders, which sameShare skips. More than 95% of the
            // pixels with data in both frames must be equal.
            Assert.assertTrue("frame " + t, sameShare(stable.getImage(0, 0),
                    stable.getImage(t, 0)) > 0.95);
        }

        final List<String> expected = new ArrayList<String>(24);
        // The finder writes no rows for the last frame. The rows therefore cover frames - 1 times,
        // 2 planes and 3 spots, 18 in all.
        for (int t = 0; t < frames - 1; t++) {
            for (int z = 0; z < 2; z++) {
                // Spot 0 at t = 0 is expected at (36 + 9, 40 + 6) = (45, 46).
                for (final int[] spot : MetaMorphSeries.SPOTS) {
                    // The last frame, drifted furthest, lands at 0; frame 0 at 3 drifts.
                    expected.add((t + 1) + ", " + (z + 1) + ", "
                            + (spot[0] + spot[2] * t + MetaMorphSeries.DRIFT[0] * (frames - 1))
                            + ", "
                            + (spot[1] + spot[3] * t + MetaMorphSeries.DRIFT[1] * (frames - 1))
                            + ", " + spot[2] + ", " + spot[3]);
                }
            }
        }
        final List<String> lines = Files.readAllLines(new File(dir, "maxima_and_motion.csv")
                .toPath());
        Assert.assertEquals("time, plane, x, y, move x, move y", lines.remove(0));
        // The test does not fix the row order in the file, so both lists are sorted.
        Collections.sort(expected);
        Collections.sort(lines);
        Assert.assertEquals(expected, lines);
        Assert.assertTrue(new File(dir, "marked_images/t1_z1.png").isFile());
    }

    /**
     * The executor stops when a filter cancels the run (no scale given), before the next
     * filter and without saving; and it reports a filter's failure and stops.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void executorStops() throws Exception {

        final File dir = this.folder.getRoot();
        final Pipe pipe = new Pipe(dir);
        // No scale is set, so the compensation filter asks for one and, headless, cancels.
        MetaMorphSeries.blank(pipe, "raw_images", 32, 2);

        final FilterTreeExecutor declined = new FilterTreeExecutor(pipe,
                PipelineMain.bind(new MotionCompensationFilter(), "raw_images"),
                PipelineMain.bind(new MaximaFinderFilter(), "stabilized_images"));
        declined.run();
        Assert.assertTrue(declined.isCancelled());
        Assert.assertNull(pipe.get("maxima"));
        // Nothing is saved, so the folder stays empty.
        Assert.assertEquals(0, dir.list().length);

        final FilterTreeExecutor failing = new FilterTreeExecutor(pipe,
                new MotionCompensationFilter(),
                PipelineMain.bind(new MaximaFinderFilter(), "raw_images"));
        final BlockingQueue<Object> status = new LinkedBlockingQueue<Object>();
        // Status events are queued. poll waits up to 5 s for each and gives null if none comes.
        failing.addPropertyChangeListener(evt -> {
            if ("status".equals(evt.getPropertyName())) {
                status.add(evt.getNewValue());
            }
        });
        failing.run();
        Assert.assertFalse(failing.get().booleanValue());
        // The failure stops the run before the maxima finder.
        Assert.assertNull(pipe.get("maxima"));
        Assert.assertEquals("Motion Compensation: started", status.poll(5, TimeUnit.SECONDS));
        Assert.assertEquals("Motion Compensation: failed: Input 'Images to stabilize' finds no "
                + "ImageArrayPipeItem under key null", status.poll(5, TimeUnit.SECONDS));
    }

    /**
     * The maxima editor filter matches the points again after editing. Headless, the editor
     * window does not open, so the test moves the frame 2 point itself, as the editor does (a new
     * point without velocity), 8 pixels right: the frame 1 point, now out of reach, loses the
     * finder's move, and the moved point gets its move to frame 3. The last frame is empty, as
     * the finder leaves it: the frame 3 point keeps its move there.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void editorMatchesAgain() throws Exception {

        final File dir = this.folder.getRoot();
        final Pipe pipe = new Pipe(dir);
        MetaMorphSeries.blank(pipe, "stabilized_images", 64, 4).setMetersPerPixel(1.0e-7);
        final PointSetArrayPipeItem maxima = new PointSetArrayPipeItem("maxima", "Maxima", pipe,
                4, 1);
        pipe.add(maxima);
        for (int t = 0; t < 3; t++) {
            // The points are (20, 20), (25, 23) and (30, 26), each with move (5, 3).
            maxima.addPoint(t, 0, new ImagePoint(20 + 5 * t, 20 + 3 * t, 5, 3));
        }
        // Replaces the frame 1 point (25, 23) with (33, 23), 8 pixels right and without velocity.
        maxima.removePoint(1, 0, 0);
        maxima.addPoint(1, 0, new ImagePoint(33, 23, -99999, -99999));

        PipelineMain.bind(new MaximaEditorFilter(), "stabilized_images", "maxima")
                .filter(new FilterTreeExecutor(pipe), pipe);

        final String moves = "time, plane, x, y, move x, move y\r\n"
                + "1, 1, 20, 20, -99999, -99999\r\n2, 1, 33, 23, -3, 3\r\n"
                + "3, 1, 30, 26, 5, 3\r\n";
        // (20, 20) + (5, 3) = (25, 23) has no point left near it, so the first point loses its
        // move. The point (33, 23) moves (-3, 3) to (30, 26).
        Assert.assertEquals(moves, read(dir, "edited_maxima_and_motion.csv"));
        // The edited set also keeps the frame 4 point (35, 29) = (30, 26) + (5, 3), without
        // velocity.
        Assert.assertEquals(moves + "4, 1, 35, 29, -99999, -99999\r\n",
                read(dir, "edited_maxima/edited_maxima.csv"));
    }

    /**
     * The maxima editor filter matches points that lie within 8 pixels of the image's edges.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void editorMatchesAtEdges() throws Exception {

        final File dir = this.folder.getRoot();
        final Pipe pipe = new Pipe(dir);
        MetaMorphSeries.blank(pipe, "stabilized_images", 32, 2).setMetersPerPixel(1.0e-7);
        final PointSetArrayPipeItem maxima = new PointSetArrayPipeItem("maxima", "Maxima", pipe,
                2, 1);
        pipe.add(maxima);
        // (2, 28) and (4, 30) lie 2 and 4 pixels from the left edge, and 4 and 2 from the bottom
        // of the 32-pixel image.
        maxima.addPoint(0, 0, new ImagePoint(2, 28, -99999, -99999));
        maxima.addPoint(1, 0, new ImagePoint(4, 30, -99999, -99999));

        PipelineMain.bind(new MaximaEditorFilter(), "stabilized_images", "maxima")
                .filter(new FilterTreeExecutor(pipe), pipe);

        // Only the first frame has a row, holding the move (2, 2) between the two points.
        Assert.assertEquals("time, plane, x, y, move x, move y\r\n1, 1, 2, 28, 2, 2\r\n",
                read(dir, "edited_maxima_and_motion.csv"));
    }

    /**
     * Runs the reader on a folder where it fails, and gets the message of its error dialog.
     *
     * @param dir the folder
     * @return the message
     * @throws Exception if the reader does not fail with the dialog
     */
    private static Object readerError(final File dir) throws Exception {

        final Pipe pipe = new Pipe(dir);
        // MESSAGES is static, so it is cleared for each call.
        MESSAGES.clear();
        // Makes option panes use MessageRecorder. The second entry maps the class name to the
        // class itself, so UIManager need not load it through a class loader.
        UIManager.put("OptionPaneUI", MessageRecorder.class.getName());
        UIManager.put(MessageRecorder.class.getName(), MessageRecorder.class);
        try {
            new MetaMorphReaderFilter().filter(new FilterTreeExecutor(pipe), pipe);
            Assert.fail("the reader read " + dir);
        } catch (final HeadlessException ex) {
            Assert.assertEquals(1, MESSAGES.size());
        } finally {
            // Removes the override so later panes get the default look.
            UIManager.put("OptionPaneUI", null);
        }

        return MESSAGES.get(0);
    }

    /**
     * Gets the samples of an image's first band.
     *
     * @param image the image
     * @return the samples, row by row
     */
    private static int[] pixels(final BufferedImage image) {

        // Only band 0 is taken, so both images are compared as flat arrays of samples.
        return image.getRaster().getSamples(0, 0, image.getWidth(), image.getHeight(), 0,
                (int[]) null);
    }

    /**
     * Gets the share of the pixels where both images have data that are equal in both.
     *
     * @param first  an image
     * @param second an image of the same size
     * @return the share, 0 to 1
     */
    private static double sameShare(final BufferedImage first, final BufferedImage second) {

        int both = 0;
        int same = 0;
        for (int y = 0; y < first.getHeight(); y++) {
            for (int x = 0; x < first.getWidth(); x++) {
                // & 0xff keeps the blue byte, which equals the grey value in a grey image.
                final int a = first.getRGB(x, y) & 0xff;
                final int b = second.getRGB(x, y) & 0xff;
                // Background pixels are at least 2, so 0 marks only the black border left by a
                // shift.
                if (a != 0 && b != 0) {
                    both++;
                    same += a == b ? 1 : 0;
                }
            }
        }

        // If no pixel has data in both images, this is 0.0 / 0 = NaN, which fails any >
        // comparison.
        return (double) same / both;
    }

    /**
     * Reads a text file.
     *
     * @param dir  the folder
     * @param name the path of the file in the folder
     * @return the text
     * @throws Exception if the file cannot be read
     */
    private static String read(final File dir, final String name) throws Exception {

        return Files.readString(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }

    /**
     * An option pane look that notes each pane's message as the pane is made.
     */
    public static final class MessageRecorder extends BasicOptionPaneUI {

        /**
         * Notes a pane's message and gives it the basic look.
         *
         * @param pane the option pane
         * @return the look
         */
        public static ComponentUI createUI(final JComponent pane) {

            // UIManager calls this static method for each new pane.
            MESSAGES.add(((JOptionPane) pane).getMessage());

            // A plain BasicOptionPaneUI is returned, so the recorder only notes the message.
            return new BasicOptionPaneUI();
        }
    }
}
