package filter.items;

import filter.Pipe;

import java.io.File;
import java.io.IOException;

/**
 * A pipe item holding a string, saved as "&lt;key&gt;.txt".
 */
public class StringPipeItem extends PipeItem {

    /** The string. */
    private String data;

    /**
     * Constructs a new {@code StringPipeItem} holding no string.
     *
     * @param key         the key
     * @param description the description
     * @param pipe        the pipe the item is made for
     */
    public StringPipeItem(final String key, final String description, final Pipe pipe) {

        // No string is held until setData is called.
        super(key, description, pipe);
    }

    /**
     * Sets the string.
     *
     * @param theData the string
     */
    public void setData(final String theData) {

        this.data = theData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void write(final File folder) throws IOException {

        // The file ends with a CRLF line end.
        writeText(folder, getKey() + ".txt", this.data + Pipe.CRLF);
    }
}
