package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;

/**
 * A panel that draws a circular or rectangular lens outline and a rendering of
 * the resulting grating pattern.
 */

public class ILPatternPicturePanel extends LoggedPanel {

    /** Serial version UID. */
    private static final long serialVersionUID = 8994269648761731727L;

    /** Border around the grating rendering. */
    private static final int BORDER = 15;

    /** Color of the grid lines. */
    private static final Color GRID_COLOR = new Color(140, 140, 255, 100);

    /** Color used for line pattern. */
    private static final Color LINE_COLOR = new Color(40, 150, 40, 50);

    /** Color used for iso-period contours. */
    private static final Color CONTOUR_COLOR = new Color(150, 40, 40, 60);

    /** Color used for every fifth iso-period contour. */
    private static final Color CONTOUR_COLOR_2 = new Color(150, 40, 40, 120);

    /** Spacing between contours (microns). */
    private static final double CONTOUR_INTERVAL = 0.001;

    /** A synchronization object to protect access to the model. */
    private final transient Object synch = new Object();

    /** The EM model. */
    private transient ILModel model;

    /** Flag to paint the grating pattern. */
    private transient boolean doPattern;

    /** Flag to paint the background grid. */
    private transient boolean doGrid;

    /** Flag to paint the iso-period contours. */
    private transient boolean doIso;

    /** Flag to paint the outline. */
    private transient boolean doOutline;

    /** Flag to paint the text labels. */
    private transient boolean doText;

    /** X-coordinate of the position the IL model's origin maps to. */
    private transient int centerX;

    /** Y-coordinate of the position the IL model's origin maps to. */
    private transient int centerY;

    /**
     * Constructs a new {@code ILPatternPicturePanel}.
     *
     * @param theModel the EM model
     */

    public ILPatternPicturePanel(final ILModel theModel) {

        super();

        this.model = theModel;

        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(450, 600));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        setFont(new Font("SansSerif", Font.BOLD, getFont().getSize()));

        this.doPattern = true;
        this.doGrid = true;
        this.doIso = true;
        this.doOutline = true;
        this.doText = true;
    }

    /**
     * Sets which components are painted in the panel.
     *
     * @param showPattern true to show the grating pattern
     * @param showGrid true to show the background grid
     * @param showIso true to show the iso-period contours
     * @param showOutline true to show the outline
     * @param showText true to show the text labels
     */
    public void setPainted(final boolean showPattern, final boolean showGrid,
                           final boolean showIso, final boolean showOutline,
                           final boolean showText) {

        this.doPattern = showPattern;
        this.doGrid = showGrid;
        this.doIso = showIso;
        this.doOutline = showOutline;
        this.doText = showText;

        repaint();
    }

    /**
     * Sets the model to render.
     *
     * @param theModel the EM model
     */

    public void setModel(final ILModel theModel) {

        // Only this write is guarded by the lock. paintComponent reads the model without taking
        // it.
        synchronized (synch) {
            this.model = theModel;
        }

        repaint();
    }

    /**
     * Paints the component.
     *
     * @param grx the graphics context
     */

    @Override
    public void paintComponent(final Graphics grx) {

        super.paintComponent(grx);

        if (this.model != null) {

            final Graphics2D g2d = (Graphics2D) grx;

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                 RenderingHints.VALUE_RENDER_QUALITY);

            int windowHeight;

            if (this.doText) {
                // Ten text lines are reserved when labels are shown: three legend lines at the top
                // and seven chirp lines at the bottom.
                windowHeight = getHeight() - g2d.getFontMetrics().getHeight()
                        * 10 - BORDER * 2;
            } else {
                windowHeight = getHeight() - BORDER * 2;
            }
            final int windowWidth = getWidth() - BORDER * 2;

            // The cosine of the tilt squeezes the vertical axis. Vertical pixel radii are divided
            // by it, so a tilt of 90 degrees makes it zero and the vertical extents become
            // infinite.
            final double aspect = Math.cos(Math.toRadians(
                    this.model.getThetaDeg()));
            // The diameter in millimetres times 500 is the radius in microns; a 50 mm lens gives
            // 25000.
            final double maxRadU = this.model.getLens().getDiameterMM() * 500.0;

            final double xScale = windowWidth / (2.0 * maxRadU);
            // Fits the stretched vertical extent (2 * maxRadU / aspect) into the height and the
            // full diameter into the width; the smaller factor keeps the whole lens visible.
            final double yScale = windowHeight * aspect / (2.0 * maxRadU);
            final double scale = Math.min(xScale, yScale);

            final double period = model.gratingPeriodU(0.0, 0.0);

            // Chooses how many fringes make one drawn line so drawn lines are about 10 pixels
            // apart: period * scale is the pixel width of one fringe. Example: a 0.25 micron
            // period at 0.04 pixels per micron gives 0.01 pixels per fringe, so the interval is
            // 1000. A NaN or infinite period gives 0, so the interval is kept at least 1 for the
            // modulo in drawPattern.
            int lineInterval = Math.max(1, (int)
                    Math.round(10.0 / (period * scale)));

            // Rounds large intervals down to a multiple of 10, and mid-size ones to a multiple of
            // 5, so the legend shows a round number; 57 becomes 50 and 23 becomes 20. Values of 15
            // or less are kept as computed.
            if (lineInterval > 50) {
                lineInterval = (lineInterval / 10) * 10;
            } else if (lineInterval > 15) {
                lineInterval = (lineInterval / 5) * 5;
            }

            this.centerX = getWidth() / 2;

            if (this.doText) {
                // Moves the origin up by two text lines so the lens clears the chirp text block.
                // drawPlacement and drawRect recompute this same offset on their own, so all three
                // must change together.
                this.centerY = (getHeight() / 2)
                        - g2d.getFontMetrics().getHeight() * 2;
            } else {
                this.centerY = getHeight() / 2;
            }

            // Later layers paint over earlier ones, so the grid sits under the pattern, and the
            // outline and contours sit on top.
            if (doGrid) {
                drawGrid(g2d, scale, aspect, maxRadU);
            }
            if (doPattern) {
                drawPattern(g2d, scale, aspect, maxRadU, lineInterval);
            }
            if (doOutline) {
                drawOutline(g2d, scale, aspect, maxRadU);
            }
            if (doIso) {
                drawIsoPeriods(g2d, scale, aspect, maxRadU);
            }

            // The test region is always drawn, even when every other layer is off.
            drawPlacement(g2d, scale);

            if (this.doText) {
                drawText(g2d, lineInterval);
            }
        }
    }

    /**
     * Draws the grid lines.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param scale the scale factor to use (pixels per micron)
     * @param aspect the aspect ratio (cos theta)
     * @param maxRadU the maximum lens radius (microns)
     */

    private void drawGrid(final Graphics2D g2d, final double scale,
                          final double aspect, final double maxRadU) {

        g2d.setColor(GRID_COLOR);

        final int intRadX = (int) Math.round(maxRadU * scale);
        // The vertical radius in pixels is enlarged by 1/aspect, matching the squeezed axis used
        // in the pattern and outline.
        final int intRadY = (int) Math.round(maxRadU * scale / aspect);

        int topY = this.centerY - intRadY;
        int botY = this.centerY + intRadY;

        // Vertical grid lines sit every 1000 microns (1 mm) out from the center in both
        // directions. At x = 0 the same line is drawn twice.
        for (double x = 0.0; x < maxRadU; x += 1000.0) {
            int leftX = this.centerX - (int) Math.round(x * scale);
            g2d.drawLine(leftX, topY, leftX, botY);
            leftX = this.centerX + (int) Math.round(x * scale);
            g2d.drawLine(leftX, topY, leftX, botY);
        }

        int leftX = this.centerX - intRadX;
        int rightX = this.centerX + intRadX;

        for (double y = 0.0; y < (maxRadU / aspect); y += 1000.0) {
            topY = this.centerY - (int) Math.round(y * scale);
            g2d.drawLine(leftX, topY, rightX, topY);

            if (this.doText) {
                g2d.setColor(Color.GRAY);
                // The label is the local period at that grid row, scaled by 1000 for display; the
                // model takes millimetre coordinates, so y in microns is divided by 1000.
                final float per = (float) (1000.0 * model.gratingPeriodU(0.0, y / 1000.0));
                final String str = Float.toString(per);
                g2d.drawString(str, this.centerX + 3, topY - 3);
                g2d.setColor(GRID_COLOR);
            }
        }

        // The extra 50 microns lets the lower loop reach the edge row when the rounding falls just
        // short. Its first pass repeats the center line drawn by the upper loop.
        for (double y = 0.0; y > -(maxRadU / aspect + 50.0); y -= 1000.0) {
            topY = this.centerY - (int) Math.round(y * scale);
            g2d.drawLine(leftX, topY, rightX, topY);

            if (this.doText) {
                g2d.setColor(Color.GRAY);
                final float per = (float) (1000.0 * model.gratingPeriodU(0.0, y / 1000.0));
                final String str = Float.toString(per);
                g2d.drawString(str, this.centerX + 3, topY - 3);
                g2d.setColor(GRID_COLOR);
            }
        }
    }

    /**
     * Draws the grating pattern.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param scale the scale factor to use (pixels per micron)
     * @param aspect the aspect ratio (cos theta)
     * @param maxRadU the maximum lens radius (microns)
     * @param interval the interval at which to display lines
     */

    private void drawPattern(final Graphics2D g2d, final double scale,
                             final double aspect, final double maxRadU,
                             final int interval) {

        final int intRadX = (int) Math.round(maxRadU * scale);
        final int intRadY = (int) Math.round(maxRadU * scale / aspect);

        double uPos;
        double vPos;
        double dist;

        g2d.setColor(LINE_COLOR);

        for (int x = -intRadX; x < intRadX; ++x) {
            for (int y = -intRadY; y < intRadY; ++y) {

                // For a circular lens the distance is elliptical, undoing the vertical stretch.
                // For a rectangle it is the larger of the two axis distances. Either way the pixel
                // counts as inside when the distance is below the horizontal pixel radius.
                if (this.model.getLens().getType().isCircular()) {
                    dist = Math.sqrt((double) x * (double) x
                                             + (double) y * (double) y * aspect * aspect);
                } else {
                    dist = Math.max(Math.abs(x),
                                   Math.abs(y * aspect));
                }

                if (dist < intRadX) {
                    // Pixel offsets are turned back to microns by dividing by scale, then to
                    // millimetres for the model. Up on screen is positive v, hence the centerY - y
                    // when plotting.
                    uPos = (x / scale) / 1000.0;
                    vPos = (y / scale) / 1000.0;

                    // The rounded path-length difference acts as the fringe index at the pixel.
                    final int curveNum = (int)
                            Math.round(this.model.pathLengthDiff(uPos, vPos));

                    // Only pixels whose fringe index falls within 5% of a multiple of the interval
                    // are plotted, giving one thin line per interval fringes. The absolute value
                    // keeps the phase in the range 0 to 1 when the index is negative.
                    final double phase = (double) (Math.abs(curveNum) % interval)
                            / (double) interval;

                    if ((phase < 0.05) || (phase > 0.95)) {
                        g2d.drawLine(this.centerX + x, this.centerY - y,
                                     this.centerX + x, this.centerY - y);
                    }
                }
            }
        }
    }

    /**
     * Draws the outline of the lens.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param scale the scale factor to use (pixels per micron)
     * @param aspect the aspect ratio (cos theta)
     * @param maxRadU the maximum lens radius (microns)
     */

    private void drawOutline(final Graphics2D g2d, final double scale,
                             final double aspect, final double maxRadU) {

        final int intRadX = (int) Math.round(maxRadU * scale);
        final int intRadY = (int) Math.round(maxRadU * scale / aspect);

        g2d.setColor(Color.BLACK);
        if (this.model.getLens().getType().isCircular()) {
            g2d.drawOval(this.centerX - intRadX, this.centerY - intRadY,
                         2 * intRadX, 2 * intRadY);
        } else {
            g2d.drawRect(this.centerX - intRadX, this.centerY - intRadY,
                         2 * intRadX, 2 * intRadY);
        }
    }

    /**
     * Draws the iso-period lines.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param scale the scale factor to use (pixels per micron)
     * @param aspect the aspect ratio (cos theta)
     * @param maxRadU the maximum lens radius (microns)
     */

    private void drawIsoPeriods(final Graphics2D g2d, final double scale,
                                final double aspect, final double maxRadU) {

        final int intRadX = (int) Math.round(maxRadU * scale);
        final int intRadY = (int) Math.round(maxRadU * scale / aspect);

        final double centerPer = this.model.gratingPeriodU(0.0, 0.0);

        double yPos;
        double xPos;
        double curPer;
        double dist;

        int xPix;
        int yPix;
        int diff;
        int priorDiff = 0;

        boolean started = false;

        // Each row is scanned outward from the center, to the right and then to the left, and a
        // pixel is marked where the rounded period difference changes from its neighbour. The
        // column pass below does the same vertically, catching contours that run across rows.
        for (yPix = -intRadY; yPix < intRadY; ++yPix) {
            yPos = yPix / scale;
            // Resetting per scan means the first valid pixel only sets the baseline and is never
            // plotted, so a change is never measured against a previous row.
            started = false;
            priorDiff = 0;

            for (xPix = 0; xPix < intRadX; ++xPix) {

                if (this.model.getLens().getType().isCircular()) {
                    dist = Math.sqrt((double) xPix * (double) xPix
                                             + (double) yPix * (double) yPix * aspect * aspect);
                } else {
                    dist = Math.max(Math.abs(xPix),
                                   Math.abs(yPix * aspect));
                }

                if (dist > intRadX) continue;

                xPos = xPix / scale;
                // Points where the model's z coordinate is below -0.0001 are skipped, and they do
                // not reset the baseline.
                if (this.model.zCoord(xPos / 1000.0, yPos / 1000.0) < -0.0001) continue;

                curPer = this.model.gratingPeriodU(xPos / 1000.0, yPos / 1000.0);
                // The contour index counts 0.001 micron (1 nm) steps away from the center period
                // in either direction. Every fifth index is drawn in the stronger colour.
                diff = (int) Math.round(Math.abs((curPer - centerPer) / CONTOUR_INTERVAL));
                if (started) {
                    if (diff != priorDiff) {
                        g2d.setColor((diff % 5 == 0) ? CONTOUR_COLOR_2 : CONTOUR_COLOR);
                        g2d.drawLine(this.centerX + xPix, this.centerY - yPix,
                                     this.centerX + xPix, this.centerY - yPix);
                    }
                } else {
                    started = true;
                }
                priorDiff = diff;
            }

            started = false;
            priorDiff = 0;
            // Starting at 1 overlaps the column at x = 0 that the rightward pass already covered,
            // so the leftward scan has a baseline there.
            for (xPix = 1; xPix > -intRadX; --xPix) {

                if (this.model.getLens().getType().isCircular()) {
                    dist = Math.sqrt((double) xPix * (double) xPix
                                             + (double) yPix * (double) yPix * aspect * aspect);
                } else {
                    dist = Math.max(Math.abs(xPix),
                                   Math.abs(yPix * aspect));
                }

        		if (dist > intRadX) continue;

                xPos = xPix / scale;
                if (this.model.zCoord(xPos / 1000.0, yPos / 1000.0) < -0.0001) continue;

                curPer = this.model.gratingPeriodU(xPos / 1000.0, yPos / 1000.0);
                diff = (int) Math.round(Math.abs((curPer - centerPer) / CONTOUR_INTERVAL));
                if (started) {
                    if (diff != priorDiff) {
                        g2d.setColor((diff % 5 == 0) ? CONTOUR_COLOR_2 : CONTOUR_COLOR);
                        g2d.drawLine(this.centerX + xPix, this.centerY - yPix,
                                     this.centerX + xPix, this.centerY - yPix);
                    }
                } else {
                    started = true;
                }
                priorDiff = diff;
            }
        }

        for (xPix = -intRadX; xPix < intRadX; ++xPix) {
            xPos = xPix / scale;
            started = false;
            priorDiff = 0;
            for (yPix = 0; yPix < intRadY; ++yPix) {

                if (this.model.getLens().getType().isCircular()) {
                    dist = Math.sqrt((double) xPix * (double) xPix
                                             + (double) yPix * (double) yPix * aspect * aspect);
                } else {
                    dist = Math.max(Math.abs(xPix),
                                   Math.abs(yPix * aspect));
                }

                if (dist > intRadX) continue;

                yPos = yPix / scale;
                if (this.model.zCoord(xPos / 1000.0, yPos / 1000.0) < -0.0001) continue;

                curPer = this.model.gratingPeriodU(xPos / 1000.0, yPos / 1000.0);
                diff = (int) Math.round(Math.abs((curPer - centerPer) / CONTOUR_INTERVAL));
                if (started) {
                    if (diff != priorDiff) {
                        g2d.setColor((diff % 5 == 0) ? CONTOUR_COLOR_2 : CONTOUR_COLOR);
                        g2d.drawLine(this.centerX + xPix, this.centerY - yPix,
                                     this.centerX + xPix, this.centerY - yPix);
                    }
                } else {
                    started = true;
                }
                priorDiff = diff;
            }

            started = false;
            priorDiff = 0;
            for (yPix = 1; yPix > -intRadY; --yPix) {

                if (this.model.getLens().getType().isCircular()) {
                    dist = Math.sqrt((double) xPix * (double) xPix
                                             + (double) yPix * (double) yPix * aspect * aspect);
                } else {
                    dist = Math.max(Math.abs(xPix),
                                   Math.abs(yPix * aspect));
                }

        		if (dist > intRadX) continue;

                yPos = yPix / scale;
                if (this.model.zCoord(xPos / 1000.0, yPos / 1000.0) < -0.0001) continue;

                curPer = this.model.gratingPeriodU(xPos / 1000.0, yPos / 1000.0);
                diff = (int) Math.round(Math.abs((curPer - centerPer) / CONTOUR_INTERVAL));
                if (started) {
                    if (diff != priorDiff) {
                        g2d.setColor((diff % 5 == 0) ? CONTOUR_COLOR_2 : CONTOUR_COLOR);
                        g2d.drawLine(this.centerX + xPix, this.centerY - yPix,
                                     this.centerX + xPix, this.centerY - yPix);
                    }
                } else {
                    started = true;
                }
                priorDiff = diff;
            }
        }
    }

    /**
     * Draws the rectangular test region.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param scale the scale factor to use (pixels per micron)
     */

    private void drawPlacement(final Graphics2D g2d, final double scale) {

        final OrientedRectangle region = this.model.getTestRegion();

        final double cos = Math.cos(Math.toRadians(region.getAngleDeg()));
        final double sin = Math.sin(Math.toRadians(region.getAngleDeg()));
        // Region measurements in millimetres are turned into microns; half width and half length
        // come from multiplying by 500.
        double cx = region.getCenterXMM() * 1000.0;
        double cy = region.getCenterYMM() * 1000.0;
        final double hW = region.getWidthMM() * 500.0;
        final double hH = region.getLengthMM() * 500.0;

        // The corners come from rotating (+/-hW, +/-hH) by the region angle about its center. A
        // and B lie at the +length end, C and D at the -length end.
        final Point2D wafA = new Point2D.Double(cx - hW * cos - hH * sin,
                                                cy - hW * sin + hH * cos);
        final Point2D wafB = new Point2D.Double(cx + hW * cos - hH * sin,
                                                cy + hW * sin + hH * cos);
        final Point2D wafC = new Point2D.Double(cx + hW * cos + hH * sin,
                                                cy + hW * sin - hH * cos);
        final Point2D wafD = new Point2D.Double(cx - hW * cos + hH * sin,
                                                cy - hW * sin - hH * cos);

        // These reassigned center values are never read. drawRect works out its own origin.
        cx = getWidth() / 2;
        if (this.doText) {
            cy = getHeight() / 2 - g2d.getFontMetrics().getHeight() * 2;
        } else {
            cy = getHeight() / 2;
        }

        g2d.setColor(Color.DARK_GRAY);
        drawRect(g2d, scale, wafA, wafB, wafC, wafD);

        if (this.doText) {
            drawChirp(g2d, wafA, wafB, wafC, wafD);
        }
    }

    /**
     * Draws the legend text in the upper-left corner.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param interval the interval at which to display lines
     */

    private static void drawText(final Graphics2D g2d,
                                 final int interval) {

        final FontMetrics fm = g2d.getFontMetrics();
        int yPix = 10 + fm.getAscent();
        String str = interval + " actual lines per line shown";

        // Drawing the string in white at four offsets makes a halo that keeps the text readable
        // over the pattern.
        g2d.setColor(Color.WHITE);
        g2d.drawString(str, 8, yPix);
        g2d.drawString(str, 12, yPix);
        g2d.drawString(str, 10, yPix - 2);
        g2d.drawString(str, 10, yPix + 2);
        g2d.setColor(Color.DARK_GRAY);
        g2d.drawString(str, 10, yPix);

        yPix += fm.getHeight();
        str = "Grid lines spaced at 1 mm";

        g2d.setColor(Color.WHITE);
        g2d.drawString(str, 8, yPix);
        g2d.drawString(str, 12, yPix);
        g2d.drawString(str, 10, yPix - 2);
        g2d.drawString(str, 10, yPix + 2);
        g2d.setColor(GRID_COLOR.darker());
        g2d.drawString(str, 10, yPix);

        yPix += fm.getHeight();
        str = "Period contours spaced at 1.0 nm";

        g2d.setColor(Color.WHITE);
        g2d.drawString(str, 8, yPix);
        g2d.drawString(str, 12, yPix);
        g2d.drawString(str, 10, yPix - 2);
        g2d.drawString(str, 10, yPix + 2);
        g2d.setColor(CONTOUR_COLOR.darker());
        g2d.drawString(str, 10, yPix);
    }

    /**
     * Draws text about the grating chirp.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param devA device point A
     * @param devB device point B
     * @param devC device point C
     * @param devD device point D
     */

    private void drawChirp(final Graphics2D g2d, final Point2D devA,
                    final Point2D devB, final Point2D devC, final Point2D devD) {

        // Edge midpoints: AB is the top end and CD the bottom end along the length; BC and DA are
        // the side edges. A and C are opposite corners, so their midpoint is the region center.
        final Point2D abCenter = new Point2D.Double((devA.getX() + devB.getX()) / 2.0,
                                                    (devA.getY() + devB.getY()) / 2.0);
        final Point2D bcCenter = new Point2D.Double((devB.getX() + devC.getX()) / 2.0,
                                                    (devB.getY() + devC.getY()) / 2.0);
        final Point2D cdCenter = new Point2D.Double((devC.getX() + devD.getX()) / 2.0,
                                                    (devC.getY() + devD.getY()) / 2.0);
        final Point2D daCenter = new Point2D.Double((devD.getX() + devA.getX()) / 2.0,
                                                    (devD.getY() + devA.getY()) / 2.0);
        final Point2D center = new Point2D.Double((devA.getX() + devC.getX()) / 2.0,
                                                  (devA.getY() + devC.getY()) / 2.0);

        final double abPer = this.model.gratingPeriodU(abCenter.getX() / 1000.0,
                                                       abCenter.getY() / 1000.0);
        final double bcPer = this.model.gratingPeriodU(bcCenter.getX() / 1000.0,
                                                       bcCenter.getY() / 1000.0);
        final double cdPer = this.model.gratingPeriodU(cdCenter.getX() / 1000.0,
                                                       cdCenter.getY() / 1000.0);
        final double daPer = this.model.gratingPeriodU(daCenter.getX() / 1000.0,
                                                       daCenter.getY() / 1000.0);
        final double centerPer = this.model.gratingPeriodU(center.getX() / 1000.0,
                                                           center.getY() / 1000.0);

        // Lateral chirp is signed, top end minus bottom end. Longitudinal chirp is the larger rise
        // of the two side periods over the center period. Both percentages divide by the center
        // period, so a zero center period gives infinity or NaN.
        final double latChirp = abPer - cdPer;
        final double latChirpPct = (latChirp / centerPer) * 100.0;
        final double longChirp = Math.max(bcPer - centerPer, daPer - centerPer);
        final double longChirpPct = (longChirp / centerPer) * 100.0;

        int yPix;
        final FontMetrics fm = g2d.getFontMetrics();

        // Seven lines of text at the bottom of the panel
        yPix = getHeight() - 3 - 7 * fm.getHeight() + fm.getAscent();
        String str = "Period at center of test region: "
                + ((float) (centerPer * 1000.0)) + " nm.";
        drawText(g2d, str, 10, yPix);

        yPix += fm.getHeight();
        str = "Period at top end: " + ((float) (abPer * 1000.0)) + " nm.";
        drawText(g2d, str, 10, yPix);

        yPix += fm.getHeight();
        str = "Period at bottom end: " + ((float) (cdPer * 1000.0)) + " nm.";
        drawText(g2d, str, 10, yPix);

        yPix += fm.getHeight();
        str = "Period at center of left edge: "
                     + ((float) (daPer * 1000.0)) + " nm.";
        drawText(g2d, str, 10, yPix);

        yPix += fm.getHeight();
        str = "Period at center of right edge: "
                     + ((float) (bcPer * 1000.0)) + " nm.";
        drawText(g2d, str, 10, yPix);

        yPix += fm.getHeight();
        str = "Lateral Chirp (end to end): " + ((float) (latChirp * 1000.0))
                + " nm. (" + ((float) latChirpPct) + "%)";
        drawText(g2d, str, 10, yPix);

        yPix += fm.getHeight();
        str = "Longitudinal Chirp (center to edge): " + ((float) (longChirp * 1000.0))
                + " nm. (" + ((float) longChirpPct) + "%)";
        drawText(g2d, str, 10, yPix);
    }

    /**
     * Draws a label.
     *
     * @param g2d the {@code Graphics2D} to draw into
     * @param str the string to draw
     * @param xPix the X-coordinate where the left edge of the string will appear
     * @param yPix the Y-coordinate where the baseline of the string will appear
     */

    private static void drawText(final Graphics g2d,
                          final String str,
                          final int xPix,
                          final int yPix) {

        g2d.setColor(Color.WHITE);
        g2d.drawString(str, xPix - 2, yPix);
        g2d.drawString(str, xPix + 2, yPix);
        g2d.drawString(str, xPix, yPix + 2);
        g2d.drawString(str, xPix, yPix - 2);
        g2d.setColor(Color.DARK_GRAY);
        g2d.drawString(str, xPix, yPix);
    }

    /**
     * Draws the four-sided outline through the given points in the current color.
     *
     * @param g2d the graphics context
     * @param scale the scale factor to use (pixels per micron)
     * @param ptA point A
     * @param ptB point B
     * @param ptC point C
     * @param ptD point D
     */

    private void drawRect(final Graphics2D g2d,
                          final double scale,
                          final Point2D ptA,
                          final Point2D ptB,
                          final Point2D ptC,
                          final Point2D ptD) {

        final Line2D line = new Line2D.Double();

        final double cx = getWidth() / 2;
        double cy;
        if (this.doText) {
            cy = (getHeight() / 2) - g2d.getFontMetrics().getHeight() * 2;
        } else {
            cy = getHeight() / 2;
        }

        // Points are in microns about the model origin and are scaled to pixels; y is negated
        // because screen y grows downward. No aspect correction is applied here, unlike the lens
        // drawing.
        line.setLine(cx + ptA.getX() * scale, cy - ptA.getY() * scale,
                      cx + ptB.getX() * scale, cy - ptB.getY() * scale);
        g2d.draw(line);

        line.setLine(cx + ptB.getX() * scale, cy - ptB.getY() * scale,
                     cx + ptC.getX() * scale, cy - ptC.getY() * scale);
        g2d.draw(line);

        line.setLine(cx + ptC.getX() * scale, cy - ptC.getY() * scale,
                     cx + ptD.getX() * scale, cy - ptD.getY() * scale);
        g2d.draw(line);

        line.setLine(cx + ptD.getX() * scale, cy - ptD.getY() * scale,
                     cx + ptA.getX() * scale, cy - ptA.getY() * scale);
        g2d.draw(line);
    }
}
