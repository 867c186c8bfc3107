package com.srbenoit.xml;

import com.srbenoit.ParsingException;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of XML escaping and parsing on the kind of text the model-set writers produce.
 */
public class TestXmlContent {

    /**
     * Tests that unescaping inverts escaping, and that the escaped text is plain ASCII.
     */
    @Test
    public void testEscapeRoundTrip() {

        // The name holds all five markup characters, one non-ASCII character and one surrogate
        // pair. The pair must become a single numeric reference, not two.
        final String name = "Core <QW> & 'gain' \"x\" \u00b5m \ud83d\ude00";
        final String escaped = XmlEscaper.escape(name);

        Assert.assertEquals(
                "Core &lt;QW&gt; &amp; &apos;gain&apos; &quot;x&quot; &#181;m &#128512;", escaped);
        Assert.assertEquals(name, XmlEscaper.unescape(escaped));
        // Text that is not one of the five entities or a filled numeric reference comes back
        // unchanged. This covers a bare '&', '&nbsp;' and '&#;'.
        Assert.assertEquals("a & b &nbsp; &#;", XmlEscaper.unescape("a & b &nbsp; &#;"));
    }

    /**
     * Tests parsing a model set with multi-line single-quoted attributes, CRLF line ends and an
     * element with no children.
     */
    @Test
    public void testParseModelSet() throws ParsingException {

        // One start tag spans a CRLF inside its attributes, and attributes use both quote styles.
        final String xml = "<model-set>\r\n<growth-structure-model name='GS' active='2'>\r\n"
                + "  <layer name='Core &lt;QW&gt;' index=\"3.45\"/>\r\n"
                + "</growth-structure-model>\r\n<laser-device name='Device 1'\r\n"
                + "  il-model-name='IL 1'>\r\n</laser-device>\r\n</model-set>\r\n";

        // With true, whitespace between elements makes no nodes. The false call below keeps the
        // trailing CRLF as a text node after the root.
        final List<INode> nodes = new XmlContent(xml.toCharArray(), true).getNodes();
        Assert.assertEquals(1, nodes.size());
        final NonemptyElement top = (NonemptyElement) nodes.get(0);
        Assert.assertEquals("model-set", top.getTagName());
        Assert.assertEquals(2, top.getNumChildren());

        final NonemptyElement model = (NonemptyElement) top.getChild(0);
        Assert.assertEquals("2", model.getAttr("active"));
        // An absent attribute gives null, not an empty string.
        Assert.assertNull(model.getAttr("missing"));
        Assert.assertEquals(1, model.getNumChildren());
        final EmptyElement layer = (EmptyElement) model.getChild(0);
        // Attribute values come back still escaped.
        Assert.assertEquals("Core &lt;QW&gt;", layer.getAttr("name"));
        Assert.assertEquals("3.45", layer.getAttr("index"));

        final NonemptyElement device = (NonemptyElement) top.getChild(1);
        Assert.assertEquals("IL 1", device.getAttr("il-model-name"));
        Assert.assertEquals(0, device.getNumChildren());
        // The tag span runs from '<' to just past the '>' of the start tag, across its line break.
        Assert.assertEquals(xml.indexOf("<laser-device"), device.getTagSpan().getStart());
        Assert.assertEquals(xml.lastIndexOf("'>") + 2, device.getTagSpan().getEnd());

        final List<INode> withText = new XmlContent(xml.toCharArray(), false).getNodes();
        Assert.assertTrue(withText.get(1) instanceof TextNode);
    }

    /**
     * Tests that a mismatched end tag raises an exception with the span of the open start tag.
     */
    @Test
    public void testMismatchedTag() {

        try {
            new XmlContent("<a>\r\n<b>\r\n</a>".toCharArray(), true);
            Assert.fail("No exception");
        } catch (final ParsingException ex) {
            // The span is that of the unclosed "<b>", not of "</a>". "<a>\r\n" is 5 characters, so
            // "<b>" runs from 5 to 8.
            Assert.assertEquals(5, ex.getStart());
            Assert.assertEquals(8, ex.getEnd());
        }
    }
}
