package modeling.microscopy;

import filter.AbstractFilter;
import filter.FilterException;
import filter.FilterInput;
import filter.FilterOutput;
import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImageArrayPipeItem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * <p>Filter that compensates for translational motion between the images of a
 * sequence.</p>
 */
public class MotionCompensationFilter extends AbstractFilter {

	/**
	 * <p>Creates the MotionCompensationFilter.</p>
	 */
	public MotionCompensationFilter() {

		super("Motion Compensation", //$NON-NLS-1$
				MotionCompensationFilter.class.getName());

		inputs.add(new FilterInput(ImageArrayPipeItem.class,
				"Images to stabilize")); //$NON-NLS-1$
		outputs.add(new FilterOutput(ImageArrayPipeItem.class,
				"Stabilized images", "stabilized_images")); //$NON-NLS-1$ //$NON-NLS-2$

		makeRenderer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractFilter duplicate() {

		return new MotionCompensationFilter();
	}

	/**
	 * {@inheritDoc}
	 */
	public void filter(final FilterTreeExecutor executor, final Pipe pipe) throws FilterException {

		validateInputs(pipe);
		executor.indicateProgress(1);

		// Get all the raw image data to be stabilized
		final ImageArrayPipeItem input = (ImageArrayPipeItem) pipe.get(inputs.get(0).getKey());
		executor.indicateProgress(2);

		// Create the output
		final ImageArrayPipeItem output = new ImageArrayPipeItem(outputs.get(0).getKey(),
				"Motion-compensated images (PNG format)", pipe, 10, 10, //$NON-NLS-1$
				input.getXLabel(), input.getYLabel(), input.getXSize(), input.getYSize(), "png"); //$NON-NLS-1$
		pipe.add(output);
		executor.indicateProgress(3);

		runFilter(executor, input, output);
		// An existing scale is carried over; otherwise the user is prompted, and declining cancels
		// the run without saving.
		if (input.getMetersPerPixel() > 0.0) {
			output.setMetersPerPixel(input.getMetersPerPixel());
			executor.indicateProgress(80);

			pipe.save(executor);
			executor.indicateProgress(100);
		}
		else if (output.promptForScale(null, 0.0001)) {
			executor.indicateProgress(80);
			pipe.save(executor);
			executor.indicateProgress(100);
		}
		else {
			executor.cancel(false);
		}
	}

	/**
	 * <p>Filter the input pipe item to produce an output pipe item.</p>
	 *
	 * @param executor the filter tree executor to report progress to
	 * @param input    the input to compensate
	 * @param output   the output to fill
	 */
	private static void runFilter(final FilterTreeExecutor executor, final ImageArrayPipeItem input,
			final ImageArrayPipeItem output) {

		final int width = input.getImage(0, 0).getWidth();
		final int height = input.getImage(0, 0).getHeight();

		// Create an 8X smaller version of the image stack
		final BufferedImage[] small = new BufferedImage[input.getXSize()];
		// Ceiling division, so that every source pixel maps somewhere: a width of 100 gives 13.
		final int smallWidth = (width + 7) / 8;
		final int smallHeight = (height + 7) / 8;
		for (int i = 0; i < small.length; i++) {
			final BufferedImage src = input.getImage(i, 0);
			small[i] = new BufferedImage(smallWidth, smallHeight, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g2d = (Graphics2D) small[i].getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.drawImage(src, 0, 0, smallWidth, smallHeight, null);
			g2d.dispose();
			executor.indicateProgress(5 + (5 * i) / small.length);
		}

		// Identify the translation motion needed to correct the small images
		final int[] bestDx = new int[small.length];
		final int[] bestDy = new int[small.length];
		// The coarse search covers half the small image in each direction, starting from zero
		// offsets.
		compensate(small, bestDx, bestDy, Math.min(smallWidth / 2, smallHeight / 2), executor, 10, 40);

		// Use the information from the small images to correct the large ones
		final BufferedImage[] large = new BufferedImage[input.getXSize()];
		for (int i = 0; i < small.length; i++) {
			large[i] = input.getImage(i, 0);
		}
		for (int i = 0; i < small.length; i++) {
			// Coarse offsets are scaled back to full resolution, and the fine search then looks
			// within ±8 pixels, matching one small-image pixel.
			bestDx[i] *= 8;
			bestDy[i] *= 8;
		}
		compensate(large, bestDx, bestDy, 8, executor, 40, 70);

		// Fix up the positions and sizes of the images in the output
		if (!executor.isCancelled()) {
			int minX = 0;
			int maxX = 0;
			int minY = 0;
			int maxY = 0;
			int cumX = 0;
			int cumY = 0;
			// Offsets are relative to the previous frame, so they are accumulated to find the
			// overall extent; frame 0 has no offset.
			for (int t = 1; t < input.getXSize(); t++) {
				cumX += bestDx[t];
				cumY += bestDy[t];

				if (cumX > maxX) {
					maxX = cumX;
				}
				if (cumX < minX) {
					minX = cumX;
				}
				if (cumY > maxY) {
					maxY = cumY;
				}
				if (cumY < minY) {
					minY = cumY;
				}
			}
			// Starting at -min makes the most-shifted frame land at 0, so no image is drawn at a
			// negative position.
			cumX = -minX;
			cumY = -minY;

			int newWidth = (width + (maxX - minX));
			int newHeight = (height + (maxY - minY));
			// Rounded up to a multiple of 16: 1000 becomes 1008.
			newWidth = ((newWidth + 15) / 16) * 16;
			newHeight = ((newHeight + 15) / 16) * 16;
			output.setImageWidth(newWidth);
			output.setImageHeight(newHeight);

			// Make the corrected large images
			for (int col = 0; col < input.getXSize() && !executor.isCancelled(); col++) {
				cumX += bestDx[col];
				cumY += bestDy[col];

				executor.indicateProgress(70 + (10 * col) / input.getXSize());
				for (int row = 0; row < input.getYSize(); row++) {
					final BufferedImage newImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
					// Every Z plane of a time point gets that time point's shift; only plane 0 was
					// used to estimate it.
					final Graphics2D g2d = (Graphics2D) newImage.getGraphics();
					g2d.drawImage(input.getImage(col, row), cumX, cumY, null);
					g2d.dispose();
					output.setImage(col, row, newImage);
				}
			}
		}
	}

	/**
	 * <p>Estimate the translation between each image and the one before it by
	 * searching around the initial estimates.</p>
	 *
	 * @param images      the images to compare
	 * @param bestDx      initial estimates of the relative displacements of <code>images</code>
	 *                    in the x direction.  This array is modified by this method.
	 * @param bestDy      initial estimates of the relative displacements of <code>images</code>
	 *                    in the y direction.  This array is modified by this method.
	 * @param radius      maximum displacement to search around the initial estimates
	 * @param executor    the filter tree executor to report progress to
	 * @param minProgress the progress that corresponds to the very start of this method
	 * @param maxProgress the progress that corresponds to the very end of this method
	 */
	private static void compensate(final BufferedImage[] images, final int[] bestDx, final int[] bestDy,
			final int radius, final FilterTreeExecutor executor, final int minProgress, final int maxProgress) {

		for (int which = 1; which < images.length; which++) {
			final int origDx = bestDx[which];
			final int origDy = bestDy[which];
			// The initial estimate is the baseline, and a neighbour replaces it only if it is
			// strictly better; ties keep the earlier candidate.
			double leastSquares = difference(images[which - 1], images[which], origDx, origDy);

			for (int dx = -radius; dx <= radius; dx++) {
				for (int dy = -radius; dy <= radius; dy++) {
					// Zero is skipped because that offset was already scored as the baseline.
					if (dx != 0 || dy != 0) {
						final double normalized = difference(images[which - 1], images[which], origDx + dx, origDy + dy);
						if (normalized < leastSquares) {
							leastSquares = normalized;
							bestDx[which] = origDx + dx;
							bestDy[which] = origDy + dy;
						}
					}
				}
			}
			executor.indicateProgress(minProgress + ((maxProgress - minProgress) * which) / images.length);
		}
	}

	/**
	 * <p>Compute the mean squared difference of the low byte of each pixel over the
	 * overlapping area of two images.  The second image is shifted to determine how
	 * much coincidence there is.</p>
	 *
	 * @param first  the first image
	 * @param second the second image
	 * @param xOff   the x offset to apply to <code>second</code> (the offset amount is what
	 *               is subtracted from the x coordinates from second)
	 * @param yOff   the y offset to apply to <code>second</code> (the offset amount is what
	 *               is subtracted from the y coordinates from second)
	 * @return the difference between the two images
	 */
	private static double difference(final BufferedImage first, final BufferedImage second, final int xOff,
			final int yOff) {

		final int minX = (xOff > 0) ? xOff : 0;
		final int minY = (yOff > 0) ? yOff : 0;
		// Only the overlap where both images have pixels is compared. This assumes the images are
		// the same size and that the offset is smaller than the image.
		final int maxX = (xOff < 0) ? first.getWidth() + xOff : first.getWidth();
		final int maxY = (yOff < 0) ? first.getHeight() + yOff : first.getHeight();

		long total = 0;
		for (int x = minX; x < maxX; x++) {
			for (int y = minY; y < maxY; y++) {
				final int rgb1 = first.getRGB(x, y);
				final int rgb2 = second.getRGB(x - xOff, y - yOff);
				// Only the low 8 bits are compared, which is the blue channel for RGB images.
				final int diff = (rgb1 & 0xff) - (rgb2 & 0xff);
				total += diff * diff;
			}
		}

		// Dividing by the overlap area makes shifts with less overlap comparable; an offset that
		// leaves no overlap divides by zero and gives NaN or infinity.
		return (double) total / ((maxY - minY) * (maxX - minX));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		return "MotionCompensationFilter"; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getSupportedPropertyKeys() {

		return new String[0];
	}
}
