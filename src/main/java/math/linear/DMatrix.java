package math.linear;

import com.srbenoit.log.LoggedObject;
import com.srbenoit.xml.XmlChars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Arrays;

import math.EvaluationException;

/**
 * A matrix of double values.
 *
 * <br><br> We assume that matrices can be so large that we cannot compute
 * efficiently on all elements at once. We provide means for a single thread to
 * populate the matrix, leaving markers to determine what elements have not yet
 * been optimized. To support this, the first element that has not been
 * completed is cached in order to speed processing when multiple threads are
 * iterating through the matrix.
 */
public class DMatrix extends LoggedObject {

    /**
     * Hexadecimal digits used to write element flags.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The data structure that holds all matrix elements.
     */
    private final transient double[][] data;

    /**
     * the data structure that holds element flags (each entry is a 4-bit
     * bitmask indicating the status of the corresponding matrix element).
     */
    private final transient byte[][] flags;

    /**
     * The first row containing an uncompleted element.
     */
    private transient int firstUncRow = 0;

    /**
     * The first column containing an uncompleted element (if the first row is
     * complete, the first column from then on is the first uncompleted
     * element).
     */
    private transient int firstUncCol = 0;

    /**
     * A copy of the matrix data used for L-U decomposition.
     */
    private transient double[][] lud;

    /**
     * The row pivots applied during L-U decomposition.
     */
    private transient int[] ludIndexes;

    /**
     * Constructs a new {@code DMatrix}.
     *
     * @param numRows the number of rows
     * @param numColumns the number of columns
     */
    public DMatrix(final int numRows, final int numColumns) {
        super();

        if (numRows < 1) {
            throw new IllegalArgumentException(
                    "Invalid number of rows: " + numRows);
        }

        if (numColumns < 1) {
            throw new IllegalArgumentException(
                    "Invalid number of columns: " + numColumns);
        }

        // data and flags always share the same shape, so every index valid for one is valid for
        // the other; a new element starts with all flag bits clear, i.e. neither completed nor in
        // progress.
        this.data = new double[numRows][numColumns];
        this.flags = new byte[numRows][numColumns];
    }

    /**
     * Constructs a new {@code DMatrix}.
     *
     * @param numRows the number of rows
     * @param numColumns the number of columns
     * @param values an array of values from which to set the matrix elements
     */
    public DMatrix(final int numRows, final int numColumns,
            final double... values) {

        this(numRows, numColumns);

        // Every element supplied here is marked completed, so the whole matrix starts finished.
        final byte mask = (byte) (1 << MatrixElementFlag.COMPLETED.flagBit());

        // Values are taken in row-major order; for a 2x3 matrix, values[4] lands at row 1, column
        // 1 (4 / 3 = 1, 4 % 3 = 1).
        if (values.length != numRows * numColumns) {
            throw new IllegalArgumentException(
                    "Number of supplied values does not match matrix size");
        }

        int index = 0;
        for (int i = 0; i < numRows; ++i) {
            for (int j = 0; j < numColumns; ++j) {
                this.data[i][j] = values[index];
                this.flags[i][j] |= mask;
                ++index;
            }
        }

        // Setting the row cursor to data.length is how the class marks "no uncompleted element
        // left"; getUncompletedElement tests exactly this bound.
        this.firstUncRow = this.data.length;
        this.firstUncCol = 0;
    }

    /**
     * Constructs a new {@code DMatrix} as a copy of another.
     *
     * @param matrix the matrix to copy
     */
    public DMatrix(final DMatrix matrix) {

        // Reading the source's dimensions before locking is fine because data is final and its row
        // arrays are never replaced.
        this(matrix.data.length, matrix.data[0].length);

        // Locking the source keeps its values, flags and cursor consistent with each other while
        // they are copied; the cached L-U arrays are not copied, so the copy starts without them.
        synchronized (matrix) {
            for (int i = 0; i < this.data.length; ++i) {
                System.arraycopy(matrix.data[i], 0, this.data[i], 0,
                        this.data[i].length);
                System.arraycopy(matrix.flags[i], 0, this.flags[i], 0,
                        this.flags[i].length);
            }

            this.firstUncRow = matrix.firstUncRow;
            this.firstUncCol = matrix.firstUncCol;
        }
    }

    /**
     * Gets the number of rows in the matrix.
     *
     * @return the number of rows
     */
    public int numRows() {

        return this.data.length;
    }

    /**
     * Gets the number of columns in the matrix.
     *
     * @return the number of columns
     */
    public int numColumns() {

        return this.data[0].length;
    }

    /**
     * Gets the next element that should be computed.
     *
     * @return the indexes ({row, column}) of the element to compute, or
     *         {@code null} if no element remains to be computed
     */
    public int[] getUncompletedElement() {

        int[] rowCol = null;

        synchronized (this) {
            // The cursor row equals data.length once every element is completed or in progress,
            // and then null is returned.
            if (this.firstUncRow < this.data.length) {

                // Marking the element in progress before advancing is what makes the advance skip
                // it, so two threads never receive the same element.
                setFlag(this.firstUncRow, this.firstUncCol,
                        MatrixElementFlag.IN_PROGRESS, true);

                rowCol = new int[]{this.firstUncRow, this.firstUncCol};

                // The cursor must move on while the lock is still held, or a second caller could
                // be handed the element just returned.
                advanceFirstUncompleted();
            }
        }

        return rowCol;
    }

    /**
     * Advances the first uncompleted pointer fields to point to the next
     * element that is not completed. This method must only be called from
     * inside a synchronized block on 'this'.
     */
    private void advanceFirstUncompleted() {

        // The scan skips both completed and in-progress elements and stops at the first element in
        // neither state. It only moves forward, so callers that reopen an earlier element must
        // move the cursor back themselves, as clearElementValue does.
        while (this.firstUncRow < this.data.length && (isCompleted(
                this.firstUncRow, this.firstUncCol) || isInProgress(
                this.firstUncRow, this.firstUncCol))) {
            ++this.firstUncCol;

            // Wrapping to column 0 of the next row walks the matrix in row-major order; leaving
            // row == data.length with column 0 is the "all handed out" state.
            if (this.firstUncCol >= this.data[0].length) {
                ++this.firstUncRow;
                this.firstUncCol = 0;
            }
        }
    }

    /**
     * Clears the value of a matrix element. The element is also moved to the
     * uncompleted list.
     *
     * @param row the element row
     * @param col the element column
     */
    public void clearElementValue(final int row, final int col) {

        synchronized (this) {
            // Only completed elements are reset; an element that is merely in progress keeps its
            // flags and stays off the cursor.
            if (isCompleted(row, col)) {
                this.data[row][col] = 0.0;

                // COMPLETED, IN_PROGRESS and OUT_OF_RANGE are cleared, but TAGGED is left as it
                // was.
                setFlag(row, col, MatrixElementFlag.COMPLETED, false);
                setFlag(row, col, MatrixElementFlag.IN_PROGRESS, false);
                setFlag(row, col, MatrixElementFlag.OUT_OF_RANGE, false);

                // Clear any cached LUD results
                clearLud();

                // The cursor is pulled back only when the cleared element lies before it in
                // row-major order, so getUncompletedElement can hand it out again. An element
                // after the cursor is reached by the normal forward scan.
                if (this.firstUncRow > row) {
                    this.firstUncRow = row;
                    this.firstUncCol = col;
                } else if (this.firstUncRow == row
                        && this.firstUncCol > col) {
                    this.firstUncCol = col;
                }
            }
        }
    }

    /**
     * Overwrites the content of this matrix with values from another.
     *
     * @param src the source matrix
     */
    public void set(final DMatrix src) {

        // src is copied under its own lock first, so its values, flags and cursor agree, and this
        // matrix's lock is never held while waiting for another's.
        final DMatrix copy = new DMatrix(src);

        synchronized (this) {

            // Both matrices must have the same shape because rows are copied element for element
            // with no resizing.
            if (src.numRows() != numRows() || src.numColumns()
                    != numColumns()) {
                throw new IllegalArgumentException(
                        "Matrix size mismatch");
            }

            for (int i = 0; i < this.data.length; ++i) {
                System.arraycopy(copy.data[i], 0, this.data[i], 0,
                        this.data[i].length);
                System.arraycopy(copy.flags[i], 0, this.flags[i], 0,
                        this.flags[i].length);
            }

            // The source's cursor stays valid here because flags were copied too; the L-U cache of
            // the old values is dropped.
            this.firstUncRow = copy.firstUncRow;
            this.firstUncCol = copy.firstUncCol;
            clearLud();
        }
    }

    /**
     * Sets the value of a matrix element.
     *
     * @param row the element row
     * @param col the element column
     * @param value the value to set
     */
    public void set(final int row, final int col, final double value) {

        synchronized (this) {
            // The L-U cache is dropped only when the value actually changes, so writing back the
            // same value keeps a cached decomposition.
            if (this.data[row][col] != value) {
                this.data[row][col] = value;
                clearLud();
            }
            // Setting a value always marks the element completed and no longer in progress,
            // whether or not the value changed.
            setFlag(row, col, MatrixElementFlag.COMPLETED, true);
            setFlag(row, col, MatrixElementFlag.IN_PROGRESS, false);

            // The cursor is moved on only when this exact element was the first uncompleted one;
            // completing a later element needs no cursor change because the forward scan will skip
            // it.
            if (row == this.firstUncRow && col == this.firstUncCol) {
                advanceFirstUncompleted();
            }
        }
    }

    /**
     * Gets the {@code double} value of a matrix element. This method DOES NOT
     * test whether the element is "done"; if one calls this method on an
     * incomplete element its value is undefined.
     *
     * @param row the element row
     * @param col the element column
     * @return the element value
     */
    public double get(final int row, final int col) {

        synchronized (this) {
            return this.data[row][col];
        }
    }

    /**
     * Tests whether an element contains a particular flag bit.
     *
     * @param row the element row
     * @param col the element column
     * @param whichFlag the flag to test
     * @return true if the flag bit is set
     */
    private boolean getFlag(final int row, final int col,
                            final MatrixElementFlag whichFlag) {

        // Each flag is one bit of the element's byte; flagBit() gives the bit position, so the bit
        // must be below 8 for the cast to byte to hold it.
        final byte mask = (byte) (1 << whichFlag.flagBit());

        boolean result;
        synchronized (this) {
            result = ((this.flags[row][col] & mask) == mask);
        }
        return result;
    }

    /**
     * Tests whether an element has been completed.
     *
     * @param row the element row
     * @param col the element column
     * @return true if the flag bit is set
     */
    public boolean isCompleted(final int row, final int col) {

        return getFlag(row, col, MatrixElementFlag.COMPLETED);
    }

    /**
     * Tests whether an element is currently in progress.
     *
     * @param row the element row
     * @param col the element column
     * @return true if the flag bit is set
     */
    public boolean isInProgress(final int row, final int col) {

        return getFlag(row, col, MatrixElementFlag.IN_PROGRESS);
    }

    /**
     * Tests whether an element is out of range color values.
     *
     * @param row the element row
     * @param col the element column
     * @return true if the flag bit is set
     */
    public boolean isOutOfRange(final int row, final int col) {

        return getFlag(row, col, MatrixElementFlag.OUT_OF_RANGE);
    }

    /**
     * Tests whether an element has been tagged.
     *
     * @param row the element row
     * @param col the element column
     * @return true if the flag bit is set
     */
    public boolean isTagged(final int row, final int col) {

        return getFlag(row, col, MatrixElementFlag.TAGGED);
    }

    /**
     * Sets or clears a particular flag for a matrix element.
     *
     * @param row the element row
     * @param col the element column
     * @param whichFlag the flag to set
     * @param flagValue the value to set
     */
    public void setFlag(final int row, final int col,
                        final MatrixElementFlag whichFlag,
                        final boolean flagValue) {

        // Setting ORs the bit in and clearing ANDs with its complement, so the other flag bits of
        // the element are never touched.
        final byte mask = (byte) (1 << whichFlag.flagBit());

        synchronized (this) {
            if (flagValue) {
                this.flags[row][col] |= mask;
            } else {
                this.flags[row][col] &= ~mask;
            }
        }
    }

    /**
     * Tests whether all elements have reached the state "done" (completed).
     *
     * @return {@code true} if all elements have reached the "completed" state;
     *         {@code false} if any element is in "in progress" or remaining in
     *         its initial "to do" state
     */
    private boolean isMatrixComplete() {

        // Only the COMPLETED bit counts; an element also flagged in progress, out of range or
        // tagged still counts as complete.
        final byte mask = (byte) (1 << MatrixElementFlag.COMPLETED.flagBit());
        boolean complete = true;
        synchronized (this) {
            for (int row = 0; row < this.flags.length; ++row) {
                for (int col = 0; col < this.flags[0].length; ++col) {
                    if ((this.flags[row][col] & mask) != mask) {
                        complete = false;
                        // The break leaves only the inner loop; the outer loop keeps going, which
                        // changes nothing except time, because complete never turns true again.
                        break;
                    }
                }
            }
            return complete;
        }
    }

    /**
     * Gets a text representation of the matrix, one bracketed row per line,
     * with values rounded to six decimal places and columns aligned.
     */
    @Override
    public String toString() {

        // The pattern keeps at most six decimal places and drops trailing zeros, so 2.5 prints as
        // "2.5" and 1/3 as "0.333333".
        DecimalFormat format = new DecimalFormat("#.######");
        String crlf = System.getProperty("line.separator");

        // Widths are measured first so each column can be padded to its widest value; for values
        // "1" and "10.5" in one column, "1" gets three trailing spaces.
        int numRows = this.data.length;
        int numCols = this.data[0].length;

        final int[] widths = new int[numCols];

        final StringBuilder str = new StringBuilder(50);

        // Values are formatted and written under the lock, so the text reflects a single
        // consistent state.
        synchronized (this) {
            final String[][] values = new String[numRows][numCols];

            for (int r = 0; r < numRows; ++r) {
                for (int c = 0; c < numCols; ++c) {
                    values[r][c] = format.format(this.data[r][c]);
                    if (values[r][c].length() > widths[c]) {
                        widths[c] = values[r][c].length();
                    }
                }
            }

            for (int r = 0; r < numRows; ++r) {
                str.append('[');
                str.append(' ');

                for (int c = 0; c < numCols; ++c) {
                    str.append(values[r][c]);
                    for (int delta = widths[c] - values[r][c].length();
                            delta > 0; --delta) {
                        str.append(' ');
                    }
                    str.append(' ');
                }

                str.append(']');
                str.append(crlf);
            }
        }

        return str.toString();
    }

    /**
     * Performs post-multiplcation by another matrix to compute and return the
     * product this&middot;other
     *
     * @param mat the matrix multiplier
     * @return the matrix product
     * @throws EvaluationException if the matrices' dimensions are not
     *         compatible
     */
    public DMatrix mul(final DMatrix mat) throws EvaluationException {

        // An m x n matrix times an n x p matrix gives an m x p product; only the inner dimensions
        // must agree.
        final int thisNumRows = numRows();
        final int thisNumCols = numColumns();
        final int matNumRows = mat.numRows();
        final int matNumCols = mat.numColumns();

        if (thisNumCols != matNumRows) {

            final String err = "Matrix dimensions not compatible for "
                    + "multiplication (" + thisNumRows + "x" + thisNumCols
                    + " matrix multiplied by " + matNumRows + "x"
                    + matNumCols + " matrix)";

            LOG.warning(err);
            throw new EvaluationException(err);
        }

        // TODO: Preserve knowledge of which elements are incomplete, and
        // set product elements to "out of range" accurately.

        final DMatrix product = new DMatrix(thisNumRows, matNumCols);

        // The multiplier is copied under its own lock first, so two threads that multiply the same
        // pair in opposite order never wait for each other's lock; this matrix and the copy are
        // then locked for the whole product.
        final DMatrix right = new DMatrix(mat);

        synchronized (this) {
            synchronized (right) {
                for (int r = 0; r < thisNumRows; ++r) {
                    for (int c = 0; c < matNumCols; ++c) {
                        double sum = 0.0;
                        for (int k = 0; k < thisNumCols; ++k) {
                            // Elements are read without checking their flags, so incomplete
                            // elements take part in the product with whatever value they hold.
                            sum += get(r, k) * right.get(k, c);
                        }
                        // set marks every product element completed, whatever the state of the
                        // inputs.
                        product.set(r, c, sum);
                    }
                }
            }
        }

        return product;
    }

    /**
     * Transforms a vector by the matrix, computing and returning the result
     * M&middot;v
     *
     * @param vector the vector to transform
     * @return the transformed vector
     * @throws EvaluationException if the matrices' dimensions are not
     *         compatible
     */
    public TupleN transform(final TupleN vector)
            throws EvaluationException {

        final int thisNumCols = numColumns();

        // A vector with n components can be transformed only by a matrix with n columns; the
        // result has one component per matrix row.
        if (thisNumCols != vector.getDimension()) {
            final String err =
                    "Vector must have the same number "
                    + "of rows as the matrix has columns";

            LOG.warning(err);
            throw new EvaluationException(err);
        }

        final int thisNumRows = numRows();

        // TODO: Preserve knowledge of which elements are incomplete, and
        // set product elements to "out of range" accurately.

        final TupleN product = new TupleN(thisNumRows, false);

        synchronized (this) {
            synchronized (vector) {
                for (int r = 0; r < thisNumRows; ++r) {
                    double sum = 0.0;
                    for (int c = 0; c < thisNumCols; ++c) {
                        // Component r of the result is the dot product of row r with the vector.
                        sum += vector.get(c) * get(r, c);
                    }
                    product.set(r, sum);
                }
            }
        }

        return product;
    }

    /**
     * Uses L-U decomposition via Crout's algorithm to decompose a square matrix
     * into lower- and upper-triangular matrices and tests whether the matrix is
     * singular.
     *
     * @throws EvaluationException if this is not a square matrix
     * @throws SingularMatrixException if any row contains all-zeros or a zero
     *         pivot element is found
     * @throws MatrixNotCompleteException if this matrix contains any
     *         uncompleted elements
     */
    public void luDecompose() throws EvaluationException,
            SingularMatrixException, MatrixNotCompleteException {

        // Completeness is checked before the shape because incomplete elements have no defined
        // value to decompose.
        if (!isMatrixComplete()) {
            throw new MatrixNotCompleteException("Cannot compute L-U "
                    + "decomposition of an incomplete matrix");
        }

        final int size = numRows();

        if (size != numColumns()) {

            final String err = "Attempt to perform L-U decomposition on a "
                    + "non-square (" + size + "x" + this.data[0].length
                    + ") matrix";

            LOG.warning(err);
            throw new EvaluationException(err);
        }

        synchronized (this) {

            // The decomposition works on a row-by-row clone, so data itself is never changed and
            // stays usable after a failure.
            this.lud = new double[size][];
            for (int row = 0; row < size; ++row) {
                this.lud[row] = this.data[row].clone();
            }

            this.ludIndexes = new int[size];
            final double[] scaling = new double[size];

            // Compute maximum implicit scaling in each row - this will be
            // remembered so we can quickly select an element as a pivot.

            for (int row = 0; row < size; ++row) {
                // Each row is scaled by the inverse of its largest magnitude so pivots are chosen
                // by relative size. For a row [2, -8, 4] the scale is 1/8.
                double big = 0.0;
                for (int col = 0; col < size; ++col) {
                    final double temp = Math.abs(this.lud[row][col]);
                    if (temp > big) {
                        big = temp;
                    }
                }

                // A row of all zeros makes the matrix singular and would give a division by zero
                // in the scale. The cache is cleared so luSolve does not use the undecomposed
                // copy.
                if (big == 0.0) {
                    clearLud();

                    final String err = "Attempt to perform L-U decomposition "
                            + "on a singular matrix";

                    LOG.warning(err);
                    throw new SingularMatrixException(err);
                }

                scaling[row] = 1.0 / big;
            }

            // Use Crout's method to find L- and U- matrices, combined into one.
            croutsMethod(size, scaling);
        }
    }

    /**
     * Clears the L-U decomposition cache.
     */
    private void clearLud() {

        this.lud = null;
        this.ludIndexes = null;
    }

    /**
     * Implements Crout's method to find L- and U- matrices by decomposition.
     *
     * @param size the size of the current matrix
     * @param scaling the computed row-wise maxima
     * @throws SingularMatrixException if a zero pivot element is found
     */
    private void croutsMethod(final int size, final double[] scaling)
            throws SingularMatrixException {
        // rmax ends up as the row with the largest scaled candidate pivot in the current column.
        int rmax;

        for (int col = 0; col < size; ++col) {
            // Upper-triangle entries above the diagonal in this column are reduced using the rows
            // finished before them.
            for (int row = 0; row < col; ++row) {
                double sum = this.lud[row][col];

                for (int k = 0; k < row; ++k) {
                    sum -= this.lud[row][k] * this.lud[k][col];
                }

                this.lud[row][col] = sum;
            }

            double big = 0.0;
            rmax = 0;
            // Entries from the diagonal down are reduced the same way, and each is weighed as a
            // pivot candidate.
            for (int row = col; row < size; ++row) {
                double sum = this.lud[row][col];
                for (int k = 0; k < col; ++k) {
                    sum -= this.lud[row][k] * this.lud[k][col];
                }
                this.lud[row][col] = sum;

                final double dum = scaling[row] * Math.abs(sum);
                // The >= test means that, among equal scaled values, the lowest row reached last
                // wins, so a tie moves the pivot further down.
                if (dum >= big) {
                    big = dum;
                    rmax = row;
                }
            }

            // After the rows are swapped, the scale of the row moved into rmax's place must move
            // with it. The scale for col is not needed again.
            if (col != rmax) {
                interchange(size, rmax, col);
                scaling[rmax] = scaling[col];
            }

            // The pivot row for each column is recorded so luSolve can apply the same swaps to the
            // right-hand side in the same order.
            this.ludIndexes[col] = rmax;

            // A zero pivot after choosing the best row means the matrix is singular. The cache is
            // cleared so luSolve does not use a half-finished decomposition.
            if (this.lud[col][col] == 0.0) {
                // Zero pivot element....
                clearLud();

                final String err = "Attempt to perform L-U decomposition on "
                        + "a singular matrix";
                LOG.warning(err);
                throw new SingularMatrixException(err);
            }

            // The last column has nothing below the diagonal, so it needs no division.
            if (col != size - 1) {
                // Entries below the diagonal are divided by the pivot to give the L factors; L's
                // unit diagonal is implied and not stored.
                final double dum = 1.0 / this.lud[col][col];

                for (int row = col + 1; row < size; ++row) {
                    this.lud[row][col] *= dum;
                }
            }
        }
    }

    /**
     * Interchanges two rows of the matrix.
     *
     * @param size the size of the current matrix
     * @param first the first row to interchange
     * @param second the second row to interchange
     */
    private void interchange(final int size, final int first,
                             final int second) {

        // The full row is swapped, including L values already computed for earlier columns, so the
        // combined L-U array stays in the pivoted row order.
        for (int k = 0; k < size; ++k) {
            final double dum = this.lud[first][k];
            this.lud[first][k] = this.lud[second][k];
            this.lud[second][k] = dum;
        }
    }

    /**
     * Solves for a vector X satisfying M&middot;X = B. Note that the matrix must
     * be non-singular.
     *
     * @param rhs the right-hand side vector
     * @return the solved vector X
     * @throws EvaluationException if the matrix is not square, or if dimension
     *         of RHS vector does not match that of the matrix
     * @throws SingularMatrixException if the matrix is not invertible
     * @throws MatrixNotCompleteException if any matrix elements remain
     *         uncompleted
     */
    public TupleN luSolve(final TupleN rhs) throws EvaluationException,
            SingularMatrixException, MatrixNotCompleteException {

        double dum;
        int swapRow;
        TupleN lhs = null;

        synchronized (this) {
            // Create lud and indexes arrays if they were not cached.
            if (this.lud == null) {
                luDecompose();
            }

            final int size = numColumns();

            if (rhs.getDimension() != size) {
                final String err = "Right-hand side vector must match number "
                        + "of columns in matrix";

                LOG.warning(err);
                throw new EvaluationException(err);
            }

            // The result is built in a copy so the caller's vector is left as it was.
            lhs = rhs.copy();

            int pivot = -1;
            // Forward substitution with L applies each recorded row swap as it goes.
            for (int i = 0; i < size; ++i) {
                swapRow = this.ludIndexes[i];
                dum = lhs.get(swapRow);
                lhs.set(swapRow, lhs.get(i));

                // Sums start at the first nonzero entry after swapping; earlier entries are zero
                // and would add nothing.
                if (pivot > -1) {
                    for (int j = pivot; j < i; ++j) {
                        dum -= this.lud[i][j] * lhs.get(j);
                    }
                } else if (dum != 0.0) {
                    pivot = i;
                }
                lhs.set(i, dum);
            }

            // Back substitution with U runs from the last row up, because each entry depends on
            // those below it.
            for (int i = size - 1; i >= 0; --i) {
                dum = lhs.get(i);
                for (int j = i + 1; j < size; ++j) {
                    dum -= this.lud[i][j] * lhs.get(j);
                }
                // Dividing by the diagonal is safe because decomposition succeeds only when every
                // pivot is nonzero.
                lhs.set(i, dum / this.lud[i][i]);
            }
        }

        return lhs;
    }

    /**
     * Computes the inverse of a square matrix.
     *
     * @return the inverse matrix
     * @throws EvaluationException if the matrix is not square
     * @throws SingularMatrixException if the matrix is not invertible
     * @throws MatrixNotCompleteException if any matrix elements remain
     *         uncompleted
     */
    public DMatrix inverse() throws EvaluationException,
            SingularMatrixException, MatrixNotCompleteException {

        if (!isMatrixComplete()) {
            throw new MatrixNotCompleteException("Cannot invert an "
                    + "incomplete matrix");
        }

        final int size = numRows();

        if (size != numColumns()) {

            final String err = "Attempt to invert  a non-square (" + size + "x"
                    + this.data[0].length + ") matrix";

            LOG.warning(err);
            throw new EvaluationException(err);
        }

        synchronized (this) {
            // Create lud and indexes arrays if they were not cached.
            if (this.lud == null) {
                luDecompose();
            }

            // The inverse is the set of column vectors that A-inverse transforms
            // the elementary unit vectors into.

            final DMatrix inverse = new DMatrix(size, size);

            // One unit vector is reused for every column: entry c is set to 1 before solving and
            // back to 0 after, so each solve sees exactly one nonzero.
            final TupleN col = new TupleN(size, false);

            for (int c = 0; c < size; ++c) {
                col.set(c, 1.0);
                // Solving M·x = e_c gives column c of the inverse.
                final TupleN vec = luSolve(col);
                col.set(c, 0.0);

                for (int r = 0; r < size; ++r) {
                    inverse.set(r, c, vec.get(r));
                }
            }

            return inverse;
        }
    }

    /**
     * Computes the transpose of this matrix.
     *
     * @return the transposed matrix
     * @throws MatrixNotCompleteException if the matrix contains incomplete
     *         elements
     */
    public DMatrix transpose() throws MatrixNotCompleteException {

        if (!isMatrixComplete()) {
            throw new MatrixNotCompleteException("Cannot transpose an "
                    + "incomplete matrix");
        }

        // An m x n matrix transposes to n x m, so the dimensions are swapped.
        final DMatrix transpose =
                new DMatrix(this.data[0].length, this.data.length);

        synchronized (this) {
            for (int r = 0; r < this.data.length; ++r) {
                for (int c = 0; c < this.data[0].length; ++c) {
                    // The completeness check above means every element passes this test unless
                    // another thread clears one between the check and the lock.
                    if (isCompleted(r, c)) {
                        transpose.set(c, r, this.data[r][c]);
                    }
                }
            }
        }

        return transpose;
    }

    /**
     * Tests whether two matrices are equal to within a certain epsilon.
     * Incomplete matrices cannot be tested, so a {@code MatrixNotCompleteException}
     * will be thrown if either is in an incomplete state.
     *
     * @param ref the reference value
     * @param epsilon the tolerance with which to compare values
     * @return {@code true} if the matrices are within {@code epsilon} of each
     *         other; {@code false} if they differ by more than that amount, or
     *         if they are not of the same dimension
     * @throws MatrixNotCompleteException if either matrix is incomplete
     */
    public boolean epsilonEquals(final DMatrix ref, final double epsilon)
            throws MatrixNotCompleteException {

        // Completeness of both matrices is checked before either lock is taken, so an element
        // cleared in between can still be compared.
        if (!isMatrixComplete() || !ref.isMatrixComplete()) {
            throw new MatrixNotCompleteException("Cannot test equality "
                    + "of an incomplete matrix");
        }

        // ref is copied under its own lock first, so two threads that compare the same pair in
        // opposite order never wait for each other's lock.
        final DMatrix other = new DMatrix(ref);

        boolean equals;
        synchronized (this) {
            synchronized (other) {
                // Matrices of different shapes compare as unequal rather than throwing.
                if (this.data.length != other.data.length
                        || this.data[0].length != other.data[0].length) {
                    equals = false;
                } else {
                    equals = true;
                    for (int r = 0; r < this.data.length; ++r) {
                        for (int c = 0; c < this.data[0].length; ++c) {
                            // Equality within epsilon fails on the first element that differs by
                            // more than epsilon. A NaN difference is never greater than epsilon,
                            // so NaN elements do not make the result false.
                            if (Math.abs(this.data[r][c] - other.data[r][c])
                                    > epsilon) {
                                equals = false;
                                // The break leaves only the column loop; the result stays false
                                // because nothing sets it back to true.
                                break;
                            }
                        }
                    }
                }
            }
        }

        return equals;
    }

    /**
     * Tests whether two matrices are equal.
     * Incomplete matrices cannot be tested, so a {@code MatrixNotCompleteException}
     * will be thrown if either is in an incomplete state.
     *
     * @param ref the reference value
     * @return {@code true} if the matrices are equal; {@code false} otherwise
     * @throws MatrixNotCompleteException if either matrix is incomplete
     */
    public boolean equalsMatrix(final DMatrix ref)
            throws MatrixNotCompleteException {

        if (!isMatrixComplete() || !ref.isMatrixComplete()) {
            throw new MatrixNotCompleteException("Cannot test equality "
                    + "of an incomplete matrix");
        }

        // ref is copied under its own lock first, so two threads that compare the same pair in
        // opposite order never wait for each other's lock.
        final DMatrix other = new DMatrix(ref);

        boolean equals;
        synchronized (this) {
            synchronized (other) {
                if (this.data.length != other.data.length
                        || this.data[0].length != other.data[0].length) {
                    equals = false;
                } else {
                    equals = true;
                    for (int r = 0; r < this.data.length; ++r) {
                        for (int c = 0; c < this.data[0].length; ++c) {
                            // Comparison uses ==, so 0.0 equals -0.0 and NaN never equals itself,
                            // which can make a matrix unequal to its own copy.
                            if (this.data[r][c] != other.data[r][c]) {
                                equals = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return equals;
    }

    /**
     * Overrides {@code Object}'s definition of equality.
     *
     * @param obj the object with which to compare this one
     * @return {@code true} if the objects are equal; {@code false} if not
     */
    @Override
    public boolean equals(final Object obj) {

        boolean equals;

        if (obj instanceof DMatrix) {
            try {
                equals = equalsMatrix((DMatrix) obj);
            } catch (final MatrixNotCompleteException ex) {
                equals = false;
            }
        } else {
            equals = false;
        }

        return equals;
    }

    /**
     * Gets a hash code based on the contents of a matrix.
     *
     * @return a hash code for the object.
     */
    @Override
    public int hashCode() {

        synchronized (this) {
            // The hash uses data values only, with -0.0 taken as 0.0, as equals finds them equal.
            int hash = 1;
            for (final double[] row : this.data) {
                for (final double value : row) {
                    hash = 31 * hash + Double.hashCode(value + 0.0);
                }
            }
            return hash;
        }
    }

    /**
     * Saves the matrix to a file using UTF-8 encoding.
     */
    public void save(final File file) throws IOException {

        File tmp;

        // When the target exists, the file is written to a temporary file in the same directory
        // first, so a failed write leaves the old file in place.
        if (file.exists()) {
            tmp = File.createTempFile("DMatrix", "dat",
                    file.getAbsoluteFile().getParentFile());
        } else {
            tmp = file;
        }

        final FileOutputStream fos = new FileOutputStream(tmp);
        final PrintWriter out = new PrintWriter(new
                OutputStreamWriter(fos, XmlChars.DEFAULT_CHARSET));

        // load checks these header lines exactly, so their text and order must stay as they are.
        out.println("# DMatrix v1.0 storage file - do not alter comments");
        out.print("# numRows=");
        out.println(this.data.length);
        out.print("# numCols=");
        out.println(this.data[0].length);

        // The dimensions above are read outside the lock, which works because the arrays are never
        // replaced.
        synchronized (this) {
            for (int row = 0; row < this.data.length; ++row) {
                out.print("# ");
                out.print(row);
                out.print(':');
                for (int col = 0; col < this.data[0].length; ++col) {
                    // Only the low four bits of each flag byte are written, one hex digit per
                    // element, so a row of n elements gives n digits after "# row:".
                    out.print(HEX[this.flags[row][col] & 0x0F]);
                }
                out.println("");
            }

            for (int row = 0; row < this.data.length; ++row) {
                // Each row's values are preceded by a blank line, which load requires.
                out.println("");
                for (int col = 0; col < this.data[0].length; ++col) {
                    out.print(row);
                    out.print(' ');
                    out.print(col);
                    out.print(' ');
                    // Each value line is "row col value"; Double's text form keeps the full value
                    // when it is read back.
                    out.println(this.data[row][col]);
                }
            }
        }

        out.println("# END");
        out.close();
        fos.close();

        // PrintWriter keeps write errors to itself, so they are asked for before the old file is
        // touched; a failed write then leaves the old file in place.
        if (out.checkError()) {
            throw new IOException("Unable to write '" + tmp.getAbsolutePath() + "'");
        }

        // The old file is deleted before the rename because renameTo may fail when the target
        // exists.
        if (!tmp.equals(file)) {
            if (file.exists()) {

                LOG.info("Deleting ", file.getAbsolutePath());

                if (!file.delete()) {

                    throw new IOException("Unable to overwrite '"
                            + file.getAbsolutePath() + "'");
                }
            }

            LOG.info("Renaming to ", file.getAbsolutePath());
            if (!tmp.renameTo(file)) {

                throw new IOException("Unable to rename temp file to '"
                        + file.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Reads a matrix from a file using UTF-8 encoding.
     *
     * @throws IOException if there is an error reading or parsing the file.
     */
    public static DMatrix load(final File file)
            throws IOException {

        DMatrix matrix;

        final InputStream input = new FileInputStream(file);
        final InputStreamReader reader =
                new InputStreamReader(input, Charset.forName("UTF-8"));
        final BufferedReader buf = new BufferedReader(reader);

        String line = buf.readLine();
        if (line == null) {
            buf.close();
            throw new IOException("Empty matrix file");
        }
        if (!line.startsWith("# DMatrix v1.0")) {
            buf.close();
            throw new IOException("Invlaid matrix file - first line does not"
                    + " begin with '# DMatrix v1.0'.");
        }

        // Get the matrix dimensions.

        line = buf.readLine();
        if (line == null) {
            buf.close();
            throw new IOException("Matrix file missing second line");
        }
        if (!line.startsWith("# numRows=")) {
            buf.close();
            throw new IOException("Invlaid matrix file - second line"
                    + " does not contain '# numRows=...'");
        }
        // The prefix "# numRows=" is 10 characters, so the count starts at index 10. A non-numeric
        // count throws NumberFormatException rather than IOException.
        int numRows = Integer.parseInt(line.substring(10));

        line = buf.readLine();
        if (line == null) {
            buf.close();
            throw new IOException("Matrix file missing third line");
        }
        if (!line.startsWith("# numCols=")) {
            buf.close();
            throw new IOException("Invlaid matrix file - third line"
                    + " does not contain '# numCols=...'");
        }
        int numCols = Integer.parseInt(line.substring(10));

        // The constructor rejects counts below 1, which turns into IllegalArgumentException
        // instead of IOException.
        matrix = new DMatrix(numRows, numCols);

        // Verify the element flags

        for (int row = 0; row < matrix.data.length; ++row) {
            line = buf.readLine();
            if (line == null) {
                buf.close();
                throw new IOException("Matrix file missing line for row "
                        + row);
            }
            final String expect = "# " + row + ":";
            if (!line.startsWith(expect)) {
                buf.close();
                throw new IOException("Invlaid matrix file - line "
                        + (3 + row) + " does not contain '" + expect + "'");
            }
            final char[] chars = line.substring(expect.length()).toCharArray();
            if (chars.length != matrix.data[0].length) {
                buf.close();
                throw new IOException("Invlaid matrix file - line "
                        + (3 + row) + " does not have " + matrix.data[0].length
                        + " flag values");
            }
            for (int col = 0; col < matrix.data[0].length; ++col) {
                // -1 serves as "not found" because a valid hex digit always gives 0 to 15.
                matrix.flags[row][col] = -1;
                for (int i = 0; i < HEX.length; ++i) {
                    // Only upper-case digits match, as save writes them; "a" is rejected.
                    if (HEX[i] == chars[col]) {
                        matrix.flags[row][col] =
                                (byte) (i & ~MatrixElementFlag.IN_PROGRESS.toMask());
                        break;
                    }
                }
                if (matrix.flags[row][col] == -1) {
                    buf.close();
                    throw new IOException("Invlaid matrix file - line "
                            + (3 + row) + " has invalid flag value: '"
                            + chars[col] + "'");
                }
            }
        }

        // Read in the element values.

        for (int row = 0; row < matrix.data.length; ++row) {
            line = buf.readLine();
            if (line == null) {
                buf.close();
                throw new IOException("Matrix file missing line before "
                        + "columns of row " + row);
            }
            if (line.length() > 0) {
                buf.close();
                throw new IOException("Invlaid matrix file - expected blank "
                        + "line before matrix row " + row);
            }
            for (int col = 0; col < matrix.data[0].length; ++col) {
                line = buf.readLine();
                if (line == null) {
                    buf.close();
                    throw new IOException("Matrix file missing line for row "
                            + row + " column " + col);
                }
                // The line must split into exactly three fields on single spaces, matching what
                // save writes.
                final String[] fields = line.split(" ");
                if (fields.length != 3) {
                    buf.close();
                    throw new IOException("Invlaid matrix file - matrix row "
                            + row + " column " + col + " does not have 3 fields");
                }

                if (Integer.parseInt(fields[0]) != row) {
                    buf.close();
                    throw new IOException("Invlaid matrix file - matrix row "
                            + row + " column " + col + " has bad row number");
                }

                if (Integer.parseInt(fields[1]) != col) {
                    buf.close();
                    throw new IOException("Invlaid matrix file - matrix row "
                            + row + " column " + col + " has bad column number");
                }

                // Values are taken as they are, whatever the element's flags say.
                matrix.data[row][col] = Double.parseDouble(fields[2]);
            }
        }

        // Read the final "END" marker
        line = buf.readLine();
        buf.close();
        if (line == null) {
            throw new IOException("Invlaid matrix file - missing '# END' "
                    + "line after matrix");
        }
        if (!line.startsWith("# END")) {
            throw new IOException("Invlaid matrix file - line after matrix"
                    + " does not begin with '# END'.");
        }

        reader.close();

        // Flags come from the file, so the cursor is rebuilt by scanning from the start. Elements
        // saved as in progress were cleared of that flag above, so they are handed out again.
        matrix.firstUncRow = 0;
        matrix.firstUncCol = 0;
        matrix.advanceFirstUncompleted();

        return matrix;
    }

    /**
     * Computes and returns an array of range values (maxima for each of a set number of equal-size
     * value ranges).
     *
     * @param numRanges the number of ranges
     * @return an array of range values.
     */
    public double[] colorRanges(final int numRanges) {

        final double[] ranges = new double[numRanges];

        synchronized (this) {
            // Only completed elements are counted, so incomplete values never affect the ranges.
            int total = 0;
            for (int r = 0; r < this.data.length; ++r) {
                for (int c = 0; c < this.data[0].length; ++c) {
                    if (isCompleted(r, c)) {
                        ++total;
                    }
                }
            }

            final double[] values = new double[total];
            int count = 0;
            for (int r = 0; r < this.data.length; ++r) {
                for (int c = 0; c < this.data[0].length; ++c) {
                    if (isCompleted(r, c)) {
                        values[count] = this.data[r][c];
                        ++count;
                    }
                }
            }

            Arrays.sort(values);

            // With fewer values than ranges, each value fills the ranges from its proportional
            // start to the end. Later values overwrite earlier ones. For 2 values and 4 ranges:
            // value 0 fills slots 0-3, then value 1 fills slots 2-3.
            if (numRanges > values.length) {
                for (int i = 0; i < values.length; ++i) {
                    Arrays.fill(ranges, (i * numRanges / values.length),
                            numRanges, values[i]);
                }
            } else {
                // Otherwise range i takes the largest value of its slice, up to position
                // (i+1)*n/numRanges in sorted order. For 10 values and 4 ranges: slices end at
                // 2.5, 5, 7.5 and 10 and take values[2], values[4], values[7] and values[9].
                for (double i = 0.0; i < numRanges; i += 1.0) {
                    final double which = ((i + 1.0) * values.length / numRanges);
                    ranges[(int) i] = values[(int) Math.ceil(which) - 1];
                }
            }
        }

        return ranges;
    }
}
