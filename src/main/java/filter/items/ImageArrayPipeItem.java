package filter.items;

import filter.Pipe;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * A pipe item holding a grid of images, x being the time and y the Z plane, with their scale.
 * It is saved as one file per image, "&lt;x label&gt;&lt;x&gt;_&lt;y label&gt;&lt;y&gt;" (both
 * from 1) in the item's format, and "scale.csv".
 */
public class ImageArrayPipeItem extends PipeItem {

    /** The images, by x and y; null where unset. */
    private final BufferedImage[][] images;

    /** The label of the x axis. */
    private final String xLabel;

    /** The label of the y axis. */
    private final String yLabel;

    /** The image format name the images are saved in. */
    private final String format;

    /** The width of the images. */
    private int imageWidth;

    /** The height of the images. */
    private int imageHeight;

    /** The size of a pixel in metres; 0 while unknown. */
    private double metersPerPixel;

    /** The spacing of the Z planes in metres; 0 while unknown. */
    private double planeSpacing;

    /**
     * Constructs a new {@code ImageArrayPipeItem} with no images set.
     *
     * @param key         the key
     * @param description the description
     * @param pipe        the pipe the item is made for
     * @param width       the width of the images
     * @param height      the height of the images
     * @param theXLabel   the label of the x axis
     * @param theYLabel   the label of the y axis
     * @param xSize       the number of images along x
     * @param ySize       the number of images along y
     * @param theFormat   the image format name the images are saved in, such as "png"
     */
    public ImageArrayPipeItem(final String key, final String description, final Pipe pipe,
                              final int width, final int height, final String theXLabel,
                              final String theYLabel, final int xSize, final int ySize,
                              final String theFormat) {

        // The pipe is taken only to pass to PipeItem; the constructor keeps no reference to it
        // here.
        super(key, description, pipe);

        this.imageWidth = width;
        this.imageHeight = height;
        this.xLabel = theXLabel;
        this.yLabel = theYLabel;
        // Every column gets ySize entries, so the grid is rectangular and getYSize can read the
        // first column. A negative size throws NegativeArraySizeException.
        this.images = new BufferedImage[xSize][ySize];
        this.format = theFormat;
    }

    /**
     * Gets an image.
     *
     * @param x the x index
     * @param y the y index
     * @return the image, or null if unset
     */
    public BufferedImage getImage(final int x, final int y) {

        return this.images[x][y];
    }

    /**
     * Sets an image; the item keeps the object itself, so later drawing on it shows.
     *
     * @param x     the x index
     * @param y     the y index
     * @param image the image
     */
    public void setImage(final int x, final int y, final BufferedImage image) {

        this.images[x][y] = image;
    }

    /**
     * Gets the number of images along x.
     *
     * @return the number
     */
    public int getXSize() {

        return this.images.length;
    }

    /**
     * Gets the number of images along y.
     *
     * @return the number
     */
    public int getYSize() {

        // With xSize 0 there is no first column to read, so the y size is reported as 0.
        return this.images.length == 0 ? 0 : this.images[0].length;
    }

    /**
     * Gets the width of the images.
     *
     * @return the width
     */
    public int getImageWidth() {

        return this.imageWidth;
    }

    /**
     * Sets the width of the images.
     *
     * @param width the width
     */
    public void setImageWidth(final int width) {

        this.imageWidth = width;
    }

    /**
     * Gets the height of the images.
     *
     * @return the height
     */
    public int getImageHeight() {

        return this.imageHeight;
    }

    /**
     * Sets the height of the images.
     *
     * @param height the height
     */
    public void setImageHeight(final int height) {

        this.imageHeight = height;
    }

    /**
     * Gets the label of the x axis.
     *
     * @return the label
     */
    public String getXLabel() {

        return this.xLabel;
    }

    /**
     * Gets the label of the y axis.
     *
     * @return the label
     */
    public String getYLabel() {

        return this.yLabel;
    }

    /**
     * Gets the size of a pixel.
     *
     * @return the size in metres, or 0 if unknown
     */
    public double getMetersPerPixel() {

        return this.metersPerPixel;
    }

    /**
     * Sets the size of a pixel.
     *
     * @param meters the size in metres
     */
    public void setMetersPerPixel(final double meters) {

        this.metersPerPixel = meters;
    }

    /**
     * Sets the spacing of the Z planes.
     *
     * @param meters the spacing in metres
     */
    public void setPlaneSpacing(final double meters) {

        this.planeSpacing = meters;
    }

    /**
     * Asks the user for the size of a pixel and stores a positive answer. Without a display
     * there is no one to ask, which counts as no answer.
     *
     * @param parent       the parent of the dialog, or null
     * @param defaultValue the size offered, in metres
     * @return true if a positive number was given and stored; false on cancel or bad input
     */
    public boolean promptForScale(final Component parent, final double defaultValue) {

        boolean stored = false;

        // JOptionPane cannot open a dialog without a display and throws HeadlessException, so the
        // dialog is skipped and nothing is stored.
        if (!GraphicsEnvironment.isHeadless()) {
            final Object answer = JOptionPane.showInputDialog(parent,
                    "Size of a pixel of " + getKey() + " in metres:", "Image scale",
                    JOptionPane.QUESTION_MESSAGE, null, null, Double.toString(defaultValue));
            try {
                // A cancelled dialog returns null, which maps to 0.0 and fails the positive test
                // below. Double.parseDouble ignores leading and trailing whitespace, so " 2.5e-7 "
                // is accepted.
                final double value = answer == null ? 0.0 : Double.parseDouble(answer.toString());
                // Zero, negative numbers and NaN all fail this test, so they leave the stored size
                // unchanged.
                if (value > 0.0) {
                    this.metersPerPixel = value;
                    stored = true;
                }
            } catch (final NumberFormatException ex) {
                // Bad input stores nothing, so the result stays false.
            }
        }

        return stored;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void write(final File folder) throws IOException {

        for (int x = 0; x < this.images.length; x++) {
            for (int y = 0; y < this.images[x].length; y++) {
                // Indices are written from 1. For example, with labels "t" and "z", format "png",
                // x 0 and y 2, the name is "t1_z3.png".
                final File file = new File(folder, this.xLabel + (x + 1) + "_" + this.yLabel
                        + (y + 1) + "." + this.format);
                // Unset cells write no file. ImageIO.write returns false when it has no writer for
                // the format, so that case is raised as an error rather than ignored.
                if (this.images[x][y] != null
                        && !ImageIO.write(this.images[x][y], this.format, file)) {
                    throw new IOException("No writer of " + this.format + " for " + file);
                }
            }
        }
        // Unknown values are written as 0.0 because the fields start at 0.
        writeText(folder, "scale.csv", "metres per pixel, plane spacing in metres" + Pipe.CRLF
                + this.metersPerPixel + ", " + this.planeSpacing + Pipe.CRLF);
    }
}
