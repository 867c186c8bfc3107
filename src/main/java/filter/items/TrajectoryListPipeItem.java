package filter.items;

import filter.Pipe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A pipe item holding a list of trajectories, saved as "&lt;key&gt;.csv" with one line per
 * point: the trajectory and the time (both from 1) and the position.
 */
public class TrajectoryListPipeItem extends PipeItem {

    /** The trajectories. */
    private final List<Trajectory> trajectories;

    /**
     * Constructs a new, empty {@code TrajectoryListPipeItem}.
     *
     * @param key         the key
     * @param description the description
     * @param pipe        the pipe the item is made for
     */
    public TrajectoryListPipeItem(final String key, final String description, final Pipe pipe) {

        super(key, description, pipe);

        // Trajectories keep their insertion order, which sets their numbering in the saved file.
        this.trajectories = new ArrayList<Trajectory>(20);
    }

    /**
     * Appends a trajectory.
     *
     * @param trajectory the trajectory
     */
    public void addTrajectory(final Trajectory trajectory) {

        this.trajectories.add(trajectory);
    }

    /**
     * Gets the number of trajectories.
     *
     * @return the number
     */
    public int getNumTrajectories() {

        return this.trajectories.size();
    }

    /**
     * Gets a trajectory.
     *
     * @param index the index
     * @return the trajectory
     */
    public Trajectory getTrajectory(final int index) {

        return this.trajectories.get(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void write(final File folder) throws IOException {

        final StringBuilder text = new StringBuilder(1000);
        text.append("trajectory, time, x, y").append(Pipe.CRLF);
        // Only positions are written; velocities are left out. For example, trajectory 0 with a
        // point at frame 4 and position (7, 9) gives "1, 5, 7, 9".
        for (int i = 0; i < this.trajectories.size(); i++) {
            final Trajectory trajectory = this.trajectories.get(i);
            for (int j = 0; j < trajectory.numPoints(); j++) {
                text.append(i + 1).append(", ").append(trajectory.getTimePoint(j) + 1)
                        .append(", ").append(trajectory.getPoint(j).getXPos()).append(", ")
                        .append(trajectory.getPoint(j).getYPos()).append(Pipe.CRLF);
            }
        }
        writeText(folder, getKey() + ".csv", text);
    }
}
