package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

/**
 * A panel that displays plots and other data that test and display the performance of a laser stripe.
 */
public class StripeAnalysisPanel extends LoggedPanel {

    /** A UID. */
    private static final long serialVersionUID = 1285590252159295080L;

    /** Data name. */
    public static final String STRIPE = "Stripe";

    /** Data name. */
    public static final String WAVELENGTH = "Wavelength";

    /** The saved tab titles. */
    private static final String[] TITLES = new String[] { "Transmission/Reflection", "M11 Norm", "Field Intensity",
            "Field Visualization" };

    /** The plot visualizers. */
    private final transient Visualization[] visualizations;

    /** The tab panel. */
    private final transient JTabbedPane tabs;

    /**
     * Constructs a new <code>StripeAnalysisPanel</code>.
     */
    public StripeAnalysisPanel() {

        super(new BorderLayout(5, 5));

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The visualizations must follow the order of TITLES, because tab index i pairs title i
        // with visualization i.
        this.visualizations = new Visualization[TITLES.length];
        this.visualizations[0] = new StripeSpectrumViz();
        this.visualizations[1] = new StripeM11NormViz();
        this.visualizations[2] = new StripeIntensityViz();
        this.visualizations[3] = new StripeWaveViz();

        this.tabs = new JTabbedPane();
        for (int i = 0; i < TITLES.length; ++i) {
            tabs.addTab(TITLES[i], this.visualizations[i]);
        }
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Sets the wavelengths for which data will be plotted.
     *
     * @param wlens an array of wavelengths, in nanometers
     */
    public void setWavelengths(final double[] wlens) {

        for (final Visualization viz : this.visualizations) {
            viz.setDomain(wlens);
        }
    }

    /**
     * Sets the stripe for which data will be plotted.
     *
     * @param stripe a stripe
     */
    public void setStripe(final Stripe stripe) {

        // Every visualization receives the same stripe under the STRIPE key.
        for (int i = 0; i < this.visualizations.length; ++i) {
            this.visualizations[i].setData(STRIPE, stripe);
        }
    }

    /**
     * Sets the wavelength for which data will be plotted.
     *
     * @param wlen a wavelength, in nanometers
     */
    public void setWavelength(final double wlen) {

        for (int i = 0; i < this.visualizations.length; ++i) {
            this.visualizations[i].setData(WAVELENGTH, Double.valueOf(wlen));
        }
    }

    /**
     * Updates the analysis. This should be called as each wavelength is completed to display partial data and plots.
     *
     * @param wlen the wavelength for which data was updated
     */
    public void update(final double wlen) {

        // Called once per finished wavelength, so each visualization can show partial results.
        for (final Visualization viz : this.visualizations) {
            viz.update(wlen);
        }
    }

    /**
     * To be called when all analysis has completed, has been canceled, or a stopping error has occurred. The panel will reset internal
     * status in preparation for another analysis.
     */
    public void finished() {

        for (final Visualization viz : this.visualizations) {
            viz.finished();
        }

        // Titles are restored here, since visualizations may change tab titles while an analysis
        // runs.
        for (int i = 0; i < TITLES.length; ++i) {
            tabs.setTitleAt(i, TITLES[i]);
        }
    }
}
