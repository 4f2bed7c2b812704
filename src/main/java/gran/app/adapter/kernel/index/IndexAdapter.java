/*
 * Declares the full-index, single-task update and id-search operations that IndexAdapterManager
 * invokes on each configured index adapter.
 */
package gran.app.adapter.kernel.index;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

import java.util.ArrayList;

public interface IndexAdapter extends KernelAdapter
{
    public void indexImpl() throws GranException;

    public ArrayList searchImpl(String name, String description, ArrayList task) throws GranException;

    public void reIndexTaskImpl(String tsk);

    public void indexTaskImpl(String tsk);

    public void deleteTaskImpl( String tsk );
}
