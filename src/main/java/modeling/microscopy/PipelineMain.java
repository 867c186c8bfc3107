package modeling.microscopy;

import com.srbenoit.log.LoggedObject;

import filter.AbstractFilter;
import filter.FilterTreeExecutor;
import filter.Pipe;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs the microscopy pipeline on a folder holding a MetaMorph series ("&lt;name&gt;.nd" and
 * "&lt;name&gt;_t1.tif", "_t2.tif", ...), printing progress and status; the filters save their
 * outputs into the folder.
 */
public final class PipelineMain extends LoggedObject {

    /**
     * Private constructor to prevent instantiation.
     */
    private PipelineMain() {

        super();
    }

    /**
     * Binds a filter's inputs, in order, to the keys of upstream outputs.
     *
     * @param filter the filter
     * @param keys   the key for each input
     * @return the filter
     */
    static AbstractFilter bind(final AbstractFilter filter, final String... keys) {

        // Each key needs an input at that index; an extra key makes get throw.
        for (int i = 0; i < keys.length; i++) {
            filter.getInputs().get(i).setKey(keys[i]);
        }

        return filter;
    }

    /**
     * Runs the pipeline; the exit status is 0 when every filter ran.
     *
     * @param args the folder holding the series
     * @throws InterruptedException if interrupted while waiting for the run
     */
    public static void main(final String... args) throws InterruptedException {

        if (args.length != 1) {
            System.err.println("Usage: PipelineMain <folder holding a MetaMorph series>");
            // Status 2 marks bad usage, apart from 1 for a failed run.
            System.exit(2);
        }

        // Each key must name an output of an earlier filter in this list. TrajectoryFilter writes
        // "trajectories" for the diffusion analysis.
        final FilterTreeExecutor executor = new FilterTreeExecutor(new Pipe(new File(args[0])),
                new MetaMorphReaderFilter(),
                bind(new MotionCompensationFilter(), "raw_images"),
                bind(new MaximaFinderFilter(), "stabilized_images"),
                bind(new MaximaEditorFilter(), "stabilized_images", "maxima"),
                bind(new TrajectoryFilter(), "edited_maxima"),
                bind(new DiffusionAnalysisFilter(), "stabilized_images", "trajectories",
                        "time_series"));
        // Property changes reach the listener later, on the event thread, and "state" DONE comes
        // after every status line, so the end line waits for it.
        final CountDownLatch ended = new CountDownLatch(1);
        executor.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                System.out.println("  " + evt.getNewValue() + "%");
            } else if ("status".equals(evt.getPropertyName())) {
                System.out.println(evt.getNewValue());
            } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                ended.countDown();
            }
        });
        executor.execute();
        // Waiting on DONE rather than on get keeps the end line after every progress and status
        // line.
        ended.await();

        // Stays 1 when the run returns false, is cancelled or fails.
        int status = 1;
        try {
            // Does not block, since the worker is already done.
            if (executor.get().booleanValue()) {
                status = 0;
            }
        } catch (final CancellationException ex) {
            System.out.println("Cancelled.");
        } catch (final ExecutionException ex) {
            LOG.severe("Pipeline failed", ex.getCause());
        }
        System.out.println(status == 0 ? "Done." : "Stopped.");
        System.exit(status);
    }
}
