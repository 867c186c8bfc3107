package modeling.microscopy;

import static filter.items.ImagePoint.UNMATCHED;

import filter.AbstractFilter;
import filter.FilterException;
import filter.FilterInput;
import filter.FilterOutput;
import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImageArrayPipeItem;
import filter.items.ImagePoint;
import filter.items.PointSetArrayPipeItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter to allow a user to edit the maxima produced by an automatic maxima
 * detection program.  Displays an editor allowing the user to correct the
 * maxima. Also locates the most likely travel of each maxima from one image
 * to the next, and generates a file describing the locations of the maxima
 * and their relative motion.
 *
 * This filter takes 2 inputs: A set of series of images where intensity maxima
 * are to be found and an associated set of list of maxima found by an automatic
 * maxima detection program.
 *
 * Two outputs are produced: A set of series of images the same size as the
 * series of input images, where the edited extrema locations are marked by
 * small colored dots on the image, and the edited set of maxima.  Additionally
 * a file is produced which lists each extremal location in each time plane and
 * gives the travel vector to the corresponding extremal location in the next
 * time plane.
 */
public class MaximaEditorFilter extends AbstractFilter {
    /** Nominal size of an extrema, used as the half-width of the area
     * compared around it.
     */
    private static final int EXTREMA_SIZE = 8;

    /** Maximum distance a point can move in one frame */
    private static final int MAX_FRAME_MOTION = 8;

    /**
     * Constructor.
     */
    public MaximaEditorFilter() {
        // Registers the filter's display name and the class name passed to the base class.
        super("Intensity Maxima Editor", MaximaEditorFilter.class.getName());

        // Set inputs
        inputs.add(new FilterInput(ImageArrayPipeItem.class, "Source images"));
        // The second input must index its point sets with the same (x, y) = (time, plane) grid as
        // the source images.
        inputs.add(new FilterInput(PointSetArrayPipeItem.class,
                                   "Points of maximal intensity"));
        // Set outputs.
        outputs.add(new FilterOutput(ImageArrayPipeItem.class,
                                     "Images with edited maxima marked",
                                     "edited_marked_images"));
        // Both outputs are sized from the source's grid in filter(), so every (time, plane) cell
        // has a matching image and point set.
        outputs.add(new FilterOutput(PointSetArrayPipeItem.class,
                                     "Edited points of maximal intensity",
                                     "edited_maxima"));

        // Create the renderer
        makeRenderer();
    }

    /**
     * Duplicate this filter with all the same settings so we can have multiple
     * copies running at once.
     */
    public AbstractFilter duplicate() {
        // The filter holds no settings, so a new instance is a full duplicate.
        return new MaximaEditorFilter();
    }


    /** Perform the filter operation. */
    public void filter(FilterTreeExecutor executor, Pipe pipe)
               throws FilterException
    {
        // Validate and extract inputs
        validateInputs(pipe);
        // Progress is reported on a 0 to 100 scale: 1 after validation, 2 once the outputs are
        // created, 5 to 78 during runFilter, then 80 and 100 around the save.
        executor.indicateProgress(1);
        ImageArrayPipeItem source = (ImageArrayPipeItem)
                             pipe.get(inputs.get(0).getKey());
        // Read by index, so the inputs list must keep the image input first and the point input
        // second.
        PointSetArrayPipeItem rawPoints = (PointSetArrayPipeItem)
                             pipe.get(inputs.get(1).getKey());

        // Create our output arrays
        ImageArrayPipeItem output = new ImageArrayPipeItem(
                outputs.get(0).getKey(),
                "Images with edited maxima marked (PNG format)",
                pipe,
                source.getImageWidth(), source.getImageHeight(),
                "t", "z", source.getXSize(), source.getYSize(), "png");
        // Outputs are added to the pipe before they are filled, so the later pipe.save writes
        // whatever runFilter has put into them.
        pipe.add(output);
        PointSetArrayPipeItem edited = new PointSetArrayPipeItem(
                outputs.get(1).getKey(),
                "Edited points of maximal intensity",
                pipe, source.getXSize(), source.getYSize());
        // The edited set starts empty and is filled in runFilter from the raw points.
        pipe.add(edited);
        executor.indicateProgress(2);

        // Perform the filter operation
        runFilter(executor, pipe, source, rawPoints, output, edited);

        // Prompt for new scale if required then save everything if scale set.
        if (source.getMetersPerPixel() > 0.0) {
            // Copy scale from input and save
            output.setMetersPerPixel(source.getMetersPerPixel());
            // A scale already on the source is carried over to the marked images, so the user is
            // only asked when the source has none.
            executor.indicateProgress(80);
            // Saving happens only on the two branches where a scale is known; declining the prompt
            // cancels the job instead of saving.
            pipe.save(executor);
            executor.indicateProgress(100);
        } else if (output.promptForScale(null, 1e-4)) {
            // Got scale after asking, save outputs
            executor.indicateProgress(80);
            // 1e-4 is the default value offered by the scale prompt.
            pipe.save(executor);
            executor.indicateProgress(100);
        } else {
            // Declined to give scale, cancel job
            executor.cancel(false);
        }
    }


    /**
     * Implementation of filter processing, doing the actual work to redraw
     * marked up images.
     *
     * @param executor The utility class running this filter.
     * @param pipe the pipe defining job processing configuration.  The
     *             resulting image is added to this directly.
     * @param source image platmap to be marked with extrema found
     * @param rawPoints Array of points of maximal intensity to be edited
     * @param output the result image plate map we're drawing
     * @param edited the list of edited image points including the motion info
     *               to be edited.
     */
    private void runFilter(FilterTreeExecutor executor, Pipe pipe,
            ImageArrayPipeItem source, PointSetArrayPipeItem rawPoints,
            ImageArrayPipeItem output, PointSetArrayPipeItem edited)
    {
        // The x axis of the grid is time and the y axis is the z plane, as the "t" and "z" labels
        // on the output show.
        int cols = source.getXSize();
        int rows = source.getYSize();

        // Copy points into the edited set.
        for (int x=0; x<cols; x++) {
            for (int y=0; y<rows; y++) {
                // Every raw point goes into the edited set in the same cell and in the same order,
                // so the editor starts from the automatic result. Each is a copy without the
                // finder's velocity, so a point the matching below leaves unmatched shows no stale
                // move to a point the user deleted or moved.
                int count = rawPoints.getNumPoints(x, y);
                for (int i=0; i<count; i++) {
                    final ImagePoint raw = rawPoints.getPoint(x, y, i);
                    edited.addPoint(x, y, new ImagePoint(raw.getXPos(), raw.getYPos(),
                                                         UNMATCHED, UNMATCHED));
                    // The finder drops the last frame's points, which have no velocity; the
                    // point a move leads to there is put back, so matching finds it again.
                    if (x == cols - 2 && raw.getXVel() != UNMATCHED) {
                        edited.addPoint(x + 1, y, new ImagePoint(raw.getXPos() + raw.getXVel(),
                                raw.getYPos() + raw.getYVel(), UNMATCHED, UNMATCHED));
                    }
                }
            }
        }

        // Allow the user to edit the maxima locations
        executor.publishStatus(this, "User editing of maxima locations");
        // The editor works on the edited set. Running it before drawing and motion tracking means
        // the markers and motion vectors reflect the user's corrections.
        MaximaEditor editor = new MaximaEditor(source, edited);
        editor.edit();

        // Draw markers for each extrema found
        for (int c=0; c<cols; c++) {
            for (int r=0; r<rows && !executor.isCancelled(); r++) {
                // Integer progress across 5 to 55. For example, with cols = 4, rows = 5, c = 1 and
                // r = 2, the value is 5 + 50 * 7 / 20 = 22.
                executor.indicateProgress(5 + (50 * (c * rows + r) /
                                                               (cols * rows)));
                executor.publishStatus(this,
                                 "Building output images: Row: " + r +
                                 ", Col: " + c);
                // Mark extrema we actually found
                BufferedImage orig = source.getImage(c, r);
                BufferedImage newImage = new BufferedImage(orig.getWidth(),
                                         orig.getHeight(),
                                         BufferedImage.TYPE_INT_RGB);
                // The original is drawn onto a new RGB image so the yellow markers show in colour
                // whatever the source image type.
                Graphics2D grx = (Graphics2D)newImage.getGraphics();
                grx.drawImage(orig, 0, 0, null);
                grx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                RenderingHints.VALUE_ANTIALIAS_ON);
                grx.setColor(Color.YELLOW);
                // The image is stored before the dots are drawn. The same object is then drawn on,
                // so the stored image ends up with the dots.
                output.setImage(c, r, newImage);

                // Mark all the extrema I found in here.
                int numPoints = edited.getNumPoints(c, r);
                for (int i=0; i<numPoints; i++) {
                    ImagePoint pt = edited.getPoint(c, r, i);
                    int pointX = pt.getXPos();
                    int pointY = pt.getYPos();
                    // Draws a 2 by 2 dot centred on the maximum.
                    grx.fillOval(pointX - 1, pointY - 1, 2, 2);
                }
            }
        }

        // On cancellation, motion tracking and the CSV are skipped, but progress still ends at 79.
        if (!executor.isCancelled()) {
            // Locate motion vectors for each extremal location
            for (int c=0; c<cols-1; c++) {
                for (int r=0; r<rows && !executor.isCancelled(); r++) {
                    // Progress runs over 55 to 78 across the cols - 1 time pairs. This loop only
                    // runs when there are at least 2 time points, so the divisor is non-zero.
                    executor.indicateProgress(55 + (23 * (c * rows + r) /
                                             ((cols - 1)* rows)));
                    executor.publishStatus(this, "Finding extrema motion: " +
                                           "Row: " + r + ", Col: " + c);
                    // Sets velocities only on points at time c, matched against time c + 1, so
                    // points at the last time point never get a velocity here.
                    doExtremaMotion(source, edited, c, r);
                }
            }

            // Write out extremal location and motion vectors
            if (!executor.isCancelled()) {
                // Written into the pipe directory, replacing any earlier file of the same name.
                File outfile = new File(pipe.getDir(),
                                        "edited_maxima_and_motion.csv");
                executor.publishStatus(this, "Writing edited_maxima_and_" +
                                       "motion.csv");
                try (FileWriter writer = new FileWriter(outfile)) {
                    // Uses CRLF line endings and 1-based time and plane indices, while x and y
                    // stay as raw pixel coordinates.
                    writer.write("time, plane, x, y, move x, move y\r\n");
                    // The last time point is left out because it has no successor frame to move
                    // to.
                    for (int c=0; c<cols-1; c++) {
                        for (int r=0; r<rows; r++) {
                            // Unmatched points are still written, with the velocity -99999.
                            for (int j=0; j<edited.getNumPoints(c, r); j++) {
                                ImagePoint point = edited.getPoint(c, r, j);
                                writer.write(String.valueOf(c + 1) + ", " +
                                             (r + 1) + ", " + point.getXPos() +
                                             ", " + point.getYPos() + ", " +
                                             point.getXVel() + ", " +
                                             point.getYVel() + "\r\n");
                            }
                        }
                    }
                } catch (IOException e) {
                    // A write failure is only logged, so the job continues to the scale prompt and
                    // the save.
                    LOG.warning("Exception generating extremal motion", e);
                }
            }
        }

        // Leaves progress just below the 80 that filter() reports before saving.
        executor.indicateProgress(79);
    }


    /**
     * This method locates a most likely motion vector from each extremal
     * location in image 'timeIndex', to the corresponding extremal location in
     * image 'timeIndex' + 1.
     *
     * @param images the particle images
     * @param maxima the list of points of extremal intensity
     * @param timeIndex The time point of the first picture in the pair
     *                  of pictures being compared.
     * @param plane the z plane of the microscopy slice this is working on.
     */
    private static void doExtremaMotion(ImageArrayPipeItem images,
                                 PointSetArrayPipeItem maxima,
                                 int timeIndex, int plane)
    {
        // Calculate image points in image 1 and 2
        BufferedImage image1 = images.getImage(timeIndex, plane);
        BufferedImage image2 = images.getImage(timeIndex + 1, plane);

        // Make array lists of the remaining points in the two images to be
        // matched.
        int count = maxima.getNumPoints(timeIndex, plane);
        // Working copies let matched points be removed without changing the stored point sets,
        // while setVel still acts on the stored point objects.
        List<ImagePoint> list1 = new ArrayList<ImagePoint>(count);
        for (int i=0; i<count; i++) {
            list1.add(maxima.getPoint(timeIndex, plane, i));
        }
        count = maxima.getNumPoints(timeIndex + 1, plane);
        List<ImagePoint> list2 = new ArrayList<ImagePoint>(count);
        for (int i=0; i<count; i++) {
            list2.add(maxima.getPoint(timeIndex + 1, plane, i));
        }

        // Greedy matching. Each round takes the single best-correlated pair still open across both
        // frames and removes both points, so each point is matched at most once.
        while (!list1.isEmpty() && !list2.isEmpty()) {
            // Find best correlation between remaining points
            float bestCorr = 0.0f;
            // -1 means no pair within range was found this round.
            int which1 = -1;
            int which2 = -1;
            for (int i=0; i<list1.size(); i++) {
                for (int j=0; j<list2.size(); j++) {
                    ImagePoint pt1 = list1.get(i);
                    ImagePoint pt2 = list2.get(j);
                    int distX = pt2.getXPos() - pt1.getXPos();
                    int distY = pt2.getYPos() - pt1.getYPos();

                    // If they're close enough to match, match them
                    double dist = Math.sqrt((distX * distX) +
                                            (distY * distY));
                    // The distance test is strict, so a move of exactly 8 pixels is rejected,
                    // while a move of (5, 6), about 7.81 pixels, is accepted.
                    if (dist < MAX_FRAME_MOTION) {
                        float corr = correlate(image1, pt1, image2, pt2);
                        // correlate never returns 0 or less, so any pair in range beats the
                        // starting value. On ties the first pair found, with the lowest i and then
                        // j, is kept.
                        if (corr > bestCorr) {
                            bestCorr = corr;
                            which1 = i;
                            which2 = j;
                        }
                    }
                }
            }

            // If no match possible, we have unmatched points, so we're done.
            if (which1 == -1) {
                // Once no pair is in range, no later round can find one either, so the remaining
                // points stay unmatched (-99999).
                return;
            }

            // Otherwise set the motion vector
            ImagePoint pt1 = list1.get(which1);
            ImagePoint pt2 = list2.get(which2);
            // Removing by int index takes out the chosen element. Removing pt1 before pt2 is safe
            // because the two are in different lists.
            list1.remove(which1);
            list2.remove(which2);
            // The velocity is the pixel displacement per frame from time t to t + 1.
            pt1.setVel(pt2.getXPos() - pt1.getXPos(),
                       pt2.getYPos() - pt1.getYPos());
        }
    }


    /**
     * This method calculates a measure of the correspondence between 2
     * candidate particle images, being candidates for the same particle
     * between consecutive frames.
     *
     * @param image1 First frame particle image
     * @param pt1 Location of particle in first frame image
     * @param image2 Second frame particle image
     * @param pt2 Location of particle in second frame image
     * @return A correspondence measure between the 2 images, being the 
     *         inverse of the summed absolute difference in 'R' intensity
     *         around the 2 points.
     */
    private static float correlate(BufferedImage image1, ImagePoint pt1,
                                   BufferedImage image2, ImagePoint pt2)
    {
        // Compares the red band (band 0) over a 16 by 16 window from -8 to +7 around each point,
        // so the window is one pixel off-centre towards negative x and y. Where the window passes
        // an edge of the image, the edge pixel is read instead.
        WritableRaster ras1 = image1.getRaster();
        WritableRaster ras2 = image2.getRaster();
        int[] pixel1 = new int[3];
        int[] pixel2 = new int[3];
        int delta = 0;

        for (int y=-EXTREMA_SIZE; y<EXTREMA_SIZE; y++) {
            for (int x=-EXTREMA_SIZE; x<EXTREMA_SIZE; x++) {
                ras1.getPixel(Math.min(Math.max(pt1.getXPos() + x, 0), ras1.getWidth() - 1),
                        Math.min(Math.max(pt1.getYPos() + y, 0), ras1.getHeight() - 1), pixel1);
                ras2.getPixel(Math.min(Math.max(pt2.getXPos() + x, 0), ras2.getWidth() - 1),
                        Math.min(Math.max(pt2.getYPos() + y, 0), ras2.getHeight() - 1), pixel2);

                // Difference in red value only
                if (pixel1[0] > pixel2[0]) {
                    delta += pixel1[0] - pixel2[0];
                } else {
                    delta += pixel2[0] - pixel1[0];
                }
            }
        }

        // An exact match (delta 0) scores Float.MAX_VALUE, so identical patches always win.
        // Otherwise the score is 1 / delta: for example, delta = 400 gives 0.0025.
        return (delta == 0) ? Float.MAX_VALUE : (1.0f / delta);
    }

    @Override
    public String toString() {
        // This string differs from the class name.
        return "ExtremaEditorFilter";
    }

    /**
     * We have no properties to set, so return an empty array.
     * @return an empty array.
     */
    public String[] getSupportedPropertyKeys() {
        // The filter has no configurable properties.
        return new String[0];
    }
}
