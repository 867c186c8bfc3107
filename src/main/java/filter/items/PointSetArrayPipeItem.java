package filter.items;

import filter.Pipe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A pipe item holding a grid of ordered point lists, x being the time and y the Z plane, saved as
 * "&lt;key&gt;.csv" with one line per point: time, plane (both from 1), position and velocity.
 */
public class PointSetArrayPipeItem extends PipeItem {

    /** The point lists, by x and y. */
    private final List<List<List<ImagePoint>>> points;

    /**
     * Constructs a new {@code PointSetArrayPipeItem} with empty point lists.
     *
     * @param key         the key
     * @param description the description
     * @param pipe        the pipe the item is made for
     * @param xSize       the number of time points
     * @param ySize       the number of Z planes
     */
    public PointSetArrayPipeItem(final String key, final String description, final Pipe pipe,
                                 final int xSize, final int ySize) {

        super(key, description, pipe);

        // Every time point gets ySize lists, so the grid is rectangular and getYSize can read the
        // first column.
        this.points = new ArrayList<List<List<ImagePoint>>>(xSize);
        for (int x = 0; x < xSize; x++) {
            final List<List<ImagePoint>> column = new ArrayList<List<ImagePoint>>(ySize);
            for (int y = 0; y < ySize; y++) {
                column.add(new ArrayList<ImagePoint>(20));
            }
            this.points.add(column);
        }
    }

    /**
     * Gets the number of time points.
     *
     * @return the number
     */
    public int getXSize() {

        return this.points.size();
    }

    /**
     * Gets the number of Z planes.
     *
     * @return the number
     */
    public int getYSize() {

        // With xSize 0 there is no first column to read, so 0 is returned.
        return this.points.isEmpty() ? 0 : this.points.get(0).size();
    }

    /**
     * Appends a point to a list.
     *
     * @param x     the time point
     * @param y     the Z plane
     * @param point the point
     */
    public void addPoint(final int x, final int y, final ImagePoint point) {

        // An x or y outside the grid throws IndexOutOfBoundsException, and so do the other
        // accessors.
        this.points.get(x).get(y).add(point);
    }

    /**
     * Gets the number of points in a list.
     *
     * @param x the time point
     * @param y the Z plane
     * @return the number
     */
    public int getNumPoints(final int x, final int y) {

        return this.points.get(x).get(y).size();
    }

    /**
     * Gets a point.
     *
     * @param x     the time point
     * @param y     the Z plane
     * @param index the index in the list
     * @return the point
     */
    public ImagePoint getPoint(final int x, final int y, final int index) {

        return this.points.get(x).get(y).get(index);
    }

    /**
     * Removes a point; the later points of the list move down by one.
     *
     * @param x     the time point
     * @param y     the Z plane
     * @param index the index in the list
     */
    public void removePoint(final int x, final int y, final int index) {

        // Later indices shift down by one, so removing while looping forward skips the point that
        // follows. Loop from the end instead.
        this.points.get(x).get(y).remove(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void write(final File folder) throws IOException {

        final StringBuilder text = new StringBuilder(1000);
        text.append("time, plane, x, y, move x, move y").append(Pipe.CRLF);
        // Rows come out by time, then by plane, then in list order. For example, x 0, y 1 and an
        // unmatched point at (12, 34) give "1, 2, 12, 34, -99999, -99999".
        for (int x = 0; x < this.points.size(); x++) {
            for (int y = 0; y < this.points.get(x).size(); y++) {
                for (final ImagePoint point : this.points.get(x).get(y)) {
                    text.append(x + 1).append(", ").append(y + 1).append(", ")
                            .append(point.getXPos()).append(", ").append(point.getYPos())
                            .append(", ").append(point.getXVel()).append(", ")
                            .append(point.getYVel()).append(Pipe.CRLF);
                }
            }
        }
        writeText(folder, getKey() + ".csv", text);
    }
}
