/*
 * Builds the plain-text bodies of task notification emails, with every row ending in CRLF and
 * sections framed by 72-character rule lines. The constructor resolves the user's ACL and
 * permission flags, a date formatter and the task's user-defined field map once, and the rendering
 * methods read these shared fields rather than checking access again. getTaskHeader describes the
 * task named by taskid, getSubtasks renders each given task through the filter-driven getTask, and
 * getMessages and getMessageText print message histories. Labels come from I18n for the user and
 * are padded by getSpace so values line up in one column.
 */
package gran.app.adapter.email;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.filter.FValue;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class TextMsgFormat implements MsgFormat {
	private static Logger log = new Logger("gran.app.adapter.email.TextMsgFormat");
	
	/**
	 * Sets the length of every rule line and, halved, the label column width used by getSpace.
	 */
	private static int WIDTH = 72;
	private static char CHAR='+';
	private static String RN = "\r\n";
	protected String taskid;
	protected boolean vABACL;
	/**
	 * Passed with messageView to getLink, so the header link depends on both flags.
	 */
	protected boolean taskView;
	protected boolean uploadView;
	protected boolean taskDelete;
	protected boolean messageView;
	protected boolean messageDelete;
	protected boolean taskUDFView;
	protected boolean subtasksView;
	protected User user;
	protected FValue fValue;
	/**
	 * Values of the constructor task's user-defined fields; getTask takes from them the set of
	 * fields listed for every rendered subtask, and looks up each subtask's own value by field id.
	 */
	HashMap udfcol;
	private DateFormatter df;
		
	/**
	 * Appends CRLF so caller-supplied text ends with the same line break as the generated rows.
	 */
	public String getIText(String text) throws GranException {
		return text + RN;
	}

	/**
	 * Returns WIDTH copies of c followed by CRLF, e.g. getLine("=") gives 72 equals signs and a
	 * line break, 74 characters in all.
	 */
	private final String getLine(String c)
	{
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<WIDTH;i++)
			sb.append(c);
		sb.append(RN);
		
		return sb.toString();
	}

	// pads the label with spaces up to half the line width
	private final String getSpace(String c)
	{
		StringBuffer sb = new StringBuffer();
		
		// The loop runs 36 minus the label length times, so a 6-character label gets 30 spaces and
		// its value starts at column 37, while a label of 36 characters or more gets no padding
		// and the value follows it directly.
		for(int i=0;i<WIDTH/2 - c.length();i++)
			sb.append(" ");
		return c + sb.toString();
	}
	
	/**
	 * Writes a title block with the decoded name and link, then number, ancestor path and alias;
	 * the remaining rows appear only when vABACL is set, and the closing rule is written even when
	 * they are skipped.
	 */
	public String getTaskHeader(TaskCacheItem taskci) throws GranException {
		log.call("getTaskHeader");
		StringBuffer text = new StringBuffer();

		text.append(getLine("="));
		text.append(BaseWrapper.decodeString(taskci.getTask().getName())+RN);
		text.append(taskci.getLink(Config.getInstance().getSiteURL(), taskView, messageView)+RN);
		text.append(getLine("="));
		
		text.append(getSpace(I18n.getString(user,"Notify.java.TASKNUMBER")) + taskci.getTaskNumber()+RN);
		
		StringBuffer path=new StringBuffer();
		
		// The chain is requested with a null start; each entry is prefixed " => ", so a chain of A
		// then B prints " => A => B".
		Iterator itb=AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(null,this.taskid).iterator();
		
		while(itb.hasNext()){
			TaskCacheItem tp=(TaskCacheItem)itb.next();
			path.append(new StringBuffer(" => ").append(tp.getTask().getName()));
		}
				
		text.append(getSpace(I18n.getString(user,"Notify.java.PATH")) + path.toString()+RN);
		
		if(taskci.getTask().getShortname() != null && !taskci.getTask().getShortname().equals(""))
			text.append(getSpace(I18n.getString(user,"Notify.java.ALIAS")) + BaseWrapper.decodeString(taskci.getTask().getShortname())+RN);
		
		if (this.vABACL) {
			// Budgets at or below 0.01 count as unset, so a budget of 0.005 prints no row; the
			// actual budget uses the far smaller threshold 0.00001.
			if (taskci.getTask().getBudget()!=null && taskci.getTask().getBudget().floatValue()> 0.01)
				text.append(getSpace(I18n.getString(user,"Notify.java.BUDGET"))+taskci.getBudgetFmt(I18n.getString(user,"Messages.inc.TEXTFORMAT"))+RN);
			if (taskci.getActualBudget() > 0.00001)
				text.append(getSpace(I18n.getString(user,"Notify.java.ABUDGET"))+taskci.getActualBudgetFmt(user,"text")+RN);
			if (taskci.getTask().getSubmitdate() != null)
				text.append(getSpace(I18n.getString(user,"Notify.java.SUBMIT_DATE"))+
											this.df.parse(taskci.getTask().getSubmitdate())+RN);
			if (taskci.getLastUpdateDate() != null)
				text.append(getSpace(I18n.getString(user,"Notify.java.UPDATE_DATE")) +
											this.df.parse(taskci.getLastUpdateDate())+RN);
			if (taskci.getTask().getClosedate() != null)
				text.append(getSpace(I18n.getString(user,"Notify.java.CLOSE_DATE")) +
											this.df.parse(taskci.getTask().getClosedate())+RN);
			if (taskci.getTask().getDeadline() != null)
				text.append(getSpace(I18n.getString(user,"Notify.java.DEADLINE")) +
											this.df.parse(taskci.getTask().getDeadline())+RN);

			
			if (taskci.getPriority()!=null)
				text.append(getSpace(I18n.getString(user,"Notify.java.PRIORITY")) + TaskCacheManager.getInstance().find(taskid).getPriority().getName()+RN);
			if (taskci.getCategory()!=null)
				text.append(getSpace(I18n.getString(user,"Notify.java.CATEGORY")) + taskci.getCategory().getName()+RN);
			if (taskci.getStatus()!=null)
				text.append(getSpace(I18n.getString(user,"Notify.java.STATUS")) + taskci.getStatus().getName()+RN);
			if (taskci.getResolution()!=null)
				text.append(getSpace(I18n.getString(user,"Notify.java.RESOLUTION")) + taskci.getResolution().getName()+RN);
			if (taskci.getSubmitter()!=null)
				text.append(getSpace(I18n.getString(user,"Notify.java.SUBMITTER")) + taskci.getSubmitter().getName()+RN);
			if (taskci.getHandler()!=null)
				text.append(getSpace(I18n.getString(user,"Notify.java.HANDLER")) + taskci.getHandler().getName()+RN);
			
			// The description gets its own framing rules only when it is non-empty, so a blank
			// description adds nothing to the header.
			if(taskci.getDescription() != null && !taskci.getDescription().equals("")){
				text.append(getLine("="));
				text.append(getSpace(I18n.getString(user,"Notify.java.DESCRIPTION"))+ RN);
				text.append(BaseWrapper.decodeString(taskci.getDescription())+RN);
				text.append(getLine("="));
			}
			
			log.debug("Listing UDF");
			{
				HashMap udfmap = taskci.getUDFValues();
				// TreeSet orders the values by their natural ordering, which UDFValue must
				// provide, and keeps only one of any values that compare equal.
				Collection sc = new TreeSet(udfmap.values());
			
				Iterator it = sc.iterator();
			
				while(it.hasNext()){
					UDFValue udfv = (UDFValue)it.next();
				
					String stval=udfv.getString(this.df,taskci);

					log.debug(new StringBuffer("UDF value=").append(stval).toString());
					// A field is printed only when its mail flag is exactly 1 and it renders to a
					// non-null string; all other fields stay out of the email.
					if(udfv.getUdf().getMail() != null && udfv.getUdf().getMail().intValue()== 1 && stval!=null)
						text.append(getSpace(udfv.getUdf().getCaption())+stval+ RN);
				}
			}
		}
		
		text.append(getLine("="));
		return text.toString();
	}

	/**
	 * Each task is rendered on its own by getTask and the results are joined in the collection's
	 * iteration order; an empty collection yields an empty string.
	 */
	public String getSubtasks(Collection tasks) throws GranException {
		StringBuffer text = new StringBuffer();

		Iterator it=tasks.iterator();
		
		while(it.hasNext())
			text.append(this.getTask((TaskCacheItem)it.next()));
		return text.toString();
	}

	/**
	 * Renders one subtask, choosing fields by the filter's USE list; a subtask without a handler
	 * gets empty handler rows, and any exception is wrapped as GranException.
	 */
	private final String getTask(TaskCacheItem taskci) throws GranException {
		StringBuffer text = new StringBuffer();
		
		try{
			text.append(getLine("="));

			// Every row is gated by the filter's USE list, so the filter picks which rows appear
			// while the order of these checks fixes their sequence.
			if (fValue.hasListValue(FValue.USE, FValue.TASKNUMBER))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.TASKNUMBER"))+taskci.getTaskNumber()+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.CATEGORY))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.CATEGORY"))+taskci.getCategory().getName()+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.STATUS))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.STATUS"))+taskci.getStatus().getName()+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.RESOLUTION))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.RESOLUTION"))+
						(taskci.getResolution() != null? taskci.getResolution().getName() : "")
						+RN);
			if (fValue.hasListValue(FValue.USE, FValue.SUBMITTER))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.SUBMITTER"))+taskci.getSubmitter().getName()+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.SUBMITTERSTATUS))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.SUBMITTERSTATUS"))+taskci.getSubmitter().getPrstatus().getName()+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.HANDLER))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.HANDLER"))+(taskci.getHandler() != null? taskci.getHandler().getName() : "")+RN);

			if (fValue.hasListValue(FValue.USE, FValue.HANDLERSTATUS))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.HANDLERSTATUS"))+(taskci.getHandler() != null? taskci.getHandler().getPrstatus().getName() : "")+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.DEADLINE))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.DEADLINE")) +
						this.df.parse(taskci.getTask().getDeadline())+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.SUBMITDATE))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.SUBMIT_DATE")) +
						this.df.parse(taskci.getTask().getSubmitdate())+RN);
				
				if (fValue.hasListValue(FValue.USE, FValue.UPDATEDATE))
					text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.UPDATE_DATE")) +
								this.df.parse(taskci.getLastUpdateDate())+RN);
				
				if (fValue.hasListValue(FValue.USE, FValue.CLOSEDATE))
					text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.CLOSE_DATE")) +
							this.df.parse(taskci.getTask().getClosedate())+RN);
			// Budget, actual budget and child count additionally need vABACL, so a user without
			// ACL view sees none of them even when the filter lists them.
			if (this.vABACL) {
				if (fValue.hasListValue(FValue.USE, FValue.BUDGET))
					text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.BUDGET"))+taskci.getBudgetFmt(I18n.getString(user,"Messages.inc.TEXTFORMAT"))+RN);
			}
			if (this.vABACL) {
				if (fValue.hasListValue(FValue.USE, FValue.ABUDGET))
					text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.ABUDGET"))+taskci.getActualBudgetFmt(user,"text")+RN);
			}
			
			if(this.vABACL){
				if (fValue.hasListValue(FValue.USE, FValue.CHILDCOUNT))
					text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.SUBTASKS"))+taskci.getTotalChildrenCount()+RN);
			}
			
			if (fValue.hasListValue(FValue.USE, FValue.MESSAGECOUNT))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.MESSAGES"))+taskci.getMessageCount()+RN);
			
			if (fValue.hasListValue(FValue.USE, FValue.PRIORITY))
				text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.PRIORITY"))
						+(taskci.getPriority() != null? taskci.getPriority().getName() : "")
								+RN);
			// taskUDFView is true only when the constructor's task had at least one field value,
			// so udfcol holds entries whenever this block runs.
			if(this.taskUDFView){
				Collection udfcol2=new TreeSet(udfcol.values());
				
				Iterator itu=udfcol2.iterator();
				
				while(itu.hasNext()){
					UDFValue udfv=(UDFValue)itu.next();
					
					HashMap udfmap=taskci.getUDFValues();
					
					// The filter key is FValue.UDF followed by the field id, so each field is
					// switched on individually.
					if (fValue.hasListValue(FValue.USE, new StringBuffer().append(FValue.UDF).append(udfv.getUdf().getId()).toString())) {
						// A subtask with no value for the field, or whose value renders null,
						// still gets the row with an empty value, keeping the same rows across
						// subtasks.
						UDFValue val2=(UDFValue)udfmap.get(udfv.getUdf().getId());
						String sval="";
						if(val2!=null){
							sval=val2.getString(this.df,taskci);
							if(sval==null)
								sval="";
						}
						text.append(getSpace(udfv.getUdf().getCaption())+sval+RN);
					}
				}
			}
			
			StringBuffer path=new StringBuffer("");
			
			// With a "subtask" filter entry, the chain from taskid down to this task is printed
			// before its name; the task itself is skipped inside the loop because it is always
			// appended after it, so a chain X, Y, S for task S prints "=> X=> Y=> S".
			if(this.fValue!=null && this.fValue.get("subtask")!=null)
			{
				Iterator itb=AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(this.taskid,taskci.getTask().getId()).iterator();
				
				while(itb.hasNext()){
					TaskCacheItem tp=(TaskCacheItem)itb.next();
					if(!taskci.getTask().getId().equals(tp.getTask().getId()))
						path.append(new StringBuffer("=> ").append(tp.getTask().getName()));
				}
			}
			
			path.append(new StringBuffer("=> ").append(taskci.getTask().getName()));
			text.append(getSpace(I18n.getString(user,"TaskListViewHTML.java.NAME"))+
					BaseWrapper.decodeString(path.toString())+RN);
			if (fValue.hasListValue(FValue.USE, FValue.DESCRIPTION)){
				text.append(getLine("="));
				text.append(BaseWrapper.decodeString(taskci.getDescription())+RN);
			}

			// Messages are fetched per task with the user's id and the same filter, and the
			// heading is written only when the list is non-empty.
			if (fValue.hasListValue(FValue.USE, FValue.MESSAGEVIEW)){
				Collection messages=AdapterManager.getInstance().getMessageAdapterManager()
						.getMessageList(taskci.getTask().getId(),user.getId(),fValue);
			
				if(!messages.isEmpty()){
					text.append(getLine("-"));
					text.append(I18n.getString(user,"Notify.java.MESSAGES")+RN);
				
					Iterator it_messages=messages.iterator();
					while(it_messages.hasNext())
						text.append(getMessageText((MessageCacheItem)it_messages.next(),df));
				}
			}
		}catch(Exception e){throw new GranException(e);}
		
		return text.toString();
	}

	/**
	 * Frames the list with dash rules and a heading; because each message block adds its own
	 * rules, adjacent rules appear twice in a row.
	 */
	public String getMessages(Collection messages, boolean last,TaskCacheItem tp)throws GranException {
		StringBuffer text = new StringBuffer();
		try{
		Iterator it=messages.iterator();
		
		text.append(getLine("-"));
		text.append(I18n.getString(user,"Notify.java.MESSAGES")+RN);
		while(it.hasNext())
			text.append(getMessageText((MessageCacheItem)it.next(),df));
		
		text.append(getLine("-"));
		}catch(Exception e){throw new GranException(e);}
		return text.toString();
	}

	/**
	 * Renders one message: author and time, then three rows each joining two or three fields with
	 * five spaces, then the decoded description between rules.
	 */
	private final String getMessageText(MessageCacheItem item, DateFormatter df)throws GranException {
		StringBuffer text = new StringBuffer();
		
		try{
			text.append(getLine("-"));
			// The author name is taken from the user cache by id; the time uses the df argument,
			// while the deadline below uses the user's own formatter.
			text.append(UserCacheManager.getInstance().find(item.getPruser().getUser().getId()).getUser().getName() + " - "+
					 df.parse(item.getMessage().getTime()) + RN);

			text.append(getLine("-"));
			text.append(I18n.getString(this.user, "TaskTitle.inc.PRIORITY") + ": " +
				((item.getPriority() != null && item.getPriority().getName() != null) ? item.getPriority().getName() : "")
				);
			text.append(new StringBuffer("     ").append(I18n.getString(this.user, "TaskTitle.inc.DEADLINE")).append(": ")
				.append((item.getMessage().getDeadline() != null) ? this.user.getDateFormatter().parse(item.getMessage().getDeadline()) : "")
				);
			text.append(new StringBuffer("     ").append(I18n.getString(this.user, "TaskTitle.inc.BUDGET")).append(": ")
				.append((item.getMessage().getBudget() != null) ? HourFormatter.format(item.getMessage().getBudget(),I18n.getString(this.user, "Messages.inc.TEXTFORMAT")) : "")
				 + RN);

			text.append(I18n.getString(this.user, "Messages.inc.MESSAGE_TYPE") + ": " +
				((item.getMstatus().getName() != null) ? item.getMstatus().getName() : "")
				);

			text.append(new StringBuffer("     ").append(I18n.getString(this.user, "Messages.inc.HANDLER")).append(": ")
				.append(((item.getHandler() != null && item.getHandler().getName() != null) ? item.getHandler().getName() : ""))
				 + RN);
			text.append(I18n.getString(this.user, "Messages.inc.RESOLUTION") + ": " +
				((item.getResolution() != null && item.getResolution().getName() != null) ? item.getResolution().getName() : "")
				);
			// Hours print only when present and not equal to 0.0, so a message recording 0.0 hours
			// shows an empty value.
			text.append(new StringBuffer("     ").append(I18n.getString(this.user, "Messages.inc.HOURS")).append(": ")
				.append(((item.getMessage().getHrs() != null && !item.getMessage().getHrs().equals(new Double(0.0)))
					? HourFormatter.format(item.getMessage().getHrs(),I18n.getString(this.user, "Messages.inc.TEXTFORMAT")): ""))
				 + RN);
			text.append(getLine("-"));
			// With no description the two rules are still written, with nothing between them.
			String comments=item.getDescription();
			if(comments!=null)
				text.append(BaseWrapper.decodeString(comments)+RN);
			text.append(getLine("-"));
		}catch(Exception e){throw new GranException(e);}
		return text.toString();
	}

	/**
	 * Defaults assigned before the constructor's try block; both are replaced once permissions and
	 * the field map have been read.
	 */
	private final void initFields()
	{
		this.subtasksView=true;
		this.udfcol=null;
	}
	
	/**
	 * Resolves everything the rendering methods rely on; user must be assigned before the ACL
	 * check and the formatter, since both read it. Any exception raised during these lookups is
	 * rethrown as GranException, so no instance is returned with partial state.
	 */
	public TextMsgFormat(User user,String taskid,FValue fValue)throws GranException {
		this.initFields();
		try{
			this.taskid=taskid;
			this.fValue=fValue;
		
			this.user = user;
			this.vABACL=AdapterManager.getInstance().
				getACLAdapterManager().
				viewAllowedByACL(this.taskid,this.user.getId());

			this.df=new DateFormatter(user);

			UserCacheManager cm=UserCacheManager.getInstance();
		
			TaskCacheItem tp=TaskCacheManager.getInstance().find(this.taskid);
		
			this.taskDelete=cm.find(this.user.getId()).canAction("TASK_DELETE");
			// Field view needs both the TASKUDF_VIEW action and at least one field value on the
			// task, so getTask leaves out field rows entirely for a task without any.
			this.taskUDFView=(cm.find(this.user.getId()).canAction("TASKUDF_VIEW") &&
					tp.getUDFValues().size()>0);
			this.taskView=cm.find(this.user.getId()).canAction("TASK_VIEW");
			this.messageView=cm.find(this.user.getId()).canAction("MESSAGE_VIEW");
			this.subtasksView=cm.find(this.user.getId()).canAction("TASK_LIST");
			this.uploadView=cm.find(this.user.getId()).canAction("UPLOAD_VIEW");
			this.messageDelete=cm.find(this.user.getId()).canAction("MESSAGE_DELETE");

			this.udfcol=TaskCacheManager.getInstance().find(this.taskid).getUDFValues();
		}catch(Exception e){throw new GranException(e);}
	}
}
