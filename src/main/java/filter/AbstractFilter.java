package filter;

import com.srbenoit.log.LoggedObject;

import filter.items.PipeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * A step of a pipeline: it takes items from a {@code Pipe} by the keys its inputs are bound to,
 * and adds its outputs to the pipe.
 */
public abstract class AbstractFilter extends LoggedObject {

    /** The inputs, each bound to the key of an upstream output. */
    protected final List<FilterInput> inputs;

    /** The outputs. */
    protected final List<FilterOutput> outputs;

    /** The display name. */
    private final String name;

    /** The name of the filter's class, which names the node its properties are kept under. */
    private final String className;

    /**
     * Constructs a new {@code AbstractFilter} with no inputs or outputs.
     *
     * @param theName      the display name
     * @param theClassName the name of the filter's class
     */
    protected AbstractFilter(final String theName, final String theClassName) {

        super();

        this.name = theName;
        this.className = theClassName;
        // Subclasses fill these. getInputs hands out this list itself, so callers bind keys on the
        // filter's own inputs.
        this.inputs = new ArrayList<FilterInput>(3);
        this.outputs = new ArrayList<FilterOutput>(3);
    }

    /**
     * Builds the filter's display for a filter-tree view. This program has no such view, so
     * there is nothing to build.
     */
    protected void makeRenderer() {

        // No filter-tree view reads a display component.
    }

    /**
     * Checks that every input is bound to a key under which the pipe holds an item of the
     * input's type.
     *
     * @param pipe the pipe
     * @throws FilterException if an input is unbound or its item is missing or of another type
     */
    protected void validateInputs(final Pipe pipe) throws FilterException {

        for (final FilterInput input : this.inputs) {
            final String key = input.getKey();
            // An unbound input gives a null item, and isInstance(null) is false, so it fails like
            // a missing item.
            final PipeItem item = key == null ? null : pipe.get(key);

            // isInstance also accepts an item of a subclass of the input's type.
            if (!input.getType().isInstance(item)) {
                throw new FilterException("Input '" + input.getDescription()
                        + "' finds no " + input.getType().getSimpleName() + " under key " + key);
            }
        }
    }

    /**
     * Gets the display name.
     *
     * @return the name
     */
    public String getName() {

        return this.name;
    }

    /**
     * Gets the inputs, to bind them to the keys of upstream outputs.
     *
     * @return the inputs
     */
    public List<FilterInput> getInputs() {

        return this.inputs;
    }

    /**
     * Gets a property stored by an earlier run.
     *
     * @param key the property key
     * @return the value, or null if none is stored
     */
    protected String getProperty(final String key) {

        // Every filter of the same class shares these values, because the node depends only on the
        // class name.
        return properties().get(key, null);
    }

    /**
     * Stores a property for later runs.
     *
     * @param key   the property key
     * @param value the value
     */
    protected void setProperty(final String key, final String value) {

        // Preferences.put throws on a null key or value and on keys or values over its length
        // limits. The write may reach the backing store later, not at once.
        properties().put(key, value);
    }

    /**
     * Gets the user preferences node that holds this filter class's properties.
     *
     * @return the node
     */
    private Preferences properties() {

        // Example: class name "a.b.C" becomes the relative path "a/b/C" under the user root. The
        // node is created if it is missing.
        return Preferences.userRoot().node(this.className.replace('.', '/'));
    }

    /**
     * Makes a new filter of the same kind and settings.
     *
     * @return the duplicate
     */
    public abstract AbstractFilter duplicate();

    /**
     * Runs the filter: reads its inputs from the pipe and adds its outputs to it.
     *
     * @param executor the executor running the filter, to report progress to
     * @param pipe     the pipe
     * @throws FilterException if the filter fails
     */
    public abstract void filter(FilterTreeExecutor executor, Pipe pipe) throws FilterException;

    /**
     * Gets the keys of the properties the filter supports.
     *
     * @return the keys
     */
    public abstract String[] getSupportedPropertyKeys();
}
