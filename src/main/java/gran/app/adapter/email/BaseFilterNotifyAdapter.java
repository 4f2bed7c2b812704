/*
 * Builds and sends filter-triggered task notification e-mails for one user. getMsgTextImpl picks
 * an HTML or plain-text MsgFormat from the user's e-mail type and joins its intro, task header,
 * optional subtask list and message history. getMsgSubjectImpl and getMsgTypeImpl supply the
 * matching subject and MIME type. sendMsgImpl does not call these directly; it goes back through
 * FilterNotifyAdapterManager, so it sends whatever the whole adapter chain produces.
 */
package gran.app.adapter.email;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.TaskList;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.MailWriter;

import java.util.Collection;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

public class BaseFilterNotifyAdapter implements FilterNotifyAdapter {

    private static Logger log = new Logger("gran.app.adapter.email.BaseFilterNotifyAdapter");

    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Base Filter Notify Adapter";
    }


    /**
     * Ignores in, so when this adapter runs in the manager's chain, its text replaces whatever
     * earlier adapters produced. Every failure, including the invalid e-mail type thrown below, is
     * wrapped again in a new GranException by the catch.
     */
    public String getMsgTextImpl(final String operId, final String filterValueId, final String userId, final String taskId, final String in) throws GranException {
        StringBuffer msgText = new StringBuffer();
        MsgFormat msgFormat = null;
        try {
            UserCacheItem user = UserCacheManager.getInstance().find(userId);
            FValue fValue = AdapterManager.getInstance().getFilterAdapterManager().getFValue(filterValueId);
            // E-mail type id "1" selects HTML formatting and "2" selects plain text. Any other id
            // aborts with an exception, whereas getMsgTypeImpl returns an empty type for the same
            // case.
            if (user.getUser().getEmailType().getId().equals("1")) {
                msgFormat = new HtmlMsgFormat(user.getUser(), taskId, fValue);
            } else {
                if (user.getUser().getEmailType().getId().equals("2")) {
                    msgFormat = new TextMsgFormat(user.getUser(), taskId, fValue);
                } else {
                    throw new GranException("Invalid Email Type");
                }
            }
            TaskCacheItem ti = TaskCacheManager.getInstance().find(taskId);
            user.getUser();

            String iText = msgFormat.getIText(operId);
            msgText.append(iText);

            String taskHeader = msgFormat.getTaskHeader(ti);
            msgText.append(taskHeader);

            // Subtasks come from the filter value's task list, and the section is appended only
            // when that list is non-null and non-empty.
            Collection subtasks = new TaskList(taskId, userId).getTaskList(fValue, true);
            String subTasksString;
            if (subtasks != null && !subtasks.isEmpty()) {
                subTasksString = msgFormat.getSubtasks(subtasks);
                msgText.append(subTasksString);
            }

            Collection msg = AdapterManager.getInstance().getStepAdapterManager().listMessages(taskId, userId);
            log.assertVal(msg != null, "listMessages() return null");
            // The form flag passed to getMessages is true only when the user holds MESSAGE_CREATE
            // and the configuration enables form mail notification.
            boolean paramsFormMailNotification = false;
            if (user.canAction("MESSAGE_CREATE") && Config.getInstance().isFormMailNotification()) {
                paramsFormMailNotification = true;
            }
            String msges = msgFormat.getMessages(msg, paramsFormMailNotification, ti);
            msgText.append(msges);
        } catch (Exception e) {
            throw new GranException(e);
        }
        return msgText.toString();
    }

    /**
     * Ignores subjectIn and builds subject<project>:name #number. For example, subject "" with
     * project Web, task Login and number 42 gives "<Web>:Login #42".
     */
    public String getMsgSubjectImpl(final String taskId, final String userId, final String subject, final String subjectIn) throws GranException {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(" #").append(TaskCacheManager.getInstance().find(taskId).getTask().getNumber());
            StringBuffer out = new StringBuffer();
            out.append(subject).append('<').append(AdapterManager.getInstance().getTaskAdapterManager().getProjectName(taskId)).append(">:").append(TaskCacheManager.getInstance().find(taskId).getTask().getName()).append(sb.toString());
            return out.toString();
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Maps the same e-mail type ids as getMsgTextImpl to a MIME type and ignores the incoming
     * msgType. An unknown id yields an empty string instead of an error.
     */
    public String getMsgTypeImpl(String userId, String msgType) throws GranException {
        try {
            UserCacheItem user = UserCacheManager.getInstance().find(userId);
            if (user.getUser().getEmailType().getId().equals("1")) {
                return "text/html";
            } else {
                if (user.getUser().getEmailType().getId().equals("2")) {
                    return "text/plain";
                } else {
                    return "";
                }
            }

        } catch (Exception e) {
            throw new GranException(e);
        }
    }


    public void sendMsgImpl(String operId, final String filterValueId, final String userId, final String taskId) throws GranException {
        try {

            log.call("sendByMail");
            User user = UserCacheManager.getInstance().find(userId).getUser();
            Session session = Config.getInstance().getSession();
            // A user with no e-mail address is skipped silently, and nothing is built or sent.
            if (user.getEmail() == null || user.getEmail().length() <= 0) return;
            MailWriter mailWriter = new MailWriter(session);


            log.debug("Send message to " + user.getEmail());
            // Subject, text and type are taken from the manager, so every registered adapter
            // contributes. The subject starts from an empty base and is decoded before use.
            String subject = BaseWrapper.decodeString(AdapterManager.getInstance().getFilterNotifyAdapterManager().getMsgSubject(taskId, userId, ""));
            String text = AdapterManager.getInstance().getFilterNotifyAdapterManager().getMsgText(operId, filterValueId, userId, taskId);
            String type = AdapterManager.getInstance().getFilterNotifyAdapterManager().getMsgType(userId);
            // A null text from the chain suppresses sending. The recipient's display name is
            // encoded with the charset named by a system property, and the body with the
            // configured encoding.
            if (text != null) {
                mailWriter.send(mailWriter.getDefaultFrom(), new InternetAddress[]{new InternetAddress(user.getEmail(), user.getName(), System.getProperty("trackstudio.encoding"))}, null, null, subject, text, null, Config.getInstance().getEncoding(), "8bit", type, 3);
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
