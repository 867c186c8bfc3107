package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree view of the modeler.
 */

public class ModelerTreeView extends LoggedPanel implements TreeSelectionListener {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Reference to the modeler. */
    private final transient Modeler modeler;

    /** The tree view. */
    private final transient JTree tree;

    /** The tree model. */
    private final transient DefaultTreeModel treeModel;

    /** The root node in the tree. */
    private final transient DefaultMutableTreeNode rootNode;

    /** The dictionary of nodes by model type in the tree. */
    private final transient Map<String, DefaultMutableTreeNode> treeNodes;

    /**
     * Constructs a new {@code ModelerTreeView}.
     */

    public ModelerTreeView(final Modeler owner) {

        super(new BorderLayout());

        this.modeler = owner;

        this.rootNode = new DefaultMutableTreeNode("Models", true);
        this.treeModel = new DefaultTreeModel(this.rootNode);
        // Nodes built with allowsChildren false show as leaves even when empty, while type nodes
        // show as folders.
        this.treeModel.setAsksAllowsChildren(true);

        this.tree = new JTree(this.treeModel);
        this.tree.setEditable(false);
        // The root is hidden so each model type appears as a top level entry.
        this.tree.setRootVisible(false);
        this.tree.setShowsRootHandles(true);
        this.tree.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        this.tree.setCellRenderer(new ModelerTreeRenderer());
        // Only one node can be selected, matching the single current model in Modeler.
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.tree.addTreeSelectionListener(this);

        add(new JScrollPane(this.tree), BorderLayout.CENTER);

        this.treeNodes = new HashMap<>(10);
    }

    /**
     * Create all nodes that will be needed.
     *
     * @param modelSet (optional) the model set with which to populate the tree view
     */

    public void createNodes(final ModelSet modelSet) {

        DefaultMutableTreeNode node;

        for (final ModelType type : EMModelTypeList.getInstance().getTypes()) {
            // One folder is made per model type, appended in the order of the type list, and
            // registered by tag for later lookups.
            node = new DefaultMutableTreeNode(type, true);
            this.treeModel.insertNodeInto(node, this.rootNode, this.rootNode.getChildCount());
            this.treeNodes.put(type.getTag(), node);

            // A type with no models gets a placeholder string node, so its folder is never empty.
            if (modelSet == null) {
                final DefaultMutableTreeNode placeholderNode = new DefaultMutableTreeNode(
                        "(no " + type.getPlural().toLowerCase() + " loaded)", false);
                this.treeModel.insertNodeInto(placeholderNode, node, 0);
            } else {
                final AbstractModel[] models = modelSet.getModels(type);

                if (models.length != 0) {
                    for (final AbstractModel model : models) {
                        final DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(model,
                                false);
                        this.treeModel.insertNodeInto(modelNode, node, node.getChildCount());
                    }
                } else {
                    final DefaultMutableTreeNode placeholderNode = new DefaultMutableTreeNode(
                            "(no " + type.getPlural().toLowerCase() + " loaded)", false);
                    this.treeModel.insertNodeInto(placeholderNode, node, 0);
                }
            }
            // Each type folder starts expanded.
            this.tree.expandPath(new TreePath(node.getPath()));
        }
    }

    /**
     * Clear the tree view.
     */

    public void clear() {

        DefaultMutableTreeNode parentNode;
        DefaultMutableTreeNode lastNode;

        for (final ModelType type : EMModelTypeList.getInstance().getTypes()) {
            parentNode = this.treeNodes.get(type.getTag());
            if (parentNode != null) {
                // Children are removed from the last one back, so removal never shifts an index
                // still to be visited.
                while (parentNode.getChildCount() > 0) {
                    lastNode = (DefaultMutableTreeNode) parentNode.getLastChild();
                    this.treeModel.removeNodeFromParent(lastNode);
                }

                this.treeModel.removeNodeFromParent(parentNode);
                // The tag entry is dropped too, so add, remove and replace do nothing until
                // createNodes runs again.
                this.treeNodes.remove(type.getTag());
            }
        }
    }

    /**
     * Add a model node.
     *
     * @param type  the model type
     * @param model the model to add
     */

    public boolean addModelNode(final ModelType type, final AbstractModel model) {

        final DefaultMutableTreeNode parentNode = this.treeNodes.get(type.getTag());
        final boolean result;

        if (parentNode == null) {
            result = false;
        } else {
            // A lone child may be the placeholder string; it is reused for the first model instead
            // of being removed.
            if (parentNode.getChildCount() == 1) {
                DefaultMutableTreeNode modelNode = (DefaultMutableTreeNode) parentNode
                        .getFirstChild();

                if (modelNode.getUserObject() instanceof String) {
                    // No objects loaded yet
                    modelNode.setUserObject(model);
                    this.treeModel.nodeChanged(modelNode);
                } else {
                    modelNode = new DefaultMutableTreeNode(model, false);
                    this.treeModel.insertNodeInto(modelNode, parentNode, parentNode.getChildCount());
                }
            } else {
                final DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(model, false);
                this.treeModel.insertNodeInto(modelNode, parentNode, parentNode.getChildCount());
            }
            result = true;
        }

        return result;
    }

    /**
     * Remove a model node.
     *
     * @param type  the model type
     * @param model the model to remove
     */

    public boolean removeModelNode(final ModelType type, final AbstractModel model) {

        boolean result = false;
        final DefaultMutableTreeNode parentNode = this.treeNodes.get(type.getTag());

        if (parentNode != null) {
            DefaultMutableTreeNode modelNode;

            final int count = parentNode.getChildCount();
            for (int i = 0; i < count; ++i) {
                modelNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                // Models are matched by identity, not equals, and only the first match is removed.
                if (modelNode.getUserObject() == model) {
                    this.treeModel.removeNodeFromParent(modelNode);
                    result = true;
                    break;
                }
            }

            // An emptied folder gets its placeholder back so the type still shows as having none.
            if (parentNode.getChildCount() == 0) {
                final DefaultMutableTreeNode placeholderNode = new DefaultMutableTreeNode(
                        "(no " + type.getPlural().toLowerCase() + " loaded)", false);

                this.treeModel.insertNodeInto(placeholderNode, parentNode, 0);
            }
        }

        return result;
    }

    /**
     * Replace a model node.
     *
     * @param type     the model type
     * @param oldModel the model to replace
     * @param newModel the model with which to replace
     */

    public boolean replaceModelNode(final ModelType type, final AbstractModel oldModel,
                                    final AbstractModel newModel) {

        boolean result = false;
        final DefaultMutableTreeNode parentNode = this.treeNodes.get(type.getTag());
        if (parentNode != null) {
            DefaultMutableTreeNode modelNode;

            final int count = parentNode.getChildCount();
            for (int i = 0; i < count; ++i) {
                modelNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                // Every node holding the old instance is updated, and tree and workspace both hold
                // the new instance afterwards.
                if (modelNode.getUserObject() == oldModel) {
                    modelNode.setUserObject(newModel);
                    this.treeModel.nodeChanged(modelNode);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Called when the tree selection is changed.
     *
     * @param evt the tree selection event
     */

    @Override
    public void valueChanged(final TreeSelectionEvent evt) {

        final DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                this.tree.getLastSelectedPathComponent();

        // A null node occurs when the selection is cleared; the current workspace selection is
        // then left as it is.
        if (node != null) {
            // Placeholder strings and type nodes are passed on too; setSelection treats anything
            // that is not a model as no selection.
            this.modeler.setSelection(node.getUserObject());
        }
    }

    /**
     * The tree cell renderer.
     */

    private static class ModelerTreeRenderer extends DefaultTreeCellRenderer {

        /** Serial version UID. */
        private static final long serialVersionUID = -2412802321787495961L;

        /**
         * Constructs a new {@code ModelerTreeRenderer}.
         */

        protected ModelerTreeRenderer() {

            super();
        }

        /**
         * Gets the component to use to render a value.
         *
         * @param tree     the tree
         * @param value    the value to use
         * @param sel      true if selected, false if not
         * @param expanded true if expanded, false if not
         * @param leaf     true if a leaf node
         * @param row      the row representing the value
         * @param focus    true if the value has the focus, false if not
         */

        public Component getTreeCellRendererComponent(final JTree tree, final Object value,
                                                      final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean focus) {

            // The default renderer sets the text and icons first; only font and icon are adjusted
            // after it.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

            if (value instanceof DefaultMutableTreeNode) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

                if (node.getUserObject() instanceof ModelType) {
                    // Type folders are drawn in bold at 12 points, models and placeholders plain
                    // at 11 points.
                    setFont(getFont().deriveFont(Font.BOLD, 12.0f));
                } else {
                    setFont(getFont().deriveFont(Font.PLAIN, 11.0f));
                }

                if (node.getUserObject() instanceof String) {
                    // Placeholder entries are drawn without an icon, so they do not look like
                    // models.
                    setIcon(null);
                }
            }

            return this;
        }
    }
}
