package modeling.em;

import com.srbenoit.ParsingException;
import com.srbenoit.xml.AbstractElementBase;

import java.awt.event.ActionListener;

/**
 * An object that can create and parse {@code LensModel} objects.
 */
public final class LensModelFactory extends AbstractModelFactory {

    /** A singleton instance of the factory. */
    private static final LensModelFactory INSTANCE = new LensModelFactory();

    /**
     * Constructs a new {@code LensModelFactory}.
     */
    private LensModelFactory() {

        // Private so that the single INSTANCE is the only factory.
        super();
    }

    /**
     * Gets the singleton instance of the factory.
     *
     * @return the singleton instance
     */
    public static LensModelFactory getInstance() {

        return INSTANCE;
    }

    /**
     * Does not create a default model.
     *
     * @return null
     */
    @Override
    public LensModel newModel() {

        // Lens models have no default. Callers must handle the null.
        return null;
    }

    /**
     * Extracts a {@code LensModel} from an XML element. The "name", "type", "diameter-mm", "front-radius-mm",
     * "back-radius-mm", "thickness-mm" and "refr-index" attributes are read from the top-level element.
     *
     * @param top      the top-level element of the XML block
     * @param referred other, already constructed, models (not used)
     * @return the model
     * @throws ParsingException if there is an error parsing the model
     */
    @Override
    public AbstractModel extractModel(final AbstractElementBase top, final AbstractModel... referred)
            throws ParsingException {

        // The type is read first, and an unknown name is turned into a ParsingException that
        // carries the span of the element's tag.
        final String typeName = extractString(top, "type");
        final LensType type;
        try {
            type = LensType.valueOf(typeName);
        } catch (final IllegalArgumentException ex) {
            throw new ParsingException(top.getTagSpan().getStart(), top.getTagSpan().getEnd(),
                    "Invalid lens type: " + typeName, ex);
        }

        final String name = extractString(top, "name");

        final double diam = extractDouble(top, "diameter-mm");
        final double frontRad = extractDouble(top, "front-radius-mm");
        final double backRad = extractDouble(top, "back-radius-mm");
        final double thick = extractDouble(top, "thickness-mm");
        final double index = extractDouble(top, "refr-index");

        // The range checks happen in the LensModel constructor, so out-of-range values fail there
        // rather than during parsing.
        return new LensModel(name, type, diam, frontRad, backRad, thick, index);
    }

    /**
     * Gets a new model panel for lens models.
     *
     * @param models   the model set
     * @param listener the action listener to notify when a button is pressed on the panel
     * @param buttons  the button names to show on the panel
     * @return the model panel
     */
    @Override
    public AbstractModelPanel getModelPanel(final ModelSet models, final ActionListener listener,
                                            final String... buttons) {

        // Panels made by the factory never include analysis. Only LensModel.getModelPanel passes
        // that flag through.
        return new LensModelPanel(models, listener, false, buttons);
    }
}
