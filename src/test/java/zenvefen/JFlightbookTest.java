/*
 * Exercises the flight book end to end: writing and reading the XML file with a backup, reopening
 * the last book, renumbering, copying and deleting flights, the semicolon CSV export, saved
 * default values for new flights, and filling the pilot combo box. setUp gives every test a
 * temporary SavePath, no default values, a new flight list and a zero change counter. This matters
 * because all of these are statics shared across tests.
 */
package zenvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The flight book: file round trip, list actions (renumber, copy, delete), CSV export, default values
 */
public class JFlightbookTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp()
	{
		Main.SavePath = tmp.getRoot().getAbsolutePath().replace('\\', '/');
		Main.defaultValues = null;
		JFlightlist.flightlist = new JFlightlist();
		JFlightDataContainer.changes = 0;
	}

	/**
	 * Values are set as originals, so a later Set counts as an edit that isNew and Reset can
	 * detect.
	 */
	static JFlight Flight(int number, int y, int m, int d, int hour, String pilot)
	{
		JFlight f = new JFlight();
		f.flightnumber = number;
		f.date.SetOriginal(new JFlightDate(y, m, d));
		f.startTime.SetOriginal(new JFlightTime(hour, 0, 0));
		f.pilot.SetOriginal(pilot);
		return f;
	}

	@Test
	public void bookWriteThenReadKeepsTrackTagsAndEditedValues() throws Exception
	{
		// Pilot Hans is the original and Eva the edit; maxHeight is 1600 originally and 1650
		// edited.
		JFlight f = Flight(7, 2023, 7, 15, 10, "Hans");
		f.pilot.Set("Eva");
		f.maxHeight.SetOriginal(1600);
		f.maxHeight.Set(1650);
		f.logpointlist.add(new JLogpoint("100000", 47.5, 11.25, 1000, 990, 'A'));
		f.logpointlist.add(new JLogpoint("100005", 47.501, 11.251, 1010, 1000, 'A'));
		f.igcinfo = 0;
		f.taglist.add("tag_xc");
		// The angle brackets and ampersand must survive XML escaping on the way out and back.
		f.comment = "a <comment> & more";
		f.olc.category = 1;
		f.olc.FlightDistance[1] = 42500;
		String path = Main.SavePath + "/book.xml";
		Main.backup_setting = true;
		assertTrue(JFlightDataContainer.Write(List.of(f), path));
		// With backup_setting on, the second write finds the file from the first and leaves it as
		// book.xml.bak.
		assertTrue(JFlightDataContainer.Write(List.of(f), path));
		assertTrue(new File(path + ".bak").exists());

		assertTrue(JFlightDataContainer.Read(path));
		JFlight g = JFlightlist.flightlist.list.get(0);
		assertEquals(1, JFlightlist.flightlist.list.size());
		assertEquals("Eva", g.pilot.Get());
		assertTrue(g.pilot.isNew());
		// Reset drops the edited Eva and restores the original Hans.
		assertTrue(g.pilot.Reset());
		assertEquals("Hans", g.pilot.Get());
		assertEquals(1650, g.maxHeight.Get());
		assertEquals(2, g.logpointlist.size());
		assertEquals(11.251, g.logpointlist.get(1).longitude, 1e-9);
		assertEquals(List.of("tag_xc"), g.taglist);
		assertEquals("a <comment> & more", g.comment);
		assertEquals(42500, g.olc.FlightDistance[1]);
		assertEquals(new JFlightDate(2023, 7, 15), g.date.Get());
		// the book is remembered and opened again at start; the read flight is selected
		assertTrue(g.IsSelected());
		JFlightlist.flightlist = new JFlightlist();
		// ReadLastFlightbook must open the path of the last successful Read.
		JFlightDataContainer.ReadLastFlightbook();
		assertEquals(path, JFlightDataContainer.filename);
		assertEquals(7, JFlightlist.flightlist.list.get(0).flightnumber);

		// an unreadable file keeps the current book
		Files.write(new File(Main.SavePath + "/broken.xml").toPath(), "<flightbook><flights>".getBytes());
		// The file is truncated XML, so reading fails; filename and the loaded flight stay as they
		// were.
		assertFalse(JFlightDataContainer.Read(Main.SavePath + "/broken.xml"));
		assertEquals(path, JFlightDataContainer.filename);
		assertEquals(1, JFlightlist.flightlist.list.size());
	}

	@Test
	public void renumberCopyAndDelete()
	{
		JFlightlist fl = JFlightlist.flightlist;
		fl.list.add(Flight(5, 2023, 7, 15, 12, "A"));
		fl.list.add(Flight(9, 2022, 3, 1, 9, "B"));
		fl.list.add(Flight(-4, 2023, 1, 2, 9, "C"));
		fl.list.add(Flight(2, 2023, 7, 15, 8, "D"));
		fl.RefreshTable(true);

		// Sorted by date and time, the order is B (2022), C (2 Jan 2023), D (15 Jul 08:00) and A
		// (15 Jul 12:00). The positive flights B, D and A become 1, 2 and 3, and the negative
		// number of C becomes -1.
		assertEquals(3, fl.Renumber());
		assertEquals("B", fl.list.get(0).pilot.Get());
		assertEquals(1, fl.list.get(0).flightnumber);
		assertEquals(-1, fl.list.get(1).flightnumber);
		assertEquals("D", fl.list.get(2).pilot.Get());
		assertEquals(2, fl.list.get(2).flightnumber);
		assertEquals(3, fl.list.get(3).flightnumber);

		// copy the gliding flight: a deep copy with the next G number, selected
		List<JFlight> sel = new ArrayList<JFlight>();
		sel.add(fl.list.get(1));
		fl.SelectFlights(sel);
		JFlightlist.CopyFlight();
		assertEquals(5, fl.list.size());
		JFlight copy = fl.GetSelected();
		assertNotSame(fl.list.get(1), copy);
		// The copied flight takes -2, the next negative (G) number after -1.
		assertEquals(-2, copy.flightnumber);
		assertEquals("C", copy.pilot.Get());
		assertEquals(1, fl.NumberOfFlightSelected());
		copy.taglist.add("tag_xc");
		// A tag added to the copy must not appear on the source, which shows that the tag list is
		// not shared.
		assertTrue(fl.list.get(1).taglist.isEmpty());

		// delete it: the neighbour row gets selected
		fl.DeleteSelectedFlights();
		assertEquals(4, fl.list.size());
		assertFalse(fl.list.contains(copy));
		assertEquals(1, fl.NumberOfFlightSelected());
		// A deletion counts as an unsaved change.
		assertTrue(JFlightDataContainer.changes > 0);
	}

	@Test
	public void csvExportWritesALinePerFlight() throws Exception
	{
		JFlightlist fl = JFlightlist.flightlist;
		// The pilot contains the CSV separator, so the export must wrap it in quotes.
		JFlight a = Flight(-3, 2023, 7, 15, 10, "Eva; Hans");
		a.taglist.add("tag_thermal");
		a.olc.FlightDistance[0] = 12300;
		fl.list.add(a);
		fl.list.add(Flight(1, 2022, 1, 1, 9, "Bob"));
		fl.RefreshTable(true);
		String path = Main.SavePath + "/list.csv";
		assertTrue(fl.WriteCSV(path));
		List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("Flight number;Date;"));
		assertTrue(lines.get(1).startsWith("1;01.01.2022;09:00:00;"));
		// Flight -3 is written as G3, 12300 m as 12.3 km, and the tag tag_thermal as its label
		// Thermal.
		assertEquals("G3;15.07.2023;10:00:00;00:00:00;;\"Eva; Hans\";;12.3;0.0;;0;Thermal", lines.get(2));
	}

	@Test
	public void defaultValuesAreKeptAndApplied()
	{
		JDefaultValues d = new JDefaultValues();
		d.pilot = "Eva";
		d.gliderTyp = "Mentor";
		d.starttype = 2;
		assertTrue(d.Save());
		// Saved to SavePath and loaded back, so the values come from the file.
		Main.defaultValues = JDefaultValues.Load();
		JFlightlist.flightlist.list.add(Flight(4, 2023, 1, 1, 9, "X"));
		JFlightlist.AddEmptyFlight();
		JFlight f = JFlightlist.flightlist.GetSelected();
		// The new flight gets the highest number, 4, plus one.
		assertEquals(5, f.flightnumber);
		assertEquals("Eva", f.pilot.Get());
		// The default pilot counts as an original value, not as an edit.
		assertFalse(f.pilot.isNew());
		assertEquals("Mentor", f.gliderTyp.Get());
		assertEquals(2, f.starttype);
	}

	@SuppressWarnings({ "rawtypes" })
	@Test
	public void fillComboBoxOffersBookValuesWithoutItemEvents()
	{
		JFlightlist fl = JFlightlist.flightlist;
		fl.list.add(Flight(1, 2023, 1, 1, 9, "Eva"));
		fl.list.add(Flight(2, 2023, 1, 2, 9, "bob"));
		fl.list.add(Flight(3, 2023, 1, 3, 9, "Eva"));
		JComboBox combo = new JCustomLeftComboBox();
		combo.setEditable(true);
		final int[] events = { 0 };
		combo.addItemListener(e -> events[0]++);
		fl.list.get(1).SetSelected(true);
		fl.FillComboBoxPilot(combo);
		// Three flights but two pilots: the second Eva adds no item.
		assertEquals(2, combo.getItemCount());
		assertEquals("bob", combo.getItemAt(0));
		assertEquals("bob", combo.getSelectedItem());
		// Filling must not fire item events, or listeners would treat it as a user choice.
		assertEquals(0, events[0]);
		// several selected with different pilots: nothing is selected
		fl.list.get(0).SetSelected(true);
		// The different pilots of flights 0 and 1 leave the combo box with no selection.
		fl.InitMultiFlight();
		fl.FillComboBoxPilot(combo);
		fl.DeInitMultiFlight();
		assertEquals(-1, combo.getSelectedIndex());
		assertSame(0, events[0]);
	}
}
