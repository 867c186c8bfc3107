package modeling.em;

/**
 * An event object sent by a {@code Model} instance to indicate that a change has taken place.
 */

public class ModelEvent {

    /** Event type indicating model has been edited. */
    public static final int EDITED = 1;

    /** Event type indicating model has been calculated. */
    public static final int CALCULATED = 2;

    /** Event type indicating model will be deleted. */
    public static final int WILL_BE_DELETED = 3;

    /** Event type indicating model has been deleted. */
    public static final int DELETED = 4;

    /** Event type indicating a sub-model has been created. */
    public static final int SUB_MODEL_CREATED = 5;

    /** Event type indicating a sub-model has been deleted. */
    public static final int SUB_MODEL_DELETED = 6;

    /** Lowest valid value for the event type. */
    private static final int MIN_EVT_TYPE = 1;

    /** Highest valid value for the event type. */
    private static final int MAX_EVT_TYPE = 6;

    /** The model that sent the event. */
    private final transient AbstractModel model;

    /** The sub-model whose addition or removal triggered the event. */
    private final transient AbstractModel subModel;

    /** The type of event that occurred. */
    private final transient int eventType;

    /** True if a listening entity has vetoed this event. */
    private transient boolean vetoed;

    /**
     * Constructs a new {@code ModelEvent}.
     *
     * @param theModel    the model that sent the event
     * @param evtType      the type of event that occurred
     * @param subordinateModel the sub-model whose addition or removal triggered the event, or {@code null} if n/a
     */

    public ModelEvent(final AbstractModel theModel, final int evtType, final AbstractModel subordinateModel) {

        // Only the values 1 to 6, EDITED to SUB_MODEL_DELETED, are accepted.
        if (evtType < MIN_EVT_TYPE || evtType > MAX_EVT_TYPE) {
            throw new IllegalArgumentException("Invalid event type"); //$NON-NLS-1$
        }

        this.model = theModel;
        this.eventType = evtType;
        this.subModel = subordinateModel;
    }

    /**
     * Gets the type of event that occurred.
     *
     * @return the event type
     */

    public int getEventType() {

        return this.eventType;
    }

    /**
     * Gets the model that sent the event.
     *
     * @return the model
     */

    public AbstractModel getModel() {

        return this.model;
    }

    /**
     * Gets the sub-model whose addition or removal triggered the event.
     *
     * @return the sub-model; {@code null} if n/a
     */

    public AbstractModel getSubModel() {

        return this.subModel;
    }

    /**
     * Marks this event as vetoed. This allows a listener handling a {@code WILL_BE_DELETED} event to veto the
     * deletion.
     */

    public void veto() {

        this.vetoed = true;
    }

    /**
     * Tests whether {@code veto} has been called on this event, which for a {@code WILL_BE_DELETED} event can be used to
     * check if the deletion will proceed.
     *
     * @return {@code true} if the event was vetoed
     */

    public boolean isVetoed() {

        return this.vetoed;
    }
}
