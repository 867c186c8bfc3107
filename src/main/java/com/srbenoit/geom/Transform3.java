package com.srbenoit.geom;

/**
 * An affine transform in three dimensions: a 3x3 matrix in columns 0 to 2 and a translation in
 * column 3, with an implied last row (0, 0, 0, 1).
 */
public final class Transform3 {

    /** The matrix entries, indexed [row][column]. */
    private final double[][] mat;

    /**
     * Constructs a new {@code Transform3} equal to the identity.
     */
    public Transform3() {

        super();

        // Only the diagonal of columns 0 to 2 is set to 1. The translation in column 3 therefore
        // starts at zero.
        this.mat = new double[3][4];
        for (int i = 0; i < 3; ++i) {
            this.mat[i][i] = 1.0;
        }
    }

    /**
     * Sets one entry.
     *
     * @param row   the row, 0 to 2
     * @param col   the column, 0 to 2 for the matrix or 3 for the translation
     * @param value the value
     */
    public void set(final int row, final int col, final double value) {

        this.mat[row][col] = value;
    }

    /**
     * Sets this transform to a copy of another.
     *
     * @param src the transform to copy
     */
    public void set(final Transform3 src) {

        for (int i = 0; i < 3; ++i) {
            // The copy goes row by row into this transform's own arrays, so the two transforms
            // share no arrays afterward.
            System.arraycopy(src.mat[i], 0, this.mat[i], 0, 4);
        }
    }

    /**
     * Multiplies this transform on the right by another, so that the result applies {@code xform}
     * first and then the former value of this transform.
     *
     * @param xform the transform by which to multiply
     */
    public void mul(final Transform3 xform) {

        // Results go to a temporary array because every entry reads a whole row of this.mat, which
        // writing in place would overwrite. This also makes t.mul(t) correct.
        final double[][] result = new double[3][4];

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Only the translation column adds this transform's own translation, because the
                // implied last row of xform is (0, 0, 0, 1).
                double sum = j == 3 ? this.mat[i][3] : 0.0;
                for (int k = 0; k < 3; ++k) {
                    sum += this.mat[i][k] * xform.mat[k][j];
                }
                result[i][j] = sum;
            }
        }

        for (int i = 0; i < 3; ++i) {
            System.arraycopy(result[i], 0, this.mat[i], 0, 4);
        }
    }

    /**
     * Transforms a point: out = matrix x in + translation.
     *
     * @param in  the point to transform
     * @param out the point that receives the result (may be {@code in})
     */
    public void transformPoint(final Point3 in, final Point3 out) {

        // All three coordinates are computed before out is written, so in and out may be the same
        // point.
        final double[] res = new double[3];

        for (int i = 0; i < 3; ++i) {
            res[i] = this.mat[i][0] * in.getPosX() + this.mat[i][1] * in.getPosY()
                    + this.mat[i][2] * in.getPosZ() + this.mat[i][3];
        }

        out.setPos(res[0], res[1], res[2]);
    }
}
