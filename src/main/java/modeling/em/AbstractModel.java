package modeling.em;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

/** Superclass (and interface) for all other models.
 */
public abstract class AbstractModel extends AbstractXmlObject implements
        Comparable<AbstractModel> {

    /** A string representing infinity. */
    public static final String INFINITE = "infinite";

    /** Carriage return/line feed combination, for use in line endings. */
    protected static final String CRLF = "\r\n";

    /** The name of this model. */
    private transient String name;

    /** True if this model is valid. */
    private transient boolean valid;

    /** List of registered model listeners (created when needed). */
    private transient List<ModelListener> listeners;

    /**
     * Constructs a new {@code AbstractModel}.
     *
     * @param modelName the name (may not be null)
     * @throws IllegalArgumentException if the name is null
     */
    public AbstractModel(final String modelName) throws IllegalArgumentException {

        super();

        // The name must not be null because compareTo and toString use it without a null check.
        checkNotNull(modelName, "model name");

        this.name = modelName;
        // A new model starts out invalid; subclasses call setValid once their parameters are
        // known.
        this.valid = false;
        this.listeners = null;
    }

    /**
     * Gets the model name.
     *
     * @return the name
     */
    public String getName() {

        return this.name;
    }

    /**
     * Sets the model name.
     *
     * @param newName the new name (may not be null)
     * @throws IllegalArgumentException if the name is null
     */
    public void setName(final String newName) throws IllegalArgumentException {

        checkNotNull(newName, "model name");

        this.name = newName;
    }

    /**
     * Sets whether or not the model is valid.
     *
     * @param isValid true if specified model is valid
     */
    protected void setValid(final boolean isValid) {

        this.valid = isValid;
    }

    /**
     * Queries whether or not the model is valid.
     *
     * @return true if model is valid
     */
    public boolean isValid() {

        return this.valid;
    }

    /**
     * Adds a model listener to this model.
     *
     * @param listener a model listener to add
     */
    public void addModelListener(final ModelListener listener) {

        if (listener != null) {
            synchronized (this) {
                if (this.listeners == null) {
                    // The listener list is created lazily under the model's monitor, so a model
                    // with no listeners holds no list. Adding the same listener twice registers it
                    // twice.
                    this.listeners = new LinkedList<>();
                }
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Removes a previously-registered model listener from this model.
     *
     * @param listener a model listener to remove
     */
    public void removeModelListener(final ModelListener listener) {

        if (listener != null) {
            synchronized (this) {
                if (this.listeners != null) {
                    this.listeners.remove(listener);
                }
            }
        }
    }

    /**
     * Fires a model event to all listeners.
     *
     * @param evtType the event type (one of the EVT constants in the {@code ModelEvent} class)
     * @param subModel the event subject
     * @return the {@code ModelEvent} object fired (or {@code null} if no listeners present)
     */
    public ModelEvent fireEvent(final int evtType, final AbstractModel subModel) {

        ModelEvent evt = null;

        // Listeners are called while the lock is held and on the calling thread; a listener that
        // adds or removes listeners on another thread waits, and one that does so on this thread
        // makes the iteration fail.
        synchronized (this) {
            if (this.listeners != null && !this.listeners.isEmpty()) {
                evt = new ModelEvent(this, evtType, subModel);
                for (final ModelListener listener : this.listeners) {
                    listener.modelAction(evt);
                }
            }
        }

        return evt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final AbstractModel obj) {

        // Ties on the name are broken by hash code, so distinct models with equal names still sort
        // apart in sorted sets. Equal hash codes still compare as 0.
        int result = this.name.compareTo(obj.getName());

        if (result == 0) {
            final int thisHash = hashCode();
            final int objHash = obj.hashCode();

            if (thisHash < objHash) {
                result = -1;
            } else if (thisHash > objHash) {
                result = 1;
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        return this.name;
    }

    /**
     * Gets a panel used to display this model.
     *
     * @param theModels the set of models
     * @param listener the action listener for the panel
     * @param editable true to use an editable panel; false to use a view-only panel
     * @return an {@code AbstractModelPanel}
     */
    public abstract AbstractModelPanel getModelPanel(final ModelSet theModels,
            final ActionListener listener, final boolean editable);

    /**
     * Validates that a specified value is not null.
     *
     * @param obj the object
     * @param valueName the value name (to use in the exception message)
     * @throws IllegalArgumentException if the argument is null
     */
    protected static final void checkNotNull(final Object obj, final String valueName) {

        if (obj == null) {
            throw new IllegalArgumentException(valueName + " may not be null");
        }
    }

    /**
     * Validates that a specified value is not NaN.
     *
     * @param value the value to check
     * @param valueName the value name (to use in the exception message)
     * @throws IllegalArgumentException if the value is NaN
     */
    protected static final void checkNotNaN(final double value, final String valueName) {

        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("invalid " + valueName + " (NaN)");
        }
    }

    /**
     * Validates that a specified value is in range.
     *
     * @param value the value to check
     * @param valueName the value name (to use in the exception message)
     * @param min the minimum acceptable value
     * @param max the maximum acceptable value
     * @throws IllegalArgumentException if the value is NaN or out of range
     */
    protected static final void checkInRange(final double value, final String valueName,
            final double min, final double max) {

        // NaN fails every comparison, so it is rejected explicitly; the bounds are inclusive.
        if (Double.isNaN(value) || value < min || value > max) {
            throw new IllegalArgumentException("invalid " + valueName + " (" + value + ")");
        }
    }
}
