package gran.app.adapter.kernel.udf;

import gran.cache.TaskCacheItem;
import gran.model.Udf;
import gran.model.Udfval;
import gran.tools.formatter.DateFormatter;

import java.io.Serializable;

/**
 * A user-defined field together with its stored value for one owner. The value is read by the
 * field's type. Formula fields and fields never set have no value. Values sort by the field's
 * order, then caption, then id.
 */
public class UDFValue implements Comparable, Serializable {
	/**
	 * These match the values of udf.getType(). Any other type yields a null value.
	 */
	public static final int STRING = 0;
	public static final int FLOAT = 1;
	public static final int DATE = 2;
	public static final int LIST = 3;
	public static final int INTEGER = 4;
	public static final int MEMO = 5;

	private Udf udf;
	private Udfval udfval;

	public UDFValue(Udf udf) {
		this.udf = udf;
	}

	/**
	 * The list entry of udfval, if any, must have been loaded before its session closed.
	 */
	public UDFValue(Udf udf, Udfval udfval) {
		this.udf = udf;
		this.udfval = udfval;
	}

	public Udf getUdf() {
		return udf;
	}

	/**
	 * Returns a String (string, memo and list fields, a list giving the entry's text), a Double
	 * (float), an Integer (integer) or a Timestamp (date); null when there is no value.
	 */
	public Object getValue(TaskCacheItem task) {
		if (udfval == null)
			return null;
		// udf.getType() must not be null.
		switch (udf.getType().intValue()) {
		case STRING:
		case MEMO:
			return udfval.getStrval();
		case FLOAT:
			return udfval.getNumval();
		case INTEGER:
			// Integer fields are stored in numval and cut toward zero: 3.9 gives 3, and -3.9 gives
			// -3.
			return udfval.getNumval() == null ? null : new Integer(udfval.getNumval().intValue());
		case DATE:
			return udfval.getDateval();
		case LIST:
			return udfval.getUdflist() == null ? null : udfval.getUdflist().getVal();
		default:
			return null;
		}
	}

	/**
	 * Returns the id of the chosen list entry, or null.
	 */
	public Object getList(TaskCacheItem task) {
		if (udfval == null || udfval.getUdflist() == null)
			return null;
		return udfval.getUdflist().getId();
	}

	/**
	 * Returns the value as display text (dates through df), or null when there is no value.
	 */
	public String getString(DateFormatter df, TaskCacheItem task) {
		Object value = getValue(task);
		if (value == null)
			return null;
		// df is used only for date fields and must be non-null for them.
		if (udf.getType().intValue() == DATE)
			return df.parse((java.sql.Timestamp) value);
		return value.toString();
	}

	public int compareTo(Object o) {
		Udf other = ((UDFValue) o).getUdf();
		// A null order counts as 0, so orders null, 1 and -1 sort as -1, null, 1.
		int a = udf.getOrder() == null ? 0 : udf.getOrder().intValue();
		int b = other.getOrder() == null ? 0 : other.getOrder().intValue();
		if (a != b)
			return a < b ? -1 : 1;
		// A null caption counts as "" and so sorts before any other caption.
		String ca = udf.getCaption() == null ? "" : udf.getCaption();
		String cb = other.getCaption() == null ? "" : other.getCaption();
		int c = ca.compareTo(cb);
		// Ids break ties, so two different fields never compare as equal. Ids must not be null.
		return c != 0 ? c : udf.getId().compareTo(other.getId());
	}
}
