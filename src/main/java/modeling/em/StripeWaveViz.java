package modeling.em;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import type.Complex;

/**
 * The <code>Visualization</code> that displays forward and backward complex
 * electromagnetic waves along an optical gain/loss stripe.
 */
public class StripeWaveViz extends Visualization implements Runnable {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The default offset from top to draw axis. */
    private static final int BORDER = 10;

    /** The minimum pixels per line column for complex waves. */
    private static final int MIN_PIX_PER_LINE = 16;

    /** The default preferred width. */
    private static final int PREFERRED_WIDTH = 1000;

    /** The wavelength currently being considered. */
    private transient double wavelength;

    /** The rotation angle of the phasor (in degrees). */
    private transient double phaseAngle;

    /** The top part of this visualization (complex envelope/phasors). */
    private final transient StripeWaveVizTop top;

    /** The bottom part of this visualization (single wave instantaneous). */
    private final transient StripeWaveVizBottom bottom;

    /** The stripe whose waves we are visualizing. */
    private transient Stripe stripe;
    
    /** The stripe model. */
    private transient StripeModel model;

    /** The derived data for the current wavelength. */
    private transient StripeDerivedData derived;

    /** The position of the slider selector within the stripe. */
    private transient double sliderPos;

    /** The animation thread that finished started. */
    private transient Thread animator;

    /**
     * Constructs a new <code>StripeWaveViz</code>.
     */
    public StripeWaveViz() {

	super(PREFERRED_WIDTH, PREFERRED_WIDTH * 2 / 3);
	
	this.stripe = null;
	this.model = null;
	
	this.setFont(new Font("Arial", Font.PLAIN, 13));

	top = new StripeWaveVizTop(this);
	bottom = new StripeWaveVizBottom(this);
	this.addMouseListener(top);
	this.addMouseMotionListener(top);

	this.sliderPos = 0.0;
    }

    /**
     * Accessor method.
     * 
     * @return the model
     */
    public StripeModel getModel() {
	
	return model;
    }
    
    /**
     * Accessor method.
     * 
     * @return derived stripe data
     */
    public StripeDerivedData getDerivedData() {
	
	return this.derived;
    }
    
    /**
     * Accessor method.
     * 
     * @return current wavelength
     */
    public double getWavelength() {
	
	return this.wavelength;
    }
    
    /**
     * @see modeling.em.Visualization#setData(String, Object)
     */
    @Override
    public void setData(final String key, final Object data) {

	if ("Stripe".equals(key)) {
	    this.stripe = (Stripe) data;
	    this.model = this.stripe.getModel();
	    
	    // Each new stripe starts at its estimated Bragg wavelength.
	    this.wavelength = model.estimateBraggWavelength();
	    this.derived = stripe.getDerived(wavelength, true);
	    
	    update(0.0);
	    
	} else if ("Wavelength".equals(key) && this.stripe != null) {
	    
	    this.wavelength = (Double) data;
	    this.derived = stripe.getDerived(wavelength, true);
	    
	    update(0.0);
	}
    }

    /** 
     * Sets the slider thumb position.
     * 
     * @param newPos the new position (0 to 1)
     */
    public void setSliderPos(final double newPos) {
	
	this.sliderPos = newPos;
	update(0.0);
    }
    
    /**
     * Gets the slider thumb position.
     * 
     * @return the position (0 to 1)
     */
    public double getSliderPos() {
	
	return sliderPos;
    }
    
    /**
     * @see modeling.em.Visualization#finished()
     */
    @Override
    public void finished() {

	// A later call, after a new data set, leaves the running animation to show it.
	if (this.animator == null || !this.animator.isAlive()) {
	    this.animator = new Thread(this);
	    this.animator.setDaemon(true);
	    this.animator.start();
	}
    }

    /**
     * Runs this animation.
     */
    @Override
    public void run() {

	// Animates until the view's window is disposed, so closing the view ends the thread.
	while (isDisplayable()) {

	    synchronized (synch) {
		// Advance the phase angle and get new phasor

		this.phaseAngle -= 15.0;
		// Keeps the phase angle in the range 0 to 360. Stepping down by 15 degrees every 100 ms
		// gives a full turn in 2.4 s.
		if (this.phaseAngle < 0.0) {
		    this.phaseAngle += 360.0;
		}

		final double rad = Math.toRadians(this.phaseAngle);
		final Complex phase = new Complex(Math.cos(rad), Math.sin(rad));

		// The new phasor is set under synch so drawAll never uses a half-updated phase.
		bottom.setPhase(phase);
	    }

	    needsRedraw = true;
	    this.repaint();

	    synchronized (synch) {
		try {
		    synch.wait(100);
		} catch (final InterruptedException ex) {
		    // Being here is okay, so we do nothing
		}
	    }
	}
    }

    /**
     * @see modeling.em.Visualization#redraw(Graphics2D)
     */
    @Override
    protected void redraw(final Graphics2D g2d) {
	
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
	RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

	final int width = getWidth();
	final int height = getHeight();

	if (this.stripe != null && this.stripe.hasWavelength(this.wavelength)) {
	    drawAll(g2d, width, height);
	}
    }

    /**
     * Draws the complex stripe wave visualization.
     * 
     * @param g2d
     *            the graphics environment
     * @param width
     *            the width in pixels
     * @param height
     *            the height in pixels
     */
    private void drawAll(final Graphics2D g2d, final int width,
	    final int height) {

	// Get metric information
	final FontMetrics fm = g2d.getFontMetrics();

	final double root2Over2 = Math.sqrt(2.0) / 2.0;

	final int effWidth = Math.max(width - 20, 10);

	// Scale the top drawing so it fits the available width
	final double topScale = (effWidth - 2)
		/ (this.model.getLength() + this.model.getWidth()
			* root2Over2);

	final int thickness = fm.getHeight() + 3;
	final int topHeight = (int) Math.round(2 * BORDER + thickness
		+ this.model.getWidth() * topScale * root2Over2 + thickness);

	final int botHeight = Math.max(height - topHeight - 10 - 2, 10);

	final double botScaleY = botHeight / this.model.getWidth();

	double botScaleX = botScaleY;

	synchronized (synch) {
	    int pixPerLine = (int) (botScaleX
		    * this.model.getAvgGratingPeriod() / 2.0);

	    // The horizontal scale is raised in steps of 2, 5 or 10 until half a grating period spans
	    // at least 16 pixels, so the wave columns stay distinguishable.
	    while (pixPerLine < MIN_PIX_PER_LINE) {
		if ((int) (botScaleX * 2.0
			* this.model.getAvgGratingPeriod() / 2.0) >= MIN_PIX_PER_LINE) {

		    botScaleX *= 2.0;
		    break;
		}

		if ((int) (botScaleX * 5.0
			* this.model.getAvgGratingPeriod() / 2.0) >= MIN_PIX_PER_LINE) {

		    botScaleX *= 5.0;
		    break;
		}

		botScaleX *= 10.0;

		pixPerLine = (int) (botScaleX
			* this.model.getAvgGratingPeriod() / 2.0);
	    }

	    // The fraction of the stripe visible in the bottom view at this scale, capped at 1. It
	    // sets the window width shown on the top drawing.
	    final double visPortion = Math.min(1.0, effWidth / (botScaleX * this.model.getLength()));

	    final int window = (int) Math.round(visPortion
		    * this.model.getLength() * topScale);

	    top.draw(g2d, topScale, window);
	    bottom.draw(g2d, topHeight, width, height, botScaleX, botScaleY, visPortion);
	}
    }
}
