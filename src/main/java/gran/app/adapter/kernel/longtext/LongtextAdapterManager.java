/*
 * Runs each long-text operation on every adapter, in the collection's iteration order.
 * createLongtext keeps only the last adapter's reference, getLongtext passes each adapter's result
 * into the next as its value starting from an empty string, and removeLongtext calls every adapter
 * with the same id.
 */
package gran.app.adapter.kernel.longtext;

import gran.exception.GranException;

import java.util.Collection;
import java.util.Iterator;

public class LongtextAdapterManager {
	private Collection adapters;
	public String createLongtext(String value) throws GranException {
		String result = "";
		for( Iterator it = adapters.iterator(); it.hasNext(); ) {
			LongtextAdapter longtextAdapter = (LongtextAdapter)it.next();
			result = longtextAdapter.createLongtextImpl(value);
		}
		// With no adapters, or when the last adapter returns an empty string, the result is null
		// rather than "".
		return (result.length() == 0 ? null : result);
	}
	
	public void removeLongtext(String id) throws GranException {
		for( Iterator it = adapters.iterator(); it.hasNext(); ) {
			LongtextAdapter longtextAdapter = (LongtextAdapter)it.next();
			longtextAdapter.removeLongtextImpl(id);
		}
	}
	
	public String getLongtext(String id) throws GranException {
		String result = "";
		for( Iterator it = adapters.iterator(); it.hasNext(); ) {
			LongtextAdapter longtextAdapter = (LongtextAdapter)it.next();
			// Each adapter receives the previous adapter's result, so with no adapters the method
			// returns "".
			result = longtextAdapter.getLongtextImpl(id, result);
		}
		return result;
	}
	
	private final void initFields() {
		this.adapters = null;
	}
	public LongtextAdapterManager( Collection adapters ) {
		this.initFields();
		this.adapters = adapters;
	}
}
