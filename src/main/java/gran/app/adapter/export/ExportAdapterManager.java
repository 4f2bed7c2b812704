/*
 * Fans an export request out to each adapter in the collection given at construction, calling
 * exportImpl with the same task and user ids.
 */
package gran.app.adapter.export;

import gran.exception.GranException;

import java.util.Collection;
import java.util.Iterator;

public class ExportAdapterManager {
    private Collection adapters;

    public void export(String taskId, String userId)
        throws GranException {
        // Adapters run in the collection's iteration order, and a GranException from one stops the
        // loop before later adapters run.
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ExportAdapter ad = (ExportAdapter)i.next();
            ad.exportImpl(taskId, userId);
        }
    }

    private final void clearAdapters() {
        adapters = null;
    }

    public ExportAdapterManager(Collection adapters) {
        clearAdapters();
        this.adapters = adapters;
    }
}
