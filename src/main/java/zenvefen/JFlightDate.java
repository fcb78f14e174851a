/*
 * Holds a calendar date as three int fields that Simple XML stores as the attributes y, m and d,
 * and converts between it and text. SetDate parses IGC or dotted input and changes the fields only
 * once the whole date has been checked; AddDays uses java.time for calendar arithmetic, and equals
 * and hashCode both use all three fields.
 */
package zenvefen;

import java.time.LocalDate;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A calendar date (month 1..12, year with 4 digits)
 */
@Root(name = "date")
public class JFlightDate
{
    @Attribute(name = "y", required = false)
    public int year;
    @Attribute(name = "m", required = false)
    public int month;
    @Attribute(name = "d", required = false)
    public int day;

    /** Today */
    public JFlightDate()
    {
        // A single LocalDate.now() call, in the system default zone, means year, month and day all
        // come from the same instant, even at midnight.
        LocalDate d = LocalDate.now();
        year = d.getYear();
        month = d.getMonthValue();
        day = d.getDayOfMonth();
    }

    public JFlightDate(int year, int month, int day)
    {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public JFlightDate(JFlightDate d)
    {
        this(d.year, d.month, d.day);
    }

    /**
     * Parses "DDMMYY" (IGC HFDTE), "DDMMYYYY", "dd.MM.yy" or "dd.MM.yyyy".
     * Throws IllegalArgumentException (NumberFormatException) if the text is not a valid date.
     */
    public void SetDate(String text)
    {
        String t = text.trim();
        int d, m, y;
        if (t.contains("."))
        {
            String[] parts = t.split("\\.");
            if (parts.length != 3)
            {
                throw new IllegalArgumentException("Invalid date: " + text);
            }
            d = Integer.parseInt(parts[0].trim());
            m = Integer.parseInt(parts[1].trim());
            y = Integer.parseInt(parts[2].trim());
        }
        else
        {
            // Accepts exactly 6 or 8 digits, so the year taken from substring(4) has two or four
            // digits.
            if (!t.matches("[0-9]{6}([0-9]{2})?"))
            {
                throw new IllegalArgumentException("Invalid date: " + text);
            }
            d = Integer.parseInt(t.substring(0, 2));
            m = Integer.parseInt(t.substring(2, 4));
            y = Integer.parseInt(t.substring(4));
        }
        // Two-digit years 00..79 become 2000..2079 and 80..99 become 1980..1999; for example
        // "150723" gives 2023 and "010185" gives 1985.
        if (y < 100)
        {
            y += (y < 80) ? 2000 : 1900;
        }
        // validates day and month
        LocalDate.of(y, m, d);
        // An impossible date such as 31.04 makes LocalDate.of throw a DateTimeException above, so
        // the fields keep their previous date.
        year = y;
        month = m;
        day = d;
    }

    /** The date shifted by a number of days */
    public JFlightDate AddDays(long days)
    {
        // plusDays rolls over months and years, so 31.12.2023 plus 1 gives 01.01.2024; a negative
        // count goes backwards.
        LocalDate d = LocalDate.of(year, month, day).plusDays(days);
        return new JFlightDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** "YYYY-MM-DD", the date prefix of an IGC long file name */
    public String IGCString()
    {
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof JFlightDate))
        {
            return false;
        }
        JFlightDate d = (JFlightDate) o;
        return d.year == year && d.month == month && d.day == day;
    }

    @Override
    public int hashCode()
    {
        // Packs the date as YYYYMMDD, so 15.07.2023 gives 20230715.
        return year * 10000 + month * 100 + day;
    }

    @Override
    public String toString()
    {
        return String.format("%02d.%02d.%04d", day, month, year);
    }
}
