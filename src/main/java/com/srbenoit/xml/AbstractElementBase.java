package com.srbenoit.xml;

import java.util.Map;

/**
 * The base class of elements, which have a tag name, attributes and the span of their start tag.
 */
public abstract class AbstractElementBase implements INode {

    /** The tag name. */
    private final String tagName;

    /** The raw attribute values, with entities not decoded, keyed by attribute name. */
    private final Map<String, String> attributes;

    /** The span of the start tag. */
    private final TagSpan tagSpan;

    /**
     * Constructs a new {@code AbstractElementBase}.
     *
     * @param theTagName    the tag name
     * @param theAttributes the raw attribute values keyed by attribute name
     * @param theTagSpan    the span of the start tag
     */
    AbstractElementBase(final String theTagName, final Map<String, String> theAttributes,
                        final TagSpan theTagSpan) {

        super();

        this.tagName = theTagName;
        // The map is held as given, not copied; XmlContent hands each element a map of its own.
        // Values can be decoded with XmlEscaper.unescape.
        this.attributes = theAttributes;
        this.tagSpan = theTagSpan;
    }

    /**
     * Gets the tag name.
     *
     * @return the tag name
     */
    public final String getTagName() {

        return this.tagName;
    }

    /**
     * Gets the raw value of an attribute, with entities not decoded.
     *
     * @param name the attribute name
     * @return the value; null if the element has no such attribute
     */
    public final String getAttr(final String name) {

        // If the tag repeats an attribute, only its last value is here, since the parser puts each
        // one into the map in order.
        return this.attributes.get(name);
    }

    /**
     * Gets the span of the start tag.
     *
     * @return the span
     */
    public final TagSpan getTagSpan() {

        return this.tagSpan;
    }
}
