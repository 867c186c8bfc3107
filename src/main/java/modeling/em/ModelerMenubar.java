package modeling.em;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * The menu bar for the modeler.
 */

public class ModelerMenubar extends JMenuBar {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** A command for creating a new model set. */
    public static final String NEW_CMD = "create-model-set";

    /** A command for opening exist model set. */
    public static final String OPEN_CMD = "open-model-set";

    /** A command for saving model set. */
    public static final String SAVE_CMD = "save-model-set";

    /** A command for saving model set to new file. */
    public static final String SAVE_AS_CMD = "save-model-set-as";

    /** A command for closing current model set if open. */
    public static final String CLOSE_CMD = "close-model-set";

    /** A command to delete the selected model. */
    public static final String DEL_MODEL_CMD = "delete-model";

    /** A command for exiting. */
    public static final String EXIT_CMD = "exit";

    /** Menu items. */
    private final transient Map<String, JMenuItem> menuItems;

    /**
     * Constructs a new {@code ModelerMenubar}.
     *
     * @param owner the owner
     */

    public ModelerMenubar(final ActionListener owner) {

        super();

        // Items are kept by action command so they can be enabled and disabled later by name.
        this.menuItems = new HashMap<>(10);
        buildMenus(owner);
    }

    /**
     * Build the menu system.
     *
     * @param owner the owner
     */

    private void buildMenus(final ActionListener owner) {

        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        add(menu);

        JMenuItem item = new JMenuItem("New model set...");
        item.setMnemonic(KeyEvent.VK_N);
        item.setActionCommand(NEW_CMD);
        item.addActionListener(owner);
        menu.add(item);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
        this.menuItems.put(NEW_CMD, item);

        menu.add(new JSeparator());

        item = new JMenuItem("Open model set...");
        item.setMnemonic(KeyEvent.VK_O);
        item.setActionCommand(OPEN_CMD);
        item.addActionListener(owner);
        menu.add(item);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        this.menuItems.put(OPEN_CMD, item);

        item = new JMenuItem("Save model set");
        item.setMnemonic(KeyEvent.VK_S);
        item.setActionCommand(SAVE_CMD);
        item.addActionListener(owner);
        // Save, Save As and Close start disabled until a model set is loaded.
        item.setEnabled(false);
        menu.add(item);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        this.menuItems.put(SAVE_CMD, item);

        item = new JMenuItem("Save model set as...");
        item.setMnemonic(KeyEvent.VK_A);
        item.setActionCommand(SAVE_AS_CMD);
        item.addActionListener(owner);
        item.setEnabled(false);
        menu.add(item);
        this.menuItems.put(SAVE_AS_CMD, item);

        item = new JMenuItem("Close model set");
        item.setMnemonic(KeyEvent.VK_C);
        item.setActionCommand(CLOSE_CMD);
        item.addActionListener(owner);
        item.setEnabled(false);
        menu.add(item);
        this.menuItems.put(CLOSE_CMD, item);

        menu.add(new JSeparator());

        item = new JMenuItem("Exit");
        item.setMnemonic(KeyEvent.VK_X);
        item.setActionCommand(EXIT_CMD);
        item.addActionListener(owner);
        menu.add(item);
        this.menuItems.put(EXIT_CMD, item);

        menu = new JMenu("Models");
        menu.setMnemonic(KeyEvent.VK_M);
        add(menu);

        for (final ModelType type : EMModelTypeList.getInstance().getTypes()) {
            item = new JMenuItem("Create " + type.getSingular());
            // The type tag is used as the action command, and Modeler maps it back to a type with
            // fromTag.
            item.setActionCommand(type.getTag());
            item.addActionListener(owner);
            menu.add(item);
            this.menuItems.put(type.getTag(), item);
        }

        menu.add(new JSeparator());

        item = new JMenuItem("Delete Model");
        item.setActionCommand(DEL_MODEL_CMD);
        item.addActionListener(owner);
        menu.add(item);
        this.menuItems.put(DEL_MODEL_CMD, item);
    }

    /**
     * Set whether a model set is loaded or not.
     *
     * @param isLoaded true if a model set is loaded, false if not
     */

    public void setModelSetLoaded(final boolean isLoaded) {

        // Loading or closing a set toggles the file items and the create item for each model type
        // together.
        this.menuItems.get(CLOSE_CMD).setEnabled(isLoaded);
        this.menuItems.get(SAVE_CMD).setEnabled(isLoaded);
        this.menuItems.get(SAVE_AS_CMD).setEnabled(isLoaded);

        for (final ModelType type : EMModelTypeList.getInstance().getTypes()) {
            final JMenuItem item = this.menuItems.get(type.getTag());
            // Only types that had an item when the menu was built can be toggled.
            if (item != null) {
                item.setEnabled(isLoaded);
            }
        }

        // Delete is always disabled here, because a freshly loaded or closed set has no selected
        // model.
        this.menuItems.get(DEL_MODEL_CMD).setEnabled(false);
    }

    /**
     * Set whether a model is selected or not.
     *
     * @param isSelected true if a model is selected, false if not
     */

    public void setModelSelected(final boolean isSelected) {

        // Enabled only while a model is selected in the tree.
        this.menuItems.get(DEL_MODEL_CMD).setEnabled(isSelected);
    }
}
