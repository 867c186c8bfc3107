package filter;

import filter.items.PipeItem;

/**
 * An input of a filter: the type of item it takes and the key of the upstream output it is bound
 * to.
 */
public class FilterInput {

    /** The type of item the input takes. */
    private final Class<? extends PipeItem> type;

    /** The description of the input. */
    private final String description;

    /** The key of the upstream output the input is bound to; null until bound. */
    private String key;

    /**
     * Constructs a new, unbound {@code FilterInput}.
     *
     * @param theType        the type of item the input takes
     * @param theDescription the description of the input
     */
    public FilterInput(final Class<? extends PipeItem> theType, final String theDescription) {

        this.type = theType;
        // The key stays null until setKey is called. validateInputs fails an unbound input.
        this.description = theDescription;
    }

    /**
     * Gets the type of item the input takes.
     *
     * @return the type
     */
    public Class<? extends PipeItem> getType() {

        // Checked with isInstance, so an item whose class is a subclass of this type is accepted
        // too.
        return this.type;
    }

    /**
     * Gets the description of the input.
     *
     * @return the description
     */
    public String getDescription() {

        return this.description;
    }

    /**
     * Gets the key of the upstream output the input is bound to.
     *
     * @return the key, or null if unbound
     */
    public String getKey() {

        return this.key;
    }

    /**
     * Binds the input to the key of an upstream output.
     *
     * @param theKey the key
     */
    public void setKey(final String theKey) {

        // May be called again to rebind. The next validateInputs checks the new key.
        this.key = theKey;
    }
}
