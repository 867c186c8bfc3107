package modeling.em;

import com.srbenoit.geom.Point2;
import com.srbenoit.geom.UnitVector2;
import com.srbenoit.geom.Vector2;
import com.srbenoit.log.LoggedPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.BorderFactory;

/**
 * <p>
 * <code>StripePositionPanel</code> is a freestanding component designed to give
 * a quantitative indication of the stripe dimensions, location, and angle.
 * </p>
 */
public class StripePositionPanel extends LoggedPanel {
    /** Generated serial version UID. */
    private static final long serialVersionUID = 2945062228296479666L;

    /** The color to use when constant phase lines are drawn. */
    private static final transient Color COLOR = new Color(140, 205, 140);

    /** The alpha compositing to for stripe fill. */
    private static final transient AlphaComposite ALPHA = AlphaComposite
	    .getInstance(AlphaComposite.SRC_OVER, 0.3f);

    /** The optical device model. */
    private transient DeviceModel model;

    /** The center of the device. */
    private final transient Point2 devCenterMM;

    /** The upper left corner of the device. */
    private final transient Point2 devAMM;

    /** The upper right corner of the device. */
    private final transient Point2 devBMM;

    /** The lower right corner of the device. */
    private final transient Point2 devCMM;

    /** The lower left corner of the device. */
    private final transient Point2 devDMM;

    /** The unit vector representing the horizontal direction of the device. */
    private final transient UnitVector2 iHat;

    /** The unit vector representing the vertical direction of the device. */
    private final transient UnitVector2 jHat;

    /** The end of the stripe on the left edge of the cavity. */
    private final transient Point2 stripeLeftEnd;

    /** The end of the stripe on the right edge of the cavity. */
    private final transient Point2 stripeRightEnd;

    /** The lower left corner of the stripe (on left edge of cavity). */
    private final transient Point2 strA;

    /** The upper left corner of the stripe (on left edge of cavity). */
    private final transient Point2 strB;

    /** The upper right corner of the stripe (on right edge of cavity). */
    private final transient Point2 strC;

    /** The lower right corner of the stripe (on right edge of cavity). */
    private final transient Point2 strD;

    /** Flag indicating whether a valid stripe has been set. */
    private transient boolean stripeValid;

    /** The minimum y-coordinate over the four device corners. */
    private transient double minY;

    /** The maximum y-coordinate over the four device corners. */
    private transient double maxY;

    /** The phase number at device corner A. */
    private transient double nA;

    /** The phase number at device corner B. */
    private transient double nB;

    /** The phase number at device corner C. */
    private transient double nC;

    /** The phase number at device corner D. */
    private transient double nD;

    /** The minimum phase number over all four device corners. */
    private transient double minN;

    /** The maximum phase number over all four device corners. */
    private transient double maxN;

    /** The stripe width in mm. */
    private transient double stripeWidthMM;

    /** The stripe center as a fraction of the cavity length. */
    private transient double stripePos;

    /** The stripe angle in degrees. */
    private transient double stripeAngle;

    /**
     * Constructs a new <code>StripePositionPanel</code>.
     */
    public StripePositionPanel() {

	super();

	setPreferredSize(new Dimension(600, 600));
	setBackground(java.awt.Color.WHITE);
	setBorder(BorderFactory.createLineBorder(java.awt.Color.BLACK));

	devCenterMM = new Point2();
	devAMM = new Point2();
	devBMM = new Point2();
	devCMM = new Point2();
	devDMM = new Point2();
	iHat = new UnitVector2();
	jHat = new UnitVector2();
	strA = new Point2();
	strB = new Point2();
	strC = new Point2();
	strD = new Point2();
	stripeLeftEnd = new Point2();
	stripeRightEnd = new Point2();
    }

    /**
     * Gets the flag indicating whether the stripe has been defined.
     * 
     * @return <code>true</code> if stripe is valid; <code>false</code>
     */
    public boolean isStripeValid() {

	return this.stripeValid;
    }

    /**
     * Accessor for the left stripe end.
     * 
     * @return the left end
     */
    public Point2 getLeftEnd() {

	return this.stripeLeftEnd;
    }

    /**
     * Accessor for the right stripe end.
     * 
     * @return the right end
     */
    public Point2 getRightEnd() {

	return this.stripeRightEnd;
    }

    /**
     * Accessor for the A corner of the stripe (lower left corner on device).
     * 
     * @return the point
     */
    public Point2 getStripeA() {

	return this.strA;
    }

    /**
     * Accessor for the B corner of the stripe (upper left corner on device).
     * 
     * @return the point
     */
    public Point2 getStripeB() {

	return this.strB;
    }

    /**
     * Accessor for the C corner of the stripe (upper right corner on device).
     * 
     * @return the point
     */
    public Point2 getStripeC() {

	return this.strC;
    }

    /**
     * Accessor for the D corner of the stripe (lower right corner on device).
     * 
     * @return the point
     */
    public Point2 getStripeD() {

	return this.strD;
    }

    /**
     * Sets the model to render.
     * 
     * @param theModel
     *            the model to render
     */
    public void setModel(final DeviceModel theModel) {

	this.model = theModel;

	final OrientedRectangle region = this.model.getILModel().getTestRegion();

	final double cA = Math.cos(Math.toRadians(region.getAngleDeg()));
	final double sA = Math.sin(Math.toRadians(region.getAngleDeg()));

	// Center, half-width and half-length are in mm; every corner position and the pixel mapping
	// below are measured in this same unit.
	final double cx = region.getCenterXMM();
	final double cy = region.getCenterYMM();

	final double hW = region.getWidthMM() / 2.0;
	final double hH = region.getLengthMM() / 2.0;

	this.devCenterMM.setPos(cx, cy);
	// Corners follow the field docs: A upper left, B upper right, C lower right, D lower left.
	// Example: angle 0, center (0,0), width 2, length 4 gives A(-1,2), B(1,2), C(1,-2), D(-1,-2).
	this.devAMM.setPos(cx - hW * cA - hH * sA, cy - hW * sA + hH * cA);
	this.devBMM.setPos(cx + hW * cA - hH * sA, cy + hW * sA + hH * cA);
	this.devCMM.setPos(cx + hW * cA + hH * sA, cy + hW * sA - hH * cA);
	this.devDMM.setPos(cx - hW * cA + hH * sA, cy - hW * sA - hH * cA);

	// The y span of the rotated outline bounds the vertical sweep in render, so phase lines reach
	// every corner at any angle.
	this.minY = Math.min(Math.min(this.devAMM.getPosY(), this.devBMM
		.getPosY()), Math.min(this.devCMM.getPosY(), this.devDMM
		.getPosY()));

	this.maxY = Math.max(Math.max(this.devAMM.getPosY(), this.devBMM
		.getPosY()), Math.max(this.devCMM.getPosY(), this.devDMM
		.getPosY()));

	final ILModel pattern = this.model.getILModel();

	// Phase numbers at the four corners set the range of n drawn in render and the line density in
	// computeLineInterval.
	this.nA = pattern.pathLengthDiff(this.devAMM.getPosX(), this.devAMM
		.getPosY());
	this.nB = pattern.pathLengthDiff(this.devBMM.getPosX(), this.devBMM
		.getPosY());
	this.nC = pattern.pathLengthDiff(this.devCMM.getPosX(), this.devCMM
		.getPosY());
	this.nD = pattern.pathLengthDiff(this.devDMM.getPosX(), this.devDMM
		.getPosY());

	this.minN = Math.min(Math.min(this.nA, this.nB), Math.min(this.nC,
		this.nD));
	this.maxN = Math.max(Math.max(this.nA, this.nB), Math.max(this.nC,
		this.nD));

	// iHat runs D to C along the width and jHat runs D to A along the length, so D is the origin
	// of the device frame used by toPixel.
	this.iHat.setVec(this.devCMM.getPosX() - this.devDMM.getPosX(),
		this.devCMM.getPosY() - this.devDMM.getPosY());

	this.jHat.setVec(this.devAMM.getPosX() - this.devDMM.getPosX(),
		this.devAMM.getPosY() - this.devDMM.getPosY());

	repaint();
    }

    /**
     * Sets the stripe position and measurements.
     * 
     * @param width
     *            the stripe width in mm
     * @param pos
     *            the stripe location, as a fraction of the cavity length
     * @param angle
     *            the stripe angle in degrees (maximum of 90)
     */
    public void setStripe(final double width, final double pos, final double angle) {

	this.stripeWidthMM = width;
	this.stripePos = pos;
	this.stripeAngle = angle;
	// Cleared first so that a stripe that fits neither orientation leaves the flag false, while
	// the corner points keep their previous positions.
	this.stripeValid = false;

	final double devWidth = model.getILModel().getTestRegion()
		.getWidthMM();
	final double devLen = model.getILModel().getTestRegion()
		.getLengthMM();

	final double thetaRad = Math.toRadians(this.stripeAngle);

	// At exactly plus or minus 90 degrees the cosine is zero and the tangent unbounded, so this
	// branch is skipped and the crossing-the-width branch below is tried.
	if (this.stripeAngle < 90.0 && this.stripeAngle > -90.0) {
	    // d1 is the stripe extent along the length where it crosses an edge, d2 the shift from
	    // tilt across the width, and d3 the travel left over. Example: width 0.01, angle 0, device
	    // 1 by 2 gives d1 0.01, d2 0, d3 1.99.
	    final double d1 = Math.abs(this.stripeWidthMM
		    / Math.cos(thetaRad));

	    final double d2 = Math.abs(devWidth * Math.tan(thetaRad));
	    final double d3 = devLen - d1 - d2;

	    // A negative d3 means the tilted stripe would leave through the top or bottom edge, so the
	    // stripe is not placed here.
	    if (d3 >= 0.0) {
		final Point2 strCenter = new Point2(this.devCenterMM);
		// pos 0 puts the stripe center d3/2 below the device center, pos 1 puts it d3/2 above, and
		// 0.5 centers it.
		strCenter.move(this.jHat, d3 * (this.stripePos - 0.5));

		final double delta = devWidth / 2.0 * Math.tan(thetaRad);

		this.stripeLeftEnd.setPos(strCenter);
		this.stripeLeftEnd.move(this.iHat, -devWidth / 2.0);
		this.stripeLeftEnd.move(this.jHat, -delta);

		this.stripeRightEnd.setPos(strCenter);
		this.stripeRightEnd.move(this.iHat, devWidth / 2.0);
		this.stripeRightEnd.move(this.jHat, delta);

		this.strA.setPos(stripeLeftEnd);
		this.strA.move(this.jHat, -d1 / 2.0);

		this.strB.setPos(stripeLeftEnd);
		this.strB.move(this.jHat, d1 / 2.0);

		this.strC.setPos(stripeRightEnd);
		this.strC.move(this.jHat, d1 / 2.0);

		this.strD.setPos(stripeRightEnd);
		this.strD.move(this.jHat, -d1 / 2.0);

		this.stripeValid = true;
	    }
	}
	// Second attempt: the stripe runs from the bottom edge to the top edge instead of between the
	// side edges. An angle of 0 is excluded because the sine would be zero.
	if (!stripeValid && this.stripeAngle != 0.0) {
	    final double d1 = Math.abs(this.stripeWidthMM
		    / Math.sin(thetaRad));

	    final double d2 = Math.abs(devLen / Math.tan(thetaRad));
	    final double d3 = devWidth - d1 - d2;

	    if (d3 >= 0.0) {
		final Point2 strCenter = new Point2(this.devCenterMM);
		strCenter.move(this.iHat, d3 * (this.stripePos - 0.5));

		final double delta = devLen / Math.tan(thetaRad) / 2.0;

		this.stripeLeftEnd.setPos(strCenter);
		// Here the stripe ends lie on the bottom and top edges, and the tilt offset runs along
		// iHat.
		this.stripeLeftEnd.move(this.jHat, -devLen / 2.0);
		this.stripeLeftEnd.move(this.iHat, -delta);

		this.stripeRightEnd.setPos(strCenter);
		this.stripeRightEnd.move(this.jHat, devLen / 2.0);
		this.stripeRightEnd.move(this.iHat, delta);

		this.strA.setPos(stripeLeftEnd);
		this.strA.move(this.iHat, -d1 / 2.0);

		this.strB.setPos(stripeLeftEnd);
		this.strB.move(this.iHat, d1 / 2.0);

		this.strC.setPos(stripeRightEnd);
		this.strC.move(this.iHat, d1 / 2.0);

		this.strD.setPos(stripeRightEnd);
		this.strD.move(this.iHat, -d1 / 2.0);

		this.stripeValid = true;
	    }
	}

	repaint();
    }

    /**
     * @see javax.swing.JComponent#paintComponent(Graphics)
     */
    @Override
    public void paintComponent(final Graphics grx) {

	super.paintComponent(grx);

	if (this.model == null) {
	    return;
	}

	final OrientedRectangle device = this.model.getILModel().getTestRegion();

	// The 1.3 factor leaves about 30% margin around the device so the labels fit.
	final double widthScale = this.getWidth() / (device.getWidthMM() * 1.3);
	final double heightScale = this.getHeight() / (device.getLengthMM() * 1.3);

	final double scale = Math.min(widthScale, heightScale);

	// A zero or negative scale occurs on an unsized component and would give an empty or inverted
	// rectangle.
	if (scale > 0.0) {
	    render((Graphics2D) grx, device, scale);
	}
    }

    /**
     * Renders the constant phase lines, the device outline, the stripe and the
     * labels.
     * 
     * @param g2d
     *            the <code>Graphics2D</code> context
     * @param device
     *            the device
     * @param scale
     *            the number of pixels per mm
     */
    private void render(final Graphics2D g2d, final OrientedRectangle device,
	    final double scale) {

	final Point2 pt = new Point2();
	final Point pix = new Point();
	final Rectangle rect = this.computeRect(device, scale);
	// The step in phase number between drawn lines. The loop draws only every lineInterval-th line
	// and labels the count.
	final int lineInterval = this.computeLineInterval(device, scale);

	final Shape origClip = g2d.getClip();
	// Clipped to the device rectangle so the phase curves, traced over the outline's whole y span,
	// stay inside the outline.
	g2d.setClip(rect);
	g2d.setColor(COLOR);

	// Advancing y by one pixel's worth of mm draws each curve as a chain of single-pixel dots.
	final double stepY = 1.0 / scale;

	// The range is padded by one interval on each side so lines near the extreme corners are not
	// dropped by truncation.
	final int start = (int) this.minN - lineInterval;
	final int stop = (int) this.maxN + lineInterval;

	final ILModel pattern = model.getILModel();

	for (int n = start; n <= stop; n += lineInterval) {
	    double y = this.minY;

	    while (y < this.maxY) {
		pt.setPos(pattern.computeU(n, y), y);

		// computeU yields NaN where line n has no point at height y; such samples are skipped.
		if (!Double.isNaN(pt.getPosX())) {
		    this.toPixel(pt, pix, scale, rect);

		    g2d.drawLine(pix.x, pix.y, pix.x, pix.y);
		}

		y += stepY;
	    }
	}

	// The clip is restored before the outline, stripe and labels, which draw on or outside the
	// rectangle.
	g2d.setClip(origClip);
	g2d.setColor(Color.DARK_GRAY);
	g2d.draw(rect);

	if (this.stripeValid) {
	    drawStripe(g2d, scale, rect);
	}

	g2d.setColor(Color.BLACK);

	final FontMetrics fm = g2d.getFontMetrics();

	String str = new StringBuilder().append(lineInterval).append(
	" actual lines per line drawn").toString();
	g2d.drawString(str, 5, 5 + fm.getAscent());

	str = new StringBuilder().append(
	(float) (1000.0 * this.stripeWidthMM)).append(" \u03bc wide stripe at position ")
		.append((float) this.stripePos).append(" and angle ")
		.append((float) this.stripeAngle).append(" deg.").toString();

	g2d.drawString(str, 5, this.getHeight() - 5);
    }

    /**
     * Computes the rectangle in which the device is displayed.
     * 
     * @param device
     *            the device
     * @param scale
     *            the drawing scale, in pixels per mm
     * @return the display rectangle
     */
    private Rectangle computeRect(final OrientedRectangle device,
	    final double scale) {

	final int width = (int) Math.round(device.getWidthMM() * scale);
	final int height = (int) Math.round(device.getLengthMM() * scale);

	// Centers the device rectangle in the panel. The rectangle is axis aligned, with the device
	// drawn in its own iHat/jHat frame.
	return new Rectangle((this.getWidth() - width) / 2,
		(this.getHeight() - height) / 2, width, height);
    }

    /**
     * Computes the number of lines to advance n between line displays.
     * 
     * @param device
     *            the device
     * @param scale
     *            the drawing scale, in pixels per mm
     * @return the line interval (lines between each drawn line)
     */
    private int computeLineInterval(final OrientedRectangle device,
	    final double scale) {

	// Phase lines per mm, taken as the steepest change across the width or the length.
	final double densityU = Math.max(Math.abs(this.nB - this.nA)
		/ device.getWidthMM(), Math.abs(this.nC - this.nD)
		/ device.getWidthMM());

	final double densityV = Math.max(Math.abs(this.nD - this.nA)
		/ device.getLengthMM(), Math.abs(this.nC - this.nB)
		/ device.getLengthMM());
	final double density = Math.max(densityU, densityV);

	final double pixPerLine = scale / density;

	// Aims for about 8 pixels between drawn lines. Intervals above 50 are rounded down to a
	// multiple of 10, and the result is never below 1.
	int lineInterval = (int) Math.round(8.0 / pixPerLine);
	if (lineInterval > 50) {
	    lineInterval = 10 * (lineInterval / 10);
	} else if (lineInterval < 1) {
	    lineInterval = 1;
	}

	return lineInterval;
    }

    /**
     * Renders the stripe.
     * 
     * @param g2d
     *            the <code>Graphics2D</code> context
     * @param scale
     *            the number number of pixels per mm
     * @param rect
     *            the device rectangle, in pixels
     */
    private void drawStripe(final Graphics2D g2d, final double scale,
	    final Rectangle rect) {

	final Point ptA = new Point();
	final Point ptB = new Point();
	final Point ptC = new Point();
	final Point ptD = new Point();

	this.toPixel(this.strA, ptA, scale, rect);
	this.toPixel(this.strB, ptB, scale, rect);
	this.toPixel(this.strC, ptC, scale, rect);
	this.toPixel(this.strD, ptD, scale, rect);

	final Polygon poly = new Polygon();
	// Points are added in the order A, B, C, D so the polygon traces the stripe outline without
	// crossing itself.
	poly.addPoint(ptA.x, ptA.y);
	poly.addPoint(ptB.x, ptB.y);
	poly.addPoint(ptC.x, ptC.y);
	poly.addPoint(ptD.x, ptD.y);

	g2d.setColor(Color.RED);
	final Composite comp = g2d.getComposite();
	g2d.setComposite(ALPHA);
	g2d.fill(poly);
	// The composite is restored so the center line and labels draw opaque.
	g2d.setComposite(comp);

	this.toPixel(this.stripeLeftEnd, ptA, scale, rect);
	this.toPixel(this.stripeRightEnd, ptB, scale, rect);

	g2d.drawLine(ptA.x, ptA.y, ptB.x, ptB.y);

    }

    /**
     * Converts a point in device space to pixels.
     * 
     * @param point
     *            the point
     * @param pixel
     *            the point object to which the pixel location is to be written
     * @param scale
     *            the drawing scale, in pixels per mm
     * @param rect
     *            the display rectangle
     */
    private void toPixel(final Point2 point, final Point pixel,
	    final double scale, final Rectangle rect) {

	final Vector2 vec = new Vector2();
	// Coordinates are taken relative to corner D along iHat and jHat. Pixel y is flipped so that
	// jHat points up on screen.
	vec.vectorBetween(this.devDMM, point);

	final double x = vec.dot(this.iHat);
	final double y = vec.dot(this.jHat);
	pixel.setLocation(rect.x + (int) Math.round(x * scale), rect.y
		+ rect.height - (int) Math.round(y * scale));
    }
}
