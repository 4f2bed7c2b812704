/*
 * Stores and reads MailImport records through Hibernate, and each call opens its own session and
 * closes it in a finally block. Delete and single-record lookup find the record by its task id and
 * use only the first match. Update addresses the record by its own id. Create builds a new record
 * with a generated hex UUID, linking the category loaded by id and the task taken from the task
 * cache. Listing appends all MailImport rows to the collection it is given, and a separate query
 * returns all EmailType rows. Failures are rethrown as GranException.
 */
package gran.app.adapter.kernel.mailimport;

import gran.app.Config;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Category;
import gran.model.MailImport;
import gran.tools.Logger;

import java.util.Collection;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

public class BaseMailImportAdapter implements MailImportAdapter {

    private static Logger log = new Logger("gran.app.adapter.kernel.mailimport.BaseMailImportAdapter");

    /**
     * Needs no setup, so it always reports success.
     */
    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Base MailImport Kernel Adapter";
    }

    /**
     * Deletes the MailImport of task tid inside one transaction. A null tid returns at once, and a
     * task with no record commits with nothing deleted.
     */
    public void deleteImpl(String tid) throws GranException {
        log.debug("delete called");
        if (tid == null) {
            return;
        }
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                Transaction tx = sess.beginTransaction();
                MailImport temp = null;
                try {
                    List tempList = sess.find("from m in class gran.model.MailImport where m.task=?", tid,
                            Hibernate.STRING);
                    // Only the first match is used, so if a task has more than one record, the
                    // others are left in place.
                    if (tempList.size() > 0)
                        temp = (MailImport) tempList.get(0);
                    if (temp != null)
                        sess.delete(temp);
                    sess.flush();
                } catch (Exception e) {
                    // Any failure in lookup, delete or flush rolls back. The message names the
                    // record id if the record was found, and the task id otherwise.
                    tx.rollback();
                    throw new GranException("MailImport record " + (temp != null ? temp.getId() : tid) + " could not be deleted");
                }
                tx.commit();
            }

            finally {
                sess.close();
            }
        } catch (Exception e) {
            // Every error, including the GranException thrown above, is rewrapped with only its
            // message kept.
            throw new GranException(e.getMessage());
        }
    }

    /**
     * A record already found by an earlier adapter in the chain is returned untouched, and no
     * query runs. Otherwise the first MailImport of task tid is read, or null is returned if there
     * is none.
     */
    public MailImport getRecordImpl(String tid,MailImport temp) throws GranException {
        if(temp!=null)
            return temp;
        try {
            log.debug("getRecordCollection called");

            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List t = sess.find("from m in class gran.model.MailImport where m.task=?", tid, Hibernate.STRING);
                if (t.size() > 0) {
                    temp = (MailImport) t.get(0);
                }
            } catch (Exception e) {
                throw new GranException(e);
            } finally {

                sess.close();
            }
            return temp;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Sets keywords, search scope and category on one record in a single transaction. searchin
     * must parse as an integer, such as "2"; otherwise the NumberFormatException rolls the update
     * back.
     */
    public void updateRecordImpl(String mailImportId, String keywords, String searchin, String setCategory) throws GranException {
        log.debug("updateRecord called");

        try {

            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tx = sess.beginTransaction();
            try {

                // This is the MailImport's own id, not a task id as in delete and get. A
                // missing id fails and is rolled back.
                MailImport temp = (MailImport) sess.load(MailImport.class, mailImportId);
                temp.setKeywords(keywords);
                temp.setSearchIn(new Integer(searchin));

                // The record is tied to the Category whose id is setCategory, loaded in the same
                // session as the record.
                temp.setCategory((Category) sess.load(Category.class, setCategory));

                sess.flush();
                tx.commit();

            } catch (Exception e) {
                tx.rollback();
                throw new GranException(e);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Inserts a new MailImport for task tid and returns its generated id. searchin must parse as
     * an integer, or the transaction is rolled back.
     */
    public String createRecordImpl(String tid, String keywords, String searchin, String setCategory,String previousId) throws GranException {
        String id = null;
        log.debug("createRecord called");

        try {

            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tx = sess.beginTransaction();
            try {
                // The id is generated here, before saving, so that it can be returned to the
                // caller after the commit.
                id = (String) new UUIDHexGenerator().generate(null, null);

                MailImport temp = new MailImport(id, keywords, new Integer(searchin), (Category) sess.load(Category.class, setCategory),TaskCacheManager.getInstance().find(tid).getTask());

                sess.save(temp);
                tx.commit();

            } catch (Exception e) {
                tx.rollback();
                throw new GranException(e);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }

        return id;
    }

    /**
     * Appends every MailImport row to the caller's collection and returns that same collection, so
     * results from several adapters accumulate in it.
     */
    public Collection getRecordsImpl(Collection temp) throws GranException {

        try {
            log.debug("getRecords called");

            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                List t = sess.find("from m in class gran.model.MailImport");
                temp.addAll(t);
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
                sess.close();
            }
            return temp;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Returns the query's list of all EmailType rows directly. The session is closed before the
     * caller iterates the list.
     */
    public Collection getEmailTypesImpl() throws GranException {

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                return sess.find("from e in class gran.model.EmailType");
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
