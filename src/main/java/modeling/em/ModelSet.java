package modeling.em;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A model set represents a collection of models in a single file. This class defines no model-editing GUI, but simply
 * provides rules for handling the list of models.
 */

public class ModelSet extends AbstractModel {

    /** The model set XML file format specifies a 'model-set' element that forms the top level of the file. */
    public static final String TOP_XML_TAG = "model-set";

    /** The map from tags (of model types) to lists of models. */
    private final transient Map<String, List<AbstractModel>> models;

    /** The file that contains the model set. */
    private transient File file;

    /** Flag that indicates the model set has changed and has not yet been written to file. */
    private transient boolean dirty;

    /**
     * Constructs a new, empty {@code ModelSet}.
     *
     * @param theFile the file in which the model set is/will be contained
     */

    public ModelSet(final File theFile) {

        // The set takes the file name as its model name; a null file throws here.
        super(theFile.getName());

        this.file = theFile;
        this.models = new TreeMap<>();
        // A new set starts dirty, so the first save always writes the file.
        this.dirty = true;
    }

    public File getFile() {

        return this.file;
    }

    public void setFile(final File newFile) {

        this.file = newFile;
        setName(newFile.getName());
        this.dirty = true;
    }

    public boolean isDirty() {

        return this.dirty;
    }

    public void setDirty(final boolean isDirty) {

        this.dirty = isDirty;
    }

    /**
     * Gets the panel used to edit this model. A separate panel instance should be used for each invocation, as if this
     * panel were passed to the {@link ModelDialog#editModel(AbstractModelPanel, AbstractModel)} method. {@code ModelSet}
     * defines no model-editing GUI, so this method always returns {@code null}.
     *
     * @param modelSet the model set to which this model will be added (including when editing an instance of this
     *                 model already within the model set)
     * @param listener the listener that handles "Apply" and "OK" actions (i.e. typically the main program
     *                 frame)
     * @param analyze  {@code true} to enable analysis action buttons
     * @return the model panel
     */

    @Override
    public AbstractModelPanel getModelPanel(final ModelSet modelSet, final ActionListener listener,
                                            final boolean analyze) {

        return null;
    }

    /**
     * Queries whether a given model set contains a model of a given type and name.
     *
     * @param type the model type
     * @param name the model name
     * @return true if that model exists, false otherwise
     */

    public boolean hasModelName(final ModelType type, final String name) {

        boolean hasModel;
        final List<AbstractModel> list = this.models.get(type.getTag());

        if (list == null) {
            hasModel = false;
        } else {
            hasModel = false;
            for (final AbstractModel model : list) {
                // The match is by name only; a null name throws here.
                if (name.equals(model.getName())) {
                    hasModel = true;
                    break;
                }
            }
        }

        return hasModel;
    }

    /**
     * Adds a model to the model set at the end of the list of models of the given type (if the model is already in
     * the set, this method has no effect).
     *
     * @param type   the model type
     * @param theModel the model
     */

    public void addModel(final ModelType type, final AbstractModel theModel) {

        // Names must be unique within a type, so a same-named model is rejected even if it is a
        // different object.
        if (hasModelName(type, theModel.getName())) {
            LOG.warning(new Object[]{"Attempt to add model with duplicate "
                    + "name - model not added"});
        } else {
            List<AbstractModel> list = this.models.get(type.getTag());

            if (list == null) {
                list = new ArrayList<>(20);
                this.models.put(type.getTag(), list);
            }

            if (!list.contains(theModel)) {
                list.add(theModel);
            }

            this.dirty = true;
        }
    }

    /**
     * Removes a model from the model set (if the model is not in the set, this method has no effect).
     *
     * @param type   the model type
     * @param theModel the model
     */

    public void removeModel(final ModelType type, final AbstractModel theModel) {

        final List<AbstractModel> list = this.models.get(type.getTag());

        if (list != null && list.remove(theModel)) {
            this.dirty = true;
        }
    }

    /**
     * Replaces an old model with a new model.
     *
     * @param type   the model type
     * @param oldModel the old model
     * @param newModel the new model
     * @return {@code true} if replacement successful; {@code false}  otherwise
     */

    public boolean replaceModel(final ModelType type, final AbstractModel oldModel, final AbstractModel newModel) {

        boolean result;

        final List<AbstractModel> list = this.models.get(type.getTag());

        if (list == null) {
            result = false;
        } else {
            result = false;
            for (int i = 0; i < list.size(); ++i) {
                // Matching is by identity, and every occurrence is replaced.
                if (list.get(i) == oldModel) {
                    list.set(i, newModel);
                    result = true;
                    this.dirty = true;
                }
            }
        }

        return result;
    }

    /**
     * Gets a sorted list of the models of a specified type.
     *
     * @param type the model type
     * @return an array of the models; a 0-length array if no models of the specified type
     */

    public AbstractModel[] getModels(final ModelType type) {

        final AbstractModel[] result;
        final List<AbstractModel> list = this.models.get(type.getTag());

        if (list == null) {
            result = new AbstractModel[0];
        } else {
            result = new AbstractModel[list.size()];

            list.toArray(result);
            // Sorting uses the models' natural ordering; the stored list order is left unchanged.
            Arrays.sort(result);
        }

        return result;
    }

    /**
     * Generates the XML description of this model object.
     *
     * @return the XML string
     */

    @Override
    public String toXml() {

        final StringBuilder xml = new StringBuilder(8192);
        final List<String> keys = new ArrayList<>(10);

        openTag(xml, TOP_XML_TAG);
        closeTag(xml, false);

        keys.addAll(this.models.keySet());

        while (!keys.isEmpty()) {
            ModelType type;

            // Each pass finds the lowest priority among the remaining tags, then writes all types
            // with that priority, so lower values come first.
            int priority = Integer.MAX_VALUE;
            for (int i = keys.size() - 1; i >= 0; --i) {
                type = EMModelTypeList.getInstance().fromTag(keys.get(i));

                // Tags with no registered type are dropped and their models are never written.
                if (type == null) {
                    keys.remove(i);
                } else if (type.getPriority() < priority) {
                    priority = type.getPriority();
                }
            }

            for (int i = keys.size() - 1; i >= 0; --i) {
                type = EMModelTypeList.getInstance().fromTag(keys.get(i));

                if (type == null) {
                    keys.remove(i);
                } else if (type.getPriority() == priority) {
                    final List<AbstractModel> list = this.models.get(keys.get(i));

                    for (final AbstractModel next : list) {
                        xml.append(next.toXml());
                    }

                    keys.remove(i);
                }
            }
        }

        endTag(xml, TOP_XML_TAG);

        return xml.toString();
    }

    /**
     * Writes this model set to its file if it has changed since the last load or save.
     *
     * @return {@code true} if the model set has no unsaved changes afterwards; {@code false} if writing failed
     */

    public boolean save() {

        if (this.dirty) {
            final String xml = toXml();

            try {
                final FileWriter writer = new FileWriter(this.file);
                try {
                    writer.write(xml);
                } finally {
                    writer.close();
                }
                // The dirty flag is cleared only after the write and the close that flushes it
                // succeed, so a failed write leaves the set still unsaved.
                this.dirty = false;
            } catch (final IOException ex) {
                LOG.warning(new Object[]{"Failed to write model set file", ex});
            }
        }

        return !this.dirty;
    }
}
