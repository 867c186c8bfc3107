package modeling.em;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A stripe laser or diffraction grating model, consisting of a sequence of
 * lines, each with a Z intersect and an angle, that separate regions with
 * their own growth structures. There is one more region than there are lines.
 */
public class StripeModel extends AbstractModel {

	// Class members

	/** XML tag for top of document. */
	public static final String TOP_XML_TAG = "stripe-model";

	// Instance members

	/** The length of the stripe. */
	private final transient double length;

	/** The width of the stripe. */
	private final transient double width;

	/** The angle of the left facet. */
	private final transient double leftAngle;

	/** The angle of the right facet. */
	private final transient double rightAngle;

	/** The average grating period. */
	private final transient double avgGratingPeriod;

	/** The Z intersect of each line. */
	private final transient double[] zIntersects;

	/** The angle of each line. */
	private final transient double[] angles;

	/**
	 * The growth structure of each region; one larger than the number of
	 * lines (includes the region left of the first line and the one right of
	 * the last line).
	 */
	private final transient GrowthStructure[] structures;

	/**
	 * Construct a stripe laser/diffraction grating model as specified.
	 * 
	 * @param modelName
	 *            The name to assign this model.
	 * @param len
	 *            The stripe length.
	 * @param wid
	 *            The stripe width.
	 * @param leftAng
	 *            The angle of the left facet.
	 * @param rightAng
	 *            The angle of the right facet.
	 * @param zInts
	 *            The Z intersect of each line.
	 * @param angs
	 *            The angle of each line.
	 * @param gs
	 *            The growth structure of each region.
	 * @throws IllegalArgumentException
	 *             If the length or width is out of range, the arrays differ in
	 *             length, or there are fewer than two lines.
	 */
	public StripeModel(final String modelName, final double len,
			final double wid, final double leftAng, final double rightAng,
			final double[] zInts, final double[] angs,
			final GrowthStructure[] gs) {

		// Construct our superstructure

		super(modelName);

		checkNotNull(zInts, "Z intercept array");
		checkNotNull(angs, "line angle array");
		// Double.MIN_VALUE is the smallest positive double, so zero and negative length or width
		// are rejected.
		checkInRange(len, "stripe length", Double.MIN_VALUE, Double.MAX_VALUE);
		checkInRange(wid, "stripe width", Double.MIN_VALUE, Double.MAX_VALUE);

		if (zInts.length != angs.length) {
			throw new IllegalArgumentException(
					"lengths of z intrcept and angle arrays must match");
		}

		// At least two lines are needed for a nonzero span and at least one inner region.
		if (zInts.length < 2) {
			throw new IllegalArgumentException(
					"grating must have at least two lines");
		}

		this.length = len;
		this.width = wid;
		this.leftAngle = leftAng;
		this.rightAngle = rightAng;

		// Copy the lines

		this.zIntersects = zInts.clone();
		this.angles = angs.clone();
		// gs is not checked for length here; it must hold numLines + 1 structures or later region
		// lookups fail.
		this.structures = gs.clone();

		// Average grating period, taking two lines per period

		this.avgGratingPeriod = 2.0 * (zInts[zInts.length - 1] - zInts[0]) //
				/ (zInts.length - 1);

		// Get max and min line spacing
		double maxGratingPeriod = 0.0;
		// These extremes are computed but never stored.
		double minGratingPeriod = len;
		for (int i = 1; i < zInts.length; ++i) {
			if (zInts[i] - zInts[i - 1] > maxGratingPeriod) {
				maxGratingPeriod = zInts[i] - zInts[i - 1];
			}

			if (zInts[i] - zInts[i - 1] < minGratingPeriod) {
				minGratingPeriod = zInts[i] - zInts[i - 1];
			}
		}

	}

	// Implementation of abstract methods from AbstractModel

	/**
	 * A StripeModel currently provides no panel.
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

	// Getters

	/**
	 * Get the length of a stripe laser/diffraction grating.
	 * 
	 * @return The length.
	 */
	public double getLength() {

		return this.length;
	}

	/**
	 * Get the width of a stripe laser/diffraction grating.
	 * 
	 * @return The width.
	 */
	public double getWidth() {

		return this.width;
	}

	/**
	 * Gets the left facet angle.
	 * 
	 * @return The left facet angle.
	 */
	public double getLeftFacetAngle() {

		return this.leftAngle;
	}

	/**
	 * Gets the right facet angle.
	 * 
	 * @return The right facet angle.
	 */
	public double getRightFacetAngle() {

		return this.rightAngle;
	}

	/**
	 * Gets the count of lines in the grating.
	 * 
	 * @return The number of lines; this is one less than the number of
	 *         regions.
	 */
	public int getNumLines() {

		return this.zIntersects.length;
	}

	/**
	 * Gets the average grating period.
	 * 
	 * @return The average grating period.
	 */
	public double getAvgGratingPeriod() {

		return this.avgGratingPeriod;
	}

	/**
	 * Gets the Z intersect of a line.
	 * 
	 * @param whichLine
	 *            The line whose intersect is to be retrieved.
	 * @return The intersect position.
	 */
	public double getZIntersect(final int whichLine) {

		return this.zIntersects[whichLine];
	}

	/**
	 * Gets the angle of a particular line.
	 * 
	 * @param whichLine
	 *            The line whose angle is to be retrieved.
	 * @return The angle of the selected line.
	 */
	public double getAngle(final int whichLine) {

		return this.angles[whichLine];
	}

	/**
	 * Gets the growth structure of a region.
	 * 
	 * @param whichRegion
	 *            The index of the region (0 through the number of lines).
	 * @return The growth structure of the selected region.
	 */
	public GrowthStructure getGrowthStructure(final int whichRegion) {

		return this.structures[whichRegion];
	}

	/**
	 * Estimate the Bragg wavelength. A first estimate is made from each
	 * region's average real index; the effective index of each region is then
	 * computed at that wavelength and used for a refined estimate.
	 * 
	 * @return The estimated Bragg wavelength, or 0.0 if there's no solution.
	 */
	public double estimateBraggWavelength() {

		// Get the width-weighted mean of the regions' average indexes. The
		// regions left of the first line and right of the last line are
		// skipped.

		double peak = 0.0;
		double tWidth = 0.0;
		// tWidth sums to the last intersect minus the first, so it is never zero given the
		// constructor checks, unless lines coincide.
		for (int i = 1; i < this.zIntersects.length; ++i) {

			// Use the *real* part of the average index for this region
			final GrowthStructure struct = this.structures[i];
			final double avgReal = struct.getModel().getAvgIndex();

			final double width = this.zIntersects[i] - this.zIntersects[i - 1];
			peak += width * avgReal;
			tWidth += width;
		}

		peak /= tWidth;

		// Compute a Bragg wavelength assuming peak average effective index
		// and the average distance between lines.

		double braggLambda = 4.0 * peak * tWidth / (this.zIntersects.length - 1);

		// Now compute each region's effective index at this estimated
		// wavelength, then an updated estimated Bragg wavelength.

		peak = 0.0;
		for (int i = 1; i < this.zIntersects.length; ++i) {

			// Get the effective index in this region at the estimated
			// Bragg wavelength.
			final GrowthStructure gs = this.structures[i];
			// A null result or an empty mode list for any inner region stops the refinement and
			// makes the estimate 0.0.
			final GrowthStructureDerivedData deriv = gs.derive(braggLambda,
					false);

			if (deriv == null) {
				StripeModel.LOG.warning(//
						"Can't compuite modes for wavelength ", //
						Double.toString(braggLambda));
				braggLambda = 0.0;
				break;
			}

			if (deriv.getModes().isEmpty()) {
				StripeModel.LOG.warning(//
						"No modes found for wavelength ", //
						Double.toString(braggLambda));
				braggLambda = 0.0;
				break;
			}

			// For a stripe laser we only care about the first (lowest) one
			final WaveguideMode mode = deriv.getModes().get(0);

			final double width = this.zIntersects[i] - this.zIntersects[i - 1];
			peak += width * mode.getEffectiveIndex();
		}

		// Recompute the Bragg wavelength. If no effective modes found, leave
		// it at zero.
		if (braggLambda != 0.0) {
			// peak is now an unnormalised width-weighted sum, so 4*peak/gaps equals
			// 4*mean*tWidth/gaps, the same form as the first estimate.
			braggLambda = 4.0 * peak / (this.zIntersects.length - 1);
		}

		// Return our best estimate.
		return braggLambda;
	}

	// Implementations of abstract methods form AbstractXmlizable

	/**
	 * Produces the XML representation of this model. It contains the model
	 * name, the stripe length and width, the left and right facet angles and
	 * the number of lines, then the growth structure name of each region and
	 * the Z intersect and angle of each line, followed by the XML of each
	 * distinct growth structure.
	 * 
	 * @return The XML representation.
	 */
	@Override
	public String toXml() {

		// Collect the distinct growth structures of all regions.

		final Set<GrowthStructure> gs = new HashSet<GrowthStructure>(
				Arrays.asList(this.structures));

		final int numLines = this.zIntersects.length;

		final StringBuilder xml = new StringBuilder(5000);

		StripeModel.openTag(xml, StripeModel.TOP_XML_TAG);

		StripeModel.appendAttribute(xml, "name", getName(), 0);
		StripeModel.appendAttribute(xml, "length-microns", //
				Double.toString(this.length), 0);
		StripeModel.appendAttribute(xml, "width-microns", //
				Double.toString(this.width), 0);
		StripeModel.appendAttribute(xml, "left-facet-angle", //
				Double.toString(this.leftAngle), 0);
		StripeModel.appendAttribute(xml, "right-facet-angle", //
				Double.toString(this.rightAngle), 0);
		StripeModel.appendAttribute(xml, "num-lines", //
				Integer.toString(numLines), 0);

		StripeModel.closeTag(xml, false);

		// Append the growth structure names for each region

		for (int i = 0; i < this.zIntersects.length; ++i) {

			StripeModel.indent(xml, 2);
			StripeModel.openTag(xml, "region");
			StripeModel.appendAttribute(xml, "growth-structure-name", //
					this.structures[i].getModel().getName(), 0);
			StripeModel.closeTag(xml, true);

			StripeModel.indent(xml, 2);
			StripeModel.openTag(xml, "interface");
			StripeModel.appendAttribute(xml, "z-intersect", //
					Double.toString(this.zIntersects[i]), 0);
			StripeModel.appendAttribute(xml, "angle", //
					Double.toString(this.angles[i]), 0);
			StripeModel.closeTag(xml, true);
		}

		StripeModel.indent(xml, 2);
		StripeModel.openTag(xml, "region");
		StripeModel.appendAttribute(xml, "growth-structure-name", //
				this.structures[this.zIntersects.length].getModel().getName(),
				0);
		StripeModel.closeTag(xml, true);

		// Write each distinct growth structure once
		for (final GrowthStructure struct : gs) {
			xml.append(struct.toXml());
		}

		StripeModel.endTag(xml, StripeModel.TOP_XML_TAG);

		return xml.toString();
	}
}
