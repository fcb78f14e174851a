/*
 * Checks the OLC optimiser JOLC on synthetic tracks with known corners. Track lays fixes along
 * straight legs between corners given in km east and north of 47 N 11 E and records where each
 * corner falls. D and CornerPerimeter measure between those fixes in metres. Each test checks the
 * category, distance, points and turnpoint indices, and AssertValid re-checks the closing and FAI
 * rules from the turnpoints JOLC chose. SetUp fixes the multipliers at 1.5, 1.75 and 2.0 for
 * categories 0, 1 and 2.
 */
package zenvefen.olc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zenvefen.JLogpoint;
import zenvefen.Main;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class JOLCTest
{
    static final double LAT0 = 47.0, LON0 = 11.0;

    /**
     * Both lists are rebuilt by each Track call; cornerindex holds the track index of each corner
     * in order.
     */
    List<JLogpoint> track;
    List<Integer> cornerindex;

    @Before
    public void SetUp()
    {
        Main.olc_multiplier = new double[]
        {
            1.5, 1.75, 2.0
        };
    }

    /*
     * A track through the corners (x east, y north in km), one fix every spacing km.
     * 
     */
    void Track(double spacing, double[]... corners)
    {
        track = new ArrayList<JLogpoint>();
        cornerindex = new ArrayList<Integer>();
        for (int c = 0; c < corners.length; c++)
        {
            cornerindex.add(track.size());
            // Each leg gets ceil(length / spacing) fixes, so a 22.36 km leg at 0.2 km gets 112.
            // The last corner gets a single fix.
            int steps = c + 1 < corners.length ? (int) Math.ceil(Math.hypot(corners[c + 1][0] - corners[c][0], corners[c + 1][1] - corners[c][1]) / spacing) : 1;
            for (int s = 0; s < steps; s++)
            {
                // f runs from 0 to (steps-1)/steps, so each corner appears exactly once, as the
                // first fix of its leg.
                double f = (double) s / steps;
                double xk = corners[c][0] + (c + 1 < corners.length ? f * (corners[c + 1][0] - corners[c][0]) : 0);
                double yk = corners[c][1] + (c + 1 < corners.length ? f * (corners[c + 1][1] - corners[c][1]) : 0);
                int t = track.size();
                // The fix index serves as seconds, giving one fix per second as HHMMSS.
                String time = String.format("%02d%02d%02d", t / 3600, (t / 60) % 60, t % 60);
                // Converts km to degrees at 111.195 km per degree of latitude, with longitude
                // scaled by cos 47°. Heights are 1000 and the fix type is 'A'.
                track.add(new JLogpoint(time, LAT0 + yk / 111.195, LON0 + xk / (111.195 * Math.cos(Math.toRadians(LAT0))), 1000, 1000, 'A'));
            }
        }
    }

    double D(int i, int j)
    {
        // CalcDistance is in km, and × 1000 gives metres, the unit of FlightDistance.
        return track.get(i).CalcDistance(track.get(j)) * 1000.0;
    }

    double CornerPerimeter(int a, int b, int c)
    {
        return D(cornerindex.get(a), cornerindex.get(b)) + D(cornerindex.get(b), cornerindex.get(c)) + D(cornerindex.get(c), cornerindex.get(a));
    }

    /*
     * The OLC rules hold for the triangle categories of the result, and each distance is its perimeter less its gap.
     * 
     */
    void AssertValid(JOLCResult r)
    {
        // Only categories 1 (flat) and 2 (FAI) are checked, and only when one was found.
        // FlightWp[k] is start, three corners and end, with non-decreasing indices.
        for (int k = 1; k <= 2; k++)
        {
            if (r.FlightDistance[k] == 0)
            {
                continue;
            }
            int[] w = r.FlightWp[k];
            for (int j = 1; j < 5; j++)
            {
                assertTrue(w[j - 1] <= w[j]);
            }
            double ab = D(w[1], w[2]), bc = D(w[2], w[3]), ca = D(w[3], w[1]);
            double perimeter = ab + bc + ca;
            double gap = D(w[0], w[4]);
            // The gap between start and end may be at most 20 % of the perimeter, plus 1 m for
            // rounding.
            assertTrue("gap " + gap + " of " + perimeter, gap <= 0.2 * perimeter + 1);
            if (k == 2)
            {
                // FAI needs every leg to be at least 28 % of the perimeter.
                assertTrue(Math.min(ab, Math.min(bc, ca)) >= 0.28 * perimeter - 1);
            }
            assertEquals(perimeter - gap, r.FlightDistance[k], 3.0);
            // Points are the distance times olc_multiplier[k].
            assertEquals(r.FlightDistance[k] * Main.olc_multiplier[k], r.FlightPoints[k], 1.0);
        }
    }

    @Test
    public void FreeFlightOverThreeTurnpoints()
    {
        Track(0.2, new double[] {0, 0}, new double[] {10, 20}, new double[] {20, 0}, new double[] {30, 20}, new double[] {40, 0});
        // Four legs of about 22.36 km each give a free distance of about 89.4 km over three
        // turnpoints.
        JOLCResult r = new JOLC(track, 0, track.size() - 1).Start(true);
        double expected = 0;
        for (int c = 1; c < 5; c++)
        {
            expected += D(cornerindex.get(c - 1), cornerindex.get(c));
        }
        assertEquals(0, r.category);
        assertEquals(expected, r.FlightDistance[0], 2.0);
        // Free distance scores 1.5 per metre, so about 89443 m gives about 134164 points.
        assertEquals(Math.round(expected * 1.5), r.FlightPoints[0], 3.0);
        assertArrayEquals(new int[] {cornerindex.get(0), cornerindex.get(1), cornerindex.get(2), cornerindex.get(3), cornerindex.get(4)}, r.FlightWp[0]);
        AssertValid(r);
    }

    @Test
    public void FlatTriangle()
    {
        // legs 40, 21.5, 21.5 km: the shortest is 26 % of the perimeter, so flat, not FAI; start and end in the middle of a leg
        Track(0.2, new double[] {10, 4}, new double[] {0, 0}, new double[] {40, 0}, new double[] {20, 8}, new double[] {10, 4});
        JOLCResult r = new JOLC(track, 0, track.size() - 1).Start(true);
        assertEquals(1, r.category);
        assertEquals(CornerPerimeter(1, 2, 3), r.FlightDistance[1], 3.0);
        // The best FAI triangle is then a smaller one within the track, more than 1000 m shorter.
        assertTrue(r.FlightDistance[2] > 0 && r.FlightDistance[2] < r.FlightDistance[1] - 1000);
        AssertValid(r);
    }

    @Test
    public void FAITriangleAndItsLegRule()
    {
        // legs 40, 25.6, 25.6 km: shortest leg 28.1 % -> the whole triangle is FAI
        Track(0.2, new double[] {10, 8}, new double[] {0, 0}, new double[] {40, 0}, new double[] {20, 16}, new double[] {10, 8});
        JOLCResult r = new JOLC(track, 0, track.size() - 1).Start(true);
        assertEquals(2, r.category);
        assertEquals(CornerPerimeter(1, 2, 3), r.FlightDistance[2], 3.0);
        // The flat category holds the same triangle, so both distances are equal.
        assertEquals(r.FlightDistance[1], r.FlightDistance[2]);
        AssertValid(r);

        // legs 40, 25.3, 25.3 km: shortest leg 27.9 % -> the whole triangle is not FAI
        Track(0.2, new double[] {10, 7.75}, new double[] {0, 0}, new double[] {40, 0}, new double[] {20, 15.5}, new double[] {10, 7.75});
        r = new JOLC(track, 0, track.size() - 1).Start(true);
        assertEquals(CornerPerimeter(1, 2, 3), r.FlightDistance[1], 3.0);
        assertTrue(r.FlightDistance[2] < r.FlightDistance[1] - 100);
        AssertValid(r);
    }

    @Test
    public void ClosingGap()
    {
        // FAI triangle that ends 8 km (9 %) short of its start: the gap is subtracted
        Track(0.2, new double[] {0, 0}, new double[] {40, 0}, new double[] {20, 17}, new double[] {6.2, 5.27});
        // The perimeter comes from the three corners and the gap from the first fix to the last.
        double perimeter = CornerPerimeter(0, 1, 2);
        double gap = D(0, track.size() - 1);
        JOLCResult r = new JOLC(track, 0, track.size() - 1).Start(true);
        // The result must be at least the perimeter less the gap (within 3 m) and at least 1000 m
        // below the perimeter.
        assertTrue(r.FlightDistance[2] >= perimeter - gap - 3 && r.FlightDistance[2] < perimeter - 1000);
        AssertValid(r);

        // ends 20 km (21 %) short: the whole triangle does not count, a smaller one that closes does
        Track(0.2, new double[] {0, 0}, new double[] {40, 0}, new double[] {20, 17}, new double[] {15, 12.75});
        r = new JOLC(track, 0, track.size() - 1).Start(true);
        // Confirms the 20 % limit is exceeded, so any triangle found must be a shorter one that
        // closes.
        assertTrue(D(0, track.size() - 1) > 0.2 * perimeter);
        assertTrue(r.FlightDistance[1] > 0);
        AssertValid(r);

        // a straight flight closes no triangle
        Track(0.2, new double[] {0, 0}, new double[] {30, 10});
        r = new JOLC(track, 0, track.size() - 1).Start(true);
        assertEquals(0, r.category);
        assertEquals(0, r.FlightDistance[1]);
        assertEquals(0, r.FlightDistance[2]);
        // An empty track gives category -1.
        assertEquals(-1, new JOLC(new ArrayList<JLogpoint>(), 0, 0).Start(true).category);
    }
}
