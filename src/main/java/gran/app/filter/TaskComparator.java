/*
 * Orders task cache items by a filter's sort order. The constructor splits the order into keys
 * once. compare walks those keys left to right, reads each key's value from both items with
 * getValue and compares the pair with compareValues. It returns at the first key that differs,
 * negated for a "-" key. When no key differs, the items' own compareTo decides. A user-defined
 * field takes part only when checkUDF is set and udfValues holds its udf id.
 */
package gran.app.filter;

import gran.app.adapter.kernel.udf.UDFValue;
import gran.cache.TaskCacheItem;
import gran.exception.GranException;
import gran.model.Named;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders TaskCacheItems by a sort order: a list of FValue keys (FValue.UDF followed by a udf id
 * for a user-defined field) separated by FValue.SEPARATOR, each optionally prefixed with "-" for
 * descending order, for example "priority;-updatedate". Empty values sort last. Items equal on
 * every key, or with no sort order at all, keep their natural order.
 */
public class TaskComparator implements Comparator {

    private String[] keys;
    private boolean checkUDF;
    private HashMap udfValues;

    public int compare(Object o1, Object o2) {
        TaskCacheItem a = (TaskCacheItem) o1;
        TaskCacheItem b = (TaskCacheItem) o2;
        try {
            for (int i = 0; i < keys.length; i++) {
                // Whitespace around a key is dropped, so "priority; -updatedate" works. A lone "-"
                // leaves an empty key, which is skipped.
                String key = keys[i].trim();
                boolean descending = key.startsWith("-");
                if (descending) {
                    key = key.substring(1);
                }
                if (key.length() == 0) {
                    continue;
                }
                int result = compareValues(getValue(key, a), getValue(key, b));
                if (result != 0) {
                    // Negating also reverses the null rule of compareValues. In a descending key,
                    // items with an empty value therefore come first.
                    return descending ? -result : result;
                }
            }
        } catch (GranException e) {
            // Comparator.compare cannot declare GranException, so a failed value read is rethrown
            // unchecked and ends the sort.
            throw new IllegalStateException(e.getMessage());
        }
        return a.compareTo(b);
    }

    /**
     * Null sorts after any value. Strings compare ignoring case, and two Comparables of the same
     * class use their natural order. Values of different classes compare by their text, so 9
     * against 10 compares "9" with "10", and 10 comes first.
     */
    private static int compareValues(Object v1, Object v2) {
        if (v1 == null) {
            return (v2 == null) ? 0 : 1;
        }
        if (v2 == null) {
            return -1;
        }
        if (v1 instanceof String && v2 instanceof String) {
            return ((String) v1).compareToIgnoreCase((String) v2);
        }
        if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
            return ((Comparable) v1).compareTo(v2);
        }
        return v1.toString().compareToIgnoreCase(v2.toString());
    }

    private static String name(Named n) {
        return (n != null) ? n.getName() : null;
    }

    private Object getValue(String key, TaskCacheItem item) throws GranException {
        if (key.equals(FValue.TASKNUMBER)) {
            String number = item.getTask().getNumber();
            // The number is parsed to a Long so that "9" sorts before "10". A number that is not
            // numeric throws NumberFormatException out of compare.
            return (number != null && number.length() > 0) ? new Long(number) : null;
        }
        if (key.equals(FValue.NAME)) {
            return item.getTask().getName();
        }
        if (key.equals(FValue.CATEGORY)) {
            // Named fields sort by their name, case-insensitively, through the String branch of
            // compareValues.
            return name(item.getCategory());
        }
        if (key.equals(FValue.STATUS)) {
            return name(item.getStatus());
        }
        if (key.equals(FValue.RESOLUTION)) {
            return name(item.getResolution());
        }
        if (key.equals(FValue.PRIORITY)) {
            return name(item.getPriority());
        }
        if (key.equals(FValue.SUBMITTER)) {
            return name(item.getSubmitter());
        }
        if (key.equals(FValue.HANDLER)) {
            return name(item.getHandler());
        }
        if (key.equals(FValue.SUBMITTERSTATUS)) {
            return (item.getSubmitter() != null) ? name(item.getSubmitter().getPrstatus()) : null;
        }
        if (key.equals(FValue.HANDLERSTATUS)) {
            return (item.getHandler() != null) ? name(item.getHandler().getPrstatus()) : null;
        }
        if (key.equals(FValue.DEADLINE)) {
            return item.getTask().getDeadline();
        }
        if (key.equals(FValue.SUBMITDATE)) {
            return item.getTask().getSubmitdate();
        }
        if (key.equals(FValue.CLOSEDATE)) {
            return item.getTask().getClosedate();
        }
        if (key.equals(FValue.UPDATEDATE)) {
            return item.getLastUpdateDate();
        }
        if (key.equals(FValue.BUDGET)) {
            return item.getTask().getBudget();
        }
        if (key.equals(FValue.ABUDGET)) {
            return item.getActualBudget();
        }
        if (key.equals(FValue.CHILDCOUNT)) {
            return item.getTotalChildrenCount();
        }
        if (key.equals(FValue.MESSAGECOUNT)) {
            return item.getMessageCount();
        }
        // A key such as "udf42" gives the udf id "42". The id must be a key of udfValues, and the
        // value comes from the item's own UDF values, evaluated against the item.
        if (checkUDF && udfValues != null && key.startsWith(FValue.UDF)) {
            String udfId = key.substring(FValue.UDF.length());
            if (udfValues.containsKey(udfId)) {
                UDFValue value = (UDFValue) item.getUDFValues().get(udfId);
                return (value != null) ? value.getValue(item) : null;
            }
        }
        // An unknown key yields null for both items, so compareValues returns 0 and the key has no
        // effect.
        return null;
    }

    public TaskComparator(String sortOrder, boolean checkUDF, HashMap udfValues) {
        // "priority;-updatedate" splits into "priority" and "-updatedate". A null order gives no
        // keys, so compare falls straight through to compareTo.
        this.keys = (sortOrder != null) ? sortOrder.split(FValue.SEPARATOR) : new String[0];
        this.checkUDF = checkUDF;
        this.udfValues = udfValues;
    }
}
