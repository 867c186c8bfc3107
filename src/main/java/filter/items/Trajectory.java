package filter.items;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * The track of one spot: its points, in time order, each with the index of its frame.
 */
public class Trajectory {

    /** The frame index of each point, from 0. */
    private final List<Integer> timePoints;

    /** The points. */
    private final List<ImagePoint> points;

    /**
     * Constructs a new, empty {@code Trajectory}.
     */
    public Trajectory() {

        // These two lists run in parallel: entry i of each belongs to the same point, and addPoint
        // keeps them in step.
        this.timePoints = new ArrayList<Integer>(20);
        this.points = new ArrayList<ImagePoint>(20);
    }

    /**
     * Appends a point; points are added in time order.
     *
     * @param timePoint the frame index of the point, from 0
     * @param point     the point, in pixels
     */
    public void addPoint(final int timePoint, final ImagePoint point) {

        this.timePoints.add(Integer.valueOf(timePoint));
        this.points.add(point);
    }

    /**
     * Gets the number of points.
     *
     * @return the number
     */
    public int numPoints() {

        return this.points.size();
    }

    /**
     * Gets the frame index of a point.
     *
     * @param index the index of the point
     * @return the frame index, from 0
     */
    public int getTimePoint(final int index) {

        return this.timePoints.get(index).intValue();
    }

    /**
     * Gets a point.
     *
     * @param index the index of the point
     * @return the point
     */
    public ImagePoint getPoint(final int index) {

        return this.points.get(index);
    }

    /**
     * Gets the displacement of a point from the first point.
     *
     * @param index the index of the point
     * @return the displacement in pixels
     */
    public Object getRelative(final int index) {

        // The displacement is measured from point 0, so an empty trajectory throws
        // IndexOutOfBoundsException. For example, a first point (10, 20) and a point (13, 18) give
        // (3, -2).
        return new Point(this.points.get(index).getXPos() - this.points.get(0).getXPos(),
                this.points.get(index).getYPos() - this.points.get(0).getYPos());
    }
}
