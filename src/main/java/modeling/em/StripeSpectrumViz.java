package modeling.em;

import com.srbenoit.math.graph.Decoration;
import com.srbenoit.math.graph.DiscreteFunction;
import com.srbenoit.math.graph.EnumMarkerStyle;
import com.srbenoit.math.graph.GraphAreaComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import type.Complex;

/**
 * A <code>Visualization</code> to represent the gain/loss spectrum of a given
 * stripe.
 */
public class StripeSpectrumViz extends Visualization {

    /** Generated serial version UID. */
    private static final long serialVersionUID = -7457460197545851661L;

    /** Label for transmitted intensity curve. */
    private static final String TRAN_INT = "Transmitted Intensity";

    /** Label for reflected intensity curve. */
    private static final String REFL_INT = "Reflected Intensity";

    /** Label for no gain line phase angle curve. */
    private static final String NO_GAIN = "No Gain";

    /** Label for gain at threshold line phase angle curve. */
    private static final String THR_GAIN = "Threshold Gain";

    /** The default preferred width. */
    private static final int PREFERRED_WIDTH = 1000;

    /** The border around the rendered curves. */
    private static final int BORDER = 5;

    /** The function from which a graph of intensity vs. wavelength is drawn. */
    private final transient DiscreteFunction intensFunction;

    /** The function from which a graph of phase vs. wavelength is drawn. */
    private final transient DiscreteFunction phaseFunction;

    /** The <code>GraphAreaComponent</code> displaying the intensity vs. wl. */
    private final transient GraphAreaComponent intensity;

    /** The <code>GraphAreaComponent</code> displaying the phase vs. wl. */
    private final transient GraphAreaComponent phase;

    /** The stripe whose spectrum we are visualizing. */
    private transient Stripe stripe;

    /** The wavelength currently being considered. */
    private transient double wavelength;

    /** A scratch "complex number" in to which temp. values are copied. */
    private final transient Complex value;

    /** A scratch "complex number" in to which the data is copied. */
    private final transient Complex left;

    /** A scratch "complex number" in to which the data is copied. */
    private final transient Complex right;

    /**
     * Constructs a <code>StripeSpectrumViz</code>.
     */
    public StripeSpectrumViz() {

	// The height is two thirds of the width: 1000 by 666.
	super(PREFERRED_WIDTH, PREFERRED_WIDTH * 2 / 3);

	stripe = null;

	// Each function has 513 samples; setDomain rejects domains of any other length.
	this.intensFunction = new DiscreteFunction("wavelength", "intensity",
		513, new String[] { REFL_INT, TRAN_INT });

	this.phaseFunction = new DiscreteFunction("wavelength", "phase", 513,
		new String[] {});

	this.intensity = new GraphAreaComponent(this.intensFunction);
	// The upper limit of 1.05 gives headroom above unit intensity.
	this.intensity.setRange(0.0, 1.05);
	this.intensity.setMarkerStyle(EnumMarkerStyle.square);
	this.intensity.setMarkerSize(3);

	this.phase = new GraphAreaComponent(this.phaseFunction);
	this.phase.setRange(-Math.PI, +Math.PI);
	this.phase.setMarkerStyle(EnumMarkerStyle.square);
	this.phase.setMarkerSize(3);

	value = new Complex();
	left = new Complex();
	right = new Complex();

	wavelength = 0.0;
    }

    /**
     * @see modeling.em.Visualization#setDomain(double[])
     */
    @Override
    public void setDomain(final double[] dom) {

	super.setDomain(dom);

	final double[] inDom = this.intensFunction.getDomain();
	final double[] phDom = this.phaseFunction.getDomain();

	final int len = dom.length;

	// Only the intensity domain length is checked. The phase domain is assumed to have the same
	// 513 length.
	if (inDom.length != len) {
	    throw new IllegalArgumentException("Domain size mismatch");
	}

	System.arraycopy(dom, 0, inDom, 0, len);
	System.arraycopy(dom, 0, phDom, 0, len);

	this.intensity.setDomain(dom[0], dom[len - 1]);
	this.phase.setDomain(dom[0], dom[len - 1]);
    }

    /**
     * @see modeling.em.Visualization#setData(String, Object)
     */
    @Override
    public void setData(final String key, final Object data) {

	if ("Stripe".equals(key)) {
	    this.stripe = (Stripe) data;
	    // The phase curves are recreated with the two labelled series for every new stripe,
	    // discarding earlier values.
	    this.phaseFunction.reset(513, new String[] { NO_GAIN, THR_GAIN });

	} else if ("Wavelength".equals(key)) {
	    this.wavelength = (Double) data;
	    this.decorate();
	}

	needsRedraw = true;
	this.repaint();
    }

    /**
     * @see modeling.em.Visualization#update(double)
     */
    @Override
    public void update(final double param) {

	if (this.stripe != null) {
	    final double[] wlens = this.stripe.getWavelengths();
	    final double[] dom = this.intensFunction.getDomain();

	    this.decorate();

	    for (final double wlen : wlens) {
		// Only exact matches of a stripe wavelength in the domain are plotted; a wavelength not in
		// the domain is skipped.
		final int index = indexOf(wlen, dom);

		if (index != -1) {
		    final StripeDerivedData derived = stripe.getDerived(wlen, true);
		    final OpticalPath path = derived.getOpticalPath();
		    // Zero gain gives the passive response; a NaN reflected part means no result, and the
		    // point is not updated.
		    OpticalPathGainBehavior gainBehavior = path.getGain(0.0);

		    if (!Float.isNaN(gainBehavior.reflectedReal)) {
			value.set(gainBehavior.reflectedReal,
				gainBehavior.reflectedImag);
			// The squared magnitude of the complex amplitude gives the intensity.
			double yCoord = value.normSquared();
			this.intensFunction.getValues(REFL_INT)[index] = yCoord;

			value.set(gainBehavior.rightFacetWave.rWaveReal,
				gainBehavior.rightFacetWave.rWaveImag);
			yCoord = value.normSquared();
			this.intensFunction.getValues(TRAN_INT)[index] = yCoord;

			// The phase difference is taken between the right- and left-going waves at the
			// interface where the left facet sits.
			final int firstLine = path.leftFacet.inRegion;
			left.set(gainBehavior.interfaceWaves[firstLine].lWaveReal,
				gainBehavior.interfaceWaves[firstLine].lWaveImag);
			right.set(gainBehavior.interfaceWaves[firstLine].rWaveReal,
				gainBehavior.interfaceWaves[firstLine].rWaveImag);
			double diff = right.arg() - left.arg();
			// The difference is wrapped into the range minus pi to pi to match the phase graph's
			// range.
			while (diff < -Math.PI) {
			    diff += 2.0 * Math.PI;
			}
			while (diff > Math.PI) {
			    diff -= 2.0 * Math.PI;
			}
			this.phaseFunction.getValues(0)[index] = diff;
		    }

		    // A threshold gain of 0 is treated as absent, so the second phase curve is left
		    // unfilled.
		    if (stripe.getThresholdGain() != 0.0) {
			gainBehavior = path.getGain(stripe.getThresholdGain());
			if (!Float.isNaN(gainBehavior.reflectedReal)) {
			    final int firstLine = path.leftFacet.inRegion;
			    left.set(gainBehavior.interfaceWaves[firstLine].lWaveReal,
				    gainBehavior.interfaceWaves[firstLine].lWaveImag);
			    right.set(gainBehavior.interfaceWaves[firstLine].rWaveReal,
				    gainBehavior.interfaceWaves[firstLine].rWaveImag);
			    double diff = right.arg() - left.arg();
			    while (diff < -Math.PI) {
				diff += 2.0 * Math.PI;
			    }
			    while (diff > Math.PI) {
				diff -= 2.0 * Math.PI;
			    }
			    this.phaseFunction.getValues(1)[index] = diff;
			}
		    }

		}
	    }
	}

	super.update(param);
    }

    /**
     * Decorates the graph area components to add the vertical line at the
     * current wavelength.
     */
    private void decorate() {

	this.intensity.clearDecorations();
	this.phase.clearDecorations();

	// The line reaches 2.0, past the 1.05 range, so it spans the whole intensity plot.
	Line2D line = new Line2D.Double(this.wavelength, 0.0,
		this.wavelength, 2.0);
	this.intensity.addDecoration(new Decoration(Color.LIGHT_GRAY, null,
		line, null, 0.0f, 0.0f));

	line = new Line2D.Double(this.wavelength, -Math.PI, this.wavelength,
		+Math.PI);
	this.phase.addDecoration(new Decoration(Color.LIGHT_GRAY, null, line,
		null, 0.0f, 0.0f));
    }

    /**
     * Gets the index of a value within an array.
     * 
     * @param val
     *            the value to find
     * @param list
     *            the array to search
     * @return the index of val within list, or -1 if not found
     */
    private static int indexOf(final double val, final double[] list) {

	int index = -1;

	for (int i = 0; i < list.length; i++) {
	    // Exact floating-point equality is used; this works because the wavelengths and the domain
	    // are expected to come from the same values.
	    if (list[i] == val) {
		index = i;
		break;
	    }
	}

	return index;
    }

    /**
     * @see modeling.em.Visualization#redraw(Graphics2D)
     */
    @Override
    protected void redraw(final Graphics2D g2d) {

	// A NaN first domain entry means the domain has not been set, so nothing is drawn.
	if (!Double.isNaN(this.intensFunction.getDomain()[0])) {
	    final int width = getWidth();
	    final int height = getHeight();

	    if (width > 10 && height > 15) {
		// 15 pixels are split between the two graphs for borders and a 5 pixel gap.
		final int areaHeight = (height - 15) / 2;

		final Rectangle2D parent = new Rectangle2D.Double(BORDER,
			BORDER, width - 2 * BORDER, areaHeight);
		this.intensity.render(g2d, parent);

		parent.setFrame(BORDER, BORDER + 5 + areaHeight, width - 2 * BORDER, areaHeight);
		this.phase.render(g2d, parent);
	    }
	}
    }
}
