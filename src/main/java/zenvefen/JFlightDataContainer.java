package zenvefen;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The flight book store: the flights of JFlightlist.flightlist.list kept in one XML file,
 * the count of unsaved changes, and the book opened last.
 */
public class JFlightDataContainer
{
	/** The file the book opened last is remembered in (in SavePath) */
	static final String LASTBOOK_FILENAME = "/lastflightbook.xml";
	/** The book created in SavePath on the first start */
	static final String DEFAULT_FILENAME = "/flightbook.xml";
	/** Appended to the previous file kept as backup */
	static final String BACKUP_EXTENSION = ".bak";

	/** The path of the current flight book (null before one is opened) */
	public static String filename = null;
	/** Unsaved changes */
	static int changes = 0;
	/** View option for relative time axes */
	public static boolean view_relativetime = false;

	/**
	 * The file's root: all flights.
	 */
	@Root(name = "flightbook")
	public static class Flightbook
	{
		@Attribute(name = "version", required = false)
		public String version = "1";
		@ElementList(name = "flights", required = false, entry = "flight", type = JFlight.class)
		public List<JFlight> flights = new ArrayList<JFlight>();
	}

	/**
	 * The remembered path of the last book.
	 */
	@Root(name = "lastflightbook")
	public static class LastFlightbook
	{
		@Element(name = "filename", required = false)
		public String filename = "";
	}

	/**
	 * Adds to the count of unsaved changes.
	 */
	public static void AddChanges(int n)
	{
		changes += n;
	}

	public static int GetChanges()
	{
		return changes;
	}

	/**
	 * Opens the book opened last; the first time (or if it is gone) the book in SavePath, created if needed.
	 */
	public static void ReadLastFlightbook()
	{
		LastFlightbook lastbook = Main.ReadXML(LastFlightbook.class, LASTBOOK_FILENAME);
		String last = lastbook == null ? null : lastbook.filename;
		if (last != null && last.length() > 0 && !new File(last).exists())
		{
			//The data folder was moved: the book moved with it
			last = Main.SavePath + "/" + new File(last).getName();
		}
		if (last != null && last.length() > 0 && new File(last).exists() && Read(last))
		{
			return;
		}
		String path = Main.SavePath + DEFAULT_FILENAME;
		if (new File(path).exists() && Read(path))
		{
			return;
		}
		JLogger.log.info("New flight book: " + path);
		SetFlights(new ArrayList<JFlight>(), path);
	}

	/**
	 * Offers to save unsaved changes. Returns false if the user cancels (or the save fails).
	 */
	public static boolean AskSaveChanges()
	{
		if (changes <= 0)
		{
			return true;
		}
		int answer = JOptionPane.showConfirmDialog(Main.frame, JLocale.International.getString("SaveChanges"), JLocale.International.getString("SaveFlightbook"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION)
		{
			return SaveXML();
		}
		return answer == JOptionPane.NO_OPTION;
	}

	/**
	 * Starts an empty flight book in a file the user picks (after offering to save the current one).
	 */
	public static void NewFlightbook()
	{
		if (!AskSaveChanges())
		{
			return;
		}
		String path = ChooseFile(JLocale.International.getString("NewFlightbook"), true);
		if (path == null)
		{
			return;
		}
		if (!Write(new ArrayList<JFlight>(), path))
		{
			ShowError("CouldNotSaveFlightbook", path);
			return;
		}
		SetFlights(new ArrayList<JFlight>(), path);
	}

	/**
	 * Opens a flight book the user picks (after offering to save the current one).
	 */
	public static void ReadXML()
	{
		if (!AskSaveChanges())
		{
			return;
		}
		String path = ChooseFile(JLocale.International.getString("ReadFlightbook"), false);
		if (path == null)
		{
			return;
		}
		if (!Read(path))
		{
			ShowError("CouldNotReadFlightbook", path);
		}
	}

	/**
	 * Saves the book into its file (asks for one if it has none). Returns true on success.
	 */
	public static boolean SaveXML()
	{
		if (filename == null)
		{
			return SaveAsXML(false);
		}
		if (!Write(JFlightlist.flightlist.list, filename))
		{
			ShowError("CouldNotSaveFlightbook", filename);
			return false;
		}
		changes = 0;
		return true;
	}

	/**
	 * Saves the book into a file the user picks. With copy the copy is only written and the current
	 * book stays open; otherwise the new file becomes the current book. Returns true on success.
	 */
	public static boolean SaveAsXML(boolean copy)
	{
		String path = ChooseFile(JLocale.International.getString(copy ? "CopyFlightbook" : "SaveAsFlightbook"), true);
		if (path == null)
		{
			return false;
		}
		if (!Write(JFlightlist.flightlist.list, path))
		{
			ShowError("CouldNotSaveFlightbook", path);
			return false;
		}
		if (!copy)
		{
			filename = path;
			changes = 0;
			SaveLastFlightbook();
		}
		return true;
	}

	/**
	 * Writes the flights to the file. The file is written beside the old one first and then replaces it;
	 * with Main.backup_setting the old file is kept as file.bak.
	 */
	static boolean Write(List<JFlight> flights, String path)
	{
		File target = new File(path);
		File tmp = new File(path + ".tmp");
		try
		{
			Flightbook book = new Flightbook();
			book.flights = flights;
			TFileOutputStream out = new TFileOutputStream(new TFile(tmp));
			try
			{
				new Persister().write(book, out);
			}
			finally
			{
				out.close();
			}
			if (target.exists() && Main.backup_setting)
			{
				Files.copy(target.toPath(), new File(path + BACKUP_EXTENSION).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			JLogger.log.info("Flight book saved: " + path + " (" + flights.size() + " flights)");
			return true;
		}
		catch (Exception e)
		{
			JLogger.log.error("### Exception in JFlightDataContainer.Write(" + path + "): " + e);
			tmp.delete();
			return false;
		}
	}

	/**
	 * Reads the flights of a book file, or null if it cannot be read.
	 */
	static List<JFlight> ReadFlights(String path)
	{
		try
		{
			TFileInputStream in = new TFileInputStream(path);
			try
			{
				Flightbook book = new Persister().read(Flightbook.class, in, false);
				if (book.flights == null)
				{
					book.flights = new ArrayList<JFlight>();
				}
				return book.flights;
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			JLogger.log.error("### Exception in JFlightDataContainer.ReadFlights(" + path + "): " + e);
			return null;
		}
	}

	/**
	 * Opens the book file as the current book. Returns false (and keeps the current book) if it cannot be read.
	 */
	static boolean Read(String path)
	{
		List<JFlight> flights = ReadFlights(path);
		if (flights == null)
		{
			return false;
		}
		JLogger.log.info("Flight book read: " + path + " (" + flights.size() + " flights)");
		SetFlights(flights, path);
		return true;
	}

	/**
	 * Makes the flights the current book of the given file, selects the last flight and redraws.
	 */
	static void SetFlights(List<JFlight> flights, String path)
	{
		if (JFlightlist.flightlist == null)
		{
			JFlightlist.flightlist = new JFlightlist();
		}
		for (JFlight flight : flights)
		{
			flight.SetSelected(false);
		}
		JFlightlist.flightlist.list = flights;
		filename = path;
		changes = 0;
		SaveLastFlightbook();
		JFlightlist.flightlist.RefreshTable(true);
		JFlightlist.flightlist.SelectLastFlight();
		Main.Redraw(false, true, false, true, false);
	}

	/**
	 * Remembers the current book's path in SavePath.
	 */
	static void SaveLastFlightbook()
	{
		LastFlightbook last = new LastFlightbook();
		last.filename = filename == null ? "" : filename;
		Main.WriteXML(last, LASTBOOK_FILENAME);
	}

	/**
	 * Lets the user pick a flight book file (".xml" is appended when saving); null on cancel.
	 */
	static String ChooseFile(String title, boolean save)
	{
		Main.filechooser.setDialogTitle(title);
		Main.filechooser.resetChoosableFileFilters();
		Main.filechooser.setFileFilter(new JExtensionFileFilter(new String[] { ".xml" }));
		Main.filechooser.setMultiSelectionEnabled(false);
		if (filename != null)
		{
			Main.filechooser.setCurrentDirectory(new File(filename).getParentFile());
		}
		int result = save ? Main.filechooser.showSaveDialog(Main.frame) : Main.filechooser.showOpenDialog(Main.frame);
		Main.filechooser.resetChoosableFileFilters();
		if (result != JFileChooser.APPROVE_OPTION || Main.filechooser.getSelectedFile() == null)
		{
			return null;
		}
		String path = Main.filechooser.getSelectedFile().getAbsolutePath();
		if (save)
		{
			if (!path.toLowerCase().endsWith(".xml"))
			{
				path = path + ".xml";
			}
			if (new File(path).exists())
			{
				int answer = JOptionPane.showConfirmDialog(Main.frame, JLocale.International.getString("FileExistsOverwrite") + "\n" + path, title, JOptionPane.YES_NO_OPTION);
				if (answer != JOptionPane.YES_OPTION)
				{
					return null;
				}
			}
		}
		return path;
	}

	static void ShowError(String key, String path)
	{
		JLogger.log.error("### " + key + ": " + path);
		JOptionPane.showMessageDialog(Main.frame, JLocale.International.getString(key) + "\n" + path, JLocale.International.getString("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The photo number of the flight as an ImageIcon, or null if it has none; a missing or unreadable file
	 * gives a "file not found" picture (the PDF export and the map use the icon without a null check).
	 * A relative picture path is taken relative to SavePath.
	 */
	public static ImageIcon GetPicture(JFlight flight, int number, boolean wait)
	{
		if (flight == null || flight.pictureheaderlist == null || number < 0 || number >= flight.pictureheaderlist.size())
		{
			return null;
		}
		String name = flight.pictureheaderlist.get(number).filename;
		if (name == null || name.length() == 0)
		{
			return null;
		}
		File file = new File(name);
		if (!file.isAbsolute())
		{
			file = new File(Main.SavePath, name);
		}
		if (!file.exists())
		{
			JLogger.log.warn("Picture not found: " + file);
			return MissingPicture();
		}
		ImageIcon icon = new ImageIcon(file.getAbsolutePath());
		if (icon.getIconWidth() <= 0)
		{
			JLogger.log.warn("Picture could not be read: " + file);
			return MissingPicture();
		}
		return icon;
	}

	static ImageIcon MissingPicture()
	{
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.drawString(JLocale.International.getString("FileNotFound"), 10, 60);
		g.dispose();
		return new ImageIcon(image);
	}
}
