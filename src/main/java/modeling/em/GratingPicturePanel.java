package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;

/**
 * A panel to illustrate the optical grating structure of a gain chip.
 */

public class GratingPicturePanel extends LoggedPanel {

    /** Serial version ID. */
    private static final long serialVersionUID = -742236797826191814L;

    /** Colors used to show the different structure layers. */
    private static final Color[] COLORS = new Color[7];
    static {
        // Seven pastel shades; layers beyond the seventh reuse colors cyclically in renderStack.
        COLORS[0] = new Color(200, 200, 200);
        COLORS[1] = new Color(255, 200, 200);
        COLORS[2] = new Color(200, 255, 200);
        COLORS[3] = new Color(200, 200, 255);
        COLORS[4] = new Color(255, 255, 200);
        COLORS[5] = new Color(255, 200, 255);
        COLORS[6] = new Color(200, 255, 255);
    }

    /** Growth structure model for peak regions. */
    private GrowthStructureModel peakStruct;

    /** Growth structure model for valley regions. */
    private GrowthStructureModel valleyStruct;

    /** Grating duty cycle. */
    private double dutyCycle;

    /** Grating period. */
    private double period;

    /**
     * Create a new GratingPicturePanel.
     */
    public GratingPicturePanel() {

        super();

        setPreferredSize(new Dimension(300, 220));
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK));

        this.peakStruct = null;
        this.valleyStruct = null;
    }

    /**
     * Reset the grating structures (this will eliminate any grating picture
     * from the next paint until new structures are set).
     */
    public void reset() {
        this.peakStruct = null;
        this.valleyStruct = null;
    }

    /**
     * Set the grating structures and cause re-draw.
     *
     * @param peak
     *            the grating peak structure (required)
     * @param valley
     *            the grating valley structure (required)
     * @param duty
     *            the grating duty cycle (between 0.0 and 1.0)
     * @param per
     *            the grating period (must be positive)
     */
    public void setStructures(final GrowthStructureModel peak,
            final GrowthStructureModel valley, final double duty,
            final double per) {

        // Checked before any field changes, so a rejected call leaves the previous picture intact.
        if (duty < 0.0 || duty > 1.0) {
            throw new IllegalArgumentException(
                    "Duty cycle must be between 0.0 and 1.0");
        }
        if (per <= 0.0) {
            throw new IllegalArgumentException("Period must be positive");
        }

        this.peakStruct = peak;
        this.valleyStruct = valley;
        this.dutyCycle = duty;
        this.period = per;

        repaint();
    }

    /**
     * Override to paint the grating.
     * 
     * @param grx
     *            the graphic context
     */
    @Override
    public void paintComponent(final Graphics grx) {

        super.paintComponent(grx);

        if (this.peakStruct != null && this.valleyStruct != null) {
            // Scales so that about two and a quarter grating periods fit across the panel.
            final double width = this.period * 2.25;
            // The lower bound of the last region is taken as the total stack height; the taller of
            // the two structures sets the scale.
            final double height1 = this.peakStruct
                    .getRegionLowerBound(this.peakStruct.getNumRegions() - 1);
            final double height2 = this.valleyStruct
                    .getRegionLowerBound(this.valleyStruct.getNumRegions() - 1);
            final double height = Math.max(height1, height2);

            final double xScale = getWidth() / width;
            // The 1.4 factor leaves vertical margin around the stack, and the smaller of the two
            // scales keeps the aspect ratio.
            final double yScale = getHeight() / (height * 1.4);
            
            final double scale = Math.min(xScale, yScale);

            render(grx, scale, height);
        }
    }

    /**
     * Render the grating periods using a scaling factor that was calculated
     * based on the panel's size.
     *
     * @param grx
     *            the graphic context
     * @param scale
     *            the scaling factor
     * @param height
     *            the actual thickness of the structure to be used to scale it
     *            vertically
     */
    private void render(final Graphics grx, final double scale,
            final double height) {

        // A period is at least two pixels wide, so a stack much taller than the period still
        // leaves room for a peak and a valley and the loops below advance.
        final int perWidth = Math.max(2, (int) Math.round(scale * this.period));
        int peakWidth = (int) Math.round(scale * this.period * this.dutyCycle);
        // Forces each peak and valley to be at least one pixel wide so both structures are visible
        // at extreme duty cycles; at 1.0 the peak is narrowed by one pixel to leave room for a
        // valley.
        if (peakWidth == 0) {
            peakWidth = 1;
        }
        int valleyWidth = perWidth - peakWidth;
        if (valleyWidth == 0) {
            peakWidth--;
            valleyWidth = 1;
        }

        // Steps left by whole periods from near the right edge until x is at or before 0, so the
        // pattern starts off-screen and fills the panel with no gap on the left.
        int x = getWidth() - perWidth / 2;
        while (x > 0) {
            x = x - perWidth;
        }

        while (x < getWidth()) {
            renderStack(grx, x, peakWidth, this.peakStruct, scale, height);
            x = x + peakWidth;
            renderStack(grx, x, valleyWidth, this.valleyStruct, scale, height);
            x = x + valleyWidth;
        }
    }

    /**
     * Render a single stripe.
     *
     * @param grx
     *            the graphic context
     * @param x
     *            the x-position of left edge of stripe, in pixels
     * @param width
     *            the width of the stripe, in pixels
     * @param stack
     *            the growth structure to use to render vertical structure
     * @param scale
     *            the scaling factor
     * @param height
     *            the actual thickness of the structure to be used to scale it
     *            vertically
     */
    private void renderStack(final Graphics grx, final int x, final int width,
            final GrowthStructureModel stack, final double scale,
            final double height) {

        // The stack is centered vertically; y grows upward in model space, hence the subtraction
        // from the panel midline.
        double yPos = -height / 2.0;
        int yPix = (getHeight() / 2) - (int) Math.round(yPos * scale);
        final int count = stack.getNumRegions();

        grx.setColor(COLORS[0]);
        // The first color fills from the stack bottom to the panel bottom as a substrate block.
        grx.fillRect(x, yPix, width, getHeight() - yPix);
        int yPrior = yPix;
        // Skips region 0 and the last region; each step draws the thickness between consecutive
        // region lower bounds above the previous one.
        for (int i = 1; i < count - 1; ++i) {
            final double top = stack.getRegionLowerBound(i + 1);
            yPos += top - stack.getRegionLowerBound(i);
            yPix = (getHeight() / 2) - (int) Math.round(yPos * scale);

            grx.setColor(COLORS[i % COLORS.length]);
            grx.fillRect(x, yPix, width, yPrior - yPix);
            yPrior = yPix;
        }
    }
}
