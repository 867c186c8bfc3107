package modeling.em;

import com.srbenoit.math.graph.Decoration;
import com.srbenoit.math.graph.DiscreteFunction;
import com.srbenoit.math.graph.EnumMarkerStyle;
import com.srbenoit.math.graph.GraphAreaComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Graph of the norm of the m11 transfer matrix element against wavelength,
 * without gain and at threshold gain, over 513 discrete samples.
 */
public class StripeM11NormViz extends Visualization {

	// Class fields

	/** Class version identifier for serialization. */
	private static final long serialVersionUID = -7457460197545851661L;

	/** The graph border size in pixels. */
	private static final int BORDER = 5;

	/** The preferred width. */
	private static final int PREFERRED_WIDTH = 1000;

	/** A name for the "no gain" function. */
	private static final String NO_GAIN = "No Gain"; //$NON-NLS-1$

	/** A name for the "threshold gain" function. */
	private static final String THR_GAIN = "Threshold Gain"; //$NON-NLS-1$

	// Data fields

	/** The discrete function object. */
	private final transient DiscreteFunction function;

	/** The actual on-screen graph. */
	private final transient GraphAreaComponent norm;

	/** The stripe being imaged. */
	private transient Stripe stripe = null;

	/**
	 * Construct a new <code>StripeM11NormViz</code>.
	 */
	public StripeM11NormViz() {

		super(PREFERRED_WIDTH, 666);

		// Fixed at 513 samples; setDomain rejects any domain of a different length.
		this.function = new DiscreteFunction("wavelength", "|m_11|", //
				513, new String[] {});

		this.norm = new GraphAreaComponent(this.function);
		this.norm.setRange(0.0, 1.5);
		this.norm.setMarkerStyle(EnumMarkerStyle.square);
		this.norm.setMarkerSize(3);
	}

	/**
	 * Sets the data for a key: either the <code>Stripe</code> or the
	 * wavelength of interest, which is marked with a vertical line.
	 * 
	 * @param key
	 *            A key for the data.
	 * @param data
	 *            The data to set.
	 */
	@Override
	public void setData(final String key, final Object data) {

		if ("Stripe".equals(key)) {
			this.stripe = (Stripe) data;

			final String[] labels = { NO_GAIN, THR_GAIN };
			// Resizes to the same 513 samples but with two labelled series, so the constructor's
			// unlabelled function is replaced once a stripe arrives.
			this.function.reset(513, labels);

		} else if ("Wavelength".equals(key)) {
			final double wavelength = ((Double) data).doubleValue();
			this.norm.clearDecorations();
			
			// A light vertical marker at the chosen wavelength; the 1000.0 top reaches well past
			// the 1.5 range maximum.
			final Line2D.Double vert = new Line2D.Double(wavelength, 0.0, //
					wavelength, 1000.0);
			
			final Decoration dec = new Decoration(Color.LIGHT_GRAY, null, vert, 
					null, 0.0f, 0.0f);
			this.norm.addDecoration(dec);
		}

		this.needsRedraw = true;
		repaint();
	}

	/**
	 * Sets the domain (X axis values) and copies it into the function object.
	 * 
	 * @param domain
	 *            The domain values.
	 * @throws IllegalArgumentException
	 *             If the domain length differs from the function's.
	 */
	@Override
	public void setDomain(final double[] domain) {

		super.setDomain(domain);

		// Retrieve the function's local copy of the domain.
		final double[] fxn = this.function.getDomain();
		final int len = domain.length;

		// The function's domain array is filled in place, so its length must match exactly.
		if (fxn.length != len) {
			throw new IllegalArgumentException("Domain size mismatch");
		}

		System.arraycopy(domain, 0, fxn, 0, len);

		// Assumes a non-empty domain sorted ascending; the range spans first to last element.
		this.norm.setDomain(domain[0], domain[len - 1]);
	}

	/**
	 * Handles an update (the arrival of new parameter values). This is the
	 * entry point at which the functions have to be computed.
	 * 
	 * @param param
	 *            The parameter value.
	 */
	@Override
	public void update(final double param) {

		// Update the internal fields
		if (this.stripe != null) {

			final double[] wlens = this.stripe.getWavelengths();
			final double[] dom = this.function.getDomain();
			for (final double wlen : wlens) {
				// Exact double match: a stripe wavelength not bitwise equal to a domain sample is
				// skipped and its point left unchanged.
				final int index = indexOf(wlen, dom);

				if (index != -1) {
					final StripeDerivedData deriv = this.stripe.getDerived(
							wlen, true);
					final OpticalPath path = deriv.getOpticalPath();
					OpticalPathGainBehavior gain = path.getGain(0.0);

					// Values are read without a NaN check, so uncomputed behaviors plot as NaN.
					this.function.getValues(0)[index] = gain.m11Norm;

					// Only draw threshold gain if it is non-zero
					if (this.stripe.getThresholdGain() != 0.0) {
						gain = path.getGain(this.stripe.getThresholdGain());
						this.function.getValues(1)[index] = gain.m11Norm;
					}
				}
			}
		}

		super.update(param);
	}

	/**
	 * Finds the index of a value in an array.
	 * 
	 * @param value
	 *            The value to find.
	 * @param list
	 *            The list in which to find the value.
	 * @return The list index of the value, or -1 if the value is not in the
	 *         list.
	 */
	private static int indexOf(final double value, //
			final double[] list) {

		int index = -1;

		for (int i = 0; i < list.length; ++i) {
			if (list[i] == value) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Does the actual drawing (overriding <code>Visualization.redraw</code>).
	 * 
	 * @param g2d The graphics object on which to draw.
	 */
	@Override
	protected void redraw(final Graphics2D g2d) {
		
		final int width = getWidth();
		final int height = getHeight();
		
		if (width <= 10 || height <= 10) {
			return;
		}
		
		final Rectangle2D parent = new Rectangle2D.Double(//
				BORDER, // left
				BORDER, // top
				width - 10, // width
				height - 10); // height
		
		this.norm.render(g2d, parent);
	}
}
