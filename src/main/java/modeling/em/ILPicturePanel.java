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
 * This logged {@code LoggedPanel} presents a visualization of the model.
 */
public class ILPicturePanel extends LoggedPanel {

    /** A serial version UID for serializable class. */
    private static final long serialVersionUID = 1L;

    /** The amount of space to leave around the extremeties. */
    private static final double BORDER = 0.10;

    /** An object used to synchronize access to data. */
    private final transient Object synch;

    /** The model. */
    private transient ILModel model;

    /** Alpha composite to reduce contrast of witness lines. */
    private final transient AlphaComposite alphaComp;

    /** The scale for converting millimeters to pixels. */
    private transient double scale;

    /** The X-pixel for the vertical center line (X=0). */
    private transient int centerX;

    /** The Y-pixel for the horizontal center line (Y=0). */
    private transient int centerY;

    /**
     * Constructs a new {@code ILPicturePanel}.
     *
     * @param theModel the theoretical model data
     */
    public ILPicturePanel(final ILModel theModel) {

        // Preferred size only sets the layout's starting size; every paint rescales to the actual
        // width and height.
        super();

        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(250, 400));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));

        this.synch = new Object();
        this.model = theModel;
        this.scale = 0.0;

        // Draws at 30% opacity over what is already painted. Used for witness and guide lines so
        // they stay lighter than the dimension lines.
        this.alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

        final Font orig = getFont();
        // The labels are drawn at 1.5 times the default font size, for example 12 pt becomes 18
        // pt. The cast truncates.
        setFont(new Font("Serif", Font.PLAIN, (int) (orig.getSize() * 1.5)));
    }

    /**
     * Sets the model and refresh the panel to re-draw it.
     *
     * @param theModel the model
     */
    public void setModel(final ILModel theModel) {

        // Holds the same lock as paintComponent, so a paint never sees the model change partway
        // through.
        synchronized (this.synch) {
            this.model = theModel;
        }
        // repaint is outside the lock. It only queues a paint, which takes the lock again when it
        // runs.
        repaint();
    }

    /**
     * Paints the component.
     *
     * @param grx the graphics context on which to draw
     */
    @Override
    public void paintComponent(final Graphics grx) {

        super.paintComponent(grx);

        final Graphics2D g2d = (Graphics2D) grx;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // scale, centerX and centerY are recomputed here under the lock before any drawing method
        // reads them. The draw helpers must only be called from this block.
        synchronized (this.synch) {
            if (this.model != null) {
                final double xExtentMM = computeXExtent();
                final double yExtentMM = computeYExtent();
                // Leaves 10% of the width free on each side. For example, a width of 250 gives 250
                // - 50 = 200 usable pixels.
                final int xSize = getWidth() - ((int) (BORDER * 2.0 * getWidth()));
                // Leaves 30% of the height free, which is more than the sides get. For example, a
                // height of 400 gives 400 - 120 = 280 usable pixels.
                final int ySize = getHeight() - ((int) (BORDER * 3.0 * getHeight()));
                final double xScale = xSize / xExtentMM;
                final double yScale = ySize / yExtentMM;

                // Takes the smaller scale so that one millimetre is the same number of pixels on
                // both axes. This keeps angles and curvature true to the model.
                this.scale = Math.min(xScale, yScale);

                // X=0 is always the horizontal middle of the panel. The drawing is symmetric about
                // this line.
                this.centerX = getWidth() / 2;
                this.centerY = computeCenterY(yExtentMM);

                drawModel(g2d);
                drawData(g2d);
            }
        }
    }

    /**
     * Computes the x-extent of the results to be plotted (in mm).
     *
     * @return the extent
     */
    private double computeXExtent() {

        double xExtentMM = this.model.getLens().getDiameterMM();

        if (this.model != null) {
            // If foci are far apart, might need horizontal room for them...
            final double focalWidth = 2.0 * this.model.getFociOffsetMM();
            // The width is the lens diameter or the span of the foci at -H and +H, whichever is
            // larger.
            if (focalWidth > xExtentMM) {
                xExtentMM = focalWidth;
            }
        }

        return xExtentMM;
    }

    /**
     * Computes the y-extent of the results to be plotted (in mm).
     *
     * @return the extent
     */
    private double computeYExtent() {

        final double yExtentMM;
        // When the back focal length plus the Z center is larger than the thickness plus the
        // diameter, the extent is the thickness plus the diameter plus the back focal length.
        // Otherwise it is twice the thickness plus the diameter.
        if (this.model != null &&
                this.model.getBackFocalLengthMM() + this.model.getZCenterMM() >
                        this.model.getLens().getThicknessMM() + this.model.getLens().getDiameterMM()) {
            // need lots of vertical room to place the plane, and to hold the dimensions
            yExtentMM = this.model.getLens().getThicknessMM() + this.model.getLens().getDiameterMM() +
                    this.model.getBackFocalLengthMM();
        } else {
            yExtentMM = 2.0 * (this.model.getLens().getThicknessMM() + this.model.getLens().getDiameterMM());
        }

        return yExtentMM;
    }

    /**
     * Draws the input model.
     *
     * @param g2d the graphics context on which to draw
     */
    private void drawModel(final Graphics2D g2d) {

        final double diam = this.model.getLens().getDiameterMM();
        final double rad = this.model.getLens().getFrontRadiusMM();
        final double thick = this.model.getLens().getThicknessMM();

        g2d.setColor(Color.BLACK);

        // The front surface is a circle of radius rad. Its center is placed so that the top of the
        // arc, at X=0, lies at Y=thick. The back face of the lens is the line Y=0.
        final double lensCenterY = thick - rad;
        int xPix;
        double xPos;
        double yPos;
        double angle;
        int yPix;
        // This is the lens diameter in pixels. Every pixel column across it is sampled once below.
        int len = (int) (Math.round(diam * this.scale));

        g2d.drawLine(this.centerX - len / 2, this.centerY, this.centerX + len / 2, this.centerY);

        for (int x = -len / 2; x <= len / 2; x++) {
            xPos = x / this.scale;

            // Guards the acos call. Columns at or beyond the radius have no point on the arc and
            // are skipped.
            if (Math.abs(xPos) < rad) {
                angle = Math.acos(xPos / rad);
                yPos = rad * Math.sin(angle);
                xPix = this.centerX + x;
                // Model Y grows upward but pixel Y grows downward, so the value is subtracted from
                // centerY.
                yPix = this.centerY - ((int) Math.round((yPos + lensCenterY) * this.scale));

                // A zero-length line plots a single pixel of the arc.
                g2d.drawLine(xPix, yPix, xPix, yPix);
            }
        }

        // Now go around the ends and close the contour
        xPix = -len / 2;
        // The column at each edge is computed again to draw a vertical side from the arc down to
        // the back face. When the radius is smaller than half the diameter, that side is skipped.
        xPos = xPix / this.scale;
        if (Math.abs(xPos) < rad) {
            angle = Math.acos(xPos / rad);
            yPos = rad * Math.sin(angle);
            yPix = this.centerY - ((int) Math.round((yPos + lensCenterY) * this.scale));
            g2d.drawLine(this.centerX + xPix, yPix, this.centerX + xPix, this.centerY);
        }

        xPix = len / 2;
        xPos = xPix / this.scale;
        if (Math.abs(xPos) < rad) {
            angle = Math.acos(xPos / rad);
            yPos = rad * Math.sin(angle);
            yPix = this.centerY - ((int) Math.round((yPos + lensCenterY) * this.scale));
            g2d.drawLine(this.centerX + xPix, yPix, this.centerX + xPix, this.centerY);
        }

        modelDimensions(g2d, len);
    }

    /**
     * Draws the model dimensions.
     *
     * @param g2d the graphics context on which to draw
     * @param len the length of the lens diameter on the screen
     */
    private void modelDimensions(final Graphics2D g2d, final int len) {

        g2d.setColor(Color.BLUE);

        final double thick = this.model.getLens().getThicknessMM();
        // The cast truncates the angle to whole degrees for the arc and the label placement.
        final int psiDeg = (int) this.model.getPsiDeg();

        final FontMetrics fm = g2d.getFontMetrics();

        // Composite changes below must always be paired with a restore to this value. Otherwise
        // the later drawing would also be faded.
        final Composite orig = g2d.getComposite();

        int xPix;
        int yPix;
        String str;
        final int backOfLens = this.centerY;

        // Lens Thickness line
        xPix = this.centerX - len / 2 - 10;
        final double yPos = thick;
        yPix = this.centerY - ((int) Math.round(yPos * this.scale));

        g2d.setComposite(this.alphaComp);
        g2d.drawLine(xPix - 5, yPix, xPix + len / 3, yPix);
        g2d.drawLine(xPix - 5, this.centerY, xPix + 7, this.centerY);
        g2d.setComposite(orig);
        g2d.drawLine(xPix, this.centerY - 1, xPix, yPix + 1);
        g2d.drawLine(xPix + 1, this.centerY - 1, xPix + 1, yPix + 1);

        g2d.drawLine(xPix, yPix + 1, xPix - 3, yPix + 4);
        g2d.drawLine(xPix + 1, yPix + 1, xPix + 4, yPix + 4);
        g2d.drawLine(xPix, this.centerY - 1, xPix - 3, this.centerY - 4);
        g2d.drawLine(xPix + 1, this.centerY - 1, xPix + 4, this.centerY - 4);

        // Centres the "t" label vertically between the two arrowheads by adding half the font
        // ascent to the midpoint.
        yPix = (yPix + this.centerY - 1) / 2 + fm.getAscent() / 2;
        str = "t";
        g2d.drawString(str, xPix - fm.stringWidth(str) - 2, yPix);

        // Lens Diameter line
        str = "d";
        // The diameter dimension sits just below the back face. Its arrows point outward to the
        // two lens edges, with the "d" label between them.
        yPix = backOfLens + 3 + fm.getAscent() / 2;
        xPix = this.centerX + len / 2 - 1;

        g2d.setComposite(this.alphaComp);
        g2d.drawLine(xPix + 1, yPix + 5, xPix + 1, backOfLens + 2);
        g2d.setComposite(orig);

        g2d.drawLine(xPix, yPix, xPix - 20, yPix);
        g2d.drawLine(xPix, yPix + 1, xPix - 20, yPix + 1);

        g2d.drawLine(xPix, yPix, xPix - 3, yPix - 3);
        g2d.drawLine(xPix, yPix + 1, xPix - 3, yPix + 4);

        xPix = xPix - 22 - fm.stringWidth(str);
        g2d.drawString(str, xPix, yPix - 1 + fm.getAscent() / 2);

        xPix = xPix - 2;
        g2d.drawLine(xPix, yPix, this.centerX - len / 2 + 1, yPix);
        g2d.drawLine(xPix, yPix + 1, this.centerX - len / 2 + 1, yPix + 1);

        // Lens Diameter extensions
        xPix = this.centerX - len / 2 + 1;
        g2d.setComposite(this.alphaComp);
        g2d.drawLine(xPix - 1, yPix + 5, xPix - 1, backOfLens + 2);
        g2d.setComposite(orig);
        g2d.drawLine(xPix, yPix, xPix + 3, yPix - 3);
        g2d.drawLine(xPix, yPix + 1, xPix + 3, yPix + 4);

        // Lens Psi angle

        str = "\u03C8";
        xPix = this.centerX;
        yPix = this.centerY - (int) (thick * this.scale);

        g2d.drawLine(xPix, yPix, xPix, yPix - 70);

        // Java arc angles are in degrees, counterclockwise from 3 o'clock. Starting at 90 sweeps
        // psi degrees to the left of the vertical line drawn above.
        g2d.drawArc(xPix - 60, yPix - 60, 120, 120, 90, psiDeg);

        // Places the label at radius 68, just outside the radius-60 arc, on the arc's bisector.
        // psiDeg / 2 is integer division, so 45 gives 22.
        xPix = (int) (xPix - 68.0 * Math.sin(Math.toRadians(psiDeg / 2)));
        yPix = (int) (yPix - 68.0 * Math.cos(Math.toRadians(psiDeg / 2)));
        g2d.drawString(str, xPix - fm.stringWidth(str) / 2, yPix);
    }

    /**
     * Draws the plot data.
     *
     * @param g2d the graphics context on which to draw
     */
    private void drawData(final Graphics2D g2d) {

        final Composite orig = g2d.getComposite();

        double angle;
        double xPos1;
        double yPos1;
        double xPos2;
        double yPos2;

        final double rad = this.model.getLens().getFrontRadiusMM();
        final double thick = this.model.getLens().getThicknessMM();
        final double lensCenterY = thick - rad;
        final double psi = Math.toRadians(this.model.getPsiDeg());
        // Applies Snell's law, sin(psi) = n sin(beta), to get the refracted angle inside the lens.
        // With n >= 1, the argument to asin stays within [-1, 1].
        final double beta = Math.asin(Math.sin(psi) / this.model.getLens().getRefrIndex());

        // Plane of Chief Object
        g2d.setColor(Color.GRAY);
        // Draws the plane of the chief object at Y = -backFocalLength, across the full panel
        // width.
        final int deltaY = (int) Math.round(this.model.getBackFocalLengthMM() * this.scale);
        g2d.drawLine(0, this.centerY + deltaY, getWidth(), this.centerY + deltaY);

        // Surface Normals
        g2d.setColor(Color.RED);

        yPos1 = this.model.getLens().getThicknessMM();
        // The normals start at the front vertex and are tilted psi from vertical. They are half
        // the radius long and mirrored about X=0.
        angle = Math.PI / 2.0 + psi;
        xPos2 = 0.5 * rad * Math.cos(angle);
        yPos2 = yPos1 + 0.5 * rad * Math.sin(angle);
        drawLine(g2d, 0.0, yPos1, xPos2, yPos2);
        drawLine(g2d, 0.0, yPos1, -xPos2, yPos2);

        g2d.setComposite(this.alphaComp);

        // Light Path
        xPos2 = thick * Math.tan(beta);
        drawLine(g2d, 0.0, yPos1, xPos2, 0.0);
        drawLine(g2d, 0.0, yPos1, -xPos2, 0.0);

        g2d.setComposite(orig);

        xPos1 = thick * Math.tan(beta);
        // Each ray ends at its focus, which lies the foci offset from center on the focal plane.
        xPos2 = this.model.getFociOffsetMM();
        yPos2 = -this.model.getBackFocalLengthMM();
        drawLine(g2d, xPos1, 0.0, xPos2, yPos2);
        drawLine(g2d, -xPos1, 0.0, -xPos2, yPos2);

        // Radius of Curvature Normals
        angle = Math.PI / 2.0 + psi;
        // The radius of curvature normals run from the arc, at angle psi off vertical, out to 1.5
        // times the radius from the circle's center.
        xPos1 = rad * Math.cos(angle);
        yPos1 = lensCenterY + rad * Math.sin(angle);
        xPos2 = 1.5 * rad * Math.cos(angle);
        yPos2 = lensCenterY + 1.5 * rad * Math.sin(angle);

        drawLine(g2d, xPos1, yPos1, xPos2, yPos2);
        drawLine(g2d, -xPos1, yPos1, -xPos2, yPos2);

        g2d.setComposite(this.alphaComp);

        // Reflected Path
        angle = Math.PI / 2.0 + psi;
        xPos1 = rad * Math.cos(angle);
        yPos1 = lensCenterY + rad * Math.sin(angle);
        // The reflected ray meets the back face at X = -(rad - thick) tan(psi), measured from the
        // lens circle's center.
        xPos2 = -(rad - thick) * Math.tan(psi);

        drawLine(g2d, xPos1, yPos1, xPos2, 0.0);
        drawLine(g2d, -xPos1, yPos1, -xPos2, 0.0);

        g2d.setComposite(orig);

        xPos1 = -(rad - thick) * Math.tan(psi);
        xPos2 = this.model.getFociOffsetMM();
        yPos2 = -this.model.getBackFocalLengthMM();

        drawLine(g2d, xPos1, 0.0, xPos2, yPos2);
        drawLine(g2d, -xPos1, 0.0, -xPos2, yPos2);

        dataDimensions(g2d);
    }

    /**
     * Draws a line from a point in the coordinate system to a point in the coordinate system.
     *
     * @param g2d  the graphics context on which to draw
     * @param xPos1 the first point X-coordinate
     * @param yPos1 the first point Y-coordinate
     * @param xPos2 the second point X-coordinate
     * @param yPos2 the second point Y-coordinate
     */
    private void drawLine(final Graphics2D g2d, final double xPos1, final double yPos1, final double xPos2,
                          final double yPos2) {

        // Converts millimetres to pixels. X is offset from centerX, and Y is flipped about
        // centerY.
        final int xPix1 = (this.centerX + (int) Math.round(xPos1 * this.scale));
        final int yPix1 = (this.centerY - (int) Math.round(yPos1 * this.scale));
        final int xPix2 = (this.centerX + (int) Math.round(xPos2 * this.scale));
        final int yPix2 = (this.centerY - (int) Math.round(yPos2 * this.scale));

        g2d.drawLine(xPix1, yPix1, xPix2, yPix2);
    }

    /**
     * Draws the data dimensions.
     *
     * @param g2d the graphics context on which to draw
     */
    private void dataDimensions(final Graphics2D g2d) {

        final FontMetrics fm = g2d.getFontMetrics();
        final Composite orig = g2d.getComposite();

        g2d.setColor(Color.BLUE);
        int xPix;
        int xPix2;
        int yPix;
        // Recomputed the same way drawModel computes it, so the dimension lines line up with the
        // drawn lens edges.
        final int len = (int) Math.round(this.model.getLens().getDiameterMM() * this.scale);
        final int backOfLens = this.centerY;
        final double yPos = -this.model.getBackFocalLengthMM();
        // This is the pixel row of the focal plane. Because yPos is negative, it lies below the
        // back face.
        final int focalPlane = this.centerY - (int) Math.round(yPos * this.scale);
        String str;
        int left;
        int right;
        int width;

        // Back focal length line
        xPix = this.centerX + len / 2 + 10;
        g2d.drawLine(xPix, backOfLens + 1, xPix, backOfLens + 20);
        g2d.drawLine(xPix + 1, backOfLens + 1, xPix + 1, backOfLens + 20);

        g2d.drawLine(xPix, backOfLens + 1, xPix - 3, backOfLens + 4);
        g2d.drawLine(xPix + 1, backOfLens + 1, xPix + 4, backOfLens + 4);
        str = "F";
        g2d.drawString(str, xPix + 1 - fm.stringWidth(str) / 2, backOfLens + 20 + fm.getAscent());

        yPix = backOfLens + 20 + fm.getHeight();
        g2d.drawLine(xPix, yPix, xPix, focalPlane - 1);
        g2d.drawLine(xPix + 1, yPix, xPix + 1, focalPlane - 1);

        g2d.drawLine(xPix, focalPlane - 1, xPix - 3, focalPlane - 4);
        g2d.drawLine(xPix + 1, focalPlane - 1, xPix + 4, focalPlane - 4);

        // Foci Offset
        str = "H";
        width = fm.stringWidth(str);
        yPix = focalPlane + fm.getAscent() + 2;
        xPix = this.centerX - (int) Math.round(this.model.getFociOffsetMM() * this.scale);
        xPix2 = this.centerX + (int) Math.round(this.model.getFociOffsetMM() * this.scale);

        // When there is more than 40 px plus the label width between the foci, an "H" label is
        // placed inside each half with arrows either side. Otherwise the labels go outside, and
        // each arrow spans a full half.
        if ((xPix2 - xPix) > 40 + width) {
            g2d.drawString(str, (this.centerX + xPix - width) / 2, yPix - 1 + fm.getAscent() / 2);
            g2d.drawString(str, (this.centerX + xPix2 - width) / 2, yPix - 1 + fm.getAscent() / 2);

            g2d.setComposite(this.alphaComp);
            g2d.drawLine(xPix, yPix + 5, xPix, focalPlane + 4);
            g2d.drawLine(xPix2, yPix + 5, xPix2, focalPlane + 4);
            g2d.drawLine(this.centerX, yPix + 5, this.centerX, focalPlane + 4);
            g2d.setComposite(orig);

            left = (this.centerX + xPix - width) / 2;
            right = left + fm.stringWidth(str);

            g2d.drawLine(xPix, yPix, left - 4, yPix);
            g2d.drawLine(xPix, yPix + 1, left - 4, yPix + 1);
            g2d.drawLine(xPix, yPix, xPix + 3, yPix - 3);
            g2d.drawLine(xPix, yPix + 1, xPix + 3, yPix + 4);

            g2d.drawLine(this.centerX, yPix, right + 4, yPix);
            g2d.drawLine(this.centerX, yPix + 1, right + 4, yPix + 1);
            g2d.drawLine(this.centerX, yPix, this.centerX - 3, yPix - 3);
            g2d.drawLine(this.centerX, yPix + 1, this.centerX - 3, yPix + 4);

            left = (this.centerX + xPix2 - width) / 2;
            right = left + fm.stringWidth(str);

            g2d.drawLine(this.centerX, yPix, left - 4, yPix);
            g2d.drawLine(this.centerX, yPix + 1, left - 4, yPix + 1);
            g2d.drawLine(this.centerX, yPix, this.centerX + 3, yPix - 3);
            g2d.drawLine(this.centerX, yPix + 1, this.centerX + 3, yPix + 4);

            g2d.drawLine(xPix2, yPix, right + 4, yPix);
            g2d.drawLine(xPix2, yPix + 1, right + 4, yPix + 1);
            g2d.drawLine(xPix2, yPix, xPix2 - 3, yPix - 3);
            g2d.drawLine(xPix2, yPix + 1, xPix2 - 3, yPix + 4);
        } else {
            g2d.drawString(str, xPix2 + 4, yPix - 1 + fm.getAscent() / 2);
            g2d.drawString(str, xPix - 4 - fm.stringWidth(str), yPix - 1 + fm.getAscent() / 2);

            g2d.setComposite(this.alphaComp);
            g2d.drawLine(xPix, yPix + 5, xPix, focalPlane + 4);
            g2d.drawLine(xPix2, yPix + 5, xPix2, focalPlane + 4);
            g2d.drawLine(this.centerX, yPix + 5, this.centerX, focalPlane + 4);
            g2d.setComposite(orig);

            g2d.drawLine(xPix, yPix, this.centerX, yPix);
            g2d.drawLine(xPix, yPix + 1, this.centerX, yPix + 1);
            g2d.drawLine(xPix, yPix, xPix + 3, yPix - 3);
            g2d.drawLine(xPix, yPix + 1, xPix + 3, yPix + 4);
            g2d.drawLine(this.centerX, yPix, this.centerX - 3, yPix - 3);
            g2d.drawLine(this.centerX, yPix + 1, this.centerX - 3, yPix + 4);

            g2d.drawLine(this.centerX, yPix, xPix2, yPix);
            g2d.drawLine(this.centerX, yPix + 1, xPix2, yPix + 1);
            g2d.drawLine(this.centerX, yPix, this.centerX + 3, yPix - 3);
            g2d.drawLine(this.centerX, yPix + 1, this.centerX + 3, yPix + 4);

            g2d.drawLine(xPix2, yPix, xPix2 - 3, yPix - 3);
            g2d.drawLine(xPix2, yPix + 1, xPix2 - 3, yPix + 4);
        }
    }

    /**
     * Computes the Y-center to use.
     *
     * @param yExtentMM the extent to draw in vertical direction (in mm)
     * @return the integer number of pixels for the Y=0 plane
     */
    private int computeCenterY(final double yExtentMM) {

        final double diam = this.model.getLens().getDiameterMM();
        final double thick = this.model.getLens().getThicknessMM();

        final int center;

        // This is the share of the vertical extent that the lens itself takes up.
        final double fraction = (thick + diam) / yExtentMM;
        if (fraction >= 0.5) {
            // When the lens fills at least half the extent, Y=0 sits at 45% of the height.
            center = (int) (getHeight() * (1.0 - BORDER)) / 2;
        } else {
            // Otherwise Y=0 moves up by total(0.5 - fraction) pixels. For example, with an extent
            // of 100 mm, a scale of 2 and a fraction of 0.4, total is 200, the shift is 20, and a
            // height of 400 gives 180 - 20 = 160.
            final int total = (int) Math.round(yExtentMM * this.scale);
            center = ((int) (getHeight() * (1.0 - BORDER) / 2.0)) -
                    ((int) Math.round(total - (fraction + 0.5) * total));
        }

        return center;
    }
}
