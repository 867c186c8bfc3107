package com.srbenoit.xml;

/**
 * A run of character data between tags.
 */
public final class TextNode implements INode {

    /** The raw text, with entities not decoded. */
    private final String text;

    /**
     * Constructs a new {@code TextNode}.
     *
     * @param theText the raw text
     */
    TextNode(final String theText) {

        super();

        // Never empty when made by XmlContent, which starts a text run only at a character other
        // than '<'.
        this.text = theText;
    }

    /**
     * Gets the raw text, with entities not decoded.
     *
     * @return the text
     */
    public String getText() {

        return this.text;
    }
}
