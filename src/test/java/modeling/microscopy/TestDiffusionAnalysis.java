package modeling.microscopy;

import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImagePoint;
import filter.items.PointSetArrayPipeItem;
import filter.items.TimeSeriesPipeItem;
import filter.items.Trajectory;
import filter.items.TrajectoryListPipeItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the trajectory builder and the diffusion analysis, headless.
 */
public class TestDiffusionAnalysis {

    /** The folder of each test. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A track follows the velocities to the point made where the last one leads; a track starts
     * at a point no earlier point leads to; a point without a velocity starts none.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void trajectoriesFollowVelocities() throws Exception {

        final Pipe pipe = new Pipe(this.folder.getRoot());
        final PointSetArrayPipeItem maxima = new PointSetArrayPipeItem("maxima", "Maxima", pipe,
                3, 1);
        // ImagePoint takes x, y and the move to the next frame. The item has 3 frames and one
        // plane. This point leads to (12, 11) in frame 1.
        maxima.addPoint(0, 0, new ImagePoint(10, 10, 2, 1));
        // -99999 marks a point without velocity, so this one starts no track.
        maxima.addPoint(0, 0, new ImagePoint(30, 30, -99999, -99999));
        // No frame 0 point leads to (40, 40), so it starts track 2.
        maxima.addPoint(1, 0, new ImagePoint(40, 40, 0, 1));
        // Followed by its move (1, 1), it leads to (13, 12) in the empty frame 2, which the track
        // gets as a made point.
        maxima.addPoint(1, 0, new ImagePoint(12, 11, 1, 1));
        pipe.add(maxima);
        PipelineMain.bind(new TrajectoryFilter(), "maxima")
                .filter(new FilterTreeExecutor(pipe), pipe);

        // Times in the file count from 1, and lines end in CRLF.
        Assert.assertEquals("trajectory, time, x, y\r\n1, 1, 10, 10\r\n1, 2, 12, 11\r\n"
                + "1, 3, 13, 12\r\n2, 2, 40, 40\r\n2, 3, 40, 41\r\n",
                Files.readString(new File(this.folder.getRoot(),
                        "trajectories/trajectories.csv").toPath(), StandardCharsets.UTF_8));
    }

    /**
     * On a straight track and a random walk of 10 frames, 5 of them baseline, the summary has a
     * baseline and a treatment row per track, in microns, with a fit that is near ballistic for
     * the straight track, whose baseline SST is that of its mean squared deviations; the
     * curve-fit and Voronoi pictures are written.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void analysisFitsTracks() throws Exception {

        final File dir = this.folder.getRoot();
        final Trajectory walk = new Trajectory();
        // The fixed seed keeps the walk the same in each run. Each point stays within 2 pixels of
        // (40, 40).
        final Random random = new Random(3L);
        for (int t = 0; t < 10; t++) {
            walk.addPoint(t, new ImagePoint(40 + random.nextInt(5) - 2,
                    40 + random.nextInt(5) - 2, 0, 0));
        }
        analyse(5, new DiffusionAnalysisFilter(), straight(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), walk);

        final List<String> lines = Files.readAllLines(new File(dir,
                "analysis/analysis_summary.csv").toPath());
        // Three header lines are followed by the rows B1, T1, B2 and T2, which start at index 3.
        Assert.assertEquals(7, lines.size());
        // <(d - <d>)^2> over frames 0 to 4 is 0, 5/8, 25/12, 35/8 and 15/2.
        Assert.assertEquals(37.5868, Double.parseDouble(lines.get(3).split(", ")[8]), 1.0e-3);
        // The treatment row starts at frame 5, where the straight track is at (20, 25) pixels. At
        // 1 micron per pixel this reads 20.0, -25.0, with the y sign flipped.
        final String[] rows = {"B1, 0.0, 5, 10.0, -20.0, ", "T1, 5.0, 5, 20.0, -25.0, ",
            "B2, 0.0, 5, ", "T2, 5.0, 5, "};
        for (int i = 0; i < rows.length; i++) {
            final String[] cells = lines.get(3 + i).split(", ");
            Assert.assertTrue(lines.get(3 + i), lines.get(3 + i).startsWith(rows[i]));
            final double alpha = Double.parseDouble(cells[6]);
            // Cell 6 must lie between 1.5 and 2 for both rows of the straight track. For the walk
            // it need only be non-negative.
            Assert.assertTrue(lines.get(3 + i), Double.parseDouble(cells[5]) > 0.0
                    && (i > 1 ? alpha >= 0.0 : alpha > 1.5 && alpha < 2.0));
        }
        // ImageIO.read gives null for a file it cannot decode, so each picture must exist as a
        // readable image.
        for (final String name : new String[] {"baseline_track_1_curvefit_lg",
            "treatment_track_2_curvefit_sm", "Baseline_Voronoi_k", "Treatment_Voronoi_alpha",
            "Baseline_Voronoi_dist", "Treatment_Voronoi_speed"}) {
            Assert.assertNotNull(name, ImageIO.read(new File(dir, "analysis/"
                    + name + ".png")));
        }
    }

    /**
     * With more baseline frames than frames, a track has a baseline row only and the treatment
     * pictures are still drawn; a second run of the same filter reports the track once.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void analysisRunsAgainWithAllBaseline() throws Exception {

        final DiffusionAnalysisFilter analysis = new DiffusionAnalysisFilter();
        // 20 baseline frames exceed the 10 frames, so every point is baseline.
        final Pipe pipe = analyse(20, analysis, straight(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        // The same filter object runs a second time on the same pipe.
        PipelineMain.bind(analysis, "stabilized_images", "trajectories", "time_series")
                .filter(new FilterTreeExecutor(pipe), pipe);

        final List<String> lines = Files.readAllLines(new File(this.folder.getRoot(),
                "analysis/analysis_summary.csv").toPath());
        // Three header lines and one row: the second run does not add the track again.
        Assert.assertEquals(4, lines.size());
        // B1 covers all 10 points.
        Assert.assertTrue(lines.get(3), lines.get(3).startsWith("B1, 0.0, 10, 10.0, -20.0, "));
        Assert.assertNotNull(ImageIO.read(new File(this.folder.getRoot(),
                "analysis/Treatment_Voronoi_speed.png")));
    }

    /**
     * A track with no point at the first treatment frame starts its treatment means afresh at
     * its first later point.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void treatmentMeansStartAfterGap() throws Exception {

        // Frame 3, the first treatment frame, has no point. The first later point is at frame 4,
        // at (18, 24).
        analyse(3, new DiffusionAnalysisFilter(), straight(0, 1, 2, 4, 5));

        final List<String> lines = Files.readAllLines(new File(this.folder.getRoot(),
                "analysis/analysis_report.csv").toPath());
        // Two lines past the section title is the first data row. It starts at (18.0, -24.0) with
        // zero displacements.
        Assert.assertTrue(lines.get(lines.indexOf("Track 1 Treatment") + 2), lines.get(
                lines.indexOf("Track 1 Treatment") + 2).startsWith("  0, 4.0, 18.0, -24.0, "
                + "18.0, -24.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "));
    }

    /**
     * Makes a track moving 2 pixels right and 1 down per frame from (10, 20) at frame 0.
     *
     * @param frames the frames of its points
     * @return the track
     */
    private static Trajectory straight(final int... frames) {

        final Trajectory track = new Trajectory();
        for (final int t : frames) {
            // The stored move (2, 1) is the track's own step.
            track.addPoint(t, new ImagePoint(10 + 2 * t, 20 + t, 2, 1));
        }

        return track;
    }

    /**
     * Runs an analysis on tracks over 10 black 64 by 64 frames of 1 micron pixels.
     *
     * @param baseline the number of baseline frames
     * @param analysis the analysis
     * @param list     the tracks
     * @return the pipe it ran on
     * @throws Exception if the analysis fails
     */
    private Pipe analyse(final int baseline, final DiffusionAnalysisFilter analysis,
                         final Trajectory... list) throws Exception {

        final Pipe pipe = new Pipe(this.folder.getRoot());
        // At 1e-6 metres per pixel, pixel and micron values coincide.
        MetaMorphSeries.blank(pipe, "stabilized_images", 64, 10).setMetersPerPixel(1.0e-6);
        // The time series is empty.
        pipe.add(new TimeSeriesPipeItem("time_series", "Times", pipe));
        final TrajectoryListPipeItem tracks = new TrajectoryListPipeItem("trajectories",
                "Tracks", pipe);
        for (final Trajectory track : list) {
            tracks.addTrajectory(track);
        }
        pipe.add(tracks);
        analysis.setBaselineFrames(baseline);
        // The inputs are bound in this order: images, tracks, times.
        PipelineMain.bind(analysis, "stabilized_images", "trajectories", "time_series")
                .filter(new FilterTreeExecutor(pipe), pipe);

        return pipe;
    }
}
