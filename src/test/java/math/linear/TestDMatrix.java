package math.linear;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@code DMatrix}.
 */
public class TestDMatrix {

    /** A folder for saved matrices. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Solves and inverts a 2x2 matrix.
     *
     * @throws Exception if the matrix cannot be solved
     */
    @Test
    public void testSolveAndInverse() throws Exception {

        // Values are row-major: [[4, 7], [2, 6]], with determinant 10. The inverse is [[6, -7],
        // [-2, 4]] / 10, and applied to (1, 2) it gives (-0.8, 0.6).
        final DMatrix mat = new DMatrix(2, 2, 4, 7, 2, 6);
        final TupleN sol = mat.luSolve(new TupleN(2, false, 1, 2));
        Assert.assertEquals(-0.8, sol.get(0), 1.0e-12);
        Assert.assertEquals(0.6, sol.get(1), 1.0e-12);
        Assert.assertTrue(mat.inverse().epsilonEquals(
                new DMatrix(2, 2, 0.6, -0.7, -0.2, 0.4), 1.0e-12));
    }

    /**
     * A singular matrix cannot be solved.
     *
     * @throws Exception the expected SingularMatrixException
     */
    @Test(expected = SingularMatrixException.class)
    public void testSingular() throws Exception {

        // The second row is twice the first, so the determinant is 0.
        new DMatrix(2, 2, 1, 2, 2, 4).luSolve(new TupleN(2, false, 1, 1));
    }

    /**
     * A matrix with a row of zeros is still singular when inverted after a failed solve.
     *
     * @throws Exception the expected SingularMatrixException
     */
    @Test(expected = SingularMatrixException.class)
    public void testZeroRowSingularAgain() throws Exception {

        final DMatrix mat = new DMatrix(2, 2, 1, 2, 0, 0);
        // Only the failure from luSolve is caught. If luSolve does not throw, the test fails for
        // lack of the exception.
        try {
            mat.luSolve(new TupleN(2, false, 1, 1));
        } catch (final SingularMatrixException ex) {
            // The failed solve must leave nothing that lets inverse succeed.
            mat.inverse();
        }
    }

    /**
     * After {@code set(DMatrix)}, the inverse is that of the new values.
     *
     * @throws Exception if the matrix cannot be inverted
     */
    @Test
    public void testInverseAfterSet() throws Exception {

        final DMatrix mat = new DMatrix(2, 2, 1, 0, 0, 1);
        // Inverting first means a later inverse must reflect the values copied in by set, not
        // these. The expected 0.5 is 1 / 2.
        mat.inverse();
        mat.set(new DMatrix(2, 2, 2, 0, 0, 2));
        Assert.assertEquals(0.5, mat.inverse().get(0, 0), 0.0);
    }

    /**
     * {@code set(DMatrix)} copies the source as it is once its lock is released.
     *
     * @throws Exception if the copying thread is interrupted
     */
    @Test
    public void testSetWaitsForSourceLock() throws Exception {

        final DMatrix src = new DMatrix(1, 1, 1);
        final DMatrix dst = new DMatrix(1, 1);
        final Thread copier = new Thread(() -> dst.set(src));
        // Holding src's monitor while the copier starts, then changing src to 2, checks that set
        // waits on that lock. A copy taken without the lock would read 1.
        synchronized (src) {
            copier.start();
            // This pause gives the copier time to reach src's lock before the value changes.
            copier.join(500);
            src.set(0, 0, 2);
        }
        copier.join();
        Assert.assertEquals(2.0, dst.get(0, 0), 0.0);
    }

    /**
     * Two threads that multiply the same pair of matrices in opposite order both end.
     *
     * @throws Exception if a product fails or the threads do not end
     */
    @Test
    public void testMulOppositeOrder() throws Exception {

        // These are 40 by 40 matrices of zeros (1600 = 40 * 40).
        final DMatrix mat1 = new DMatrix(40, 40, new double[1600]);
        // A distinct object has its own monitor, so the two threads take the two locks in opposite
        // order.
        final DMatrix mat2 = new DMatrix(mat1);
        final Callable<Object> oneTwo = () -> {
            for (int i = 0; i < 300; ++i) {
                mat1.mul(mat2);
            }
            return null;
        };
        final Callable<Object> twoOne = () -> {
            for (int i = 0; i < 300; ++i) {
                mat2.mul(mat1);
            }
            return null;
        };
        // Daemon threads mean a deadlocked task cannot keep the JVM alive after the test.
        final ExecutorService pool = Executors.newFixedThreadPool(2, run -> {
            final Thread thread = new Thread(run);
            thread.setDaemon(true);
            return thread;
        });
        // Tasks still running after 10 seconds are cancelled. get then throws, which fails the
        // test.
        for (final Future<Object> done : pool.invokeAll(List.of(oneTwo, twoOne), 10,
                TimeUnit.SECONDS)) {
            done.get();
        }
        pool.shutdown();
    }

    /**
     * Saves then loads a matrix; an element handed out before saving is handed out again.
     *
     * @throws Exception if the file cannot be written or read
     */
    @Test
    public void testSaveLoad() throws Exception {

        final DMatrix mat = new DMatrix(1, 2);
        // This hands out (0, 0), which is never completed. The loaded copy must hand it out again,
        // while (0, 1) is completed by set.
        mat.getUncompletedElement();
        mat.set(0, 1, 2.5);
        final File file = this.folder.newFile();
        mat.save(file);
        final DMatrix loaded = DMatrix.load(file);
        Assert.assertEquals(2.5, loaded.get(0, 1), 0.0);
        Assert.assertTrue(loaded.isCompleted(0, 1));
        Assert.assertArrayEquals(new int[]{0, 0}, loaded.getUncompletedElement());
    }

    /**
     * Each color range is the maximum of its slice of the sorted values.
     */
    @Test
    public void testColorRanges() {

        // Sorted, the values are 1 to 4, and each of the four slices holds one value.
        Assert.assertArrayEquals(new double[]{1, 2, 3, 4},
                new DMatrix(1, 4, 4, 3, 2, 1).colorRanges(4), 0.0);
        // Two values spread over four ranges give each value two slices.
        Assert.assertArrayEquals(new double[]{1, 1, 2, 2},
                new DMatrix(1, 2, 1, 2).colorRanges(4), 0.0);
    }
}
