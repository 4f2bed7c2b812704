/*
 * Forwards index operations to every adapter in the given collection in iteration order. Full
 * indexing and search can throw GranException and stop the loop. The per-task update methods
 * declare no exception, so every adapter is called.
 */
package gran.app.adapter.kernel.index;

import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class IndexAdapterManager 
{
    private Collection adapters = null;

    public void index() throws GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            IndexAdapter adapter = (IndexAdapter)it.next();
            adapter.indexImpl();
        }
    }
    
    public void reIndexTask(String tsk) 
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            IndexAdapter adapter = (IndexAdapter)it.next();
            adapter.reIndexTaskImpl( tsk );
        }
    }
    public void indexTask(String tsk) 
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            IndexAdapter adapter = (IndexAdapter)it.next();
            adapter.indexTaskImpl( tsk );
        }
    }
    public void deleteTask( String tsk )
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            IndexAdapter adapter = (IndexAdapter)it.next();
            adapter.deleteTaskImpl( tsk );
        }
    }

    /**
     * Each adapter gets the previous adapter's list, null for the first, and the last adapter's
     * return is the result; with no adapters it is null.
     */
    public ArrayList search(String name, String description) throws GranException
    {
        ArrayList value = null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            IndexAdapter adapter = (IndexAdapter)it.next();
            value=adapter.searchImpl(name, description, value);
        }
        return value;
    }


    private final void clearAdapters()
    {
        this.adapters = null;
    }

    public IndexAdapterManager(Collection adapters)
    {
        clearAdapters();
        this.adapters = adapters;
    }
}
