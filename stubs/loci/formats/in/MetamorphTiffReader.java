/*
 * Stand-in for Bio-Formats' loci.formats.in.MetamorphTiffReader, which no package registry
 * reachable here serves. It reads multi-page TIFF files with the JDK's javax.imageio TIFF reader
 * and takes the MetaMorph metadata from the XML in the first page's ImageDescription. Only what
 * the project uses is here.
 */
package loci.formats.in;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import loci.formats.IFormatReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A reader of MetaMorph TIFF files: each page is a plane, and every element of the first page's
 * ImageDescription XML that has an "id" and a "value" attribute, such as
 * {@code <prop id="acquisition-time-local" type="time" value="20081217 01:45:18.588"/>}, gives
 * a metadata entry.
 */
public class MetamorphTiffReader implements IFormatReader {

    /** The width of a plane. */
    private int sizeX;

    /** The height of a plane. */
    private int sizeY;

    /** The number of bits of a pixel, summed over its channels. */
    private int bitsPerPixel;

    /** The number of colour channels. */
    private int channels;

    /** The metadata. */
    private Map<String, Object> metadata;

    /** The samples of each plane, as {@code openBytes} gives them. */
    private byte[][] planes;

    /**
     * Constructs a new {@code MetamorphTiffReader}.
     */
    public MetamorphTiffReader() {

        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThisType(final String name) {

        final String lower = name.toLowerCase(Locale.US);

        // Any name ending in .tif or .tiff is taken without reading the file. The Bio-Formats
        // reader also checks that the description holds MetaMorph XML.
        return lower.endsWith(".tif") || lower.endsWith(".tiff");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(final String id) throws IOException {

        // Every plane is read here and the file is released. Bio-Formats reads a plane on
        // openBytes and keeps the file open until close.
        final ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(id))) {
            reader.setInput(in);
            this.planes = new byte[reader.getNumImages(true)][];
            for (int i = 0; i < this.planes.length; i++) {
                final BufferedImage image = reader.read(i);
                if (i == 0) {
                    this.sizeX = image.getWidth();
                    this.sizeY = image.getHeight();
                    // This sums bits over the channels, so RGB gives 24 or 32. Bio-Formats gives
                    // the bits of one channel.
                    this.bitsPerPixel = image.getColorModel().getPixelSize();
                    this.channels = image.getColorModel().getColorSpace().getNumComponents();
                    this.metadata = readProperties(reader.getImageMetadata(0));
                }
                this.planes[i] = toBytes(image);
            }
        } finally {
            reader.dispose();
        }
    }

    /**
     * Gets the samples of a plane as {@code openBytes} gives them.
     *
     * @param image the plane
     * @return the bytes
     */
    private byte[] toBytes(final BufferedImage image) {

        final int bytesPer = (this.bitsPerPixel + 7) / 8;
        final byte[] data = new byte[this.sizeX * this.sizeY * bytesPer];
        int index = 0;
        for (int y = 0; y < this.sizeY; y++) {
            for (int x = 0; x < this.sizeX; x++) {
                final int value = this.channels == 1 ? image.getRaster().getSample(x, y, 0)
                        : image.getRGB(x, y);
                for (int b = 0; b < bytesPer; b++) {
                    data[index] = (byte) (value >>> (8 * b));
                    index++;
                }
            }
        }

        return data;
    }

    /**
     * Reads the id/value pairs of the XML in a page's ImageDescription.
     *
     * @param meta the page's metadata
     * @return the values by id; empty if the description is missing or not XML
     * @throws IOException if the metadata or the description cannot be read
     */
    private static Map<String, Object> readProperties(final IIOMetadata meta) throws IOException {

        final Map<String, Object> props = new HashMap<String, Object>(50);
        final TIFFField field = TIFFDirectory.createFromMetadata(meta)
                .getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
        if (field != null) {
            try {
                final NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(field.getAsString(0))))
                        .getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    final Element element = (Element) all.item(i);
                    if (element.hasAttribute("id") && element.hasAttribute("value")) {
                        props.put(element.getAttribute("id"), element.getAttribute("value"));
                    }
                }
            } catch (final SAXException | ParserConfigurationException ex) {
                props.clear();
            }
        }

        return props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSizeX() {

        return this.sizeX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSizeY() {

        return this.sizeY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBitsPerPixel() {

        return this.bitsPerPixel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getGlobalMetadata() {

        return this.metadata;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRGBChannelCount() {

        return this.channels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getImageCount() {

        return this.planes.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] openBytes(final int plane) {

        return this.planes[plane];
    }

    /**
     * Frees the planes; {@code setId} has released the file already.
     */
    @Override
    public void close() {

        this.planes = null;
    }
}
