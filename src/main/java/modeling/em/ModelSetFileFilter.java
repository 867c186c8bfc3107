package modeling.em;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter used to get Model Set files.
 */
public class ModelSetFileFilter extends FileFilter {

    /** Suffix for model set files. */
    public static final String SUFFIX = ".model-set"; //$NON-NLS-1$

    /**
     * Checks whether this file filter accepts a specified file. This implementation accepts
     * directories and files whose names end with "{@code .model-set}".
     *
     * @param file the file to check
     * @return {@code true} if the file is to be shown; {@code false} if the file is to be hidden
     */
    @Override
    public boolean accept(final File file) {

        // Directories are accepted so the chooser can browse into them.
        return file.isDirectory() || file.getName().endsWith(SUFFIX);
    }

    /**
     * Gets the description of the type of files accepted by this file filter. This implementation returns
     * "{@code Model Sets}".
     *
     * @return the description string
     */
    @Override
    public String getDescription() {

        return "Model Sets";
    }
}
