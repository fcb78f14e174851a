package zenvefen.olc;

import zenvefen.JLogger;
import zenvefen.JLogpoint;
import zenvefen.Main;

import java.util.List;

/*
 * The OLC optimiser. It scores the part of a track between the start and the landing fix in three categories:
 *   0 free distance over up to three turnpoints (start, 3 turnpoints, end),
 *   1 flat triangle, 2 FAI triangle (no leg shorter than 28 % of the perimeter).
 * A triangle counts its perimeter less the gap between its start and end point, and the gap may be
 * at most 20 % of the perimeter. Distances are great-circle distances on the FAI sphere.
 *
 * Search: a long track is first searched on a reduced track (every step-th fix; the free distance by
 * dynamic programming, the triangles over all turnpoint triples with a table of the smallest closing gaps),
 * then the result (for the triangles the best few distinct ones) is refined on the full track in windows
 * around the coarse turnpoints, and the triangle's closing gap is searched over the whole track.
 * 
 */
public class JOLC
{
    private static final double EARTH_RADIUS = 6371000.0; // m, FAI sphere
    private static final int MAX_FREE_POINTS = 1500;      // fixes of the reduced track for the free distance
    private static final int MAX_TRIANGLE_POINTS = 500;   // fixes of the reduced track for the triangles
    private static final double MAX_GAP = 0.2;
    private static final double FAI_MIN_LEG = 0.28;
    private static final int CANDIDATES = 25;          // triangles of the reduced track that are refined

    private int offset = 0; // logpoint index of fix 0
    private int n = 0;      // number of fixes between start and landing
    private double[] x, y, z; // unit vectors of the fixes

    /*
     * logpoints: the track; startindex, landingindex: the part of the track that is scored.
     * An invalid range scores the whole track.
     * 
     */
    public JOLC(List<JLogpoint> logpoints, int startindex, int landingindex)
    {
        if (logpoints == null || logpoints.size() == 0)
        {
            return;
        }
        if (startindex < 0 || landingindex >= logpoints.size() || startindex >= landingindex)
        {
            startindex = 0;
            landingindex = logpoints.size() - 1;
        }
        offset = startindex;
        n = landingindex - startindex + 1;
        x = new double[n];
        y = new double[n];
        z = new double[n];
        for (int i = 0; i < n; i++)
        {
            JLogpoint p = logpoints.get(startindex + i);
            double lat = Math.toRadians(p.lattitude);
            double lon = Math.toRadians(p.longitude);
            x[i] = Math.cos(lat) * Math.cos(lon);
            y[i] = Math.cos(lat) * Math.sin(lon);
            z[i] = Math.sin(lat);
        }
    }

    /*
     * Runs the optimisation. refine: true refines the results of the reduced track on the full track;
     * false returns the results of the reduced track only (faster, a little shorter on long tracks).
     * 
     */
    public JOLCResult Start(boolean refine)
    {
        JOLCResult result = new JOLCResult();
        if (n < 2)
        {
            return (result);
        }
        long t0 = System.currentTimeMillis();

        // ------------------ free distance over up to 3 turnpoints -----------------------
        int step = (n + MAX_FREE_POINTS - 1) / MAX_FREE_POINTS;
        int[] wp = new int[5];
        double free = CoarseFreeDistance(Sample(step), wp);
        if (refine && step > 1)
        {
            int[][] cand = new int[5][];
            for (int j = 0; j < 5; j++)
            {
                cand[j] = Window(wp[j], 2 * step, 0, n - 1);
            }
            free = FreeDistance(cand, wp);
        }
        SetResult(result, 0, free, wp);

        // ------------------ flat and FAI triangle -----------------------
        if (n >= 3)
        {
            step = (n + MAX_TRIANGLE_POINTS - 1) / MAX_TRIANGLE_POINTS;
            int[][][] twp = new int[4][CANDIDATES][5];
            double[][] score = CoarseTriangles(Sample(step), step, twp);
            for (int k = 0; k < 2; k++)
            {
                double bestscore = score[k][0];
                int[] bestwp = twp[k][0];
                for (int list = k; refine && list < 4; list += 2)
                {
                    for (int i = 0; i < CANDIDATES && score[list][i] > 0; i++)
                    {
                        double refined = RefineTriangle(twp[list][i], k == 1, step);
                        if (refined > bestscore)
                        {
                            bestscore = refined;
                            bestwp = twp[list][i];
                        }
                    }
                }
                if (refine && bestscore > 0)
                {
                    bestscore = CloseTriangle(bestwp);
                }
                SetResult(result, k + 1, bestscore, bestwp);
            }
        }

        // ------------------ the best scoring category -----------------------
        for (int k = 0; k < 3; k++)
        {
            if (result.FlightDistance[k] > 0 && (result.category < 0 || result.FlightPoints[k] > result.FlightPoints[result.category]))
            {
                result.category = k;
            }
        }
        JLogger.log.debug("OLC: " + n + " fixes, category " + result.category + ", free " + result.FlightDistance[0] + " m, triangle " + result.FlightDistance[1] + " m, FAI " + result.FlightDistance[2] + " m in " + (System.currentTimeMillis() - t0) + " ms");
        return (result);
    }

    private void SetResult(JOLCResult result, int category, double distance, int[] wp)
    {
        if (distance <= 0)
        {
            return;
        }
        result.FlightDistance[category] = (int) Math.round(distance);
        // points = km x multiplier, kept x 1000
        result.FlightPoints[category] = (int) Math.round(distance * Main.olc_multiplier[category]);
        for (int j = 0; j < 5; j++)
        {
            result.FlightWp[category][j] = offset + wp[j];
        }
    }

    /*
     * Every step-th fix, always with the first and the last one.
     * 
     */
    private int[] Sample(int step)
    {
        int m = (n - 1) / step + 1;
        boolean last = ((n - 1) % step) != 0;
        int[] idx = new int[m + (last ? 1 : 0)];
        for (int i = 0; i < m; i++)
        {
            idx[i] = i * step;
        }
        if (last)
        {
            idx[m] = n - 1;
        }
        return (idx);
    }

    private int[] Window(int center, int radius, int min, int max)
    {
        int lo = Math.max(min, center - radius);
        int hi = Math.min(max, center + radius);
        if (hi < lo)
        {
            return (new int[0]);
        }
        int[] idx = new int[hi - lo + 1];
        for (int i = lo; i <= hi; i++)
        {
            idx[i - lo] = i;
        }
        return (idx);
    }

    /*
     * Great-circle distance in m between fix i and fix j.
     * 
     */
    private double Distance(int i, int j)
    {
        double dx = x[i] - x[j];
        double dy = y[i] - y[j];
        double dz = z[i] - z[j];
        double h = Math.sqrt(dx * dx + dy * dy + dz * dz) / 2.0;
        if (h < 0.05)
        {
            // asin series, exact to well below 1 mm for chords up to 600 km
            double h2 = h * h;
            return (2.0 * EARTH_RADIUS * h * (1.0 + h2 * (1.0 / 6.0 + h2 * (3.0 / 40.0 + h2 * 5.0 / 112.0))));
        }
        return (2.0 * EARTH_RADIUS * Math.asin(Math.min(1.0, h)));
    }

    /*
     * Dynamic programming on the reduced track idx: best[j][i] is the longest path of j legs ending at idx[i].
     * Each distance is computed once for all 4 legs. Writes the fixes into wp, returns the distance in m.
     * 
     */
    private double CoarseFreeDistance(int[] idx, int[] wp)
    {
        int m = idx.length;
        double[][] best = new double[5][m];
        int[][] from = new int[5][m];
        for (int i = 0; i < m; i++)
        {
            for (int k = 0; k < i; k++)
            {
                double d = Distance(idx[k], idx[i]);
                for (int j = 1; j < 5; j++)
                {
                    if (best[j - 1][k] + d > best[j][i])
                    {
                        best[j][i] = best[j - 1][k] + d;
                        from[j][i] = k;
                    }
                }
            }
            for (int j = 1; j < 5; j++)
            {
                // a leg of length 0: fewer than 3 turnpoints
                if (best[j - 1][i] >= best[j][i])
                {
                    best[j][i] = best[j - 1][i];
                    from[j][i] = i;
                }
            }
        }
        int end = 0;
        for (int i = 1; i < m; i++)
        {
            if (best[4][i] > best[4][end])
            {
                end = i;
            }
        }
        int k = end;
        for (int j = 4; j >= 0; j--)
        {
            wp[j] = idx[k];
            if (j > 0)
            {
                k = from[j][k];
            }
        }
        return (best[4][end]);
    }

    /*
     * Dynamic programming over 5 layers of candidate fixes (sorted indices): the longest path
     * p0 <= p1 <= p2 <= p3 <= p4 with p[j] from cand[j]. Writes the fixes into wp, returns the distance in m.
     * 
     */
    private double FreeDistance(int[][] cand, int[] wp)
    {
        double[][] best = new double[5][];
        int[][] from = new int[5][];
        best[0] = new double[cand[0].length];
        for (int j = 1; j < 5; j++)
        {
            best[j] = new double[cand[j].length];
            from[j] = new int[cand[j].length];
            for (int i = 0; i < cand[j].length; i++)
            {
                best[j][i] = -1.0;
                from[j][i] = -1;
                for (int k = 0; k < cand[j - 1].length && cand[j - 1][k] <= cand[j][i]; k++)
                {
                    if (best[j - 1][k] < 0)
                    {
                        continue;
                    }
                    double v = best[j - 1][k] + Distance(cand[j - 1][k], cand[j][i]);
                    if (v > best[j][i])
                    {
                        best[j][i] = v;
                        from[j][i] = k;
                    }
                }
            }
        }
        int end = -1;
        for (int i = 0; i < cand[4].length; i++)
        {
            if (best[4][i] >= 0 && (end < 0 || best[4][i] > best[4][end]))
            {
                end = i;
            }
        }
        if (end < 0)
        {
            return (0.0);
        }
        int k = end;
        for (int j = 4; j >= 0; j--)
        {
            wp[j] = cand[j][k];
            if (j > 0)
            {
                k = from[j][k];
            }
        }
        return (best[4][end]);
    }

    /*
     * All turnpoint triples a < b < c of the reduced track idx. The closing gap of (a,c) is the smallest
     * distance between a fix s <= a and a fix e >= c, taken from a table built by
     * G[a][c] = min(d(a,c), G[a-1][c], G[a][c+1]).
     * Keeps the CANDIDATES best triangles {s,a,b,c,e} per list, sorted by score, that differ by more than 2 steps
     * in a turnpoint: flat twp[0], FAI twp[1], and (as starting points for the refinement only) flat and FAI
     * triangles that break the rules by no more than the sampling can explain, twp[2] and twp[3]. Returns their scores in m.
     * 
     */
    private double[][] CoarseTriangles(int[] idx, int step, int[][][] twp)
    {
        int m = idx.length;
        double[] d = new double[m * m];
        for (int i = 0; i < m; i++)
        {
            for (int j = i + 1; j < m; j++)
            {
                d[i * m + j] = Distance(idx[i], idx[j]);
                d[j * m + i] = d[i * m + j];
            }
        }
        double[] g = new double[m * m];
        int[] gs = new int[m * m];
        int[] ge = new int[m * m];
        for (int a = 0; a < m; a++)
        {
            for (int c = m - 1; c > a; c--)
            {
                int p = a * m + c;
                g[p] = d[p];
                gs[p] = a;
                ge[p] = c;
                if (a > 0 && g[p - m] < g[p])
                {
                    g[p] = g[p - m];
                    gs[p] = gs[p - m];
                    ge[p] = ge[p - m];
                }
                if (c < m - 1 && g[p + 1] < g[p])
                {
                    g[p] = g[p + 1];
                    gs[p] = gs[p + 1];
                    ge[p] = ge[p + 1];
                }
            }
        }
        // r: the farthest any fix is from the sample that stands for it. A triangle that keeps the rules
        // has a sample triangle whose legs differ by at most 2r, its perimeter by 6r and its gap by 2r.
        double r = 0.0;
        for (int i = 0; i < m; i++)
        {
            for (int f = Math.max(0, idx[i] - step / 2); f <= Math.min(n - 1, idx[i] + step / 2); f++)
            {
                r = Math.max(r, Distance(idx[i], f));
            }
        }
        double gapslack = 3.2 * r;
        double legslack = 3.7 * r;
        double[][] score = new double[4][CANDIDATES];
        // a sample triangle whose score + 8r stays below the best valid sample triangle of its category
        // can't lead to a better triangle: limit[list] = max(last score of the list, best of the category - 8r)
        double[] limit = new double[4];
        for (int a = 0; a < m; a++)
        {
            for (int c = a + 2; c < m; c++)
            {
                double gap = g[a * m + c];
                double dac = d[a * m + c];
                int rowa = a * m;
                int rowc = c * m; // d is symmetric: d[c * m + b] is the distance b-c, read along the row
                double minlimit = Math.min(Math.min(limit[0], limit[1]), Math.min(limit[2], limit[3]));
                for (int b = a + 1; b < c; b++)
                {
                    double dab = d[rowa + b];
                    double dbc = d[rowc + b];
                    double perimeter = dab + dbc + dac;
                    double s = perimeter - gap;
                    if (s <= minlimit)
                    {
                        continue;
                    }
                    double minleg = Math.min(dab, Math.min(dbc, dac));
                    boolean fai = minleg >= FAI_MIN_LEG * perimeter;
                    boolean faislack = minleg >= FAI_MIN_LEG * perimeter - legslack;
                    // lists: 0 flat, 1 FAI, 2 flat relaxed, 3 FAI relaxed
                    int lists = 0;
                    if (gap <= MAX_GAP * perimeter)
                    {
                        lists = 1 | (fai ? 2 : (faislack ? 8 : 0));
                    }
                    else if (gap <= MAX_GAP * perimeter + gapslack)
                    {
                        lists = 4 | (faislack ? 8 : 0);
                    }
                    for (int list = 0; list < 4; list++)
                    {
                        if ((lists & (1 << list)) != 0 && s > limit[list])
                        {
                            AddCandidate(score[list], twp[list], s, idx, gs[a * m + c], a, b, c, ge[a * m + c], 2 * step);
                            for (int l = 0; l < 4; l++)
                            {
                                limit[l] = Math.max(score[l][CANDIDATES - 1], score[l % 2][0] - 8.0 * r);
                            }
                            minlimit = Math.min(Math.min(limit[0], limit[1]), Math.min(limit[2], limit[3]));
                        }
                    }
                }
            }
        }
        // the relaxed lists are only candidates for the refinement
        return (score);
    }

    /*
     * Puts the triangle {idx[s],idx[a],idx[b],idx[c],idx[e]} into the sorted candidate list if it scores more than
     * the last one: it replaces a similar one (all turnpoints within distance fixes) if it is better, otherwise the last one.
     * 
     */
    private void AddCandidate(double[] score, int[][] twp, double sc, int[] idx, int s, int a, int b, int c, int e, int distance)
    {
        if (sc <= score[score.length - 1])
        {
            return;
        }
        int pos = score.length - 1;
        for (int i = 0; i < score.length && score[i] > 0; i++)
        {
            if (Math.abs(twp[i][1] - idx[a]) <= distance && Math.abs(twp[i][2] - idx[b]) <= distance && Math.abs(twp[i][3] - idx[c]) <= distance)
            {
                if (score[i] >= sc)
                {
                    return;
                }
                pos = i;
                break;
            }
        }
        while (pos > 0 && score[pos - 1] < sc)
        {
            score[pos] = score[pos - 1];
            twp[pos] = twp[pos - 1];
            pos--;
        }
        score[pos] = sc;
        twp[pos] = new int[]
        {
            idx[s], idx[a], idx[b], idx[c], idx[e]
        };
    }

    /*
     * Refines a triangle {s,a,b,c,e} on the full track: a, b, c are searched in windows of +-radius fixes
     * with s and e kept (or moved to a and c), then s and e in windows of +-radius fixes. Repeated while it improves.
     * 
     */
    private double RefineTriangle(int[] wp, boolean fai, int radius)
    {
        double l1 = Distance(wp[1], wp[2]), l2 = Distance(wp[2], wp[3]), l3 = Distance(wp[3], wp[1]);
        double bestscore = l1 + l2 + l3 - Distance(wp[0], wp[4]);
        if (Distance(wp[0], wp[4]) > MAX_GAP * (l1 + l2 + l3) || (fai && Math.min(l1, Math.min(l2, l3)) < FAI_MIN_LEG * (l1 + l2 + l3)))
        {
            bestscore = -1.0; // a relaxed candidate: only what the refinement finds counts
        }
        for (int round = 0; round < 10; round++)
        {
            int[] wa = Window(wp[1], radius, 0, n - 1);
            int[] wb = Window(wp[2], radius, 0, n - 1);
            int[] wc = Window(wp[3], radius, 0, n - 1);
            double[][] dab = new double[wa.length][wb.length];
            double[][] dbc = new double[wb.length][wc.length];
            double[][] dac = new double[wa.length][wc.length];
            double[][] gac = new double[wa.length][wc.length]; // gap with s and e kept or moved to a and c
            for (int i = 0; i < wa.length; i++)
            {
                for (int j = 0; j < wb.length; j++)
                {
                    dab[i][j] = Distance(wa[i], wb[j]);
                }
                for (int k = 0; k < wc.length; k++)
                {
                    dac[i][k] = Distance(wa[i], wc[k]);
                    int s0 = Math.min(wp[0], wa[i]), e0 = Math.max(wp[4], wc[k]);
                    gac[i][k] = Math.min(Math.min(Distance(s0, e0), Math.min(Distance(s0, wc[k]), Distance(wa[i], e0))), dac[i][k]);
                }
            }
            for (int j = 0; j < wb.length; j++)
            {
                for (int k = 0; k < wc.length; k++)
                {
                    dbc[j][k] = Distance(wb[j], wc[k]);
                }
            }
            double best = -1.0;
            double bestp = 0.0;
            int ba = wp[1], bb = wp[2], bc = wp[3];
            for (int i = 0; i < wa.length; i++)
            {
                for (int j = 0; j < wb.length; j++)
                {
                    if (wb[j] <= wa[i])
                    {
                        continue;
                    }
                    for (int k = 0; k < wc.length; k++)
                    {
                        if (wc[k] <= wb[j])
                        {
                            continue;
                        }
                        double perimeter = dab[i][j] + dbc[j][k] + dac[i][k];
                        if (perimeter - gac[i][k] <= best || gac[i][k] > MAX_GAP * perimeter)
                        {
                            continue;
                        }
                        if (fai && Math.min(dab[i][j], Math.min(dbc[j][k], dac[i][k])) < FAI_MIN_LEG * perimeter)
                        {
                            continue;
                        }
                        best = perimeter - gac[i][k];
                        bestp = perimeter;
                        ba = wa[i];
                        bb = wb[j];
                        bc = wc[k];
                    }
                }
            }
            if (best < 0)
            {
                break;
            }
            // the closest pair s <= a, e >= c near the current one
            int[][] pairs =
            {
                {Math.min(wp[0], ba), Math.max(wp[4], bc)}, {Math.min(wp[0], ba), bc}, {ba, Math.max(wp[4], bc)}, {ba, bc}
            };
            int bs = pairs[0][0], be = pairs[0][1];
            double bestgap = Distance(bs, be);
            for (int i = 1; i < 4; i++)
            {
                if (Distance(pairs[i][0], pairs[i][1]) < bestgap)
                {
                    bestgap = Distance(pairs[i][0], pairs[i][1]);
                    bs = pairs[i][0];
                    be = pairs[i][1];
                }
            }
            int[] ws = Window(bs, radius, 0, ba);
            int[] we = Window(be, radius, bc, n - 1);
            for (int i = 0; i < ws.length; i++)
            {
                for (int k = 0; k < we.length; k++)
                {
                    double dd = Distance(ws[i], we[k]);
                    if (dd < bestgap)
                    {
                        bestgap = dd;
                        bs = ws[i];
                        be = we[k];
                    }
                }
            }
            double score = bestp - bestgap;
            if (score <= bestscore)
            {
                break;
            }
            bestscore = score;
            wp[0] = bs;
            wp[1] = ba;
            wp[2] = bb;
            wp[3] = bc;
            wp[4] = be;
        }
        return (bestscore);
    }

    /*
     * Sets s and e of the triangle to the closest pair of fixes s <= a and e >= c (the smallest closing gap)
     * and returns its score. Compares the scalar products of the unit vectors, which is the same order as the distance.
     * 
     */
    private double CloseTriangle(int[] wp)
    {
        int a = wp[1], c = wp[3];
        double bestdot = x[wp[0]] * x[wp[4]] + y[wp[0]] * y[wp[4]] + z[wp[0]] * z[wp[4]];
        for (int s = 0; s <= a; s++)
        {
            double xs = x[s], ys = y[s], zs = z[s];
            for (int e = c; e < n; e++)
            {
                double dot = xs * x[e] + ys * y[e] + zs * z[e];
                if (dot > bestdot)
                {
                    bestdot = dot;
                    wp[0] = s;
                    wp[4] = e;
                }
            }
        }
        return (Distance(wp[1], wp[2]) + Distance(wp[2], wp[3]) + Distance(wp[3], wp[1]) - Distance(wp[0], wp[4]));
    }
}
