package modeling.em;

import com.srbenoit.log.ObjLogger;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * An analysis of a device for the integral lens EM model.  This class runs the analysis on a worker thread.
 */
public abstract class AbstractDeviceAnalysis extends SwingWorker<String, String> {

    /** Html element constants. */
    protected static final String BEGIN_ROW = "<tr><td>";
    /**
     * These fragments are written without escaping, so any text placed between them goes into the
     * report as raw HTML.
     */
    protected static final String CELL_SEP = "</td><td>";
    protected static final String END_ROW = "</td></tr>";
    protected static final String ESUP = " e<sup>";
    protected static final String ENDSUP = "</sup>";
    protected static final String HR = "<hr/>";
    protected static final String STARTHEAD = "<h3>";
    protected static final String ENDHEAD = "</h3>";

    /** The image format. */
    protected static final String IMG_TYPE = "PNG";

    /** The device model to analyze. */
    protected final transient DeviceModel model;

    /** The base directory for creating the HTML document. */
    protected final transient File outputDir;

    /** The name prefix for the HTML report and associated image files. */
    protected final transient String prefix;

    /** A label in which to report status. */
    protected final transient JLabel status;

    /** A progress bar in which to show progress. */
    protected final transient JProgressBar progressBar;

    /** The logger. */
    protected static final ObjLogger LOG = new ObjLogger();

    /**
     * Constructs a new {@code AbstractDeviceAnalysis}.
     *
     * @param theModel   the device model to be aalyzed (will not be altered)
     * @param statusLbl  a label in which to report status
     * @param statusProg a progress bar in which to show progress
     */
    public AbstractDeviceAnalysis(final DeviceModel theModel, final JLabel statusLbl, final JProgressBar statusProg) {

        this.model = theModel;

        // A timestamp in the default name keeps repeated runs from suggesting the same file name.
        // Month names follow the default locale.
        final SimpleDateFormat df = new SimpleDateFormat("MMM-d_HH-mm-ss", Locale.getDefault());
        String name = "Device " + theModel.getName() + " Analysis " + df.format(new Date()) + ".html";

        final JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setSelectedFile(new File(name));
        chooser.setDialogTitle("Save Device Analysis");
        // This runs in the constructor, so construction must happen on the event dispatch thread,
        // and it blocks until the user answers the dialog.
        final int result = chooser.showSaveDialog(null);

        if (result == JFileChooser.APPROVE_OPTION) {
            final File selected = chooser.getSelectedFile();
            LOG.fine("Selected file is ", selected);

            // The report and its images go next to the chosen file.
            this.outputDir = selected.getParentFile();

            name = selected.getName();
            // Strips only the last extension. For example, "run.v2.html" gives the prefix
            // "run.v2", and a name with no dot is used as is.
            final int index = name.lastIndexOf('.');

            if (index == -1) {
                this.prefix = name;
            } else {
                this.prefix = name.substring(0, index);
            }
        } else {
            // A cancelled dialog leaves both fields null. doInBackground checks outputDir and then
            // writes nothing.
            this.outputDir = null;
            this.prefix = null;
        }

        this.status = statusLbl;
        this.progressBar = statusProg;
    }

    /**
     * Performs the operation in a background thread, sending progress updates to the UI thread through the "publish"
     * method.
     *
     * @return the text "Done"
     */
    @Override
    protected String doInBackground() {

        if (this.outputDir != null) {
            final File htmlFile = new File(this.outputDir, this.prefix + ".html");
            // The stream is closed on success and when an exception is thrown.
            try (PrintStream stream = new PrintStream(new FileOutputStream(htmlFile))) {
                stream.println("<html>");
                stream.println("<head>");
                stream.print("  <title>");
                stream.print("Analysis of DFB Laser Device with Chirped Grating");
                stream.println("</title>");

                writeCSS(stream);

                stream.println("</head>");
                stream.println("<body>");
                stream.println("<h1>Analysis of DFB Laser Device with Chirped Grating</h1>");
                stream.println("<p>");
                stream.print("Device: ");
                stream.print(this.model.getName());
                stream.println("<br/>");
                stream.print("Normalized pump stripe position: ");
                stream.print(this.model.getStripePos());
                stream.println("<br/>");
                stream.print("Output File: ");
                stream.println(htmlFile.getAbsolutePath());

                stream.println("</p>");
                stream.println(HR);
                stream.println("");

                // The sections are written in this order, and each subclass method appends its
                // HTML into the body of the report.
                writeConfig(stream);
                stripeDetails(stream);
                analyzeNoGain(stream);
                findLasingModes(stream);

                stream.println("");
                stream.println("</body>");
                stream.println("</html>");
                // The file is closed before the browser is asked to open it, so the browser sees
                // the full content.
                stream.close();

                // Throws UnsupportedOperationException where Desktop is unavailable; the catch
                // below reports it like any other failure.
                Desktop.getDesktop().browse(htmlFile.toURI());
            } catch (final Exception e) {
                // Catching Exception covers IOException from subclasses as well as runtime
                // failures, so each is logged and shown as a status message.
                LOG.severe("Failed", e);

                publish("FAILED: " + e.getMessage());
            }
        }

        // Returns "Done" even when the run failed or was cancelled; failures are reported only
        // through publish.
        return "Done";
    }

    /**
     * Writes the CSS to style the report.
     *
     * @param stream the stream to which to write
     */
    private static void writeCSS(final PrintStream stream) {

        stream.println("  <style media='screen' type='text/css'>");
        stream.println("    body  {font-family: sans-serif;}");
        stream.println("    h1    {font-size: 20pt;}");
        stream.println("    h2    {font-size: 17pt;}");
        stream.println("    h3    {font-size: 15pt;}");
        stream.println("    h4    {font-size: 13pt;}");
        stream.println("    p     {font-size: 11pt;}");
        stream.println("    table {border: 1px solid #222222;}");
        stream.println(
                "    th    {font-size: 11pt; border: 1px solid #BBBBBB; padding: 2px 5px; background-color:#EEEEEE;}");
        stream.println("    td    {font-size: 11pt; border: 1px solid #BBBBBB; padding: 2px 5px;}");
        stream.println("  </style>");
    }

    /**
     * Writes configuration information to an HTML stream.
     *
     * @param stream the print stream to which to write
     */
    private void writeConfig(final PrintStream stream) {

        final ILModel ilModel = this.model.getILModel();
        final LensModel lens = ilModel.getLens();

        stream.print("<h2>I.L. Pattern: ");
        stream.print(ilModel.getName());
        stream.println("</h2>");
        stream.print("<h3>Lens</h3>");
        stream.println("<ul>");
        stream.print("  <li>Name: ");
        stream.print(lens.getName());
        stream.println("</li>");
        stream.print("  <li>Type: ");
        stream.print(lens.getType().getLabel());
        stream.println("</li>");
        stream.print("  <li>Diameter: ");
        stream.print(lens.getDiameterMM());
        stream.println(" mm</li>");
        stream.print("  <li>Front Radius: ");
        double rad = lens.getFrontRadiusMM();
        // An infinite radius means a flat surface, printed as text rather than as a number.
        if (Double.isInfinite(rad)) {
            // Uses print rather than println, so the next list item follows on the same output
            // line.
            stream.print("infinite</li>");
        } else {
            stream.print(rad);
            stream.println(" mm</li>");
        }
        stream.print("  <li>Back Radius: ");
        rad = lens.getBackRadiusMM();
        if (Double.isInfinite(rad)) {
            stream.print("infinite</li>");
        } else {
            stream.print(rad);
            stream.println(" mm</li>");
        }
        stream.print("  <li>Thickness: ");
        stream.print(lens.getThicknessMM());
        stream.println(" mm</li>");
        stream.print("  <li>Refractive Index: ");
        stream.print(lens.getRefrIndex());
        stream.println("</li>");
        stream.println("</ul>");

        stream.print("<h3>I.L. Incident Light</h3>");
        stream.println("<ul>");
        stream.print("  <li>Wavelength (lambda): ");
        // Values stored in micrometres are multiplied by 1000 to show nanometres. For example,
        // 0.98 becomes 980.0 nm.
        stream.print(ilModel.getWavelengthU() * 1000.0);
        stream.println(" nm</li>");
        stream.print("  <li>Angle (psi): ");
        stream.print(ilModel.getPsiDeg());
        stream.println(" degrees</li>");
        stream.print("  <li>Back Focal Length: ");
        stream.print(ilModel.getBackFocalLengthMM());
        stream.println(" mm</li>");
        stream.print("  <li>Foci offset from lens axis: ");
        stream.print(ilModel.getFociOffsetMM());
        stream.println(" mm</li>");
        stream.println("</ul>");

        stream.print("<h3>Projection Plane</h3>");
        stream.println("<ul>");
        stream.print("  <li>Z distance behind lens at center: ");
        stream.print(ilModel.getZCenterMM());
        stream.println(" mm</li>");
        stream.print("  <li>Tilt angle (theta) about X axis: ");
        stream.print(ilModel.getThetaDeg());
        stream.println(" degrees</li>");
        stream.println("</ul>");

        final OrientedRectangle region = ilModel.getTestRegion();
        stream.print("<h3>Location of Device (relative to projection plane)</h3>");
        stream.println("<ul>");
        stream.print("  <li>Device length (in Y axis direction): ");
        stream.print(region.getLengthMM());
        stream.println(" mm</li>");
        stream.print("  <li>Device width (in X axis direction): ");
        stream.print(region.getWidthMM());
        stream.println(" mm</li>");
        stream.print("  <li>Location of center of device on projection plane: (");
        stream.print(region.getCenterXMM());
        stream.print(", ");
        stream.print(region.getCenterYMM());
        stream.println(") mm</li>");
        stream.print("  <li>Rotation angle of device (about its center): ");
        stream.print(region.getAngleDeg());
        stream.println(" deg</li>");
        stream.print("  <li>Grating period at center of device: ");
        stream.print(ilModel.getCenterPeriodU() * 1000.0);
        stream.println(" nm</li>");
        stream.print("  <li>Lateral chirp along device centerline: ");
        stream.print(ilModel.getLateralChirpU() * 1000.0);
        stream.println(" nm</li>");
        stream.print("  <li>Longitudinal chirp from center to edge at midpoint: ");
        stream.print(ilModel.getLongitudinalChirpU() * 1000.0);
        stream.println(" nm</li>");
        stream.println("</ul>");
        stream.println(HR);
        stream.println("");
    }

    /**
     * Finds and documents the contribution from each stripe location.
     *
     * @param stream the print stream to which to write
     * @throws IOException if there is a problem writing to the HTML stream
     */
    protected abstract void stripeDetails(PrintStream stream) throws IOException;

    /**
     * Analyzes the device without optical gain.
     *
     * @param stream the print stream to which to write
     * @throws IOException if there is a problem writing to the HTML stream
     */
    protected abstract void analyzeNoGain(PrintStream stream) throws IOException;

    /**
     * Finds and documents the optical gain at each potential lasing mode.
     *
     * @param stream the print stream to which to write
     * @throws IOException if there is a problem writing to the HTML stream
     */
    protected abstract void findLasingModes(PrintStream stream) throws IOException;

    /**
     * Event handler called on the event dispatch thread when {@code publish} has been called in the worker thread.
     *
     * @param chunks the strings sent to {@code publish} in the worker thread; the last one is shown as status
     */
    @Override
    protected void process(final List<String> chunks) {

        // Publish calls may be merged into one batch, so only the newest message is shown.
        final String stat = chunks.get(chunks.size() - 1);
        this.status.setText(stat);
        // The bar shows the worker's progress property, which subclasses are expected to update
        // with setProgress.
        this.progressBar.setValue(getProgress());
    }

    /** Event handler called on the event dispatch thread after the {@code doInBackground} method is finished. */
    @Override
    protected void done() {

        // Resets the status display, but a failure's message stays on screen.
        this.progressBar.setValue(0);
        if (!this.status.getText().startsWith("FAILED")) {
            this.status.setText("");
        }
    }
}
