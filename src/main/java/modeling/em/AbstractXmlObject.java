package modeling.em;

import com.srbenoit.log.LoggedObject;
import com.srbenoit.xml.XmlEscaper;

/**
 * Superclass (and interface) for objects that support XML encoding. Also provides convenience
 * methods for constructing XML text. Note that {@code AbstractXmlObject} extends {@code
 * LoggedObject}, to provide logging methods to its subclasses.
 */
public abstract class AbstractXmlObject extends LoggedObject {

    /**
     * Starts a tag in an StringBuilder.
     *
     * @param xml the StringBuilder
     * @param tag the tag
     */
    protected static void openTag(final StringBuilder xml, final String tag) {

        xml.append('<');
        xml.append(tag);
    }

    /**
     * Closes a tag in an StringBuilder, ending the tag and the current line.
     *
     * @param xml the StringBuilder
     * @param slash true to append slash (empty element)
     */
    protected static void closeTag(final StringBuilder xml, final boolean slash) {

        if (slash) {
            xml.append('/');
        }
        xml.append('>');
        // Every closed tag ends with CRLF, matching the CRLF constant in AbstractModel.
        xml.append('\r');
        xml.append('\n');
    }

    /**
     * Completely ends a tag in an StringBuilder.
     *
     * @param xml the StringBuilder
     * @param tag the tag
     */
    protected static void endTag(final StringBuilder xml, final String tag) {

        xml.append('<');
        xml.append('/');
        xml.append(tag);
        xml.append('>');
        xml.append('\r');
        xml.append('\n');
    }

    /**
     * Appends an attribute to a in-progress tag in an StringBuilder (between {@code openTag} and
     * {@code closeTag}).
     *
     * @param xml the StringBuilder
     * @param name the attribute name
     * @param value the attribute value
     * @param drop number of spaces to indent for subsequent attributes (0 for no line break)
     */
    protected static void appendAttribute(final StringBuilder xml, final String name,
            final String value, final int drop) {

        // A positive drop puts the attribute on a new line indented by drop spaces; 0 or a
        // negative value keeps it on the same line after one space.
        if (drop > 0) {
            xml.append('\r');
            xml.append('\n');
            indent(xml, drop);
        } else {
            xml.append(' ');
        }

        xml.append(name);
        xml.append('=');
        xml.append('\'');
        // Values are single-quoted, so the escaper has to handle apostrophes in the value.
        xml.append(XmlEscaper.escape(value));
        xml.append('\'');
    }

    /**
     * Indents a specified number of spaces.
     *
     * @param xml the StringBuilder
     * @param count the number of spaces to append
     */
    protected static void indent(final StringBuilder xml, final int count) {

        for (int i = 0; i < count; ++i) {
            xml.append(' ');
        }
    }

    /**
     * Exports this object to XML.
     *
     * @return the XML string
     */
    public abstract String toXml();
}
