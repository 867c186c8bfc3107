package modeling.microscopy;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Colours an image as a Voronoi diagram: each pixel is blended with the colour of its nearest
 * site, found by testing every site.
 */
public class BruteForceVoronoi {

    /** The weight of the site colour in the blend, from 0 to 1. */
    private final float opacity;

    /**
     * Constructs a new {@code BruteForceVoronoi}.
     *
     * @param theOpacity the weight of the site colour in the blend, from 0 to 1
     */
    public BruteForceVoronoi(final float theOpacity) {

        super();

        this.opacity = theOpacity;
    }

    /**
     * Blends each pixel of an image with the colour of its nearest site; with no sites the image
     * stays as it is.
     *
     * @param img the image, changed in place
     * @param sites the sites
     */
    public void color(final BufferedImage img, final ColorPoint[] sites) {

        // Testing for sites in the outer loop leaves the image unchanged when there are none, and
        // keeps sites[0] valid.
        for (int y = 0; y < img.getHeight() && sites.length > 0; ++y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                ColorPoint nearest = sites[0];
                // Starting at Long.MAX_VALUE lets the first site win. The strict < keeps the
                // earlier site on ties.
                long nearestDist = Long.MAX_VALUE;
                for (final ColorPoint site : sites) {
                    // Long arithmetic, because squared distances of int coordinates can overflow
                    // int.
                    final long dx = site.x - x;
                    final long dy = site.y - y;
                    final long dist = dx * dx + dy * dy;
                    if (dist < nearestDist) {
                        nearest = site;
                        nearestDist = dist;
                    }
                }

                // Color(int) ignores the alpha byte, so each written pixel is opaque.
                final Color old = new Color(img.getRGB(x, y));
                final Color site = nearest.getColor();
                img.setRGB(x, y, new Color(this.blend(site.getRed(), old.getRed()),
                    this.blend(site.getGreen(), old.getGreen()),
                    this.blend(site.getBlue(), old.getBlue())).getRGB());
            }
        }
    }

    /**
     * Blends one colour channel.
     *
     * @param site the channel of the site colour
     * @param old the channel of the pixel
     * @return the blended channel
     */
    private int blend(final int site, final int old) {

        // With opacity 0.25, site 200 and old 100, the result is 50 + 75 = 125. A result outside
        // 0..255 makes the Color constructor throw.
        return Math.round(this.opacity * site + (1.0f - this.opacity) * old);
    }
}
