package modeling.em;

import com.srbenoit.log.LoggedObject;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * This dialog is used to create and edit model instances.
 */

public class ModelDialog extends LoggedObject implements ActionListener {

    /** The create button label. */
    private static final String CREATE = "Create"; //$NON-NLS-1$

    /** The cancel button label. */
    private static final String CANCL = "Cancel"; //$NON-NLS-1$

    /** The buttons for a creation dialog. */
    private static final String[] CREATE_BUTTONS = {CREATE, CANCL};

    /** The save button label. */
    private static final String SAVE = "Save Changes"; //$NON-NLS-1$

    /** The buttons for an edit dialog. */
    private static final String[] EDIT_BUTTONS = {SAVE, CANCL};

    /** The dialog. */
    private transient JDialog dlg;

    /** The dialog listener which handles dialog completion. */
    private transient ModelDialogListener listener;

    /** The model panel to use for editing the model. */
    private transient AbstractModelPanel panel;

    /** The model which is being edited, or null if creating a new model. */
    private transient AbstractModel origModel;

    /**
     * Constructs a new {@code ModelDialog}.
     *
     * @param title      the dialog title
     * @param theOwner   the parent frame
     * @param theListener the dialog listener which handles dialog completion
     */

    public ModelDialog(final String title, final JFrame theOwner
            , final ModelDialogListener theListener) {

        // The dialog is created here, but the listener and the panel are set up when createModel
        // or editModel runs.
        this.dlg = new JDialog(theOwner, title);
        this.listener = theListener;

    }

    /**
     * Gets the button labels used for a creation dialog.
     *
     * @return the creation dialog buttons
     */

    public static String[] getCreateButtons() {

        // A copy is returned so callers cannot change the shared label arrays.
        return CREATE_BUTTONS.clone();
    }

    /**
     * Gets the button labels used for an edit dialog.
     *
     * @return the editing dialog buttons
     */

    public static String[] getEditButtons() {

        return EDIT_BUTTONS.clone();
    }

    /**
     * Launches a dialog to allow the user to create a model.
     *
     * @param thePanel the model panel to display
     */

    public void createModel(final AbstractModelPanel thePanel) {

        this.panel = thePanel;
        this.origModel = null;

        // The panel must be the content pane before pack, so the size comes from the panel's
        // preferred size.
        this.dlg.setContentPane(thePanel);
        this.dlg.pack();

        placeDialog();

        this.dlg.setVisible(true);
    }

    /**
     * Launch a dialog to allow the user to edit a model.
     *
     * @param thePanel the model panel to display
     * @param model    the original model being edited
     */

    public void editModel(final AbstractModelPanel thePanel, final AbstractModel model) {

        this.panel = thePanel;
        this.origModel = model;

        this.dlg.setContentPane(thePanel);
        // The model is loaded into the panel before pack, so the size reflects the filled fields.
        thePanel.setModel(model);
        this.dlg.pack();

        placeDialog();

        this.dlg.setVisible(true);
    }

    /**
     * Place the dialog within its parent, and center it relative to its parent.
     */

    private void placeDialog() {

        final Rectangle bounds;

        // With no owner the dialog is centred on the whole screen instead.
        if (this.dlg.getParent() == null) {
            final Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            bounds = new Rectangle(0, 0, size.width, size.height);
        } else {
            bounds = this.dlg.getParent().getBounds();
        }

        // Integer division centres the dialog; a dialog bigger than its bounds gets a negative
        // offset.
        final Dimension size = this.dlg.getPreferredSize();

        this.dlg.setLocation(bounds.x + (bounds.width - size.width) / 2,
                bounds.y + (bounds.height - size.height) / 2);
    }

    /**
     * Handle dialog actions.
     *
     * @param evt the {@code ActionEvent} arising from dialog activation
     */

    @Override
    public void actionPerformed(final ActionEvent evt) {

        final String cmd = evt.getActionCommand();

        if (CANCL.equals(cmd)) {
            this.panel = null;
            this.origModel = null;
            this.dlg.setVisible(false);
            this.dlg.dispose();
        } else if (CREATE.equals(cmd) || SAVE.equals(cmd)) {
            // A null model leaves the dialog open so the user can correct the input.
            final AbstractModel model = this.panel.getModel();

            if (model != null) {
                // origModel being null is what marks this as a create rather than an edit.
                if (this.origModel == null) {
                    this.listener.modelCreated(model);
                } else {
                    this.listener.modelEdited(this.origModel, model);
                }
                this.panel = null;
                this.origModel = null;
                // After a successful finish the listener and dialog are released, so this instance
                // cannot be shown again.
                this.listener = null;
                this.dlg.setVisible(false);
                this.dlg.dispose();
                this.dlg = null;
            }
        }
    }
}
