package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;

/**
 * This is a panel that draws a picture of a lens given its type, radii of curvature, thickness, and diameter.
 */
public class LensPicturePanel extends LoggedPanel {

    /** A version number for this class. */
    private static final long serialVersionUID = 1L;

    /** The size of the border, as a fraction of the window size. */
    private static final double BORDER = 0.1;

    /** The synchronization object. */
    private final transient Object synch;

    /** The model defining the lens. */
    private transient LensModel model;

    /** The composite to use when drawing translucent items. */
    private final transient AlphaComposite alphaComp;

    /** The display scale (pixels per millimeter). */
    private transient double scale;

    /** Screen X for center of lens. */
    private transient int centerX;

    /** Screen Y for center of lens. */
    private transient int centerY;

    /**
     * Constructs a new {@code LensPicturePanel}.
     *
     * @param theModel the model of the lens
     */
    public LensPicturePanel(final LensModel theModel) {

        super();

        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(250, 250));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));

        this.synch = new Object();
        this.model = theModel;
        this.scale = 0.0;

        this.alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

        setFont(new Font("Serif", Font.PLAIN, (int) (getFont().getSize() * 1.5)));
    }

    /**
     * Sets the model of the lens to be modeled.
     *
     * @param theModel the model of the lens
     */
    public void setModel(final LensModel theModel) {
        synchronized (this.synch) {
            this.model = theModel;
        }

        repaint();
    }

    /**
     * Paints the panel.
     *
     * @param grx the graphics context to use for painting
     */
    @Override
    public void paintComponent(final Graphics grx) {

        super.paintComponent(grx);

        final Graphics2D g2d = (Graphics2D) grx;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Holds synch across drawing so setModel cannot swap the model between the scale and the
        // drawing.
        synchronized (this.synch) {
            if (this.model != null) {
                final double xExtentMM = this.model.getDiameterMM();
                // A thickness of 0 makes yScale infinite, and Math.min then uses xScale.
                final double yExtentMM = this.model.getThicknessMM();

                // The width keeps 20% for left and right borders; the height keeps 30%, leaving
                // room for the diameter label below the lens.
                final int xSize = getWidth() - (int) ((2.0 * BORDER) * getWidth());
                final int ySize = getHeight() - (int) ((3.0 * BORDER) * getHeight());

                final double xScale = xSize / xExtentMM;
                final double yScale = ySize / yExtentMM;

                // One scale for both axes keeps the curve's shape. Example: 250x250 panel, d=25,
                // t=5: xScale=200/25=8, yScale=175/5=35, scale=8.
                this.scale = Math.min(xScale, yScale);

                this.centerX = getWidth() / 2;
                // centerY is the back face line: halfway down plus half the lens height. With the
                // example numbers (250+40)/2=145.
                this.centerY = (int) ((getHeight() + yExtentMM * this.scale) / 2.0);

                drawModel(g2d);
            }
        }
    }

    /**
     * Paints the plot.
     *
     * @param g2d the graphics context to use for painting
     */
    private void drawModel(final Graphics2D g2d) {

        final double diam = this.model.getDiameterMM();
        final double rad = this.model.getFrontRadiusMM();
        final double thick = this.model.getThicknessMM();

        g2d.setColor(Color.BLACK);

        // The circle centre sits rad below the lens top, so the arc peaks exactly thick above the
        // flat back.
        final double lensCenterY = thick - rad;
        final int len = (int) Math.round(diam * this.scale);
        g2d.drawLine(this.centerX - len / 2, this.centerY, this.centerX + len / 2, this.centerY);

        int xPix;
        double xPos;
        int yPix;
        double yPos;
        // The front arc is plotted one pixel per column; columns where |x| reaches the radius have
        // no arc point and are skipped.
        for (int x = -len / 2; x <= len / 2; ++x) {
            xPos = x / this.scale;
            if (Math.abs(xPos) < rad) {
                // acos then sin gives sqrt(rad^2 - x^2), the arc height above the circle centre,
                // taken as positive.
                final double angle = Math.acos(xPos / rad);
                yPos = rad * Math.sin(angle);
                yPix = this.centerY - (int) Math.round((yPos + lensCenterY) * this.scale);

                g2d.drawLine(this.centerX + x, yPix, this.centerX + x, yPix);
            }
        }

        // The two edge verticals join the arc ends down to the flat back to close the outline.
        xPix = -len / 2;
        xPos = xPix / this.scale;
        if (Math.abs(xPos) < rad) {
            final double angle = Math.acos(xPos / rad);
            yPos = rad * Math.sin(angle);
            yPix = this.centerY - (int) Math.round((yPos + lensCenterY) * this.scale);

            g2d.drawLine(this.centerX + xPix, yPix, this.centerX + xPix, this.centerY);
        }

        xPix = len / 2;
        xPos = xPix / this.scale;
        if (Math.abs(xPos) < rad) {
            final double angle = Math.acos(xPos / rad);
            yPos = rad * Math.sin(angle);
            yPix = this.centerY - (int) Math.round((yPos + lensCenterY) * this.scale);

            g2d.drawLine(this.centerX + xPix, yPix, this.centerX + xPix, this.centerY);
        }

        modelDimensions(g2d, len);
    }

    /**
     * Paints the dimension lines within the lens layout.
     *
     * @param g2d the graphics context to use for painting
     * @param len the width of the lens in pixels
     */
    private void modelDimensions(final Graphics2D g2d, final int len) {

        g2d.setColor(Color.BLUE);

        final double thick = this.model.getThicknessMM();

        final FontMetrics fm = g2d.getFontMetrics();

        // The original composite is saved so only the extension lines are drawn at 30% opacity and
        // the arrows stay solid.
        final Composite orig = g2d.getComposite();

        int xPix;
        int yPix;

        // Draw dimension line for lens thickness
        final int backOfLens = this.centerY;
        xPix = this.centerX - len / 2 - 10;
        final double yPos = thick;
        yPix = this.centerY - (int) Math.round(yPos * this.scale);

        g2d.setComposite(this.alphaComp);
        g2d.drawLine(xPix - 5, yPix, xPix + len / 3, yPix);
        g2d.drawLine(xPix - 5, this.centerY, xPix + 7, this.centerY);

        g2d.setComposite(orig);
        // Each line is drawn twice, one pixel apart, to give a two-pixel stroke.
        g2d.drawLine(xPix, this.centerY - 1, xPix, yPix + 1);
        g2d.drawLine(xPix + 1, this.centerY - 1, xPix + 1, yPix + 1);

        g2d.drawLine(xPix, yPix + 1, xPix - 3, yPix + 4);
        g2d.drawLine(xPix + 1, yPix + 1, xPix + 4, yPix + 4);

        g2d.drawLine(xPix, this.centerY - 1, xPix - 3, this.centerY - 4);
        g2d.drawLine(xPix + 1, this.centerY - 1, xPix + 4, this.centerY - 4);

        // The "t" label sits midway between the back and the top, shifted by half the ascent so it
        // looks vertically centred.
        yPix = (yPix + this.centerY - 1) / 2 + fm.getAscent() / 2;
        String str = "t";

        g2d.drawString(str, xPix - fm.stringWidth(str) - 2, yPix);

        // Draw dimension line for lens diameter
        str = "d";
        // The diameter dimension runs just below the back face; backOfLens keeps centerY for this
        // after yPix is reused.
        yPix = backOfLens + 3 + fm.getAscent() / 2;

        // Back of lens, at right edge
        xPix = this.centerX + len / 2 - 1;
        g2d.setComposite(this.alphaComp);
        g2d.drawLine(xPix + 1, yPix + 5, xPix + 1, backOfLens + 2);

        g2d.setComposite(orig);
        g2d.drawLine(xPix, yPix, xPix - 20, yPix);
        g2d.drawLine(xPix, yPix + 1, xPix - 20, yPix + 1);

        g2d.drawLine(xPix, yPix, xPix - 3, yPix - 3);
        g2d.drawLine(xPix, yPix + 1, xPix - 3, yPix + 4);

        // The "d" label is placed left of the 20-pixel right arrow; the left segment then starts 2
        // pixels before it.
        xPix = xPix - 22 - fm.stringWidth(str);
        g2d.drawString(str, xPix, yPix - 1 + fm.getAscent() / 2);

        xPix = xPix - 2;
        g2d.drawLine(xPix, yPix, this.centerX - len / 2 + 1, yPix);
        g2d.drawLine(xPix, yPix + 1, this.centerX - len / 2 + 1, yPix + 1);

        // Back of lens, at left edge
        xPix = this.centerX - len / 2 + 1;
        g2d.setComposite(this.alphaComp);
        g2d.drawLine(xPix - 1, yPix + 5, xPix - 1, backOfLens + 2);

        g2d.setComposite(orig);
        g2d.drawLine(xPix, yPix, xPix + 3, yPix - 3);
        g2d.drawLine(xPix, yPix + 1, xPix + 3, yPix + 4);
    }
}
