package math.linear;

/**
 * Holds the length cache in len: -1.0 means unknown, and any value of 0 or more is trusted by
 * lengthSquared and length. Any change to data must reset it.
 */
public class TupleN implements Cloneable {

    /** The data. */
    private double[] data;

    /** Flag indicating whether the N-tuple should be interpreted as a point (rather than a vector). */
    private boolean asPoint;

    /** A cached value of the length or {@code -1.0} if the length has not been computed. */
    private transient double len;

    /**
     * Constructs an N-dimensional tuple.
     *
     * @param numCoords the number of coordinates
     * @param isPoint   the new value for {@code asPoint}
     */
    public TupleN(final int numCoords, final boolean isPoint) {

        if (numCoords < 1) {
            throw new IllegalArgumentException("Invalid number of coordinates for tuple: " + numCoords);
        }

        this.data = new double[numCoords];
        this.asPoint = isPoint;
        // A new tuple is all zeros, so 0.0 is its exact length and no -1.0 marker is needed.
        this.len = 0.0;
    }

    /**
     * Constructs an N-dimensional tuple of specified values.
     *
     * @param numCoords the number of coordinates
     * @param isPoint   the new value for {@code asPoint}
     * @param values    the coordinate values
     */
    public TupleN(final int numCoords, final boolean isPoint, final double... values) {

        this(numCoords, isPoint);

        // Extra values are ignored and missing ones stay zero. For example, numCoords 3 with
        // values {1, 2} gives (1, 2, 0).
        final int count = numCoords < values.length ? numCoords : values.length;
        System.arraycopy(values, 0, this.data, 0, count);
        this.len = -1.0;
    }

    /**
     * Constructs an N-dimensional tuple as a copy of another.
     *
     * @param tuple the tuple
     */
    public TupleN(final TupleN tuple) {

        this(tuple.getDimension(), tuple.isAsPoint());

        // get() returns a clone, so this tuple never shares its array with the source.
        this.data = tuple.get();
        // Carries over the source's cached length, including -1.0, so no recomputation is needed.
        this.len = tuple.getCurLength();
    }

    /**
     * Queries the tuple dimension.
     *
     * @return the dimension
     */
    public int getDimension() {

        return this.data.length;
    }

    /**
     * Checks for dimension match.
     *
     * @param tuple the tuple to check against
     * @return the dimension of the tuple
     * @throws IllegalArgumentException if the dimension of {@code tuple} is not the same as that of this
     */
    public int dimCheck(final TupleN tuple) {

        if (getDimension() != tuple.getDimension()) {
            throw new IllegalArgumentException("Dimension mismatch");
        }

        return getDimension();
    }

    /**
     * Indicates whether the tuple should be interpreted as a point (rather than a vector).
     *
     * @return {@code true} to interpret as a point; {@code false} to interpret as a vector
     */
    public boolean isAsPoint() {

        return this.asPoint;
    }

    /**
     * Sets a flag indicating whether this tuple should be interpreted as a point (rather than a vector).
     *
     * @param isPoint {@code true} to interpret as a point; {@code false} to interpret as a vector
     */
    public void setAsPoint(final boolean isPoint) {

        this.asPoint = isPoint;
    }

    /**
     * Gets a coordinate from the tuple.
     *
     * @param index the zero-based index of the coordinate to return
     * @return the coordinate
     */
    public double get(final int index) {

        return this.data[index];
    }

    /**
     * Gets the tuple data.
     *
     * @return the data
     */
    public double[] get() {

        // The returned array is a copy; writing to it leaves the tuple unchanged.
        return this.data.clone();
    }

    /**
     * Sets a value in the tuple.
     *
     * @param index the zero_based index of the value to modify
     * @param coord the new value
     */
    public void set(final int index, final double coord) {

        this.data[index] = coord;
        this.len = -1.0;
    }

    /**
     * Sets all coordinates in the tuple; note that the length of this array may be different than the current length,
     * in which case the tuple takes on the length of the array.
     *
     * @param coords the coordinates
     */
    public void set(final double[] coords) {

        // The dimension can change here, so later dimension checks compare against the new length.
        this.data = coords.clone();
        this.len = -1.0;
    }

    /**
     * Builds a string representation of the N-tuple in the form "(...)" if the tuple is interpreted as a point, or
     * "[...]" if the tuple is interpreted as a vector.
     *
     * @return the string representation of this N-tuple
     */
    @Override
    public String toString() {

        final StringBuilder str = new StringBuilder(20);

        str.append(this.asPoint ? '(' : '[');

        for (int i = 0; i < getDimension(); i++) {
            if (i > 0) {
                str.append(", ");
            }
            str.append(this.data[i]);
        }

        str.append(this.asPoint ? ')' : ']');

        return str.toString();
    }

    /**
     * Creates a copy of this N-tuple.
     *
     * @return the copy
     */
    public TupleN copy() {

        TupleN copy;

        try {
            // clone() is shallow and would share data; the set call that follows gives the copy
            // its own array.
            copy = (TupleN) clone();
            copy.set(this.data);
        } catch (final CloneNotSupportedException ex) {
            copy = new TupleN(this);
        }

        return copy;
    }

    /**
     * Returns a hash code for this N-tuple.
     *
     * @return a hash code
     */
    @Override
    public int hashCode() {

        int hash = 0;

        for (int i = 0; i < getDimension(); ++i) {
            // Each coordinate is truncated to an int before summing, so tuples equal under equals
            // always hash alike. Coordinates differing only in their fraction collide; for
            // example, 1.2 and 1.7 both add 1.
            hash += (int) this.data[i];
        }

        return hash;
    }

    /**
     * Determines if this N=tuple is equal to another object.
     *
     * @param obj the object to compare
     * @return {@code true} if the two tuples are equal; {@code false} if not
     */
    @Override
    public boolean equals(final Object obj) {

        final boolean equal;

        if (obj instanceof TupleN) {
            final TupleN other = (TupleN) obj;

            // Points and vectors with the same coordinates are never equal to each other.
            if (other.isAsPoint() == isAsPoint() && other.getDimension() == getDimension()) {
                equal = true;
                for (int i = 0; i < getDimension(); ++i) {
                    // Uses primitive double comparison, so NaN coordinates never compare equal and
                    // 0.0 equals -0.0.
                    if (other.get(i) != get(i)) {
                        return false;
                    }
                }
            } else {
                equal = false;
            }
        } else {
            equal = false;
        }

        return equal;
    }

    /**
     * Adds this tuple to a scaled version of another tuple (this = this + k * t1).
     *
     * @param k  the scale factor to apply to {@code t1}
     * @param t1 the tuple to be scaled and added
     * @throws IllegalArgumentException if the dimension of this tuple does not match the dimension of {@code t1}
     */
    public void addScaled(final double k, final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("addScaled: Tuples being added must be same dimension");
        }

        for (int i = 0; i < getDimension(); ++i) {
            set(i, get(i) + k * t1.get(i));
        }

        this.len = -1.0;
        // The result is a point if either operand is one; the same rule applies to add and
        // scaleAdd.
        this.asPoint |= t1.isAsPoint();
    }

    /**
     * Adds a tuple to this tuple (this = this + t1).
     *
     * @param t1 the tuple to add to this tuple
     * @throws IllegalArgumentException if the dimension of this tuple does not match the dimension of {@code t1}
     */
    public void add(final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("add: Tuples being added must be same dimension");
        }

        for (int i = 0; i < getDimension(); ++i) {
            set(i, get(i) + t1.get(i));
        }

        this.len = -1.0;
        this.asPoint |= t1.isAsPoint();
    }

    /**
     * Adds two tuples together, and stores the result in this tuple (this = t1 + t2).
     *
     * @param t1 the first tuple to add
     * @param t2 the second tuple to add
     * @throws IllegalArgumentException if the dimension of {@code t1} doesn't match the dimension of {@code t2} or the
     *                                  dimension of {@code t1} is not the same as the dimension of this tuple
     */
    public void add(final TupleN t1, final TupleN t2) {

        if (t1.getDimension() != t2.getDimension()) {
            throw new IllegalArgumentException("add: Tuples being added must be same dimension");
        }

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException(
                    "add: Tuples being added must be same dimension as destination tuple");
        }

        for (int i = 0; i < t1.getDimension(); ++i) {
            set(i, t1.get(i) + t2.get(i));
        }

        this.len = -1.0;
        this.asPoint = t1.isAsPoint() | t2.isAsPoint();
    }

    /**
     * Subtracts a tuple from this one (this = this - t1).
     *
     * @param t1 the tuple to subtract from this tuple
     * @throws IllegalArgumentException if the dimension of {@code t1} does not match the dimension of this tuple
     */
    public void sub(final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("sub: Tuples being subtracted must be same dimension");
        }

        for (int i = 0; i < getDimension(); ++i) {
            set(i, get(i) - t1.get(i));
        }

        this.len = -1.0;
        // Point minus point gives a vector, and point minus vector gives a point, hence the
        // exclusive or.
        this.asPoint = isAsPoint() ^ t1.isAsPoint();
    }

    /**
     * Subtracts another tuple from a tuple, and stores the result in this tuple (this = t1 - t2).
     *
     * @param t1 the first tuple
     * @param t2 the second tuple to subtract
     * @throws IllegalArgumentException if the dimension of {@code t1} doesn't match the dimension of {@code t2} or the
     *                                  dimension of {@code t1} is not the same as the dimension of this tuple
     */
    public void sub(final TupleN t1, final TupleN t2) {

        if (t1.getDimension() != t2.getDimension()) {
            throw new IllegalArgumentException("sub: Tuples being subtracted must be same dimension");
        }

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException(
                    "sub: Tuples being subtracted must be same dimension as destination tuple");
        }

        for (int i = 0; i < t1.getDimension(); ++i) {
            set(i, t1.get(i) - t2.get(i));
        }

        this.len = -1.0;
        this.asPoint = t1.isAsPoint() ^ t2.isAsPoint();
    }

    /**
     * Calculates the square of the distance between this N-tuple and another.
     *
     * @param t1 the tuple to compare to
     * @return the square of the distance
     * @throws IllegalArgumentException if this tuple and {@code t1} are different dimensions
     */
    public double distSquared(final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("distSquared: Tuples being compared must be same dimension");
        }

        double sum = 0.0;

        for (int i = 0; i < getDimension(); ++i) {
            final double delta = get(i) - t1.get(i);
            sum += delta * delta;
        }

        return sum;
    }

    /**
     * Calculates the distance between this N-tuple and another.
     *
     * @param t1 the tuple to compare to
     * @return the distance
     * @throws IllegalArgumentException if this tuple and {@code t1} are different dimensions
     */
    public double dist(final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("dist: Tuples being compared must be same dimension");
        }

        double sum = 0.0;

        for (int i = 0; i < getDimension(); ++i) {
            final double delta = get(i) - t1.get(i);
            sum += delta * delta;
        }

        return Math.sqrt(sum);
    }

    /** Negates the tuple. */
    public void negate() {

        for (int i = 0; i < getDimension(); ++i) {
            set(i, -get(i));
        }
    }

    /**
     * Scales this tuple (this = k * this).
     *
     * @param k the scale factor
     */
    public void scale(final double k) {

        for (int i = 0; i < getDimension(); ++i) {
            this.data[i] *= k;
        }

        // Only a known positive length is rescaled, by |k|. A length of -1.0 stays unknown, and
        // 0.0 stays 0.0, which is correct for any k.
        if (this.len > 0.0) {
            if (k > 0.0) {
                this.len *= k;
            } else {
                this.len *= -k;
            }
        }
    }

    /**
     * Scales a tuple, and stores the result in this tuple (this = k * t1).
     *
     * @param k  the scale factor
     * @param t1 the tuple to scale
     * @throws IllegalArgumentException if the dimension of {@code t1} and the dimension of this tuple don't match
     */
    public void scale(final double k, final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException(
                    "scale: Tuple being scaled must be same dimension as destination tuple");
        }

        for (int i = 0; i < getDimension(); ++i) {
            set(i, k * t1.get(i));
        }

        // Uses |k| times the source length when that length is known and positive; otherwise the
        // length is marked unknown, even when the source length is zero.
        if (t1.getCurLength() > 0.0) {
            if (k > 0.0) {
                this.len = t1.getCurLength() * k;
            } else {
                this.len = -t1.getCurLength() * k;
            }
        } else {
            this.len = -1.0;
        }

        this.asPoint = t1.isAsPoint();
    }

    /**
     * Scales this tuple by a factor and adds another tuple to it (this = k * this + t1).
     *
     * @param k  the scale factor applied to this tuple
     * @param t1 the tuple to add
     * @throws IllegalArgumentException if the dimension of {@code t1} is not the same as the dimension of this tuple
     */
    public void scaleAdd(final double k, final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("scaleAdd: Tuples being added must be same dimension");
        }

        for (int i = 0; i < getDimension(); ++i) {
            set(i, k * get(i) + t1.get(i));
        }

        this.len = -1.0;
        this.asPoint |= t1.isAsPoint();
    }

    /**
     * Scales a tuple, adds another tuple to it, and stores the result in this tuple (this = k * t1 + t2).
     *
     * @param k  the scale factor to apply to {@code t1}
     * @param t1 the first tuple to scale and then add
     * @param t2 the second tuple to add
     * @throws IllegalArgumentException if the dimension of {@code t1} doesn't match the dimension of {@code t2} or the
     *                                  dimension of {@code t1} is not the same as the dimension of this tuple
     */
    public void scaleAdd(final double k, final TupleN t1, final TupleN t2) {

        if (t1.getDimension() != t2.getDimension()) {
            throw new IllegalArgumentException("scaleAdd: Tuples being added must be same dimension");
        }

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException(
                    "scaleAdd: Tuples being added must be same dimension as destination tuple");
        }

        for (int i = 0; i < getDimension(); ++i) {
            set(i, k * t1.get(i) + t2.get(i));
        }

        this.len = -1.0;
        this.asPoint = t1.isAsPoint() | t2.isAsPoint();
    }

    /**
     * Gets the square of the length of the tuple.
     *
     * @return the square of the length
     */
    public double lengthSquared() {

        double sum;

        // Recomputes the sum without storing it; only length() fills the cache.
        if (this.len < 0.0) {
            sum = 0.0;
            for (int i = 0; i < getDimension(); ++i) {
                sum += this.data[i] * this.data[i];
            }
        } else {
            // Uses the cached length when known. For example, a cached length of 5.0 gives 25.0
            // without a loop.
            sum = this.len * this.len;
        }

        return sum;
    }

    /**
     * Gets the length of the tuple.
     *
     * @return the length
     */
    public double length() {

        if (this.len < 0.0) {
            double sum = 0.0;
            for (int i = 0; i < getDimension(); ++i) {
                sum += this.data[i] * this.data[i];
            }

            // The result is cached until a mutating method resets len.
            this.len = Math.sqrt(sum);
        }
        return this.len;
    }

    /**
     * Gets the current known length of the tuple, or {@code -1.0} if the length has not been computed.
     *
     * @return the current length
     */
    public double getCurLength() {

        return this.len;
    }

    /**
     * Computes the dot product of this tuple with another.
     *
     * @param t1 the second tuple in the dot product
     * @return the dot product of this tuple and {@code t1}
     * @throws IllegalArgumentException if the dimension of {@code t1} is different than the dimenion of this tuple
     */
    public double dot(final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException("dot: Tuples in dot product must be same dimension");
        }

        double prod = 0.0;

        for (int i = 0; i < getDimension(); ++i) {
            prod += get(i) * t1.get(i);
        }

        return prod;
    }

    /**
     * Finds the angle between this tuple and {@code t1}; the inverse cosine of their dot product divided by the product
     * of their lengths.
     *
     * @param t1 the tuple whose angle from this one is desired
     * @return the angle between this tuple and {@code t1}
     * @throws IllegalArgumentException if the dimension of {@code t1} is different than the dimenion of this tuple
     */
    public double angle(final TupleN t1) {

        // Returns NaN if either tuple has zero length, since the division is 0/0. Rounding can
        // push the ratio just outside [-1, 1], as for (1, 1, 1) and itself, so it is held inside.
        return Math.acos(Math.max(-1.0, Math.min(1.0, dot(t1) / (length() * t1.length()))));
    }

    /** Normalizes this tuple in place. */
    public void normalize() {

        final double length = length();

        // A zero vector cannot be scaled to unit length, so it becomes the first axis direction,
        // for example (1, 0, 0) in three dimensions.
        if (length == 0.0) {
            this.data[0] = 1.0;
            for (int i = 1; i < getDimension(); ++i) {
                this.data[i] = 0.0;
            }
        } else if (length == 1.0) {
            // nothing to do
        } else {
            final double recip = 1.0 / length;
            for (int i = 0; i < getDimension(); ++i) {
                this.data[i] *= recip;
            }
        }

        // The cache is set to exactly 1.0 even though rounding may leave the true length slightly
        // off.
        this.len = 1.0;
    }

    /**
     * Normalizes a tuple and stores the result in this tuple.
     *
     * @param t1 the tuple to normalize
     * @throws IllegalArgumentException if the dimension of {@code t1} is different than the dimenion of this tuple
     */
    public void normalize(final TupleN t1) {

        if (getDimension() != t1.getDimension()) {
            throw new IllegalArgumentException(
                    "Tuple being normalized must be same dimension as destination tuple");
        }

        final double length = t1.length();

        // The zero case writes the first axis direction rather than copying t1.
        if (length == 0.0) {
            this.data[0] = 1.0;
            for (int i = 1; i < getDimension(); ++i) {
                this.data[i] = 0.0;
            }
        } else if (length == 1.0) {
            // already unit length; copy as is
            for (int i = 0; i < getDimension(); ++i) {
                set(i, t1.get(i));
            }
        } else {
            final double recip = 1.0 / length;
            for (int i = 0; i < getDimension(); ++i) {
                set(i, t1.get(i) * recip);
            }
        }

        this.len = 1.0;
    }
}
