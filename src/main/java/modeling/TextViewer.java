package modeling;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * A window that shows a text in a monospaced font, with one button that closes it.
 */
public class TextViewer {

    /** The title of the window. */
    private final String title;

    /** The text to show. */
    private final String text;

    /** The label of the closing button. */
    private final String buttonLabel;

    /** The window that owns this one, or null for none. */
    private final Window owner;

    /** A listener also told when the button is pressed, or null for none. */
    private final ActionListener listener;

    /**
     * Constructs a new {@code TextViewer}.
     *
     * @param theTitle the title of the window
     * @param theText the text to show; its lines may end in CRLF
     * @param theButtonLabel the label of the closing button
     * @param theOwner the window that owns this one, or null for none
     * @param theListener a listener also told when the button is pressed, or null for none
     */
    public TextViewer(final String theTitle, final String theText, final String theButtonLabel,
        final Window theOwner, final ActionListener theListener) {

        this.title = theTitle;
        this.text = theText;
        this.buttonLabel = theButtonLabel;
        this.owner = theOwner;
        this.listener = theListener;
    }

    /**
     * Builds and shows the window. Call on the AWT event thread.
     */
    public void create() {

        // Modeless, so create returns at once and the owner stays usable. A null owner gives a
        // window with no owner.
        final JDialog dialog = new JDialog(this.owner, this.title, ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // CRLF pairs become LF so the area shows no stray carriage returns, while a lone CR is
        // kept. The 30 rows and 90 columns set the preferred size used by pack.
        final JTextArea area = new JTextArea(this.text.replace("\r\n", "\n"), 30, 90);
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // A caret at 0 keeps the view scrolled to the start of the text.
        area.setCaretPosition(0);
        dialog.add(new JScrollPane(area), BorderLayout.CENTER);

        final JButton button = new JButton(this.buttonLabel);
        // Every press closes the dialog; the optional listener is told as well.
        button.addActionListener(evt -> dialog.dispose());
        if (this.listener != null) {
            button.addActionListener(this.listener);
        }
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(button);
        dialog.add(buttons, BorderLayout.SOUTH);

        dialog.pack();
        // With a null owner, the window is centred on the screen.
        dialog.setLocationRelativeTo(this.owner);
        dialog.setVisible(true);
    }
}
