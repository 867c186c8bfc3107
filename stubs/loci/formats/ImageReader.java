/*
 * Stand-in for Bio-Formats' loci.formats.ImageReader, which no package registry reachable here
 * serves. Only what the project uses is here.
 */
package loci.formats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reader that hands each file to the first of its format readers that takes it.
 */
public class ImageReader implements IFormatReader {

    /** The format readers. */
    private final List<IFormatReader> readers;

    /** The format reader of the current file; null before {@code setId}. */
    private IFormatReader current;

    /**
     * Constructs a new {@code ImageReader} with one format reader of each class.
     *
     * @param classes the classes of the format readers, each with a public no-argument
     *                constructor
     */
    public ImageReader(final ClassList<IFormatReader> classes) {

        this.readers = new ArrayList<IFormatReader>(4);
        for (final Class<? extends IFormatReader> c : classes.getClasses()) {
            try {
                this.readers.add(c.getDeclaredConstructor().newInstance());
            } catch (final ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot make a " + c.getName(), ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThisType(final String name) {

        boolean taken = false;
        for (final IFormatReader reader : this.readers) {
            taken = taken || reader.isThisType(name);
        }

        return taken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(final String id) throws IOException {

        this.current = null;
        for (final IFormatReader reader : this.readers) {
            if (this.current == null && reader.isThisType(id)) {
                reader.setId(id);
                this.current = reader;
            }
        }
        // In this stub a file that no reader takes gives an IOException. Bio-Formats throws its
        // UnknownFormatException, a FormatException.
        if (this.current == null) {
            throw new IOException("No reader takes " + id);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSizeX() {

        return this.current.getSizeX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSizeY() {

        return this.current.getSizeY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBitsPerPixel() {

        return this.current.getBitsPerPixel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getGlobalMetadata() {

        return this.current.getGlobalMetadata();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRGBChannelCount() {

        return this.current.getRGBChannelCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getImageCount() {

        return this.current.getImageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] openBytes(final int plane) {

        return this.current.openBytes(plane);
    }

    /**
     * Closes each format reader.
     *
     * @throws IOException if one cannot be closed
     */
    @Override
    public void close() throws IOException {

        for (final IFormatReader reader : this.readers) {
            reader.close();
        }
        this.current = null;
    }
}
