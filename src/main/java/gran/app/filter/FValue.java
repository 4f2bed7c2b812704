package gran.app.filter;

import java.util.HashMap;

/**
 * The values of a filter: a map from key to String value, as stored in the Fvalue rows of the
 * filter. A key is both a condition (its value is tested by SortAndFilter) and, listed under USE,
 * a column or option switched on.
 * <p>List values (USE, the id lists of list conditions, a range "from;to") are separated by
 * SEPARATOR.
 */
public class FValue extends HashMap {

    /**
     * Package-private. A value that itself contains ";" cannot be stored as one list item.
     */
    static final String SEPARATOR = ";";

    public static final String USE = "use";
    /** Prefix of the key of a user-defined field; the udf id follows. */
    public static final String UDF = "udf";
    public static final String SUBTASK = "subtask";
    public static final String SORTORDER = "sortorder";
    public static final String SEARCH = "search";
    public static final String ONPAGE = "onpage";

    public static final String TASKNUMBER = "tasknumber";
    public static final String NAME = "name";
    public static final String HASBUDGET = "hasbudget";
    public static final String HASTIME = "hastime";
    public static final String UPDATEDATE = "updatedate";
    public static final String SUBMITDATE = "submitdate";
    public static final String CLOSEDATE = "closedate";
    public static final String DEADLINE = "deadline";
    public static final String BUDGET = "budget";
    public static final String ABUDGET = "abudget";
    public static final String HANDLER = "handler";
    public static final String PRIORITY = "priority";
    public static final String MESSAGECOUNT = "messagecount";
    public static final String CHILDCOUNT = "childcount";
    public static final String CATEGORY = "category";
    public static final String STATUS = "status";
    public static final String RESOLUTION = "resolution";
    public static final String SUBMITTER = "submitter";
    public static final String SUBMITTERSTATUS = "submitterstatus";
    public static final String HANDLERSTATUS = "handlerstatus";
    public static final String OVERBUDGET = "overbudget";
    public static final String OVERTIME = "overtime";
    public static final String DESCRIPTION = "description";

    public static final String MESSAGEVIEW = "messageview";
    public static final String BULKPROCESSINGTOOL = "bulkprocessingtool";
    public static final String MESSAGEFILTER = "messagefilter";
    public static final String MSGSUBMITTER = "msgsubmitter";
    public static final String DATEMSG = "datemsg";
    public static final String TYPEMSG = "typemsg";
    public static final String MSGHANDLER = "msghandler";
    public static final String RESOLUTIONMSG = "resolutionmsg";
    public static final String BUDGETMSG = "budgetmsg";
    public static final String TEXTMSG = "textmsg";

    /**
     * Narrows HashMap's get to String. A non-String value stored under the key throws
     * ClassCastException here.
     */
    public String get(String key) {
        return (String) super.get(key);
    }

    /**
     * True when the value stored under key is a list that holds value.
     */
    public boolean hasListValue(String key, String value) {
        String list = get(key);
        if (list == null || value == null) {
            return false;
        }
        // split takes a regular expression; ";" has no special meaning in one, but a separator
        // such as "|" would. Trailing empty items are dropped, so "a;b;" is the list [a, b].
        String[] items = list.split(SEPARATOR);
        for (int i = 0; i < items.length; i++) {
            // Items are compared exactly, with no trimming and case counting, so "a; b" does not
            // hold "b".
            if (items[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    public FValue() {
        super();
    }
}
