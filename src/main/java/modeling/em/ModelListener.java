package modeling.em;

/**
 * An entity that registers with a {@code Model} instance to receive notification of changes to the model.
 */

public interface ModelListener {

    /**
     * Invoked upon committing an action that modifies the model in some way.
     *
     * @param evt the event
     */

    void modelAction(ModelEvent evt);
}
