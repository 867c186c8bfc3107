package com.srbenoit.xml;

import java.util.List;
import java.util.Map;

/**
 * An element written as a start tag and an end tag, with any number of child nodes (even none)
 * between them.
 */
public final class NonemptyElement extends AbstractElementBase {

    /** The child nodes in document order. */
    private final List<INode> children;

    /**
     * Constructs a new {@code NonemptyElement}.
     *
     * @param theTagName    the tag name
     * @param theAttributes the raw attribute values keyed by attribute name
     * @param theTagSpan    the span of the start tag
     * @param theChildren   the child nodes in document order
     */
    NonemptyElement(final String theTagName, final Map<String, String> theAttributes,
                    final TagSpan theTagSpan, final List<INode> theChildren) {

        super(theTagName, theAttributes, theTagSpan);

        // Held as given, not copied; XmlContent fills it before constructing the element. The span
        // covers only the start tag.
        this.children = theChildren;
    }

    /**
     * Gets the number of child nodes.
     *
     * @return the number of children
     */
    public int getNumChildren() {

        return this.children.size();
    }

    /**
     * Gets a child node.
     *
     * @param index the index of the child, in document order
     * @return the child
     */
    public INode getChild(final int index) {

        // An index outside 0 to getNumChildren() - 1 throws IndexOutOfBoundsException from the
        // list.
        return this.children.get(index);
    }
}
