/*
 * Builds the Lucene document stored for one task: an id field and a text field that joins the task
 * name, its description and each message description, one per line. BaseIndexAdapter adds these
 * documents when indexing and searches the text field to find matching ids.
 */
package gran.app.adapter.kernel.index;

import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.exception.GranException;
import gran.tools.Logger;

import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class TaskDocument
{
    private static Logger log =  new Logger("gran.app.lucene.TaskDocument");


    private TaskDocument() {}

    public static Document Document(TaskCacheItem item, String encoding) throws GranException
    {
        Document doc = new Document();

        try {

            // searchKey reads this field back from hits, and deleteTaskImpl deletes documents by
            // it.
            doc.add(Field.Text("id", item.getTask().getId()));

            StringBuffer txt = new StringBuffer();

            // A null name or description becomes an empty line. For example, a null name with
            // description "x" starts the text as "\nx\n"; messages without a description add
            // nothing.
            txt.append((item.getTask().getName()!=null?item.getTask().getName():"")+'\n');
            txt.append((item.getDescription()!=null?item.getDescription():"")+'\n');

            Iterator msglist = item.getMessages().iterator();

            while (msglist.hasNext())
            {
                MessageCacheItem m = (MessageCacheItem)msglist.next();
                if( m.getDescription() != null )
                {
                    txt.append(m.getDescription()+'\n');
                }
            }
            doc.add(Field.Text("text", txt.toString())); 

        } 
        catch(Exception ex) 
        {
            // Any failure while reading the cache item, such as a missing task or message list,
            // ends up here as a GranException.
            throw new GranException(ex);            
        }
        return doc;
    }
}
