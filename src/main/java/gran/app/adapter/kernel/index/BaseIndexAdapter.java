/*
 * Keeps a Lucene full-text index of tasks in a directory under the configured upload dir and
 * answers searches with matching task ids. indexImpl builds the index from every task in the
 * database once, then writes a flag file so later calls do nothing. indexTaskImpl, deleteTaskImpl
 * and reIndexTaskImpl update single tasks, and each one works only when the index already exists
 * and is unlocked, logging and returning otherwise. searchImpl runs a query for name and
 * description through searchKey and intersects the two sets of ids. Per-task update errors are
 * printed rather than thrown.
 */
package gran.app.adapter.kernel.index;

import gran.app.Config;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Task;
import gran.tools.BaseWrapper;
import gran.tools.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.sf.hibernate.Session;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.TokenMgrError;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

public class BaseIndexAdapter implements gran.app.adapter.kernel.index.IndexAdapter
{
    private static Logger log =  new Logger("gran.app.adapter.kernel.index.BaseIndexAdapter");

    /**
     * Index directory and flag file names, each resolved against Config's upload dir on every use.
     */
    private static String INDEXDIR = "index";
    private static String SKIPFLAG = "skipindex.flag";
    /**
     * Filled lazily by getEncoding from Config on first use and then reused.
     */
    private String encoding = null;

    public String getEncoding()
    {
        if(encoding==null)
        {
            encoding =  Config.getInstance().getEncoding();
        }
        return encoding;
    }


    public boolean init()
    {
        return true;
    }

    public String getDescription()
    {
        return "Base Index Kernel Adapter";
    }
    
    /**
     * Synchronized so two full builds cannot write the index at once on the same adapter instance.
     */
    public synchronized void indexImpl() throws GranException
    {
        log.call("indexImpl called");
        Date start;
        // an existing skip flag means the full index has already been built
        File finfo = new File(Config.getInstance().getUploadDir()+'/'+SKIPFLAG);
        if( finfo.exists() )
        {
            return;
        }
        try
        {
            start = new Date();
            
            // The third argument true makes Lucene create a new index, replacing any index already
            // in the directory.
            IndexWriter writer =
                new IndexWriter(
                    Config.getInstance().getUploadDir()+'/'+INDEXDIR,
                    new StandardAnalyzer(), true);
            try
            {
                // A higher merge factor than the 5 in indexTaskImpl suits this bulk load; optimize
                // then merges the segments into one.
                writer.mergeFactor = 20;
                indexDocs(writer);
                writer.optimize();
            }
            finally
            {
                writer.close();
            }

            // Reached only when indexing and closing succeeded, so a failed build leaves no flag
            // and the next call rebuilds from scratch.
            finfo.createNewFile();
 
            Date end = new Date(); 
            log.debug(end.getTime() - start.getTime() + " total milliseconds");
        }
        catch(Exception ex)
        {
            throw new GranException(ex);
        }
    }


    /**
     * Streams every Task through a Hibernate session and adds one document per task, built from a
     * TaskCacheItem. A failure on one task is printed and skipped so the rest still get indexed,
     * and the session is always closed.
     */
    private final void indexDocs(IndexWriter writer) throws Exception
    {
        Session sess =  Config.getInstance().getSessionFactory().openSession();
        try
        {
            String hql = "select tsk from tsk in class gran.model.Task";
            Iterator tasklist = sess.iterate(hql);
            while (tasklist.hasNext())
            {
                try
                {
                    Task tsk = (Task)tasklist.next();
                    TaskCacheItem titem = new TaskCacheItem(tsk.getId());

                    log.debug("index task " + tsk.getId());

                    writer.addDocument(TaskDocument.Document(titem, getEncoding()));
                    TaskCacheManager.getInstance().invalidateWhenIndex(tsk.getId());
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch(Exception ex)
        {
            throw new GranException(ex);
        }
        finally
        {
            sess.close();
        }
    }


    /**
     * Blank or null terms are ignored; with both given, only ids found by both searches remain.
     * Example: name hits [1,2,3] and description hits [2,4] give [2]. With neither given the
     * result is null. Because searchKey returns an empty list when the index is missing, an
     * intersection then comes out empty.
     */
    public ArrayList searchImpl( String nameLike, String descriptionLike, ArrayList ret) throws GranException
    {
        log.debug("searchImpl called");
        ArrayList result=null;

        try
        {
            if(nameLike!=null && !nameLike.trim().equals(""))
                result = searchKey(nameLike);

            if(descriptionLike!=null && !descriptionLike.trim().equals(""))
            {
                ArrayList result2 = searchKey(descriptionLike);
                if(result!=null)
                {
                    result.retainAll( result2 );
                }
                else
                {
                    result=result2;
                }
            }

            return result;
        }
        catch(Exception ex)
        {
            throw new GranException(ex);
        }        
    }

    /**
     * Deleting before adding keeps one document per task id, since indexTaskImpl only appends.
     * Both calls check the index state again themselves.
     */
    public void reIndexTaskImpl(String tsk)
    {
        log.debug("reIndexTaskImpl called");
        try 
        {
            if(IndexReader.indexExists(Config.getInstance().getUploadDir()+'/'+INDEXDIR)
                && !IndexReader.isLocked(Config.getInstance().getUploadDir()+'/'+INDEXDIR))
            {
                Date start;
                Date end;
                start = new Date();
                deleteTaskImpl( tsk );
                indexTaskImpl( tsk );
                end = new Date();
                log.debug(end.getTime() - start.getTime() + " total milliseconds");
            }
            else
            {
                log.debug("Index does not exist or locked!");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * create=false appends to the existing index. Calling this twice for one task without deleting
     * first leaves two documents with the same id.
     */
    public void indexTaskImpl(String tsk)
    {
        log.debug("indexTaskImpl called");
        IndexWriter writer =null;
        try
        {    
            if(IndexReader.indexExists(Config.getInstance().getUploadDir()+'/'+INDEXDIR)
                 && !IndexReader.isLocked(Config.getInstance().getUploadDir()+'/'+INDEXDIR))
            {
                log.debug("index task with id " + tsk);

                writer = new IndexWriter(
                        Config.getInstance().getUploadDir()+'/'+INDEXDIR,
                        new StandardAnalyzer(), false);
                try
                {
                    writer.mergeFactor = 5;

                    // The document is built from the cached copy of the task, not from a fresh
                    // database read as in indexDocs.
                    TaskCacheItem titem = TaskCacheManager.getInstance().find(tsk);
                    writer.addDocument(TaskDocument.Document(titem, getEncoding()));
                }
                finally
                {
                    writer.close();
                }
            }
            else
            {
                log.debug("Index does not exist or locked!");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every document whose id field holds the term tsk; delcnt is 0 when none match.
     */
    public void deleteTaskImpl( String tsk )
    {
        log.debug("deleteTaskImpl called");
        IndexReader reader = null;
        try 
        {
            if(IndexReader.indexExists(Config.getInstance().getUploadDir()+'/'+INDEXDIR)
                 && !IndexReader.isLocked(Config.getInstance().getUploadDir()+'/'+INDEXDIR))
            {
                log.debug("delete from index task with id " + tsk);

                reader = IndexReader.open(Config.getInstance().getUploadDir()+'/'+INDEXDIR);
                try
                {
                    Term term = new Term("id", tsk);
                    int delcnt = reader.delete(term);
                    log.debug("deleted " + delcnt + " documents containing " + term);
                }
                finally
                {
                    reader.close();
                }
            }
            else
            {
                log.debug("Index does not exist or locked!");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Decodes the key with BaseWrapper, parses it as a query on the text field and collects
     * distinct ids in hit order. A missing or locked index, or a query that fails to parse or
     * tokenize, yields an empty list; other errors are wrapped in GranException.
     */
    private final ArrayList searchKey( String key) throws GranException
    {
        log.debug("searchKey called");
        ArrayList task = new ArrayList();
        try
        {


            if(IndexReader.indexExists(Config.getInstance().getUploadDir()+'/'+INDEXDIR)
               && !IndexReader.isLocked(Config.getInstance().getUploadDir()+'/'+INDEXDIR))
            {
                Searcher searcher = new IndexSearcher(Config.getInstance().getUploadDir()+'/'+INDEXDIR);
                try
                {
                    StandardAnalyzer analyzer = new StandardAnalyzer();

                    Query query = QueryParser.parse( BaseWrapper.decodeString( key ), "text", analyzer);

                    log.debug("Searching for: " + BaseWrapper.decodeString(key) );
                    log.debug("Searching for (query): " + query.toString("utf-8"));

                    Hits hits = searcher.search( query );
                    log.debug( hits.length() + " total matching documents" );
                    for (int i=0; i<hits.length(); i++)
                    {
                        String id = hits.doc(i).get("id");
                        // Drops repeat ids, which occur when a task has more than one document in
                        // the index.
                        if( id != null && !task.contains( id ) )
                        {
                            task.add( id );
                        }
                    }
                }
                finally
                {
                    searcher.close();
                }
            }
            else
            {
                log.debug("Index does not exist or locked!");
            }
        }
        catch(ParseException pe)
        {
            log.debug(" caught a " + pe.getClass() +
                 "\n with message: " + pe.getMessage());
        }
        catch(TokenMgrError tme)
        {
            log.debug(" caught a " + tme.getClass() +
                 "\n with message: " + tme.getMessage());
        }
        catch(Exception ex)
        {
            log.debug(" caught a " + ex.getClass() +
                 "\n with message: " + ex.getMessage());
            throw new GranException(ex);
        }
        return task;
    }
}
