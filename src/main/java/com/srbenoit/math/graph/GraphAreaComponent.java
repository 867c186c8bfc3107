package com.srbenoit.math.graph;

import com.srbenoit.browser.enums.EnumCssUnit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a graph of a function into a rectangle: the plot with its decorations and series, a
 * box around it with ticks and tick labels on the bottom and left, and the axis titles. The
 * function is kept by reference, so each render shows its current data.
 */
public class GraphAreaComponent {

    /** The colors of the series, in turn. */
    private static final Color[] COLORS = {new Color(0, 90, 181), new Color(220, 50, 32),
        new Color(0, 150, 70), new Color(230, 140, 0), new Color(130, 60, 170),
        new Color(0, 170, 190), new Color(120, 80, 40)};

    /** The length of a tick mark, in pixels. */
    private static final int TICK = 5;

    /** The gap between an axis and its labels or title, in pixels. */
    private static final int GAP = 4;

    /** The size of the marker drawn at a point with no neighbor to join, in pixels. */
    private static final int DOT = 3;

    /** The function to graph. */
    private final AbstractFunction function;

    /** The decorations, in the order they are drawn. */
    private final List<Decoration> decorations;

    /** The margins around the graph, in pixels: top, right, bottom, left. */
    private final float[] margin;

    /** The x range: minimum and maximum, NaN for a bound taken from the data. */
    private final double[] domain;

    /** The y range: minimum and maximum, NaN for a bound taken from the data. */
    private final double[] range;

    /** The style of the markers. */
    private EnumMarkerStyle markerStyle;

    /** The size of the markers, in pixels; 0 for none. */
    private int markerSize;

    /**
     * Constructs a new {@code GraphAreaComponent} that graphs a {@code MultiFunction}.
     *
     * @param theFunction the function
     */
    public GraphAreaComponent(final MultiFunction theFunction) {

        // The cast selects the private constructor rather than this one.
        this((AbstractFunction) theFunction);
    }

    /**
     * Constructs a new {@code GraphAreaComponent} that graphs a {@code DiscreteFunction}.
     *
     * @param theFunction the function
     */
    public GraphAreaComponent(final DiscreteFunction theFunction) {

        this((AbstractFunction) theFunction);
    }

    /**
     * Constructs a new {@code GraphAreaComponent} with no margins, ranges from the data, and no
     * markers.
     *
     * @param theFunction the function
     */
    private GraphAreaComponent(final AbstractFunction theFunction) {

        // The function is kept by reference, so each render reads its current data.
        this.function = theFunction;
        this.decorations = new ArrayList<>(10);
        this.margin = new float[4];
        this.domain = new double[] {Double.NaN, Double.NaN};
        this.range = new double[] {Double.NaN, Double.NaN};
        // The marker size stays 0, so by default markers are drawn only at isolated points.
        this.markerStyle = EnumMarkerStyle.square;
    }

    /**
     * Sets the margins around the graph.
     *
     * @param unit the unit of the margins (pixels, the only unit)
     * @param top the top margin
     * @param right the right margin
     * @param bottom the bottom margin
     * @param left the left margin
     */
    public void setMargin(final EnumCssUnit unit, final float top, final float right,
        final float bottom, final float left) {

        // The margins are subtracted from the area at each render, before room for labels and
        // titles is reserved.
        this.margin[0] = top;
        this.margin[1] = right;
        this.margin[2] = bottom;
        this.margin[3] = left;
    }

    /**
     * Sets the x range.
     *
     * @param min the minimum, or NaN to take it from the data
     * @param max the maximum, or NaN to take it from the data
     */
    public void setDomain(final double min, final double max) {

        // At render a set bound is kept exactly, while a NaN bound is taken from the data and
        // widened to a tick.
        this.domain[0] = min;
        this.domain[1] = max;
    }

    /**
     * Sets the y range.
     *
     * @param min the minimum, or NaN to take it from the data
     * @param max the maximum, or NaN to take it from the data
     */
    public void setRange(final double min, final double max) {

        this.range[0] = min;
        this.range[1] = max;
    }

    /**
     * Sets the style of the markers.
     *
     * @param style the style
     */
    public void setMarkerStyle(final EnumMarkerStyle style) {

        this.markerStyle = style;
    }

    /**
     * Sets the size of the markers drawn at the points of the series.
     *
     * @param size the size in pixels; 0 for none
     */
    public void setMarkerSize(final int size) {

        this.markerSize = size;
    }

    /**
     * Adds a decoration, drawn after those added before.
     *
     * @param decoration the decoration
     */
    public void addDecoration(final Decoration decoration) {

        this.decorations.add(decoration);
    }

    /**
     * Removes every decoration.
     */
    public void clearDecorations() {

        this.decorations.clear();
    }

    /**
     * Renders the graph.
     *
     * @param g the graphics to draw on
     * @param area the area to fill, in the coordinates of {@code g}
     */
    public void render(final Graphics2D g, final Rectangle2D area) {

        // The code works on a copy of g so that the hints, clip, stroke and transform set here do
        // not reach the caller. The copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        final FontMetrics metrics = g2.getFontMetrics();
        final int lineHeight = metrics.getHeight();

        // Tick spacing comes from a first guess at the plot size, before the labels are measured.
        final double[] xAxis = scale(this.domain, dataBounds(true, null), area.getWidth() - 80,
            100);
        // The y extent counts only points whose x lies on the shown x axis, so points off to the
        // left or right do not stretch it.
        final double[] yAxis = scale(this.range, dataBounds(false, xAxis), area.getHeight() - 50,
            50);
        final double[] xTicks = ticks(xAxis);
        final double[] yTicks = ticks(yAxis);
        // The widest y tick label decides how much room is left of the plot.
        int labelWidth = 0;
        for (final double tick : yTicks) {
            labelWidth = Math.max(labelWidth, metrics.stringWidth(label(tick, yAxis[2])));
        }
        // The last x label is centred on its tick and may reach past the plot's right edge, so
        // half its width is reserved on the right.
        final int lastWidth = xTicks.length == 0 ? 0
            : metrics.stringWidth(label(xTicks[xTicks.length - 1], xAxis[2]));

        // From left to right, the room here is the margin, one line for the rotated y title, the
        // widest label, and two gaps.
        final double left = Math.round(area.getX() + this.margin[3] + lineHeight + labelWidth
            + 2 * GAP);
        // Half a line on top keeps the topmost y label, which is centred on its tick, from being
        // cut off.
        final double top = Math.round(area.getY() + this.margin[0] + lineHeight / 2.0);
        final double right = Math.round(area.getMaxX() - this.margin[1]
            - Math.max(GAP, lastWidth / 2.0 + 1));
        // Two lines and two gaps at the bottom hold the x tick labels and the x title. The edges
        // are rounded so the 1-pixel box falls on whole pixels.
        final double bottom = Math.round(area.getMaxY() - this.margin[2] - 2 * lineHeight
            - 2 * GAP);
        final Rectangle2D plot = new Rectangle2D.Double(left, top, right - left, bottom - top);

        // An area too small for the reserved room draws nothing, which avoids a zero or negative
        // scale.
        if (plot.getWidth() > 1.0 && plot.getHeight() > 1.0) {
            // scale always returns a maximum above the minimum, so both scales are finite and
            // positive. An x axis of 0 to 10 in 500 pixels gives sx 50.
            final double sx = plot.getWidth() / (xAxis[1] - xAxis[0]);
            final double sy = plot.getHeight() / (yAxis[1] - yAxis[0]);
            // The y scale is negated so that larger values are drawn higher, with the axis minimum
            // at the plot's bottom edge.
            final AffineTransform toPixels = new AffineTransform(sx, 0.0, 0.0, -sy,
                left - xAxis[0] * sx, bottom + yAxis[0] * sy);

            g2.clip(plot);
            // Pure stroke control keeps curves at their exact subpixel positions. Normalize is
            // restored below so the 1-pixel box and ticks stay crisp.
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
            g2.setStroke(new BasicStroke(1.0f));
            for (final Decoration decoration : this.decorations) {
                decoration.render(g2, toPixels, plot);
            }
            drawSeries(g2, toPixels);
            // The caller's clip is restored because tick labels and titles lie outside the plot.
            g2.setClip(g.getClip());
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_NORMALIZE);

            g2.setColor(Color.BLACK);
            g2.setStroke(new BasicStroke(1.0f));
            g2.draw(plot);
            // The x tick labels' baseline sits one gap plus one ascent below the plot.
            final float base = (float) (bottom + GAP + metrics.getAscent());
            for (final double tick : xTicks) {
                final float at = (float) (left + (tick - xAxis[0]) * sx);
                final String text = label(tick, xAxis[2]);
                // Ticks point inward, up from the bottom edge.
                g2.draw(new Line2D.Float(at, (float) bottom, at, (float) bottom - TICK));
                g2.drawString(text, at - metrics.stringWidth(text) / 2.0f, base);
            }
            // Shifting the baseline by half of ascent minus descent centres a label vertically on
            // its tick.
            final float shift = (metrics.getAscent() - metrics.getDescent()) / 2.0f;
            for (final double tick : yTicks) {
                final float at = (float) (bottom - (tick - yAxis[0]) * sy);
                final String text = label(tick, yAxis[2]);
                g2.draw(new Line2D.Float((float) left, at, (float) left + TICK, at));
                g2.drawString(text, (float) left - GAP - metrics.stringWidth(text), at + shift);
            }

            final String xTitle = this.function.getXLabel();
            g2.drawString(xTitle, (float) (plot.getCenterX() - metrics.stringWidth(xTitle) / 2.0),
                (float) (area.getMaxY() - this.margin[2] - metrics.getDescent()));
            final String yTitle = this.function.getYLabel();
            // Translate then rotate by -90 degrees so the title reads bottom to top, centred on
            // the plot's middle. This comes last because it changes g2's transform.
            g2.translate(area.getX() + this.margin[3] + metrics.getAscent(), plot.getCenterY());
            g2.rotate(-Math.PI / 2.0);
            g2.drawString(yTitle, -metrics.stringWidth(yTitle) / 2.0f, 0.0f);
        }

        g2.dispose();
    }

    /**
     * Draws every series as lines joining its points, broken where a coordinate is NaN, with
     * markers at the points if set, and a marker at each point with no neighbor to join.
     *
     * @param g the graphics to draw on, clipped to the plot
     * @param toPixels the transform from data to pixel coordinates
     */
    private void drawSeries(final Graphics2D g, final AffineTransform toPixels) {

        // Series use a wider, round-capped stroke than the 1-pixel one the decorations get.
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        for (int s = 0; s < this.function.getNumSeries(); ++s) {
            final double[] x = this.function.getX(s);
            final double[] y = this.function.getY(s);
            final int count = this.function.getNumPoints(s);
            // A series whose function reports no markers is drawn as if the marker size were 0.
            final int size = this.function.hasMarkers(s) ? this.markerSize : 0;
            final Path2D.Double path = new Path2D.Double();
            final Point2D.Double point = new Point2D.Double();
            boolean joined = false;

            // Colours cycle, so series 7 reuses the first colour.
            g.setColor(COLORS[s % COLORS.length]);
            for (int i = 0; i < count; ++i) {
                // A NaN in either coordinate breaks the line, and the next usable point starts a
                // new subpath.
                if (Double.isNaN(x[i]) || Double.isNaN(y[i])) {
                    joined = false;
                    continue;
                }
                point.setLocation(x[i], y[i]);
                // The point is transformed in place, so each point needs no new object.
                toPixels.transform(point, point);
                // A point is isolated only if its predecessor and successor are both unusable.
                // This looks ahead to the successor.
                final boolean next = i + 1 < count && !Double.isNaN(x[i + 1])
                    && !Double.isNaN(y[i + 1]);
                if (joined) {
                    path.lineTo(point.x, point.y);
                } else {
                    path.moveTo(point.x, point.y);
                }
                // A lone point would otherwise be an invisible zero-length subpath, so it gets a
                // marker of at least DOT pixels. With y values 1, NaN, 3 and marker size 0, two
                // 3-pixel squares are drawn.
                if (size > 0 || !joined && !next) {
                    g.fill(this.markerStyle.marker(point.x, point.y,
                        joined || next ? size : Math.max(size, DOT)));
                }
                joined = true;
            }
            // The whole series is drawn with one call, so the joins between segments are rounded.
            g.draw(path);
        }
    }

    /**
     * Finds the extent of the points of every series, leaving out points with a NaN coordinate.
     *
     * @param ofX true for the extent in x, false for the extent in y
     * @param within null, or an x axis whose first two elements are a minimum and maximum x
     *               outside which points are left out
     * @return the minimum and maximum, NaN if there is no point
     */
    private double[] dataBounds(final boolean ofX, final double[] within) {

        // The bounds start as NaN, so the first usable value sets both.
        final double[] bounds = {Double.NaN, Double.NaN};

        for (int s = 0; s < this.function.getNumSeries(); ++s) {
            final double[] x = this.function.getX(s);
            final double[] y = this.function.getY(s);
            for (int i = 0; i < this.function.getNumPoints(s); ++i) {
                // A point is skipped if either coordinate is NaN, even when only the other is
                // asked for, so the x and y extents cover the same points.
                if (Double.isNaN(x[i]) || Double.isNaN(y[i])
                    || within != null && (x[i] < within[0] || x[i] > within[1])) {
                    continue;
                }
                final double value = ofX ? x[i] : y[i];
                bounds[0] = Double.isNaN(bounds[0]) ? value : Math.min(bounds[0], value);
                bounds[1] = Double.isNaN(bounds[1]) ? value : Math.max(bounds[1], value);
            }
        }

        return bounds;
    }

    /**
     * Works out the shown extent of an axis, keeping each bound that was set and taking the
     * others from the data, widened to the next tick.
     *
     * @param bounds the minimum and maximum set, NaN where unset
     * @param data the minimum and maximum of the data, NaN if there is none
     * @param pixels the approximate length of the axis, in pixels
     * @param spacing the desired spacing of the ticks, in pixels
     * @return the minimum and maximum shown and the spacing of the ticks
     */
    private static double[] scale(final double[] bounds, final double[] data, final double pixels,
        final double spacing) {

        double low = Double.isNaN(bounds[0]) ? data[0] : bounds[0];
        double high = Double.isNaN(bounds[1]) ? data[1] : bounds[1];

        // With one bound known, the axis is one unit wide and ends or starts at it. With none
        // known, it runs from 0 to 1.
        if (Double.isNaN(low)) {
            low = Double.isNaN(high) ? 0.0 : high - 1.0;
        }
        if (Double.isNaN(high)) {
            high = low + 1.0;
        }
        // The negated test also catches a reversed range. When all data equal 5 and neither bound
        // is set, the axis becomes 4.5 to 5.5. A value of 0 is padded by 1.
        if (!(high > low)) {
            final double pad = low == 0.0 ? 1.0 : Math.abs(low) * 0.1;
            // When a bound was set, only the other bound moves, so every set bound is kept.
            if (Double.isNaN(bounds[0]) && Double.isNaN(bounds[1])) {
                low -= pad;
                high += pad;
            } else if (Double.isNaN(bounds[1])) {
                high = low + pad;
            } else {
                low = high - pad;
            }
        }

        // This aims for about pixels / spacing intervals, and never fewer than 2. Data 0 to 7.3
        // over 500 pixels at spacing 100 gives raw 1.46, step 1, and an axis of 0 to 8.
        final double raw = (high - low) / Math.max(2.0, pixels / spacing);
        final double power = Math.pow(10.0, Math.floor(Math.log10(raw)));
        final double mantissa = raw / power;
        // The step is always 1, 2, 5 or 10 times a power of ten.
        final double step = power * (mantissa < 1.5 ? 1.0 : mantissa < 3.5 ? 2.0
            : mantissa < 7.5 ? 5.0 : 10.0);

        // Only unset bounds are widened to a multiple of the step, so set bounds may fall between
        // ticks.
        return new double[] {Double.isNaN(bounds[0]) ? Math.floor(low / step) * step : low,
            Double.isNaN(bounds[1]) ? Math.ceil(high / step) * step : high, step};
    }

    /**
     * Lists the multiples of the tick spacing within an axis.
     *
     * @param axis the minimum and maximum shown and the spacing of the ticks
     * @return the ticks
     */
    private static double[] ticks(final double[] axis) {

        // A tolerance of 1e-9 steps keeps a bound that is a multiple up to rounding from losing
        // its tick. For example, 0.3 / 0.1 is just under 3.
        final long first = (long) Math.ceil(axis[0] / axis[2] - 1.0e-9);
        final long last = (long) Math.floor(axis[1] / axis[2] + 1.0e-9);
        // This is empty when no multiple of the step lies in range.
        final double[] ticks = new double[(int) Math.max(0L, last - first + 1)];

        for (int i = 0; i < ticks.length; ++i) {
            // Each tick is a whole multiple of the step, not a running sum, so error does not
            // build up along the axis.
            ticks[i] = (first + i) * axis[2];
        }

        return ticks;
    }

    /**
     * Formats a tick with as many decimals as the tick spacing needs.
     *
     * @param tick the tick
     * @param step the tick spacing
     * @return the label
     */
    private static String label(final double tick, final double step) {

        // Step 5 gives 0 decimals, 0.2 gives 1, and 0.05 gives 2. The 1e-6 keeps a log10 just
        // under a whole number from adding a decimal.
        final int decimals = (int) Math.max(0.0, -Math.floor(Math.log10(step) + 1.0e-6));

        // Rounding to the step's decimals hides binary error such as 0.30000000000000004.
        // toPlainString avoids exponent forms such as 1E+3.
        return BigDecimal.valueOf(tick).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
