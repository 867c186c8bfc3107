package modeling.em;

import com.srbenoit.log.ObjLogger;
import com.srbenoit.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Define a model set for EM modeling.  Properties global to the EM modeling of the laser are
 * defined as a "Model"; some EM models consume EM models as well and are grouped into "Model sets"
 * that also include references to a "Model" used to drive the model set.
 */

public class Modeler extends WindowAdapter implements
        ActionListener, ModelDialogListener, Runnable {

    /** Title to use for the 'create model set' dialog. */
    private static final String CREATE_TITLE = "New model set";

    /** Title to use for the 'open model set' dialog. */
    private static final String OPEN_TITLE = "Open model set";

    /** Title to use for the 'save model set' dialog. */
    private static final String SAVE_TITLE = "Save model set";

    /** The main application frame. */
    private transient JFrame frame = null;

    /** Label for the model set name. */
    private transient JLabel modelSetName;

    /** Main menu bar. */
    private transient ModelerMenubar menuBar;

    /** Tree view of the model set. */
    private transient ModelerTreeView treeView;

    /** The current model set. */
    private transient ModelSet modelSet = null;

    /** Workspace view. */
    private transient JPanel workView;

    /** The current (selected) model in the tree view. */
    private transient AbstractModel curModel = null;

    /** The current (selected) model panel in the workspace view. */
    private transient AbstractModelPanel curModelPanel = null;

    /** The log. */
    protected static final ObjLogger LOG = new ObjLogger();

    /**
     * Construct the modeler.
     */

    public Modeler() {

        super();
    }

    /**
     * Construct the main application frame.
     */

    public void run() {

        // The frame is built here on the event dispatch thread, because main only queues this
        // object with invokeLater.
        this.frame = new JFrame("Chirped Grating DFB Laser Modeler");
        // Closing is routed through windowClosing so that unsaved changes can still cancel the
        // exit; with the default close operation the window would vanish before the prompt.
        this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        this.frame.addWindowListener(this);

        this.menuBar = new ModelerMenubar(this);
        this.menuBar.setModelSetLoaded(false);
        this.frame.setJMenuBar(this.menuBar);

        this.treeView = new ModelerTreeView(this);

        this.modelSetName = new JLabel("(No model set currently open)");
        this.modelSetName.setBorder(BorderFactory.createEmptyBorder(2,5,2,5));

        this.treeView.add(this.modelSetName, BorderLayout.NORTH);

        this.workView = new JPanel(new BorderLayout());

        final JSplitPane content = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.treeView,
                this.workView);

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The content pane asks for two thirds of the screen in each direction, so a 1920 by 1080
        // screen gives 1280 by 720.
        content.setPreferredSize(new Dimension(screenSize.width * 2 / 3, screenSize.height * 2 / 3));
        // The tree pane is capped at 250 pixels wide; a 1024 pixel wide screen gives min(250, 204)
        // = 204.
        this.treeView.setPreferredSize(new Dimension(Math.min(250, screenSize.width / 5),
                screenSize.height / 2));

        this.frame.setContentPane(content);

        UIUtilities.packAndShow(this.frame, 0.5, 0.3);
    }

    /**
     * Handle an action event.
     *
     * @param evt the action event
     */

    public void actionPerformed(final ActionEvent evt) {

        final String cmd = evt.getActionCommand();
        if (ModelerMenubar.NEW_CMD.equals(cmd)) {
            doCreateModelSet();
        } else if (ModelerMenubar.OPEN_CMD.equals(cmd)) {
            doOpenModelSet();
        } else if (ModelerMenubar.SAVE_CMD.equals(cmd)) {
            doSaveModelSet(false);
        } else if (ModelerMenubar.SAVE_AS_CMD.equals(cmd)) {
            doSaveModelSet(true);
        } else if (ModelerMenubar.CLOSE_CMD.equals(cmd)) {
            doCloseModelSet();
        } else if (ModelerMenubar.EXIT_CMD.equals(cmd)) {
            doExit();
        } else if (ModelerMenubar.DEL_MODEL_CMD.equals(cmd)) {
            doDeleteModel();
        } else {
            // Any command that is not a file command is looked up as a model type tag; an unknown
            // tag, including the apply button of a model panel, falls through to doApply.
            final ModelType type = EMModelTypeList.getInstance().fromTag(cmd);
            if (type == null) {
                doApply();
            } else {
                // Expect the tag to be the tag of one of the model types
                final ModelDialog dialog = new ModelDialog("Create " + type.getSingular(), this.frame, this);
                // The panel is built against the current model set, so this branch relies on a set
                // being open; the menu enables the create items only while one is loaded.
                final AbstractModelPanel panel = type.getFactory().getModelPanel(this.modelSet, dialog,
                        ModelDialog.getCreateButtons());
                dialog.createModel(panel);
            }
        }
    }

    /**
     * Check whether there are unsaved changes, and if so, take appropriate action to save them if
     * the user requests it.
     *
     * @return true if the operation should continue; false to cancel the operation
     */

    private boolean checkForUnsavedChanges() {

        final boolean canOverwrite;

        // With no set open, or no unsaved changes, the caller may proceed without prompting.
        if (this.modelSet != null && this.modelSet.isDirty()) {
            final String[] message = {
                    "The open model set has changed.",
                    "Do you wish to save the changes?"};

            final int answer = JOptionPane.showConfirmDialog(this.frame, message,
                    "Unsaved changes exist", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            // Yes proceeds only if the save succeeds; a failed save cancels so the changes are not
            // lost. Cancel or closing the dialog also returns false.
            if (answer == JOptionPane.YES_OPTION) {
                if (this.modelSet.save()) {
                    canOverwrite = true;
                } else {
                    JOptionPane.showMessageDialog(this.frame, "Failed to save model set file",
                            SAVE_TITLE, JOptionPane.ERROR_MESSAGE);
                    canOverwrite = false;
                }
            } else if (answer == JOptionPane.NO_OPTION) {
                canOverwrite = true;
            } else {
                canOverwrite = false;
            }
        } else {
            canOverwrite = true;
        }
        return canOverwrite;
    }

    /**
     * Create a new model set.
     */

    private void doCreateModelSet() {

        if (checkForUnsavedChanges()) {
            final JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setFileFilter(new ModelSetFileFilter());
            chooser.setDialogTitle(CREATE_TITLE);

            if (chooser.showDialog(this.frame, "Create") == JFileChooser.APPROVE_OPTION) {
                File selected = chooser.getSelectedFile();

                // The extension is appended when missing, so "laser" becomes "laser.model-set" in
                // the same directory.
                if (!selected.getName().endsWith(".model-set")) {
                    selected = new File(selected.getParentFile(), selected.getName()
                            + ".model-set");
                }

                if (selected.exists()) {
                    final int answer = JOptionPane.showConfirmDialog(this.frame,
                            "Overwrite existing file?", CREATE_TITLE, JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (answer == JOptionPane.YES_OPTION) {
                        // If the user declines, or the delete fails, the file still exists and the
                        // check below leaves the current set untouched.
                        selected.delete();
                    }
                }

                if (!selected.exists()) {
                    final ModelSet created = new ModelSet(selected);
                    // The new set is written at once, so an unwritable location is reported now
                    // and the new set is dropped, leaving the open set as it was.
                    if (created.save()) {
                        this.modelSet = created;
                        this.modelSetName.setText(this.modelSet.getName());
                        this.modelSetName.setFont(this.modelSetName.getFont()
                                .deriveFont(Font.BOLD));
                        // The old type nodes are removed before new ones are built; createNodes
                        // appends, so skipping clear would duplicate every type.
                        this.treeView.clear();
                        this.treeView.createNodes(this.modelSet);
                        this.menuBar.setModelSetLoaded(true);
                        setSelection(null);
                    } else {
                        JOptionPane.showMessageDialog(this.frame, "Unable to write model file",
                                CREATE_TITLE, JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Open a model set.
     */

    private void doOpenModelSet() {

        if (checkForUnsavedChanges()) {
            final JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setFileFilter(new ModelSetFileFilter());
            chooser.setDialogTitle(OPEN_TITLE);

            if (chooser.showOpenDialog(this.frame) == JFileChooser.APPROVE_OPTION) {
                final File selected = chooser.getSelectedFile();
                // A file that cannot be read or parsed leaves the open set as it was.
                final ModelSet loaded = new ModelSetFactory(EMModelTypeList.getInstance())
                        .load(selected);
                if (loaded == null) {
                    JOptionPane.showMessageDialog(this.frame, "Unable to read model set file",
                            OPEN_TITLE, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                this.modelSet = loaded;
                this.modelSetName.setText(this.modelSet.getName());
                this.modelSetName.setFont(this.modelSetName.getFont().deriveFont(Font.BOLD));
                this.treeView.clear();
                this.treeView.createNodes(this.modelSet);
                this.menuBar.setModelSetLoaded(true);
                setSelection(null);
            }
        }
    }

    /**
     * Save the current model set.
     *
     * @param saveAs true to perform a "Save As" operation; false to save in place
     */

    private void doSaveModelSet(final boolean saveAs) {

        if (this.modelSet != null) {
            boolean shouldSave = true;

            if (saveAs) {
                final JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setFileFilter(new ModelSetFileFilter());
                chooser.setDialogTitle(SAVE_TITLE);

                if (chooser.showSaveDialog(this.frame) == JFileChooser.APPROVE_OPTION) {
                    File selected = chooser.getSelectedFile();
                    // Same extension rule as creating a set: a name without ".model-set" gets it
                    // appended.
                    if (!selected.getName().endsWith(".model-set")) {
                        selected = new File(selected.getParentFile(), selected.getName()
                                + ".model-set");
                    }

                    // The set is repointed at the new file before saving, so later plain saves
                    // also go to that file.
                    this.modelSet.setFile(selected);
                } else {
                    shouldSave = false;
                }
            }

            if (shouldSave) {
                if (this.modelSet.save()) {
                    // Refreshing the label drops any " (changed)" suffix added by edits.
                    this.modelSetName.setText(this.modelSet.getName());
                } else {
                    JOptionPane.showMessageDialog(this.frame, "Failed to save model set file",
                            SAVE_TITLE, JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Close the current model set.
     */

    private void doCloseModelSet() {

        if (checkForUnsavedChanges()) {
            this.treeView.clear();
            // Every model is removed from the set before it is released.
            for (final ModelType type : EMModelTypeList.getInstance().getTypes()) {
                for (final AbstractModel model : this.modelSet.getModels(type)) {
                            this.modelSet.removeModel(type, model);
                }
            }

            this.modelSet = null;
            this.modelSetName.setText("(No model set currently open)");
            this.modelSetName.setFont(this.modelSetName.getFont().deriveFont(Font.PLAIN));
            this.menuBar.setModelSetLoaded(false);
            // Clearing the selection empties the workspace and disables Delete Model.
            setSelection(null);
        }
    }

    /**
     * Apply the current model panel to edit the current model.
     */

    private void doApply() {

        final ModelType type;
        final AbstractModel newModel;

        if (this.curModelPanel != null) {
            // Only models whose type is registered can be applied; otherwise nothing changes.
            type = EMModelTypeList.getInstance().typeOf(this.curModel);
            if (type != null) {
                newModel = this.curModelPanel.getModel();
                if (newModel != null) {
                    // The tree and the set are both updated so they keep holding the same model
                    // instance.
                    this.treeView.replaceModelNode(type, this.curModel, newModel);
                    this.modelSet.replaceModel(type, this.curModel, newModel);
                    // Reselecting the new instance makes the panel edit it rather than the
                    // replaced one.
                    setSelection(newModel);
                    this.modelSetName.setText(this.modelSet.getName() + " (changed)");
                }
            }
        }
    }

    /**
     * Exit the application.  If the user confirms, the frame will be disposed and the event pump
     * will terminate.
     */

    private void doExit() {

        if (checkForUnsavedChanges()) {
            this.frame.setVisible(false);
            // Disposing every window, the Stripe Analyzer and text viewers too, lets the event
            // pump end; if the user cancels, the window stays open.
            for (final Window window : Window.getWindows()) {
                window.dispose();
            }
        }
    }

    /**
     * Delete the current model from the current model set.
     */

    private void doDeleteModel() {

        if (this.curModel != null) {
            final ModelType type = EMModelTypeList.getInstance().typeOf(this.curModel);
            if (type != null) {
                // The model is removed from the set and the tree, then the selection is cleared so
                // the workspace panel no longer shows a deleted model.
                this.modelSet.removeModel(type, this.curModel);
                this.treeView.removeModelNode(type, this.curModel);
                setSelection(null);
                this.modelSetName.setText(this.modelSet.getName() + " (changed)");
            }
        }
    }

    /**
     * Handle the creation of a model.
     *
     * @param model the model
     */

    public void modelCreated(final AbstractModel model) {

        final ModelType type = EMModelTypeList.getInstance().typeOf(model);
        if (type != null) {
            boolean cancel = false;
            // Names must be unique within a type; the user is asked again until the name is free
            // or the dialog is cancelled.
            while (this.modelSet.hasModelName(type, model.getName())) {
                final String[] msg = {
                        "There is already a model with that name.",
                        "Please enter a different name."};

                final Object rtn = JOptionPane.showInputDialog(this.frame, msg, CREATE_TITLE,
                        JOptionPane.WARNING_MESSAGE, null, null, model.getName());
                if (rtn == null) {
                    cancel = true;
                    break;
                }
                final String rtnStr = (String) rtn;
                // An empty answer keeps the old, clashing name, so the loop asks again.
                if (rtnStr.length() == 0) {
                    JOptionPane.showMessageDialog(this.frame, "Models must have nonempty names",
                            CREATE_TITLE, JOptionPane.ERROR_MESSAGE);
                } else {
                    model.setName(rtnStr);
                }
            }

            if (!cancel) {
                // The model joins the set only if the tree has a node for its type, keeping tree
                // and set in step.
                if (this.treeView.addModelNode(type, model)) {
                    this.modelSet.addModel(type, model);
                    this.modelSetName.setText(this.modelSet.getName() + " (changed)");
                }
            }
        } else {
            LOG.warning("Unrecognized model created: ", model.getClass().getName());
        }
    }

    /**
     * Handle the modification of a model.
     *
     * @param origModel   the original model
     * @param editedModel the edited model
     */

    public void modelEdited(final AbstractModel origModel, final AbstractModel editedModel) {

        LOG.fine("Model edited: ", origModel.getName(), " --> ", editedModel.getName());
        final ModelType type = EMModelTypeList.getInstance().typeOf(editedModel);

        if (type == null) {
            LOG.warning("Unrecognized model edited: ", editedModel.getClass().getName());
        } else {
            // An edited model replaces the original wherever it sits; if the original is absent it
            // is added as a new model instead.
            final boolean treeChanged = this.treeView.replaceModelNode(type, origModel, editedModel);

            if (!treeChanged) {
                // Original model not in the tree, so add the edited one as a new node
                this.treeView.addModelNode(type, editedModel);
            }

            final boolean setChanged = this.modelSet.replaceModel(type, origModel, editedModel);

            if (!setChanged) {
                // Original model not in the set, so add the edited one as a new model
                this.modelSet.addModel(type, editedModel);
            }
            // The set has changed whether the edited model was added or replaced the original.
            this.modelSetName.setText(this.modelSet.getName() + " (changed)");
        }
    }

    /**
     * Called when content of the workspace is changed.
     *
     * @param selection the model that is selected, or null if the selection is cleared
     */

    public void setSelection(final Object selection) {

        if (selection instanceof AbstractModel) {
            final AbstractModel model = (AbstractModel) selection;
            // A model of the same class reuses the open panel; a different class, or no current
            // model, builds a new panel in the workspace.
            if (this.curModel != null && this.curModel.getClass() == model.getClass()) {
                this.curModel = model;
                this.curModelPanel.setModel(model);
            } else {
                this.workView.removeAll();
                this.curModel = (AbstractModel) selection;
                this.curModelPanel = this.curModel.getModelPanel(this.modelSet, this, true);
                this.workView.add(this.curModelPanel, BorderLayout.CENTER);
            }
            this.menuBar.setModelSelected(true);
        } else {
            this.workView.removeAll();
            this.curModel = null;
            this.curModelPanel = null;
            this.menuBar.setModelSelected(false);
        }
        // Children were added or removed, so the panel must be laid out and drawn again to show
        // them.
        this.workView.revalidate();
        this.workView.repaint();
    }

    /**
     * Handle a window-closing event.
     *
     * @param evt the event
     */

    @Override
    public void windowClosing(final WindowEvent evt) {

        // User is attempting to exit the whole application
        doExit();
    }

    /**
     * The main method.
     *
     * @param args command-line arguments
     */

    public static void main(final String... args) {

        // The frame is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Modeler());
    }
}
