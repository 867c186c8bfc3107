/*
 * Stand-in for Bio-Formats' loci.formats.IFormatReader, which no package registry reachable here
 * serves. Only what the project uses is here.
 */
package loci.formats;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * A reader of the planes of an image file of some format, closed when done with.
 */
public interface IFormatReader extends Closeable {

    /**
     * Tells whether the reader takes a file.
     *
     * @param name the file's name or path
     * @return true if it does
     */
    boolean isThisType(String name);

    /**
     * Reads a file whole and releases it.
     *
     * @param id the file's path
     * @throws IOException if the file cannot be read
     */
    void setId(String id) throws IOException;

    /**
     * Gets the width of a plane.
     *
     * @return the width in pixels
     */
    int getSizeX();

    /**
     * Gets the height of a plane.
     *
     * @return the height in pixels
     */
    int getSizeY();

    /**
     * Gets the number of bits of a pixel, summed over its channels.
     *
     * @return the number of bits
     */
    int getBitsPerPixel();

    /**
     * Gets the file's metadata.
     *
     * @return the values by key, or null if there are none
     */
    Map<String, Object> getGlobalMetadata();

    /**
     * Gets the number of colour channels.
     *
     * @return 1 for grey, 3 for RGB
     */
    int getRGBChannelCount();

    /**
     * Gets the number of planes.
     *
     * @return the number
     */
    int getImageCount();

    /**
     * Gets the samples of a plane, row by row, each little-endian in (bits per pixel + 7) / 8
     * bytes; an RGB pixel is one packed sample, so its bytes are B, G, R (and A).
     *
     * @param plane the index of the plane
     * @return the bytes
     */
    byte[] openBytes(int plane);
}
