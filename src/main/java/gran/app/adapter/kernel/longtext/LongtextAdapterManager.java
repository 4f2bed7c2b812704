package gran.app.adapter.kernel.longtext;

import gran.exception.GranException;

import java.util.Collection;
import java.util.Iterator;

public class LongtextAdapterManager {
	private Collection wa;
	public String createLongtext(String value) throws GranException {
		String result = "";
		for( Iterator it = wa.iterator(); it.hasNext(); ) {
			LongtextAdapter longtextAdapter = (LongtextAdapter)it.next();
			result = longtextAdapter.createLongtextImpl(value);
		}
		return (result.length() == 0 ? null : result);
	}
	
	public void removeLongtext(String id) throws GranException {
		for( Iterator it = wa.iterator(); it.hasNext(); ) {
			LongtextAdapter longtextAdapter = (LongtextAdapter)it.next();
			longtextAdapter.removeLongtextImpl(id);
		}
	}
	
	public String getLongtext(String id) throws GranException {
		String result = "";
		for( Iterator it = wa.iterator(); it.hasNext(); ) {
			LongtextAdapter longtextAdapter = (LongtextAdapter)it.next();
			result = longtextAdapter.getLongtextImpl(id, result);
		}
		return result;
	}
	
	private final void initFields() {
		this.wa = null;
	}
	public LongtextAdapterManager( Collection wa ) {
		this.initFields();
		this.wa = wa;
	}
}
