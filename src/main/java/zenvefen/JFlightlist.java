/*
 * Keeps the loaded flights in `list` and shows them in a sortable JTable whose model row is always
 * the list index, with a sorter mapping view rows to model rows. Each flight carries its own
 * selection flag; SelectionChanged copies the table selection into those flags, and RefreshTable
 * copies them back, with the `updating` flag stopping the two from feeding each other. The static
 * menu actions (copy, delete, renumber, CSV and KML export, waypoint lookup, pictures, OLC
 * scoring) all work through the single instance in `flightlist`, change `list`, report edits
 * through JFlightDataContainer.AddChanges and then refresh the table and call Main.Redraw. The
 * combo box fillers gather values from every flight and from the waypoint database for the flight
 * editor.
 */
package zenvefen;

import de.schlichtherle.truezip.file.TFileOutputStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The flight book list: all loaded flights, their selection and the table that shows them.
 */
@SuppressWarnings("serial")
public class JFlightlist extends JPanel
{
	/**
	 * The one instance the static actions go through; it must be set before any of them runs, and
	 * only SetLaunchSiteGPSPosition checks it for null.
	 */
	public static JFlightlist flightlist;
	public static long selected_logpoint = 0;

	/**
	 * Model order: table model row r is list.get(r). Renumber reorders this list in place and
	 * keeps the same object.
	 */
	public List<JFlight> list = new ArrayList<JFlight>();
	/**
	 * Index into list of the current flight, or -1. It can be stale after the list changes, so
	 * GetSelected checks both its range and the flight's flag before using it.
	 */
	public int selectedflight = -1;
	/**
	 * Cached count, refreshed by SelectionChanged, NumberOfFlightSelected and ClearSelection.
	 */
	public int numberofselectedflights = 0;
	/** While several flights are edited: the values they share ("" / -1 where they differ) */
	public JFlight MultiFlight = null;

	// ---- the table
	static final String TABLELAYOUT_FILENAME = "/tablelayout.xml";
	/**
	 * Model column indices. They must match the positions in COLUMN_KEYS and the cases in the
	 * switches below. After reordering by the user or LoadTableLayout, the view order can differ
	 * from them.
	 */
	static final int COL_NUMBER = 0;
	static final int COL_DATE = 1;
	static final int COL_TIME = 2;
	static final int COL_DURATION = 3;
	static final int COL_SITE = 4;
	static final int COL_PILOT = 5;
	static final int COL_GLIDER = 6;
	static final int COL_KM = 7;
	static final int COL_POINTS = 8;
	static final int COL_IGC = 9;
	static final int COL_PHOTO = 10;
	static final int COL_TAGS = 11;
	/**
	 * Localisation keys for the headers. The array's length is the column count, so a new column
	 * needs a key here, a COL_ constant and a case in the value switches.
	 */
	static final String[] COLUMN_KEYS = { "Flightnumber.text", "Date.text", "Time.text", "duration.text", "site.text", "name.text", "glidertyp.text", "km.text", "Points", "IGC", "Photos", "Tags.text" };

	JTable table;
	FlightTableModel model;
	/**
	 * Every view row index read from the table has to pass through convertRowIndexToModel before
	 * it is used with list.get.
	 */
	TableRowSorter<FlightTableModel> sorter;
	/** True while the table selection is set from the flights, so the selection listener keeps still */
	boolean updating = false;
	/**
	 * List size at the last full refresh. When it differs from list.size(), RefreshTable fires
	 * fireTableDataChanged so the sorter learns of added or removed rows.
	 */
	int rowcount = 0;
	/**
	 * Indexed by JFlight.igcinfo (0..2). Entries are null when LoadIcon finds no resource, and the
	 * cell then shows nothing.
	 */
	ImageIcon[] icon_igc = new ImageIcon[3];
	ImageIcon icon_photo;

	public JFlightlist()
	{
		super(new BorderLayout());
		icon_igc[0] = LoadIcon("/resource/igc.gif");
		icon_igc[1] = LoadIcon("/resource/igc_og.gif");
		icon_igc[2] = LoadIcon("/resource/igc_ob.gif");
		icon_photo = LoadIcon("/resource/photos.gif");

		model = new FlightTableModel();
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setFillsViewportHeight(true);
		table.setRowHeight(Math.max(table.getRowHeight(), 18));
		table.getTableHeader().setReorderingAllowed(true);

		sorter = new TableRowSorter<FlightTableModel>(model);
		// Orders dates by their hashCode values. Renumber sorts by the same key, so the table's
		// default order and the numbering order agree.
		sorter.setComparator(COL_DATE, new Comparator<JFlightDate>()
		{
			public int compare(JFlightDate a, JFlightDate b)
			{
				return Integer.compare(a.hashCode(), b.hashCode());
			}
		});
		// These columns hold icons or the flight object itself, so clicking their headers does not
		// sort.
		sorter.setSortable(COL_IGC, false);
		sorter.setSortable(COL_PHOTO, false);
		sorter.setSortable(COL_TAGS, false);
		// Default order is date, then time. The time column is a zero-padded "HH:MM:SS" string, so
		// string order equals time order and the last row is the latest flight.
		List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>();
		keys.add(new RowSorter.SortKey(COL_DATE, SortOrder.ASCENDING));
		keys.add(new RowSorter.SortKey(COL_TIME, SortOrder.ASCENDING));
		sorter.setSortKeys(keys);
		table.setRowSorter(sorter);

		// Shows negative numbers as "G"n while sorting still uses the Integer, so gliding flights
		// come first: -2 (G2), -1 (G1), then 1, 2.
		table.getColumnModel().getColumn(COL_NUMBER).setCellRenderer(new DefaultTableCellRenderer()
		{
			@Override
			protected void setValue(Object value)
			{
				setHorizontalAlignment(SwingConstants.RIGHT);
				setText(value instanceof Integer ? FlightnumberText((Integer) value) : "");
			}
		});
		// The cell value is the JFlight itself, and a new TagsIcon is built from it each time the
		// cell is rendered.
		table.getColumnModel().getColumn(COL_TAGS).setCellRenderer(new DefaultTableCellRenderer()
		{
			@Override
			protected void setValue(Object value)
			{
				setText("");
				setIcon(value instanceof JFlight ? new TagsIcon((JFlight) value) : null);
			}
		});

		// Adjusting events and the events caused by RefreshTable's own selection changes (while
		// `updating` is true) are ignored, so setting the selection from code never loops back
		// into SelectionChanged.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting() && !updating)
				{
					SelectionChanged();
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
		// Run after the table and its columns exist, because the saved order is applied by moving
		// those columns.
		LoadTableLayout();
	}

	/**
	 * Returns null with a warning when the resource is missing; callers store that null as is.
	 */
	static ImageIcon LoadIcon(String name)
	{
		if (Main.class.getResource(name) == null)
		{
			JLogger.log.warn("Missing resource " + name);
			return null;
		}
		return JCommon.GetImageIcon(name);
	}

	/**
	 * The table's data: a row per flight of list (model row = list index).
	 */
	class FlightTableModel extends AbstractTableModel
	{
		/**
		 * One row per flight, with no filtering, so the view and model row counts match once the
		 * table has been told of changes.
		 */
		public int getRowCount()
		{
			return list.size();
		}

		public int getColumnCount()
		{
			return COLUMN_KEYS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return JLocale.International.getString(COLUMN_KEYS[column]);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// The Integer and Double classes let the sorter compare numbers instead of text. The
			// Icon class makes JTable paint the cell value as an image.
			switch (column)
			{
				case COL_NUMBER:
					return Integer.class;
				case COL_DATE:
					return JFlightDate.class;
				case COL_KM:
				case COL_POINTS:
					return Double.class;
				case COL_IGC:
				case COL_PHOTO:
					return Icon.class;
				case COL_TAGS:
					return JFlight.class;
				default:
					return String.class;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		public Object getValueAt(int row, int column)
		{
			// DeleteSelectedFlights shrinks list before the table is told, so a row past the end
			// yields null instead of an exception.
			if (row < 0 || row >= list.size())
			{
				return null;
			}
			JFlight f = list.get(row);
			switch (column)
			{
				case COL_IGC:
					// Any igcinfo outside 0..2, such as -1, shows no icon.
					return (f.igcinfo >= 0 && f.igcinfo < icon_igc.length) ? icon_igc[f.igcinfo] : null;
				case COL_PHOTO:
					return (f.pictureheaderlist != null && f.pictureheaderlist.size() > 0) ? icon_photo : null;
				case COL_TAGS:
					return f;
				default:
					return GetCellValue(f, column);
			}
		}
	}

	/**
	 * The value of a list column for a flight (number, date, texts, km and points).
	 */
	static Object GetCellValue(JFlight f, int column)
	{
		switch (column)
		{
			case COL_NUMBER:
				return Integer.valueOf(f.flightnumber);
			case COL_DATE:
				return f.GetDateUTCCorrected();
			case COL_TIME:
				// Start time plus the UTC correction, wrapped into one day. For example, 23:30:00
				// with +2h gives 91800 s, 91800 mod 86400 = 5400, and the cell shows "01:30:00".
				return f.startTime.Get().add(f.UTCCorrection.Get()).TimeOfDayString();
			case COL_DURATION:
				return f.duration.Get().toString();
			case COL_SITE:
				return f.site.Get();
			case COL_PILOT:
				return f.pilot.Get();
			case COL_GLIDER:
				return f.gliderTyp.Get();
			case COL_KM:
				// Distance of the scored category divided by 1000, e.g. 42500 gives 42.5. A
				// negative category falls back to index 0 here, while the points column then shows
				// 0.0.
				return Double.valueOf(f.olc.FlightDistance[f.olc.category >= 0 ? f.olc.category : 0] / 1000.0);
			case COL_POINTS:
				return Double.valueOf(f.olc.category >= 0 ? f.olc.FlightPoints[f.olc.category] / 1000.0 : 0.0);
			default:
				return null;
		}
	}

	/**
	 * The text of a list column for a flight, as written to the CSV file.
	 */
	static String GetCellText(JFlight f, int column)
	{
		// Text differs from the table cells in three columns: the IGC column is "IGC" for any
		// igcinfo other than -1, the photo column is the picture count, and the tags are localised
		// names joined by ", ".
		switch (column)
		{
			case COL_NUMBER:
				return FlightnumberText(f.flightnumber);
			case COL_IGC:
				return f.igcinfo != -1 ? "IGC" : "";
			case COL_PHOTO:
				return String.valueOf(f.pictureheaderlist == null ? 0 : f.pictureheaderlist.size());
			case COL_TAGS:
				StringBuilder tags = new StringBuilder();
				for (String tag : f.taglist)
				{
					if (tags.length() > 0)
					{
						tags.append(", ");
					}
					tags.append(TagName(tag));
				}
				return tags.toString();
			default:
				// Other columns use the table value's toString, e.g. Double 42.5 becomes "42.5".
				Object value = GetCellValue(f, column);
				return value == null ? "" : value.toString();
		}
	}

	static String TagName(String tag)
	{
		try
		{
			// A tag with no localised text (the lookup throws) is shown as its raw key.
			return JLocale.International.getString(tag);
		}
		catch (Exception e)
		{
			return tag;
		}
	}

	/**
	 * "G"n for gliding flights (negative numbers), else the number.
	 */
	static String FlightnumberText(int number)
	{
		// Example: -3 gives "G3", and 7 gives "7".
		return number < 0 ? "G" + (-number) : String.valueOf(number);
	}

	/**
	 * Paints the icons of a flight's tags in a row.
	 */
	static class TagsIcon implements Icon
	{
		/**
		 * Filled in Main.taglist order. Only tags the flight has and that have a non-null icon are
		 * kept, and the loop stops at the shorter of the two arrays.
		 */
		List<ImageIcon> icons = new ArrayList<ImageIcon>();

		TagsIcon(JFlight f)
		{
			if (Main.taglist == null || Main.tagicons == null)
			{
				return;
			}
			for (int i = 0; i < Main.taglist.length && i < Main.tagicons.length; i++)
			{
				if (Main.tagicons[i] != null && f.taglist.contains(Main.taglist[i]))
				{
					icons.add(Main.tagicons[i]);
				}
			}
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			for (ImageIcon icon : icons)
			{
				// Centres each icon vertically in the tallest one and leaves a 1-pixel gap. For
				// example, a 12-pixel icon beside a 16-pixel one is drawn 2 pixels lower.
				icon.paintIcon(c, g, x, y + (getIconHeight() - icon.getIconHeight()) / 2);
				x += icon.getIconWidth() + 1;
			}
		}

		public int getIconWidth()
		{
			// Counts the 1-pixel gap after every icon: two 16-pixel icons give 34. No tags give 0.
			int w = 0;
			for (ImageIcon icon : icons)
			{
				w += icon.getIconWidth() + 1;
			}
			return w;
		}

		public int getIconHeight()
		{
			// Height of the tallest icon, 0 without tags.
			int h = 0;
			for (ImageIcon icon : icons)
			{
				h = Math.max(h, icon.getIconHeight());
			}
			return h;
		}
	}

	/**
	 * Takes the table's selection into the flights and redraws the editor and the views.
	 */
	void SelectionChanged()
	{
		// an edit still in the editor (its focus moves only after this) belongs to the flights selected so far
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (Main.FlightEditor != null && owner != null && SwingUtilities.isDescendingFrom(owner, Main.FlightEditor))
		{
			Main.FlightEditor.SaveData();
		}
		// The lead index is a view row. The flight in that row becomes the current flight;
		// otherwise the first selected flight in view order does.
		int lead = table.getSelectionModel().getLeadSelectionIndex();
		int leadflight = -1;
		int first = -1;
		int n = 0;
		// Walks every view row and sets each flight's flag, so deselected rows are cleared too.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			int index = table.convertRowIndexToModel(row);
			boolean selected = table.isRowSelected(row);
			list.get(index).SetSelected(selected);
			if (selected)
			{
				n++;
				if (first < 0)
				{
					first = index;
				}
				if (row == lead)
				{
					leadflight = index;
				}
			}
		}
		numberofselectedflights = n;
		// Example: view rows 2 and 5 are selected and row 5 was clicked last, so selectedflight
		// becomes the model index of row 5.
		selectedflight = leadflight >= 0 ? leadflight : first;
		Main.Redraw(false, true, false, true, false);
	}

	/**
	 * Shows the flights' values again; with resort (or when flights were added or removed) the rows are
	 * sorted again. The table selection follows the flights' selection.
	 */
	public void RefreshTable(boolean resort)
	{
		// Kept true until the finally block, which also runs on the early return below, so the
		// listener ignores every selection event this method causes.
		updating = true;
		try
		{
			// fireTableDataChanged makes the sorter sort again. fireTableRowsUpdated keeps the
			// current row order, because a TableRowSorter does not sort on updates by default.
			if (resort || rowcount != list.size())
			{
				rowcount = list.size();
				model.fireTableDataChanged();
			}
			else if (list.size() > 0)
			{
				model.fireTableRowsUpdated(0, list.size() - 1);
			}
			ListSelectionModel sel = table.getSelectionModel();
			if (sel.getValueIsAdjusting()) return; // a mouse press is selecting rows: its release takes the selection over
			// Batching the changes between setValueIsAdjusting(true) and (false) gives the
			// listener one final event, which it still ignores because `updating` is true.
			sel.setValueIsAdjusting(true);
			sel.clearSelection();
			int leadrow = -1;
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).IsSelected())
				{
					int row = table.convertRowIndexToView(i);
					// The current flight's row is added last so that it becomes the lead selection
					// index. SelectionChanged later reads the lead back as the current flight.
					if (i == selectedflight)
					{
						leadrow = row;
					}
					else
					{
						sel.addSelectionInterval(row, row);
					}
				}
			}
			if (leadrow >= 0)
			{
				sel.addSelectionInterval(leadrow, leadrow);
			}
			sel.setValueIsAdjusting(false);
			// Scrolls only on a resort, so a plain refresh does not move the view.
			if (resort && leadrow >= 0)
			{
				table.scrollRectToVisible(table.getCellRect(leadrow, 0, true));
			}
			table.repaint();
		}
		finally
		{
			updating = false;
		}
	}

	/**
	 * Selects exactly the given flights (the last one becomes the current flight) and updates the table.
	 */
	void SelectFlights(List<JFlight> flights)
	{
		// Ends with selectedflight at the list index of the last given flight (-1 if that flight
		// is not in list). An empty argument leaves nothing selected.
		ClearSelection();
		for (JFlight f : flights)
		{
			f.SetSelected(true);
			selectedflight = list.indexOf(f);
		}
		NumberOfFlightSelected();
		// The resort also tells the table about flights added to list just before, such as new
		// copies, before their rows are converted.
		RefreshTable(true);
	}

	/**
	 * Selects the flight in the last row of the table (the latest one), or none if the book is empty.
	 */
	void SelectLastFlight()
	{
		List<JFlight> flights = new ArrayList<JFlight>();
		// Uses the last view row under the current sort, so the table must already reflect the
		// list, as SetFlights arranges by calling RefreshTable first. With the default date and
		// time sort this is the latest flight.
		if (table.getRowCount() > 0)
		{
			flights.add(list.get(table.convertRowIndexToModel(table.getRowCount() - 1)));
		}
		SelectFlights(flights);
	}

	/**
	 * The current flight, or one of the selected ones when several are selected; null if none is selected.
	 */
	public JFlight GetSelected()
	{
		// selectedflight counts only while it is in range and that flight is still flagged.
		// Otherwise the first flagged flight in list order is returned.
		if (selectedflight >= 0 && selectedflight < list.size() && list.get(selectedflight).IsSelected())
		{
			return list.get(selectedflight);
		}
		for (JFlight f : list)
		{
			if (f.IsSelected())
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Recounts the flags and updates the cached numberofselectedflights.
	 */
	public int NumberOfFlightSelected()
	{
		int n = 0;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).IsSelected())
			{
				n++;
			}
		}
		numberofselectedflights = n;
		return n;
	}

	public boolean IsMoreThanOneFlightSelected()
	{
		return NumberOfFlightSelected() > 1;
	}

	/**
	 * Deselects all flights (the table follows at the next RefreshTable).
	 */
	public void ClearSelection()
	{
		for (int i = 0; i < list.size(); i++)
		{
			list.get(i).SetSelected(false);
		}
		numberofselectedflights = 0;
		selectedflight = -1;
	}

	/**
	 * Builds MultiFlight from the selected flights: each value they share, "" (or -1) where they differ.
	 */
	public void InitMultiFlight()
	{
		// starttype starts at -1 so that it stays -1 when nothing is selected. With no selected
		// flight, every other field keeps a fresh JFlight's values.
		MultiFlight = new JFlight();
		MultiFlight.starttype = -1;
		boolean first = true;
		for (JFlight f : list)
		{
			if (!f.IsSelected())
			{
				continue;
			}
			// The first selected flight seeds every field; each later one blanks the fields it
			// differs in. For example, pilots "A", "A", "B" give "".
			if (first)
			{
				MultiFlight.pilot.SetOriginal(f.pilot.Get());
				MultiFlight.gliderID.SetOriginal(f.gliderID.Get());
				MultiFlight.gliderTyp.SetOriginal(f.gliderTyp.Get());
				MultiFlight.competitionClass.SetOriginal(f.competitionClass.Get());
				MultiFlight.competitionID.SetOriginal(f.competitionID.Get());
				MultiFlight.manufacturerGps.SetOriginal(f.manufacturerGps.Get());
				MultiFlight.site.SetOriginal(f.site.Get());
				MultiFlight.startplatz = f.startplatz;
				MultiFlight.landingsite = f.landingsite;
				MultiFlight.country = f.country;
				MultiFlight.starttype = f.starttype;
				first = false;
				continue;
			}
			Common(MultiFlight.pilot, f.pilot);
			Common(MultiFlight.gliderID, f.gliderID);
			Common(MultiFlight.gliderTyp, f.gliderTyp);
			Common(MultiFlight.competitionClass, f.competitionClass);
			Common(MultiFlight.competitionID, f.competitionID);
			Common(MultiFlight.manufacturerGps, f.manufacturerGps);
			Common(MultiFlight.site, f.site);
			if (!MultiFlight.startplatz.equals(f.startplatz))
			{
				MultiFlight.startplatz = "";
			}
			if (!MultiFlight.landingsite.equals(f.landingsite))
			{
				MultiFlight.landingsite = "";
			}
			if (!MultiFlight.country.equals(f.country))
			{
				MultiFlight.country = "";
			}
			if (MultiFlight.starttype != f.starttype)
			{
				MultiFlight.starttype = -1;
			}
		}
	}

	/**
	 * Blanks the shared value as soon as one flight differs. Once blank, it stays blank, because
	 * any later non-empty value differs from "".
	 */
	private static void Common(JStringValue shared, JStringValue value)
	{
		if (!shared.Get().equals(value.Get()))
		{
			shared.SetOriginal("");
		}
	}

	public void DeInitMultiFlight()
	{
		MultiFlight = null;
	}

	/**
	 * The flight whose values the combo boxes show: MultiFlight while several are edited, else the selected one.
	 */
	JFlight ReferenceFlight()
	{
		return MultiFlight != null ? MultiFlight : GetSelected();
	}

	/**
	 * Sets the selected flight's number (negative: gliding flight "G"n).
	 */
	public void ChangeFlightnumber(int number)
	{
		JFlight f = GetSelected();
		// Counts a change only when the number really differs.
		if (f != null && f.flightnumber != number)
		{
			f.flightnumber = number;
			JFlightDataContainer.AddChanges(1);
		}
	}

	/**
	 * Fills the combo box with the values (sorted, without duplicates and empty ones) and selects current.
	 * The item listeners are held back meanwhile, so filling is not taken as a user choice.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void FillComboBox(JComboBox combo, Collection<String> values, String current)
	{
		// The listeners are removed so that removeAllItems, addItem and setSelectedItem do not
		// reach them. The finally block adds them back even if filling fails.
		java.awt.event.ItemListener[] listeners = combo.getItemListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			combo.removeItemListener(listeners[i]);
		}
		try
		{
			// Case-insensitive and sorted: "Alps" and "alps" collapse into whichever came first,
			// and blank or whitespace-only values are dropped.
			TreeSet<String> items = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (String v : values)
			{
				if (v != null && v.trim().length() > 0)
				{
					items.add(v);
				}
			}
			// Added so the current value can be selected even when no flight holds it.
			if (current != null && current.length() > 0)
			{
				items.add(current);
			}
			combo.removeAllItems();
			for (String item : items)
			{
				combo.addItem(item);
			}
			if (current != null && current.length() > 0)
			{
				combo.setSelectedItem(current);
			}
			else
			{
				// Without a current value, nothing is selected and an editable box shows an empty
				// text.
				combo.setSelectedIndex(-1);
				if (combo.isEditable())
				{
					combo.getEditor().setItem("");
				}
			}
		}
		finally
		{
			for (int i = 0; i < listeners.length; i++)
			{
				combo.addItemListener(listeners[i]);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxPilot(JComboBox combo)
	{
		// Choices come from every flight in the book, not only the selected ones. The value shown
		// comes from ReferenceFlight.
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.pilot.Get());
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.pilot.Get());
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxGliderID(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.gliderID.Get());
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.gliderID.Get());
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxGliderType(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.gliderTyp.Get());
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.gliderTyp.Get());
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxCompClass(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.competitionClass.Get());
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.competitionClass.Get());
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxCompID(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.competitionID.Get());
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.competitionID.Get());
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxGPS(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.manufacturerGps.Get());
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.manufacturerGps.Get());
	}

	/**
	 * The waypoints of the waypoint database (empty if there is none).
	 */
	static List<JWayPoint> Waypoints()
	{
		// Returns the database's own list; the callers here only iterate over it.
		if (Main.WayPointTable == null || Main.WayPointTable.WayPointlist == null || Main.WayPointTable.WayPointlist.wplist == null)
		{
			return new ArrayList<JWayPoint>();
		}
		return Main.WayPointTable.WayPointlist.wplist;
	}

	/**
	 * The sites of the flights and of the waypoint database; the current site stays selected.
	 */
	@SuppressWarnings("rawtypes")
	public void FillComboBoxSite(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.site.Get());
		}
		// Waypoint sites are offered beside the sites of the flights.
		for (JWayPoint wp : Waypoints())
		{
			values.add(wp.site);
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.site.Get());
	}

	@SuppressWarnings("rawtypes")
	public void FillComboBoxCountry(JComboBox combo)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			values.add(f.country);
		}
		for (JWayPoint wp : Waypoints())
		{
			values.add(wp.country);
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.country);
	}

	static boolean SameSite(String a, String site)
	{
		// An empty or null site matches everything, so with no site every launch or landing place
		// is offered. For example, SameSite("X", "") is true.
		return site == null || site.length() == 0 || site.equals(a);
	}

	/**
	 * The launch places known for the site (from the flights and the waypoint database's launch points).
	 */
	@SuppressWarnings("rawtypes")
	public void FillComboBoxSite2(JComboBox combo, String site)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			if (SameSite(f.site.Get(), site))
			{
				values.add(f.startplatz);
			}
		}
		for (JWayPoint wp : Waypoints())
		{
			// Only launch-type waypoints of the site contribute their descriptions.
			if (wp.type == JWayPoint.Type_Start && SameSite(wp.site, site))
			{
				values.add(wp.description);
			}
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.startplatz);
	}

	/**
	 * The landing places known for the site (from the flights and the waypoint database's landing points).
	 */
	@SuppressWarnings("rawtypes")
	public void FillComboBoxLandingSite(JComboBox combo, String site)
	{
		List<String> values = new ArrayList<String>();
		for (JFlight f : list)
		{
			if (SameSite(f.site.Get(), site))
			{
				values.add(f.landingsite);
			}
		}
		for (JWayPoint wp : Waypoints())
		{
			// Only landing-type waypoints of the site contribute their descriptions.
			if (wp.type == JWayPoint.Type_Landing && SameSite(wp.site, site))
			{
				values.add(wp.description);
			}
		}
		JFlight ref = ReferenceFlight();
		FillComboBox(combo, values, ref == null ? "" : ref.landingsite);
	}

	// ---- menu actions ----

	/**
	 * The next free flight number (after the highest one).
	 */
	public int NextFlightnumber()
	{
		// Starts at 0, so negative gliding numbers are ignored and an empty book gives 1. Numbers
		// 3, 7, -2 give 8.
		int max = 0;
		for (JFlight f : list)
		{
			max = Math.max(max, f.flightnumber);
		}
		return max + 1;
	}

	/**
	 * The next free gliding flight number (negative).
	 */
	int NextGlidingFlightnumber()
	{
		// Starts at 0, so the result is -1 when there is no gliding flight. Numbers -1, -4 give
		// -5.
		int min = 0;
		for (JFlight f : list)
		{
			min = Math.min(min, f.flightnumber);
		}
		return min - 1;
	}

	/**
	 * Adds a new flight with the default values and today's date, and selects it.
	 */
	public static void AddEmptyFlight()
	{
		JFlight f = new JFlight();
		if (Main.defaultValues != null)
		{
			Main.defaultValues.SetDefaultValues(f);
		}
		// Numbered after the defaults are applied, so the new flight always gets the next free
		// number.
		f.flightnumber = flightlist.NextFlightnumber();
		flightlist.list.add(f);
		JFlightDataContainer.AddChanges(1);
		List<JFlight> added = new ArrayList<JFlight>();
		added.add(f);
		flightlist.SelectFlights(added);
		Main.Redraw(false, true, false, true, false);
	}

	/**
	 * A deep copy of the flight (through its XML form), or null if it cannot be copied.
	 */
	static JFlight CopyOf(JFlight flight)
	{
		try
		{
			// A round trip through the Simple XML mapping. Fields the mapping does not write come
			// back with their default values.
			Serializer serializer = new Persister();
			StringWriter out = new StringWriter();
			serializer.write(flight, out);
			return serializer.read(JFlight.class, new StringReader(out.toString()), false);
		}
		catch (Exception e)
		{
			JLogger.log.error("### Exception in CopyFlight: " + e);
			return null;
		}
	}

	/**
	 * Copies the selected flights (each copy gets the next number) and selects the copies.
	 */
	public static void CopyFlight()
	{
		if (flightlist.NumberOfFlightSelected() == 0)
		{
			ShowMessage("MessageNoFlightSelect");
			return;
		}
		List<JFlight> copies = new ArrayList<JFlight>();
		// Iterates over a snapshot, because the copies are appended to flightlist.list inside the
		// loop; iterating the list itself would fail on the first add.
		for (JFlight f : new ArrayList<JFlight>(flightlist.list))
		{
			if (!f.IsSelected())
			{
				continue;
			}
			JFlight copy = CopyOf(f);
			if (copy == null)
			{
				continue;
			}
			// The next number is taken after each add, so copies get consecutive numbers: with a
			// highest number of 10, two copies get 11 and 12. A copy of a gliding flight gets the
			// next gliding number.
			copy.flightnumber = f.flightnumber < 0 ? flightlist.NextGlidingFlightnumber() : flightlist.NextFlightnumber();
			flightlist.list.add(copy);
			copies.add(copy);
		}
		if (copies.size() > 0)
		{
			JFlightDataContainer.AddChanges(copies.size());
			flightlist.SelectFlights(copies);
			Main.Redraw(false, true, false, true, false);
		}
	}

	/**
	 * Deletes the selected flights after asking.
	 */
	public static void DeleteFlight()
	{
		int n = flightlist.NumberOfFlightSelected();
		if (n == 0)
		{
			ShowMessage("MessageNoFlightSelect");
			return;
		}
		// The question shows the number of flights about to be deleted.
		int answer = JOptionPane.showConfirmDialog(Main.frame, JLocale.International.getString("DeleteFlightQuestion") + " (" + n + ")", JLocale.International.getString("DeleteFlight"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.YES_OPTION)
		{
			return;
		}
		flightlist.DeleteSelectedFlights();
		Main.Redraw(false, true, false, true, false);
	}

	/**
	 * Removes the selected flights; the flight now in the row of the first deleted one gets selected.
	 */
	void DeleteSelectedFlights()
	{
		// View rows are read before anything is removed, while the sorter still matches list.
		int firstrow = -1;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).IsSelected())
			{
				int row = table.convertRowIndexToView(i);
				firstrow = firstrow < 0 ? row : Math.min(firstrow, row);
			}
		}
		int removed = 0;
		// Removing from the back keeps the indices not yet visited valid.
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (list.get(i).IsSelected())
			{
				list.remove(i);
				removed++;
			}
		}
		if (removed == 0)
		{
			return;
		}
		JFlightDataContainer.AddChanges(removed);
		ClearSelection();
		// The size changed, so this call resorts, and the table then matches the shortened list.
		RefreshTable(true);
		List<JFlight> next = new ArrayList<JFlight>();
		if (table.getRowCount() > 0)
		{
			// Picks the flight now in the first deleted row, clamped to the last row. Example:
			// with 5 rows, deleting view rows 3 and 4 leaves 3 rows, and min(3, 2) = 2 selects the
			// new last row.
			next.add(list.get(table.convertRowIndexToModel(Math.min(Math.max(firstrow, 0), table.getRowCount() - 1))));
		}
		SelectFlights(next);
	}

	/**
	 * Numbers the flights 1, 2, ... by date and start time; gliding flights (negative numbers) get G1, G2, ...
	 * The list is put in the same order.
	 */
	public static void RenumberFlights()
	{
		// Redraws only when a number changed; Renumber itself already reorders the list and
		// refreshes the table.
		if (flightlist.Renumber() > 0)
		{
			Main.Redraw(false, true, true, true, true);
		}
	}

	/**
	 * Renumbers and reorders the list; returns the number of flights whose number changed.
	 */
	int Renumber()
	{
		// The current flight is remembered as an object, because its index changes when the list
		// is reordered.
		JFlight current = GetSelected();
		List<JFlight> sorted = new ArrayList<JFlight>(list);
		sorted.sort(new Comparator<JFlight>()
		{
			public int compare(JFlight a, JFlight b)
			{
				// Same date key as the table's date column. Then the start time in seconds
				// (without the UTC correction), then the number's absolute value as a tie-break.
				int c = Integer.compare(a.date.Get().hashCode(), b.date.Get().hashCode());
				if (c == 0)
				{
					c = Integer.compare(a.startTime.Get().GetSeconds(), b.startTime.Get().GetSeconds());
				}
				if (c == 0)
				{
					c = Integer.compare(Math.abs(a.flightnumber), Math.abs(b.flightnumber));
				}
				return c;
			}
		});
		int number = 1;
		int gliding = 1;
		int changed = 0;
		for (JFlight f : sorted)
		{
			// Separate counters for the two kinds of flight. For example, sorted numbers 5, -1, 2
			// become 1, -1 (G1), 2.
			int n = f.flightnumber < 0 ? -(gliding++) : number++;
			if (n != f.flightnumber)
			{
				f.flightnumber = n;
				changed++;
			}
		}
		// Refilled in place, so the table model, which reads this same list, sees the new order.
		list.clear();
		list.addAll(sorted);
		selectedflight = current == null ? -1 : list.indexOf(current);
		if (changed > 0)
		{
			// Counts flights whose number changed; a change of order alone adds no change.
			JFlightDataContainer.AddChanges(changed);
		}
		RefreshTable(true);
		return changed;
	}

	/**
	 * The layout of the table (column order as model indices, and widths) kept in SavePath.
	 */
	@Root(name = "tablelayout")
	public static class TableLayout
	{
		/**
		 * In view order: entry i is the model index of the column shown at position i. widths uses
		 * the same positions.
		 */
		@ElementList(name = "columns", entry = "column", type = Integer.class, required = false)
		public List<Integer> columns = new ArrayList<Integer>();
		@ElementList(name = "widths", entry = "width", type = Integer.class, required = false)
		public List<Integer> widths = new ArrayList<Integer>();
	}

	/**
	 * Saves the order and widths of the columns; they are restored at start.
	 */
	public static void SaveTableLayout()
	{
		flightlist.WriteTableLayout();
	}

	boolean WriteTableLayout()
	{
		TableLayout layout = new TableLayout();
		TableColumnModel columns = table.getColumnModel();
		// Walks view positions, so the saved order is the one the user sees.
		for (int i = 0; i < columns.getColumnCount(); i++)
		{
			layout.columns.add(columns.getColumn(i).getModelIndex());
			layout.widths.add(columns.getColumn(i).getWidth());
		}
		if (!Main.WriteXML(layout, TABLELAYOUT_FILENAME))
		{
			return false;
		}
		JLogger.log.info("Table layout saved");
		return true;
	}

	void LoadTableLayout()
	{
		TableLayout layout = Main.ReadXML(TableLayout.class, TABLELAYOUT_FILENAME);
		if (layout == null)
		{
			return;
		}
		try
		{
			TableColumnModel columns = table.getColumnModel();
			// A saved layout with a different column count (e.g. after a column was added) is
			// ignored entirely.
			if (layout.columns.size() != columns.getColumnCount() || layout.widths.size() != columns.getColumnCount())
			{
				return;
			}
			for (int i = 0; i < layout.columns.size(); i++)
			{
				// Moves each saved column into position i. Positions before i are already final,
				// so later moves only shift columns behind them. Example: saved [2, 0, 1] moves
				// model column 2 to position 0, and the rest then already match.
				int from = table.convertColumnIndexToView(layout.columns.get(i));
				if (from >= 0 && from != i)
				{
					columns.moveColumn(from, i);
				}
			}
			for (int i = 0; i < layout.widths.size(); i++)
			{
				// Sets both preferred and current width. The index is a view position, which now
				// matches the saved order.
				columns.getColumn(i).setPreferredWidth(layout.widths.get(i));
				columns.getColumn(i).setWidth(layout.widths.get(i));
			}
		}
		catch (Exception e)
		{
			// An exception leaves the layout only partly applied.
			JLogger.log.error("### Exception in LoadTableLayout: " + e);
		}
	}

	/**
	 * Exports the flight list into a CSV file the user picks.
	 */
	public static void CSVExport()
	{
		Main.filechooser.setDialogTitle(JLocale.International.getString("CSVExport"));
		Main.filechooser.resetChoosableFileFilters();
		Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[] { ".csv" }));
		Main.filechooser.setMultiSelectionEnabled(false);
		int result = Main.filechooser.showSaveDialog(Main.frame);
		Main.filechooser.resetChoosableFileFilters();
		if (result != JFileChooser.APPROVE_OPTION || Main.filechooser.getSelectedFile() == null)
		{
			return;
		}
		String path = Main.filechooser.getSelectedFile().getAbsolutePath();
		// ".csv" is appended when missing, e.g. "flights" becomes "flights.csv".
		if (!path.toLowerCase().endsWith(".csv"))
		{
			path = path + ".csv";
		}
		if (!flightlist.WriteCSV(path))
		{
			JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("CouldNotWriteFile") + "\n" + path, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes a header line and a line per flight (in the table's order) with the list's columns,
	 * separated by ';'. Returns true on success.
	 */
	boolean WriteCSV(String path)
	{
		try
		{
			Writer out = new OutputStreamWriter(new TFileOutputStream(path), StandardCharsets.UTF_8);
			try
			{
				StringBuilder line = new StringBuilder();
				for (int c = 0; c < COLUMN_KEYS.length; c++)
				{
					// The header uses the localised column names in model order, not the user's
					// column order.
					line.append(c > 0 ? ";" : "").append(CSVField(model.getColumnName(c)));
				}
				// Lines end with CR LF.
				out.write(line.append("\r\n").toString());
				// Uses the table's sort order only when the table shows exactly the list's rows;
				// otherwise it falls back to list order.
				boolean tableorder = table.getRowCount() == list.size();
				for (int r = 0; r < list.size(); r++)
				{
					JFlight f = list.get(tableorder ? table.convertRowIndexToModel(r) : r);
					line = new StringBuilder();
					for (int c = 0; c < COLUMN_KEYS.length; c++)
					{
						line.append(c > 0 ? ";" : "").append(CSVField(GetCellText(f, c)));
					}
					out.write(line.append("\r\n").toString());
				}
			}
			finally
			{
				out.close();
			}
			JLogger.log.info("CSV export: " + path);
			return true;
		}
		catch (Exception e)
		{
			JLogger.log.error("### Exception in CSVExport: " + e);
			return false;
		}
	}

	static String CSVField(String text)
	{
		// Quotes a field containing the ';' separator, a quote or a line break, and doubles its
		// quotes: a;b"c becomes "a;b""c". Commas need no quoting.
		if (text.contains(";") || text.contains("\"") || text.contains("\n") || text.contains("\r"))
		{
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}

	static void ShowMessage(String key)
	{
		JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString(key), JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
	}

	// ---- IGC ----

	public static void ImportIGC()
	{
		JIGCImport.ImportIGC();
	}

	public static void ImportIGCFolder()
	{
		JIGCImport.ImportIGCFolder();
	}

	public static void ExportIGC()
	{
		JIGCImport.ExportIGC();
	}

	// ---- waypoints ----

	/** How far (km) a launch or landing waypoint may lie from the flight's start or landing fix */
	static final double MAX_SITE_DISTANCE = 1.0;

	/**
	 * The nearest launch waypoint within MAX_SITE_DISTANCE of the start fix gives the flight's site, startplatz and country.
	 * Without overwrite only empty values are filled.
	 */
	public static void SearchStartPlacefromWaypointDatabase(JFlight flight, boolean overwrite)
	{
		if (flight == null || flight.logpointlist == null || flight.logpointlist.isEmpty() || Main.WayPointTable == null)
		{
			return;
		}
		// The start fix is the logpoint that GetLogpointFromTime returns for the start time.
		JLogpoint p = flight.logpointlist.get(flight.GetLogpointFromTime(flight.startTime.Get()));
		JWayPoint wp = Main.WayPointTable.FindNearest(p.lattitude, p.longitude, JWayPoint.Type_Start, MAX_SITE_DISTANCE);
		if (wp == null)
		{
			JLogger.log.debug("No launch waypoint near the start of flight " + flight.flightnumber);
			return;
		}
		// Each of the three values is set on its own. An empty waypoint value never replaces
		// anything, even with overwrite.
		if (!wp.site.isEmpty() && (overwrite || flight.site.Get().isEmpty()))
		{
			flight.site.Set(wp.site);
		}
		if (!wp.description.isEmpty() && (overwrite || flight.startplatz.isEmpty()))
		{
			flight.startplatz = wp.description;
		}
		if (!wp.country.isEmpty() && (overwrite || flight.country.isEmpty()))
		{
			flight.country = wp.country;
		}
	}

	/**
	 * The nearest landing waypoint within MAX_SITE_DISTANCE of the landing fix gives the flight's landingsite
	 * (and its country if the flight has none). Without overwrite only an empty landingsite is filled.
	 */
	public static void SearchLandingPlacefromWaypointDatabase(JFlight flight, boolean overwrite)
	{
		if (flight == null || flight.logpointlist == null || flight.logpointlist.isEmpty() || Main.WayPointTable == null)
		{
			return;
		}
		// The landing fix is the logpoint at start time plus duration.
		JLogpoint p = flight.logpointlist.get(flight.GetLogpointFromTime(flight.startTime.Get().add(flight.duration.Get())));
		JWayPoint wp = Main.WayPointTable.FindNearest(p.lattitude, p.longitude, JWayPoint.Type_Landing, MAX_SITE_DISTANCE);
		if (wp == null)
		{
			JLogger.log.debug("No landing waypoint near the landing of flight " + flight.flightnumber);
			return;
		}
		if (!wp.description.isEmpty() && (overwrite || flight.landingsite.isEmpty()))
		{
			flight.landingsite = wp.description;
		}
		// Country is filled only when the flight has none, even with overwrite.
		if (!wp.country.isEmpty() && flight.country.isEmpty())
		{
			flight.country = wp.country;
		}
	}

	/** Writes the position as " (lat, lon)" behind the launch place of the selected flights (map right-click) */
	public static void SetLaunchSiteGPSPosition(JWayPoint wp)
	{
		if (wp == null || flightlist == null || flightlist.NumberOfFlightSelected() == 0)
		{
			JLogger.log.info("SetLaunchSiteGPSPosition: no flight selected");
			return;
		}
		// Locale.US keeps the decimal point a dot, which the pattern below accepts.
		String position = String.format(java.util.Locale.US, "(%.5f, %.5f)", wp.latitude, wp.longitude);
		for (JFlight flight : flightlist.list)
		{
			if (flight.IsSelected())
			{
				// Strips an earlier parenthesised position so repeated clicks replace it: "Hill
				// (46.10000, 7.50000)" becomes "Hill" and then gets the new position. Any other
				// parenthesised group of only digits, dots, spaces, commas and minus signs is
				// stripped as well.
				String place = flight.startplatz.replaceAll("\\([0-9\\.\\ \\,\\-]*\\)", "").trim();
				flight.startplatz = place.isEmpty() ? position : place + " " + position;
				JFlightDataContainer.AddChanges(1);
			}
		}
		Main.Redraw(false, false, false, true, true);
	}

	// ---- pictures, Google Earth ----

	public static void AddPictureToFlight()
	{
		// Pictures go only to the current flight, even when several are selected.
		JFlight flight = flightlist.GetSelected();
		if (flight == null)
		{
			ShowMessage("MessageNoFlightSelect");
			return;
		}
		File[] files = JPictureHeader.ChoosePictures(JLocale.International.getString("AddPicture"));
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			JPictureHeader picture = new JPictureHeader(file.getAbsolutePath());
			picture.SetPositionFromTrack(flight);
			flight.pictureheaderlist.add(picture);
		}
		JLogger.log.info(files.length + " picture(s) added to flight " + flight.flightnumber);
		// One change is counted however many pictures were added.
		JFlightDataContainer.AddChanges(1);
		Main.Redraw(false, true, false, false, true);
	}

	public static void AddGlobalPictures()
	{
		File[] files = JPictureHeader.ChoosePictures(JLocale.International.getString("AddGlobalPicture"));
		if (files == null)
		{
			return;
		}
		StringBuilder nofit = new StringBuilder();
		int added = 0;
		for (File file : files)
		{
			JPictureHeader picture = new JPictureHeader(file.getAbsolutePath());
			// Each picture goes to the flight FindFlight returns from the flight list. Files with
			// no matching flight are listed in a message afterwards.
			JFlight flight = picture.FindFlight(flightlist.list);
			if (flight == null)
			{
				nofit.append("\n").append(file.getName());
				continue;
			}
			picture.SetPositionFromTrack(flight);
			flight.pictureheaderlist.add(picture);
			added++;
		}
		JLogger.log.info(added + " of " + files.length + " picture(s) added to flights by time");
		if (added > 0)
		{
			JFlightDataContainer.AddChanges(1);
			Main.Redraw(false, true, false, false, true);
		}
		if (nofit.length() > 0)
		{
			JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("PicturesFitNoFlight") + nofit, JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** The Google Earth file in SavePath */
	static final String KML_FILENAME = "/zenvefen.kml";

	public static void GoogleEarth()
	{
		if (flightlist.NumberOfFlightSelected() == 0)
		{
			ShowMessage("MessageNoFlightSelect");
			return;
		}
		List<JFlight> flights = new ArrayList<JFlight>();
		for (JFlight f : flightlist.list)
		{
			if (f.IsSelected())
			{
				flights.add(f);
			}
		}
		// Always the same file in SavePath, rewritten on every call.
		String path = Main.SavePath + KML_FILENAME;
		try
		{
			WriteKML(flights, path);
		}
		catch (Exception e)
		{
			JLogger.log.error("### Exception in GoogleEarth (" + path + "): " + e);
			JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("CouldNotWriteFile") + "\n" + path, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Opens the file with the system's viewer when possible. If that is not supported or
		// fails, the path is shown instead.
		if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN))
		{
			try
			{
				java.awt.Desktop.getDesktop().open(new File(path));
				return;
			}
			catch (Exception e)
			{
				JLogger.log.warn("No viewer for " + path + ": " + e);
			}
		}
		JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString("KMLFileWritten") + "\n" + path, JLocale.International.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Writes the flights as KML: a Placemark per flight (name: number, date, site) with its track as a
	 * LineString of absolute heights, coloured with JCommon.GetDiffColor(i) (KML colour aabbggrr).
	 */
	public static void WriteKML(List<JFlight> flights, String path) throws java.io.IOException
	{
		Writer out = new OutputStreamWriter(new TFileOutputStream(path), StandardCharsets.UTF_8);
		try
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<name>ZenveFen</name>\n");
			for (int i = 0; i < flights.size(); i++)
			{
				JFlight f = flights.get(i);
				// The colour depends on the flight's position in the given list, not on the flight
				// itself.
				java.awt.Color c = JCommon.GetDiffColor(i, 1.0f);
				String name = FlightnumberText(f.flightnumber) + " " + f.GetDateUTCCorrected() + " " + f.site.Get();
				// '&' is replaced first, so the entities added for '<' and '>' are not escaped
				// again.
				out.write("<Placemark>\n<name>" + name.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>\n");
				// KML wants alpha, blue, green, red: opaque red (255, 0, 0) is written as
				// ff0000ff.
				out.write(String.format("<Style><LineStyle><color>ff%02x%02x%02x</color><width>2</width></LineStyle></Style>\n", c.getBlue(), c.getGreen(), c.getRed()));
				out.write("<LineString>\n<altitudeMode>absolute</altitudeMode>\n<coordinates>\n");
				if (f.logpointlist != null)
				{
					for (JLogpoint p : f.logpointlist)
					{
						// KML coordinates are longitude, latitude, height. Locale.US keeps dots as
						// decimal separators.
						out.write(String.format(java.util.Locale.US, "%.6f,%.6f,%d\n", p.longitude, p.lattitude, p.GetHeight()));
					}
				}
				out.write("</coordinates>\n</LineString>\n</Placemark>\n");
			}
			out.write("</Document>\n</kml>\n");
		}
		finally
		{
			out.close();
		}
		JLogger.log.info("KML written: " + path + " (" + flights.size() + " flights)");
	}

	/**
	 * Background OLC scoring of the flights ("OLC" menu item).
	 */
	public static class OLCThread extends SwingWorker<Integer, Integer>
	{
		JCustomProgressWindow progress = new JCustomProgressWindow();

		public OLCThread()
		{
			super();
			// The progress window is made modal and shown when the worker is constructed, before
			// execute is called.
			progress.frame.setModal(true);
			progress.Update(JLocale.International.getString("DetermineOLC") + " " + JLocale.International.getString("Wait"), 0);
			progress.Show();
		}

		/*
		 * Scores every selected flight that has a track; returns the number of scored flights.
		 * 
		 */
		@Override
		protected Integer doInBackground() throws Exception
		{
			List<JFlight> selected = new ArrayList<JFlight>();
			for (int i = 0; i < flightlist.list.size(); i++)
			{
				// Only selected flights with at least two logpoints are scored.
				if (flightlist.list.get(i).IsSelected() && flightlist.list.get(i).logpointlist != null && flightlist.list.get(i).logpointlist.size() > 1)
				{
					selected.add(flightlist.list.get(i));
				}
			}
			for (int i = 0; i < selected.size(); i++)
			{
				JFlight flight = selected.get(i);
				// Percent done before this flight: the second of 4 flights (i = 1) shows 25.
				progress.Update(JLocale.International.getString("OLCProgress") + " " + (i + 1) + " / " + selected.size(), (int) Math.round(i * 100.0 / selected.size()));
				try
				{
					// The scoring gets the track and the logpoint indices of the start time and of
					// start time plus duration.
					zenvefen.olc.JOLC olc = new zenvefen.olc.JOLC(flight.logpointlist, flight.GetLogpointFromTime(flight.startTime.Get()), flight.GetLogpointFromTime(flight.startTime.Get().add(flight.duration.Get())));
					flight.olc = olc.Start(true);
				}
				catch (Exception e)
				{
					// A flight that fails keeps its previous olc, and the remaining flights are
					// still scored.
					JLogger.log.error("### Exception in OLCThread: " + e);
				}
			}
			progress.Update(JLocale.International.getString("OLCProgress"), 100);
			return (selected.size());
		}

		@Override
		protected void done()
		{
			// SwingWorker runs done on the event dispatch thread, so closing the window and
			// redrawing happen there. One change is counted even when no flight was scored.
			progress.Close();
			Main.Redraw(false, true, false, true, true);
			JFlightDataContainer.AddChanges(1);
		}
	}
}
