package math.grapher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Draws curves as lines on a plot of a fixed pixel size, and exports the plot as a PNG image. The
 * first curve is blue and the second dark red. The only labels are the limits of each axis, in
 * the same font size at every plot size.
 */
public class Grapher {

    /** The curve colours, used in turn. */
    private static final Color[] COLORS = {Color.BLUE, new Color(128, 0, 0)};

    /** The label font. */
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    /** The space, in pixels, between the plot and the image edges or labels. */
    private static final int GAP = 8;

    /** The plot image. */
    private final BufferedImage image;

    /**
     * Constructs a new {@code Grapher} with a blank plot.
     *
     * @param width the plot width, in pixels
     * @param height the plot height, in pixels
     */
    public Grapher(final int width, final int height) {

        super();

        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Draws curves, replacing the previous plot. The axes span the range of all the points.
     *
     * @param curves the curves
     */
    public void graph(final IGraphable[] curves) {

        // Starting at the infinities lets the first value replace each limit.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (final IGraphable curve : curves) {
            for (final double x : curve.getXValues()) {
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
            }
            for (final double y : curve.getYValues()) {
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // A flat range would make the scale divide by zero. For example, every x at 5 gives an
        // axis from 5 to 6.
        if (maxX <= minX) {
            maxX = minX + 1.0;
        }
        if (maxY <= minY) {
            maxY = minY + 1.0;
        }

        final Graphics2D g2d = this.image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());

        g2d.setFont(FONT);
        final FontMetrics metrics = g2d.getFontMetrics();
        final String minYText = label(minY);
        final String maxYText = label(maxY);
        final String minXText = label(minX);
        final String maxXText = label(maxX);

        // The left margin fits the wider Y label plus a gap on each side. For example, with a
        // 30-pixel label, left is 46.
        final int left = 2 * GAP
            + Math.max(metrics.stringWidth(minYText), metrics.stringWidth(maxYText));
        // The max X label is centred on the axis end, so only half its width must fit inside the
        // image.
        final int right = this.image.getWidth() - GAP - metrics.stringWidth(maxXText) / 2;
        // The max Y label is centred on the top of the axis, so half its ascent must fit above it.
        final int top = GAP + metrics.getAscent() / 2;
        // Room is left below the axis for the X labels and two gaps.
        final int bottom = this.image.getHeight() - 2 * GAP - metrics.getHeight();

        g2d.setColor(Color.BLACK);
        g2d.drawLine(left, top, left, bottom);
        g2d.drawLine(left, bottom, right, bottom);
        final int textY = bottom + GAP + metrics.getAscent();
        g2d.drawString(minXText, left - metrics.stringWidth(minXText) / 2, textY);
        g2d.drawString(maxXText, right - metrics.stringWidth(maxXText) / 2, textY);
        final int textX = left - GAP;
        g2d.drawString(minYText, textX - metrics.stringWidth(minYText),
            bottom + metrics.getAscent() / 2);
        g2d.drawString(maxYText, textX - metrics.stringWidth(maxYText),
            top + metrics.getAscent() / 2);

        // Pixels per unit. For example, 300 pixels over the range 0 to 10 gives 30.
        final double scaleX = (right - left) / (maxX - minX);
        final double scaleY = (bottom - top) / (maxY - minY);
        g2d.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < curves.length; ++i) {
            final double[] xValues = curves[i].getXValues();
            final double[] yValues = curves[i].getYValues();
            final Path2D.Double path = new Path2D.Double();
            // The loop follows the X array, so a Y array shorter than it throws
            // ArrayIndexOutOfBoundsException.
            for (int j = 0; j < xValues.length; ++j) {
                final double px = left + (xValues[j] - minX) * scaleX;
                // Image y grows downward, so values are measured up from the bottom of the axis.
                final double py = bottom - (yValues[j] - minY) * scaleY;
                if (j == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            // Colours cycle, so a third curve is blue again.
            g2d.setColor(COLORS[i % COLORS.length]);
            g2d.draw(path);
        }

        // Releases the graphics context made for this drawing.
        g2d.dispose();
    }

    /**
     * Writes the plot to a PNG file.
     *
     * @param file the file
     * @throws IOException if the file cannot be written
     */
    public void export(final File file) throws IOException {

        ImageIO.write(this.image, "png", file);
    }

    /**
     * Formats an axis limit with three significant digits.
     *
     * @param value the limit
     * @return the label
     */
    private static String label(final double value) {

        // Locale.ROOT keeps '.' as the decimal mark. For example, 0.5 gives "0.500" and 1234.5
        // gives "1.23e+03".
        return String.format(Locale.ROOT, "%.3g", Double.valueOf(value));
    }
}
