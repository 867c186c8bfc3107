package modeling.em;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encapsulates the parameter and data definition of a stripe-geometry laser diode.
 */
public class Stripe extends AbstractModel {

    /** The top-level XML tag to enclose Stripe models. */
    public static final String TOP_XML_TAG = "stripe";

    /** A synchronization object. */
    private final transient Object synch;

    /** The definition of a stripe. */
    private final transient StripeModel model;

    /** A flag that is true for a TE-polarized mode; false for a TM-polarized mode. */
    private final transient boolean isTE;

    /** A mapping of wavelengths to the derived data associated with that wavelength (for this stripe). */
    private final transient Map<Double, StripeDerivedData> derived;

    /** The lasing threshold gain for the stripe. */
    private transient double thresholdGain;

    /** The wavelength at which the threshold gain applies. */
    private transient double thresholdWlen;

    /**
     * Constructs a new <code>Stripe</code> when the calculated quantities are unknown (not read from a file).
     *
     * @param theModel the stripe model
     * @param te true if the mode is TE-polarized; false if the mode is TM-polarized
     */
    public Stripe(final StripeModel theModel, final boolean te) {

        super("");

        checkNotNull(theModel, "stripe model");

        this.synch = new Object();

        this.model = theModel;
        this.isTE = te;
        // A TreeMap keeps keys in ascending wavelength order, which toXml relies on when writing
        // derived data.
        this.derived = new TreeMap<Double, StripeDerivedData>();
    }

    /**
     * Generates a panel for viewing and editing this model.
     *
     * @param models the list of known models
     * @param theEditListener the listener to notify of changes made through this panel
     * @param synched whether to put the panel in synched mode
     * @return the generated panel
     */
    @Override
    public AbstractModelPanel getModelPanel(final ModelSet models, final ActionListener theEditListener,
                                            final boolean synched) {

        // No editing panel is provided; callers receive null.
        return null;
    }

    /**
     * Constructs a new <code>Stripe</code> when all calculated quantities are known (loaded from a file).
     *
     * @param theModel the stripe model
     * @param te true if the mode is TE-polarized; false if the mode is TM-polarized
     * @param list a list of derived data objects
     */
    protected Stripe(final StripeModel theModel, final boolean te, final List<StripeDerivedData> list) {

        this(theModel, te);

        // Entries with the same wavelength overwrite earlier ones, so the last entry in the list
        // wins.
        for (final StripeDerivedData data : list) {
            this.derived.put(data.getWavelength(), data);
        }
    }

    /**
     * Gets the stripe model.
     *
     * @return the stripe model
     */
    public StripeModel getModel() {

        return this.model;
    }

    /**
     * Queries whether the stripe data set has calculated values for a particular wavelength.
     *
     * @param wlen the wavelength for which to check
     * @return true if the wavelength exists in the set; false if not
     */
    public boolean hasWavelength(final double wlen) {

        final boolean result;

        synchronized (this.synch) {
            // Lookup uses exact double equality, so a wavelength differing only by rounding is
            // treated as absent.
            result = this.derived.containsKey(Double.valueOf(wlen));
        }

        return result;
    }

    /**
     * Gets an array of all the wavelengths for which this stripe has derived data values.
     *
     * @return an array of wavelengths (in nm)
     */
    public double[] getWavelengths() {

        final Double[] wlens;

        synchronized (this.synch) {
            wlens = new Double[this.derived.size()];
            this.derived.keySet().toArray(wlens);
        }

        final double[] result = new double[wlens.length];
        for (int i = 0; i < wlens.length; ++i) {
            result[i] = wlens[i].doubleValue();
        }

        // Already sorted by the TreeMap, so this sort never changes the order.
        Arrays.sort(result);

        return result;
    }

    /**
     * Gets the derived data for this stripe for a specified wavelength, creating the derived data first if it has not yet been done.
     *
     * @param wlen the wavelength, in nm
     * @param store true to store newly created derived data in this stripe
     * @return the derived data object
     */
    public StripeDerivedData getDerived(final double wlen,
                                        final boolean store) {

        final Double wlenObj = Double.valueOf(wlen);
        StripeDerivedData result;

        synchronized (this.synch) {
            result = this.derived.get(wlenObj);

            // Creation and insertion happen under the lock so that concurrent callers for one
            // wavelength share a single stored object.
            if (result == null) {
                result = new StripeDerivedData(this.model, wlen, this.isTE, store);
                // Unstored results are rebuilt on each call.
                if (store) {
                    this.derived.put(wlenObj, result);
                }
            }
        }

        return result;
    }

    /**
     * Sets the threshold gain for this stripe.
     *
     * @param gain the gain at threshold, in cm-1
     * @param wlen the wavelength at which threshold was achieved, in nm
     */
    public void setThreshold(final double gain,
                             final double wlen) {

        // These fields are written and read without the lock used for the derived map.
        this.thresholdGain = gain;
        this.thresholdWlen = wlen;
    }

    /**
     * Gets the threshold gain.
     *
     * @return the gain in per centimeter
     */
    public double getThresholdGain() {

        return this.thresholdGain;
    }

    /**
     * Gets the threshold wavelength.
     *
     * @return the wavelength in nanometers
     */
    public double getThresholdWavelength() {

        return this.thresholdWlen;
    }

    /**
     * Generates the XML representation of this laser diode data instance.
     *
     * @return the generated XML
     */
    @Override
    public String toXml() {

        final StringBuilder xml = new StringBuilder(1000);

        openTag(xml, TOP_XML_TAG);
        closeTag(xml, false);

        xml.append(this.model.toXml());

        // Iterates the map under the lock, like the other accessors.
        synchronized (this.synch) {
            for (final StripeDerivedData data : this.derived.values()) {
                xml.append(data.toXml());
            }
        }

        endTag(xml, TOP_XML_TAG);

        return xml.toString();
    }
}
