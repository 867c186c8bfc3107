package modeling.em;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Manages a representation of the perspective view, with slider and optical path through the plate as overlay.
 */
public class StripeWaveVizTop implements MouseListener, MouseMotionListener {

	/** The border. */
	private static final int BORDER = 10;

	/** The projection angle. */
	private static final double PROJECT_ANGLE = Math.toRadians(45.0);

	/** The stripe color. */
	private static final Color GRATING_COLOR = new Color(140, 205, 140);

	/** The color for the slider. */
	private static final Color SLIDER_COLOR = new Color(0, 0, 100);

	/** The color of the optical path. */
	private static final Color PATH_COLOR = new Color(255, 60, 60);

	/** The synchronization object. */
	private final transient Object synch = new Object();

	/** The owner panel. */
	private final transient StripeWaveViz owner;

	/** The leftmost position the slider can slide to. */
	private transient int sliderLeftStop;

	/** The right-most position the slider can slide to. */
	private transient int sliderRightStop;

	/** The current slider center. */
	private final transient Point sliderCenter;

	/** The flag that tells whether a drag operation is in progress. */
	private transient boolean dragging;

	/** The offset from the mouse to the center of the slider as it is dragging. */
	private transient int dragOffsetX;

	/** The slider rectangle. */
	private final transient Rectangle sliderRect;

	/** The alpha composite used to highlight the viewing area. */
	private final transient AlphaComposite alpha;

	/**
	 * Constructs a new <code>StripeWaveVizTop</code>.
	 * 
	 * @param parent
	 *            the parent panel
	 */
	public StripeWaveVizTop(final StripeWaveViz parent) {

		this.owner = parent;
		this.sliderLeftStop = 0;
		// Starts one pixel past the left stop so the divide in mouseDragged is never by zero
		// before the first draw sets the real stops.
		this.sliderRightStop = 1;
		this.dragging = false;
		this.sliderCenter = new Point();
		this.sliderRect = new Rectangle();
		this.dragOffsetX = 0;

		// A low opacity (0.13) lets the highlight and the optical path tint the drawing beneath
		// instead of hiding it.
		this.alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.13f);
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mouseClicked(final MouseEvent evt) {

		return;
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mousePressed(final MouseEvent evt) {

		synchronized (this.synch) {
			// The slider rectangle is set only in drawSlider, so a press before the first paint
			// hits an empty rectangle and never starts a drag.
			if (this.sliderRect.contains(evt.getPoint())) {
				this.dragging = true;
				// Keeping the grab offset stops the slider from jumping its center to the cursor
				// when the drag begins off-center.
				this.dragOffsetX = evt.getX() - this.sliderCenter.x;
			}
		}
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mouseReleased(final MouseEvent evt) {

		synchronized (this.synch) {
			this.dragging = false;
		}
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mouseEntered(final MouseEvent evt) {

		return;
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mouseExited(final MouseEvent evt) {

		return;
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mouseDragged(final MouseEvent evt) {

		synchronized (this.synch) {
			if (this.dragging) {
				// The new center is clamped to the stops, so the fraction passed to the owner
				// always stays in 0..1.
				int newPos = evt.getX() - this.dragOffsetX;
				if (newPos < this.sliderLeftStop) {
					newPos = this.sliderLeftStop;
				} else if (newPos > this.sliderRightStop) {
					newPos = this.sliderRightStop;
				}
				this.sliderCenter.setLocation(newPos, this.sliderCenter.y);
				// Maps the pixel position to a fraction of the plate length; for example, stops 10
				// and 410 and a center at 110 give 0.25.
				this.owner.setSliderPos((double) (newPos - this.sliderLeftStop)
						/ (this.sliderRightStop - this.sliderLeftStop));
			}
		}
	}

	/**
	 * Forwarded mouse event.
	 * 
	 * @param evt
	 *            the <code>MouseEvent</code> that generated this event
	 */
	public void mouseMoved(final MouseEvent evt) {

		return;
	}

	/**
	 * Draws the viewing area and plate stripes.
	 * 
	 * @param g2d
	 *            the graphics context
	 * @param scale
	 *            the x and y scale (which are equal)
	 * @param windowSize
	 *            the width of the window to highlight, in pixels
	 */
	public void draw(final Graphics2D g2d, final double scale, final int windowSize) {

		final FontMetrics fm = g2d.getFontMetrics();
		// One text line plus 4 pixels of padding; both the label row and the plate edge use this
		// height.
		final int thick = fm.getHeight() + 4;

		// The perspective is drawn first so that the translucent slider highlight is painted over
		// it.
		drawPerspective(g2d, scale, thick, fm);
		drawSlider(g2d, scale, thick, windowSize);
	}

	/**
	 * Draws the perspective view of the plate, its grating lines and the optical path.
	 * 
	 * @param g2d
	 *            the graphics context
	 * @param scale
	 *            the x and y scale (which are equal)
	 * @param thick
	 *            the dim thickness to use
	 * @param fm
	 *            the current font metrics
	 */
	private void drawPerspective(final Graphics2D g2d, final double scale, final int thick, final FontMetrics fm) {

		int top = StripeWaveVizTop.BORDER;
		int left = StripeWaveVizTop.BORDER;

		String label;
		int xPix, yPix;

		// Antialiasing stays off for the plate outline so its one-pixel edges come out crisp, and
		// it is switched back on for the grating lines.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// length of diagonal side, when rotated to the 45-degree projection
		final int delta = (int) Math.round(this.owner.getModel().getWidth() * scale * Math.sqrt(2.0) / 2.0);
		final int len = (int) Math.round(this.owner.getModel().getLength() * scale);

		// Description label
		label = "Drag window along pump stripe to view field intensity";
		g2d.setColor(Color.BLACK);
		g2d.drawString(label, left + delta, top + fm.getAscent());
		top += thick;

		// Draw plate
		g2d.setColor(Color.DARK_GRAY);
		g2d.drawRect(left, top + delta, len + 1, thick + 1);
		g2d.drawLine(left, top + delta, left + delta, top);
		g2d.drawLine(left + len + 1, top + delta, left + len + 1 + delta, top);
		g2d.drawLine(left + delta, top, left + len + 1 + delta, top);
		g2d.drawLine(left + len + 1 + delta, top, left + len + 1 + delta, top + thick + 1);
		g2d.drawLine(left + len + 1, top + delta + thick + 1, left + len + 1 + delta, top + thick + 1);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Draw approximate actual grating lines (its too dense around the 45-degree
		// simplifying transform to have every line shown)
		final int numLines = this.owner.getModel().getNumLines();
		// About six shown lines per pixel of plate length; 600 lines on a 100-pixel plate give 36,
		// which is rounded down to 35 on the next line.
		int interval = numLines * 6 / len;
		// The step is rounded down to a multiple of 5 so the label gives a round count; values
		// under 5 end up as 0 and are lifted to 1 below.
		interval = (interval / 5) * 5;
		if (interval < 1) {
			interval = 1;
		}
		g2d.setColor(StripeWaveVizTop.GRATING_COLOR);

		// The loop stops a sixth of a step before the last line so the last shown line does not
		// crowd the plate's right edge.
		for (int i = interval; i < numLines - interval / 6; i = i + interval) {
			final double z = this.owner.getModel().getZIntersect(i) / this.owner.getModel().getLength();
			final double angle = this.owner.getModel().getAngle(i) - StripeWaveVizTop.PROJECT_ANGLE;

			xPix = left + (int) (len * z);
			g2d.drawLine(xPix, top + delta + 1, xPix, top + delta + thick);
			// Each line is slanted by its angle relative to the projection angle and reaches from
			// the front edge to the back edge, which are delta pixels apart.
			g2d.drawLine(xPix + 2, top + delta - 1, xPix + 1 + (int) ((delta - 1) / Math.tan(angle)), top + 1);
		}

		final int gap = 3;
		label = interval + " actual grating lines per line shown";
		xPix = left + len - 5 - fm.stringWidth(label);

		// The label is drawn only when it fits inside the plate's front face; otherwise it is
		// skipped.
		if (xPix > left) {
			yPix = top + delta + gap - 1;

			g2d.setColor(Color.WHITE);
			// A white backing box keeps the grating lines from showing through the label text.
			g2d.fillRect(xPix - gap + 1, yPix, left + len - xPix, thick - gap + 1);
			g2d.setColor(Color.DARK_GRAY);
			g2d.drawString(label, xPix, yPix + gap + fm.getAscent() - 1);
		}

		// Draw optical path through plate wave

		if (this.owner.getDerivedData().isPathFound()) {
			final Composite orig = g2d.getComposite();
			g2d.setComposite(this.alpha);
			g2d.setColor(StripeWaveVizTop.PATH_COLOR);

			final OpticalPath path = this.owner.getDerivedData().getOpticalPath();

			for (int j = path.leftFacet.inRegion; j < path.rightFacet.inRegion; ++j) {
				// Maps a lateral position centered on zero to a 0..1 fraction across the plate
				// width: -width/2 maps to 0 and +width/2 maps to 1.
				final double yPos = 0.5 + path.interfaces[j].getPosY() / this.owner.getModel().getWidth();

				final int dx = (int) Math.round(delta * yPos);
				yPix = top + delta - dx;
				xPix = left + (int) Math.round(path.interfaces[j].getPosX() * scale) + dx;
				// A line of zero length plots one translucent dot at each interface point.
				g2d.drawLine(xPix, yPix, xPix, yPix);
			}

			// The composite is restored so that later drawing is not left translucent.
			g2d.setComposite(orig);
		}
	}

	/**
	 * Draws the slider.
	 * 
	 * @param g2d
	 *            the graphics context
	 * @param scale
	 *            the x and y scale (which are equal)
	 * @param thick
	 *            the dim thickness to use
	 * @param windowSize
	 *            the width of the window to highlight, in pixels
	 */
	private void drawSlider(final Graphics2D g2d, final double scale, final int thick, final int windowSize) {

		int top = StripeWaveVizTop.BORDER + thick;
		final int left = StripeWaveVizTop.BORDER;

		final int delta = (int) Math.round(this.owner.getModel().getWidth() * scale * Math.sqrt(2.0) / 2.0);
		final int len = (int) Math.round(this.owner.getModel().getLength() * scale);

		// The stops are refreshed on each paint, so dragging follows the current scale and plate
		// length.
		this.sliderLeftStop = left;
		this.sliderRightStop = left + len;

		int xPix, yPix;

		// The stored slider fraction sets the center, so a resize keeps the slider at the same
		// place along the plate.
		xPix = left + (int) Math.round(this.owner.getSliderPos() * len);
		yPix = top + delta + 1;

		this.sliderCenter.setLocation(xPix, yPix);

		final int leftX = xPix - windowSize / 2;
		final int rightX = xPix + windowSize / 2;

		g2d.setColor(StripeWaveVizTop.SLIDER_COLOR);
		// These segments outline the slanted window, then a bracket beneath it with a small notch
		// at the center.
		g2d.drawLine(leftX - 4, yPix + 1, leftX + delta + 1, yPix - delta - 4);
		g2d.drawLine(leftX + delta + 1, yPix - delta - 4, rightX + delta + 4, yPix - delta - 4);
		g2d.drawLine(rightX + delta + 4, yPix - delta - 4, rightX, yPix + 1);
		g2d.drawLine(rightX - 1, yPix + 1, rightX - 1, yPix + 3);
		g2d.drawLine(rightX - 1, yPix + 3, xPix, yPix + 3);
		g2d.drawLine(xPix, yPix + 3, xPix - 2, yPix + 5);
		g2d.drawLine(xPix - 3, yPix + 5, xPix - 5, yPix + 3);
		g2d.drawLine(xPix - 5, yPix + 3, leftX - 4, yPix + 3);
		g2d.drawLine(leftX - 4, yPix + 3, leftX - 4, yPix + 1);

		// The hit area covers the slanted window's bounding box, a bit more than the drawn shape.
		this.sliderRect.setBounds(leftX + 2, yPix - delta - 3, rightX - leftX + delta, delta + 4);

		// Highlight visible area

		final Composite orig = g2d.getComposite();
		g2d.setComposite(this.alpha);

		// The area is filled one slanted line at a time with the translucent composite, because a
		// plain rectangle cannot fit the sheared shape.
		for (int x = leftX + 1; x < rightX + 3; ++x) {
			g2d.drawLine(x - 4, yPix + 1, x + delta + 1, yPix - delta - 4);
		}

		g2d.setComposite(orig);
	}
}
