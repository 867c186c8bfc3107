/*
 * Stand-in for Bio-Formats' loci.formats.ClassList, which no package registry reachable here
 * serves. Only what the project uses is here.
 */
package loci.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of classes of a common base type.
 *
 * @param <T> the base type
 */
public class ClassList<T> {

    /** The classes. */
    private final List<Class<? extends T>> classes;

    /**
     * Constructs a new, empty {@code ClassList}.
     *
     * @param base the base type, which fixes {@code T}
     */
    public ClassList(final Class<T> base) {

        this.classes = new ArrayList<Class<? extends T>>(4);
    }

    /**
     * Appends a class.
     *
     * @param c the class
     */
    public void addClass(final Class<? extends T> c) {

        this.classes.add(c);
    }

    /**
     * Gets the classes, in the order they were added.
     *
     * @return the classes
     */
    public List<Class<? extends T>> getClasses() {

        // This gives the list itself, unlike Bio-Formats, which returns an array.
        return this.classes;
    }
}
