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

    /**
     * A fraction typed one key at a time is committed whole; unparseable text reverts to it.
     *
     * @throws Exception if the text cannot be edited
     */
    @Test
    public void testTypeFraction() throws Exception {

        final RationalNumber one = new RationalNumber(1);
        final RationalNumberSpinner spinner =
                new RationalNumberSpinner(one.negate(), one, one, one, false, false);
        final JFormattedTextField field = (JFormattedTextField) spinner.getEditor();
        final Document doc = field.getDocument();
        doc.remove(0, doc.getLength());
        for (final char key : "3/8".toCharArray()) {
            doc.insertString(doc.getLength(), String.valueOf(key), null);
        }
        field.commitEdit();
        Assert.assertEquals(new RationalNumber(3, 8), spinner.getValue());

        doc.remove(0, doc.getLength());
        doc.insertString(0, "abc", null);
        try {
            field.commitEdit();
            Assert.fail("abc was committed");
        } catch (final ParseException ex) {
            Assert.assertEquals("3/8", field.getText());
        }
    }

    /**
     * Typing a value past the maximum restores the spinner's value.
     *
     * @throws Exception if the text cannot be edited
     */
    @Test
    public void testOutOfRange() throws Exception {

        final RationalNumber one = new RationalNumber(1);
        final RationalNumberSpinner spinner =
                new RationalNumberSpinner(one.negate(), one, one, one, false, false);
        final JFormattedTextField field = (JFormattedTextField) spinner.getEditor();
        final Document doc = field.getDocument();
        doc.remove(0, doc.getLength());
        doc.insertString(0, "5", null);
        field.commitEdit();
        Assert.assertEquals("1", field.getText());
        Assert.assertEquals(one, spinner.getValue());
    }
}
