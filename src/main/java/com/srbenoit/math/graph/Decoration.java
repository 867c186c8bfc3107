package com.srbenoit.math.graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A shape in data coordinates drawn behind the curves of a graph, with an optional label.
 */
public class Decoration {

    /** The color of the outline, or null for none. */
    private final Color stroke;

    /** The color of the fill, or null for none. */
    private final Color fill;

    /** The shape, in data coordinates. */
    private final Shape shape;

    /** The label, or null for none. */
    private final String label;

    /** The label's x position as a fraction of the visible width of the shape, from the left. */
    private final float labelX;

    /** The label's y position as a fraction of the visible height of the shape, from below. */
    private final float labelY;

    /**
     * Constructs a new {@code Decoration}.
     *
     * @param theStroke the color of the outline, or null for none
     * @param theFill the color of the fill, or null for none
     * @param theShape the shape, in data coordinates
     * @param theLabel the label, or null for none
     * @param theLabelX the label's x position as a fraction of the visible width of the shape,
     *                  from the left (0.5 centres it)
     * @param theLabelY the label's y position as a fraction of the visible height of the shape,
     *                  from below (0 puts it at the bottom)
     */
    public Decoration(final Color theStroke, final Color theFill, final Shape theShape,
        final String theLabel, final float theLabelX, final float theLabelY) {

        this.stroke = theStroke;
        this.fill = theFill;
        this.shape = theShape;
        this.label = theLabel;
        this.labelX = theLabelX;
        this.labelY = theLabelY;
    }

    /**
     * Draws the decoration; the caller clips to the plot area.
     *
     * @param g the graphics to draw on
     * @param toPixels the transform from data to pixel coordinates
     * @param plot the plot area, in pixels
     */
    void render(final Graphics2D g, final AffineTransform toPixels, final Rectangle2D plot) {

        // The shape is transformed on each call, so it follows the current axes. The stored shape
        // is never changed.
        final Shape pixels = toPixels.createTransformedShape(this.shape);

        // The fill is drawn before the outline, so the outline stays visible on top.
        if (this.fill != null) {
            g.setColor(this.fill);
            g.fill(pixels);
        }
        if (this.stroke != null) {
            g.setColor(this.stroke);
            g.draw(pixels);
        }

        // The label is placed within the part of the shape's pixel bounds that lies inside the
        // plot. A shape running off the plot therefore still gets a visible label.
        final Rectangle2D visible = pixels.getBounds2D().createIntersection(plot);

        // A shape wholly outside the plot gives an empty intersection, and no label is drawn.
        if (this.label != null && !visible.isEmpty()) {
            final FontMetrics metrics = g.getFontMetrics();
            final int width = metrics.stringWidth(this.label);
            final int height = metrics.getAscent() + metrics.getDescent();
            // If the visible part spans x 100 to 200 and labelX is 0.5, the anchor is 150. A label
            // 40 pixels wide then starts at 130.
            final double anchorX = visible.getMinX() + this.labelX * visible.getWidth();
            // Pixel y grows downward, so labelY counts up from the bottom: 0 gives the bottom edge
            // of the visible part.
            final double anchorY = visible.getMaxY() - this.labelY * visible.getHeight();

            // The label is centred on its anchor, then moved to lie within the visible part.
            final double left = Math.max(visible.getMinX() + 2.0,
                Math.min(anchorX - width / 2.0, visible.getMaxX() - 2.0 - width));
            // If the label is taller than the visible part, the max wins and the top sits 2 pixels
            // below the top edge. The clip below then cuts off the rest.
            final double top = Math.max(visible.getMinY() + 2.0,
                Math.min(anchorY - height / 2.0, visible.getMaxY() - 2.0 - height));

            // The clip is saved and restored so that later decorations and series are clipped only
            // to the plot, not to this shape's bounds.
            final Shape clip = g.getClip();
            g.clip(visible);
            g.setColor(Color.DARK_GRAY);
            // drawString takes the baseline, so the ascent is added to the top of the label box.
            g.drawString(this.label, (float) left, (float) top + metrics.getAscent());
            g.setClip(clip);
        }
    }
}
