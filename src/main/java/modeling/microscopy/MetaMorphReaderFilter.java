package modeling.microscopy;

import com.srbenoit.type.DateTime;
import com.srbenoit.type.EMonth;
import com.srbenoit.util.ResourceLoader;

import filter.AbstractFilter;
import filter.FilterException;
import filter.FilterOutput;
import filter.FilterTreeExecutor;
import filter.Pipe;
import filter.items.ImageArrayPipeItem;
import filter.items.StringPipeItem;
import filter.items.TimeSeriesPipeItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import loci.formats.ClassList;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.in.MetamorphTiffReader;

/**
 * <p>Filter that reads the image data and time stamps from a MetaMorph series.</p>
 */
public class MetaMorphReaderFilter extends AbstractFilter {

	/** The key for the name of the sequence to load */
	private static final String SEQ_NAME = "SequenceName"; //$NON-NLS-1$

	/** An empty array of strings */
	private static final String[] EMPTY_STRINGS = new String[0];

	/**
	 * <p>Creates the MetaMorphReaderFilter.</p>
	 */
	public MetaMorphReaderFilter() {

		super("MetaMorph Series Reader", MetaMorphReaderFilter.class.getName()); //$NON-NLS-1$

        outputs.add(new FilterOutput(StringPipeItem.class,
                "The name of the sequence", "sequence_name")); //$NON-NLS-1$ //$NON-NLS-2$
        outputs.add(new FilterOutput(TimeSeriesPipeItem.class,
                "A series of time stamps", "time_series")); //$NON-NLS-1$ //$NON-NLS-2$
        outputs
                .add(new FilterOutput(ImageArrayPipeItem.class, "An array of raw images from Metamorph", "raw_images")); //$NON-NLS-1$ //$NON-NLS-2$

        makeRenderer();

		// Scan for ImageIO plugins up front
		ImageIO.scanForPlugins();
	}

	/**
	 * <p>Make a duplicate of this filter.</p>
	 *
	 * @return a duplicate filter
	 */
	@Override
	public AbstractFilter duplicate() {

		return new MetaMorphReaderFilter();
	}

	/**
	 * <p>Filter the input pipe item to produce an output pipe item.</p>
	 *
	 * @param executor the filter tree executor that is invoking this filter
	 * @param pipe     the pipe to fill with output items from this filter
	 *
	 * @throws FilterException if there is an error
	 */
	public void filter(final FilterTreeExecutor executor, final Pipe pipe) throws FilterException {

		validateInputs(pipe);
		executor.indicateProgress(1);

		final String[] sequences = getSequenceNames(pipe.getDir());

		if (sequences.length == 0) {
			final String msg = "No metaMorph sequences to read."; //$NON-NLS-1$
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}
		executor.indicateProgress(2);

		final String name = identifySequence(sequences);
		if (name == null) {
			final String msg = "No metaMorph sequence to read."; //$NON-NLS-1$
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}
		executor.indicateProgress(3);

		// Create the pipe item to hold the sequence name
		final StringPipeItem nameItem = new StringPipeItem(outputs.get(0).getKey(),
				"Sequence name", //$NON-NLS-1$
				pipe);
		nameItem.setData(name);
		pipe.add(nameItem);
		executor.indicateProgress(4);

		final TimeSeriesPipeItem series = new TimeSeriesPipeItem(outputs.get(1).getKey(),
				"Time series", //$NON-NLS-1$
				pipe);
		pipe.add(series);
		executor.indicateProgress(5);

		// Load the actual images
		final BufferedImage[][] raw = runFilter(executor, pipe.getDir(), name, series);
		// A cancelled run loads nothing more, and its rows are not read.
		if (executor.isCancelled()) {
			return;
		}
		// Every row of raw must be non-empty too, because raw[0][0] is read for the reference
		// size.
		if (raw == null || raw.length == 0 || raw[0].length == 0) {
			final String msg = "Unable to load raw images."; //$NON-NLS-1$
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}
		final int imgWidth = raw[0][0].getWidth();
		final int imgHeight = raw[0][0].getHeight();
		for (int x = 0; x < raw.length; x++) {
			for (int y = 0; y < raw[x].length; y++) {
				if (raw[x][y].getWidth() != imgWidth || raw[x][y].getHeight() != imgHeight) {
					final String msg = "Not all images are the same size."; //$NON-NLS-1$
					JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
					throw new FilterException(msg);
				}
			}
		}

		// Create the pipe item to hold the raw images
		final ImageArrayPipeItem images = new ImageArrayPipeItem(outputs.get(2).getKey(),
				"Raw images (TIF format)", //$NON-NLS-1$
				pipe, imgWidth, imgHeight, "t", "z", raw.length, raw[0].length, "tif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		pipe.add(images);
		executor.indicateProgress(79);

		// Fill in the image pipe item with all the images
		for (int x = 0; x < raw.length; x++) {
			for (int y = 0; y < raw[x].length; y++) {
				images.setImage(x, y, raw[x][y]);
			}
		}

		// See if there is an annotation file in addition to the TIF stack
		parseNDFile(pipe.getDir(), name, series, images);

		// Prompt for the pixel scale
		images.promptForScale(null, 0.0001);
		executor.indicateProgress(80);

		// Save the pipe
		if (!executor.isCancelled()) {
			pipe.save(executor);
		}
		executor.indicateProgress(100);
	}

	/**
	 * <p>Get a list of all metaMorph sequences in the given directory.</p>
	 *
	 * @param dir the directory to look in
	 *
	 * @return the name of each sequence in the directory
	 */
	private static String[] getSequenceNames(final File dir) {

		final File[] files = dir.listFiles();
		final List<String> names = new ArrayList<String>(files.length);

		for (final File file : files) {
			final String name = file.getName();
			final String lower = name.toLowerCase(Locale.US);

			// if this looks like the name, note it
			final int index = lower.indexOf(".nd"); //$NON-NLS-1$
			if (index != -1) {
				final String knownName = name.substring(0, index);
				if (!names.contains(knownName)) {
					names.add(knownName);
				}
			}
		}

		return names.toArray(EMPTY_STRINGS);
	}

	/**
	 * <p>Determine the name of the sequence to analyze.</p>
	 *
	 * @param sequences the names of all available sequences
	 *
	 * @return the name to analyze
	 * 
	 * @throws FilterException if the filter produces an exception
	 */
	private String identifySequence(final String[] sequences) throws FilterException {

		// If there are multiple sequences available, then check if we had a
		// previously known sequence name.  If so, use that name if the sequence
		// is currently available.
		String name;
		// With several candidates, a stored name is reused only if it exactly matches an available
		// sequence; otherwise the user is asked again and the choice is stored.
		if (sequences.length > 1) {
			final String old = getProperty(SEQ_NAME);
			if (old != null) {
				boolean hit = false;
				for (final String test : sequences) {
					if (old.equals(test)) {
						hit = true;
						break;
					}
				}
				if (!hit) {
					name = promptForSeqname(sequences);
					if (name == null) {
						final String msg = "No metaMorph sequence to read."; //$NON-NLS-1$
						JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
						throw new FilterException(msg);
					}
					setProperty(SEQ_NAME, name);
				}
				else {
					name = old;
				}
			}
			else {
				name = promptForSeqname(sequences);
				if (name == null) {
					final String msg = "No metaMorph sequence to read."; //$NON-NLS-1$
					JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
					throw new FilterException(msg);
				}
				setProperty(SEQ_NAME, name);
			}
		}

		// Otherwise, if we have an old name (and it matches the only available sequence),
		// don't bother updating the property.  Just return the only sequence that was
		// found.
		else {
			// A single candidate is always used without asking, and the property is written only
			// when it changes.
			name = sequences[0];
			final String old = getProperty(SEQ_NAME);
			if (old == null || !old.equals(name)) {
				setProperty(SEQ_NAME, name);
			}
		}

		return name;
	}

	/**
	 * <p>Determine which of the available sequences should be analyzed.</p>
	 *
	 * @param sequences the available sequences the user can choose from
	 *
	 * @return the name to analyze, or <code>null</code> if the user didn't make a choice or cancelled out
	 */
	private static String promptForSeqname(final String[] sequences) {

		final int index = JOptionPane.showOptionDialog(null,
				"Which sequence would you like to analyze?", //$NON-NLS-1$
			"Load MetaMorph series", //$NON-NLS-1$
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, sequences, null);

		final String name;
		// showOptionDialog returns -1 (CLOSED_OPTION) when the dialog is dismissed, which is
		// treated as no choice.
		if (index == -1) {
			name = null;
		}
		else {
			name = sequences[index];
		}

		return name;
	}

	/**
	 * <p>Load the sequence named <code>seqName</code> from the given directory.</p>
	 *
	 * @param executor  the filter tree executor to report progress to
	 * @param dir       the source directory to load data from
	 * @param seqName   the name of the sequence to load
	 * @param series    the time series to append to with each new time point that is loaded
	 * @return images   loaded images, indexed first by time, then by Z
	 *
	 * @throws FilterException if there is any error
	 */
	private BufferedImage[][] runFilter(final FilterTreeExecutor executor, final File dir, final String seqName,
			final TimeSeriesPipeItem series)
			throws FilterException {

		final List<File> files = listFiles(dir, seqName);
		executor.indicateProgress(6);
		if (files.isEmpty()) {
			final String msg = "No metaMorph data files found."; //$NON-NLS-1$
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}

		final List<File> actual = new ArrayList<File>(files.size());
		// Time points are matched by the suffix "_t1.tif", "_t2.tif" and so on, and the scan stops
		// at the first gap. For example, with _t1, _t2 and _t4 present, only two time points load.
		// The loop is capped at files.size() because there cannot be more time points than files.
		for (int t = 1; t <= files.size() && !executor.isCancelled(); t++) {
			final String test = "_t" + t + ".tif"; //$NON-NLS-1$ //$NON-NLS-2$
			boolean found = false;
			for (final File file : files) {
				final String lower = file.getName().toLowerCase(Locale.getDefault());
				if (lower.endsWith(test)) {
					actual.add(file);
					found = true;
					break;
				}
			}
			if (!found) {
				break;
			}
		}
		executor.indicateProgress(7);
		if (actual.isEmpty() && !executor.isCancelled()) {
			final String msg = "No metaMorph data files found."; //$NON-NLS-1$
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}

		final BufferedImage[][] images = new BufferedImage[actual.size()][];
		// If cancelled, the array is returned with null rows, which the caller does not read.
		if (!executor.isCancelled()) {
			for (int t = 1; t <= actual.size(); t++) {
				images[t - 1] = loadTimePoint(actual.get(t - 1), t, series);
				// Progress runs from 8 up to 78; with 10 time points, t=5 reports 8 + 350/10 = 43.
				executor.indicateProgress(8 + (70 * t) / actual.size());
			}
		}

		return images;
	}

	/**
	 * <p>Load a single time point.</p>
	 *
	 * @param file      the source file to load
	 * @param timeIndex the index of the time point
	 * @param series    the time series to append to with new time point is loaded
	 * @return images  loaded images, indexed by Z
	 * 
	 * @throws FilterException if something goes wrong
	 */
	private BufferedImage[] loadTimePoint(final File file, final int timeIndex, final TimeSeriesPipeItem series)
			throws FilterException {

		// The reader is restricted to the MetaMorph TIFF format, so other TIFF flavours are not
		// tried.
		final ClassList<IFormatReader> list = new ClassList<IFormatReader>(IFormatReader.class);
		list.addClass(MetamorphTiffReader.class);
		try (ImageReader reader = new ImageReader(list)) {
			reader.setId(file.getAbsolutePath());

			final int width = reader.getSizeX();
			final int height = reader.getSizeY();
			final int bpp = reader.getBitsPerPixel();
			final Map<String, Object> meta = reader.getGlobalMetadata();
			final DateTime time;
			// When no timestamp metadata is present, the 1-based time index itself is used as the
			// time point, so the series still has one entry per file.
			if (meta == null) {
				time = new DateTime(timeIndex);
			}
			else {
				// Keys are tried in this order, and the first non-null one wins.
				Object stamp = meta.get("acquisition-time-local"); //$NON-NLS-1$
				if (stamp == null) {
					stamp = meta.get("DateTime"); //$NON-NLS-1$
					if (stamp == null) {
						stamp = meta.get("modification-time-local"); //$NON-NLS-1$
					}
				}
				if (stamp == null) {
					time = new DateTime(timeIndex);
				}
				else {
					time = extractTime(stamp.toString());
				}
			}
			series.addTimePoint(time);

			// Rounds bits up to whole bytes: for example, 12 bpp gives 2 bytes and 8 bpp gives 1.
			final int bytesPer = (bpp + 7) / 8;
			final int channels = reader.getRGBChannelCount();
			final int numPlanes = reader.getImageCount();
			final BufferedImage[] planes = new BufferedImage[numPlanes];
			for (int z = 0; z < numPlanes; z++) {
				final byte[] data = reader.openBytes(z);
				final int[] combined = new int[data.length / bytesPer];

				int index = 0;
				// Samples are assembled little-endian: bytes 0x34 and 0x12 give 0x1234.
				for (int i = 0; i < combined.length; i++) {
					combined[i] = (data[index] & 0xff);
					for (int j = 1; j < bytesPer; j++) {
						combined[i] += ((data[index + j] & 0xff) << (8 * j));
					}
					index += bytesPer;
				}

				final int type;
				// Unsupported channel and byte-width combinations fail the load of the file.
				if (channels == 1) {
					switch (bytesPer) {
						case 1:
							type = BufferedImage.TYPE_BYTE_GRAY;
							break;
						case 2:
							type = BufferedImage.TYPE_USHORT_GRAY;
							break;
						default:
							throw new FilterException("Unsupported pixel layout"); //$NON-NLS-1$
					}
				}
				else if (channels == 3) {
					switch (bytesPer) {
						case 3:
							type = BufferedImage.TYPE_INT_RGB;
							break;
						case 4:
							type = BufferedImage.TYPE_INT_ARGB;
							break;
						default:
							throw new FilterException("Unsupported pixel layout"); //$NON-NLS-1$
					}
				}
				else {
					throw new FilterException("Unsupported pixel layout"); //$NON-NLS-1$
				}

				planes[z] = new BufferedImage(width, height, type);

				index = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// Grey planes take the intensity in band 0; RGB planes take the whole
						// packed value, which setRGB splits into its bands.
						if (channels == 1) {
							planes[z].getRaster().setSample(x, y, 0, combined[index]);
						}
						else {
							planes[z].setRGB(x, y, combined[index]);
						}
						index++;
					}
				}
			}

			return planes;
		}
		catch (final Exception e) {
			final String msg = "Error reading file: " //$NON-NLS-1$
					+ file.getAbsolutePath();
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}
	}

	/**
	 * <p>Get a List of all files in a particular directory with a given name.</p>
	 * @param dir the directory to search in
	 * @param name the name of the file
	 * @return the List of Files
	 */
	private static List<File> listFiles(final File dir, final String name) {

		final File[] files = dir.listFiles();
		final List<File> list = new ArrayList<File>(files.length);

		for (int i = 0; i < files.length; i++) {
			final String lower = files[i].getName().toLowerCase(Locale.getDefault());
			// Matching uses a case-sensitive prefix on the original name, but the ".nd" and
			// "_thumb_" exclusions are checked case-insensitively.
			if (files[i].getName().startsWith(name) && !files[i].isDirectory() && !lower.endsWith(".nd") //$NON-NLS-1$
					&& !lower.contains("_thumb_")) { //$NON-NLS-1$
				list.add(files[i]);
			}
		}

		return list;
	}

	/**
	 * <p>Extract a DateTime from a string like 20081217 01:45:18.58861</p>
	 *
	 * @param time the timestamp to parse, with the date and time separate by a single
	 *             space and a fractional seconds part after the '.'
	 * @return the date
	 * 
	 * @throws FilterException if the string isn't in the right format
	 */
	private DateTime extractTime(final String time) throws FilterException {

		// Fixed layout "yyyyMMdd HH:mm:ss.f...": the separators sit at offsets 8, 11, 14 and 17,
		// and everything after offset 18 is parsed as the fraction, so "20081217 01:45:18.58861"
		// gives a fraction of 58861.
		if (time.length() >= 19 && time.charAt(8) == ' ' && time.charAt(11) == ':' && time.charAt(14) == ':'
				&& time.charAt(17) == '.') {
			try {
				// An out-of-range month is handled by EMonth.fromNumeric; only
				// NumberFormatException is caught here.
				final EMonth month = EMonth.fromNumeric(Integer.parseInt(time.substring(4, 6)));
				return new DateTime(Integer.parseInt(time.substring(0, 4)), month, Integer
						.parseInt(time.substring(6, 8)), Integer.parseInt(time.substring(9, 11)), Integer.parseInt(time
						.substring(12, 14)), Integer.parseInt(time.substring(15, 17)), Integer.parseInt(time.substring(18)));
			}
			catch (final NumberFormatException e) {
				final String msg = "Invalid timestamp: " //$NON-NLS-1$
						+ "'" + time + "'"; //$NON-NLS-1$ //$NON-NLS-2$
				JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
				throw new FilterException(msg, e);
			}
		}
		else {
			final String msg = "Invalid timestamp: " //$NON-NLS-1$
					+ "'" + time + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			JOptionPane.showMessageDialog(null, msg, getName(), JOptionPane.ERROR_MESSAGE);
			throw new FilterException(msg);
		}
	}

	/**
	 * <p>If an annotations (ND file) is present, parse it.</p>
	 *
	 * @param dir        the directory to look for the file in
	 * @param name       the name of the sequence, which is also the base name for the ND file
	 * @param timeSeries the time series to annotate
	 * @param images     the pipe item representing the images to annotate
	 */
	private static void parseNDFile(final File dir, final String name, final TimeSeriesPipeItem timeSeries,
			final ImageArrayPipeItem images) {

		final File ndLower = new File(dir, name + ".nd"); //$NON-NLS-1$
		final File ndUpper = new File(dir, name + ".ND"); //$NON-NLS-1$
		final String[] content;
		// The lowercase extension is preferred if both exist. A missing file leaves every count at
		// 0, which produces the mismatch warnings below.
		if (ndLower.exists()) {
			content = ResourceLoader.getFileLines(ndLower);
		}
		else if (ndUpper.exists()) {
			content = ResourceLoader.getFileLines(ndUpper);
		}
		else {
			content = new String[0];
		}

		int numSets = 0;
		int numPoints = 0;
		int[] pointsPerSet = null;
		int numZ = 0;
		double zStep = 0.0;
		for (final String line : content) {
			final int index1 = line.indexOf("\"NAppendedSets\""); //$NON-NLS-1$
			if (index1 != -1) {
				// The offset is the length of the quoted key plus one, which skips the separator
				// after the key; for example, "\"NAppendedSets\"" is 15 characters, plus 1 gives
				// 16.
				final String sub = line.substring(index1 + 16).trim();
				try {
					numSets = Integer.parseInt(sub);
				}
				catch (final NumberFormatException ex) {
					LOG.warning("Failed to parse '" + line //$NON-NLS-1$
							+ "' from " //$NON-NLS-1$
							+ ndLower.getAbsolutePath());
				}
			}

			final int index2 = line.indexOf("\"NTimePoints\""); //$NON-NLS-1$
			if (index2 != -1) {
				final String sub = line.substring(index2 + 14).trim();
				try {
					numPoints = Integer.parseInt(sub);
				}
				catch (final NumberFormatException ex) {
					LOG.warning("Failed to parse '" + line //$NON-NLS-1$
							+ "' from " //$NON-NLS-1$
							+ ndLower.getAbsolutePath());
				}
			}

			final int index3 = line.indexOf("\"NTimePointsPerSet\""); //$NON-NLS-1$
			if (index3 != -1) {
				final String sub = line.substring(index3 + 20).trim();
				final String[] split = sub.split(","); //$NON-NLS-1$
				// If parsing fails part-way, the array stays allocated with zeros in the unparsed
				// entries.
				pointsPerSet = new int[split.length];
				try {
					for (int splitIndex = 0; splitIndex < split.length; splitIndex++) {
						pointsPerSet[splitIndex] = Integer.parseInt(split[splitIndex].trim());
					}
				}
				catch (final NumberFormatException ex) {
					LOG.warning("Failed to parse '" + line //$NON-NLS-1$
							+ "' from " //$NON-NLS-1$
							+ ndLower.getAbsolutePath());
				}
			}

			final int index4 = line.indexOf("\"NZSteps\""); //$NON-NLS-1$
			if (index4 != -1) {
				final String sub = line.substring(index4 + 10).trim();
				try {
					numZ = Integer.parseInt(sub);
				}
				catch (final NumberFormatException ex) {
					LOG.warning("Failed to parse '" + line //$NON-NLS-1$
							+ "' from " //$NON-NLS-1$
							+ ndLower.getAbsolutePath());
				}
			}

			final int index5 = line.indexOf("\"ZStepSize\""); //$NON-NLS-1$
			if (index5 != -1) {
				final String sub = line.substring(index5 + 12).trim();
				try {
					zStep = Double.parseDouble(sub);
				}
				catch (final NumberFormatException ex) {
					LOG.warning("Failed to parse '" + line //$NON-NLS-1$
							+ "' from " //$NON-NLS-1$
							+ ndLower.getAbsolutePath());
				}
			}
		}

		if (pointsPerSet != null && numPoints == timeSeries.getNumTimePoints()) {
			int index = 0;
			// numSets comes from the file and is not checked against pointsPerSet.length, so a
			// larger numSets would index past the array.
			for (int i = 0; i < numSets; i++) {
				final String setName = "Set " //$NON-NLS-1$
						+ Integer.toString(i + 1);
				timeSeries.createSubsequence(setName);

				// Time points are assigned to sets in order, consuming pointsPerSet[i] each, and
				// stop once numPoints is exhausted.
				for (int j = 0; j < pointsPerSet[i] && index < numPoints; j++) {
					timeSeries.addToSubsequence(setName, timeSeries.getTimePoint(index));
					index++;
				}
			}
		}
		else {
			LOG.warning("Number of time points from ND file (" + numPoints //$NON-NLS-1$
					+ ") does not match number of TIF images found (" //$NON-NLS-1$
					+ timeSeries.getNumTimePoints() + ")"); //$NON-NLS-1$
		}

		if (numZ == images.getYSize()) {
			// The ND step is read in microns and divided by 1e6 to give a plane spacing in
			// meters (for example, 0.5 gives 5e-7).
			images.setPlaneSpacing(zStep / 1000000.0);
		}
		else {
			LOG.warning("Number of Z planes from ND file (" + numZ //$NON-NLS-1$
					+ ") does not match number of planes in the TIF images (" //$NON-NLS-1$
					+ images.getYSize() + ")"); //$NON-NLS-1$
		}
	}

	/**
	 * <p>Get an array of keys for properties this filter cares about.</p>
	 *
	 * @return an array of all properties that this filter supports
	 */
	public String[] getSupportedPropertyKeys() {

		return new String[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		return "MetaMorphReaderFilter"; //$NON-NLS-1$
	}
}
