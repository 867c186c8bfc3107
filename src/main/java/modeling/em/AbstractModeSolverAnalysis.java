package modeling.em;

import com.srbenoit.log.ObjLogger;

import java.awt.Color;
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

/** This {@code AbstractModeSolverAnalysis} executes an electromagnetic mode analysis in the
 * background and generates an HTML report in a user-selected directory.
 */
public abstract class AbstractModeSolverAnalysis extends SwingWorker<String, String> {

    /** Color for row #1 of a generated table. */
    protected static final Color COLOR_1 = new Color(220, 250, 220);

    /** Color for row #2 of a generated table. */
    protected static final Color COLOR_2 = new Color(220, 220, 250);

    /** String to start a row in the table. */
    protected static final String BEGIN_ROW = "<tr><td>";

    /** Start of interior cell in mode text table. */
    protected static final String CELL_SEP = "</td><td>";

    /** End of last cell in a row. */
    protected static final String END_ROW = "</td></tr>";

    /** String to start a superscript. */
    protected static final String ESUP = " e<sup>";

    /** String to end a superscript. */
    protected static final String ENDSUP = "</sup>";

    /** The HR element */
    protected static final String HR = "<hr/>";

    /** Start header. */
    protected static final String STARTHEAD = "<h3>";

    /** End header. */
    protected static final String ENDHEAD = "</h3>";

    /** The type of file to write. */
    protected static final String IMG_TYPE = "PNG";

    /** The growth structure. */
    protected final transient GrowthStructure struct;

    /** The wavelength of interest. */
    protected final transient double wlen;

    /** The minimum wavelength of interest. */
    protected final transient double wlenMin;

    /** The maximum wavelength of interest. */
    protected final transient double wlenMax;

    /** The directory in which to write files. */
    protected final transient File outputDir;

    /** The file prefix for the generated file structure. */
    protected final transient String prefix;

    /** The EM status label. */
    protected final transient JLabel status;

    /** The EM progress bar. */
    protected final transient JProgressBar progressBar;

    /** The growth structure panel. */
    protected final transient GrowthStructureModelPanel panel;

    /** A class-wide logger. */
    protected static final ObjLogger LOG = new ObjLogger();

    /**
     * Constructs a new {@code AbstractModeSolverAnalysis}.
     *
     * @param theStruct the growth structure
     * @param wavelength the vacuum wavelength of interest, in microns
     * @param statusLbl the status label
     * @param statusProg the status progress bar
     * @param thePanel the panel that will be notified when the analysis is done
     * @param minWlen the minimum wavelength of interest
     * @param maxWlen the maximum wavelength of interest
     */
    public AbstractModeSolverAnalysis(final GrowthStructure theStruct,
            final double wavelength, final JLabel statusLbl,
            final JProgressBar statusProg, final GrowthStructureModelPanel thePanel,
            final double minWlen, final double maxWlen) {

        this.struct = theStruct;
        this.wlen = wavelength;
        this.wlenMin = minWlen;
        this.wlenMax = maxWlen;
        this.panel = thePanel;

        // The prefix has second resolution, so two analyses started within the same second in the
        // same directory would write to the same HTML file name; the default locale decides the
        // month abbreviation.
        final SimpleDateFormat df = new SimpleDateFormat("MMM-d_HH-mm-ss",
                Locale.getDefault());
        this.prefix = new StringBuilder("ModeAnalysis_")
                .append(df.format(new Date())).toString();

        // Allow the user to select the directory for output files
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle("Save Waveguide Mode Analysis");
        // A null parent centres the dialog on screen. The dialog runs on the constructing thread,
        // so construct this worker on the event dispatch thread, before execute().
        final int approveVal = chooser.showSaveDialog(null);
        if (approveVal == JFileChooser.APPROVE_OPTION) {
            this.outputDir = chooser.getSelectedFile();
        } else {
            // A null directory is the cancel signal: doInBackground then writes nothing and
            // returns "Done" at once, and done() still re-enables the buttons.
            this.outputDir = null;
        }

        this.status = statusLbl;
        this.progressBar = statusProg;

        // Disable panel buttons until we're done
        this.panel.setButtonsEnabled(false);
    }

    /**
     * {@inheritDoc}
     * @return the string "Done"
     */
    @Override
    protected String doInBackground() {

        // If user didn't choose a directory, bail...
        if (this.outputDir != null) {
            // Create the file to receive the contents
            final File htmlFile = new File(this.outputDir, this.prefix + ".html");
            // Any failure from here on, including an exception thrown by a subclass section,
            // lands in the catch below; the stream is then closed, and a partial file stays on
            // disk.
            try (PrintStream stream = new PrintStream(new FileOutputStream(htmlFile))) {

                // Construct the HTML file contents
                stream.println("<html>");
                stream.println("<head>");
                stream.print("  <title>");
                stream.print("Multilayer Waveguide Analysis");
                stream.println("</title>");

                // Write CSS to include in head
                writeCSS(stream);

                stream.println("</head>");
                stream.println("<body>");
                stream.println("<h1>Multi-layer Waveguide Analysis</h1>");
                stream.print("<p>File: ");
                stream.print(htmlFile.getAbsolutePath());
                stream.println("</p>");
                stream.println(HR);
                stream.println("");

                // Write the configuration section
                writeConfig(stream);

                // Write the mode analysis section
                modeAnalysis(stream);

                // Include wavelength and thickness dependences
                stream.println("<h2>Parameter Dependencies</h2>");
                // Wavelength and thickness dependencies are written in this order under one shared
                // h2 heading, so subclasses should start their own output at h3 level or below.
                wavelengthDep(stream);
                thicknessDep(stream);

                stream.println("");
                stream.println("</body>");
                stream.println("</html>");

                // The stream is closed before the browser opens the file, so every buffered byte
                // is written by the time it is read.
                stream.close();

                // Launch default browser to display the result
                Desktop.getDesktop().browse(htmlFile.toURI());
            } catch (final Exception e) {
                // The failure text goes to the status label through process(), where done()
                // leaves it; the worker still completes normally and returns "Done".
                LOG.severe("Failed", e);
                publish("FAILED: " + e.getMessage());
            }
        }

        // This is returned whether the report was written, skipped or failed, so get() cannot tell
        // those cases apart.
        return "Done";
    }

    /**
     * Writes the CSS that will be embedded in the head portion of the file.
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
        stream.println("    th    {font-size: 11pt; border: 1px solid #BBBBBB; padding: 2px 5px; background-color:#EEEEEE;}");
        stream.println("    td    {font-size: 11pt; border: 1px solid #BBBBBB; padding: 2px 5px;}");
        stream.println("  </style>");
    }

    /**
     * Writes the configuration section in which the waveguide structure is described.
     *
     * @param stream the stream to which to write
     */
    private void writeConfig(final PrintStream stream) {

        stream.println("<h2>Waveguide Parameters:</h2>");
        stream.print("<p>Vacuum Wavelength: ");
        // The wavelength is held in microns; multiplying by 1000 prints nanometres, for example
        // 1.55 becomes 1550.0 nm.
        stream.print(Double.toString(this.wlen * 1000.0));
        stream.println(" nm.</p>");

        // Show substrate, structure, and atmosphere parameters

        stream.println("<table>");
        stream.println("  <tr><th>Layer Name</th><th>Index</th><th>Thickness</th></tr>");

        // Show substrate properties
        stream.print("  <tr><td>Substrate</td><td>");
        // Region 0 is always shown as the substrate and the last region as the atmosphere, so the
        // model needs at least two regions, or the last-region lookup gets index -1.
        stream.print(this.struct.getModel().getRegion(0).getIndex());
        stream.print("</td><td>");
        stream.print("infinite");
        stream.print("</td></tr>");

        // Show layer properties
        final int numRegions = this.struct.getModel().getNumRegions();
        // Only interior regions, indices 1 through numRegions-2, have a finite thickness; with two
        // regions this loop writes no rows.
        for (int i = 1; i < numRegions - 1; ++i) {
            final GrowthStructureRegion region = this.struct.getModel().getRegion(i);
            stream.print("  <tr><td>");
            stream.print(region.getName());
            stream.print("</td><td>");
            stream.print(region.getIndex());
            stream.print("</td><td>");
            stream.print(Double.toString(region.getThicknessU()));
            stream.print(" &mu;</td></tr>");
        }

        // Show superstrate properties
        stream.print("  <tr><td>Atmosphere</td><td>");
        stream.print(this.struct.getModel().getRegion(numRegions - 1).getIndex());
        stream.print("</td><td>");
        stream.print("infinite");
        stream.print("</td></tr>");
        stream.println("</table>");

        stream.println(HR);
        stream.println("");
    }

    /**
     * Writes the mode analysis section, listing the eigenmodes found.
     *
     * @param stream the stream to which to write
     * @throws IOException if the stream cannot be written
     */
    protected abstract void modeAnalysis(PrintStream stream) throws IOException;

    /**
     * Writes the effective index vs. wavelength dependence plots.
     *
     * @param stream the stream to which to write
     * @throws IOException if the stream cannot be written
     */
    protected abstract void wavelengthDep(PrintStream stream) throws IOException;

    /**
     * Writes the effective index vs. waveguide layer thickness dependence plots.
     *
     * @param stream the stream to which to write
     * @throws IOException if the stream cannot be written
     */
    protected abstract void thicknessDep(PrintStream stream) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void process(final List<String> chunks) {

        // Only show the last result
        final String stat = chunks.get(chunks.size() - 1);
        this.status.setText(stat);
        // The bar is set from the worker's progress property, which subclasses update with
        // setProgress in the range 0 to 100.
        this.progressBar.setValue(getProgress());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void done() {

        // Remove the progress bar, and the status info unless it tells of a failure
        this.progressBar.setValue(0);
        if (!this.status.getText().startsWith("FAILED")) {
            this.status.setText("");
        }

        // Enable panel buttons
        this.panel.setButtonsEnabled(true);
    }

    /**
     * Writes to a stream an expression of the form "(x-a)" for a plot function.
     *
     * @param bound the boundary to use
     * @param stream the stream to which to write
     */
    protected static void appendXMinusBound(final double bound, final PrintStream stream) {
        // The sign is folded into the text so the plot expression never contains "--": a bound of
        // -2.5 gives "(x+2.5)", and a bound of 0 gives just "x".
        if (bound > 0.0) {
            stream.print("(x-");
            stream.print(bound);
            stream.print(")");
        } else if (bound < 0.0) {
            stream.print("(x+");
            stream.print(-bound);
            stream.print(")");
        } else {
            stream.print("x");
        }
    }
}
