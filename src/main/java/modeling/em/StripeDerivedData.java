package modeling.em;

import java.awt.event.ActionListener;
import java.util.List;

import type.Complex;

/**
 * Derived data for the analysis of a stripe laser or diffraction grating at a
 * single wavelength. The following data are kept:
 * <ul>
 * <li>Real effective indexes for each region, including the regions left and
 * right of the outermost lines.</li>
 * <li>Active optical confinement factors for each region.</li>
 * <li>The wavelength of interest.</li>
 * <li>Maximum and minimum real indexes.</li>
 * <li>The coupling coefficient.</li>
 * <li>The optical path through the stripe.</li>
 * </ul>
 */
public class StripeDerivedData extends AbstractModel {

	// Class fields
	/** XML tag for top of document. */
	public static final String TOP_XML_TAG = "stripe-derived-data";

	// Instance fields

	/** The stripe on which this analysis is based. */
	private transient StripeModel model;

	/** The wavelength under study. */
	private final transient double wavelength;
	
	/** Whether the derived data is stored in the {@link DerivedDataCache} . */
	private final transient boolean stored;

	/** The effective index profile. */
	private transient double[] indexes;

	/** The active optical confinement factors for each region. */
	private transient double[] activeOCF;

	/** The highest real index found in the inner regions. */
	private final transient double maxIndex;

	/** The lowest real index found in the inner regions. */
	private final transient double minIndex;

	/** &kappa;, the (non-complex) coupling coefficient at this wavelength. */
	private final transient float kappa;

	/** The computed optical path. */
	protected transient OpticalPath path;

	/** A flag that keeps track of whether the path was found. */
	private transient boolean pathFound;

	/**
	 * Construct a new analysis for the given stripe/grating at the given
	 * wavelength.
	 * 
	 * @param theModel
	 *            The model being analyzed.
	 * @param wlen
	 *            The wavelength of interest.
	 * @param te
	 *            Whether the mode is transverse electric (TE) or transverse
	 *            magnetic (TM); passed on to the optical path.
	 * @param isStored
	 *            Whether the derived data is stored in the
	 *            {@link DerivedDataCache}
	 * @throws IllegalArgumentException
	 *             If an inner region has no transverse modes.
	 */
	public StripeDerivedData(final StripeModel theModel, final double wlen,
			final boolean te, final boolean isStored) {
		super("");

		this.model = theModel;
		this.wavelength = wlen;
		this.stored = isStored;

		// Seeds chosen so the first inner region sets both extremes; the model guarantees at least
		// two lines, so at least one inner region always runs.
		double hiIndex = 0.0;
		double loIndex = Double.MAX_VALUE;

		final int numLines = theModel.getNumLines();

		// Compute the indexes and OCFs. indexes[0] is the region left of the
		// first line and indexes[numLines] the region right of the last line;
		// both take the growth structure's effective index and have an OCF
		// of zero.

		this.indexes = new double[numLines + 1];
		this.activeOCF = new double[numLines + 1];

		// Regions 0 and numLines take the growth structure's plain effective index rather than a
		// mode's, so no mode check applies to them and they never affect maxIndex, minIndex or
		// kappa.
		final GrowthStructure gs0 = theModel
				.getGrowthStructure(0);
		indexes[0] = gs0.getEffIndex(wavelength);

		final GrowthStructure gsEnd = theModel
				.getGrowthStructure(numLines);
		indexes[numLines] = gsEnd.getEffIndex(wavelength);

		activeOCF[0] = 0.0;
		activeOCF[numLines] = 0.0;

		// Only inner regions 1 through numLines-1 are solved for modes; an inner region with no
		// modes aborts construction with IllegalArgumentException.
		for (int region = 1; region < numLines; ++region) {

			// Get the growth structure information for this region
			final GrowthStructure gs = theModel
					.getGrowthStructure(region);
			final GrowthStructureDerivedData deriv = gs.derive(wavelength,
					false);

			// Get the modes for this growth structure
			final List<WaveguideMode> modes = deriv.getModes();
			if (modes.isEmpty()) {
				throw new IllegalArgumentException(
						"No transverse modes - cannot derive stripe data");
			}

			// For a stripe laser we only care about the first (lowest) one
			final WaveguideMode mode = modes.get(0);

			final double n = mode.getEffectiveIndex();

			if (n < loIndex) {
				loIndex = n;
			}

			if (n > hiIndex) {
				hiIndex = n;
			}

			indexes[region] = n;

			// An index of -1 means the region has no active layer, so its OCF stays zero and
			// getEffIndex gives it no imaginary part.
			final int indActive = gs.getModel().getWhichIsActive();

			// Record the confinement factor of the active layer, if any
			activeOCF[region] = (indActive == -1) ? 0.0
					: mode.ocfTE[indActive];
		}

		this.maxIndex = hiIndex;
		this.minIndex = loIndex;

		// Compute a value for kappa...

		final double avgPeriod = theModel.getAvgGratingPeriod();
		// Relative index step over half the average period; e.g. hi 3.25, lo 3.20, period 0.4
		// gives 2*0.05/(6.45*0.4), about 0.0388. Stored as float, so getKappa returns float
		// precision widened to double.
		this.kappa = (float) (2.0 * (hiIndex - loIndex) / ((hiIndex + loIndex) * avgPeriod));

		// Built here but not computed; computeOpticalPath must run before pathFound can be true
		// and before matrices or waves are used.
		this.path = new OpticalPath(this, 0.5, te);
	}

	// Implementations of abstract methods from AbstractModel

	/**
	 * A StripeDerivedData currently provides no panel.
	 * 
	 * @param models
	 *            The models in the current {@link ModelSet}.
	 * @param listener
	 *            An ActionListener to notify of user actions.
	 * @param includeAnalysis
	 *            Whether to include analysis.
	 * @return Always null.
	 */
	@Override
	public AbstractModelPanel getModelPanel(final ModelSet models,
			final ActionListener listener, final boolean includeAnalysis) {

		return null;
	}

	/**
	 * Retrieves the real index in a particular region.
	 * 
	 * @param region
	 *            The region number (0 through nLines).
	 */
	public double getIndex(final int region) {

		return this.indexes[region];
	}

	/**
	 * Retrieves the complex effective index in a particular region, with the
	 * specified active region imaginary index. The real part is the computed
	 * {@link #indexes} value; the imaginary part is the active index
	 * multiplied by the OCF.
	 * 
	 * @param region
	 *            The region number (0 through nLines) of interest.
	 * @param act
	 *            The active region imaginary index.
	 */
	public Complex getEffIndex(final int region, final double act) {

		return new Complex(this.indexes[region], act * this.activeOCF[region]);
	}

	/**
	 * Computes the optical path at this wavelength.
	 * 
	 * @param match
	 *            Passed on to the optical path computation.
	 */
	public void computeOpticalPath(final boolean match) {

		// The stripe width is multiplied by 1.0e-8 before it is passed with the wavelength, so the
		// path receives the width scaled by that factor.
		this.pathFound = this.path.compute(this.wavelength,
				this.model.getWidth() * 1.0e-8, match);
		if (!this.pathFound) {
			StripeDerivedData.LOG
					.warning(//
							"Unable to compute an optical path for wavelength ", //
							Double.toString(this.wavelength));
		}
	}

	/**
	 * Computes the transfer matrices for the given gain, if they have not yet
	 * been computed.
	 * 
	 * @param matrices
	 *            The holder of the core matrices
	 * @param gain
	 *            The gain.
	 */
	public void computeMatrices(final OpticalPathMatrices matrices,
			final double gain) {

		// Without a found path nothing is computed and only a warning is logged.
		if (this.pathFound) {
			final OpticalPathGainBehavior gainBehavior = this.path.getGain(gain);

			// A NaN m11Norm marks this gain as not yet computed; any other value means the
			// matrices exist and are reused.
			if (Float.isNaN(gainBehavior.m11Norm)) {
				matrices.compute(this, gainBehavior);
			}
		} else {
			StripeDerivedData.LOG //
					.warning("Unable to compute transfer matrices");
		}

	}

	/**
	 * Compute the transfer matrices and use them to propagate a wave.
	 * 
	 * @param matrices
	 *            The holder of the core matrices
	 * @param gain
	 *            The gain.
	 */
	public void propagateWaves(final OpticalPathMatrices matrices,
			final double gain) {

		if (this.pathFound) {

			// Make sure matrices are computed

			final OpticalPathGainBehavior gainBehavior = this.path.getGain(gain);

			matrices.compute(this, gainBehavior);

			// Compute the input light complex amplitude the instant it hits the
			// left facet. This is a normalized unit plane wave.

			final double angle = this.path.leftFacet.angleIn;
			// Phase of a unit plane wave travelling at angleIn, evaluated at the left facet
			// position, so input always has magnitude 1.
			final double k = 2.0 * Math.PI / this.wavelength;
			final double sx = this.path.leftFacet.getPosX();
			final double sy = this.path.leftFacet.getPosY();
			final double t = k * (sx * Math.cos(angle) + sy * Math.sin(angle));

			final Complex input = new Complex(Math.cos(t), Math.sin(t));

			// Propagate the wave

			matrices.propagateWave(this.path, input, gainBehavior);
		} else {
			StripeDerivedData.LOG //
					.warning("Unable to propagate waves through system");
		}
	}

	/**
	 * Gets the model under study.
	 * 
	 * @return The stripe model.
	 */
	public StripeModel getModel() {

		return this.model;
	}

	/**
	 * Gets the wavelength under study.
	 * 
	 * @return The wavelength.
	 */
	public double getWavelength() {

		return this.wavelength;
	}

	/**
	 * Gets the highest real index over the inner regions.
	 * 
	 * @return The maximum real index
	 */
	public double getMaxRealIndex() {

		return this.maxIndex;
	}

	/**
	 * Gets the lowest real index over the inner regions.
	 * 
	 * @return The minimum real index
	 */
	public double getMinRealIndex() {

		return this.minIndex;
	}

	/**
	 * Gets the grating coupling coefficient, &kappa;.
	 * 
	 * @return The coupling coefficient
	 */
	public double getKappa() {

		return this.kappa;
	}

	/**
	 * A flag that keeps track of whether the path was found.
	 * 
	 * @return true if all is well
	 */
	public boolean isPathFound() {

		return this.pathFound;
	}

	/**
	 * Gets the optical path data.
	 * 
	 * @return The optical path data
	 */
	public OpticalPath getOpticalPath() {

		return this.path;
	}

	// Implementations of abstract methods from AbstractXmlizable

	/**
	 * Produces the XML representation, holding the wavelength, the maximum
	 * and minimum real indexes and the coupling coefficient as attributes.
	 * 
	 * @return The XML representation
	 */
	@Override
	public String toXml() {

		final StringBuilder xml = new StringBuilder(2000);

		StripeDerivedData.openTag(xml, StripeDerivedData.TOP_XML_TAG);
		
		StripeDerivedData.appendAttribute(xml, "wavelength", 
				Double.toString(this.wavelength), 0);
		StripeDerivedData.appendAttribute(xml, "max-real-index", 
				Double.toString(this.maxIndex), 0);
		StripeDerivedData.appendAttribute(xml, "min-real-index", 
				Double.toString(this.minIndex), 0);
		StripeDerivedData.appendAttribute(xml, "kappa", 
				Double.toString(this.kappa), 0);
	
		StripeDerivedData.closeTag(xml, false);
		
		StripeDerivedData.endTag(xml, StripeDerivedData.TOP_XML_TAG);

		return xml.toString();
	}

	/**
	 * Whether the derived data is stored in the {@link DerivedDataCache} .
	 * 
	 * @return {@code true} the derived data is stored in the
	 *         {@link DerivedDataCache} .
	 * @see #stored
	 */
	public boolean isStored() {

		return (this.stored);
	}

	/**
	 * Release all the memory for any struct used by this object.
	 */
	public void die() {

		// After this every method that reads the arrays, the model or the path throws
		// NullPointerException; only the final scalar fields remain usable.
		this.model = null;
		this.indexes = null;
		this.activeOCF = null;
		this.path = null;
	}
}
