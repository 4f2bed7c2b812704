package gran.app.filter;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

/**
 * Tests one value against the condition a filter holds under a key. Every test passes when the
 * filter has no condition for the key (no value or an empty one); a condition never passes a
 * null value.
 * <p>Conditions: a text is found case-insensitively in the value; a number, amount or date
 * (epoch milliseconds) is either one value or a range "from;to" with either end left empty; a
 * check box is "1" or "true" for set, anything else for not set; a list or user condition is a
 * list of ids, where the user id "me" stands for the current user.
 */
public class SortAndFilter {

    private static final String ME = "me";

    private static String condition(FValue fValue, String key) {
        String value = fValue.get(key);
        // An empty string counts the same as no condition.
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }

    public static boolean testString(FValue fValue, String key, String value) {
        String cond = condition(fValue, key);
        if (cond == null) {
            return true;
        }
        // This is a case-insensitive substring test, so "BUG" matches "debugger".
        return value != null && value.toLowerCase().indexOf(cond.toLowerCase()) >= 0;
    }

    public static boolean testCheckBox(FValue fValue, String key, boolean value) {
        String cond = condition(fValue, key);
        if (cond == null) {
            return true;
        }
        // With "1" or "true", only set boxes pass; with any other text, such as "0", only unset
        // ones pass.
        return value == (cond.equals("1") || cond.equalsIgnoreCase("true"));
    }

    public static boolean testInteger(FValue fValue, String key, Integer value) {
        return testRange(fValue, key, value != null ? new Double(value.doubleValue()) : null);
    }

    public static boolean testFloat(FValue fValue, String key, Double value) {
        return testRange(fValue, key, value);
    }

    public static boolean testTimestamp(FValue fValue, String key, Timestamp value) {
        // Epoch milliseconds are stored as a double, which is exact up to 2^53.
        return testRange(fValue, key, value != null ? new Double(value.getTime()) : null);
    }

    private static boolean testRange(FValue fValue, String key, Double value) {
        String cond = condition(fValue, key);
        if (cond == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        double v = value.doubleValue();
        // Only the first separator splits the value. "5;" means at least 5, ";10" means at most
        // 10, and "5;10" is 5 to 10 inclusive. Text that is not a number throws
        // NumberFormatException to the caller.
        int sep = cond.indexOf(FValue.SEPARATOR);
        if (sep < 0) {
            // A single value must match exactly, so a date condition without a range passes only
            // one millisecond.
            return v == Double.parseDouble(cond.trim());
        }
        String from = cond.substring(0, sep).trim();
        String to = cond.substring(sep + 1).trim();
        return (from.length() == 0 || v >= Double.parseDouble(from))
                && (to.length() == 0 || v <= Double.parseDouble(to));
    }

    public static boolean testUser(FValue fValue, String key, String userId, String currentUserId) {
        if (condition(fValue, key) == null) {
            return true;
        }
        if (userId == null) {
            return false;
        }
        // For example, "me;42" passes user 42 and the current user.
        return fValue.hasListValue(key, userId) || (fValue.hasListValue(key, ME) && userId.equals(currentUserId));
    }

    public static boolean testList(FValue fValue, String key, Object value) {
        if (condition(fValue, key) == null) {
            return true;
        }
        // A collection passes when any of its elements is in the list.
        if (value instanceof Collection) {
            for (Iterator it = ((Collection) value).iterator(); it.hasNext(); ) {
                Object item = it.next();
                if (item != null && fValue.hasListValue(key, item.toString())) {
                    return true;
                }
            }
            return false;
        }
        return value != null && fValue.hasListValue(key, value.toString());
    }
}
