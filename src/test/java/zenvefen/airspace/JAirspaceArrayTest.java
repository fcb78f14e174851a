/*
 * Checks OpenAir parsing and the geometry that JAirspaceArray and JAirspace derive from it. The
 * first test writes one OpenAir file and one other text file into a temporary folder and scans the
 * folder. It checks that a circle becomes one full arc with a marker point, that DA and DB arcs
 * keep their direction and angles, and that bad lines are dropped without losing their record. The
 * second test checks that height strings convert to feet, that airspaces order by ceiling, and
 * that distance comes out in kilometres.
 */
package zenvefen.airspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JAirspaceArrayTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two airspaces plus three lines that must not create or break one: an AN before any AC, an
     * unknown XX record and a DP whose coordinate cannot be parsed. V D=- and V D=+ set the
     * direction for the DA and DB arcs that follow them.
     */
    static final String OPENAIR = String.join("\n",
        "* test airspaces",
        "AN orphan record before any AC",
        "AC CTR",
        "AN CTR Test",
        "AL GND",
        "AH 4500ft MSL",
        "V X=47:00:00 N 011:00:00 E",
        "DC 2",
        "",
        "AC R",
        "AN Restricted",
        "AL 1000ft AGL",
        "AH FL100",
        "DP 47:10:00 N 011:00:00 E",
        "V D=-",
        "V X=47:10:00 N 011:10:00 E",
        "DA 5,270,180",
        "DP 47:00:00 N 011:10:00 E",
        "V D=+",
        "DB 47:00:00 N 011:10:00 E, 47:05:00 N 011:15:00 E",
        "XX bad record",
        "DP 47:xx N",
        "");

    @Test
    public void scanDirParsesCirclePolygonArcsAndSkipsBadRecords() throws Exception
    {
        Files.write(new File(tmp.getRoot(), "test.openair.txt").toPath(), OPENAIR.getBytes(StandardCharsets.ISO_8859_1));
        // Valid records, but without the .openair name part, so a third airspace in the list would
        // mean ScanDir had read this file.
        Files.write(new File(tmp.getRoot(), "ignored.txt").toPath(), "AC R\nAN x\nDC 1\n".getBytes(StandardCharsets.ISO_8859_1));
        JAirspaceArray airspace = new JAirspaceArray();
        airspace.ScanDir(tmp.getRoot().getAbsolutePath());
        assertEquals(2, airspace.list.size());

        JAirspace ctr = airspace.list.get(0);
        assertEquals("CTR", ctr.AirspaceClass);
        assertEquals("4500ft MSL", ctr.Ceiling);
        // The DC radius is kept in nautical miles as written; the distance check below converts it
        // at 1.852 km per NM to show that polylist point 10 lies on the circle.
        assertEquals(2.0, ctr.radius, 0.0);
        assertEquals(47.0, ctr.center.getLatitude(), 1e-9);
        // the circle is one arc marker and one full-circle arc around its centre, as the device is sent it
        assertEquals(JAirspace.ARC_MARKER, ctr.pointlist.get(0).getLatitude(), 0.0);
        assertEquals(1, ctr.arclist.size());
        assertEquals(ctr.center, ctr.arclist.get(0).kreisbogen[0]);
        assertEquals(2.0, ctr.arclist.get(0).radius, 0.0);
        assertEquals(360.0, ctr.arclist.get(0).angle_end - ctr.arclist.get(0).angle_start, 0.0);
        assertEquals(2 * 1.852, JAirspace.CalcDistance(ctr.center, ctr.polylist.get(10)), 0.01);

        JAirspace r = airspace.list.get(1);
        assertEquals("Restricted", r.Name);
        // DP, arc marker, DP, arc marker: the bad DP is skipped
        assertEquals(4, r.pointlist.size());
        assertEquals(JAirspace.ARC_MARKER, r.pointlist.get(1).getLatitude(), 0.0);
        assertEquals(JAirspace.ARC_MARKER, r.pointlist.get(3).getLatitude(), 0.0);
        assertEquals(2, r.arclist.size());
        JAirspaceArc da = r.arclist.get(0);
        assertFalse(da.uhrzeigersinn);
        // DA 5,270,180 keeps start 270 and end 180 as given, with the anticlockwise flag from V
        // D=-.
        assertEquals(270.0, da.angle_start, 1e-9);
        assertEquals(180.0, da.angle_end, 1e-9);
        assertEquals(5.0, da.radius, 0.0);
        JAirspaceArc db = r.arclist.get(1);
        assertTrue(db.uhrzeigersinn);
        GeoPosition x = new GeoPosition(47 + 10 / 60.0, 11 + 10 / 60.0);
        // A DB arc has no radius in the file, so it is derived as the distance from centre X to
        // the arc's first point at 47:00 N 11:10 E, converted from km to NM. That point lies due
        // south of the centre, which is why the start angle is 180.
        assertEquals(JAirspace.CalcDistance(x, new GeoPosition(47.0, 11 + 10 / 60.0)) / 1.852, db.radius, 1e-6);
        assertEquals(180.0, db.angle_start, 0.1);
        // the outline runs through the arcs: the DA arc's points lie 5 NM from its centre
        assertTrue(r.polylist.size() > 40);
        assertEquals(5 * 1.852, JAirspace.CalcDistance(da.kreisbogen[0], r.polylist.get(5)), 0.01);
        assertNotNull(r.drawcenter);
        // The DB end point at 11:15 E (11.25) must set the eastern extent, so the extent has to
        // include arc points and not only the DP corners.
        assertTrue(r.most_west_coordinate() < 11.0 + 1e-9 && r.most_east_coordinate() >= 11.25 - 1e-9);
    }

    @Test
    public void getHeightCompareToAndDistance() throws Exception
    {
        // FL values are hundreds of feet, with or without a space. ft, MSL and AMSL figures stay
        // in feet, metres are divided by 0.3048, and AGL returns its plain number. GND and SFC are
        // 0.
        assertEquals(9500, JAirspace.getHeight("FL95"), 1e-9);
        assertEquals(6500, JAirspace.getHeight("FL 65"), 1e-9);
        assertEquals(5000, JAirspace.getHeight("5000 ft AMSL"), 1e-9);
        assertEquals(5000, JAirspace.getHeight("5000 MSL"), 1e-9);
        assertEquals(1500 / 0.3048, JAirspace.getHeight("1500m MSL"), 1e-6);
        assertEquals(1000, JAirspace.getHeight("1000ft AGL"), 1e-9);
        assertEquals(0, JAirspace.getHeight("GND"), 1e-9);
        assertEquals(0, JAirspace.getHeight("SFC"), 1e-9);
        assertEquals(JAirspace.UNLIMITED, JAirspace.getHeight("UNL"), 1e-9);

        JAirspace r = new JAirspace();
        r.Ceiling = "FL100";
        // Ordering follows the parsed ceiling: FL100 against FL200 is negative, FL100 against
        // FL100 is zero and FL100 against FL50 is positive.
        assertTrue(r.compareTo(new JAirspace("FL200")) < 0);
        assertTrue(r.compareTo(new JAirspace("FL100")) == 0);
        assertTrue(r.compareTo(new JAirspace("FL50")) > 0);

        // One degree along a meridian comes out at 111.19 km.
        assertEquals(111.19, JAirspace.CalcDistance(new GeoPosition(47, 11), new GeoPosition(48, 11)), 0.01);
    }
}
