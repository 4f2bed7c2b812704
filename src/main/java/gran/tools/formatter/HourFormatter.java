package gran.tools.formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of hours shown as whole hours and minutes. In a format, HH stands for the hours and MM
 * for the remaining minutes; any other text, such as "hh" or "mm" labels, is kept.
 */
public class HourFormatter {

	/** The amount in hours, or null for no value. */
	private Double value;

	public HourFormatter(float hours) {
		// A float such as 1.1f is not exact, and the rounding to whole minutes hides that.
		value = new Double(hours);
	}

	/**
	 * Either (text, format): text written in a format holding HH and/or MM, its numbers read in
	 * the order of those marks; or (hours, minutes) as two numbers. Empty or null text on both
	 * sides means no value.
	 */
	public HourFormatter(String a, String b) {
		// HH or MM in the second argument selects the text-and-format form.
		if (b != null && (b.indexOf("HH") != -1 || b.indexOf("MM") != -1)) {
			List numbers = new ArrayList();
			// Either '.' or ',' may be the decimal mark, so "1,5h" reads as 1.5.
			Matcher mt = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(a == null ? "" : a);
			while (mt.find()) numbers.add(new Double(number(mt.group())));
			// Text without digits leaves the value null.
			if (numbers.isEmpty()) return;
			double first = ((Double) numbers.get(0)).doubleValue();
			double second = numbers.size() > 1 ? ((Double) numbers.get(1)).doubleValue() : 0;
			int h = b.indexOf("HH"), m = b.indexOf("MM");
			// Examples: "2:30" in "HH:MM" gives 2.5, "90" in "MM" gives 1.5 and "30 2" in "MM HH"
			// gives 2.5. With HH alone, a second number is ignored.
			if (m == -1) value = new Double(first);
			else if (h == -1) value = new Double(first / 60);
			else if (h < m) value = new Double(first + second / 60);
			else value = new Double(second + first / 60);
		} else {
			boolean noHours = a == null || a.trim().length() == 0;
			boolean noMinutes = b == null || b.trim().length() == 0;
			if (noHours && noMinutes) return;
			// ("1", "30") gives 1.5 and ("", "45") gives 0.75. Non-numeric text throws
			// NumberFormatException.
			value = new Double((noHours ? 0 : number(a)) + (noMinutes ? 0 : number(b)) / 60);
		}
	}

	private static double number(String s) {
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	/** The amount in hours, e.g. 2.5, or null for no value. */
	public Double DoubleValue() {
		return value;
	}

	private long totalMinutes() {
		// Rounded once to whole minutes, so hours and minutes agree: 1.999 h is 120 min, shown as
		// 2 and 0 rather than 1 and 60.
		return Math.round(value.doubleValue() * 60);
	}

	public Long getHours() {
		return value == null ? null : new Long(totalMinutes() / 60);
	}

	public Long getMinutes() {
		return value == null ? null : new Long(totalMinutes() % 60);
	}

	/** The format with HH and MM replaced; "" for no value. */
	public String toString(String format) {
		if (value == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			if (format.startsWith("HH", i)) {
				sb.append(getHours());
				// Skips the second letter of the mark.
				i++;
			} else if (format.startsWith("MM", i)) {
				sb.append(getMinutes());
				i++;
			} else sb.append(format.charAt(i));
		}
		return sb.toString();
	}

	public static String format(Double hours, String format) {
		// A null amount gives null here, not the "" that toString returns.
		return hours == null ? null : new HourFormatter(hours.floatValue()).toString(format);
	}
}
