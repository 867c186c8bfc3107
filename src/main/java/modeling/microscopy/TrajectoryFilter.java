package modeling.microscopy;

import static filter.items.ImagePoint.UNMATCHED;

import filter.AbstractFilter;
import filter.FilterException;
import filter.FilterInput;
import filter.FilterOutput;
import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImagePoint;
import filter.items.PointSetArrayPipeItem;
import filter.items.Trajectory;
import filter.items.TrajectoryListPipeItem;

import java.util.HashSet;
import java.util.Set;

/**
 * Assembles the trajectories of the points of plane 0, the plane the diffusion analysis draws
 * on: each point with a velocity is linked to the point its velocity leads to in the next frame.
 * A track starts at a point with a velocity that no earlier point leads to; where the velocity
 * leads to no point of the next frame (the finder removes the points that have no velocity), a
 * point made there, without a velocity, ends the track.
 */
public class TrajectoryFilter extends AbstractFilter {

    /**
     * Constructs a new {@code TrajectoryFilter}.
     */
    public TrajectoryFilter() {

        super("Trajectory Builder", TrajectoryFilter.class.getName());

        this.inputs.add(new FilterInput(PointSetArrayPipeItem.class, "Points with their motion"));
        this.outputs.add(new FilterOutput(TrajectoryListPipeItem.class,
                "Trajectories of the points", "trajectories"));
        this.makeRenderer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFilter duplicate() {

        return new TrajectoryFilter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filter(final FilterTreeExecutor executor, final Pipe pipe) throws FilterException {

        this.validateInputs(pipe);
        // Progress goes from 1, through 91 over the frames, to 100 after saving.
        executor.indicateProgress(1);
        final PointSetArrayPipeItem points = (PointSetArrayPipeItem) pipe.get(this.inputs.get(0)
                .getKey());
        final TrajectoryListPipeItem trajectories = new TrajectoryListPipeItem(this.outputs.get(0)
                .getKey(), "Trajectories", pipe);
        pipe.add(trajectories);

        // Points reached from an earlier point; such a point never starts a track of its own.
        final Set<ImagePoint> linked = new HashSet<ImagePoint>(100);
        for (int t = 0; t < points.getXSize(); t++) {
            for (int i = 0; i < points.getNumPoints(t, 0); i++) {
                final ImagePoint start = points.getPoint(t, 0, i);
                // Only a point with a velocity that nothing earlier leads to starts a track, so a
                // point without one never does.
                if (start.getXVel() != UNMATCHED && !linked.contains(start)) {
                    trajectories.addTrajectory(follow(points, t, start, linked));
                }
            }
            // With 10 frames, progress after t = 4 is 1 + 90 * 5 / 10 = 46.
            executor.indicateProgress(1 + 90 * (t + 1) / points.getXSize());
        }
        LOG.fine("Trajectories: ", Integer.valueOf(trajectories.getNumTrajectories()));

        pipe.save(executor);
        executor.indicateProgress(100);
    }

    /**
     * Follows the velocities from a point to the end of its track.
     *
     * @param points the points
     * @param time   the frame of the first point
     * @param start  the first point
     * @param linked the points reached from an earlier point, to which this adds the track's
     * @return the track
     */
    private static Trajectory follow(final PointSetArrayPipeItem points, final int time,
                                     final ImagePoint start, final Set<ImagePoint> linked) {

        final Trajectory trajectory = new Trajectory();
        trajectory.addPoint(time, start);

        ImagePoint point = start;
        // Stops at the last frame, or after a point without a velocity.
        for (int t = time + 1; t < points.getXSize() && point.getXVel() != UNMATCHED; t++) {
            final int x = point.getXPos() + point.getXVel();
            final int y = point.getYPos() + point.getYVel();
            // If no point of frame t sits at (x, y), this point without a velocity ends the track.
            point = new ImagePoint(x, y, UNMATCHED, UNMATCHED);
            for (int i = 0; i < points.getNumPoints(t, 0); i++) {
                final ImagePoint next = points.getPoint(t, 0, i);
                // Positions must match exactly; if several points match, the last one wins.
                if (next.getXPos() == x && next.getYPos() == y) {
                    point = next;
                }
            }
            // Marked so the outer loop never starts a second track from this point.
            linked.add(point);
            trajectory.addPoint(t, point);
        }

        return trajectory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedPropertyKeys() {

        return new String[0];
    }
}
