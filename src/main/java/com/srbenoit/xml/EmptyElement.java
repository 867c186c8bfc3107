package com.srbenoit.xml;

import java.util.Map;

/**
 * An element written as one tag ending in "/&gt;".
 */
public final class EmptyElement extends AbstractElementBase {

    /**
     * Constructs a new {@code EmptyElement}.
     *
     * @param theTagName    the tag name
     * @param theAttributes the raw attribute values keyed by attribute name
     * @param theTagSpan    the span of the tag
     */
    EmptyElement(final String theTagName, final Map<String, String> theAttributes,
                 final TagSpan theTagSpan) {

        // Here the span covers the whole element, from '<' to just past "/>", since there is no
        // end tag.
        super(theTagName, theAttributes, theTagSpan);
    }
}
