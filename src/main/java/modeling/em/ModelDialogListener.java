package modeling.em;

/**
 * An object which can receive notification when a model is created or edited in a {@code ModelDialog}.
 */

public interface ModelDialogListener {

    /**
     * Invoked when the user completes the dialog to create a new model.
     *
     * @param model the new model
     */

    void modelCreated(AbstractModel model);

    /**
     * Invoked when the user completes the dialog to edit a model.
     *
     * @param oldModel the original model instance
     * @param newModel the new model instance, which must replace all references to the old instance
     */

    void modelEdited(AbstractModel oldModel, AbstractModel newModel);
}
