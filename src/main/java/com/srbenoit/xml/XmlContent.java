package com.srbenoit.xml;

import com.srbenoit.ParsingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed content of an XML text: elements, empty elements and text. Attribute values may be
 * in single or double quotes and attributes may be spread over several lines. Attribute values
 * and text are kept raw, with entities not decoded. Declarations, comments, CDATA sections and
 * processing instructions are not supported.
 */
public final class XmlContent {

    /** The text being parsed. */
    private final char[] text;

    /** True to drop text made only of whitespace. */
    private final boolean dropWhitespace;

    /** The offset of the next character to parse. */
    private int pos;

    /** The top-level nodes in document order. */
    private final List<INode> nodes;

    /**
     * Constructs a new {@code XmlContent} by parsing a text.
     *
     * @param theText           the text to parse
     * @param theDropWhitespace true to drop text made only of whitespace
     * @throws ParsingException if the text is not well formed; its span is that of the tag at
     *                          fault
     */
    public XmlContent(final char[] theText, final boolean theDropWhitespace)
            throws ParsingException {

        this.text = theText;
        this.dropWhitespace = theDropWhitespace;
        // The whole text is parsed here in the constructor. pos starts at 0 and is the one cursor
        // shared by every recursive call below.
        this.nodes = new ArrayList<INode>(1);

        // At top level there is no open element, so the text may end here, but any end tag is an
        // error.
        parseContent(this.nodes, null, null);
    }

    /**
     * Gets the top-level nodes.
     *
     * @return the nodes in document order
     */
    public List<INode> getNodes() {

        return this.nodes;
    }

    /**
     * Parses nodes up to the end tag of the open element, or to the end of the text at top level.
     *
     * @param into     the list to which to add the nodes
     * @param openName the tag name of the open element; null at top level
     * @param openSpan the span of the open element's start tag; null at top level
     * @throws ParsingException if the text is not well formed
     */
    private void parseContent(final List<INode> into, final String openName,
                              final TagSpan openSpan) throws ParsingException {

        // Each nesting level adds one parseContent and one parseElement frame, so recursion depth
        // follows element depth.
        while (this.pos < this.text.length) {
            if (this.text[this.pos] != '<') {
                parseText(into);
            } else if (this.pos + 1 < this.text.length && this.text[this.pos + 1] == '/') {
                final int start = this.pos;
                this.pos += 2;
                final String name = readName(start);
                // Space is allowed before the '>' of an end tag, as in "</a >", but not right
                // after "</", where readName would find an empty name.
                skipSpace();
                expect('>', start);
                if (openName == null) {
                    throw new ParsingException(start, this.pos,
                            "End tag </" + name + "> has no start tag");
                }
                // A mismatched end tag is reported at the open element's start tag, not at the end
                // tag.
                if (!name.equals(openName)) {
                    throw new ParsingException(openSpan.getStart(), openSpan.getEnd(),
                            "<" + openName + "> is closed by </" + name + ">");
                }
                // The end tag has been consumed, so the caller resumes just past its '>'.
                return;
            } else {
                parseElement(into);
            }
        }

        // The text ended while an element was still open.
        if (openName != null) {
            throw new ParsingException(openSpan.getStart(), openSpan.getEnd(),
                    "<" + openName + "> has no end tag");
        }
    }

    /**
     * Parses an element that starts at the current position, with its children if it has any.
     *
     * @param into the list to which to add the element
     * @throws ParsingException if the text is not well formed
     */
    private void parseElement(final List<INode> into) throws ParsingException {

        final int start = this.pos;
        // Step over '<'; start stays on it for the span and for error offsets.
        ++this.pos;
        final String name = readName(start);
        // A repeated attribute name keeps only its last value.
        final Map<String, String> attrs = new HashMap<String, String>(10);

        skipSpace();
        char chr = charAt(start);
        // No whitespace is needed between attributes, so a='1'b='2' is accepted.
        while (chr != '>' && chr != '/') {
            final String attrName = readName(start);
            skipSpace();
            expect('=', start);
            skipSpace();
            final char quote = charAt(start);
            if (quote != '\'' && quote != '"') {
                throw new ParsingException(start, this.pos,
                        "Value of attribute '" + attrName + "' is not quoted");
            }
            ++this.pos;
            final int valueStart = this.pos;
            // The value runs to the next matching quote, so it may hold the other quote kind, '<',
            // '>' and line breaks. An unclosed value is reported as an unterminated tag.
            while (charAt(start) != quote) {
                ++this.pos;
            }
            attrs.put(attrName, new String(this.text, valueStart, this.pos - valueStart));
            // Step over the closing quote.
            ++this.pos;
            skipSpace();
            chr = charAt(start);
        }

        // Steps over '>' or '/'. After '/', the '>' must follow directly.
        ++this.pos;
        if (chr == '/') {
            expect('>', start);
            into.add(new EmptyElement(name, attrs, new TagSpan(start, this.pos)));
        } else {
            // The span is fixed before the children are parsed, so it covers only the start tag.
            final TagSpan span = new TagSpan(start, this.pos);
            final List<INode> children = new ArrayList<INode>(10);
            parseContent(children, name, span);
            into.add(new NonemptyElement(name, attrs, span, children));
        }
    }

    /**
     * Parses text up to the next '&lt;' or the end of the text, and adds it as a text node unless
     * it is made only of whitespace and such text is to be dropped.
     *
     * @param into the list to which to add the text node
     */
    private void parseText(final List<INode> into) {

        final int start = this.pos;
        boolean allSpace = true;

        while (this.pos < this.text.length && this.text[this.pos] != '<') {
            // Scanning goes on to the end of the run even after a non-space, because the whole run
            // becomes one node.
            allSpace = allSpace && isSpace(this.text[this.pos]);
            ++this.pos;
        }

        // A run with any non-space character is kept whole, with its leading and trailing
        // whitespace.
        if (!(allSpace && this.dropWhitespace)) {
            into.add(new TextNode(new String(this.text, start, this.pos - start)));
        }
    }

    /**
     * Reads a tag or attribute name, which ends at whitespace or at one of / &gt; = &lt; ' ".
     *
     * @param tagStart the offset of the tag being parsed, for errors
     * @return the name
     * @throws ParsingException if the name is empty
     */
    private String readName(final int tagStart) throws ParsingException {

        final int start = this.pos;

        // Only these terminators are checked. Any other characters, a leading digit included, are
        // taken as part of the name.
        while (this.pos < this.text.length && !isSpace(this.text[this.pos])
                && "/>=<'\"".indexOf(this.text[this.pos]) == -1) {
            ++this.pos;
        }

        if (this.pos == start) {
            throw new ParsingException(tagStart, this.pos, "Name expected in tag");
        }

        return new String(this.text, start, this.pos - start);
    }

    /**
     * Skips whitespace.
     */
    private void skipSpace() {

        while (this.pos < this.text.length && isSpace(this.text[this.pos])) {
            ++this.pos;
        }
    }

    /**
     * Gets the character at the current position within a tag.
     *
     * @param tagStart the offset of the tag being parsed, for errors
     * @return the character
     * @throws ParsingException if the text ends before the tag does
     */
    private char charAt(final int tagStart) throws ParsingException {

        if (this.pos >= this.text.length) {
            // The span runs from the tag's '<' to the end of the text.
            throw new ParsingException(tagStart, this.pos, "Tag is not terminated");
        }

        return this.text[this.pos];
    }

    /**
     * Steps over an expected character within a tag.
     *
     * @param chr      the expected character
     * @param tagStart the offset of the tag being parsed, for errors
     * @throws ParsingException if the character at the current position is another one
     */
    private void expect(final char chr, final int tagStart) throws ParsingException {

        if (charAt(tagStart) != chr) {
            throw new ParsingException(tagStart, this.pos, "'" + chr + "' expected in tag");
        }
        ++this.pos;
    }

    /**
     * Tests whether a character is XML whitespace.
     *
     * @param chr the character
     * @return true for space, tab, CR or LF
     */
    private static boolean isSpace(final char chr) {

        // Other Unicode spaces count as text or name characters.
        return chr == ' ' || chr == '\t' || chr == '\r' || chr == '\n';
    }
}
