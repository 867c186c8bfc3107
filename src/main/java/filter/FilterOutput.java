package filter;

import filter.items.PipeItem;

/**
 * An output of a filter: the key under which the filter adds its item to the pipe.
 */
public class FilterOutput {

    /** The key of the output's item. */
    private final String key;

    /**
     * Constructs a new {@code FilterOutput}. The type and description describe the output to a
     * reader of the filter's code; nothing here reads them, so only the key is kept.
     *
     * @param type        the type of the output's item
     * @param description the description of the output
     * @param theKey      the key of the output's item
     */
    public FilterOutput(final Class<? extends PipeItem> type, final String description,
                        final String theKey) {

        // A downstream input reads this item once it is bound to this key with FilterInput.setKey.
        this.key = theKey;
    }

    /**
     * Gets the key of the output's item.
     *
     * @return the key
     */
    public String getKey() {

        return this.key;
    }
}
