package modeling.em;

import com.srbenoit.log.LoggedObject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;

import type.Complex;

public class StripeWaveVizBottom extends LoggedObject {
    
    /** The default spacing from the window edges. */
    private static final int BORDER = 10;
    
    /** The color for grating lines. */
    private static final Color GRATING_COLOR = new Color(140, 205, 140);
    
    /** The main stripe wave visualization panel. */
    private final transient StripeWaveViz owner;
    
    /** The AlphaComposite used when drawing the waves. */
    private final transient AlphaComposite waveAlpha;

    /** The phase to apply when calculating waves in the optical path. */
    private transient Complex phase;
    
    /** The scale in the X direction (pixels per unit length). */
    private transient double xScale;
    
    /** The scale in the Y direction (pixels per unit length). */
    private transient double yScale;
    
    /** The Z coordinate at the slider position. */
    private transient double centerZ;
    
    /** The x position of Z center position (pixels). */
    private transient int centerXPix;
    
    /** The y position of Z center position (pixels). */
    private transient int centerYPix;
    
    /** For drawing waves. */
    private transient int maxAmpl;

    /** For drawing waves. */
    private transient int priorX;
    
    /** For drawing waves. */
    private transient int priorY;

    /** Reused r-wave object. */
    private final transient Complex rWave;

    /** Reused l-wave object. */
    private final transient Complex lWave;
    
    /**
     * Constructs a new {@code StripeWaveVizBottom}.
     *
     * @param theOwner the main visualization panel
     */
    public StripeWaveVizBottom(final StripeWaveViz theOwner) {

        super();

        this.owner = theOwner;

        // Source-over at 30% alpha, used for the wave overlay.
        this.waveAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

        this.phase = new Complex(1.0, 0.0);

        // A value of -1 marks that no wave sample has been drawn yet in this pass.
        this.priorX = -1;
        this.priorY = -1;

        this.rWave = new Complex();
        this.lWave = new Complex();
    }

    /**
     * Sets the phase to apply when plotting waves.
     *
     * @param thePhase the phase
     */
    public void setPhase(final Complex thePhase) {

        this.phase = thePhase;
    }

    /**
     * Draw the visualization. Handles clipping.
     *
     * @param g2d The graphics context to paint.
     * @param topHeight the top Y coordinate for painting
     * @param width the width of the painting context
     * @param height the height of the painting context
     * @param pixPerNm the number of output pixels per nanometer of grating length
     * @param pixPerWl the number of output pixels per wavelength
     * @param visPortion a value between 0.0 and 1.0 indicating the part of the grating to fill the width (center)
     */
    public void draw(final Graphics2D g2d, final int topHeight, final int width, final int height,
                     final double pixPerNm, final double pixPerWl, final double visPortion) {

        this.xScale = pixPerNm;
        this.yScale = pixPerWl;
        this.centerZ = this.owner.getModel().getLength() * this.owner.getSliderPos();
        this.centerXPix = width / 2;
        // Vertical center of the drawing area below topHeight. BORDER and two extra pixels are
        // kept off the bottom.
        this.centerYPix = topHeight + ((height - topHeight - BORDER - 2) / 2);

        final Shape origClip = g2d.getClip();
        // Drawing is clipped to the inner area. The caller's clip is restored before the scale
        // note is drawn above topHeight.
        g2d.setClip(new Rectangle(BORDER, topHeight, width - (BORDER * 2), height - topHeight - BORDER));

        final double zRange = this.owner.getModel().getLength() * visPortion;
        final double lowerZ = this.centerZ - (zRange / 2.0);
        final double upperZ = lowerZ + zRange;
        final double halfWid = this.owner.getModel().getWidth() / 2.0;

        // Find out which lines are in the range we need to draw
        int minLine = 0;
        // The first line to keep is the first one whose far end (intersect plus the horizontal run
        // across half the width) reaches lowerZ. The loop has no upper bound, so it relies on some
        // line reaching lowerZ.
        while (this.owner.getModel().getZIntersect(minLine) +
                (halfWid / Math.abs(Math.tan(this.owner.getModel().getAngle(minLine)))) < lowerZ) ++minLine;

        int maxLine = this.owner.getModel().getNumLines() - 1;
        // Scans down from the last line to the first one whose near end does not lie beyond
        // upperZ. The same reliance on the range holds here.
        while (this.owner.getModel().getZIntersect(maxLine) -
               (halfWid / Math.abs(Math.tan(this.owner.getModel().getAngle(maxLine)))) > upperZ) --maxLine;

        // Widens the range by one line on each side, clamped to valid indices, so partly visible
        // lines at the clip edges are still drawn.
        minLine = Math.max(0, minLine - 1);
        maxLine = Math.min(this.owner.getModel().getNumLines() - 1, maxLine + 1);

        // Draw the background with all grating lines, different shading to indicate index profile.
        drawGratingLines(g2d, topHeight, width, height, minLine, maxLine);

        if (this.owner.getDerivedData().isPathFound()) {
            final OpticalPath path = this.owner.getDerivedData().getOpticalPath();

            drawOpticalPaths(g2d, path, topHeight, height, minLine, maxLine);

            // Don't attempt to draw with NaNs.
            if (!Float.isNaN(path.getGain(0.0).reflectedReal)) {
                final Composite orig = g2d.getComposite();
                // Waves are drawn at 30% opacity so the grating and path show through.
                g2d.setComposite(this.waveAlpha);

                drawWaves(g2d, path, topHeight, width, height, minLine, maxLine);

                g2d.setComposite(orig);
            }
        }
        
        g2d.setClip(origClip);

        // Ratio of horizontal to vertical scale. The 0.1 lets a ratio such as 2.95 round to 3
        // rather than truncate to 2. The note is only drawn when that ratio is above 1 and the
        // text fits inside the borders.
        final int aspect = (int) ((pixPerNm / pixPerWl) + 0.1);
        if (aspect > 1) {
           final String str = "(NOTE: horizontal scale stretched by a factor of " + aspect
                  + " to show space between grating lines)";

           final FontMetrics fm = g2d.getFontMetrics();
           final int strlen = fm.stringWidth(str);
           if ((width - (BORDER * 2)) >= strlen) {
              g2d.setColor(Color.BLACK);
              g2d.drawString(str, BORDER, topHeight - fm.getDescent() - 2);
           }
        }
     }

    /**
     * Draws the grating lines and top and bottom grating edges.
     *
     * @param g2d the graphics context
     * @param topHeight the Y coordinate of the top of the region to draw
     * @param width the width of the region to draw
     * @param height the height of the region to draw
     * @param minLine the index of the first grating line to draw
     * @param maxLine the index of the last grating line to draw
     */
    private void drawGratingLines(final Graphics2D g2d, final int topHeight, final int width,
                                  final int height, final int minLine, final int maxLine) {

        final double minReal = this.owner.getDerivedData().getMinRealIndex();
        final double maxReal = this.owner.getDerivedData().getMaxRealIndex();

        final Point2D intersect = new Point2D.Double();

        int priorLeft = BORDER;
        for (int i = minLine; i <= maxLine; ++i) {

            // Draw a grating line
            g2d.setColor(GRATING_COLOR);
            final double angle = this.owner.getModel().getAngle(i);
            intersect.setLocation(this.owner.getModel().getZIntersect(i), 0.0);

            final double dy = -intersect.getY();
            final double dx = dy / Math.tan(angle);
            // Converts the physical angle to the on-screen angle when X and Y use different
            // scales. Example: a 45 degree line drawn with xScale four times yScale appears at
            // atan(1/4), about 14 degrees.
            final double drawAngle = Math.atan(Math.tan(angle) / (this.xScale / this.yScale));

            int xPix = this.centerXPix - (int) Math.round((this.centerZ - intersect.getX() + dx) * this.xScale);

            xPix = angledLine(g2d, xPix, drawAngle,
                                  (int) Math.round(this.yScale * this.owner.getModel().getWidth()));

            final double real = this.owner.getDerivedData().getIndex(i);
            if (real > 1.0) {
                // Scales shading between the minimum and maximum real index. It gives gray 200 at
                // the minimum and 150 at the maximum. If max equals min, the result is NaN and the
                // cast gives 0.
                final double pct = (real - minReal) / (maxReal - minReal);
                final int gray = 200 - (int) (50.0 * pct);
                g2d.setColor(new Color(gray, gray, gray));
                // A five-pixel band along the top shows the index of the region between the
                // previous line and this one. Regions with index 1.0 or less are left unshaded.
                g2d.drawLine(priorLeft + 1, topHeight, xPix - 1, topHeight);
                g2d.drawLine(priorLeft + 1, topHeight + 1, xPix - 1, topHeight + 1);
                g2d.drawLine(priorLeft + 1, topHeight + 2, xPix - 1, topHeight + 2);
                g2d.drawLine(priorLeft + 1, topHeight + 3, xPix - 1, topHeight + 3);
                g2d.drawLine(priorLeft + 1, topHeight + 4, xPix - 1, topHeight + 4);
            }

            priorLeft = xPix;
        }

        final int yExtent = (int) Math.round(this.yScale * this.owner.getModel().getWidth());
        // Top and bottom grating edges are clamped to the drawable area.
        final int yTop = Math.max(this.centerYPix - (yExtent / 2), topHeight);
        final int yBot = Math.min(this.centerYPix + (yExtent / 2), height - BORDER);

        // Draw left facet line
        g2d.setColor(Color.DARK_GRAY);
        double angle = this.owner.getModel().getLeftFacetAngle();
        double drawAngle = Math.atan(Math.tan(angle) / (this.xScale / this.yScale));
        int xPix = this.centerXPix - (int) Math.round(this.centerZ * this.xScale);

        angledLine(g2d, xPix, drawAngle, yExtent);
        // A second line one pixel to the left makes the facet two pixels thick. Its upper end
        // marks where the top edge begins.
        int topX = angledLine(g2d, xPix-1, drawAngle, yExtent);

        // Blank out the region outside the facet
        final int topLeft = topX;
        // Lower end of the facet line, mirrored from the upper end around its center at xPix.
        final int botLeft = xPix + (xPix - topX);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        
        int size = Math.abs(topX - xPix);
        --xPix;
        g2d.setColor(Color.WHITE);
        // Fills with white, one pixel column at a time, everything left of the left facet. It
        // stops once the line's upper end (xPix + size) is off the panel at x <= 0. Antialiasing
        // is off so that adjacent one-pixel lines leave no gaps.
        while (xPix + size > 0) {
            --xPix;
            angledLine(g2d, xPix, drawAngle, (int) Math.round(this.yScale * this.owner.getModel().getWidth()));
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw right facet line
        g2d.setColor(Color.DARK_GRAY);
        angle = this.owner.getModel().getRightFacetAngle();
        drawAngle = Math.atan(Math.tan(angle) / (this.xScale / this.yScale));
        intersect.setLocation(this.owner.getModel().getLength(), 0.0);
        xPix = this.centerXPix - (int) Math.round((this.centerZ - this.owner.getModel().getLength()) * this.xScale);

        angledLine(g2d, xPix, drawAngle, yExtent);
        topX = angledLine(g2d, xPix + 1, drawAngle, yExtent);

        // Blank out the region outside the facet
        final int topRight = topX; 
        final int botRight = xPix + (xPix - topX);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        
        size = Math.abs(topX - xPix);
        ++xPix;
        g2d.setColor(Color.WHITE);
        // Mirrors the left-side fill: steps right until the line's far end (xPix - size) passes
        // the panel width, blanking the region beyond the right facet.
        while (xPix - size < width) {
            ++xPix;
            angledLine(g2d, xPix, drawAngle, (int) Math.round(this.yScale * this.owner.getModel().getWidth()));
        }
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setColor(Color.BLACK);
        g2d.drawLine(topLeft, yTop, topRight, yTop);
        g2d.drawLine(botLeft, yBot, botRight, yBot);
    }

    /**
     * Draws the path between grating lines.
     *
     * @param g2d the graphics context
     * @param path the optical path
     * @param topHeight the Y coordinate of the top of the region to draw
     * @param height the total height of the panel
     * @param minLine the index of the first grating line to draw
     * @param maxLine the index of the last grating line to draw
     */
    private void drawOpticalPaths(final Graphics2D g2d, final OpticalPath path,
                                  final int topHeight, final int height, final int minLine, final int maxLine) {

        final int yCenter = topHeight + ((height - topHeight - BORDER - 2) / 2);
        int xPix1;
        int yPix1;
        int xPix2;
        int yPix2;

        g2d.setColor(Color.RED);

        // Only the segments within both the path and the visible line range are drawn. The facet
        // segments are added only when the visible range reaches the facet's region.
        final int start = Math.max(path.leftFacet.inRegion, minLine);
        final int end = Math.min(path.rightFacet.inRegion - 1, maxLine);
        if (start == path.leftFacet.inRegion) {
            xPix1 = this.centerXPix - (int) Math.round((this.centerZ - path.leftFacet.getPosX()) * this.xScale);
            yPix1 = yCenter - (int) Math.round(this.yScale * path.leftFacet.getPosY());

            xPix2 = this.centerXPix - (int) Math.round((this.centerZ - path.interfaces[start].getPosX()) * this.xScale);
            yPix2 = yCenter - (int) Math.round(this.yScale * path.interfaces[start].getPosY());
            g2d.drawLine(xPix1, yPix1, xPix2, yPix2);
        }

        // Each step joins interface i to interface i+1, so the loop stops before end.
        for (int i = start; i < end; ++i) {
            xPix1 = this.centerXPix - (int) Math.round((this.centerZ - path.interfaces[i].getPosX()) * this.xScale);
            yPix1 = yCenter - (int) Math.round(this.yScale * path.interfaces[i].getPosY());
            
            xPix2 = this.centerXPix - (int) Math.round((this.centerZ - path.interfaces[i + 1].getPosX()) * this.xScale);
            yPix2 = yCenter - (int) Math.round(this.yScale * path.interfaces[i + 1].getPosY());
            g2d.drawLine(xPix1, yPix1, xPix2, yPix2);
        }

        if (end == path.rightFacet.inRegion - 1) {
            xPix1 = this.centerXPix - (int) Math.round((this.centerZ - path.interfaces[end].getPosX()) * this.xScale);
            yPix1 = yCenter - (int) Math.round(this.yScale * path.interfaces[end].getPosY());

            xPix2 = this.centerXPix - (int) Math.round((this.centerZ - path.rightFacet.getPosX()) * this.xScale);
            yPix2 = yCenter  - (int) Math.round(this.yScale * path.rightFacet.getPosY());
            g2d.drawLine(xPix1, yPix1, xPix2, yPix2);
        }
    }

    /**
     * Draws the waves in the optical path.
     *
     * @param g2d the graphics context
     * @param path the optical path
     * @param topHeight the Y coordinate of the top of the region to draw
     * @param width the total width of the panel
     * @param height the total height of the panel
     * @param minLine the index of the first grating line to draw
     * @param maxLine the index of the last grating line to draw
     */
    private void drawWaves(final Graphics2D g2d, final OpticalPath path,
                           final int topHeight, final int width, final int height,
                           final int minLine, final int maxLine) {

        // Resetting the previous point stops the red sum curve from joining this frame's first
        // sample to the last sample of an earlier frame.
        this.priorX = -1;
        this.priorY = -1;

        // Half the drawing height, capped at 100 pixels, is the pixel length of a unit amplitude.
        this.maxAmpl = Math.min((height - topHeight - BORDER - 2) / 2, 100);

        final OpticalPathGainBehavior gain0 = path.getGain(0.0);

        // Left air region (extend from -width/2 to left facet)
        if (minLine <= path.leftFacet.inRegion) {
            final double atmos = path.leftIndex;
            // Free-space wavenumber 2*pi*n/lambda in the outer medium. The inner regions use the
            // path's k0 scaled by the region index instead.
            double ki = 2.0 * Math.PI * atmos / this.owner.getWavelength();

            double tan = Math.tan(path.leftFacet.angleIn);

            this.rWave.set(gain0.incidentReal, gain0.incidentImag);
            this.lWave.set(gain0.reflectedReal, gain0.reflectedImag);

            // Each amplitude is multiplied by the current phase so that changing the phase
            // animates the waves.
            this.rWave.mul(this.phase);
            this.lWave.mul(this.phase);

            // Samples one per pixel leftward from the facet out to half the panel width. The
            // distance is negative so the phase runs back from the facet.
            for (int j = -(width / 2); j < 0; ++j) {
                final double deltaZ = j / this.xScale;
                final double deltaY = deltaZ * tan;
                final double dist = -Math.sqrt(deltaZ * deltaZ + deltaY * deltaY);

                drawWaveLine(g2d, path.leftFacet.getPosX() + deltaZ, path.leftFacet.getPosY() + deltaY, ki, dist);
            }

            // Left facet to first interface in region
            final double index = this.owner.getDerivedData().getIndex(path.leftFacet.inRegion);
            ki = index * path.k0;

            tan = Math.tan(path.leftFacet.angleOut);

            this.rWave.set(gain0.leftFacetWave.rWaveReal, gain0.leftFacetWave.rWaveImag);
            this.lWave.set(gain0.leftFacetWave.lWaveReal, gain0.leftFacetWave.lWaveImag);

            this.rWave.mul(this.phase);
            this.lWave.mul(this.phase);

            for (int j = 0; j < width; ++j) {
                final double deltaZ = j / this.xScale;
                // Stops sampling at the next interface so adjacent segments don't overlap.
                if (path.leftFacet.getPosX() + deltaZ >= path.interfaces[path.leftFacet.inRegion].getPosX()) {
                    break;
                }

                final double deltaY = deltaZ * tan;
                final double dist = Math.sqrt(deltaZ * deltaZ + deltaY * deltaY);

                drawWaveLine(g2d, path.leftFacet.getPosX() + deltaZ, path.leftFacet.getPosY() + deltaY, ki, dist);
            }
        }

        for (int i = minLine; i < maxLine; ++i) {
            // Skips lines outside the path's interior interfaces. Each interface i needs interface
            // i+1 to bound its segment.
            if ((i < path.leftFacet.inRegion) || (i > path.rightFacet.inRegion - 2)) {
                continue;
            }

            // Start at interface and extend 'width' or to next interface, whichever is sooner
            // Use wave amplitudes at the proper angle

            final double index = this.owner.getDerivedData().getIndex(i + 1);
            final double ki = index * path.k0;

            final double tan = Math.tan(path.interfaces[i].angleOut);

            this.rWave.set(gain0.interfaceWaves[i].rWaveReal, gain0.interfaceWaves[i].rWaveImag);
            this.lWave.set(gain0.interfaceWaves[i].lWaveReal, gain0.interfaceWaves[i].lWaveImag);

            this.rWave.mul(this.phase);
            this.lWave.mul(this.phase);

            for (int j = 0; j < width; ++j) {
                final double deltaZ = j / this.xScale;
                if (path.interfaces[i].getPosX() + deltaZ >= path.interfaces[i + 1].getPosX()) {
                    break;
                }

                final double deltaY = deltaZ * tan;
                final double dist = Math.sqrt(deltaZ * deltaZ + deltaY * deltaY);

                drawWaveLine(g2d, path.interfaces[i].getPosX() + deltaZ,
                                  path.interfaces[i].getPosY() + deltaY, ki, dist);
            }
        }

        if (maxLine >= path.rightFacet.inRegion - 1) {
            // Last interface to right facet
            final double index = this.owner.getDerivedData().getIndex(path.rightFacet.inRegion);
            double ki = index * path.k0;

            double tan = Math.tan(path.interfaces[path.rightFacet.inRegion - 1].angleOut);

            this.rWave.set(gain0.interfaceWaves[path.rightFacet.inRegion - 1].rWaveReal,
                           gain0.interfaceWaves[path.rightFacet.inRegion - 1].rWaveImag);

            this.lWave.set(gain0.interfaceWaves[path.rightFacet.inRegion - 1].lWaveReal,
                           gain0.interfaceWaves[path.rightFacet.inRegion - 1].lWaveImag);

            this.rWave.mul(this.phase);
            this.lWave.mul(this.phase);

            for (int j = 0; j < width; ++j) {
                final double deltaZ = j / this.xScale;
                if (path.interfaces[path.rightFacet.inRegion - 1].getPosX() + deltaZ >= path.rightFacet.getPosX()) {
                    break;
                }

                final double deltaY = deltaZ * tan;
                final double dist = Math.sqrt(deltaZ * deltaZ + deltaY * deltaY);

                drawWaveLine(g2d, path.interfaces[path.rightFacet.inRegion - 1].getPosX() + deltaZ,
                             path.interfaces[path.rightFacet.inRegion - 1].getPosY() + deltaY, ki, dist);
            }

            // Right facet to 'width/2'
            final double atmos = path.rightIndex;
            ki = 2.0 * Math.PI * atmos / this.owner.getWavelength();

            tan = Math.tan(path.rightFacet.angleOut);

            // No left-moving wave beyond the right facet: only the transmitted wave leaves there.
            this.lWave.set(0.0, 0.0);
            this.rWave.set(gain0.rightFacetWave.rWaveReal, gain0.rightFacetWave.rWaveImag);

            this.rWave.mul(this.phase);

            for (int j = 0; j < width / 2; ++j) {
                final double deltaZ = j / this.xScale;
                final double deltaY = deltaZ * tan;
                final double dist = Math.sqrt(deltaZ * deltaZ + deltaY * deltaY);

                drawWaveLine(g2d, path.rightFacet.getPosX() + deltaZ, path.rightFacet.getPosY() + deltaY, ki, dist);
            }
        }
    }

    /**
     * Draw a line representing moment-by-moment amplitude of a wave.
     *
     * @param g2d the graphics context
     * @param baseZ the Z position of the center of the line
     * @param baseY the 'theoretical' Y coordinate of the top of the line (without offset due to waves)
     * @param ki the wavenumber in the region
     * @param dist the distance from the start of the current segment
     */
    private void drawWaveLine(final Graphics2D g2d, final double baseZ, final double baseY, final double ki,
                              final double dist) {

        // Maps model Z to a pixel column relative to the slider position at the panel center.
        final int xPix = this.centerXPix - (int) Math.round((this.centerZ - baseZ) * this.xScale);
        int yPix = this.centerYPix - (int) Math.round(this.yScale * baseY);

        final double ikdImag = ki * dist;

        final double rAmpl = rightAmpl(ikdImag);
        g2d.setColor(Color.BLUE);
        g2d.drawLine(xPix, yPix, xPix, yPix - (int) Math.round(rAmpl * this.maxAmpl));

        final double lAmpl = leftAmpl(ikdImag);
        g2d.setColor(Color.MAGENTA);
        g2d.drawLine(xPix, yPix, xPix, yPix - (int) Math.round(lAmpl * this.maxAmpl));

        // The sum curve is offset by the combined amplitude of both waves.
        yPix -= (int) Math.round((lAmpl + rAmpl) * this.maxAmpl);

        // The first sample only records its point. Later samples join the previous point with a
        // red line showing the sum of both waves.
        if (this.priorX == -1) {
            this.priorX = xPix;
            this.priorY = yPix;
        } else {
            g2d.setColor(Color.RED);
            g2d.drawLine(this.priorX, this.priorY, xPix, yPix);
            g2d.drawLine(this.priorX, this.priorY, xPix, yPix);

            this.priorX = xPix;
            this.priorY = yPix;
        }
    }

    /**
     * Computes the amplitude of a right-moving wave (at a moment in time centered on position '0').
     *
     * @param ikdImag the wavenumber times the distance from the start of the segment
     * @return the amplitude
     */
    private double rightAmpl(final double ikdImag) {

        final double cosTerm = Math.cos(ikdImag);
        final double sinTerm = Math.sin(ikdImag);

        // Real part of rWave times e^(i*kd), giving the instantaneous value of the right-moving
        // wave.
        return this.rWave.real * cosTerm - this.rWave.imag * sinTerm;
    }

    /**
     * Computes the amplitude of a left-moving wave (at a moment in time centered on position '0').
     *
     * @param ikdImag the wavenumber times the distance from the start of the segment
     * @return the amplitude
     */
    private double leftAmpl(final double ikdImag) {

        // Uses e^(-i*kd) because this wave travels in the opposite direction.
        final double cosTerm = Math.cos(-ikdImag);
        final double sinTerm = Math.sin(-ikdImag);

        return this.lWave.real * cosTerm - this.lWave.imag * sinTerm;
    }
    
    /**
     * Draws a line centered on a given X coordinate, with a given angle with respect to the horizontal, and
     * extending for a certain height.
     *
     * @param g2d the graphics context
     * @param xPix the X pixel coordinate at which the line is centered
     * @param angle the angle with respect to the horizontal
     * @param yExtent the height of the line in pixels
     * @return the x coordinate of the upper end of the line
     */
    private int angledLine(final Graphics2D g2d, final int xPix, final double angle,
                           final int yExtent) {

        // Half the height divided by the tangent gives the horizontal half-run. Example: height
        // 100 at 45 degrees gives dx = 50. A vertical (pi/2) angle gives dx of about 0.
        final int dx = (int) Math.round((yExtent / 2) / Math.tan(angle));

        g2d.drawLine(xPix - dx, this.centerYPix + (yExtent / 2), xPix + dx, this.centerYPix - (yExtent / 2));

        // The upper end lies at +dx because screen Y grows downward.
        return xPix + dx;
    }
}
