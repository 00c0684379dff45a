package link.systemlukas.staffpanel.logic;

import java.util.List;

/**
 * Geometry of the TPS/MSPT graphs.
 *
 * Pure logic: no item construction here, only levels, bands and bucketing.
 */
public final class TpsGraph {

    private TpsGraph() {
    }

    /** Quality band of a value. */
    public enum Band {
        GOOD,
        OK,
        BAD,
        CRITICAL
    }

    /**
     * TPS filling height 1..rows for 10..20 TPS. The range below 10 clamps to
     * a single row; NaN or non-positive values give 0.
     */
    public static int tpsHeight(double tps, int rows) {
        if (Double.isNaN(tps) || tps <= 0) {
            return 0;
        }
        // The 1e-9 keeps exact products like 3.0 from rounding up to 4. rows 6 and tps 15 give
        // ratio 0.5, so height 3. Below 10 TPS the ratio is negative and clamps to 1.
        double ratio = (Math.min(20, tps) - 10) / 10.0;
        return Math.max(1, Math.min(rows, (int) Math.ceil(ratio * rows - 1e-9)));
    }

    /** MSPT filling height 1..rows on a 0..50 ms scale (20 TPS budget = 50 ms). */
    public static int msptHeight(double mspt, int rows) {
        if (Double.isNaN(mspt) || mspt < 0) {
            return 0;
        }
        // 0 ms still gives height 1. rows 6 and 25 ms give 3; anything at 50 ms or above fills all
        // rows.
        return Math.max(1, Math.min(rows, (int) Math.ceil(Math.min(50, mspt) / 50.0 * rows - 1e-9)));
    }

    /** TPS quality band: ≥19 good, ≥17 okay, ≥14 bad, below critical. */
    public static Band tpsBand(double tps) {
        // Values between bands fall to the lower band, e.g. 18.9 is OK.
        return tps >= 19 ? Band.GOOD : tps >= 17 ? Band.OK : tps >= 14 ? Band.BAD : Band.CRITICAL;
    }

    /** MSPT quality band: ≤35 good, ≤45 okay, ≤55 bad, above critical. */
    public static Band msptBand(double mspt) {
        return mspt <= 35 ? Band.GOOD : mspt <= 45 ? Band.OK : mspt <= 55 ? Band.BAD : Band.CRITICAL;
    }

    /**
     * Downsamples history to the graph columns via block averages: each column
     * gets the mean of its share of the series.
     *
     * @param values   oldest → newest
     * @param columns  target column count
     * @param perCol   samples per column; the newest {@code columns×perCol} are
     *                 used, shorter histories leave the leftmost columns NaN
     * @return the mean per column (NaN when empty), oldest → newest
     */
    public static double[] bucket(List<Double> values, int columns, int perCol) {
        double[] out = new double[columns];
        int n = values.size();
        for (int c = 0; c < columns; c++) {
            // Column c covers [endExclusive - perCol, endExclusive), and the last column ends at
            // n. With n 10, columns 3 and perCol 4: column 2 is 6..9, column 1 is 2..5, and column
            // 0 averages only 0..1.
            int endExclusive = n - (columns - 1 - c) * perCol;
            int start = endExclusive - perCol;
            double sum = 0;
            int count = 0;
            // Clamping start to 0 lets the oldest column average fewer than perCol samples.
            // Columns before the data get count 0 and NaN.
            for (int i = Math.max(0, start); i < endExclusive && i < n; i++) {
                sum += values.get(i);
                count++;
            }
            out[c] = count == 0 ? Double.NaN : sum / count;
        }
        return out;
    }
}
