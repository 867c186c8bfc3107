package math.linear;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code TupleN}.
 */
public class TestTupleN {

    /**
     * A vector filled by {@code set}, as {@code DMatrix.transform} returns, has its length.
     *
     * @throws Exception if the vector cannot be transformed
     */
    @Test
    public void testLengthAfterSet() throws Exception {

        // diag(3, 4) applied to (1, 1) gives (3, 4), whose length is 5.
        final TupleN vec = new DMatrix(2, 2, 3, 0, 0, 4).transform(new TupleN(2, false, 1, 1));
        Assert.assertEquals(5.0, vec.length(), 1.0e-12);
    }

    /**
     * A vector is at angle zero from itself and pi from its negation.
     */
    @Test
    public void testAngleParallel() {

        final TupleN vec = new TupleN(3, false, 1, 1, 1);
        // Negating a copy leaves vec unchanged for the angle checks.
        final TupleN neg = new TupleN(vec);
        neg.negate();
        // Near ±1, acos magnifies rounding error, hence the loose tolerance.
        Assert.assertEquals(0.0, vec.angle(vec), 1.0e-6);
        Assert.assertEquals(Math.PI, vec.angle(neg), 1.0e-6);
    }
}
