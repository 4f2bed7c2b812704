/*
 * Contract for long-text storage: creating returns a reference, and removing and reading both take
 * that reference.
 */
package gran.app.adapter.kernel.longtext;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

public interface LongtextAdapter extends KernelAdapter {
	public String  createLongtextImpl(String value) throws GranException;
	public void    removeLongtextImpl(String id) throws GranException;
	public String  getLongtextImpl(String id, String value) throws GranException;
}
