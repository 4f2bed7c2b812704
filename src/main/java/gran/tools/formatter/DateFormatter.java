package gran.tools.formatter;

import gran.exception.GranException;
import gran.model.User;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses date-times for one user: the short date and time pattern of the user's
 * locale, in the user's time zone. Formatting and parsing use the same pattern.
 */
public class DateFormatter {

	private SimpleDateFormat format;

	/**
	 * @param timezone a TimeZone id such as "Europe/Berlin"; null or empty means the server's
	 * @param locale a locale such as "en" or "en_US"; null or empty means the server's
	 */
	public DateFormatter(String timezone, String locale) {
		Locale loc = Locale.getDefault();
		if (locale != null && locale.length() > 0) {
			// "en_US" gives language "en" and country "US". With the limit of 3, any further
			// underscores stay in the variant.
			String[] parts = locale.split("_", 3);
			loc = new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
		}
		format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc);
		// An unknown id gives GMT, as TimeZone.getTimeZone does.
		if (timezone != null && timezone.length() > 0) format.setTimeZone(TimeZone.getTimeZone(timezone));
	}

	public DateFormatter(User user) {
		this(user.getTimezone(), user.getLocale());
	}

	/** The text of t, or null when t is null. */
	public synchronized String parse(Timestamp t) {
		return t == null ? null : format.format(t);
	}

	/** Reads text written in getPattern(). */
	public synchronized Timestamp parse(String s) throws GranException {
		try {
			// Text after a complete date-time is ignored.
			return new Timestamp(format.parse(s).getTime());
		} catch (ParseException e) {
			throw new GranException(e, "Bad date " + s + ", expected " + getPattern());
		}
	}

	/** The SimpleDateFormat pattern used. */
	public String getPattern() {
		return format.toPattern();
	}
}
