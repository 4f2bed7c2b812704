/*
 * Builds an XML snapshot of a task and the tasks returned as its children, then saves it as a zip
 * archive in that task's upload directory. For each task id it reads the cached task item and
 * appends one defect element under the document root. Each defect holds core fields, lookup names,
 * user-defined fields, attachment names and messages. Dates are formatted with the exporting
 * user's date formatter. The finished document is serialized to a string and compressed to
 * export.zip, and then the task's cached attachments are invalidated.
 */
package gran.app.adapter.export;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.task.Attachment;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.tools.Logger;
import gran.tools.Zip;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.sf.hibernate.Session;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Basic Export Adapter
 *
 */
public class XMLExportAdapter implements ExportAdapter {

    /**
     * Declare class attribute log
     */
    private static Logger log = new Logger("gran.app.adapter.export.XMLExportAdapter");

    /**
     * Method init
     *
     */
    public boolean init() {
        // Needs no setup, so initialization always reports success.
        return true;
    }

    /**
     * Method getDescription
     *
     */
    public String getDescription() {
        // Fixed label for this adapter.
        return "Basic XML Export Adapter";
    }

    /**
     * Method exportImpl
     *
     * @param taskId
     * @param userId
     *
     * @throws GranException
     *
     */
    public void exportImpl(String taskId, String userId) throws GranException {
        // Every failure inside, including a GranException thrown below, is caught by the outer
        // catch and wrapped again in a new GranException.
        try {
            // The exporting user supplies both the date formatter used for every date field and
            // the locale for the budget text.
            UserCacheItem u = UserCacheManager.getInstance().find(userId);
            DateFormatter df = u.getUser().getDateFormatter();
            // The cast requires the returned collection to be an ArrayList. The requested task is
            // appended after its children, so its defect element is the last one in the document.
            Collection ids = (ArrayList) AdapterManager.getInstance().getTaskAdapterManager().getChildrenIdCollection(taskId);
            ids.add(taskId);
            // The whole tree is built in memory with Xerces; nothing is written to disk until
            // every task has been added and the document is serialized.
            DOMImplementation impl = new DOMImplementationImpl();
            Document doc = impl.createDocument(null, "trackstudio-export", null);
            Element root = doc.getDocumentElement();

            Iterator i = ids.iterator();
            while (i.hasNext()) {
                // Each id is resolved through the task cache, giving one defect element per id in
                // the collection's order.
                TaskCacheItem tci = TaskCacheManager.getInstance().find((String)i.next());
                Element defect = doc.createElement("defect");
                // Optional fields are emitted only when present, so a reader must treat a missing
                // child element as unset rather than empty.
                if (tci.getTask().getId() != null) {
                    Element item = doc.createElement("id");
                    item.appendChild(doc.createTextNode(tci.getTask().getId()));
                    defect.appendChild(item);
                }
                // parent_id holds only the parent task's id; a task without a parent gets no
                // parent_id element.
                if (tci.getTask().getParent() != null) {
                    Element item = doc.createElement("parent_id");
                    item.appendChild(doc.createTextNode(tci.getTask().getParent().getId()));
                    defect.appendChild(item);
                }
                if (tci.getTask().getShortname() != null) {
                    Element item = doc.createElement("shortname");
                    item.appendChild(doc.createTextNode(tci.getTask().getShortname()));
                    defect.appendChild(item);
                }
                // name is the only task field here written without a null check.
                Element item = doc.createElement("name");
                item.appendChild(doc.createTextNode(tci.getTask().getName()));
                defect.appendChild(item);

                // Budgets of 0.01 or less, including zero, are left out. The text comes from the
                // task item, formatted with the user's localized text format string.
                if (tci.getTask().getBudget() != null && tci.getTask().getBudget().floatValue() > 0.01) {
                    Element itbudget = doc.createElement("budget");
                    itbudget.appendChild(doc.createTextNode(tci.getBudgetFmt(I18n.getString(u.getUser(), "Messages.inc.TEXTFORMAT") ) ));
                    defect.appendChild(itbudget);
                }

                // Written only when the actual budget exceeds 0.01.
                if (tci.getActualBudget() != null && tci.getActualBudget().floatValue() > 0.01) {
                Element itabudget = doc.createElement("abudget");
                itabudget.appendChild(doc.createTextNode(tci.getActualBudgetFmt(u.getUser(), "text")));
                defect.appendChild(itabudget);
                }
                // Each date goes through the user's DateFormatter, so the date text in the export
                // depends on who runs it.
                if (tci.getTask().getSubmitdate() != null) {
                    Element itsubmitdate = doc.createElement("submitdate");
                    itsubmitdate.appendChild(doc.createTextNode(df.parse(tci.getTask().getSubmitdate())));
                    defect.appendChild(itsubmitdate);
                }

                if (tci.getLastUpdateDate() != null) {
                    Element itupdatedate = doc.createElement("updatedate");
                    itupdatedate.appendChild(doc.createTextNode(df.parse(tci.getLastUpdateDate())));
                    defect.appendChild(itupdatedate);
                }

                if (tci.getTask().getClosedate() != null) {
                    Element itclosedate = doc.createElement("closedate");
                    itclosedate.appendChild(doc.createTextNode(df.parse(tci.getTask().getClosedate())));
                    defect.appendChild(itclosedate);
                }

                if (tci.getTask().getDeadline() != null) {
                    Element itdeadline = doc.createElement("deadline");
                    itdeadline.appendChild(doc.createTextNode(df.parse(tci.getTask().getDeadline())));
                    defect.appendChild(itdeadline);
                }

                // priority,status,resolution,category
                if (tci.getPriority() != null) {
                    // Priority, category, status and resolution are exported by display name
                    // rather than id, and each one is skipped when unset.
                    Element itpriority = doc.createElement("priority");
                    itpriority.appendChild(doc.createTextNode(tci.getPriority().getName()));
                    defect.appendChild(itpriority);
                }
                if (tci.getCategory() != null) {
                    Element itcategory = doc.createElement("category");
                    itcategory.appendChild(doc.createTextNode(tci.getCategory().getName()));
                    defect.appendChild(itcategory);
                }
                if (tci.getStatus() != null) {
                    Element itstatus = doc.createElement("status");
                    itstatus.appendChild(doc.createTextNode(tci.getStatus().getName()));
                    defect.appendChild(itstatus);
                }
                if (tci.getResolution() != null) {
                    Element itresolution = doc.createElement("resolution");
                    itresolution.appendChild(doc.createTextNode(tci.getResolution().getName()));
                    defect.appendChild(itresolution);
                }

                if (tci.getSubmitter() != null) {
                    // Submitter and handler are also written by name, so the export does not carry
                    // user ids.
                    Element itsubmitter = doc.createElement("submitter");
                    itsubmitter.appendChild(doc.createTextNode(tci.getSubmitter().getName()));
                    defect.appendChild(itsubmitter);
                }
                // handler
                if (tci.getHandler() != null) {
                    Element ithandler = doc.createElement("handler");
                    ithandler.appendChild(doc.createTextNode(tci.getHandler().getName()));
                    defect.appendChild(ithandler);
                }
                // description
                if (tci.getDescription() != null) {
                    Element itdescription = doc.createElement("description");
                    itdescription.appendChild(doc.createTextNode(tci.getDescription()));
                    defect.appendChild(itdescription);
                }
                // number
                if (tci.getTask().getNumber() != null) {
                    // Written only when the task has a number.
                    Element itnumber = doc.createElement("number");
                    itnumber.appendChild(doc.createTextNode(tci.getTask().getNumber()));
                    defect.appendChild(itnumber);
                }
                // udfs
                if (tci.getUDFValues().size() > 0) {
                    // The TreeSet puts the values in their natural ordering, so UDFValue must be
                    // Comparable, and values that compare as equal collapse into one element.
                    Element udfc = doc.createElement("udfs");
                    HashMap udfValues = tci.getUDFValues();
                    Set udfsTree = new TreeSet(udfValues.values());
                    for (Iterator iter = udfsTree.iterator(); iter.hasNext();) {
                        UDFValue u2 = (UDFValue)iter.next();
                        // A value whose string form is null produces no udf element, so the udfs
                        // element can still be appended empty when every value is null.
                        String value = u2.getString(new DateFormatter(u.getUser()), tci);
                        if (value != null) {
                            Element nel = doc.createElement("udf");
                            // Caption and value are stored as attributes, so the serializer
                            // escapes any quotes or markup in them.
                            nel.setAttribute("name", u2.getUdf().getCaption());
                            nel.setAttribute("value", value);
                            udfc.appendChild(nel);
                        }
                    }
                    defect.appendChild(udfc);
                }

                // files
                Collection files = tci.getAttachments();
                // Only each attachment's name is exported; file contents are not placed in the
                // XML.
                if (!files.isEmpty()) {
                    Element filesc = doc.createElement("files");
                    Iterator ii = files.iterator();
                    while (ii.hasNext()) {
                        Attachment att = (Attachment)ii.next();
                        Element file = doc.createElement("file");
                        Element nel = doc.createElement("name");
                        nel.appendChild(doc.createTextNode(att.getName()));
                        file.appendChild(nel);
                        filesc.appendChild(file);
                    }
                    defect.appendChild(filesc);
                }
                // Messages

                Element messages = doc.createElement("messages");
                // Every defect gets a messages element, and it is appended even when there are no
                // messages.
                Collection msgs = tci.getMessages();
                log.assertVal(msgs != null, "listMessages() return null");
                if (!msgs.isEmpty()) {
                    // The Hibernate session is opened only when the task has messages. It is
                    // closed in the finally block whether or not building the elements throws, and
                    // any exception is wrapped in GranException.
                    Session session = Config.getInstance().getSessionFactory().openSession();
                    try {
                        Iterator ii = msgs.iterator();
                        while (ii.hasNext()) {
                            MessageCacheItem mci = (MessageCacheItem)ii.next();
                            Element message = doc.createElement("message");
                            // status, timestamp, user
                            Element status = doc.createElement("status");
                            // Status, timestamp and user are written for every message with no
                            // null checks, unlike the optional fields that follow.
                            status.appendChild(doc.createTextNode(mci.getMstatus().getName()));

                            message.appendChild(status);
                            Element time = doc.createElement("timestamp");
                            time.appendChild(doc.createTextNode(df.parse(mci.getMessage().getTime())));
                            message.appendChild(time);
                            Element user = doc.createElement("user");
                            // The author's name is looked up through the user cache by the id of
                            // the message's pruser user.
                            user.appendChild(doc.createTextNode(UserCacheManager.getInstance().find(mci.getPruser().getUser().getId()).getUser().getName()));
                            message.appendChild(user);

                            if (mci.getMessage().getHrs() != null) {
                                Element it = doc.createElement("time");
                                // Logged hours and the message budget are both rendered by
                                // HourFormatter with the same pattern string.
                                it.appendChild(doc.createTextNode(HourFormatter.format(mci.getMessage().getHrs(), "HH hh MM mm")));
                                message.appendChild(it);
                            }

                            // handler
                            if( mci.getHandler() != null ) {
                                Element m = doc.createElement("handler");
                                m.appendChild(doc.createTextNode(mci.getHandler().getName()));
                                message.appendChild(m);
                            }
                            // resolution
                            if( mci.getResolution() != null ) {
                                Element m = doc.createElement("resolution");
                                m.appendChild(doc.createTextNode(mci.getResolution().getName()));
                                message.appendChild(m);
                            }
                            // priority
                            if( mci.getPriority() != null ) {
                                Element m = doc.createElement("priority");
                                m.appendChild(doc.createTextNode(mci.getPriority().getName()));
                                message.appendChild(m);
                            }

                            // deadline

                            if( mci.getMessage().getDeadline() != null ) {
                                Element ideadline = doc.createElement("deadline");
                                ideadline.appendChild(doc.createTextNode(df.parse(mci.getMessage().getDeadline())));
                                message.appendChild(ideadline);
                            }


                            // duration
                            if (mci.getMessage().getBudget() != null) {
                                Element dur = doc.createElement("budget");
                                dur.appendChild(doc.createTextNode(HourFormatter.format(mci.getMessage().getBudget(), "HH hh MM mm")));
                                message.appendChild(dur);
                            }
                            // messages/description
                            String msgt = mci.getDescription();
                            if (msgt != null) {
                                Element text = doc.createElement("description");
                                text.appendChild(doc.createTextNode(msgt));
                                message.appendChild(text);
                            }

                            // A message is attached only after all of its optional children have
                            // been added.
                            messages.appendChild(message);
                        }
                    } catch (Exception e) {
                        throw new GranException(e);
                    } finally {
                        session.close();
                    }
                }
                // The defect is attached to the root only when all of its parts are built, so an
                // exception leaves no partial defect behind.
                defect.appendChild(messages);

                root.appendChild(defect);
            }

            // Serialization starts only after every defect is built, so a failure on any task
            // aborts the export before anything is zipped.
            StringWriter s = new StringWriter();
            try {
                // The configured encoding is named in the XML declaration, and the true flag turns
                // on indented output.
                OutputFormat format = new OutputFormat(doc, Config.getInstance().getEncoding(), true);
                XMLSerializer serial = new XMLSerializer(s, format);
                serial.serialize(doc);
            } catch (IOException e) {
                // A serialization error fails the export, so no incomplete XML is zipped below.
                log.debug(e.toString());
                throw new GranException(e);
            } finally {
                // Flushing a StringWriter has no effect on its buffered text, so s.toString()
                // below still returns the full document.
                s.flush();
            }
            log.debug("Save zipped file");
            // For example, an upload dir of /data/upload and task id 42 give /data/upload/42/, and
            // the archive goes to /data/upload/42/export.zip.
            String path = Config.getInstance().getUploadDir() + '/' + taskId + '/';
            File f = new File(path);
            // Creates the task directory and any missing parents; its boolean result is not
            // checked.
            f.mkdirs();
            // Every export of the same task writes to the same file name, export.zip, in that
            // directory.
            Zip.compress(s.toString(), path + "export.zip");

            // Runs only after the archive is written, so the task's cached attachments are not
            // served from their state before the export.
            TaskCacheManager.getInstance().invalidateAttachments(taskId);

        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
