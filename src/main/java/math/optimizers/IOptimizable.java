package math.optimizers;

/**
 * A function of a vector of parameters whose value an {@code Optimizer} minimises.
 */
public interface IOptimizable {

    /**
     * Gets the number of parameters.
     *
     * @return the length of the parameter vector
     */
    int dimension();

    /**
     * Evaluates the function.
     *
     * @param parameters the parameters
     * @return the value, flagged as out of range where the parameters are not allowed
     */
    OutputValue evaluate(double[] parameters);

    /**
     * Tells the function that the optimizer has moved to new best parameters.
     *
     * @param parameters the parameters
     */
    void updatedParameters(double[] parameters);
}
