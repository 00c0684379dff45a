/*
 * Checks the TpsGraph helpers that scale TPS and MSPT samples to bar heights, sort them into
 * bands, and average a sample history into buckets. Out-of-range input is clamped, and NaN or
 * impossible values give height 0.
 */
package link.systemlukas.staffpanel.logic;

import static link.systemlukas.staffpanel.logic.TpsGraph.Band.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TpsGraphTest {

    @Test
    void heightsScaleClampAndRejectBadValues() {
        // 20 TPS fills all six rows and 25 clamps to six; a low positive value still gets one row,
        // and 0 or NaN gets none.
        assertEquals(3, TpsGraph.tpsHeight(15, 6));
        assertEquals(6, TpsGraph.tpsHeight(20, 6));
        assertEquals(6, TpsGraph.tpsHeight(25, 6));
        assertEquals(1, TpsGraph.tpsHeight(4, 6));
        assertEquals(0, TpsGraph.tpsHeight(0, 6));
        assertEquals(0, TpsGraph.tpsHeight(Double.NaN, 6));
        // Here 80 ms fills the bar and 0 ms still gets one row, while negative or NaN gets none.
        assertEquals(3, TpsGraph.msptHeight(25, 6));
        assertEquals(1, TpsGraph.msptHeight(0, 6));
        assertEquals(6, TpsGraph.msptHeight(80, 6));
        assertEquals(0, TpsGraph.msptHeight(-1, 6));
        assertEquals(0, TpsGraph.msptHeight(Double.NaN, 6));
    }

    @Test
    void bandsAtTheirEdges() {
        // TPS bands go down at 19, 17 and 14, each edge included in the better band; MSPT goes up
        // at 35, 45 and 55 the same way.
        assertEquals(List.of(GOOD, OK, OK, BAD, BAD, CRITICAL),
                List.of(TpsGraph.tpsBand(19), TpsGraph.tpsBand(18.9), TpsGraph.tpsBand(17),
                        TpsGraph.tpsBand(16.9), TpsGraph.tpsBand(14), TpsGraph.tpsBand(13.9)));
        assertEquals(List.of(GOOD, OK, OK, BAD, BAD, CRITICAL),
                List.of(TpsGraph.msptBand(35), TpsGraph.msptBand(35.1), TpsGraph.msptBand(45),
                        TpsGraph.msptBand(45.1), TpsGraph.msptBand(55), TpsGraph.msptBand(55.1)));
    }

    @Test
    void bucketAveragesTheNewestBlocks() {
        List<Double> ten = List.of(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0);
        // Buckets are cut from the newest end: 9,8,7,6 give 7.5 and 5,4,3,2 give 3.5, and the
        // oldest bucket averages just the two values left, 1 and 0.
        assertArrayEquals(new double[] {0.5, 3.5, 7.5}, TpsGraph.bucket(ten, 3, 4));
        assertArrayEquals(new double[] {8.5}, TpsGraph.bucket(ten, 1, 2));
        // With only two samples the newest bucket is their average, 4.0, and the older buckets
        // have no data, so they are NaN.
        assertArrayEquals(new double[] {Double.NaN, Double.NaN, 4.0}, TpsGraph.bucket(List.of(3.0, 5.0), 3, 2));
    }
}
