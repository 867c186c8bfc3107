package modeling.em;

import com.srbenoit.math.graph.DiscreteFunction;
import com.srbenoit.math.graph.GraphAreaComponent;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import type.Complex;

/**
 * Graph of the squared amplitudes of the left- and right-bound waves at each
 * line of a stripe, and of the phase difference between them without gain and
 * at threshold gain.
 */
public class StripeIntensityViz extends Visualization {

	// Class fields

	/** Class version identifier for serialization. */
	private static final long serialVersionUID = -7457460197545851661L;

	/** A name for the rightbound intensity function. */
	private static final String RIGHT_FXN = "Rightbound"; //$NON-NLS-1$

	/** A name for the leftbound intensity function. */
	private static final String LEFT_FXN = "Leftbound"; //$NON-NLS-1$

	/** A name for the "no gain" phase function. */
	private static final String PHASE1_FXN = "No Gain"; //$NON-NLS-1$

	/** A name for the "threshold gain" phase function. */
	private static final String PHASE2_FXN = "Threshold Gain"; //$NON-NLS-1$

	/** The graph border size in pixels. */
	private static final int BORDER = 5;

	/** The preferred width. */
	private static final int PREFERRED_WIDTH = 1000;

	// Data fields

	/** The stripe being imaged. */
	private transient Stripe stripe = null;

	/** The wavelength whose modes this is to draw. */
	private transient double wavelength;

	/** The discrete intensity function object. */
	private transient DiscreteFunction intensity;

	/** The discrete phase function object. */
	private transient DiscreteFunction phase;

	/** The actual on-screen graph of the leftbound and rightbound intensities. */
	private transient GraphAreaComponent intensityArea;

	/** The actual on-screen graph of the leftbound and rightbound phase. */
	private transient GraphAreaComponent phaseArea;

	/** A flag that keeps track of whether the functions have been computed. */
	private transient boolean drawn;

	// Methods

	/**
	 * Construct a new <code>StripeIntensityViz</code>.
	 */
	public StripeIntensityViz() {

		super(StripeIntensityViz.PREFERRED_WIDTH, 666);

		this.stripe = null;
		this.drawn = false;
	}

	/**
	 * Sets a single data object: either the <code>Stripe</code> or the
	 * wavelength of interest.
	 * 
	 * @param key
	 *            A key identifying the data to set.
	 * @param data
	 *            The data to set.
	 */
	@Override
	public void setData(final String key, final Object data) {

		// Any other key is ignored without error.
		if ("Stripe".equals(key)) {
			this.stripe = (Stripe) data;
			final StripeModel model = this.stripe.getModel();
			final int numLines = model.getNumLines();

			// Set up the first graph

			this.intensity = new DiscreteFunction("position", "intensity",
					numLines, new String[] { StripeIntensityViz.RIGHT_FXN,
							StripeIntensityViz.LEFT_FXN });

			// Set up the second graph

			this.phase = new DiscreteFunction("position", "|phase difference|",
					numLines, new String[] { StripeIntensityViz.PHASE1_FXN,
							StripeIntensityViz.PHASE2_FXN });

			// Both functions get the same line positions, one sample per line, so intensity and
			// phase points line up.
			final double[] dom1 = this.intensity.getDomain();
			final double[] dom2 = this.phase.getDomain();

			for (int i = 0; i < numLines; ++i) {
				dom1[i] = model.getZIntersect(i);
				dom2[i] = dom1[i];
			}

			this.intensityArea = new GraphAreaComponent(this.intensity);
			// A NaN upper bound leaves the top of the intensity range open, while the phase axis
			// is fixed to minus pi through pi to match the wrapped differences.
			this.intensityArea.setRange(0.0, Double.NaN);
			this.intensityArea.setDomain(0.0, model.getLength());

			this.phaseArea = new GraphAreaComponent(this.phase);
			this.phaseArea.setRange(-Math.PI, Math.PI);
			this.phaseArea.setDomain(0.0, model.getLength());

			// A new stripe resets the wavelength to the estimated Bragg wavelength, which is 0.0
			// when no modes are found.
			this.wavelength = this.stripe.getModel().estimateBraggWavelength();
			this.drawn = false;
			this.needsRedraw = true;
			repaint();

		} else if ("Wavelength".equals(key)) {

			final double wlen = ((Double) data).doubleValue();
			// Exact comparison: only a changed value clears drawn and triggers recomputation.
			if (wlen != this.wavelength) {
				this.wavelength = wlen;
				this.drawn = false;

				update(wlen);
			}
		}
	}

	/**
	 * Handles an update (the arrival of new parameter values). If the
	 * functions have not been computed for the current wavelength, the
	 * intensities and the no-gain phase difference are computed, and, when the
	 * threshold gain is non-zero, the threshold-gain phase difference.
	 * 
	 * @param param
	 *            The parameter value.
	 */
	@Override
	public void update(final double param) {

		// Update the internal fields
		if (this.stripe != null && !this.drawn) {

			final double[] dom = this.intensity.getDomain();
			final Complex work = new Complex();

			// Compute the amplitudes in the intensity plot

			final StripeDerivedData deriv = this.stripe.getDerived(
					this.wavelength, true);
			final OpticalPath path = deriv.getOpticalPath();
			OpticalPathGainBehavior gain = path.getGain(0.0);

			// A NaN reflected value means the path has no result at zero gain, so every point is
			// blanked rather than drawn from stale data.
			if (Float.isNaN(gain.reflectedReal)) {
				for (int i = 0; i < dom.length; ++i) {
					this.intensity.setPointByIndex(0, i, Double.NaN);
					this.intensity.setPointByIndex(1, i, Double.NaN);
					this.phase.setPointByIndex(0, i, Double.NaN);
				}
				
			} else {
				// Lines outside the span between the facets' regions lie outside the cavity and
				// are blanked.
				for (int i = 0; i < path.leftFacet.inRegion; ++i) {
					this.intensity.setPointByIndex(0, i, Double.NaN);
					this.intensity.setPointByIndex(1, i, Double.NaN);
					this.phase.setPointByIndex(0, i, Double.NaN);
				}

				for (int i = path.rightFacet.inRegion; i < dom.length; ++i) {
					this.intensity.setPointByIndex(0, i, Double.NaN);
					this.intensity.setPointByIndex(1, i, Double.NaN);
					this.phase.setPointByIndex(0, i, Double.NaN);
				}

				for (int i = path.leftFacet.inRegion; //
						i < path.rightFacet.inRegion; ++i) {

					// Rightbound wave intensity
					work.set(gain.interfaceWaves[i].rWaveReal,
							gain.interfaceWaves[i].rWaveImag);
					final double i1 = work.normSquared();
					final double a1 = work.arg();

					// Leftbound wave intensity
					work.set(gain.interfaceWaves[i].lWaveReal,
							gain.interfaceWaves[i].lWaveImag);
					final double i2 = work.normSquared();
					final double a2 = work.arg();

					this.intensity.setPointByIndex(0, i, i1);
					this.intensity.setPointByIndex(1, i, i2);

					// Draw phase difference on even regions
					if (((i - path.leftFacet.inRegion) % 2) == 0) {
						double diff = a2 - a1;
						// Wraps the difference into minus pi through pi; e.g. 5.0 becomes 5.0 -
						// 2pi, about -1.28.
						while (diff > +Math.PI) {
							diff -= 2.0 * Math.PI;
						}
						while (diff < -Math.PI) {
							diff += 2.0 * Math.PI;
						}
						this.phase.setPointByIndex(0, i, diff);
					}
				}

				this.drawn = true;
			}

			// Only draw threshold gain if it is non-zero
			if (this.stripe.getThresholdGain() != 0.0) {

				// Compute left/right bound amplitudes in the phase plot.

				gain = path.getGain(this.stripe.getThresholdGain());

				if (Float.isNaN(gain.reflectedReal)) {
					for (int i = 0; i < dom.length; ++i) {
						this.phase.setPointByIndex(1, i, Double.NaN);
					}
				} else {
					for (int i = 0; i < path.leftFacet.inRegion; ++i) {
						this.phase.setPointByIndex(1, i, Double.NaN);
					}

					for (int i = path.rightFacet.inRegion; i < dom.length; ++i) {
						this.phase.setPointByIndex(1, i, Double.NaN);
					}

					for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; ++i) {

						// Rightbound wave phase
						work.set(gain.interfaceWaves[i].rWaveReal,
								gain.interfaceWaves[i].rWaveImag);
						final double a1 = work.arg();

						// Leftbound wave phase
						work.set(gain.interfaceWaves[i].lWaveReal,
								gain.interfaceWaves[i].lWaveImag);
						final double a2 = work.arg();

						// Draw on even regions
						if (((i - path.leftFacet.inRegion) % 2) == 0) {
							double diff = a2 - a1;
							while (diff > +Math.PI) {
								diff -= 2.0 * Math.PI;
							}
							while (diff < -Math.PI) {
								diff += 2.0 * Math.PI;
							}
							this.phase.setPointByIndex(1, i, diff);
						}
					}
				}
			}
		}

		super.update(param);
	}

	/**
	 * Does the actual drawing (overriding <code>Visualization.redraw</code>),
	 * rendering the intensity graph above the phase graph.
	 * 
	 * @param g2d The graphics object on which to draw.
	 */
	@Override
	protected void redraw(final Graphics2D g2d) {
		
		final int width = getWidth();
		final int height = getHeight();
		
		// Too small to leave any positive graph area, so nothing is drawn.
		if (width <= 10 || height <= 15) {
			return;
		}

		// Splits the height left after 15 pixels of border into two equal graphs; e.g. 666 gives
		// 325 each.
		final int areaHeight = (height - 15) >> 1;
		
		final Rectangle2D parent = new Rectangle2D.Double(//
				BORDER, // left
				BORDER, // top
				width - 10, // width
				areaHeight); // height
		
		this.intensityArea.render(g2d, parent);

		parent.setFrame(BORDER, // left
				BORDER * 2 + areaHeight, // top
				width - 10, // width
				areaHeight); // height

		this.phaseArea.render(g2d, parent);
	}
}
