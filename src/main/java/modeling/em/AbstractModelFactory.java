package modeling.em;

import com.srbenoit.ParsingException;
import com.srbenoit.log.LoggedObject;
import com.srbenoit.xml.AbstractElementBase;
import com.srbenoit.xml.XmlEscaper;

import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * An {@code AbstractModelFactory} creates a new model or a panel that can be used to get parameter
 * values to create a new model. Note that {@code AbstractModelFactory} extends
 * {@code LoggedObject}, to give logging facilities to its subclasses.
 */
public abstract class AbstractModelFactory extends LoggedObject {

    /**
     * Creates a new model of the appropriate type.
     *
     * @return the created model
     */
    public abstract AbstractModel newModel();

    /**
     * Creates a new model of the appropriate type from externally-supplied attributes.
     *
     * @param elem the XML element defining the model
     * @param parents the model parents
     * @return the created model
     * @throws ParsingException if the model cannot be created from the supplied attributes
     */
    public abstract AbstractModel extractModel(AbstractElementBase elem, AbstractModel... parents)
            throws ParsingException;

    /**
     * Gets a panel that can be used to configure the new model of the appropriate type.
     *
     * @param theModels the set of existing models
     * @param listener an optional message listener to which events should be sent
     * @param buttonText optional text to apply to buttons (null for no buttons)
     * @return a renderable panel
     */
    public abstract AbstractModelPanel getModelPanel(final ModelSet theModels,
            final ActionListener listener, final String... buttonText);

    /**
     * Helper that throws an exception if an attribute is missing.
     *
     * @param elem the XML element
     * @param attrName the name of the required attribute
     * @return the value of the attribute
     * @throws ParsingException if the attribute value is missing
     */
    protected static String getRequiredAttribute(final AbstractElementBase elem,
            final String attrName) throws ParsingException {

        final String str = elem.getAttr(attrName);

        // A missing attribute gives null, while an attribute that is present but empty is returned
        // and fails later in numeric parsing. The error carries the tag's source span for
        // reporting.
        if (str == null) {
            throw new ParsingException(elem.getTagSpan().getStart(), elem.getTagSpan().getEnd(),
                    new StringBuilder(String.valueOf(elem.getTagName())).append(" tag missing required '")
                            .append(attrName).append("' attribute").toString());
        }
        return str;
    }

    /**
     * Helper to extract a string from an XML element.
     *
     * @param elem the XML element
     * @param attrName the name of the required attribute
     * @return the string value
     * @throws ParsingException if the attribute value is missing
     */
    protected static String extractString(final AbstractElementBase elem, final String attrName)
            throws ParsingException {

        return XmlEscaper.unescape(getRequiredAttribute(elem, attrName));
    }

    /**
     * Helper to extract a floating-point value from an XML element.
     *
     * @param elem the XML element
     * @param attrName the name of the required attribute
     * @return the double value
     * @throws ParsingException if the attribute value is missing or invalid
     */
    protected static double extractDouble(final AbstractElementBase elem, final String attrName)
            throws ParsingException {
        try {
            // Lowercasing with Locale.US keeps "INFINITE" matching "infinite" under any default
            // locale. Parsing also accepts forms such as "NaN" and "1e3", so callers still
            // range-check the value.
            String str = getRequiredAttribute(elem, attrName).toLowerCase(Locale.US);
            return "infinite".equals(str) ? Double.POSITIVE_INFINITY : Double.parseDouble(str);
        } catch (final NumberFormatException e) {
            throw new ParsingException(elem.getTagSpan().getStart(), elem.getTagSpan().getEnd(),
                    new StringBuilder(String.valueOf(elem.getTagName())).append(" has invalid '").append(attrName)
                            .append("' attribute").toString(), e);
        }
    }

    /**
     * Helper to extract an int value from an XML element.
     *
     * @param elem the XML element
     * @param attrName the name of the required attribute
     * @return the int value
     * @throws ParsingException if the attribute value is missing or invalid
     */
    protected static int extractInt(final AbstractElementBase elem, final String attrName)
            throws ParsingException {
        try {
            // The int is parsed without trimming or lowercasing, so " 3" is rejected as invalid.
            return Integer.parseInt(getRequiredAttribute(elem, attrName));
        } catch (final NumberFormatException e) {
            throw new ParsingException(elem.getTagSpan().getStart(), elem.getTagSpan().getEnd(),
                    new StringBuilder(String.valueOf(elem.getTagName())).append(" has invalid '").append(attrName)
                            .append("' attribute").toString(), e);
        }
    }
}
