package type;

import com.srbenoit.type.RationalNumber;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.Document;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code RationalNumberSpinnerEditor}.
 */
public class TestRationalNumberSpinnerEditor {

    /** The value one, the spinner's maximum and step. */
    private final RationalNumber one = new RationalNumber(1);

    /** A spinner from -1 to 1, made anew for each test. */
    private final RationalNumberSpinner spinner = new RationalNumberSpinner(this.one.negate(),
            this.one, this.one, this.one, false, false);

    /** The spinner's editor. */
    private final JFormattedTextField field = (JFormattedTextField) this.spinner.getEditor();

    /** The editor's document, into which the tests type. */
    private final Document doc = this.field.getDocument();

    /**
     * A fraction typed one key at a time is committed whole; unparseable text reverts to it.
     *
     * @throws Exception if the text cannot be edited
     */
    @Test
    public void testTypeFraction() throws Exception {

        // JUnit makes a new instance for each test, so each test starts from a new spinner.
        this.doc.remove(0, this.doc.getLength());
        // Typing one key at a time passes partial text such as "3/" through the editor, and the
        // whole fraction must still be committed.
        for (final char key : "3/8".toCharArray()) {
            this.doc.insertString(this.doc.getLength(), String.valueOf(key), null);
        }
        this.field.commitEdit();
        Assert.assertEquals(new RationalNumber(3, 8), this.spinner.getValue());

        this.doc.remove(0, this.doc.getLength());
        this.doc.insertString(0, "abc", null);
        try {
            this.field.commitEdit();
            Assert.fail("abc was committed");
        } catch (final ParseException ex) {
            // After a failed commit the field shows the last committed value again, not "abc".
            Assert.assertEquals("3/8", this.field.getText());
        }
    }

    /**
     * Typing a value past the maximum restores the spinner's value.
     *
     * @throws Exception if the text cannot be edited
     */
    @Test
    public void testOutOfRange() throws Exception {

        this.doc.remove(0, this.doc.getLength());
        this.doc.insertString(0, "5", null);
        // 5 lies past the maximum 1. The commit throws nothing, and both the text and the value
        // end at 1.
        this.field.commitEdit();
        Assert.assertEquals("1", this.field.getText());
        Assert.assertEquals(this.one, this.spinner.getValue());
    }
}
