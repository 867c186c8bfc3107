package modeling.microscopy;

import com.srbenoit.color.Gradient;

import filter.AbstractFilter;
import filter.FilterException;
import filter.FilterInput;
import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImageArrayPipeItem;
import filter.items.ImagePoint;
import filter.items.TimeSeriesPipeItem;
import filter.items.Trajectory;
import filter.items.TrajectoryListPipeItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import math.grapher.Grapher;
import math.grapher.IGraphable;
import math.grapher.PointListGraph;
import math.optimizers.FailedToConvergeException;
import math.optimizers.IOptimizable;
import math.optimizers.Optimizer;
import math.optimizers.OutputValue;

/*** Uses the traces from one run of a subject to infer diffusion constants.
 ***/
public class DiffusionAnalysisFilter extends AbstractFilter {

    /*** Handle for output format */
    private static final String PNG = "PNG";

    /*** Pixels per micron, used for analysis */
    private double pixelsPerMicron;

    /*** The baseline portion of each trajectory */
    private final transient List<float[][]> baseline;

    /*** The treatment portion of each trajectory */
    private final transient List<float[][]> treatment;

    /*** Voronoi points for baseline measure */
    private final transient List<double[]> bsiteData;

    /*** Voronoi points for treatment measure */
    private final transient List<double[]> tsiteData;

    /*** Grapher instance used to generate large plots */
    private final transient Grapher large;

    /*** Grapher instance used to generate small plots */
    private final transient Grapher small;

    /**
     * Hue gradient for trajectory direction, also drawn as the colour wheel legend.
     */
    private final transient Gradient gradient;

    /**
     * Frames with a time below this value are baseline. The dialog asks for it when it is not set.
     */
    private transient int baselineFrames;

    /***
     * Creates a new DiffusionAnalysisFilter.
     */
    public DiffusionAnalysisFilter() {

	super("Diffusion Analysis", DiffusionAnalysisFilter.class.getName());

	this.inputs.add(new FilterInput(ImageArrayPipeItem.class, "Stabilized images"));
	this.inputs.add(new FilterInput(TrajectoryListPipeItem.class, "Assembled trajectories"));
	this.inputs.add(new FilterInput(TimeSeriesPipeItem.class, "A series of time stamps"));
	this.makeRenderer();

	// The baseline and treatment lists gain one entry per trajectory together, so index k in both
	// refers to the same track.
	this.baseline = new ArrayList<float[][]>(50);
	this.treatment = new ArrayList<float[][]>(50);
	this.bsiteData = new ArrayList<double[]>(100);
	this.tsiteData = new ArrayList<double[]>(100);
	this.large = new Grapher(800, 600);
	this.small = new Grapher(400, 300);
	// 360 gradient entries, one per degree, indexed by the wrapped trajectory angle.
	this.gradient = new Gradient(360, 1);

	this.baselineFrames = 0;
    }

    /**
     * Sets the number of baseline frames, so the run does not ask for it (as when headless).
     * 
     * @param frames
     *            the number of frames, positive
     */
    public void setBaselineFrames(final int frames) {

	this.baselineFrames = frames;
    }

    /**
     * {@inheritDoc}
     * 
     * @see filter.AbstractFilter#duplicate()
     */
    @Override
    public AbstractFilter duplicate() {

	// The copy is a fresh instance. It does not carry the collected trajectories or the pixel
	// scale.
	return (new DiffusionAnalysisFilter());
    }

    /**
     * {@inheritDoc}
     * 
     * @see filter.AbstractFilter#filter(filter.FilterTreeExecutor, filter.Pipe)
     */
    @Override
    public void filter(final FilterTreeExecutor executor, final Pipe pipe) throws FilterException {

	this.validateInputs(pipe);
	executor.indicateProgress(1);

	// Inputs are read by position: 0 holds the images and 1 holds the trajectories. The
	// time-series input at index 2 is validated but not read here.
	final ImageArrayPipeItem images = (ImageArrayPipeItem) pipe.get(this.inputs.get(0).getKey());
	final TrajectoryListPipeItem trajectories = (TrajectoryListPipeItem) pipe.get(this.inputs.get(1) //
		.getKey());
	executor.indicateProgress(2);

	this.runFilter(executor, pipe, images, trajectories);
	executor.indicateProgress(100);
    }

    /***
     * Actually runs the filter.
     * 
     * @param executor
     *            the physical executor running the filter
     * @param pipe
     *            the pipe in which the inputs will be found and outputs should be placed
     * @param images
     *            the stabilized images
     * @param trajectories
     *            the trajectories found in the images
     * @throws FilterException
     *             if a report or picture cannot be written
     */
    private void runFilter(final FilterTreeExecutor executor, final Pipe pipe,
	    final ImageArrayPipeItem images, final TrajectoryListPipeItem trajectories)
	    throws FilterException {

	final File dir = new File(pipe.getDir(), "analysis");
	if (!dir.exists()) {
	    dir.mkdir();
	}

	// Pixels per micron is the inverse of the resolution in microns. At 2.0E-7 m/px this gives
	// 5.0.
	this.pixelsPerMicron = 1.0E-6 / images.getMetersPerPixel();

	// Unless a count was set, repeats until a positive integer is entered. Cancelling the dialog
	// returns null and simply asks again, so there is no way out other than a valid number.
	while (this.baselineFrames <= 0) {
	    final String entered = (String) JOptionPane.showInputDialog(null,
		    "How many frames are 'baseline'?", "Baseline - Treatment", JOptionPane.QUESTION_MESSAGE, null, null,
		    null);

	    if (entered == null) {
		continue;
	    }
	    try {
		final int response = Integer.parseInt(entered);
		if (response <= 0) {
		    continue;
		}
		this.baselineFrames = response;
	    } catch (final NumberFormatException e) {
		continue;
	    }
	    break;
	}

	// A rerun of this filter starts from no tracks and no sites.
	this.baseline.clear();
	this.treatment.clear();
	this.bsiteData.clear();
	this.tsiteData.clear();
	try {
	    this.extractTrajectories(images.getMetersPerPixel(), trajectories);
	    executor.indicateProgress(30);

	    // After extraction, a cancel skips both the report and the images.
	    if (!executor.isCancelled()) {
		this.genReport(dir);
		executor.indicateProgress(50);

		this.genImages(images, dir);
		executor.indicateProgress(90);
	    }
	} catch (final IOException e) {
	    throw new FilterException("Failure in analysis", e);
	}
    }

    /***
     * Generates the trajectory trace report.
     * 
     * @param dir
     *            the directory in which to place the report files
     * @throws IOException
     *             if there is an error writing to either report file
     */
    private void genReport(final File dir) throws IOException {

	// Create a writer to write the report
	final File report = new File(dir, "analysis_report.csv");
	final File summary = new File(dir, "analysis_summary.csv");
	// Makes sure the analysis directory exists, since the earlier single-level mkdir may not have
	// created it.
	report.getParentFile().mkdirs();

	// The readme is written before the CSV files are opened, so it exists even if report writing
	// fails.
	DiffusionAnalysisFilter.makeReadme(dir);

	try (BufferedWriter outRep = new BufferedWriter(new FileWriter(report));
		BufferedWriter outSum = new BufferedWriter(new FileWriter(summary))) {
	    outRep.write(new StringBuilder("Trajectory analysis").append(Pipe.CRLF).toString());
	    outSum.write(new StringBuilder("Summary data").append(Pipe.CRLF).append(Pipe.CRLF)//
		    .toString());
	    outSum.write(//
		    new StringBuilder(//
			    "track, start frame, length, x(0), y(0), K, alpha, SSE, SST, r^2, angle, "
				    + "angle bucket, distance, avg. speed").append(Pipe.CRLF) //
			    .toString());

	    // Initial step sizes handed to the optimizer for K and alpha.
	    final double[] scale = new double[] { 0.1, 0.1 };

	    // For each trajectory
	    int track = 1;
	    for (int which = 0; which < this.baseline.size(); which++) {

		final float[][] btraj = this.baseline.get(which);
		final float[][] ttraj = this.treatment.get(which);

		final Optimizer bopt = new Optimizer(new OptimizableFxn(btraj), scale, false);
		final Optimizer topt = new Optimizer(new OptimizableFxn(ttraj), scale, false);

		try {
		    // Both fits start from K = 1.0 and alpha = 1.0. If either fit fails to converge, the
		    // whole track is skipped in both files, but track is still incremented.
		    final double[] bresult = bopt.optimize(new double[] { 1.0, 1.0 }, 3);
		    final double[] tresult = topt.optimize(new double[] { 1.0, 1.0 }, 3);

		    // Compute the mean of <(d - <d>)^2>, the fitted values, separately for the
		    // baseline and treatment portions
		    double bavg = 0.0;
		    for (int i = 0; i < btraj.length; i++) {
			bavg += btraj[i][11];
		    }
		    // An empty portion makes this 0/0, giving NaN. Nothing is written for the summary
		    // because of the length check below.
		    bavg = bavg / btraj.length;

		    double tavg = 0.0;
		    for (int i = 0; i < ttraj.length; i++) {
			tavg += ttraj[i][11];
		    }
		    tavg = tavg / ttraj.length;

		    outRep.write(new StringBuilder(Pipe.CRLF).append("Track ").toString());
		    outRep.write(Integer.toString(track));
		    outRep.write(" Baseline");
		    outRep.write(//
			    new StringBuilder(Pipe.CRLF) //
				    .append("t, frame, x, y, <x>, <y>, x - <x>, y - <y>, d, <d>, d - <d>, ") //
				    .append("(d - <d>)^2, <(d - <d>)^2>, Step Dist, Cum Dist, Curve Fit") //
				    .append(Pipe.CRLF).toString());

		    float bsse = 0.0f;
		    float bsst = 0.0f;
		    float curve;
		    for (int i = 0; i < btraj.length; i++) {
			// This is the same model as OptimizableFxn, evaluated at the row index so the report
			// column lines up with the fit.
			curve = (float) (4.0 * bresult[0] * Math.pow(i, bresult[1]));

			outRep.write(//
				new StringBuilder("  ") //
					.append(Integer.toString(i)).append(", ") //
					.append(Float.toString(btraj[i][0])).append(", ") //
					.append(Float.toString(btraj[i][1])).append(", ") //
					.append(Float.toString(btraj[i][2])).append(", ") //
					.append(Float.toString(btraj[i][3])).append(", ") //
					.append(Float.toString(btraj[i][4])).append(", ") //
					.append(Float.toString(btraj[i][5])).append(", ") //
					.append(Float.toString(btraj[i][6])).append(", ") //
					.append(Float.toString(btraj[i][7])).append(", ") //
					.append(Float.toString(btraj[i][8])).append(", ") //
					.append(Float.toString(btraj[i][9])).append(", ") //
					.append(Float.toString(btraj[i][10])).append(", ") //
					.append(Float.toString(btraj[i][11])).append(", ") //
					.append(Float.toString(btraj[i][12])).append(", ") //
					.append(Float.toString(btraj[i][13])).append(", ") //
					.append(Float.toString(curve)).append(Pipe.CRLF) //
					.toString());

			bsse += (curve - btraj[i][11]) * (curve - btraj[i][11]);

			bsst += (bavg - btraj[i][11]) * (bavg - btraj[i][11]);
		    }

		    // r^2 = 1 - SSE/SST. If SST is zero, float division gives infinity or NaN rather than
		    // throwing.
		    final float brSquared = 1.0f - bsse / bsst;

		    if (btraj.length > 0) {
			final float bdeltaA = btraj[btraj.length - 1][1] - btraj[0][1];
			final float bdeltaB = btraj[btraj.length - 1][2] - btraj[0][2];
			// Angle in degrees of the straight line from the first to the last point, measured
			// counterclockwise from +x, with y pointing up.
			final float bangle = (float) (180.0 * Math.atan2(bdeltaB, bdeltaA) / Math.PI);
			// Buckets are 24 degrees wide and centred on multiples of 24. For example, 30 degrees
			// gives floor(42/24) = 1, and -13 degrees gives floor(-1/24) = -1.
			final int bangleBucket = (int) Math.floor((bangle + 12.0f) / 24.0f);
			final float bdist = (float) Math.sqrt((bdeltaA * bdeltaA) + (bdeltaB * bdeltaB));
			// Speed is net displacement divided by the number of points, not by the elapsed time.
			final float bspeed = bdist / btraj.length;

			outRep.write(//
				new StringBuilder(//
					"start frame, length, x(0), y(0), " //
						+ "K, alpha, SSE, SST, r^2, angle, "
						+ "angle bucket, distance, avg. speed")
					.append(Pipe.CRLF) //
					.toString());

			outRep.write(//
				new StringBuilder(Float.toString(btraj[0][0])).append(", ") //
					.append(btraj.length).append(", ") //
					.append(Float.toString(btraj[0][1])).append(", ") //
					.append(Float.toString(btraj[0][2])).append(", ") //
					.append(bresult[0]).append(", ") //
					.append(bresult[1]).append(", ") //
					.append(bsse).append(", ") //
					.append(bsst).append(", ") //
					.append(brSquared).append(", ") //
					.append(bangle).append(", ") //
					.append(bangleBucket).append(", ") //
					.append(bdist).append(", ") //
					.append(bspeed).append(Pipe.CRLF) //
					.toString());

			// The site layout matches the summary columns: start frame, length, x0, y0, K, alpha,
			// SSE, SST, r^2, angle, bucket, distance, speed. makeImages reads slots 2, 3, 4, 5, 9,
			// 11 and 12 by position.
			final double[] bsite = new double[13];
			bsite[0] = btraj[0][0];
			bsite[1] = btraj.length;
			bsite[2] = btraj[0][1];
			bsite[3] = btraj[0][2];
			bsite[4] = bresult[0];
			bsite[5] = bresult[1];
			bsite[6] = bsse;
			bsite[7] = bsst;
			bsite[8] = brSquared;
			bsite[9] = bangle;
			bsite[10] = bangleBucket;
			bsite[11] = bdist;
			bsite[12] = bspeed;
			this.bsiteData.add(bsite);

			outSum.write(//
				new StringBuilder("B").append(Integer.toString(track)).append(", ") //
					.append(Float.toString(btraj[0][0])).append(", ") //
					.append(btraj.length).append(", ") //
					.append(Float.toString(btraj[0][1])).append(", ") //
					.append(Float.toString(btraj[0][2])).append(", ") //
					.append(bresult[0]).append(", ") //
					.append(bresult[1]).append(", ") //
					.append(bsse).append(", ") //
					.append(bsst).append(", ") //
					.append(brSquared).append(", ") //
					.append(bangle).append(", ") //
					.append(bangleBucket).append(", ") //
					.append(bdist).append(", ") //
					.append(bspeed).append(Pipe.CRLF) //
					.toString());

			this.drawGraphs(dir, "baseline", btraj, bresult, track);
		    }

		    outRep.write(new StringBuilder(Pipe.CRLF).append("Track ").toString());
		    outRep.write(Integer.toString(track));
		    outRep.write(" Treatment");
		    outRep.write(//
			    new StringBuilder(Pipe.CRLF) //
				    .append("t, frame, x, y, <x>, <y>, x - <x>, y - <y>, d, <d>, d - <d>, ")//
				    .append("(d - <d>)^2, <(d - <d>)^2>, Step Dist, Cum Dist, Curve Fit")
				    .append(Pipe.CRLF).toString());

		    float tsse = 0.0f;
		    float tsst = 0.0f;
		    for (int i = 0; i < ttraj.length; i++) {

			curve = (float) (4.0 * tresult[0] * Math.pow(i, tresult[1]));

			outRep.write(//
				new StringBuilder("  ") //
					.append(Integer.toString(i)).append(", ") //
					.append(Float.toString(ttraj[i][0])).append(", ") //
					.append(Float.toString(ttraj[i][1])).append(", ") //
					.append(Float.toString(ttraj[i][2])).append(", ") //
					.append(Float.toString(ttraj[i][3])).append(", ") //
					.append(Float.toString(ttraj[i][4])).append(", ") //
					.append(Float.toString(ttraj[i][5])).append(", ") //
					.append(Float.toString(ttraj[i][6])).append(", ") //
					.append(Float.toString(ttraj[i][7])).append(", ") //
					.append(Float.toString(ttraj[i][8])).append(", ") //
					.append(Float.toString(ttraj[i][9])).append(", ") //
					.append(Float.toString(ttraj[i][10])).append(", ") //
					.append(Float.toString(ttraj[i][11])).append(", ") //
					.append(Float.toString(ttraj[i][12])).append(", ") //
					.append(Float.toString(ttraj[i][13])).append(", ") //
					.append(Float.toString(curve)).append(Pipe.CRLF) //
					.toString());

			tsse += (curve - ttraj[i][11]) * (curve - ttraj[i][11]);

			tsst += (tavg - ttraj[i][11]) * (tavg - ttraj[i][11]);
		    }

		    final float trSquared = 1.0f - tsse / tsst;

		    if (ttraj.length > 0) {
			final float tdeltaA = ttraj[ttraj.length - 1][1] - ttraj[0][1];
			final float tdeltaB = ttraj[ttraj.length - 1][2] - ttraj[0][2];
			final float tangle = (float) (180.0 * Math.atan2(tdeltaB, tdeltaA) / Math.PI);
			final int tangleBucket = (int) Math.floor((tangle + 12.0f) / 24.0f);
			final float tdist = (float) Math.sqrt((tdeltaA * tdeltaA) + (tdeltaB * tdeltaB));
			final float tspeed = tdist / ttraj.length;

			outRep.write(//
				new StringBuilder(//
					"start frame, length, x(0), y(0), "
						+ "K, alpha, SSE, SST, r^2, angle, "
						+ "angle bucket, distance, avg. speed")
					.append(Pipe.CRLF) //
					.toString());

			outRep.write(//
				new StringBuilder(Float.toString(ttraj[0][0])).append(", ") //
					.append(ttraj.length).append(", ") //
					.append(Float.toString(ttraj[0][1])).append(", ") //
					.append(Float.toString(ttraj[0][2])).append(", ") //
					.append(tresult[0]).append(", ") //
					.append(tresult[1]).append(", ") //
					.append(tsse).append(", ") //
					.append(tsst).append(", ") //
					.append(trSquared).append(", ") //
					.append(tangle).append(", ") //
					.append(tangleBucket).append(", ") //
					.append(tdist).append(", ") //
					.append(tspeed).append(Pipe.CRLF) //
					.toString());

			final double[] tsite = new double[13];
			tsite[0] = ttraj[0][0];
			tsite[1] = ttraj.length;
			tsite[2] = ttraj[0][1];
			tsite[3] = ttraj[0][2];
			tsite[4] = tresult[0];
			tsite[5] = tresult[1];
			tsite[6] = tsse;
			tsite[7] = tsst;
			tsite[8] = trSquared;
			tsite[9] = tangle;
			tsite[10] = tangleBucket;
			tsite[11] = tdist;
			tsite[12] = tspeed;

			this.tsiteData.add(tsite);

			outSum.write(//
				new StringBuilder("T").append(Integer.toString(track)).append(", ") //
					.append(Float.toString(ttraj[0][0])).append(", ") //
					.append(ttraj.length).append(", ") //
					.append(Float.toString(ttraj[0][1])).append(", ") //
					.append(Float.toString(ttraj[0][2])).append(", ") //
					.append(tresult[0]).append(", ") //
					.append(tresult[1]).append(", ") //
					.append(tsse).append(", ") //
					.append(tsst).append(", ") //
					.append(trSquared).append(", ") //
					.append(tangle).append(", ") //
					.append(tangleBucket).append(", ") //
					.append(tdist).append(", ") //
					.append(tspeed).append(Pipe.CRLF) //
					.toString());

			this.drawGraphs(dir, "treatment", ttraj, tresult, track);
		    }
		} catch (final FailedToConvergeException e) {
		    LOG.warning("Optimizer failed to converge");
		}

		++track;
	    }

	}
    }

    /***
     * Extracts a list of the trajectories.
     * 
     * @param metersPerPixel
     *            the resolution, in number of meters per pixel
     * @param trajectories
     *            the list
     */
    private void extractTrajectories(final double metersPerPixel,
	    final TrajectoryListPipeItem trajectories) {

	Trajectory trajectory;
	int numBase;
	int numTreat;
	int start;

	float[][] traj;

	float totalX;
	float totalY;
	float totalD;
	float total;
	float dx;
	float dy;

	ImagePoint imgPoint;

	for (int i = 0; i < trajectories.getNumTrajectories(); i++) {

	    // Pull out the current trajectory and its set of points
	    trajectory = trajectories.getTrajectory(i);

	    // This reads the relative point at numPoints() - 1, so it expects the trajectory to have
	    // at least one point.
	    LOG.fine(new StringBuilder("Trajectory ").append(i) //
		    .append(" has ").append(trajectory.numPoints()) //
		    .append(" points with movement ") //
		    .append(trajectory.getRelative(trajectory.numPoints() - 1)).toString());

	    // Compute number of points in the baseline and treatment
	    numBase = 0;
	    numTreat = 0;
	    for (int j = 0; j < trajectory.numPoints(); j++) {
		// Counts each point with the same rule used below, so the arrays are sized exactly to the
		// rows they will receive.
		if (trajectory.getTimePoint(j) < this.baselineFrames) {
		    ++numBase;
		} else {
		    ++numTreat;
		}
	    }

	    // Allocate data arrays for the trajectory
	    // Each has 14 slots per data point:
	    // 0) t
	    // 1) x
	    // 2) y
	    // 3) <x>
	    // 4) <y>
	    // 5) x - <x>
	    // 6) y - <y>
	    // 7) d[istance]
	    // 8) <d>
	    // 9) d - <d>
	    // 10) (d - <d>)^2
	    // 11) <(d - <d>)^2>
	    // 12) step distance
	    // 13) cumulative distance
	    final float[][] btraj = new float[numBase][14];
	    final float[][] ttraj = new float[numTreat][14];

	    // Running totals used for the means
	    totalX = 0.0f;
	    totalY = 0.0f;
	    totalD = 0.0f;
	    total = 0.0f;

	    // Parse through every point of the trajectory, placing
	    // into baseline or treatment trajectory as we go
	    for (int j = 0; j < trajectory.numPoints(); j++) {
		imgPoint = trajectory.getPoint(j);

		// Points with a time below baselineFrames go to the baseline array. All later points go to
		// the treatment array, and start = numBase turns j into a row index within that array;
		// the first of them, whatever its time, restarts the running totals. This assumes every
		// baseline point comes before every treatment point in the trajectory. If a baseline
		// point followed a treatment point, j - start would land on the wrong row.
		if (trajectory.getTimePoint(j) < this.baselineFrames) {
		    traj = btraj;
		    start = 0;
		} else if (j == numBase) {
		    traj = ttraj;
		    start = numBase;
		    totalX = 0.0f;
		    totalY = 0.0f;
		    totalD = 0.0f;
		    total = 0.0f;
		} else {
		    traj = ttraj;
		    start = numBase;
		}

		traj[j - start][0] = trajectory.getTimePoint(j);
		// Pixels are converted to microns: meters per pixel times 1.0E6. At 2.0E-7 m/px, a point
		// at x = 50 px becomes 10.0 microns.
		traj[j - start][1] = (float) (imgPoint.getXPos() * metersPerPixel * 1.0E6);
		// Y is negated so the micron coordinates increase upward. makeImages negates it again to
		// get back image rows.
		traj[j - start][2] = (float) ((-imgPoint.getYPos()) * metersPerPixel * 1.0E6);
		totalX += traj[j - start][1];
		totalY += traj[j - start][2];
		// The running mean divides by the count of points so far in this portion, j - start + 1.
		traj[j - start][3] = totalX / (j - start + 1);
		traj[j - start][4] = totalY / (j - start + 1);
		traj[j - start][5] = traj[j - start][1] - traj[j - start][3];
		traj[j - start][6] = traj[j - start][2] - traj[j - start][4];

		// Slot 7 is the distance from the first row of the current portion. Because traj[0] is the
		// first point of that portion, the baseline and treatment parts each measure from their
		// own start.
		traj[j - start][7] = (float) Math
			.sqrt(((traj[j - start][1] - traj[0][1]) * (traj[j - start][1] - traj[0][1]))
				+ ((traj[j - start][2] - traj[0][2]) * (traj[j - start][2] - traj[0][2])));
		totalD += traj[j - start][7];
		traj[j - start][8] = totalD / (j - start + 1);
		traj[j - start][9] = traj[j - start][7] - traj[j - start][8];
		traj[j - start][10] = traj[j - start][9] * traj[j - start][9];
		total += traj[j - start][10];
		traj[j - start][11] = total / (j - start + 1);

		// The first row of each portion has no step before it, so its step and cumulative
		// distances are zero.
		if ((j - start) == 0) {
		    traj[j - start][12] = 0.0f;
		    traj[j - start][13] = 0.0f;
		} else {
		    dx = traj[j - start][1] - traj[j - start - 1][1];
		    dy = traj[j - start][2] - traj[j - start - 1][2];

		    traj[j - start][12] = (float) Math.sqrt((dx * dx) + (dy * dy));
		    traj[j - start][13] = traj[j - start - 1][13] + traj[j - start][12];
		}
	    }

	    // A track is added to both lists even when one of its arrays is empty. This keeps the
	    // baseline and treatment lists index-aligned for genReport.
	    this.baseline.add(btraj);
	    this.treatment.add(ttraj);
	}
    }

    /***
     * Generates images.
     * 
     * @param images
     *            the set of images
     * @param dir
     *            the directory in which to generate images
     * @throws IOException
     *             if there is an error writing to the image files
     */
    private void genImages(final ImageArrayPipeItem images, final File dir) throws IOException {

	// Images of the first frame only. If there is no frame, no pictures are drawn.
	final BufferedImage base = images.getImage(0, 0);
	if (base == null) {
	    return;
	}

	this.makeImages(base, dir);
    }

    /***
     * Generates images.
     * 
     * @param base
     *            the first frame image
     * @param dir
     *            the directory in which to generate images
     * @throws IOException
     *             if there is an error writing to the image files
     */
    private void makeImages(final BufferedImage base, final File dir) throws IOException {

	final ColorPoint[] bvertices = new ColorPoint[this.bsiteData.size()];
	final ColorPoint[] tvertices = new ColorPoint[this.tsiteData.size()];
	// Both Voronoi colorers use the same constant, 0.7.
	final BruteForceVoronoi bvoronoi = new BruteForceVoronoi(0.7f);
	final BruteForceVoronoi tvoronoi = new BruteForceVoronoi(0.7f);

	BufferedImage boverlay = new BufferedImage(base.getWidth(), //
		base.getHeight(), BufferedImage.TYPE_INT_RGB);
	final Graphics2D bg2d = (Graphics2D) boverlay.getGraphics();
	bg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	BufferedImage toverlay = new BufferedImage(base.getWidth(), //
		base.getHeight(), BufferedImage.TYPE_INT_RGB);
	final Graphics2D tg2d = (Graphics2D) toverlay.getGraphics();
	tg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	// Generate first baseline average diffusion constant picture. A portion no track reaches
	// has no sites, and each of its pictures is the frame alone.
	double bmin = this.bsiteData.isEmpty() ? 0.0 : this.bsiteData.get(0)[4];
	double bmax = bmin;
	for (int i = 1; i < this.bsiteData.size(); i++) {
	    final double[] site = this.bsiteData.get(i);
	    if (site[4] < bmin) {
		bmin = site[4];
	    }
	    if (site[4] > bmax) {
		bmax = site[4];
	    }
	}

	int index;
	for (int i = 0; i < this.bsiteData.size(); i++) {

	    final double[] site = this.bsiteData.get(i);

	    // The direction angle chooses the hue. It is truncated to an int and wrapped into 0..359
	    // to index the 360-entry gradient.
	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    // The value is normalised to 0..1 across all sites. If every site has the same value, this
	    // is 0/0 = NaN.
	    final double sat = (site[4] - bmin) / (bmax - bmin);

	    // Microns are converted back to pixels. The y value is negated again so the site lands on
	    // the image row it came from.
	    bvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	// The same overlay images are reused for every measure. Each picture redraws the base frame
	// first, so earlier colouring is covered.
	bg2d.drawImage(base, 0, 0, null);
	bvoronoi.color(boverlay, bvertices);
	this.drawColorWheel(bg2d);
	ImageIO.write(boverlay, DiffusionAnalysisFilter.PNG, new File(dir, "Baseline_Voronoi_k.png"));

	// Generate first treatment average diffusion constant picture
	double tmin = this.tsiteData.isEmpty() ? 0.0 : this.tsiteData.get(0)[4];
	double tmax = tmin;
	for (int i = 1; i < this.tsiteData.size(); i++) {
	    final double[] site = this.tsiteData.get(i);
	    if (site[4] < tmin) {
		tmin = site[4];
	    }
	    if (site[4] > tmax) {
		tmax = site[4];
	    }
	}

	for (int i = 0; i < this.tsiteData.size(); i++) {

	    final double[] site = this.tsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[4] - tmin) / (tmax - tmin);

	    tvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	tg2d.drawImage(base, 0, 0, null);
	tvoronoi.color(toverlay, tvertices);
	this.drawColorWheel(tg2d);
	ImageIO.write(toverlay, DiffusionAnalysisFilter.PNG, //
		new File(dir, "Treatment_Voronoi_k.png"));

	// Generate first baseline mean alpha picture
	bmin = this.bsiteData.isEmpty() ? 0.0 : this.bsiteData.get(0)[5];
	bmax = bmin;
	for (int i = 1; i < this.bsiteData.size(); i++) {
	    final double[] site = this.bsiteData.get(i);
	    if (site[5] < bmin) {
		bmin = site[5];
	    }
	    if (site[5] > bmax) {
		bmax = site[5];
	    }
	}

	for (int i = 0; i < this.bsiteData.size(); i++) {

	    final double[] site = this.bsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[5] - bmin) / (bmax - bmin);

	    bvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	bg2d.drawImage(base, 0, 0, null);
	bvoronoi.color(boverlay, bvertices);
	this.drawColorWheel(bg2d);
	ImageIO.write(boverlay, DiffusionAnalysisFilter.PNG, new File(dir, "Baseline_Voronoi_alpha.png"));

	// Generate first treatment mean alpha picture
	tmin = this.tsiteData.isEmpty() ? 0.0 : this.tsiteData.get(0)[5];
	tmax = tmin;
	for (int i = 1; i < this.tsiteData.size(); i++) {
	    final double[] site = this.tsiteData.get(i);
	    if (site[5] < tmin) {
		tmin = site[5];
	    }
	    if (site[5] > tmax) {
		tmax = site[5];
	    }
	}

	for (int i = 0; i < this.tsiteData.size(); i++) {

	    final double[] site = this.tsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[5] - tmin) / (tmax - tmin);

	    tvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	tg2d.drawImage(base, 0, 0, null);
	tvoronoi.color(toverlay, tvertices);
	this.drawColorWheel(tg2d);
	ImageIO.write(toverlay, DiffusionAnalysisFilter.PNG, //
		new File(dir, "Treatment_Voronoi_alpha.png"));

	// Generate first baseline distance traveled picture
	bmin = this.bsiteData.isEmpty() ? 0.0 : this.bsiteData.get(0)[11];
	bmax = bmin;
	for (int i = 1; i < this.bsiteData.size(); i++) {
	    final double[] site = this.bsiteData.get(i);
	    if (site[11] < bmin) {
		bmin = site[11];
	    }
	    if (site[11] > bmax) {
		bmax = site[11];
	    }
	}

	for (int i = 0; i < this.bsiteData.size(); i++) {

	    final double[] site = this.bsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[11] - bmin) / (bmax - bmin);

	    bvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	bg2d.drawImage(base, 0, 0, null);
	bvoronoi.color(boverlay, bvertices);
	this.drawColorWheel(bg2d);
	ImageIO.write(boverlay, DiffusionAnalysisFilter.PNG, new File(dir, "Baseline_Voronoi_dist.png"));

	// Generate first treatment distance traveled picture
	tmin = this.tsiteData.isEmpty() ? 0.0 : this.tsiteData.get(0)[11];
	tmax = tmin;
	for (int i = 1; i < this.tsiteData.size(); i++) {
	    final double[] site = this.tsiteData.get(i);
	    if (site[11] < tmin) {
		tmin = site[11];
	    }
	    if (site[11] > tmax) {
		tmax = site[11];
	    }
	}

	for (int i = 0; i < this.tsiteData.size(); i++) {

	    final double[] site = this.tsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[11] - tmin) / (tmax - tmin);

	    tvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	tg2d.drawImage(base, 0, 0, null);
	tvoronoi.color(toverlay, tvertices);
	this.drawColorWheel(tg2d);
	ImageIO.write(toverlay, DiffusionAnalysisFilter.PNG, //
		new File(dir, "Treatment_Voronoi_dist.png"));

	// Generate first baseline average speed picture
	bmin = this.bsiteData.isEmpty() ? 0.0 : this.bsiteData.get(0)[12];
	bmax = bmin;
	for (int i = 1; i < this.bsiteData.size(); i++) {
	    final double[] site = this.bsiteData.get(i);
	    if (site[12] < bmin) {
		bmin = site[12];
	    }
	    if (site[12] > bmax) {
		bmax = site[12];
	    }
	}

	for (int i = 0; i < this.bsiteData.size(); i++) {

	    final double[] site = this.bsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[12] - bmin) / (bmax - bmin);

	    bvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	bg2d.drawImage(base, 0, 0, null);
	bvoronoi.color(boverlay, bvertices);
	this.drawColorWheel(bg2d);
	ImageIO.write(boverlay, DiffusionAnalysisFilter.PNG, new File(dir, "Baseline_Voronoi_speed.png"));

	// Generate first treatment average speed picture
	tmin = this.tsiteData.isEmpty() ? 0.0 : this.tsiteData.get(0)[12];
	tmax = tmin;
	for (int i = 1; i < this.tsiteData.size(); i++) {
	    final double[] site = this.tsiteData.get(i);
	    if (site[12] < tmin) {
		tmin = site[12];
	    }
	    if (site[12] > tmax) {
		tmax = site[12];
	    }
	}

	for (int i = 0; i < this.tsiteData.size(); i++) {

	    final double[] site = this.tsiteData.get(i);

	    index = (int) site[9];
	    while (index < 0) {
		index += 360;
	    }
	    while (index >= 360) {
		index -= 360;
	    }

	    final Color color = this.gradient.getColor(index);
	    final double sat = (site[12] - tmin) / (tmax - tmin);

	    tvertices[i] = new ColorPoint(//
		    (int) Math.round(site[2] * this.pixelsPerMicron), //
		    (int) Math.round(-site[3] * this.pixelsPerMicron), //
		    DiffusionAnalysisFilter.saturate(color, sat));
	}
	tg2d.drawImage(base, 0, 0, null);
	tvoronoi.color(toverlay, tvertices);
	this.drawColorWheel(tg2d);
	ImageIO.write(toverlay, DiffusionAnalysisFilter.PNG, new File(dir, "Treatment_Voronoi_speed.png"));
    }

    /***
     * Adjusts a color to a different "saturation" level.
     * 
     * @param color
     *            the color to adjust
     * @param sat
     *            the saturation (between 0 and 1)
     * @return the new color
     */
    private static Color saturate(final Color color, final double sat) {

	// Each channel maps to 63 + 0.75 * c * sat, so full saturation reaches at most 63 + 191 = 254
	// and zero gives grey 63. A sat outside 0..1 or NaN can give a value that Color rejects, or a
	// plain 63.
	final int newR = 63 + (int) (color.getRed() * sat * 0.75);
	final int newG = 63 + (int) (color.getGreen() * sat * 0.75);
	final int newB = 63 + (int) (color.getBlue() * sat * 0.75);

	return new Color(newR, newG, newB);
    }

    /***
     * Draws a color wheel.
     * 
     * @param grx
     *            the graphics context in which to draw the wheel
     */
    private void drawColorWheel(final Graphics2D grx) {

	double angle;
	double cosAngle;
	double sinAngle;

	Color color;

	for (int index = 0; index < 360; index++) {

	    color = this.gradient.getColor(index);

	    angle = index * Math.PI / 180.0;
	    cosAngle = Math.cos(angle);
	    sinAngle = Math.sin(angle);

	    grx.setColor(color);
	    // A ring from radius 15 to 20, centred at (30, 30), with one line per degree. Subtracting
	    // cos and sin puts index 0 at the left of the ring.
	    grx.drawLine(//
		    (int) (30.0 - (15.0 * cosAngle)), (int) (30.0 - (15.0 * sinAngle)), //
		    (int) (30.0 - (20.0 * cosAngle)), (int) (30.0 - (20.0 * sinAngle)));
	}
    }

    /***
     * Writes a "readme" explanation of the output.
     * 
     * @param dir
     *            the directory in which to write the file
     * @throws IOException
     *             if there is an error writing to the file
     */
    private static void makeReadme(final File dir) throws IOException {

	final File readme = new File(dir, "analysis_readme.txt");

	final PrintStream out = new PrintStream(new FileOutputStream(readme));

	out.println("Summary of analysis files generated:");
	out.println("");
	out.println("analysis_report.csv:");
	out.println("    This comma-separated-value (CSV) file, which can be opened directly in");
	out.println("Excel or similar programs contains a complete analysis of the trajectories");
	out.println("extracted from the frames. The file is divided into sections, each labeled");
	out.println("'Track n' where n ranges from 1 to the number of trajectories. Within each");
	out.println("section are the following columns:");
	out.println("  t: the time since the trajectory's start");
	out.println("  frame: the frame number");
	out.println("  x: the X coordinate of the cell (corrected for tissue motion for t > 0)");
	out.println("  y: the Y coordinate of the cell (corrected for tissue motion for t > 0)");
	out.println("  a: the X coordinate, rotated through an angle");
	out.println("  b: the Y coordinate, rotated through an angle");
	out.println("  <a>: the mean of the 'a' coordinates so far");
	out.println("  <b>: the mean of the 'b' coordinates so far");
	out.println("  a - <a>: difference between <a> and a");
	out.println("  b - <b>: difference between <b> and b");
	out.println("  d - <d>: difference between distance from start (d) and mean distance");
	out.println("           from start (<d>) so far");
	out.println("  (d - <d>)^2: square of (d - <d>)");
	out.println("  <(d - <d>)^2>: mean squared differences of distance of the cell from");
	out.println("                 its starting point and mean distance from start");
	out.println("  Step Dist: distance moved from last frame to this frame");
	out.println("  Cum Dist: cumulative total distance moved over all frames");
	out.println("  Curve Fit: corresponding y value on best-fit curve of the form");
	out.println("             y = 2 d K t^alpha, where d is dimension (2)");
	out.println("             [Metzler R, Klafter J, \"The restaurant at the end of the");
	out.println("              random walk: Recent developments in the description of");
	out.println("              anomalous transport by fractional dynamics.\", 2004.");
	out.println("              J Phys A, 37(31):R161\u00ef\u00bf\u00bdR208]");
	out.println("At the bottom of each section is summary data:");
	out.println("  Start frame: the frame number where the trajectory began");
	out.println("  x(0): the X coordinate where the cell began");
	out.println("  y(0): the Y coordinate where the cell began");
	out.println("  K: the diffusion constant in the best-fit curve");
	out.println("  alpha: the diffusion exponent in the best-fit curve");
	out.println("  SSE: the sum of squared errors for the curve fit");
	out.println("  SST: the total variation of the curve fit");
	out.println("  r^2: the coefficient of determination of the curve fit");
	out.println("  angle: the angle of the trajectory (based on end points)");
	out.println("  angle bucket: assignment of angle into a group of similar angles (*)");
	out.println("");
	out.println("analysis_summary.csv:");
	out.println("    This comma-separated-value (CSV) file, aggregates just the summary");
	out.println("lines that appear in the analysis_report.csv  file.");
	out.println("and is provided as a convenience for generating spreadsheet charts.");
	out.println("");
	out.println("report.txt:");
	out.println("    As in all steps of the analysis process, this file records the amount");
	out.println("of time the processing step took, and its presence indicates that a given");
	out.println("phase of the analysis has been completed.  Deleting this file will cause");
	out.println("the alalysis program to re-run this phase of the analysis.");
	out.println("");
	out.println("[Baseline|Treatment]_track_n_curvefit_lg.png");
	out.println("    This series of large plots graph the <(d - <d>)^2> value (shown in blue)");
	out.println("and the corresponding best-fit curve (shown in dark red) for each trajectory.");
	out.println("Labeling has intentionally been kept to a minimim to make it easier to add");
	out.println("custom labels to the graphs for inclusion in publications.");
	out.println("");
	out.println("[Baseline|Treatment]_track_n_curvefit_sm.png");
	out.println("    These are simply smaller versions of the Track_n_curvefit_lg.png plots,");
	out.println("but with the same font size, making them clearer when printed in small size.");
	out.println("");
	out.println("");
	out.println("");
	out.println("* Angles are measured from the positive X axis, with angle increasing");
	out.println("  counterclockwise. Angle bucket allows grouping of trajectories with");
	out.println("  others of similar direction.  Each bucket subtends 24 degrees of arc.");
	out.println("  Bucket 0 represents angles from -12 to +12 degrees.  Bucket +1 goes");
	out.println("  from +12 to +36, and bucket -1 goes from -12 to -36.  Therefore, the");
	out.println("  possible range is from -8 to +8.");
	out.println("");
	out.println("  A useful analysis is to group trajectories by some measure (distance,");
	out.println("  angle, speed, or start position), then generate a histogram of how");
	out.println("  many cells fell into each bucket, correlating this count with the");
	out.println("  selected measure, as a way to correlate directional bias with that");
	out.println("  measure.");

	out.close();
    }

    /***
     * Generates one large and one small graph for a given trajectory portion.
     * 
     * @param dir
     *            the directory in which to place the graph files
     * @param prefix
     *            the name prefix to use for the graph file (either "baseline" or "treatment")
     * @param traj
     *            the trajectory data
     * @param result
     *            the parameters found by "curve fitting"
     * @param trackNum
     *            the trajectory number (will appear in the output file name)
     */
    private void drawGraphs(final File dir, final String prefix, final float[][] traj, //
	    final double[] result, final int trackNum) {

	double[] xCoords;
	double[] actual;
	double[] fit;

	xCoords = new double[traj.length];
	actual = new double[traj.length];
	fit = new double[traj.length];

	for (int i = 0; i < traj.length; i++) {
	    // Time is shifted so each plot starts at zero.
	    xCoords[i] = traj[i][0] - traj[0][0];
	    actual[i] = traj[i][11];
	    // The fit is plotted against the row index, while the x axis uses elapsed time from the
	    // first row. The two agree only when frames are consecutive.
	    fit[i] = (float) (4.0 * result[0] * Math.pow(i, result[1]));
	}

	final PointListGraph actCurve = new PointListGraph(xCoords, actual);
	final PointListGraph fitCurve = new PointListGraph(xCoords, fit);

	File file = new File(dir, new StringBuilder(prefix).append("_track_").append(trackNum) //
		.append("_curvefit_lg.png").toString());

	// The two graph objects are shared fields, so each call replaces the previous plot before
	// exporting.
	this.large.graph(new IGraphable[] { actCurve, fitCurve });
	try {
	    this.large.export(file);
	} catch (final IOException e) {
	    LOG.warning("Failed to export large graph", e);
	}

	file = new File(dir, new StringBuilder(prefix).append("_track_").append(trackNum) //
		.append("_curvefit_sm.png").toString());

	this.small.graph(new IGraphable[] { actCurve, fitCurve });
	try {
	    this.small.export(file);
	} catch (final IOException e) {
	    LOG.warning("Failed to export small graph", e);
	}
    }

    /***
     * OptimizableFxn solves for the least-squares best-fit curve of the form y = 2 d K t^alpha,
     * where d is dimension (2) [Metzler R, Klafter J, "The restaurant at the end of the random
     * walk: Recent developments in the description of anomalous transport by fractional dynamics.",
     * 2004. J Phys A, 37(31):R161-R208].
     */
    private static class OptimizableFxn implements IOptimizable {

	/*** The data points */
	private final transient float[][] data;

	/***
	 * Creates a new OptimizableFxn
	 * 
	 * @param theData
	 *            the data points
	 */
	protected OptimizableFxn(final float[][] theData) {

	    // The clone is shallow. The row arrays are shared with the caller, so a later change to a
	    // row would change the fit data.
	    this.data = theData.clone();
	}

	/***
	 * Gets the number of elements in the argument vector to {@code evaluate}.
	 * 
	 * @return the number of parameters (2)
	 */
	public int dimension() {

	    return 2;
	}

	/***
	 * Evaluates the optimizable function for a particular set of parameters.
	 * 
	 * @param parameters
	 *            the parameters (this is just K and alpha)
	 */
	public OutputValue evaluate(final double[] parameters) {

	    final OutputValue output = new OutputValue();

	    // The sum starts at 1 because the point at index 0 always has a model value of zero for
	    // any alpha > 0.
	    for (int i = 1; i < this.data.length; i++) {
		// Model is 4*K*i^alpha (2*d*K*t^alpha with d = 2), using the sample index i rather than
		// the stored time. With K = 0.5 and alpha = 1.0, point 3 predicts 6.0, which is compared
		// with the running mean in slot 11.
		final double term = (4.0 * parameters[0] * Math.pow(i, parameters[1])) - this.data[i][11];
		output.setValue(output.getValue() + (term * term));
	    }

	    // A negative alpha is rejected with an infinite cost and the out-of-range flag, so the
	    // optimizer keeps the exponent at zero or above.
	    if (parameters[1] < 0.0) {
		output.setOutOfRange(true);
		output.setValue(Double.POSITIVE_INFINITY);
	    }

	    return output;
	}

	/***
	 * Updates any internal precomputation based on a given set of parameters.
	 * 
	 * @param parameters
	 *            the parameters (this is just K and alpha)
	 */
	public void updatedParameters(final double[] parameters) {

	}
    }

    /**
     * {@inheritDoc}
     * 
     * @see filter.AbstractFilter#getSupportedPropertyKeys()
     */
    @Override
    public String[] getSupportedPropertyKeys() {

	return new String[0];
    }

    /**
     * {@inheritDoc}
     * 
     * @see filter.AbstractFilter#toString()
     */
    @Override
    public String toString() {

	return "TrajectoryFilter";

    }
}
