package mare;

/**
 * Static helpers for square matrices stored as double[row][col].
 */
public class Matrix {

    /**
     * Returns the n x n identity matrix.
     */
    public static double[][] identity(int n) {
        double[][] m = new double[n][n];
        for (int i = 0; i < n; i++) {
            m[i][i] = 1.0;
        }
        return m;
    }

    /**
     * Inverts a square matrix by Gauss-Jordan elimination with partial pivoting. The argument is
     * left unchanged.
     * @throws ArithmeticException if the matrix is singular or not finite
     * @throws IllegalArgumentException if the matrix is not square
     */
    public static double[][] invert(double[][] a) {
        int n = a.length;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++) {
            if (a[i].length != n) throw new IllegalArgumentException("Matrix is not square");
            m[i] = a[i].clone();
        }
        double[][] inv = identity(n);
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) pivot = row;
            }
            double p = m[pivot][col];
            if (p == 0.0 || Double.isNaN(p) || Double.isInfinite(p)) {
                throw new ArithmeticException("Matrix is singular");
            }
            double[] tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp;
            tmp = inv[col]; inv[col] = inv[pivot]; inv[pivot] = tmp;
            for (int j = 0; j < n; j++) {
                m[col][j] /= p;
                inv[col][j] /= p;
            }
            for (int row = 0; row < n; row++) {
                if (row != col) {
                    double f = m[row][col];
                    if (f != 0.0) {
                        for (int j = 0; j < n; j++) {
                            m[row][j] -= f * m[col][j];
                            inv[row][j] -= f * inv[col][j];
                        }
                    }
                }
            }
        }
        return inv;
    }
}
