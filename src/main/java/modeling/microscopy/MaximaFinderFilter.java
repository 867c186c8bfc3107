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
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter to find points of maximal intensity in microscopy images.  This
 * filter takes a set of series of images where points of maximal intensity are
 * to be found.  Two outputs are produced: A set of series of images the same
 * size as the series of input images, where the found extrema locations are
 * marked by small colored dots on the image, and the set of found maxima.
 * Additionally a file is produced in the pipe directory listing each extremal
 * location in each time plane, and giving the travel vector to the
 * corresponding extremal location in the next time plane.
 */
public class MaximaFinderFilter extends AbstractFilter {
    /**
     * Radius of the neighbourhood around a point which is checked to decide
     * if the point is an intensity maximum.
     */
    private static final int EXTREMA_SIZE = 8;

    /** Maximum distance a point can move in one frame */
    private static final int MAX_FRAME_MOTION = 16;

    /** Minimum R intensity before we even think about a point. */
    private static final int MIN_BRIGHT = 50;

    /**
     * Constructor.
     */
    public MaximaFinderFilter() {
        // Registers the filter's display name and the class name passed to the base class.
        super("Intensity Maxima Identifier", MaximaFinderFilter.class.getName());

        // Set inputs
        inputs.add(new FilterInput(ImageArrayPipeItem.class,
                                   "Source images"));
        // Set outputs
        outputs.add(new FilterOutput(ImageArrayPipeItem.class,
                                     "Images with maxima marked",
                                     "marked_images"));
        // Points are stored per (time, plane) cell on the same grid as the input images.
        outputs.add(new FilterOutput(PointSetArrayPipeItem.class,
                                     "Points of maximal intensity", "maxima"));

        // Create the renderer
        makeRenderer();
    }

    /**
     * Duplicate this filter with all the same settings so we can have multiple
     * copies running at once.
     */
    public AbstractFilter duplicate() {
        // The filter holds no settings, so a new instance is a full duplicate.
        return new MaximaFinderFilter();
    }


    /** Perform the filter operation. */
    public void filter(FilterTreeExecutor executor, Pipe pipe)
               throws FilterException
    {
        // Validate and extract inputs
        validateInputs(pipe);
        // Progress goes 1 and 3 here, 5 to 78 in runFilter, then 80 and 100 around the save.
        executor.indicateProgress(1);
        ImageArrayPipeItem input = (ImageArrayPipeItem)
                             pipe.get(inputs.get(0).getKey());

        // Create our output arrays
        ImageArrayPipeItem output = new ImageArrayPipeItem(
                outputs.get(0).getKey(),
                "Images with maxima marked (PNG format)",
                pipe,
                input.getImageWidth(), input.getImageHeight(),
                "t", "z", input.getXSize(), input.getYSize(), "png");
        // Outputs are added to the pipe before they are filled, so pipe.save writes their contents
        // after runFilter.
        pipe.add(output);
        executor.indicateProgress(2);
        PointSetArrayPipeItem maxima = new PointSetArrayPipeItem(
                outputs.get(1).getKey(), "Intensity maxima",
                pipe, input.getXSize(), input.getYSize());
        pipe.add(maxima);
        executor.indicateProgress(3);

        // Perform the filter operation
        runFilter(executor, pipe, input, output, maxima);
        LOG.fine("MaximaFinderFilter finished");

        // Prompt for new scale if required then save everything if scale set.
        if (input.getMetersPerPixel() > 0.0) {
            // Copy scale from input and save
            output.setMetersPerPixel(input.getMetersPerPixel());
            // A scale already on the input is reused; the user is only prompted when the input has
            // none.
            executor.indicateProgress(80);
            // Saving happens only once a scale is known; declining the prompt cancels the job.
            pipe.save(executor);
            executor.indicateProgress(100);
        } else if (output.promptForScale(null, 1e-4)) {
            // Got scale after asking, save outputs
            executor.indicateProgress(80);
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
     * @param input image platemap to be marked with extrema found
     * @param output the result image we're drawing
     * @param maxima the resulting array of maxima locations that the
     *               marked images are made from.
     */
    private void runFilter(FilterTreeExecutor executor, Pipe pipe,
            ImageArrayPipeItem input, ImageArrayPipeItem output,
            PointSetArrayPipeItem maxima)
    {
        int cols = input.getXSize();
        int rows = input.getYSize();

        // Find maxima in each image
        List<Point> frameMaxima = new ArrayList<Point>(30);
        int[] pixel = new int[3];
        int[] test = new int[3];
        for (int c=0; c<cols; c++) {
            for (int r=0; r<rows; r++) {
                // This break leaves only the inner loop. Each later column breaks at once, so the
                // remaining frames get no maxima.
                if (executor.isCancelled()) {
                    break;
                }
                executor.indicateProgress(5 + (25 * (c * rows + r) /
                                                               (cols * rows)));
                executor.publishStatus(this,
                                 "Identifying maxima: Row: " + r +
                                 ", Col: " + c);
                BufferedImage orig = input.getImage(c, r);
                WritableRaster raster = orig.getRaster();
                int imgWidth = raster.getWidth();
                int imgHeight = raster.getHeight();

                // Calculate maxima for this frame.
                frameMaxima.clear();
                // Pixels closer than EXTREMA_SIZE to any edge are skipped, so the full
                // neighbourhood check stays inside the image.
                for (int yCoord=EXTREMA_SIZE; yCoord<imgHeight-EXTREMA_SIZE;
                                                                  yCoord++) {
                    for (int xCoord=EXTREMA_SIZE;
                                xCoord<imgWidth-EXTREMA_SIZE; xCoord++) {
                        raster.getPixel(xCoord, yCoord, pixel);
                        // Only band 0 (red) counts. Pixels below MIN_BRIGHT are never candidates,
                        // so every stored maximum has a red value of at least 50.
                        if (pixel[0] >= MIN_BRIGHT) {
                            // Check point is definitely an extremum
                            boolean isMax = true;
                            // Records the largest drop from the centre to any pixel in the window,
                            // as a contrast measure.
                            int maxDecrease = 0;
                            maxCheck:
                            for (int deltaY=-EXTREMA_SIZE;deltaY<=EXTREMA_SIZE;deltaY++) {
                                for (int deltaX=-EXTREMA_SIZE;deltaX<=EXTREMA_SIZE;deltaX++) {
                                    raster.getPixel(xCoord+deltaX,
                                                     yCoord+deltaY, test);
                                    if (pixel[0] - test[0] > maxDecrease) {
                                        maxDecrease = pixel[0] - test[0];
                                    }
                                    // The test is strict, so a flat plateau of equal values yields
                                    // several candidates. combineNearbyMaxima merges them later.
                                    if (test[0] > pixel[0]) {
                                        isMax = false;
                                        break maxCheck;
                                    }
                                }
                            }

                            // Requires more than 20 levels of contrast. For example, a centre of
                            // 60 whose darkest neighbour is 40 is rejected, since a drop of 20 is
                            // not over 20.
                            if (isMax && maxDecrease > 20) {
                                // Check it's not speckly
                                speckleCheck:
                                for (int deltaY=-2;deltaY<=2;deltaY++) {
                                    for (int deltaX=-2;deltaX<=2;deltaX++) {
                                        raster.getPixel(xCoord+deltaX,
                                                     yCoord+deltaY, test);
                                        // A single zero-valued pixel in the 5 by 5 core rejects
                                        // the candidate.
                                        if (test[0] == 0) {
                                            isMax = false;
                                            break speckleCheck;
                                        }
                                    }
                                }
                                if (isMax) {
                                    // Candidates are added in row-major scan order, which sets the
                                    // order that combineNearbyMaxima walks through them.
                                    frameMaxima.add(new Point(xCoord, yCoord));
                                }
                            }
                        }
                    }
                }

                // Combine nearby maxima
                combineNearbyMaxima(frameMaxima);
                for (Point point : frameMaxima) {
                    // -99999 in both velocity fields marks a point that has not been matched yet.
                    // The removal pass below relies on this value.
                    maxima.addPoint(c, r, new ImagePoint(point.x, point.y,
                                             UNMATCHED, UNMATCHED));
                }
            }
        }

        if (!executor.isCancelled()) {
            // Locate motion vectors for each extremal location
            for (int c=0; c<cols-1; c++) {
                for (int r=0; r<rows && !executor.isCancelled(); r++) {
                    // Progress runs over 50 to 78. The divisor uses cols rather than cols - 1, so
                    // this phase stops short of 78.
                    executor.indicateProgress(50 + (28 * (c * rows + r) /
                                             (cols * rows)));
                    executor.publishStatus(this, "Finding extrema motion: " +
                                           "Row: " + r + ", Col: " + c);
                    // Sets velocities only on points at time c that matched a point at time c + 1.
                    doExtremaMotion(input, maxima, c, r);
                }
            }

            // Remove any points without a velocity vector.
            for (int c=0; c<cols; c++) {
                for (int r=0; r<rows; r++) {
                    // The index advances only when nothing is removed, because removing a point
                    // shifts the later points down.
                    for (int i=0; i<maxima.getNumPoints(c, r); ) {
                        ImagePoint pt = maxima.getPoint(c, r, i);
                        // Every unmatched point is removed, including every point at the last time
                        // point, which is never given a velocity. The maxima output and the marked
                        // images therefore show only tracked points, and the last frame shows
                        // none.
                        if (pt.getXVel() == UNMATCHED) {
                            maxima.removePoint(c, r, i);
                        } else {
                            i++;
                        }
                    }
                }
            }

            // Write out extremal location and motion vectors
            if (!executor.isCancelled()) {
                // Written into the pipe directory, replacing any earlier file of the same name.
                File outfile = new File(pipe.getDir(),
                                        "maxima_and_motion.csv");
                executor.publishStatus(this, "Writing maxima_and_motion.csv");
                try (FileWriter writer = new FileWriter(outfile)) {
                    // Uses CRLF line endings and 1-based time and plane indices, with x and y as
                    // pixel coordinates.
                    writer.write("time, plane, x, y, move x, move y\r\n");
                    // The last time point is skipped; it holds no points after the removal pass
                    // anyway.
                    for (int c=0; c<cols-1; c++) {
                        for (int r=0; r<rows; r++) {
                            for (int j=0; j<maxima.getNumPoints(c, r); j++) {
                                ImagePoint point = maxima.getPoint(c, r, j);
                                writer.write(String.valueOf(c + 1) + ", " +
                                             (r + 1) + ", " + point.getXPos() +
                                             ", " + point.getYPos() + ", " +
                                             point.getXVel() + ", " +
                                             point.getYVel() + "\r\n");
                            }
                        }
                    }
                } catch (IOException e) {
                    // A write failure is only logged, and the job still goes on to draw the
                    // markers and save.
                    LOG.warning("Exception generating extremal motion", e);
                }
            }
        }

        // Create marker images
        for (int c=0; c<cols; c++) {
            for (int r=0; r<rows && !executor.isCancelled(); r++) {
                // Progress runs over 30 to 50. This phase runs after motion tracking, so the
                // reported value drops back from the motion range.
                executor.indicateProgress(30 + (20 * (c * rows + r) /
                                                              (cols * rows)));
                executor.publishStatus(this,
                                 "Building output images: Row: " + r +
                                 ", Col: " + c);
                // Mark extrema we actually found
                BufferedImage orig = input.getImage(c, r);
                // The image is converted to RGB so the yellow dots show in colour.
                BufferedImage newImage = new BufferedImage(orig.getWidth(),
                                         orig.getHeight(),
                                         BufferedImage.TYPE_INT_RGB);
                Graphics2D grx = (Graphics2D)newImage.getGraphics();
                grx.drawImage(orig, 0, 0, null);
                grx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                RenderingHints.VALUE_ANTIALIAS_ON);
                grx.setColor(Color.YELLOW);

                // The image is stored before the dots are drawn. The same object is then drawn on,
                // so the stored image ends up with the dots.
                output.setImage(c, r, newImage);
                // Mark all the extrema found in here.
                int numPoints = maxima.getNumPoints(c, r);
                for (int i=0; i<numPoints; i++) {
                    ImagePoint pt = maxima.getPoint(c, r, i);
                    int pointX = pt.getXPos();
                    int pointY = pt.getYPos();
                    // Draws a 2 by 2 dot centred on the maximum.
                    grx.fillOval(pointX - 1, pointY - 1, 2, 2);
                }
            }
        }

        // Leaves progress just below the 80 that filter() reports before saving.
        executor.indicateProgress(79);
    }


    /**
     * Helper method to combine maxima which are close together into one.
     *
     * @param maxima The list of maxima maybe including similar points.
     */
    private static void combineNearbyMaxima(List<Point> maxima) {
        // Combine nearby maxima - maxima closer than EXTREMA_SIZE pixels go
        // away, replaced by one at the centroid.
        List<Point> nearby = new ArrayList<Point>(10);
        // Each point is compared only with the points after it, measured from its own position
        // before merging. A merged point is not rechecked against earlier entries.
        for (int i=0; i<maxima.size(); i++) {
            Point point = maxima.get(i);
            nearby.clear();
            for (int j=i+1; j<maxima.size(); j++) {
                // Uses Euclidean distance with a strict test. For example, (10,10) and (13,14) are
                // 5 apart and merge.
                if (point.distance(maxima.get(j)) < EXTREMA_SIZE) {
                    nearby.add(maxima.get(j));
                }
            }
            if (!nearby.isEmpty()) {
                // Total x values, then y
                int totX = (int)point.getX();
                int totY = (int)point.getY();
                for (Point p2 : nearby) {
                    totX += p2.getX();
                    totY += p2.getY();
                    // Point.equals compares coordinates. The scan never produces duplicate
                    // coordinates, so this removes exactly that neighbour, and entries after index
                    // i shift down.
                    maxima.remove(p2);
                }
                // The centroid uses integer division, which truncates. For example, (10,10) and
                // (13,14) give (11,12).
                maxima.set(i, new Point(totX / (nearby.size() + 1),
                                totY / (nearby.size() + 1)));
            }
        }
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
        List<ImagePoint> list1 = new ArrayList<ImagePoint>(count);
        for (int i=0; i<count; i++) {
            list1.add(maxima.getPoint(timeIndex, plane, i));
        }
        count = maxima.getNumPoints(timeIndex + 1, plane);
        List<ImagePoint> list2 = new ArrayList<ImagePoint>(count);
        for (int i=0; i<count; i++) {
            list2.add(maxima.getPoint(timeIndex + 1, plane, i));
        }

        // Greedy matching. Each round takes the best-correlated pair still open and removes both
        // points, so each point is matched at most once.
        while (!list1.isEmpty() && !list2.isEmpty()) {
            // Find best correlation between remaining points
            float bestCorr = 0.0f;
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
                    // The distance test is strict, so moves of 16 pixels or more are never
                    // matched.
                    if (dist < MAX_FRAME_MOTION) {
                        float corr = correlate(image1, pt1, image2, pt2);
                        // correlate returns only positive values, so any pair in range beats 0. On
                        // ties the first pair found is kept.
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
                // No later round can find a pair, so the remaining points keep their -99999
                // sentinel and are removed later.
                return;
            }

            // Otherwise set the motion vector
            ImagePoint pt1 = list1.get(which1);
            ImagePoint pt2 = list2.get(which2);
            list1.remove(which1);
            list2.remove(which2);
            // The velocity is the pixel displacement from time t to t + 1.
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
     *         around the 2 points, scaled down by the relative difference
     *         of their central intensities.
     */
    private static float correlate(BufferedImage image1, ImagePoint pt1,
                                   BufferedImage image2, ImagePoint pt2)
    {
        WritableRaster ras1 = image1.getRaster();
        WritableRaster ras2 = image2.getRaster();
        int[] pixel1 = new int[3];
        int[] pixel2 = new int[3];
        int delta = 0;

        // Check core points on a diameter almost the size of the particle.
        for (int y=-EXTREMA_SIZE; y<EXTREMA_SIZE; y++) {
            for (int x=-EXTREMA_SIZE; x<EXTREMA_SIZE; x++) {
                ras1.getPixel(pt1.getXPos() + x, pt1.getYPos() + y, pixel1);
                ras2.getPixel(pt2.getXPos() + x, pt2.getYPos() + y, pixel2);

                // Difference in red value only
                if (pixel1[0] > pixel2[0]) {
                    delta += pixel1[0] - pixel2[0];
                } else {
                    delta += pixel2[0] - pixel1[0];
                }
            }
        }
        // Relative difference of the central intensities
        ras1.getPixel(pt1.getXPos(), pt1.getYPos(), pixel1);
        ras2.getPixel(pt2.getXPos(), pt2.getYPos(), pixel2);
        int level1 = pixel1[0];
        int level2 = pixel2[0];
        float diff;
        if (level1 > level2) {
            // The difference is taken relative to the brighter centre. For example, levels 100 and
            // 80 give 0.2.
            diff = 1.0f * (level1 - level2) / level1;
        } else {
            diff = 1.0f * (level2 - level1) / level2;
        }

        // The red-band score 1 / delta is scaled by (1 - diff). For example, delta 400 with diff
        // 0.2 gives 0.002. Identical windows still return Float.MAX_VALUE.
        return (delta == 0) ? Float.MAX_VALUE : (1.0f / delta) * (1.0f - diff);
    }

    @Override
    public String toString() {
        return "MaximaFinderFilter";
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
