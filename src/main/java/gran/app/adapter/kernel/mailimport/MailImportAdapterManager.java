/*
 * Sends each mail-import operation to every adapter in the collection given at construction, in
 * iteration order. Lookup, creation and listing pass the previous adapter's result into the next
 * call, so a later adapter can keep, extend or replace it. Delete and update simply call each
 * adapter in turn with the same arguments. An empty collection makes getRecord and createRecord
 * return null and the other methods return an empty list. A null collection makes every call fail
 * when it asks for an iterator.
 */
package gran.app.adapter.kernel.mailimport;

import gran.exception.GranException;
import gran.model.MailImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MailImportAdapterManager {

    private Collection adapters;

    public void delete(String tid) throws GranException {
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MailImportAdapter ad = (MailImportAdapter) i.next();
            ad.deleteImpl(tid);
        }
    }

    /**
     * Each adapter sees what the earlier ones returned. In BaseMailImportAdapter, a record that is
     * already found skips the query.
     */
    public MailImport getRecord(String tid) throws GranException {
        MailImport temp = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MailImportAdapter ad = (MailImportAdapter) i.next();
            temp = ad.getRecordImpl(tid,temp);
        }
        return temp;
    }

    public void updateRecord(String mailImportId,String keywords,String searchin, String setCategory) throws GranException {
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MailImportAdapter ad = (MailImportAdapter) i.next();
            ad.updateRecordImpl(mailImportId,keywords,searchin, setCategory);
        }
    }
    
    public String createRecord(String tid,String keywords,String searchin, String setCategory) throws GranException {
        String temp=null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MailImportAdapter ad = (MailImportAdapter) i.next();
            // The id returned by the previous adapter is passed as previousId; the first adapter
            // gets null.
            temp=ad.createRecordImpl(tid,keywords,searchin, setCategory, temp);
        }
        return temp;
    }
    
    public Collection getRecords() throws GranException {
        // The list starts empty, and each adapter returns it, possibly with more rows appended.
        Collection temp = new ArrayList();
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MailImportAdapter ad = (MailImportAdapter) i.next();
            temp = ad.getRecordsImpl(temp);
        }
        return temp;
    }
    
    /**
     * Each adapter's result replaces the previous one, so only the last adapter's collection is
     * returned.
     */
    public Collection getEmailTypes() throws GranException {
        Collection temp = new ArrayList();
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MailImportAdapter ad = (MailImportAdapter) i.next();
            temp = ad.getEmailTypesImpl();
        }
        return temp;
    }

    private final void initFields() {
        adapters = null;
    }

    /**
     * initFields clears the field before the constructor stores the given collection, which is
     * kept by reference.
     */
    public MailImportAdapterManager(Collection adapters) {
        initFields();
        this.adapters = adapters;
    }
}
