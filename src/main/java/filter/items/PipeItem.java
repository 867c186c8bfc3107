package filter.items;

import com.srbenoit.log.LoggedObject;

import filter.Pipe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An item a filter adds to a pipe under a key, for later filters to read and for the pipe to
 * save.
 */
public abstract class PipeItem extends LoggedObject {

    /** The key. */
    private final String key;

    /** The description. */
    private final String description;

    /**
     * Constructs a new {@code PipeItem}.
     *
     * @param theKey         the key
     * @param theDescription the description
     * @param pipe           the pipe the item is made for
     */
    protected PipeItem(final String theKey, final String theDescription, final Pipe pipe) {

        super();

        this.key = theKey;
        this.description = theDescription;
    }

    /**
     * Gets the key.
     *
     * @return the key
     */
    public String getKey() {

        return this.key;
    }

    /**
     * Writes the item into a folder, which is made if missing.
     *
     * @param folder the folder
     * @throws IOException if the item cannot be written
     */
    public final void save(final File folder) throws IOException {

        // The directory test comes first because mkdirs returns false for a folder that already
        // exists, which would be taken as a failure. A plain file at this path makes mkdirs fail,
        // which throws.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        // The folder exists from here on, so write implementations may assume it does.
        write(folder);
        LOG.fine("Saved ", this.description, " in ", folder);
    }

    /**
     * Writes the item's files into a folder.
     *
     * @param folder the folder, which exists
     * @throws IOException if the item cannot be written
     */
    protected abstract void write(File folder) throws IOException;

    /**
     * Writes a text file in UTF-8 into a folder.
     *
     * @param folder the folder
     * @param name   the name of the file
     * @param text   the text
     * @throws IOException if the file cannot be written
     */
    protected static void writeText(final File folder, final String name, final CharSequence text)
            throws IOException {

        // Files.writeString creates the file, or truncates and replaces it if it already exists.
        Files.writeString(new File(folder, name).toPath(), text, StandardCharsets.UTF_8);
    }
}
