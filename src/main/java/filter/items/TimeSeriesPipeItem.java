package filter.items;

import com.srbenoit.type.DateTime;

import filter.Pipe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A pipe item holding the time stamps of a series and its named subsequences of them, saved as
 * "&lt;key&gt;.csv" with one line per time point: its number, its time stamp and its
 * subsequence.
 */
public class TimeSeriesPipeItem extends PipeItem {

    /** The time stamps, in order. */
    private final List<DateTime> timePoints;

    /** The time stamps of each subsequence, by name. */
    private final Map<String, List<DateTime>> subsequences;

    /**
     * Constructs a new, empty {@code TimeSeriesPipeItem}.
     *
     * @param key         the key
     * @param description the description
     * @param pipe        the pipe the item is made for
     */
    public TimeSeriesPipeItem(final String key, final String description, final Pipe pipe) {

        super(key, description, pipe);

        this.timePoints = new ArrayList<DateTime>(20);
        // A linked map keeps subsequences in creation order, and write relies on that order.
        this.subsequences = new LinkedHashMap<String, List<DateTime>>(4);
    }

    /**
     * Appends a time stamp.
     *
     * @param time the time stamp
     */
    public void addTimePoint(final DateTime time) {

        this.timePoints.add(time);
    }

    /**
     * Gets the number of time stamps.
     *
     * @return the number
     */
    public int getNumTimePoints() {

        return this.timePoints.size();
    }

    /**
     * Gets a time stamp.
     *
     * @param index the index, from 0
     * @return the time stamp
     */
    public DateTime getTimePoint(final int index) {

        return this.timePoints.get(index);
    }

    /**
     * Creates an empty subsequence.
     *
     * @param name the name of the subsequence
     */
    public void createSubsequence(final String name) {

        // Creating a name again replaces its list with an empty one, which drops any time stamps
        // already in it.
        this.subsequences.put(name, new ArrayList<DateTime>(10));
    }

    /**
     * Adds a time stamp of the series to a subsequence.
     *
     * @param name the name of the subsequence
     * @param time the time stamp
     */
    public void addToSubsequence(final String name, final DateTime time) {

        // The subsequence must be created first. Otherwise get returns null and add throws
        // NullPointerException.
        this.subsequences.get(name).add(time);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void write(final File folder) throws IOException {

        final StringBuilder text = new StringBuilder(40 * (this.timePoints.size() + 1));
        text.append("time point, time, set").append(Pipe.CRLF);
        for (int i = 0; i < this.timePoints.size(); i++) {
            final DateTime time = this.timePoints.get(i);
            // A time stamp in no subsequence leaves the set column empty.
            String set = "";
            for (final Map.Entry<String, List<DateTime>> entry : this.subsequences.entrySet()) {
                // Matching uses equals. When a time stamp is in several subsequences, the one
                // created last wins, because the loop keeps overwriting set.
                if (entry.getValue().contains(time)) {
                    set = entry.getKey();
                }
            }
            // Time points are numbered from 1, so index 0 is written as "1".
            text.append(i + 1).append(", ").append(time).append(", ").append(set)
                    .append(Pipe.CRLF);
        }
        writeText(folder, getKey() + ".csv", text);
    }
}
