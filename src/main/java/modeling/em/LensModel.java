package modeling.em;

import java.awt.event.ActionListener;

/**
 * This model represents a simple lens.
 */
public class LensModel extends AbstractModel {

    /** The top-level XML tag. */
    public static final String TOP_XML_TAG = "lens-model";

    /** The lens type. */
    private final transient LensType type;

    /** The lens diameter in mm. */
    private final transient double diameterMM;

    /** The lens front radius of curvature in mm. */
    private final transient double frontRadiusMM;

    /** The lens back radius of curvature in mm. */
    private final transient double backRadiusMM;

    /** The lens thickness in mm. */
    private final transient double thicknessMM;

    /** The lens index of refraction. */
    private final transient double refrIndex;

    /**
     * Constructs a new {@code LensModel}.
     *
     * @param modelName       the name of the model
     * @param theType         the lens type
     * @param theDiameterMM   the lens diameter in mm
     * @param theFrontRadiusMM the lens front radius of curvature in mm
     * @param theBackRadiusMM  the lens back radius of curvature in mm
     * @param theThicknessMM  the lens thickness in mm
     * @param theRefrIndex    the lens index of refraction
     */
    public LensModel(final String modelName, final LensType theType, final double theDiameterMM,
                     final double theFrontRadiusMM, final double theBackRadiusMM, final double theThicknessMM,
                     final double theRefrIndex) {

        super(modelName);

        // A radius may be infinite, which means a flat surface, but it may not be NaN.
        checkNotNull(theType, "lens type");
        checkNotNaN(theFrontRadiusMM, "lens front radius");
        checkNotNaN(theBackRadiusMM, "lens back radius");
        // The lower bound Double.MIN_VALUE makes a diameter of zero invalid, while a thickness of
        // zero is allowed.
        checkInRange(theDiameterMM, "lens diameter", Double.MIN_VALUE, Double.MAX_VALUE);
        checkInRange(theThicknessMM, "lens thickness", 0.0, Double.MAX_VALUE);
        // An index below 1 would make the asin argument in the picture panel's refraction step
        // exceed 1.
        checkInRange(theRefrIndex, "lens index", 1.0, Double.MAX_VALUE);

        this.type = theType;
        this.diameterMM = theDiameterMM;
        this.frontRadiusMM = theFrontRadiusMM;
        this.backRadiusMM = theBackRadiusMM;
        this.thicknessMM = theThicknessMM;
        this.refrIndex = theRefrIndex;
    }

    /**
     * Gets the model panel associated with this model, populated with this model.
     *
     * @param models          the model set
     * @param listener        the action listener to notify when a button is pressed on the panel
     * @param includeAnalysis the flag passed on to the panel
     * @return the model panel
     */
    @Override
    public AbstractModelPanel getModelPanel(final ModelSet models, final ActionListener listener,
                                            final boolean includeAnalysis) {

        // Each call builds a fresh panel, with "Apply" as its only button, and fills it from this
        // model.
        final LensModelPanel panel = new LensModelPanel(models, listener, includeAnalysis, "Apply");
        panel.setModel(this);
        return panel;
    }

    /**
     * Gets the lens type.
     *
     * @return the lens type
     */
    public LensType getType() {

        return this.type;
    }

    /**
     * Gets the lens diameter in mm.
     *
     * @return the lens diameter in mm
     */
    public double getDiameterMM() {

        return this.diameterMM;
    }

    /**
     * Gets the lens front radius of curvature in mm.
     *
     * @return the lens front radius of curvature in mm
     */
    public double getFrontRadiusMM() {

        return this.frontRadiusMM;
    }

    /**
     * Gets the lens back radius of curvature in mm.
     *
     * @return the lens back radius of curvature in mm
     */
    public double getBackRadiusMM() {

        return this.backRadiusMM;
    }

    /**
     * Gets the lens thickness in mm.
     *
     * @return the lens thickness in mm
     */
    public double getThicknessMM() {

        return this.thicknessMM;
    }

    /**
     * Gets the lens refractive index.
     *
     * @return the lens refractive index
     */
    public double getRefrIndex() {

        return this.refrIndex;
    }

    /**
     * Generates an XML representation of this {@code LensModel}.
     *
     * @return the XML representation
     */
    @Override
    public String toXml() {

        final StringBuilder xml = new StringBuilder(200);

        openTag(xml, TOP_XML_TAG);
        appendAttribute(xml, "name", getName(), 0);
        appendAttribute(xml, "type", this.type.name(), 2);
        appendAttribute(xml, "diameter-mm", Double.toString(this.diameterMM), 2);

        // An infinite radius is written as the word "infinite" rather than Java's "Infinity" text.
        if (Double.isInfinite(this.frontRadiusMM)) {
            appendAttribute(xml, "front-radius-mm", "infinite", 2);
        } else {
            appendAttribute(xml, "front-radius-mm", Double.toString(this.frontRadiusMM), 2);
        }

        if (Double.isInfinite(this.backRadiusMM)) {
            appendAttribute(xml, "back-radius-mm", "infinite", 2);
        } else {
            appendAttribute(xml, "back-radius-mm", Double.toString(this.backRadiusMM), 2);
        }

        appendAttribute(xml, "thickness-mm", Double.toString(this.thicknessMM), 2);
        appendAttribute(xml, "refr-index", Double.toString(this.refrIndex), 2);
        closeTag(xml, true);

        return xml.toString();
    }

    /**
     * Appends a description of the lens to a {@code StringBuilder}.
     *
     * @param sb the {@code StringBuilder} to which to append
     */
    public void append(final StringBuilder sb) {

        sb.append(" Lens Diameter: ");
        // Values are cast to float so the description shows fewer digits. Lines end with CRLF.
        sb.append((float) this.diameterMM);
        sb.append(" mm");
        sb.append("\r\n");
        sb.append("  Lens front radius of curvature: ");
        if (Double.isInfinite(this.frontRadiusMM)) {
            sb.append("infinite");
        } else {
            sb.append((float) this.frontRadiusMM);
            sb.append(" mm");
        }
        sb.append("\r\n");
        sb.append("  Lens back radius of curvature: ");
        if (Double.isInfinite(this.backRadiusMM)) {
            sb.append("infinite");
        } else {
            sb.append((float) this.backRadiusMM);
            sb.append(" mm");
        }
        sb.append("\r\n");
        sb.append(" Lens thickness: ");
        sb.append((float) this.thicknessMM);
        sb.append(" mm");
        sb.append("\r\n");
        sb.append("  Lens refractive index: ");
        sb.append((float) this.refrIndex);
        sb.append("\r\n");
    }
}
