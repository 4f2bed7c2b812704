/*
 * Declares the operations that each mail-import adapter provides to MailImportAdapterManager,
 * which calls them in order and passes the running result (the record found, the id created, or
 * the collection built) from one adapter to the next.
 */
package gran.app.adapter.kernel.mailimport;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;
import gran.model.MailImport;

import java.util.Collection;

public interface MailImportAdapter extends KernelAdapter {

    public void deleteImpl(String tid) throws GranException;

    public MailImport getRecordImpl(String tid,MailImport temp) throws GranException;
    
    public void updateRecordImpl(String mailImportId, String keywords, String searchin, String setCategory) throws GranException;
    
    public String createRecordImpl(String tid, String keywords, String searchin, String setCategory,String previousId) throws GranException;
    
    public Collection getRecordsImpl(Collection temp) throws GranException;
    
    public Collection getEmailTypesImpl() throws GranException;
    
}
