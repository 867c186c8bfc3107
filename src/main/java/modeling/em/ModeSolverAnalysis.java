/*
 * Builds report sections for the transverse modes of a layered waveguide, where region 0 is the
 * substrate, the last region is the atmosphere and the regions between are layers. Each overridden
 * step solves modes with ModeSolver, writes HTML to the given stream, and saves PNG graphs and CSV
 * files into outputDir under names built from prefix. modeAnalysis plots and tabulates every mode
 * at the analysis wavelength, and wavelengthDep sweeps the wavelength. thicknessDep sweeps each
 * layer's thickness through doThicknessDep, and both sweeps graph their results with makeImage.
 * Their progress values run from 1 to 5, from 8 to 49, and from 62 upward.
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
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * A waveguide mode analysis.
 */
public class
       ModeSolverAnalysis
       extends AbstractModeSolverAnalysis {

    /** The number of wavelength steps. */
    private static final int NUM_WLEN_STEPS = 1000;

    /** The number of thickness steps. */
    private static final int NUM_THICK_STEPS = 1000;


    /** The minimum domain to display for the transverse position graph. */
    private final transient double minDom;

    /** The maximum domain to display for the transverse position graph. */
    private final transient double maxDom;


    /**
     * Construct mode solver analysis object.
     *
     * @param structure   the model on which to perform the analysis.
     * @param wlength     the analysis wavelength.
     * @param minDomain   the minimum domain for the transverse mode display, in microns; set
     *                    to Double.NaN to use default.
     * @param maxDomain   the maximum domain for the transverse mode display, in microns; set
     *                    to Double.NaN to use default.
     * @param statusLbl   the status label.
     * @param statusProg  the status progress bar.
     * @param statusPanel the panel displaying growth model structure.
     * @param wlenMin     the minimum wavelength simulated for wavelength-dependence analysis,
     *                    in microns.
     * @param wlenMax     the maximum wavelength simulated for wavelength-dependence analysis,
     *                    in microns.
     */
    public ModeSolverAnalysis(final GrowthStructure  structure,
                              final double           wlength,
                              final double           minDomain,
                              final double           maxDomain,
                              final JLabel           statusLbl,
                              final JProgressBar     statusProg,
                              final
                                GrowthStructureModelPanel statusPanel,
                              final double           wlenMin,
                              final double           wlenMax) {

        // The domain bounds are the only arguments kept here; the structure, wavelength, status
        // widgets and sweep limits go to the superclass, which this class reads back as struct,
        // wlen, wlenMin and wlenMax.
        super(structure, wlength, statusLbl, statusProg, statusPanel, wlenMin, wlenMax);

        // NaN is stored unchanged and is replaced by a default computed from the layer thicknesses
        // each time modeAnalysis runs.
        this.minDom = minDomain;
        this.maxDom = maxDomain;
    }


    /**
     * Analyze transverse modes.
     *
     * @param out the stream on which to generate the report.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    protected void modeAnalysis(final PrintStream out)
            throws IOException {

        setProgress(1);
        publish("Solving for modes...");

        // Region 0 is the substrate and region numRegions - 1 is the atmosphere, so each loop from
        // 1 to numRegions - 2 visits only the layers between them.
        final int numRegions = this.struct.getModel().getNumRegions();

        final ModeSolver solver = new ModeSolver(this.struct.getModel(), this.wlen);
        // If no modes are found, the per-mode loop is skipped and only the closing rule is
        // written.
        final List<WaveguideMode> modes = solver.solveForModes();

        // One MultiFunction and one graph area are reused for every mode and reset at the top of
        // each iteration.
        final MultiFunction multi = new MultiFunction("Position", "Intensity");
        final GraphAreaComponent area = new GraphAreaComponent(multi);
        area.setMargin(EnumCssUnit.px, 3.0f, 3.0f, 3.0f, 3.0f);

        // Index 0 holds the sampled positions and index 1 holds the values for those positions.
        final double[][] tePoints = new double[2][];
        final double[][] tmPoints = new double[2][];

        // Compute total thickness of all layers in microns
        double total = 0;
        // Only the layers are summed, so the total is the stack height above the substrate, in
        // microns.
        for (int j = 1; j < numRegions - 1; ++j) {
            total += this.struct.getModel().getRegion(j).getThicknessU();
        }

        // With a 2.0 micron stack and no bounds given, the graph runs from -4.0 to 2.2, showing
        // twice the stack height of substrate and a 10% margin above the top.
        final double min = Double.isNaN(this.minDom)? -2.0 * total : this.minDom;
        final double max = Double.isNaN(this.maxDom)? 1.1 * total : this.maxDom;

        tePoints[0] = EnumPointScale.linear.generatePoints(min, max, 2000);
        // TE and TM share one position array object, so the position values are the same for both.
        tmPoints[0] = tePoints[0];
        tePoints[1] = new double[2000];
        // The clone gives TM its own value array, so filling TM values cannot overwrite the TE
        // values; both arrays have 2000 entries.
        tmPoints[1] = tePoints[1].clone();

        Decoration decoration;
        Rectangle2D rect;
        Color color;

        for (int i = 0; i < modes.size(); ++i) {
            // Integer division spreads progress from 2 to 5; with 3 modes the steps are 1+4/3=2,
            // then 1+8/3=3, then 1+12/3=5.
            setProgress(1 + 4 * (i + 1) / modes.size());
            publish("Solving for modes...");

            out.print("<h2>Transverse Mode ");
            out.print(Integer.toString(i + 1));
            out.println(":</h2>");

            final WaveguideMode mode = modes.get(i);
            // beta0 is 2π·neff/λ; for neff 3.2 and λ 1.55 it is about 12.97. It appears only in
            // the TM Ex formulas.
            final double beta0 = mode.getEffectiveIndex() * 2.0 * Math.PI / this.wlen;

            // The names carry the 1-based mode number, and the HTML links to them by these
            // relative names while the files go into outputDir.
            final String graph = this.prefix + "_Transverse_Mode_" + (i + 1) + ".png";
            final String teData = this.prefix + "_Transverse_Mode_TE_" + (i + 1) + ".csv";
            final String tmData = this.prefix + "_Transverse_Mode_TM_" + (i + 1) + ".csv";

            // The two curves are removed and added again under the same names each iteration, so
            // each graph shows only the current mode.
            multi.clear();

            multi.addFunction("TE Mode", true);
            multi.addFunction("TM Mode", true);
            // The last argument selects TE (true) or TM (false). The CSV loops below read the
            // value arrays after these calls, so they rely on these calls filling them.
            mode.populateFunction("TE Mode", multi, tePoints, true);
            mode.populateFunction("TM Mode", multi, tmPoints, false);

            // Without this, the substrate and layer bands from earlier modes would pile up on the
            // graph.
            area.clearDecorations();

            // The displayed domain is the sampled one, from the "Graph from/to" fields or their
            // defaults, as in the panel's preview.
            area.setDomain(min, max);

            // Render the substrate from the left edge of the graph to 0
            rect = new Rectangle2D.Double(min, 0.0, -min, 10.0);

            // The rectangle spans from the left edge, min, to x = 0, because its width is -min.
            // For min -4.0 it covers -4.0 to 0, and the layer bands start at 0.
            decoration = new Decoration(null, new Color(230,230,230), rect,
                    "Substrate", 0.5f, 0.0f);
            area.addDecoration(decoration);

            // Render each of the layers
            total = 0;
            // total is reset above and serves as the running lower edge of each band; layers of
            // 0.5 and 1.0 microns give bands at 0 to 0.5 and 0.5 to 1.5.
            for (int j = 1; j < numRegions - 1; ++j) {

                rect = new Rectangle2D.Double(total, 0.0,
                        this.struct.getModel().getRegion(j).getThicknessU(), 10.0);

                // Odd layers get COLOR_1 and even layers get COLOR_2, so adjacent bands always
                // differ in shade.
                color = ((j & 0x1) == 0x1)? ModeSolverAnalysis.COLOR_1 : ModeSolverAnalysis.COLOR_2;

                decoration = new Decoration(null, color, rect,
                        this.struct.getModel().getRegion(j).getName(), 0.5f, 0.0f);
                area.addDecoration(decoration);

                total += this.struct.getModel().getRegion(j).getThicknessU();
            }

            // The white fill is needed because a new TYPE_INT_RGB image starts with all pixels
            // black.
            final BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g2d = (Graphics2D) img.getGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

            area.render(g2d, new Rectangle2D.Double(0.0, 0.0, img.getWidth(), img.getHeight()));
            ImageIO.write(img, "PNG", new File(this.outputDir, graph)); //NON-NLS

            // Each CSV holds a title, the effective index, a blank line, a header and then one
            // position,value row for each of the 2000 samples.
            PrintStream csv = new PrintStream(new FileOutputStream(new File(this.outputDir, teData)));
            csv.println("TRANSVERSE MODE RAW DATA (TE MODE)");
            csv.print("Effective Index: ");
            csv.println(mode.getEffectiveIndex());
            csv.println("");

            csv.println("Position, Intensity");
            for (int j = 0; j < tePoints[0].length; ++j) {
                csv.print(tePoints[0][j]);
                csv.print(',');
                csv.println(tePoints[1][j]);
            }
            csv.close();

            csv = new PrintStream(new FileOutputStream(new File(this.outputDir, tmData)));
            csv.println("TRANSVERSE MODE RAW DATA (TM MODE)");
            csv.print("Effective Index: ");
            csv.println(mode.getEffectiveIndex());
            csv.println("");

            csv.println("Position, Intensity");
            // The bound comes from tePoints[0], which is the same array as tmPoints[0], so the
            // count is the same.
            for (int j = 0; j < tePoints[0].length; ++j) {
                csv.print(tmPoints[0][j]);
                csv.print(',');
                csv.println(tmPoints[1][j]);
            }
            csv.close();

            out.print("  <p>Effective Index: ");
            out.print(mode.getEffectiveIndex());
            out.println("</p>");

            out.print("  <img src='");
            out.print(graph);
            out.println("' alt='Transverse Mode Graph'/>");

            out.println("  <h4>TE Mode:</h4>");

            out.println("<table>");
            out.println("  <tr><th>Layer</th><th>OCF</th><th>Amplitude (y direction)</th></tr>");

            // The substrate row shows only the xi term with a positive exponent, measured from
            // region 0's lower bound cast to float.
            out.print("  ");
            out.print("<tr><td>");
            out.print("Substrate");
            out.print("</td><td>");
            out.print((float) mode.ocfTE[0]);
            out.print("</td><td>");
            out.print("<strong>E</strong><sub>y</sub>(x)=");
            out.print(mode.getXiTE(0).toFloatString());
            out.print(" e<sup>");
            out.print(mode.getSigma(0).toFloatString());
            float bound = (float) this.struct.getModel().getRegionLowerBound(0);
            appendXMinusBound(bound, out);
            out.print("</sup>");
            out.println("</td></tr>");

            // Each layer row shows the xi term with +sigma and the zeta term with -sigma, both
            // measured from that layer's own lower bound.
            for (int j = 1; j < numRegions - 1; ++j) {
                final GrowthStructureRegion region = this.struct.getModel().getRegion(j);

                out.print("  ");
                out.print("<tr><td>");
                out.print(region.getName());
                out.print("</td><td>");
                out.print((float) mode.ocfTE[j]);
                out.print("</td><td>");
                out.print("<strong>E</strong><sub>y</sub>(x)=");
                out.print(mode.getXiTE(j).toFloatString());
                out.print(" e<sup>");
                out.print(mode.getSigma(j).toFloatString());
                bound = (float) this.struct.getModel().getRegionLowerBound(j);
                appendXMinusBound(bound, out);
                out.print("</sup>");
                out.print(" + ");
                out.print(mode.getZetaTE(j).toFloatString());
                out.print(" e<sup>");
                out.print("-");
                out.print(mode.getSigma(j).toFloatString());
                appendXMinusBound(bound, out);
                out.print("</sup>");
                out.println("</td></tr>");
            }

            // The atmosphere row shows only the zeta term with a negative exponent.
            out.print("  ");
            out.print("<tr><td>");
            out.print("Atmosphere");
            out.print("</td><td>");
            out.print((float) mode.ocfTE[numRegions - 1]);
            out.print("</td><td>");
            out.print("<strong>E</strong><sub>y</sub>(x)=");
            out.print(mode.getZetaTE(numRegions - 1).toFloatString());
            out.print(" e<sup>");
            out.print("-");
            out.print(mode.getSigma(numRegions - 1).toFloatString());
            bound = (float) this.struct.getModel().getRegionLowerBound(numRegions - 1);
            appendXMinusBound(bound, out);
            out.print("</sup>");
            out.println("</td></tr>");

            out.println("</table>");

            // The TE CSV link is printed without a closing newline, so the TM heading follows it
            // on the same line.
            out.print("  <a href='");
            out.print(teData);
            out.print("'>Open raw TE mode data (CSV file - compatible with Excel)</a>");

            out.println("  <h4>TM Mode:</h4>");

            out.println("<table>");
            out.println("  <tr><th>Layer</th><th>OCF</th>"
                      + "<th>Amplitude (x direction)</th>"
                      + "<th>Amplitude (z direction)</th></tr>");

            // In the TM table, Ex is each term scaled by beta0 and Ez is the same terms scaled by
            // i·sigma; the table has two amplitude columns where the TE table has one.
            out.print("  ");
            out.print("<tr><td>");
            out.print("Substrate");
            out.print("</td><td>");
            out.print((float) mode.ocfTM[0]);
            out.print("</td><td>");
            out.print("<strong>E</strong><sub>x</sub>(x)=(");
            out.print(beta0);
            out.print(")");
            out.print(mode.getXiTM(0).toFloatString());
            out.print(" e<sup>");
            out.print(mode.getSigma(0).toFloatString());
            bound = (float) this.struct.getModel().getRegionLowerBound(0);
            appendXMinusBound(bound, out);
            out.print("</sup>");
            out.println("</td><td>");
            out.print("<strong>E</strong><sub>z</sub>(x)=i(");
            out.print(mode.getSigma(0).toFloatString());
            out.print(")");
            out.print(mode.getXiTM(0).toFloatString());
            out.print(" e<sup>");
            out.print(mode.getSigma(0).toFloatString());
            appendXMinusBound(bound, out);
            out.print("</sup>");
            out.println("</td></tr>");

            // In the Ez bracket the terms are joined by a minus where Ex uses a plus. The
            // atmosphere row below shows the same sign pattern as -i(sigma), because its only term
            // has the negative exponent.
            for (int j = 1; j < numRegions - 1; ++j) {
                final GrowthStructureRegion region = this.struct.getModel().getRegion(j);

                out.print("  ");
                out.print("<tr><td>");
                out.print(region.getName());
                out.println("</td><td>");
                out.print((float) mode.ocfTM[j]);
                out.println("</td><td>");
                out.print("<strong>E</strong><sub>x</sub>(x)=(");
                out.print(beta0);
                out.print(')');
                out.print(" [");
                out.print(mode.getXiTM(j).toFloatString());
                out.print(" e<sup>");
                out.print(mode.getSigma(j).toFloatString());
                bound = (float) this.struct.getModel().getRegionLowerBound(j);
                appendXMinusBound(bound, out);
                out.print("</sup>+<br/>");
                out.print(mode.getZetaTM(j).toFloatString());
                out.print(" e<sup>");
                out.print('-');
                out.print(mode.getSigma(j).toFloatString());
                appendXMinusBound(bound, out);
                out.print("</sup>");
                out.print(']');
                out.println("</td><td>");
                out.print("<strong>E</strong><sub>z</sub>(x)=i(");
                out.print(mode.getSigma(j).toFloatString());
                out.print(")[");
                out.print(mode.getXiTM(j).toFloatString());
                out.print(" e<sup>");
                out.print(mode.getSigma(j).toFloatString());
                appendXMinusBound(bound, out);
                out.print("</sup>");
                out.print("-<br/>");
                out.print(mode.getZetaTM(j).toFloatString());
                out.print(" e<sup>");
                out.print('-');
                out.print(mode.getSigma(j).toFloatString());
                appendXMinusBound(bound, out);
                out.print("</sup>");
                out.print(']');
                out.println("</td></tr>");
            }

            out.print("  ");
            out.print("<tr><td>");
            out.print("Atmosphere");
            out.println("</td><td>");
            out.print((float) mode.ocfTM[numRegions - 1]);
            out.println("</td><td>");
            out.print("<strong>E</strong><sub>x</sub>(x)=(");
            out.print(beta0);
            out.print(')');
            out.print(mode.getZetaTM(numRegions - 1).toFloatString());
            out.print(" e<sup>");
            out.print('-');
            out.print(mode.getSigma(numRegions - 1).toFloatString());
            bound = (float) this.struct.getModel().getRegionLowerBound(numRegions - 1);
            appendXMinusBound(bound, out);
            out.print("</sup>");
            out.println("</td><td>");
            out.print("<strong>E</strong><sub>z</sub>(x)=-i(");
            out.print(mode.getSigma(numRegions - 1).toFloatString());
            out.print(')');
            out.print(mode.getZetaTM(numRegions - 1).toFloatString());
            out.print(" e<sup>");
            out.print('-');
            out.print(mode.getSigma(numRegions - 1).toFloatString());
            appendXMinusBound(bound, out);
            out.print("</sup>");
            out.println("</td></tr>");

            out.println("</table>");

            out.print("  <a href='");
            out.print(tmData);
            out.print("'>Open raw TM mode data (CSV file - compatible with Excel)</a>");
        }

        // This rule is written once, after all modes, even when there are none.
        out.println("<hr/>");
    }


    /**
     * Test the dependence of effective index on wavelength.  This method generates mode data
     * for wavelengths that vary between the minimum and maximum analysis wavelengths.
     *
     * @param out the stream on which to generate the report.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    protected void wavelengthDep(final PrintStream out)
            throws IOException {

        // This sweep moves progress from 8 up to at most 49; thicknessDep's progress starts at 50.
        setProgress(8);
        publish("Analyzing wavelength-dependence...");

        final GrowthStructureModel gsModel = this.struct.getModel();

        // Dividing by NUM_WLEN_STEPS - 1 makes the last step land exactly on wlenMax; for 0.8 to
        // 1.0 microns the step is about 0.0002002 microns.
        final double step = (this.wlenMax - this.wlenMin) / (ModeSolverAnalysis.NUM_WLEN_STEPS - 1);

        final MultiFunction effIndex = new MultiFunction("Wavelength (nm)", "Effective index");
        // There is one graph per region except the atmosphere. Index k covers region k, from the
        // substrate through the top layer, and matches mode.ocfTE[k] and mode.ocfTM[k].
        final MultiFunction[] ocf = new MultiFunction[gsModel.getNumRegions() - 1];
        for (int i = 0; i < gsModel.getNumRegions() - 1; ++i) {
            ocf[i] = new MultiFunction("Wavelength (nm)", "Optical Confinement Factor");
        }

        // maxModes is the largest mode count seen so far; curves are created only for modes beyond
        // it, so a curve name is never added twice.
        int maxModes = 0;

        final String csvFile = this.prefix + "_wavelength_dependence.csv";

        // The file stays open for the whole sweep and gets one row per wavelength.
        PrintStream csv = new PrintStream(new FileOutputStream(new File(this.outputDir, csvFile)));
        csv.println("TRANSVERSE MODE DEPENDENCE ON WAVELENGTH");
        csv.print("Wavelength (nm) , Effective index");

        for (int i = 0; i < gsModel.getNumRegions() - 1; ++i) {
            // Commas in region names become underscores so a name cannot split a CSV column.
            final String name = gsModel.getRegion(i).getName().replace(',', '_');
            csv.print(", OCF in " + name + " (TE), OCF in " + name + " (TM)");
        }
        csv.println("");

        for (int onStep = 0; onStep < ModeSolverAnalysis.NUM_WLEN_STEPS; ++onStep) {
            // For onStep 999 this gives 8 + 41958/1000 = 49 with integer division.
            setProgress(8 + 42 * onStep / ModeSolverAnalysis.NUM_WLEN_STEPS);

            final double trialWlen = this.wlenMin + onStep * step;

            final ModeSolver solver = new ModeSolver(gsModel, trialWlen);
            final List<WaveguideMode> modes = solver.solveForModes();

            final int numModes = modes.size();

            // If the first step finds 2 modes and a later step finds 3, only Mode 3 is added then.
            // A later step with fewer modes just adds no points to the missing curves.
            if (numModes > maxModes) {
                for (int j = maxModes; j < numModes; ++j) {
                    effIndex.addFunction("Mode " + (j + 1), true);
                }
                for (int k = 0; k < ocf.length; ++k) {
                    for (int j = maxModes; j < numModes; ++j) {
                        ocf[k].addFunction("Mode " + (j + 1) + " (TE)", true);
                        ocf[k].addFunction("Mode " + (j + 1) + " (TM)", true);
                    }
                }
                maxModes = numModes;
            }

            for (int j = 0; j < numModes; ++j) {
                final WaveguideMode mode = modes.get(j);

                // Wavelengths are in microns, and multiplying by 1000 gives the nanometres used
                // for the axis and the CSV.
                effIndex.addPoint("Mode " + (j + 1), trialWlen * 1000.0, mode.getEffectiveIndex());

                for (int k = 0; k < ocf.length; ++k) {
                    ocf[k].addPoint("Mode " + (j + 1) + " (TE)", trialWlen * 1000.0, mode.ocfTE[k]);
                    ocf[k].addPoint("Mode " + (j + 1) + " (TM)", trialWlen * 1000.0, mode.ocfTM[k]);
                }
            }

            // Each row holds the wavelength, then for each mode its effective index followed by TE
            // and TM OCF pairs for each region. Rows therefore grow with the mode count at that
            // wavelength, while the header names one mode's columns.
            csv.print(trialWlen * 1000.0);
            for (int j = 0; j < numModes; ++j) {
                final WaveguideMode mode = modes.get(j);

                csv.print(',');
                csv.print(mode.getEffectiveIndex());

                for (int k = 0; k < ocf.length; ++k) {
                    csv.print(',');
                    csv.print(mode.ocfTE[k]);
                    csv.print(',');
                    csv.print(mode.ocfTM[k]);
                }
            }
            csv.println("");
        }

        csv.close();

        final String effIndexDepFile = this.prefix + "_eff_index_vs_wavelength.png";

        // Effective index is drawn with an automatic range over the full swept span in nanometres.
        makeImage(effIndexDepFile, effIndex,
                  this.wlenMin * 1000.0, this.wlenMax * 1000.0, Double.NaN, Double.NaN);

        out.println("  <h4>Dependence of Effective Index on Wavelength</h4>");
        out.print("  <img src='");
        out.print(effIndexDepFile);
        out.println("' alt='Effective index dependency graph'/>");

        for (int i = 0; i < gsModel.getNumRegions() - 1; ++i) {
            // Spaces are also replaced here, unlike in the CSV header, because the name becomes
            // part of a file name.
            final String name = gsModel.getRegion(i).getName().replace(',', '_').replace(' ', '_');
            final String ocfDepFile = this.prefix + "_ocf_in_" + name + "_vs_wavelength.png";

            // OCF graphs use a fixed 0 to 1 range, so graphs for different regions share a scale.
            makeImage(ocfDepFile, ocf[i],
                      this.wlenMin * 1000.0, this.wlenMax * 1000.0, 0.0, 1.0);

            out.print("  <h4>Dependence of OCF in '");
            out.print(gsModel.getRegion(i).getName());
            out.println("' on Wavelength</h4>");
            out.print("  <img src='");
            out.print(ocfDepFile);
            out.println("' alt='OCF dependency graph'/>");
        }

        out.print("  <p><a href='");
        out.print(csvFile);
        out.print("'>Open raw dependency data (CSV file - compatible with Excel)</a></p>");
    }


    /**
     * Test the dependence of effective index and OCF's on thickness of each layer of the epitaxial structure.
     * This method generates mode data for each layer's thickness varying between -50% and +50% of the regions
     * current thickness.
     *
     * @param out the stream on which to generate the report.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    protected void thicknessDep(final PrintStream out)
            throws IOException {

        out.println("<hr/>");

        final GrowthStructureModel gsModel = this.struct.getModel();

        // With numLayers = numRegions - 1, the loop visits regions 1 to numRegions - 2, skipping
        // both the substrate and the atmosphere.
        final int numLayers = gsModel.getNumRegions() - 1;

        for (int i = 1; i < numLayers; ++i) {
            // For 5 regions, numLayers is 4 and progress goes to 62, 75 and 87 for layers 1 to 3.
            setProgress(50 + 50 * i / numLayers);

            publish("Analyzing dependence on thickness of '" +
                    gsModel.getRegion(i).getName() + "' layer");

            doThicknessDep(gsModel, i, out);
        }
    }


    /**
     * Test the dependence of effective index and OCF's on thickness of a layer of the epitaxial structure.  This method
     * generates mode data for the layer's thickness varying between -50% and +50% of the region's current thickness.
     *
     * @param gsModel the growth structure we're analyzing.
     * @param index   the layer index to investigate, from 0 for the bottom region which is the substrate.
     * @param out     the stream on which to generate the report.
     * @throws IOException if an I/O error occurs.
     */
    private void doThicknessDep(final GrowthStructureModel gsModel,
                                final int                  index,
                                final PrintStream          out)
            throws IOException {

        // The list holds only the layers, so region index j sits at list position j - 1. This is
        // why the swept layer is replaced at index - 1 below.
        final List<GrowthStructureRegion> regions = new ArrayList<>(gsModel.getNumRegions() - 2);
        for (int i = 1; i < gsModel.getNumRegions() - 1; ++i) {
            regions.add(gsModel.getRegion(i));
        }

        final GrowthStructureRegion orig = gsModel.getRegion(index);
        final String origName = orig.getName().replace(',', '_').replace(' ', '_');

        // The substrate and atmosphere are passed to the rebuilt model only as their getIndex
        // values, not as regions.
        final double substrate = gsModel.getRegion(0).getIndex();
        final double atmos = gsModel.getRegion(gsModel.getNumRegions() - 1).getIndex();

        // For a 0.2 micron layer the sweep runs from 0.1 to 0.3 microns; with 1000 steps the step
        // is about 0.0002002 microns and both ends are included.
        final double minThick = orig.getThicknessU() * 0.5;
        final double maxThick = orig.getThicknessU() * 1.5;

        final double step = (maxThick - minThick) / (ModeSolverAnalysis.NUM_THICK_STEPS - 1);

        final MultiFunction effIndex = new MultiFunction("Thickness (\u03bc)", "Effective index");
        final MultiFunction[] ocf = new MultiFunction[gsModel.getNumRegions() - 1];
        for (int i = 0; i < gsModel.getNumRegions() - 1; ++i) {
            ocf[i] = new MultiFunction("Thickness (\u03bc)", "Optical Confinement Factor");
        }

        int maxModes = 0;

        // origName has commas and spaces replaced, so the layer name can be used safely in the
        // file names.
        final String csvFile = this.prefix + "_thickness_dependence_" + origName + ".csv";

        PrintStream csv = new PrintStream(new FileOutputStream(new File(this.outputDir, csvFile)));
        csv.println("TRANSVERSE MODE DEPENDENCE ON THICKNESS OF LAYER " + orig.getName());
        csv.print("Thickness (microns) , Effective index");

        // As in the wavelength sweep, there are column headers for every region except the
        // atmosphere, with commas in names replaced.
        for (int i = 0; i < gsModel.getNumRegions() - 1; ++i) {
            final String name = gsModel.getRegion(i).getName().replace(',', '_');
            csv.print(", OCF in " + name + " (TE), OCF in " + name + " (TM)");
        }

        csv.println("");

        GrowthStructureRegion newRgn;
        GrowthStructureModel altered;

        for (int i = 0; i < ModeSolverAnalysis.NUM_THICK_STEPS; ++i) {
            final double thick = minThick + step * i;

            // Only the thickness changes; the name and getIndex value are copied from the original
            // layer.
            newRgn = new GrowthStructureRegion(orig.getName(), orig.getIndex(), thick);
            // The same list is reused at every step, so only this slot changes and all other
            // layers keep their original regions.
            regions.set(index - 1, newRgn);
            // A new model is built at each step from the model's name, substrate, atmosphere, the
            // edited list and its getWhichIsActive value.
            altered = new GrowthStructureModel(gsModel.getName(), substrate, atmos, regions,
                    gsModel.getWhichIsActive());

            // The wavelength stays fixed at the analysis wavelength for the whole thickness sweep.
            final ModeSolver solver = new ModeSolver(altered, this.wlen);
            final List<WaveguideMode> modes = solver.solveForModes();

            final int numModes = modes.size();

            // New curves are added the same way as in wavelengthDep, keyed on the largest mode
            // count seen so far.
            if (numModes > maxModes) {
                for (int j = maxModes; j < numModes; ++j) {
                    effIndex.addFunction("Mode " + (j + 1), true);
                }
                for (int k = 0; k < ocf.length; ++k) {
                    for (int j = maxModes; j < numModes; ++j) {
                        ocf[k].addFunction("Mode " + (j + 1) + " (TE)", true);
                        ocf[k].addFunction("Mode " + (j + 1) + " (TM)", true);
                    }
                }
                maxModes = numModes;
            }

            for (int j = 0; j < numModes; ++j) {
                final WaveguideMode mode = modes.get(j);

                // Thickness is plotted in microns as it is, with no unit conversion.
                effIndex.addPoint("Mode " + (j + 1), thick, mode.getEffectiveIndex());

                for (int k = 0; k < ocf.length; ++k) {
                    ocf[k].addPoint("Mode " + (j + 1) + " (TE)", thick, mode.ocfTE[k]);
                    ocf[k].addPoint("Mode " + (j + 1) + " (TM)", thick, mode.ocfTM[k]);
                }
            }

            // Each row has the same layout as in the wavelength CSV, with thickness in place of
            // wavelength.
            csv.print(thick);
            for (int j = 0; j < numModes; ++j) {
                final WaveguideMode mode = modes.get(j);

                csv.print(',');
                csv.print(mode.getEffectiveIndex());

                for (int k = 0; k < ocf.length; ++k) {
                    csv.print(',');
                    csv.print(mode.ocfTE[k]);
                    csv.print(',');
                    csv.print(mode.ocfTM[k]);
                }
            }

            csv.println("");
        }

        csv.close();

        final String effIndexDepFile = this.prefix + "_eff_index_vs_thickness_of_" + origName + ".png";

        // The domain is the swept thickness span, from half to one and a half times the original
        // thickness.
        makeImage(effIndexDepFile, effIndex,
                  minThick, maxThick, Double.NaN, Double.NaN);

        out.print("  <h4>Dependence of Effective Index on Thickness of Layer '");
        out.print(orig.getName());
        out.println("'</h4>");
        out.print("  <img src='");
        out.print(effIndexDepFile);
        out.println("' alt='Effective index dependency graph'/>");

        // The image names include both the region and the swept layer, so sweeps of different
        // layers do not overwrite each other's files.
        for (int i = 0; i < gsModel.getNumRegions() - 1; ++i) {
            final String name = gsModel.getRegion(i).getName().replace(',', '_').replace(' ', '_');
            final String ocfDepFile = this.prefix + "_ocf_in_" + name + "_vs_thickness_of_" + origName + ".png";

            makeImage(ocfDepFile, ocf[i],
                                  minThick, maxThick, 0.0, 1.0);

            out.print("  <h4>Dependence of OCF in '");
            out.print(gsModel.getRegion(i).getName());
            out.print("' on Thickness of Layer '");
            out.print(orig.getName());
            out.println("'</h4>");
            out.print("  <img src='");
            out.print(ocfDepFile);
            out.println("' alt='OCF dependency graph'/>");
        }

        out.print("  <p><a href='");
        out.print(csvFile);
        out.print("'>Open raw dependency data (CSV file - compatible with Excel)</a></p>");
    }


    /**
     * Create an image.
     *
     * @param filename  the name of the image file, written in the output directory.
     * @param function  the function to graph.
     * @param minDomain the minimum domain value.
     * @param maxDomain the maximum domain value.
     * @param minRange  the minimum range value; Double.NaN for auto.
     * @param maxRange  the maximum range value; Double.NaN for auto.
     * @throws IOException if an I/O error occurs.
     */
    private void makeImage(final String filename, final MultiFunction function, final double minDomain,
                           final double maxDomain, final double minRange, final double maxRange)
                                   throws IOException {

        // The white fill is needed because a new TYPE_INT_RGB image starts black; the 800 by 600
        // size matches the mode graphs.
        final BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = (Graphics2D) img.getGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

        // A new graph area is made for each image, so no domain, range or decorations carry over
        // between images.
        final GraphAreaComponent area = new GraphAreaComponent(function);
        area.setMargin(EnumCssUnit.px, 3.0f, 3.0f, 3.0f, 3.0f);

        area.setDomain(minDomain, maxDomain);

        // Only minRange is tested; callers pass either both range bounds as NaN or both as
        // numbers.
        if (!Double.isNaN(minRange)) {
            area.setRange(minRange, maxRange);
        }

        area.render(g2d, new Rectangle2D.Double(0.0, 0.0, img.getWidth(), img.getHeight()));
        // The file is written into outputDir under the plain name given, which is the same name
        // the HTML links to.
        ImageIO.write(img, "PNG", new File(this.outputDir, filename)); //NON-NLS
    }
}
