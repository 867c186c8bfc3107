package modeling.em;

import java.util.HashMap;
import java.util.Map;

/**
 * A list of model types.
 */

public class ModelTypeList {

    /** The map from model type tags to model types. */
    private final transient Map<String, ModelType> types;

    /**
     * Constructs a new {@code ModelTypeList}.
     */

    public ModelTypeList() {

        this.types = new HashMap<>(20);
    }

    /**
     * Adds a model type to this list.
     *
     * @param theType the model type to add
     */

    public void addType(final ModelType theType) {

        // Types are keyed by tag, so adding a type with an existing tag replaces the previous one.
        this.types.put(theType.getTag(), theType);
    }

    /**
     * Removes a model type from this list.
     *
     * @param theType the model type to remove
     */

    public void removeType(final ModelType theType) {

        this.types.remove(theType.getTag());
    }

    /**
     * Gets the list of all model types contained in this list.
     *
     * @return the array of model types
     */

    public ModelType[] getTypes() {

        // The order of the returned array follows the HashMap and is not defined.
        final ModelType[] list = new ModelType[this.types.size()];

        this.types.values().toArray(list);

        return list;
    }

    /**
     * Gets the model type with a given tag.
     *
     * @param tag the tag
     * @return the model type
     */

    public ModelType fromTag(final String tag) {

        return this.types.get(tag);
    }

    /**
     * Gets the model type whose model class matches the class of a given model.
     *
     * @param model the model whose class to match
     * @return the matching model type, {@code null} if no match
     */

    public ModelType typeOf(final AbstractModel model) {

        ModelType result = null;

        if (model != null) {
            for (final ModelType type : this.types.values()) {
                // Only an exact class match counts; subclasses of a type's model class do not
                // match.
                if (model.getClass().equals(type.getModelClass())) {
                    result = type;
                    break;
                }
            }
        }

        return result;
    }
}
