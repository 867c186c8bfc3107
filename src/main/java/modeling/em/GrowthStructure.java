package modeling.em;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import type.Complex;

/**
 * The growth structure model represents the choices that the user makes, while
 * this class holds the derived data. This includes items such as the mode(s) of
 * a multilayer dielectric slab at wavelengths of interest, including the
 * effective index of the mode.
 */

public class GrowthStructure extends AbstractModel {

    /** A growth structure consisting only of air. */
    public static final GrowthStructure AIR;
    static {
        // A model with no layers, index 1.0 on both sides, and -1 for the active layer, meaning
        // none.
        final GrowthStructureModel airModel = new GrowthStructureModel("Air",
                1.0, 1.0, new ArrayList<>(0), -1);
        AIR = new GrowthStructure(airModel);
    }

    /** The number of slots allocated for derived data. */
    public static final int BLOCK_SIZE = 40;

    /** The top-level XML tag used when serializing a GrowthStructure. */
    public static final String TOP_XML_TAG = "growth-structure";

    /** The object used for thread synchronization. */
    private final transient Object synch;

    /** Growth structure model from which to derive data. */
    private final transient GrowthStructureModel model;

    /**
     * The number of wavelengths for which this growth structure has derived
     * data.
     */
    private transient int numWavelengths;

    /** The wavelengths for which derived data is held. */
    private double[] wavelengths;

    /** Growth structure derived data stores. */
    private GrowthStructureDerivedData[] derived;

    /**
     * This is a shortcut for looking up effective indexes. It should be
     * synchronized and updated with the 'derived' array.
     */
    private double[] indexes;

    /**
     * Creates an uninitialized growth structure.
     * 
     * @param theModel
     *            the model from which this was derived (required)
     */
    public GrowthStructure(final GrowthStructureModel theModel) {

        super("");
        checkNotNull(theModel, "growth structure model");
        this.synch = new Object();
        this.model = theModel;

        // Starts with BLOCK_SIZE slots; ensureCapacity grows all three arrays together, keeping
        // wavelengths, derived and indexes aligned by position.
        this.wavelengths = new double[BLOCK_SIZE];
        this.derived = new GrowthStructureDerivedData[BLOCK_SIZE];
        this.indexes = new double[BLOCK_SIZE];

        this.numWavelengths = 0;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * <strong>Note: This method always returns null. Growth structures are not
     * edited through a panel of their own.</strong>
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
     * Creates a pre-initialized growth structure so that its derived data may
     * be accessed.
     * 
     * @param theModel
     *            the model from which this was derived (required)
     * @param theDerived
     *            the list of derived data (must not be {@code null})
     */
    protected GrowthStructure(final GrowthStructureModel theModel,
            final List<GrowthStructureDerivedData> theDerived) {

        this(theModel);

        final int num = theDerived.size();

        // Arrays are sized exactly, so the first later derive grows them.
        this.wavelengths = new double[num];
        this.derived = new GrowthStructureDerivedData[num];
        this.indexes = new double[num];

        for (int i = 0; i < num; ++i) {
            this.derived[i] = theDerived.get(i);
            this.wavelengths[i] = this.derived[i].getWavelength();
            // The index is chosen as derive chooses it: region 0's index for a two-region
            // structure, else the best solved mode's.
            this.indexes[i] = this.model.getNumRegions() == 2
                    ? this.model.getRegion(0).getIndex()
                    : bestIndex(this.derived[i].getModes(), this.derived[i].getHPModes());
        }

        this.numWavelengths = num;
    }

    /**
     * Get the growth structure model from which this was derived.
     * 
     * @return the model
     */
    public GrowthStructureModel getModel() {
        return this.model;
    }

    /**
     * Returns an array containing the wavelengths for which this model has
     * derived data items cached.
     *
     * @return the set of wavelengths
     */
    public double[] getWavelengths() {

        final double[] result;

        synchronized (this.synch) {
            result = new double[this.numWavelengths];
            System.arraycopy(this.wavelengths, 0, result, 0, this.numWavelengths);
        }
        // Sorting a copy leaves the cache order, which links the three arrays, unchanged.
        Arrays.sort(result);

        return result;
    }

    /**
     * Requests the derived data for a specified wavelength. If necessary, the
     * mode is derived and the data enters the cache.
     * 
     * @param wavelength
     *            the wavelength for which to get derived data (must be finite
     *            and positive)
     * @param highPrecision
     *            {@code true} to perform high-precision mode calculation
     * @return the derived data
     */
    public GrowthStructureDerivedData derive(final double wavelength,
            final boolean highPrecision) {

        checkInRange(wavelength, "wavelength", Double.MIN_VALUE,
                Double.MAX_VALUE);

        GrowthStructureDerivedData data;

        synchronized (this.synch) {

            // Lookup is by exact double equality, so a wavelength differing in the last bit is
            // solved and cached again.
            int which = indexOf(wavelength);
            data = (which == -1) ? null : this.derived[which];

            if (data == null) {
                ensureCapacity();

                // A two-region structure is not solved; its effective index is the index of region
                // 0, and its derived data is built with empty mode lists.
                if (this.model.getNumRegions() == 2) {

                    // Special case for a structure with only two regions
                    synchronized (this.synch) {
                        this.wavelengths[this.numWavelengths] = wavelength;
                        data = new GrowthStructureDerivedData(wavelength, List.of(), List.of());
                        this.derived[this.numWavelengths] = data;
                        this.indexes[this.numWavelengths] = this.model
                                .getRegion(0).getIndex();
                        this.numWavelengths++;
                    }
                } else {

                    // The normal-precision solve always runs; the high-precision solve runs only
                    // when asked.
                    final List<WaveguideMode> modes = new ModeSolver(
                            this.model, wavelength).solveForModes();
                    List<HPWaveguideMode> hpModes;
                    if (highPrecision) {
                        hpModes = new HPModeSolver(this.model, wavelength)
                                .solveForModes();
                    } else {
                        hpModes = null;
                    }

                    data = new GrowthStructureDerivedData(wavelength, modes,
                            hpModes);

                    this.wavelengths[this.numWavelengths] = wavelength;
                    this.derived[this.numWavelengths] = data;
                    this.indexes[this.numWavelengths] = bestIndex(modes, hpModes);

                    // Incremented last so the new slot counts only once all three arrays are
                    // filled.
                    this.numWavelengths++;
                }
            }
        }

        return data;
    }

    /**
     * Picks the effective index of a solved wavelength: the index of the highest-quality
     * high-precision mode when there is one, else of the highest-quality normal mode, else NaN.
     *
     * @param modes the normal modes ({@code null} if not solved)
     * @param hpModes the high-precision modes ({@code null} if not solved)
     * @return the effective index
     */
    private static double bestIndex(final List<WaveguideMode> modes,
            final List<HPWaveguideMode> hpModes) {

        double index = Double.NaN;

        if (hpModes != null && !hpModes.isEmpty()) {
            index = bestMode(hpModes).getEffectiveIndex().doubleValue();
        } else if (modes != null && !modes.isEmpty()) {
            index = bestMode(modes).getEffectiveIndex();
        }

        return index;
    }

    /**
     * Finds the mode of highest quality; of modes of equal quality, the first.
     *
     * @param <M> the type of mode
     * @param modes the modes (not empty)
     * @return the mode of highest quality
     */
    private static <M extends AbstractWaveguideMode> M bestMode(final List<M> modes) {

        M best = modes.get(0);
        double bestQ = best.getQuality();
        for (int i = 1; i < modes.size(); ++i) {
            if (modes.get(i).getQuality() > bestQ) {
                best = modes.get(i);
                bestQ = best.getQuality();
            }
        }

        return best;
    }

    /**
     * Ensures that the arrays have room for another entry. It is assumed that
     * any required synchronization is in place before calling this method.
     */
    private void ensureCapacity() {

        if (this.wavelengths.length == this.numWavelengths) {
            // Grows by a fixed block, e.g. from 40 to 80 slots.
            final int newSize = this.numWavelengths + BLOCK_SIZE;

            final double[] newWavelengths = new double[newSize];
            final GrowthStructureDerivedData[] newDerived = new GrowthStructureDerivedData[newSize];
            final double[] newIndexes = new double[newSize];

            System.arraycopy(this.wavelengths, 0, newWavelengths, 0,
                    this.numWavelengths);
            System.arraycopy(this.derived, 0, newDerived, 0, this.numWavelengths);
            System.arraycopy(this.indexes, 0, newIndexes, 0, this.numWavelengths);

            this.wavelengths = newWavelengths;
            this.derived = newDerived;
            this.indexes = newIndexes;
        }
    }

    /**
     * Searches for a wavelength in the cache, and returns its index if found.
     * It is assumed that any required synchronization is already in place.
     *
     * @param wavelength
     *            the wavelength to search for
     * @return the index in the wavelengths array for which the entry matched
     *         the wavelength; -1 if not found
     */
    private int indexOf(final double wavelength) {

        int which = -1;

        for (int i = 0; i < this.numWavelengths; ++i) {
            if (this.wavelengths[i] == wavelength) {
                which = i;
                break;
            }
        }

        return which;
    }

    /**
     * Gets the effective index at a specified wavelength.
     *
     * @param wavelength
     *            the wavelength in microns
     * @return the effective index
     */
    public double getEffIndex(final double wavelength) {

        final double effIndex;

        synchronized (this.synch) {
            int which = indexOf(wavelength);

            // On a miss, derive adds the entry, so the second lookup finds it; the lock is
            // reentrant.
            if (which == -1) {
                derive(wavelength, false);
                which = indexOf(wavelength);
            }

            effIndex = this.indexes[which];
        }

        return effIndex;
    }

    /**
     * Gets the effective index at a specified wavelength, and an imaginary part
     * proportional to the activeImag parameter.
     *
     * @param wavelength
     *            the wavelength in microns
     * @param activeImag
     *            the imaginary index increment in the active region
     * @return the effective index
     */
    public Complex getEffIndex(final double wavelength,
            final double activeImag) {

        final double realPart;
        final double imagPart;

        synchronized (this.synch) {
            int which = indexOf(wavelength);

            final GrowthStructureDerivedData der;

            if (which == -1) {
                der = derive(wavelength, false);
                which = indexOf(wavelength);
            } else {
                der = this.derived[which];
            }

            // This reads the index chosen at derive time, which may come from a different mode
            // than the first mode used for the imaginary part below.
            realPart = getEffIndex(wavelength);

            if (der.getModes().isEmpty()) {
                imagPart = 0.0;
            } else {
                final int active = this.model.getWhichIsActive();
                final WaveguideMode mode = der.getModes().get(0);

                if (active == -1) {
                    imagPart = 0.0;
                } else {
                    // The imaginary part scales the active-region increment by the first mode's
                    // ocfTE entry for the active region; -1 means no active region.
                    imagPart = activeImag * mode.ocfTE[active];
                }
            }
        }

        return new Complex(realPart, imagPart);
    }

    /**
     * Gets an XML representation of this object.
     * 
     * @return the XML representation
     */
    @Override
    public String toXml() {

        final StringBuilder xml = new StringBuilder(1000);
        openTag(xml, TOP_XML_TAG);
        closeTag(xml, false);

        xml.append(this.model.toXml());

        // Walks the whole backing array, not just the first numWavelengths slots, under the lock
        // that guards it.
        synchronized (this.synch) {
            for (final GrowthStructureDerivedData data : this.derived) {
                // Unused slots in the cache are null
                if (data != null) {
                    xml.append(data.toXml());
                }
            }
        }

        endTag(xml, TOP_XML_TAG);

        return xml.toString();
    }
}
