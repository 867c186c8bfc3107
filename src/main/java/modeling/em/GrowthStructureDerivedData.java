package modeling.em;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the data derived from a growth structure for a given
 * wavelength.
 */

public final class GrowthStructureDerivedData extends AbstractModel {
	
    /** The top-level XML tag used when serializing a GrowthStructureDerivedData. */
    public static final String TOP_XML_TAG = "growth-structure-derived-data";

    /** The wavelength at which this has been derived. */
    private final transient double wavelength;

    /** The list of waveguide modes. */
    private final transient List<WaveguideMode> modes;

    /** The list of high-precision waveguide modes. */
    private final transient List<HPWaveguideMode> hpModes;

    /**
     * Creates a new GrowthStructureDerivedData.
     * 
     * @param theWavelength
     *            the wavelength, in microns
     * @param theModes
     *            the set of normal-precision modes (may be {@code null} if
     *            high-precision modes are supplied)
     * @param theHPModes
     *            the set of high-precision modes (may be {@code null} if
     *            normal-precision modes are supplied)
     */
    public GrowthStructureDerivedData(final double theWavelength,
            final List<WaveguideMode> theModes,
            final List<HPWaveguideMode> theHPModes) {

        super("");
        checkInRange(theWavelength, "wavelength", Double.MIN_VALUE,
                Double.MAX_VALUE);
        // At least one list must be present; the other may be null and then stays null in the
        // getters and in the XML.
        if (theModes == null && theHPModes == null) {
            throw new IllegalArgumentException(
                    "neither normal- nor high-precision modes were supplied");
        }
        this.wavelength = theWavelength;
        // Copies the lists so later changes by the caller are not seen here.
        this.modes = theModes == null ? null : new ArrayList<>(
                theModes);
        this.hpModes = theHPModes == null ? null : new ArrayList<>(
                theHPModes);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * <strong>Note: This method always returns null. Growth structure derived
     * data is not edited through a panel of its own.</strong>
     *
     * @param models the model set that owns the model being edited
     * @param listener the object that should be notified when the model
     *            has been successfully edited
     * @param analysis {@code true} to include analysis-specific panels; {@code false}
     *            not to
     * @return {@code null}, in this case
     */
    @Override
    public AbstractModelPanel getModelPanel(final ModelSet models,
            final ActionListener listener, final boolean analysis) {
        
        return null;
    }

    /**
     * Get the wavelength.
     * 
     * @return the wavelength
     */
    public double getWavelength() {
        return this.wavelength;
    }

    /**
     * Get the set of normal precision modes. This list is not modifiable, but
     * individual waveguide modes should be assumed to be mutable if they are
     * not otherwise immutable.
     * 
     * @return the list of modes
     */
    public List<WaveguideMode> getModes() {
        // Returns null rather than an empty list when normal modes were not computed.
        return this.modes == null ? null
                : Collections.unmodifiableList(this.modes);
    }

    /**
     * Get the set of high-precision modes. This list is not modifiable, but
     * individual waveguide modes should be assumed to be mutable if they are
     * not otherwise immutable.
     * 
     * @return the list of modes
     */
    public List<HPWaveguideMode> getHPModes() {
        return this.hpModes == null ? null
                : Collections.unmodifiableList(this.hpModes);
    }

    /**
     * Gets an XML representation of this object.
     * 
     * @return the XML representation
     */
    @Override
    public String toXml() {

        final StringBuilder xml = new StringBuilder(2000);
        openTag(xml, TOP_XML_TAG);
        appendAttribute(xml, "wavelength-microns", Double.toString(this.wavelength), 0);
        // The flag attributes are written only for lists that are present, telling an empty
        // computed list apart from one that was never computed.
        if (this.modes != null) {
            appendAttribute(xml, "modes-analyzed", "true", 0);
        }
        if (this.hpModes != null) {
            appendAttribute(xml, "high-precision-modes-analyzed", "true", 0);
        }
        closeTag(xml, false);

        if (this.modes != null) {
            for (final WaveguideMode mode : this.modes) {
                xml.append(mode.toXml());
            }
        }
        if (this.hpModes != null) {
            for (final HPWaveguideMode mode : this.hpModes) {
                xml.append(mode.toXml());
            }
        }

        endTag(xml, TOP_XML_TAG);

        return xml.toString();
    }
}
