package modeling.em;

/**
 * An holder of model type information, including the name and the factory used to construct and parse models of each
 * type.
 */

public class ModelType {

    /** The name of all models of this type (plural). */
    private final transient String plural;

    /** The name of an model of this type (singular). */
    private final transient String singular;

    /** The XML tag for this model type (singular). */
    private final transient String tag;

    /** The factory for models of this type. */
    private final transient AbstractModelFactory factory;

    /** The class to represent the model. */
    private final transient Class<? extends AbstractModel> modelClass;

    /** The priority used to sort models in files. */
    private final transient int priority;

    /**
     * Constructs a new {@code ModelType}.
     * <p>
     * XML tags should follow the rules of the XML specification.
     *
     * @param thePlural         the name of models of this type (plural)
     * @param theSingular       the name of models of this type (singular)
     * @param theTag            the XML tag for this model type (singular)
     * @param theFactory        the factory for models of this type
     * @param theClass          the class to represent the model
     * @param thePriority       the priority used to sort models in files
     */

    public ModelType(final String thePlural, final String theSingular, final String theTag,
                     final AbstractModelFactory theFactory, final Class<? extends AbstractModel> theClass, final int thePriority) {

        this.plural = thePlural;
        this.singular = theSingular;
        this.tag = theTag;
        this.factory = theFactory;
        this.modelClass = theClass;
        // Lower priority values are written to model set files first.
        this.priority = thePriority;
    }

    /**
     * Returns the name of the model type, which is the same as the plural form.
     *
     * @return the model type name
     */

    @Override
    public String toString() {

        return this.plural;
    }

    /**
     * Gets the plural form of the model type name.
     *
     * @return the model name (plural)
     */

    public String getPlural() {

        return this.plural;
    }

    /**
     * Gets the singular form of the model name.
     *
     * @return the model name (singular)
     */

    public String getSingular() {

        return this.singular;
    }

    /**
     * Gets the XML tag for this model type
     *
     * @return the XML tag for this model type
     */

    public String getTag() {

        return this.tag;
    }

    /**
     * Gets the class used to represent a model of this type.
     *
     * @return ModelClass the model class
     */

    public Class<? extends AbstractModel> getModelClass() {

        return this.modelClass;
    }

    /**
     * Gets the factory which constructs models of this type.
     *
     * @return the factory
     */

    public AbstractModelFactory getFactory() {

        return this.factory;
    }

    /**
     * Gets the priority of this model type; model types with lower priority values are written to files first.
     *
     * @return the priority of this model type
     */

    public int getPriority() {

        return this.priority;
    }
}
