package filter;

import javax.swing.SwingWorker;

/**
 * Runs filters in order on one pipe, in the background. Listeners get the "progress" (0 to 100
 * for the current filter) and "status" property changes. The run stops at a filter's
 * {@code FilterException}, which it reports as a status, and before the next filter once
 * cancelled. The result is true when every filter ran.
 */
public class FilterTreeExecutor extends SwingWorker<Boolean, Void> {

    /** The pipe the filters run on. */
    private final Pipe pipe;

    /** The filters, in the order they run. */
    private final AbstractFilter[] filters;

    /**
     * Constructs a new {@code FilterTreeExecutor}.
     *
     * @param thePipe    the pipe the filters run on
     * @param theFilters the filters, in the order they run; each reads its parents' outputs
     */
    public FilterTreeExecutor(final Pipe thePipe, final AbstractFilter... theFilters) {

        super();

        this.pipe = thePipe;
        // Shallow copy: the caller can reorder or change its own array later without changing this
        // run.
        this.filters = theFilters.clone();
    }

    /**
     * Runs the filters.
     *
     * @return true if every filter ran; false if one failed
     */
    @Override
    protected Boolean doInBackground() {

        for (final AbstractFilter filter : this.filters) {
            // Cancellation is seen only between filters. A filter that is running goes on until it
            // returns.
            if (isCancelled()) {
                break;
            }
            // Reset for each filter, because progress measures the current filter, not the whole
            // run.
            indicateProgress(0);
            publishStatus(filter, "started");
            try {
                filter.filter(this, this.pipe);
            } catch (final FilterException ex) {
                publishStatus(filter, "failed: " + ex.getMessage());
                // Later filters are skipped, since each reads its parents' outputs.
                return Boolean.FALSE;
            }
            publishStatus(filter, "finished");
        }

        return Boolean.TRUE;
    }

    /**
     * Reports the progress of the current filter.
     *
     * @param percent the percentage done, 0 to 100
     */
    public void indicateProgress(final int percent) {

        // SwingWorker.setProgress throws IllegalArgumentException outside 0 to 100.
        setProgress(percent);
    }

    /**
     * Reports a status line, as a "status" property change.
     *
     * @param source the filter reporting
     * @param text   the status
     */
    public void publishStatus(final AbstractFilter source, final String text) {

        // With a null old value the change always fires, so a repeated identical status is still
        // delivered.
        firePropertyChange("status", null, source.getName() + ": " + text);
    }
}
