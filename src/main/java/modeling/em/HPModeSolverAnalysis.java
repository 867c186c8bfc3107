/*
 * Solves a growth structure's layered waveguide model for its transverse modes at one wavelength
 * and writes a report for each mode. For each mode it samples TE and TM intensity across a spatial
 * domain, renders a PNG graph with shaded substrate and layer bands, writes two CSV files of raw
 * points, and emits HTML showing the effective index, the graph and per-layer field-amplitude
 * tables. The HTML goes to the stream the caller passes in, while the image and CSV files go to
 * the output directory inherited from the superclass. The wavelength- and thickness-dependence
 * steps only update progress and status text.
 */
package modeling.em;

import com.srbenoit.browser.enums.EnumCssUnit;
import com.srbenoit.math.graph.Decoration;
import com.srbenoit.math.graph.EnumPointScale;
import com.srbenoit.math.graph.GraphAreaComponent;
import com.srbenoit.math.graph.MultiFunction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Mode-solver analysis whose plot domain can be overridden by the caller; NaN bounds fall back to
 * defaults scaled from the inner layers' combined thickness.
 */
public class HPModeSolverAnalysis extends AbstractModeSolverAnalysis {

    /** The minimum spatial domain for which to display intensity; NaN to use the default. */
    private final transient double minDom;

    /** The maximum spatial domain for which to display intensity; NaN to use the default. */
    private final transient double maxDom;

    /**
     * Constructs a new {@code HPModeSolverAnalysis}.
     *
     * @param theStruct  the growth structure model to analyze
     * @param wavelength the wavelength for which to do analysis
     * @param minDomain  the minimum spatial domain for which to display intensity; NaN to use default (-2 x total
     *                   thickness of the inner layers)
     * @param maxDomain  the maximum spatial domain for which to display intensity; NaN to use default (1.1 x total
     *                   thickness of the inner layers)
     * @param statusLbl  the status label
     * @param statusProg the progress bar
     * @param modelPanel the model panel
     * @param minWlen    the lower bound of the wavelength range
     * @param maxWlen    the upper bound of the wavelength range
     */
    public HPModeSolverAnalysis(final GrowthStructure theStruct, final double wavelength, final double minDomain,
                                final double maxDomain, final JLabel statusLbl, final JProgressBar statusProg,
                                final GrowthStructureModelPanel modelPanel, final double minWlen,
                                final double maxWlen) {

        // The superclass keeps the structure, wavelength, status widgets and wavelength range,
        // which supply the struct, wlen, prefix, outputDir and colors used below.
        super(theStruct, wavelength, statusLbl, statusProg, modelPanel, minWlen, maxWlen);

        // Stored unchecked, so NaN, or a min larger than max, is passed straight on to point
        // generation and the plot domain.
        this.minDom = minDomain;
        this.maxDom = maxDomain;
    }

    /**
     * Performs mode analysis, writing a graph, raw CSV data and per-layer amplitude tables for each mode found.
     *
     * @param stream the print stream to which to write
     * @throws IOException if there is an error writing to file
     */
    @Override
    protected void modeAnalysis(final PrintStream stream) throws IOException {

        // Progress starts at 1; the mode loop raises it to at most 5, before the later steps set 8
        // and 50.
        this.setProgress(1);
        this.publish("Solving for modes...");

        // Region 0 is treated as the substrate and region numRegions - 1 as the atmosphere, so
        // every inner-layer loop below runs j from 1 to numRegions - 2.
        final int numRegions = this.struct.getModel().getNumRegions();
        final HPModeSolver solver = new HPModeSolver(this.struct.getModel(), this.wlen);

        // If this list is empty the loop body never runs, and only the closing hr is written to
        // the stream.
        final List<HPWaveguideMode> modes = solver.solveForModes();

        // One function set, graph area and pair of point arrays are created once and reused for
        // every mode, so each iteration must clear them before filling.
        final MultiFunction multi = new MultiFunction("Position", "Intensity");
        final GraphAreaComponent area = new GraphAreaComponent(multi);
        area.setMargin(EnumCssUnit.px, 3.0f, 3.0f, 3.0f, 3.0f);

        // Row 0 holds sample positions and row 1 holds intensities, the layout the CSV loops below
        // read back.
        final double[][] tePoints = new double[2][];
        final double[][] tmPoints = new double[2][];

        for (int i = 0; i < modes.size(); ++i) {

            // Integer division maps mode i to progress 1 + 4(i+1)/n; with 2 modes this gives 3 and
            // then 5, and the last mode always reaches 5.
            this.setProgress(1 + (4 * (i + 1)) / modes.size());
            this.publish("Solving for modes...");

            stream.print("<h2>Transverse Mode ");
            stream.print(Integer.toString(i + 1));
            stream.println(":</h2>");

            final HPWaveguideMode mode = modes.get(i);
            // beta0 = effective index × 2π / wavelength, kept as a BigDecimal and printed as the
            // Ex scale factor in the TM table.
            final BigDecimal beta0 = mode.getEffectiveIndex().multiply(BigDecimal.valueOf(2.0 * Math.PI / this.wlen));

            // File names are relative to outputDir, so the img src and CSV links in the HTML
            // resolve only when the report sits in that same directory.
            final String graph = this.prefix + "_Transverse_Mode_" + (i + 1) + ".png";
            final String teData = this.prefix + "_Transverse_Mode_TE_" + (i + 1) + ".csv";
            final String tmData = this.prefix + "_Transverse_Mode_TM_" + (i + 1) + ".csv";

            // The image is filled white first because a new TYPE_INT_RGB image starts black.
            final BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g2d = (Graphics2D) img.getGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

            // Total thickness of the inner layers only, excluding the substrate and atmosphere,
            // used for the default domain.
            double total = 0.0;
            for (int j = 1; j < numRegions - 1; ++j) {
                total += this.struct.getModel().getRegion(j).getThicknessU();
            }

            // Clearing drops the previous mode's curves before the TE and TM functions are added
            // again.
            multi.clear();
            multi.addFunction("TE Mode", true);
            multi.addFunction("TM Mode", true);

            // Example: inner layers summing to 2.0 give a default domain of -4.0 to 2.2, showing
            // twice the stack's depth into the substrate and a tenth past its top.
            final double min = Double.isNaN(this.minDom) ? -2.0 * total : this.minDom;
            final double max = Double.isNaN(this.maxDom) ? 1.1 * total : this.maxDom;

            // Both modes sample the same 2000 positions, so tmPoints[0] shares the position array,
            // while the clone gives TM its own intensity row, separate from TE's.
            tePoints[0] = EnumPointScale.linear.generatePoints(min, max, 2000);
            tmPoints[0] = tePoints[0];
            tePoints[1] = new double[2000];
            tmPoints[1] = tePoints[1].clone();

            // The final flag is true for the TE call and false for the TM call; each result goes
            // into its own named function and its own point array.
            mode.populateFunction("TE Mode", multi, tePoints, true);
            mode.populateFunction("TM Mode", multi, tmPoints, false);

            // Decorations persist on the reused area, so they are removed before this mode's bands
            // are added.
            area.clearDecorations();

            // The plot domain is the sampled one, from the "Graph from/to" fields or their
            // defaults, as in the panel's preview.
            area.setDomain(min, max);
            // The substrate band spans from the left edge of the graph to x = 0, so the layers
            // start at 0.
            Rectangle2D rect = new Rectangle2D.Double(min, 0.0, -min, 10.0);
            // Example: min = -4.0 gives a band of width 4.0 covering -4.0 to 0.0; the height of
            // 10.0 is in graph units.
            area.addDecoration(
                    new Decoration(null, new Color(230, 230, 230), rect, "Substrate", 0.5f, 0.0f));

            // total is reused as a running left edge, so each layer's band starts where the
            // previous one ended; layers 1.0 and 0.5 thick span 0–1.0 and 1.0–1.5.
            total = 0.0;
            for (int j = 1; j < numRegions - 1; ++j) {
                rect = new Rectangle2D.Double(total, 0.0, this.struct.getModel().getRegion(j).getThicknessU(), 10.0);

                // Odd-indexed layers get COLOR_1 and even ones COLOR_2, so adjacent bands
                // alternate.
                final Color color = (j % 2 == 1) ? HPModeSolverAnalysis.COLOR_1 : HPModeSolverAnalysis.COLOR_2;
                area.addDecoration(new Decoration(null, color, rect,
                        this.struct.getModel().getRegion(j).getName(), 0.5f, 0.0f));

                total += this.struct.getModel().getRegion(j).getThicknessU();
            }

            area.render(g2d, new Rectangle2D.Double(0.0, 0.0, img.getWidth(), img.getHeight()));

            // Overwrites any existing file of the same name, as do the two CSV writes below.
            ImageIO.write(img, "PNG", new File(this.outputDir, graph));

            // Each CSV has a title line, the effective index, a blank line and a header, then one
            // "position,intensity" row per sample point.
            PrintStream ps = new PrintStream(new FileOutputStream(new File(this.outputDir, teData)));
            ps.println("TRANSVERSE MODE RAW DATA (TE MODE)");
            ps.print("Effective Index: ");
            ps.println(mode.getEffectiveIndex().toString());
            ps.println("");
            ps.println("Position, Intensity");
            for (int j = 0; j < tePoints[0].length; ++j) {
                ps.print(tePoints[0][j]);
                ps.print(",");
                ps.println(tePoints[1][j]);
            }
            ps.close();

            ps = new PrintStream(new FileOutputStream(new File(this.outputDir, tmData)));
            ps.println("TRANSVERSE MODE RAW DATA (TM MODE)");
            ps.print("Effective Index: ");
            ps.println(mode.getEffectiveIndex().toString());
            ps.println("");
            ps.println("Position, Intensity");
            // The bound uses tePoints[0], which is the same array as tmPoints[0], so both loops
            // write 2000 rows.
            for (int j = 0; j < tePoints[0].length; ++j) {
                ps.print(tmPoints[0][j]);
                ps.print(",");
                ps.println(tmPoints[1][j]);
            }
            ps.close();

            stream.print("  <p>Effective Index: ");
            stream.print(mode.getEffectiveIndex().toString());
            stream.println("</p>");

            stream.print("  <img src='");
            stream.print(graph);
            stream.println("' alt='Transverse Mode Graph'/>");

            // Table of per-layer amplitude terms for TE mode

            stream.println("  <h4>TE Mode:</h4>");
            // Each row shows the layer, its TE OCF cast to float, and Ey as exponential terms in
            // sigma: the substrate has only the growing xi term, inner layers add a decaying zeta
            // term, and the atmosphere has only the decaying zeta term.
            stream.println("<table>");
            stream.println("  <tr><th>Layer</th><th>OCF</th><th>Amplitude (y direction)</th></tr>");

            stream.print("  ");
            stream.print("<tr><td>");
            stream.print("Substrate");
            stream.print("</td><td>");
            stream.print((float) mode.ocfTE[0]);
            stream.print("</td><td>");
            stream.print("<strong>E</strong><sub>y</sub>(x)=");
            stream.print(mode.getXiTE(0).toString());
            stream.print(" e<sup>");
            stream.print(mode.getSigma(0).toString());
            // The region's lower bound is narrowed to float and passed to appendXMinusBound, which
            // writes it into the exponent after sigma.
            float bound = (float) this.struct.getModel().getRegionLowerBound(0);
            HPModeSolverAnalysis.appendXMinusBound(bound, stream);
            stream.print("</sup>");
            stream.println("</td></tr>");

            // The names of inner regions are printed unescaped into the HTML.
            for (int j = 1; j < numRegions - 1; ++j) {

                final GrowthStructureRegion region = this.struct.getModel().getRegion(j);
                stream.print("  ");
                stream.print("<tr><td>");
                stream.print(region.getName());
                stream.print("</td><td>");
                stream.print((float) mode.ocfTE[j]);
                stream.print("</td><td>");
                stream.print("<strong>E</strong><sub>y</sub>(x)=");
                stream.print(mode.getXiTE(j).toString());
                stream.print(" e<sup>");
                stream.print(mode.getSigma(j).toString());
                // The same bound is reused for the negative exponent of this row's zeta term.
                bound = (float) this.struct.getModel().getRegionLowerBound(j);
                HPModeSolverAnalysis.appendXMinusBound(bound, stream);
                stream.print("</sup>");
                stream.print(" + ");
                stream.print(mode.getZetaTE(j).toString());
                stream.print(" e<sup>");
                stream.print('-');
                stream.print(mode.getSigma(j).toString());
                HPModeSolverAnalysis.appendXMinusBound(bound, stream);
                stream.print("</sup>");
                stream.println("</td></tr>");
            }

            stream.print("  ");
            stream.print("<tr><td>");
            stream.print("Atmosphere");
            stream.print("</td><td>");
            stream.print((float) mode.ocfTE[numRegions - 1]);
            stream.print("</td><td>");
            stream.print("<strong>E</strong><sub>y</sub>(x)=");
            stream.print(mode.getZetaTE(numRegions - 1).toString());
            stream.print(" e<sup>");
            stream.print('-');
            stream.print(mode.getSigma(numRegions - 1).toString());
            bound = (float) this.struct.getModel().getRegionLowerBound(numRegions - 1);
            HPModeSolverAnalysis.appendXMinusBound(bound, stream);
            stream.print("</sup>");
            stream.println("</td></tr>");

            stream.println("</table>");
            stream.print("  <a href='");
            stream.print(teData);
            stream.print("'>Open raw TE mode data (CSV file - compatible with Excel)</a>");

            // Table of per-layer amplitude terms for TM mode

            stream.println("  <h4>TM Mode:</h4>");
            stream.println("<table>");
            // TM rows have two amplitude columns: Ex scaled by beta0, and Ez scaled by i·sigma.
            stream.println("  <tr><th>Layer</th><th>OCF</th><th>Amplitude (x direction)</th>" +
                    "<th>Amplitude (z direction)</th></tr>");

            stream.print("  ");
            stream.print("<tr><td>");
            stream.print("Substrate");
            stream.print("</td><td>");
            // The substrate row, like the TE one, uses only the xi term, with Ez written as
            // i·sigma times the same growing exponential.
            stream.print((float) mode.ocfTM[0]);
            stream.print("</td><td>");
            stream.print("<strong>E</strong><sub>x</sub>(x)=(");
            stream.print(beta0.toString());
            stream.print(')');
            stream.print(mode.getXiTM(0).toString());
            stream.print(" e<sup>");
            stream.print(mode.getSigma(0).toString());
            bound = (float) this.struct.getModel().getRegionLowerBound(0);
            HPModeSolverAnalysis.appendXMinusBound(bound, stream);
            stream.print("</sup>");
            stream.println("</td><td>");
            stream.print("<strong>E</strong><sub>z</sub>(x)=i(");
            stream.print(mode.getSigma(0).toString());
            stream.print(')');
            stream.print(mode.getXiTM(0).toString());
            stream.print(" e<sup>");
            stream.print(mode.getSigma(0).toString());
            HPModeSolverAnalysis.appendXMinusBound(bound, stream);
            stream.print("</sup>");
            stream.println("</td></tr>");

            // Inner TM rows give Ex as beta0·[xi e^(+) + zeta e^(−)] and Ez as i·sigma·[xi e^(+) −
            // zeta e^(−)], with a br tag breaking each long expression.
            for (int j = 1; j < numRegions - 1; ++j) {

                final GrowthStructureRegion region = this.struct.getModel().getRegion(j);
                stream.print("  ");
                stream.print("<tr><td>");
                stream.print(region.getName());
                stream.println("</td><td>");
                stream.print((float) mode.ocfTM[j]);
                stream.println("</td><td>");
                stream.print("<strong>E</strong><sub>x</sub>(x)=(");
                stream.print(beta0.toString());
                stream.print(") [");
                stream.print(mode.getXiTM(j).toString());
                stream.print(" e<sup>");
                stream.print(mode.getSigma(j).toString());
                bound = (float) this.struct.getModel().getRegionLowerBound(j);
                HPModeSolverAnalysis.appendXMinusBound(bound, stream);
                stream.print("</sup>");
                stream.print("+<br/>");
                stream.print(mode.getZetaTM(j).toString());
                stream.print(" e<sup>");
                stream.print('-');
                stream.print(mode.getSigma(j).toString());
                HPModeSolverAnalysis.appendXMinusBound(bound, stream);
                stream.print("</sup>");
                stream.print("]");
                stream.println("</td><td>");
                stream.print("<strong>E</strong><sub>z</sub>(x)=i(");
                stream.print(mode.getSigma(j).toString());
                stream.print(")[");
                stream.print(mode.getXiTM(j).toString());
                stream.print(" e<sup>");
                stream.print(mode.getSigma(j).toString());
                HPModeSolverAnalysis.appendXMinusBound(bound, stream);
                stream.print("</sup>");
                stream.print("-<br/>");
                stream.print(mode.getZetaTM(j).toString());
                stream.print(" e<sup>");
                stream.print('-');
                stream.print(mode.getSigma(j).toString());
                HPModeSolverAnalysis.appendXMinusBound(bound, stream);
                stream.print("</sup>");
                stream.print(']');
                stream.println("</td></tr>");
            }

            // TM atmosphere row uses only the decaying zeta term, like the TE atmosphere row,
            // scaled by beta0 for Ex and by -i*sigma for Ez, as the decaying term of Ez is
            // subtracted.
            stream.print("  ");
            stream.print("<tr><td>");
            stream.print("Atmosphere");
            stream.println("</td><td>");
            stream.print((float) mode.ocfTM[numRegions - 1]);
            stream.println("</td><td>");
            stream.print("<strong>E</strong><sub>x</sub>(x)=(");
            stream.print(beta0.toString());
            stream.print(')');
            stream.print(mode.getZetaTM(numRegions - 1).toString());
            stream.print(" e<sup>");
            stream.print('-');
            stream.print(mode.getSigma(numRegions - 1).toString());
            bound = (float) this.struct.getModel().getRegionLowerBound(numRegions - 1);
            HPModeSolverAnalysis.appendXMinusBound(bound, stream);
            stream.print("</sup>");
            stream.println("</td><td>");
            stream.print("<strong>E</strong><sub>z</sub>(x)=-i(");
            stream.print(mode.getSigma(numRegions - 1).toString());
            stream.print(')');
            stream.print(mode.getZetaTM(numRegions - 1).toString());
            stream.print(" e<sup>");
            stream.print('-');
            stream.print(mode.getSigma(numRegions - 1).toString());
            HPModeSolverAnalysis.appendXMinusBound(bound, stream);
            stream.print("</sup>");
            stream.println("</td></tr>");

            stream.println("</table>");
            stream.print("  <a href='");
            stream.print(tmData);
            stream.print("'>Open raw TM mode data (CSV file - compatible with Excel)</a>");
        }

        // One rule closes the whole mode section after the last mode, not one per mode.
        stream.println("<hr/>");
    }

    /**
     * Perform wavelength dependence analysis.
     *
     * @param stream the print stream to which to write
     */
    @Override
    protected void wavelengthDep(final PrintStream stream) {

        // Only progress and status are updated here; nothing is written to the stream.
        this.setProgress(8);
        this.publish("Analyzing wavelength-dependence...");
    }

    /**
     * Perform layer-thickness dependence analysis.
     *
     * @param stream the print stream to which to write
     */
    @Override
    protected void thicknessDep(final PrintStream stream) {

        // As with the wavelength step, only progress (50) and the status text change, and the
        // stream is left untouched.
        this.setProgress(50);
        this.publish("Analyzing layer thickness dependence");
    }
}
