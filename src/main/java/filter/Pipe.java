package filter;

import filter.items.PipeItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one run of a pipeline, by key, bound to the folder the run reads from and saves
 * into.
 */
public class Pipe {

    /** The line end of the text files written. */
    public static final String CRLF = "\r\n";

    /** The folder. */
    private final File dir;

    /** The items, by key. */
    private final Map<String, PipeItem> items;

    /** The items already saved. */
    private final List<PipeItem> saved;

    /**
     * Constructs a new, empty {@code Pipe}.
     *
     * @param theDir the folder the run reads from and saves into
     */
    public Pipe(final File theDir) {

        this.dir = theDir;
        // Keeps insertion order, so save writes items in the order their keys were first added.
        this.items = new LinkedHashMap<String, PipeItem>(10);
        this.saved = new ArrayList<PipeItem>(10);
    }

    /**
     * Gets the folder the run reads from and saves into.
     *
     * @return the folder
     */
    public File getDir() {

        return this.dir;
    }

    /**
     * Gets an item.
     *
     * @param key the item's key
     * @return the item, or null if there is none under the key
     */
    public PipeItem get(final String key) {

        return this.items.get(key);
    }

    /**
     * Adds an item under its key.
     *
     * @param item the item
     */
    public void add(final PipeItem item) {

        // An item under an existing key replaces the earlier one but keeps its place in the order.
        this.items.put(item.getKey(), item);
    }

    /**
     * Saves the items not yet saved, each into a subfolder named by its key, so that no file the
     * MetaMorph reader would take for input is made. Nothing is saved once the run is cancelled.
     *
     * @param executor the executor of the run
     * @throws FilterException if an item cannot be written
     */
    public void save(final FilterTreeExecutor executor) throws FilterException {

        if (!executor.isCancelled()) {
            for (final PipeItem item : this.items.values()) {
                // contains compares with equals, so an item that replaced one under the same key
                // is saved again unless the two are equal.
                if (!this.saved.contains(item)) {
                    try {
                        // Each item gets a subfolder of the folder, named by its key.
                        item.save(new File(this.dir, item.getKey()));
                    } catch (final IOException ex) {
                        throw new FilterException("Cannot save " + item.getKey(), ex);
                    }
                    // Marked only after a successful write. A failed item is tried again by the
                    // next save, and the items written before it stay marked.
                    this.saved.add(item);
                }
            }
        }
    }
}
