/*
 * Builds a pump-stripe model from the stripe endpoints chosen in the position panel and the device
 * model's interference pattern, then writes its report: an HTML geometry section, two PNG graphs
 * and a CSV of every grating line. generateStripe fills the shared stripe and bragg fields that
 * stripeDetails, the two graph builders and the analyzer all read. analyzeNoGain creates the
 * analyzer that findLasingModes later uses, so the calls must run in the order stripeDetails,
 * analyzeNoGain, findLasingModes.
 */
package modeling.em;

import com.srbenoit.geom.Point2;
import com.srbenoit.geom.UnitVector2;
import com.srbenoit.math.graph.GraphAreaComponent;
import com.srbenoit.math.graph.SingleFunction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class DeviceAnalysis extends AbstractDeviceAnalysis {

	/**
	 * Source of the stripe endpoints and the four corner points A to D used to build the stripe.
	 */
	private final transient StripePositionPanel position;
	/**
	 * Set by generateStripe; null when there is no device model, in which case the report section
	 * is skipped.
	 */
	private transient StripeModel stripe;
	/**
	 * Bragg wavelength estimated from the stripe, in the same unit as the grating period, so
	 * multiplying by 1000 gives nanometres.
	 */
	private transient double bragg;
	/**
	 * Created in analyzeNoGain and reused by findLasingModes.
	 */
	private transient StripeAnalyzer analyzer;
	
	
	public DeviceAnalysis(DeviceModel theModel, StripePositionPanel thePosition,
			JLabel statusLbl, JProgressBar statusProg) {
		
		super(theModel, statusLbl, statusProg);
		position = thePosition;
	}
	
	
	/**
	 * Writes the stripe geometry list, links the two graphs and writes the per-line CSV into
	 * outputDir under the shared prefix.
	 */
	protected void stripeDetails(PrintStream stream) 
			throws IOException{
		
		String name;
		File f;
		PrintStream csvStream;
		
		setProgress(2);
		publish("Generating stripe geometry");
		
		generateStripe();
		if (stripe != null) {
			setProgress(5);
			publish("Analyzing pump stripe geometry");
			
			stream.println("<h3>Pump Stripe Geometry</h3>");
			stream.println("<ul>");
			
			stream.print("  <li>Stripe length along centerline: ");
			// The stripe length is held in microns, so dividing by 1000 prints millimetres.
			stream.print(stripe.getLength() / 1000);
			stream.println(" mm</li>");
			stream.print("  <li>Stripe width: ");
			stream.print(stripe.getWidth());
			stream.println(" microns</li>");
			stream.print("  <li>Left facet angle: ");
			// The facet angle is measured from the stripe direction, so subtracting 90 prints the
			// tilt from a cleaved facet: a stripe angle of 5 degrees gives 85, printed as -5.
			stream.print(Math.toDegrees(stripe.getLeftFacetAngle()) - 90);
			stream.println(" degrees</li>");
			stream.print("  <li>Right facet angle: ");
			stream.print(Math.toDegrees(stripe.getRightFacetAngle()) - 90);
			stream.println(" degrees</li>");
			stream.print("  <li>Average grating period: ");
			stream.print(stripe.getAvgGratingPeriod() * 1000);
			stream.println(" nm</li>");
			stream.print("  <li>Estimated Bragg wavelength: ");
			stream.print(bragg * 1000);
			stream.println(" nm</li>");
			stream.println("</ul>");
		
			name = buildChirpGraphic();
			stream.println("<h3>Variation of grating period along pump stripe:</h3>");
			stream.print("<img src='");
			stream.print(name);
			stream.println("'>");
			
			name = buildAngleGraphic();
			stream.println("<h3>Variation of grating angle along pump stripe:</h3>");
			stream.print("<img src='");
			stream.print(name);
			stream.println("'>");
			
			name = prefix + " stripe data.csv";
			stream.print("<p><a href='");
			stream.print(name);
			stream.println("'>Open geometry of all grating lines as CSV file (compatible with Excel)</a></p>");
			
			f = new File(outputDir, name);
			csvStream = new PrintStream(f);
			// The try/finally closes the CSV file even if a stripe accessor throws partway
			// through.
			try {
				csvStream.println("Line, Z intersect, Dist to next, Angle, Index to left, Index to right");
				for (int i = 0; i < stripe.getNumLines(); ++i) {
					csvStream.print(i);
					csvStream.print(", ");
					csvStream.print(stripe.getZIntersect(i));
					csvStream.print(", ");
					// The last line has no following line, so its distance column is left empty.
					if (i < stripe.getNumLines() - 1) {
						csvStream.print(stripe.getZIntersect(i+1) - stripe.getZIntersect(i));
					}
					csvStream.print(", ");
					csvStream.print(Math.toDegrees(stripe.getAngle(i)));
					csvStream.print(", ");
					// Structure i lies before boundary i and structure i + 1 lies after it, which
					// gives the effective index on each side at the Bragg wavelength.
					csvStream.print(stripe.getGrowthStructure(i).getEffIndex(bragg));
					csvStream.print(", ");
					csvStream.println(stripe.getGrowthStructure(i + 1).getEffIndex(bragg));
				}
			} finally {
				csvStream.close();
			}
		}
	}
	
	
	private void generateStripe() {
		
		if (model != null) {
			final ILModel pattern = model.getILModel();
			final OrientedRectangle region = pattern.getTestRegion();

			final Point2 leftEnd = position.getLeftEnd();
			final Point2 rightEnd = position.getRightEnd();
 
			// Direction from the left endpoint toward the right endpoint
			final UnitVector2 vec = new UnitVector2();
			vec.pointAt(leftEnd, rightEnd);
		
			// Stripe direction in radians: the test region's angle plus the device's stripe tilt.
			final double stripeAng = Math.toRadians(region.getAngleDeg() + model.getStripeAngleDeg());
			
			// Parameterize important points along the stripe as the N values the grating
			// pattern associates with them
			final Point2 a = position.getStripeA();
			final Point2 b = position.getStripeB();
			final Point2 c = position.getStripeC();
			final Point2 d = position.getStripeD();

			// The pattern's path-length difference gives each corner's fringe number N; the
			// minimum and maximum over the four corners bound the grating lines that cross the
			// stripe.
			final double na = pattern.pathLengthDiff(a.getPosX(), a.getPosY());
			final double nb = pattern.pathLengthDiff(b.getPosX(), b.getPosY());
			final double nc = pattern.pathLengthDiff(c.getPosX(), c.getPosY());
			final double nd = pattern.pathLengthDiff(d.getPosX(), d.getPosY());

			final double minN = Math.min(Math.min(na, nb), Math.min(nc, nd));
			final double maxN = Math.max(Math.max(na, nb), Math.max(nc, nd));
			
			// Peaks are centred on whole N values, so boundaries lie at n ± halfWidth. With minN
			// 2.3, maxN 5.6 and duty cycle 0.5, the boundaries are 2.75, 3.25, 3.75, 4.25, 4.75
			// and 5.25, and the structures are valley, peak, valley, peak, valley, peak, valley.
			final double halfWidth = model.getDutyCycle() / 2.0;
			final List<Double> nValues = new ArrayList<Double>((int) Math.abs(2.0 * maxN - minN) + 4);
			final List<GrowthStructure> structures = new ArrayList<GrowthStructure>((int) Math.abs(2.0 * maxN - minN) + 4);
			
			double intN = Math.ceil(minN);
			final GrowthStructure peak = new GrowthStructure(model.getPeakGrowthStructure());
			final GrowthStructure valley = new GrowthStructure(model.getValleyGrowthStructure());
			
			if (intN - 1.0 + halfWidth > minN) {
				structures.add(peak);
				nValues.add(Double.valueOf(intN - 1.0 + halfWidth));
			}
			if (intN - halfWidth > minN) {
				structures.add(valley);
				nValues.add(Double.valueOf(intN - halfWidth));
			}
			
			while(intN < maxN - 1.0) {
				structures.add(peak);
				nValues.add(Double.valueOf(intN + halfWidth));
				
				intN += 1.0;
				
				structures.add(valley);
				nValues.add(Double.valueOf(intN - halfWidth));
			}
			
			// This peak is added with no boundary, so the structure list always holds one more
			// entry than the boundary list. Each region thus has a structure on both sides of
			// every boundary.
			structures.add(peak);
			if (intN + halfWidth < maxN) {
				nValues.add(Double.valueOf(intN + halfWidth));
				structures.add(valley);
			}
			
			if (intN + 1.0 - halfWidth < maxN) {
				nValues.add(Double.valueOf(intN + 1.0 - halfWidth));
				structures.add(peak);
			}

			final GrowthStructure[] structs = new GrowthStructure[structures.size()];
			structures.toArray(structs);
			final double[] zInts = new double[nValues.size()];
			final double[] angles = zInts.clone();
			
			final Point2 aux = new Point2();
			
			for (int i = 0; i < zInts.length; ++i) {
				final double curN = nValues.get(i);
				// Alpha is the distance from the left end along vec to where fringe curN crosses
				// the stripe line. The slope of the grating line at that point gives the line
				// angle.
				final double alpha = pattern.intersectRayWithGrating(curN, leftEnd.getPosX(), leftEnd.getPosY(), vec.getVecX(), vec.getVecY());

				aux.setPos(leftEnd);
				aux.move(vec, alpha);
				
				final double lineAng = pattern.lineAngle(aux.getPosX(), aux.getPosY());
				
				// Grating line intersections stored as distance in microns
				// Angle is difference from stripe angle, folded by pi toward [0, pi]
				zInts[i] = alpha * 1000;
				angles[i] = lineAng - stripeAng;

				if (angles[i] > Math.PI) {
					angles[i] -= Math.PI;
				} else if (angles[i] < 0) {
					angles[i] += Math.PI;
				}
			}
			
			// Construct stripe model and derive the growth structures at the Bragg wavelength
			final String name = model.getName() + " Pos=" +
					model.getStripePos() + " Ang=" + model.getStripeAngleDeg();
			
			// For example, a stripe angle of 5 degrees gives π/2 − 0.0873 rad, which is 85
			// degrees.
			final double facetAng = Math.PI / 2 - Math.toRadians(model.getStripeAngleDeg());  // 90 degrees is cleaved facet
			
			stripe = new StripeModel(name, leftEnd.dist(rightEnd) * 1000, model.getStripeWidthU(),
										facetAng, facetAng, zInts, angles, structs);
			// The Bragg wavelength is estimated first, because each structure is then derived at
			// it. All peak regions share one object and all valley regions share another, so each
			// derive call updates every region of that kind.
			bragg = stripe.estimateBraggWavelength();
			for (GrowthStructure struct : structures) {
				struct.derive(bragg, false);
			}
		} else {
			stripe = null;
		}
	}


	/**
	 * Graphs the grating period along the stripe, the distance from each boundary to the one after
	 * next, converted from microns to nanometres.
	 */
	private String buildChirpGraphic() throws IOException {
		
		double pos, period;
		
		final SingleFunction function = new SingleFunction("Position along stripe (mm)", "Grating Period (nm)");
		function.addFunction("Grating Period", true);
		final GraphAreaComponent comp = new GraphAreaComponent(function);
		
		// Index i + 2 is the next boundary of the same kind, one full peak plus valley. If z(i) is
		// 1000 µm and z(i+2) is 1000.25 µm, the point plotted is 250 nm at 1.0 mm.
		for (int i = 1; i < stripe.getNumLines() - 2; ++i) {
			period = stripe.getZIntersect(i + 2) - stripe.getZIntersect(i);
			period *= 1000.0;
			
			// The function graphing code wants the position along the stripe in
			// millimeters, not microns
			pos = stripe.getZIntersect(i) / 1000;
			
			function.addPoint("Grating Period", pos, period);
		}
		
		final BufferedImage img = new BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2d = (Graphics2D) img.getGraphics();
		g2d.setBackground(Color.WHITE);
		g2d.clearRect(0, 0, 800, 300);
		comp.render(g2d, new Rectangle2D.Double(0, 0, 800, 300));
		
		final String name = prefix + " period along stripe.png";
		ImageIO.write(img, "png", new File(outputDir, name));
		
		return name;
	}

	
	private String buildAngleGraphic() throws IOException {
		
		double pos, angle;
		
		final SingleFunction function = new SingleFunction("Position along stripe (mm)", "Grating Angle (deg)");
		function.addFunction("Grating Angle", true);
		final GraphAreaComponent comp = new GraphAreaComponent(function);
		
		// Plots each line's angle relative to the stripe, already folded into radians, in degrees
		// at its position in millimetres; the first and last lines are omitted.
		for (int i = 1; i < stripe.getNumLines() - 1; ++i) {
			angle = stripe.getAngle(i);

			// The function graphing code wants the position along the stripe in
			// millimeters, not microns
			pos = stripe.getZIntersect(i) / 1000;
			
			function.addPoint("Grating Angle", pos, Math.toDegrees(angle));
		}
		
		final BufferedImage img = new BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2d = (Graphics2D) img.getGraphics();
		g2d.setBackground(Color.WHITE);
		g2d.clearRect(0, 0, 800, 300);
		comp.render(g2d, new Rectangle2D.Double(0, 0, 800, 300));
		
		final String name = prefix + " angle along stripe.png";
		ImageIO.write(img, "png", new File(outputDir, name));
		
		return name;
	}
	
	
	protected void analyzeNoGain(PrintStream stream) {
		
		analyzer = new StripeAnalyzer();
		try {
			// Runs the analyzer's setup on the Swing event thread and waits for it to finish
			// before handing it the stripe. A failure there is logged, and the no-gain analysis is
			// skipped.
			SwingUtilities.invokeAndWait(analyzer);
			analyzer.setStripe(stripe);
			analyzer.analyzeNoGain(stream, outputDir, prefix);
		} catch (Exception ex) {
			LOG.warning("Unable to initialize analyer", ex);
		}
	}

	
	protected void findLasingModes(PrintStream stream) throws IOException {
		
		// Depends on analyzer having been assigned by a prior analyzeNoGain call.
		analyzer.findLasingModes(stream, outputDir, prefix);
	}
}
