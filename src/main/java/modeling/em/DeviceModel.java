package modeling.em;

import java.awt.event.ActionListener;

/**
 * Laser device: an IL grating pattern, peak and valley growth structures, and the pump-stripe
 * placement. Every field is final, so a change means building a new model.
 */
public class DeviceModel extends AbstractModel {

	/** The top-level tag for this model type when stored as XML. */
	public static final String TOP_XML_TAG = "laser-device";
	
	/** The IL pattern model. */
	private final transient ILModel ilModel;
	
	/** The peak growth structure model. */
	private final transient GrowthStructureModel peakGS;
	
	/** The valley growth structure model. */
	private final transient GrowthStructureModel valleyGS;

	/** The grating duty cycle (in the range 0 - 1). */
	private final transient double dutyCycle;
	
	/** The pump stripe angle, in degrees. */
	private final transient double stripeAngleDeg;

	/** The pump stripe width, in microns. */
	private final transient double stripeWidthU;

	/** The pump stripe position (0 to 1). */
	private final transient double stripePos;

	
	public DeviceModel(String modelName, ILModel theILModel, GrowthStructureModel thePeakGS,
			GrowthStructureModel theValleyGS, double theDutyCycle, double theStripeAngleDeg,
			 double theStripeWidthU, double theStripePos) {
		
		super(modelName);
		
		// Rejects null sub-models and out-of-range numbers here, so the getters never need to
		// re-check them.
		checkNotNull(theILModel, "IL model");
		checkNotNull(thePeakGS, "grating peak growth structure");
		checkNotNull(theValleyGS, "grating valley growth structure");
		// Duty cycle and stripe position both accept the closed range 0 to 1, including the ends.
		checkInRange(theDutyCycle, "duty cycle", 0.0, 1.0);
		checkInRange(theStripeAngleDeg, "stripe angle", -Double.MAX_VALUE, Double.MAX_VALUE);
		// The lower bound of Double.MIN_VALUE makes a zero or negative width fail.
		checkInRange(theStripeWidthU, "stripe width", Double.MIN_VALUE, Double.MAX_VALUE);
		checkInRange(theStripePos, "stripe position", 0.0, 1.0);
		
		ilModel = theILModel;
		peakGS = thePeakGS;
		valleyGS = theValleyGS;
		dutyCycle = theDutyCycle;
		stripeAngleDeg = theStripeAngleDeg;
		stripeWidthU = theStripeWidthU;
		stripePos = theStripePos;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractModelPanel getModelPanel(ModelSet models, ActionListener listener, boolean includeAnalysis) {
		
		final DeviceModelPanel panel = new DeviceModelPanel(models, listener, includeAnalysis, "Apply");
		panel.setModel(this);
		
		return panel;
	}

	
	/**
	 * Gets the IL pattern model.
	 * 
	 * @return the IL pattern model
	 */
	public ILModel getILModel() {
		
		return ilModel;
	}

	
	/**
	 * Gets the peak growth structure model.
	 * 
	 * @return the peak growth structure model
	 */
	public GrowthStructureModel getPeakGrowthStructure() {
		
		return peakGS;
	}

	
	/**
	 * Gets the valley growth structure model.
	 * 
	 * @return the valley growth structure model
	 */
	public GrowthStructureModel getValleyGrowthStructure() {
		
		return valleyGS;
	}

	
	/**
	 * Gets the duty cycle.
	 * 
	 * @return the duty cycle (in the range 0 - 1)
	 */
	public double getDutyCycle() {
		
		return dutyCycle;
	}

	
	/**
	 * Gets the stripe angle.
	 * 
	 * @return the stripe angle, in degrees
	 */
	public double getStripeAngleDeg() {
		
		return stripeAngleDeg;
	}

	
	/**
	 * Gets the stripe width.
	 * 
	 * @return the stripe width (in microns)
	 */
	public double getStripeWidthU() {
		
		return stripeWidthU;
	}

	
	/**
	 * Gets the stripe position.
	 * 
	 * @return the stripe position (in the range 0 - 1)
	 */
	public double getStripePos() {
		
		return stripePos;
	}

	
	/**
	 * Builds a pump stripe model for a given angle and position. Not implemented; always returns null.
	 * 
	 * @return null
	 */
	public static StripeModel makeStripe(double angle, double position) {
		
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toXml() {
		
		final StringBuilder xml = new StringBuilder(1000);
		
		openTag(xml, TOP_XML_TAG);
		appendAttribute(xml, "name", getName(), 0);
		appendAttribute(xml, "il-model-name", ilModel.getName(), 2);
		appendAttribute(xml, "peak-gs-name", peakGS.getName(), 2);
		appendAttribute(xml, "valley-gs-name", valleyGS.getName(), 2);
		appendAttribute(xml, "duty-cycle", Double.toString(dutyCycle), 2);
		appendAttribute(xml, "stripe-angle-deg", Double.toString(stripeAngleDeg), 2);
		appendAttribute(xml, "stripe-width-u", Double.toString(stripeWidthU), 2);
		appendAttribute(xml, "stripe-pos", Double.toString(stripePos), 2);
		// Every value is written as an attribute, so the tag is closed and then ended with no
		// child content.
		closeTag(xml, false);
		endTag(xml, TOP_XML_TAG);
		
		return xml.toString();
	}
}
