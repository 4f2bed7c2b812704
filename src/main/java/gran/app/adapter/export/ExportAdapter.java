package gran.app.adapter.export;

import gran.app.adapter.Adapter;
import gran.exception.GranException;

/**
 * Contract for adapters the ExportAdapterManager runs in turn for one task and the requesting
 * user.
 */
public interface ExportAdapter extends Adapter {

    /**
     * Method exportImpl
     *
     * @param taskId String
     * @param userId String
     */
    public void exportImpl(String taskId, String userId)
        throws GranException;

}
