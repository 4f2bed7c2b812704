/*
 * Moves a task through its workflow and decides who may process it, view its messages or be mailed
 * about it. stepImpl looks up the transition for the task's current status and the chosen mstatus,
 * then updates status, resolution, handler and dates in one Hibernate transaction. Every
 * permission check goes through getUserAbilities, which matches the codes in the
 * MprstatusCacheManager entry for a user's prstatus and an mstatus against that user's relation to
 * the task (handler or submitter). availableMstatusImpl builds its handler lists through
 * getHandlerList, which relies on isToFinalState and getNextMstatuses. Each method opens its own
 * session and closes it in finally, and every public method here ignores its parent argument.
 */
package gran.app.adapter.kernel.step;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.MessageList;
import gran.app.filter.TaskList;
import gran.app.task.MstatusHandlerResolutionListItem;
import gran.cache.MessageCacheItem;
import gran.cache.MessageCacheManager;
import gran.cache.MprstatusCacheManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Mstatus;
import gran.model.Notification;
import gran.model.Resolution;
import gran.model.Status;
import gran.model.Task;
import gran.model.User;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.type.Type;

/**
 * This is a default StepAdapter implementation
 * based on workflow metadata
 */
public class BaseStepAdapter implements StepAdapter
{

	/**
	 * Codes compared with each mprs list entry in getUserAbilities: the one-letter code grants to
	 * every user, the HANDLER and SUBMITTER codes to that role only, and the SH code to either
	 * role.
	 */
	private static String _processByAll = "A";
	private static String _processByHandler = "PROCESS_HANDLER";
	private static String _processBySubmitter = "PROCESS_SUBMITTER";
	private static String _processBySH = "PROCESS_SH";
	private static String _viewByAll = "V";
	private static String _viewByHandler = "VIEW_HANDLER";
	private static String _viewBySubmitter = "VIEW_SUBMITTER";
	private static String _viewBySH = "VIEW_SH";
	private static String _mailByAll = "M";
	private static String _mailByHandler = "MAIL_HANDLER";
	private static String _mailBySubmitter = "MAIL_SUBMITTER";
	private static String _mailBySH = "MAIL_SH";

	/**
	 * Operation types for getUserAbilities.
	 */
	private static final int VIEW = 0;
	private static final int PROCESS = 1;
	private static final int MAIL = 2;

	private static Logger log = new Logger("gran.app.adapter.kernel.step.BaseStepAdapter");

	/**
	 * @see StepAdapter#init()
	 */
	public boolean init()
	{
		return true;
	}

	/**
	 * @see StepAdapter#getDescription()
	 */
	public String getDescription()
	{
		return "Base Step Kernel Adapter";
	}

	/**
	 * 
	 * @param mstatus id
	 * @param task id
	 * @param user id
	 * @param next handler id (can be null)
   * @param resolution id (can be null)
   * 
	 * @see StepAdapter#stepImpl(String, String, String, String, String)
	 */
	public void stepImpl(String msid, String tid, String uid, String hid, String rid) throws GranException
	{
		// Any failure, including a GranException from the inner block, is wrapped in a new
		// GranException here.
		try
		{
			log.debug("step called");

			// next_step stays null when no transition matches, and the task's status is then left
			// unchanged.
			String next_step = null;
			Status step = null;

			Resolution resolution = null;
			User handler = null;

			log.debug("step called");
			log.assertVal(msid != null, "mstatus is null");
			log.assertVal(tid != null, "task is null");
			log.assertVal(uid != null, "user is null");

			// One transaction covers every change to the task; a failure rolls it back, and the
			// session is closed in finally either way.
			Session session = Config.getInstance().getSessionFactory().openSession();
			Transaction t = session.beginTransaction();

			Task task;
			User user;
			try
			{
				// Task and user are loaded in this session, so the setter calls below are written
				// by the flush and commit.
				task = (Task)session.load(Task.class, tid);
				user = (User)session.load(User.class, uid);

				// Selects the finish status of transitions that start at the task's current status
				// under mstatus msid; when several match, only the first row is used.
				List list = session.find("select t.finish from t in class gran.model.Transition where t.start=? and t.mstatus=?", new Object[]
				{
					task.getStatus().getId(), msid
				}, new Type[]
				{
					Hibernate.STRING, Hibernate.STRING
				});
				if(list.size() > 0)
				{
					log.debug("result set has data");
					next_step = ((Status)list.get(0)).getId();
				}
				// An empty string counts as absent for rid and hid, just like null.
				if(rid != null && !rid.equals(""))
					resolution = (Resolution)session.load(Resolution.class, rid);
				if(hid != null && !hid.equals(""))
					handler = UserCacheManager.getInstance().find(hid).getUser();
				// Example: from status Open, an mstatus whose transition ends at Closed loads
				// Closed and sets it on the task.
				if(next_step != null && !next_step.equals(""))
				{
					step = (Status)session.load(Status.class, next_step);
					task.setStatus(step);
				} else
				{
								log.debug((new StringBuffer("!!! nextstep = ")).append(next_step).append(" start step = ").append(task.getStatus().getId()).append("mstatus = ").append(msid).toString());
				}
				log.debug("change status done");
				if(rid != null && !rid.equals(""))
				{
					log.debug("Resolution is not null");
					if(msid != null && !msid.equals(""))
					{
						Mstatus ms = (Mstatus)session.load(Mstatus.class, msid);
						// the resolution is applied only if the mstatus allows it
						for(Iterator resolutionIt = ms.getResolutionSet().iterator(); resolutionIt.hasNext();)
						{
							// The match is by id only; the object assigned is the resolution
							// loaded from rid earlier.
							Resolution r_i = (Resolution)resolutionIt.next();
							if(r_i.getId().equals(rid))
								task.setResolution(resolution);
						}

					}
				}
				// The explicit handler is set before the status checks below, so a finish status
				// still clears it, and a start status keeps it instead of assigning the acting
				// user.
				if(hid != null && !hid.equals(""))
				{
					log.debug("Setting handler");
					task.setHandler(handler);
				}
				// Reaching a finish status drops the handler and stamps the close date.
				if(step != null && step.isFinish())
				{
					task.setHandler(null);
					task.setClosedate(new Timestamp(System.currentTimeMillis()));
				}
				// Example: reopening to a start status with no hid makes the acting user the
				// handler.
				if(step != null && step.isStart() && (hid == null || hid.equals("")))
					task.setHandler(user);
				// Any move into a start status clears the close date, whether or not a handler was
				// given.
				if(step != null && step.isStart())
					task.setClosedate(null);
				log.debug("updating date");
				// The update date is stamped on every call, even when no transition matched and
				// the status did not change.
				task.setUpdatedate(new Timestamp(System.currentTimeMillis()));
				session.flush();
				t.commit();
			} catch(Exception e)
			{
				t.rollback();
				throw new GranException(e);
			} finally
			{
				session.close();
			}
			return;
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	/**
	 * Returns true if any code in mprsList grants the operation type to uid, whether to everyone,
	 * to the handler hid or to the submitter sid. A null or empty list, or an unknown type, gives
	 * false. uid must not be null; a null hid or sid never matches. Example: type PROCESS with list
	 * [PROCESS_SH], where uid equals sid but not hid, gives true.
	 */
	private final boolean getUserAbilities(String uid, String hid, String sid, int type, Collection mprsList)
			throws GranException
	{
		log.call((new StringBuffer("getUserAbilities for userid=")).append(uid).append("; handlerid=").append(hid)
				.append("; submitterid=").append(sid).append("; operationType=").append(type).append("; mprsList=")
				.append(mprsList).toString());
		boolean rc = false;
		try
		{
			if(mprsList != null && !mprsList.isEmpty())
			{
				Iterator mprsIt = mprsList.iterator();
				while(mprsIt.hasNext())
				{
					// Entries are cast to String, so a non-String entry raises ClassCastException,
					// which is wrapped as GranException.
					String mprs = (String)mprsIt.next();
					// A type other than VIEW, PROCESS or MAIL matches no case and leaves rc false.
					switch(type)
					{
					case VIEW:
						if(_viewByAll.equals(mprs))
						{
							rc = true;
							// continue moves on to the next entry; once rc is true it stays true
							// for the remaining entries.
							continue;
						}
						if((_viewByHandler.equals(mprs) || _viewBySH.equals(mprs)) && uid.equals(hid))
						{
							rc = true;
							continue;
						}
						if((_viewBySubmitter.equals(mprs) || _viewBySH.equals(mprs)) && uid.equals(sid))
						{
							rc = true;
							continue;
						}
						// This break leaves only the switch, so the loop goes on to the next
						// entry.
						break;

					case PROCESS:
						if(_processByAll.equals(mprs))
						{
							rc = true;
							continue;
						}
						if((_processByHandler.equals(mprs) || _processBySH.equals(mprs)) && uid.equals(hid))
						{
							rc = true;
							continue;
						}
						if((_processBySubmitter.equals(mprs) || _processBySH.equals(mprs)) && uid.equals(sid))
						{
							rc = true;
							continue;
						}
						break;

					case MAIL:
						if(_mailByAll.equals(mprs))
						{
							rc = true;
							continue;
						}
						if((_mailByHandler.equals(mprs) || _mailBySH.equals(mprs)) && uid.equals(hid))
						{
							rc = true;
							continue;
						}
						if((_mailBySubmitter.equals(mprs) || _mailBySH.equals(mprs)) && uid.equals(sid))
						{
							rc = true;
							continue;
						}
						break;
					}
				}

			}
			return rc;
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	/**
	 * 
	 * @param task id
	 * @param user id
	 * 
	 * @see StepAdapter#availableMstatusImpl(String, String, Collection)
	 */
	public Collection availableMstatusImpl(String tid, String uid, Collection parent)
			throws GranException
	{
		Task task;
		String wfid;
		Session session;
		String hid;
		String subid;
		String prsid;
		List msList;
		try
		{
			log.debug((new StringBuffer("availableMstatus called taskid=")).append(tid).append(" userid=").append(uid).toString());

			ArrayList all = new ArrayList();
			// The task and its workflow id are both read from the task cache, not from the session
			// opened below.
			task = TaskCacheManager.getInstance().find(tid).getTask();
			wfid = TaskCacheManager.getInstance().find(tid).getWorkflow().getId();
			session = Config.getInstance().getSessionFactory().openSession();
			try
			{
				// A task without a handler gives hid null, so handler codes can never match for
				// it.
				hid = task.getHandler() != null ? task.getHandler().getId() : null;
				subid = task.getSubmitter().getId();
				// The acting user's prstatus selects which mprs list applies to each mstatus.
				prsid = UserCacheManager.getInstance().find(uid).getUser().getPrstatus().getId();
				// Finds the mstatuses of the task's workflow that have a transition starting at
				// the task's current status, ordered by name.
				msList = session.find("select m from m in class gran.model.Mstatus, tr in class gran.model.Transition, t in class gran.model.Task where tr.start=t.status and tr.mstatus=m.id and m.workflow=? and t.id=? order by m.name", new Object[]
				{
					wfid, tid
				}, new Type[]
				{
					Hibernate.STRING, Hibernate.STRING
				});
				if(msList != null)
				{
					for(Iterator msIt = msList.iterator(); msIt.hasNext();)
					{
						Mstatus m = (Mstatus)msIt.next();
						// Only mstatuses the user may PROCESS are kept; each is bundled with its
						// resolutions and the users who could handle the task afterwards.
						if(getUserAbilities(uid, hid, subid, PROCESS, MprstatusCacheManager.getInstance().find(prsid, m.getId()).getMprsList()))
							all.add(new MstatusHandlerResolutionListItem(m, AdapterManager.getInstance().getWorkflowAdapterManager()
									.getResolutionList(m.getId()), getHandlerList(m.getId(), tid)));
					}
				}
				return all;
			} catch(Exception e)
			{
				throw new GranException(e);
			} finally
			{
				session.close();
			}
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	/**
	 * Returns the ids of mstatuses usable after applying mid from status sid. Example: from Open,
	 * mid leads to Assigned; if Assigned has transitions under X and Y, the result holds X and Y.
	 */
	private final Collection getNextMstatuses(String sid, String mid)
			throws GranException
	{
		try
		{
			Session session = Config.getInstance().getSessionFactory().openSession();
			try
			{
				return session.find("select t2.mstatus.id from t1 in class gran.model.Transition, t2 in class gran.model.Transition where t1.mstatus.id=? and t1.finish=t2.start and t1.start=?", new Object[]
				{
					mid, sid
				}, new Type[]
				{
					Hibernate.STRING, Hibernate.STRING
				});
			} catch(Exception e)
			{
				throw new GranException(e);
			} finally
			{
				session.close();
			}
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	/**
	 * Returns the mstatus id of every transition that starts at status sid.
	 */
	private final Collection getMstatusesForStatus(String sid)
			throws GranException
	{
		try
		{
			Session session = Config.getInstance().getSessionFactory().openSession();
			try
			{
				return session.find("select t.mstatus.id from t in class gran.model.Transition where t.start=?", sid,
						Hibernate.STRING);
			} catch(Exception e)
			{
				throw new GranException(e);
			} finally
			{
				session.close();
			}
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	/**
	 * 
	 * @param task id
	 * 
	 * @see StepAdapter#getHandlerListForTaskImpl(String, Collection)
	 */
	public Collection getHandlerListForTaskImpl(String tid, Collection parent)
			throws GranException
	{
		log.debug("getHandlerListForTask called");
		Set handlers = new HashSet();
		TaskCacheItem task = TaskCacheManager.getInstance().find(tid);
		// A task already in a finish status has no possible handlers, so an empty set is returned.
		if(task.getTask().getStatus().isFinish())
			return handlers;
		// Candidates are the users the ACL adapter allows on the task.
		Collection allowedUsers = AdapterManager.getInstance().getACLAdapterManager().listAllowedUser(tid);
		String sid = task.getTask().getSubmitter().getId();
		Collection mstatuses = getMstatusesForStatus(task.getTask().getStatus().getId());
		for(Iterator userIt = allowedUsers.iterator(); userIt.hasNext();)
		{
			String uid = (String)userIt.next();
			String pid = UserCacheManager.getInstance().find(uid).getUser().getPrstatus().getId();
			Iterator mstatusIt = mstatuses.iterator();
			while(mstatusIt.hasNext()) 
			{
				String mstatusId = (String)mstatusIt.next();
				// uid is also passed as the handler id, so the check asks whether the user could
				// process the task once made its handler. Example: a PROCESS_HANDLER entry
				// qualifies any allowed user.
				if(getUserAbilities(uid, uid, sid, PROCESS, MprstatusCacheManager.getInstance().find(pid, mstatusId).getMprsList()))
				{
					handlers.add(uid);
					// continue only moves to the next mstatus; the set keeps each user once.
					continue;
				}

			}
		}

		return handlers;
	}

	/**
	 * 
	 * @param task id
	 * @param user id
	 * 
	 * @see StepAdapter#listMessagesImpl(String, String, Collection)
	 */
	public Collection listMessagesImpl(String tid, String uid, Collection parent)
			throws GranException
	{
		log.debug("listMessages called");
		Collection messages = new ArrayList();
		TaskCacheItem task = TaskCacheManager.getInstance().find(tid);
		String hid = task.getTask().getHandler() != null ? task.getTask().getHandler().getId() : null;
		String sid = task.getTask().getSubmitter().getId();
		String pid = UserCacheManager.getInstance().find(uid).getUser().getPrstatus().getId();
		// Each cached message is kept if the viewer may VIEW under that message's mstatus, judged
		// by the viewer's prstatus; order is preserved.
		for(Iterator messageIt = task.getMessages().iterator(); messageIt.hasNext();)
		{
			MessageCacheItem m = (MessageCacheItem)messageIt.next();
			if(getUserAbilities(uid, hid, sid, VIEW, MprstatusCacheManager.getInstance().find(pid, m.getMstatus().getId()).getMprsList()))
				messages.add(m);
		}

		return messages;
	}

	/**
	 * Returns the allowed users who could handle the task after applying mstatus mid.
	 */
	private final Collection getHandlerList(String mid, String tid)
			throws GranException
	{
		log.debug("getHandlerList called");
		Set handlers = new HashSet();
		Collection allowedUsers = AdapterManager.getInstance().getACLAdapterManager().listAllowedUser(tid);
		// A transition into a finish status needs no handler, so the result is empty.
		if(isToFinalState(tid, mid))
			return handlers;
		TaskCacheItem task = TaskCacheManager.getInstance().find(tid);
		String sid = task.getTask().getSubmitter().getId();
		// Candidates are checked against the mstatuses reachable after mid, not the current ones.
		Collection mstatuses = getNextMstatuses(task.getStatus().getId(), mid);
		for(Iterator userIt = allowedUsers.iterator(); userIt.hasNext();)
		{
			String uid = (String)userIt.next();
			String pid = UserCacheManager.getInstance().find(uid).getUser().getPrstatus().getId();
			Iterator mstatusIt = mstatuses.iterator();
			while(mstatusIt.hasNext()) 
			{
				String mstatusId = (String)mstatusIt.next();
				// As in getHandlerListForTaskImpl, the user stands in as handler for the PROCESS
				// check.
				if(getUserAbilities(uid, uid, sid, PROCESS, MprstatusCacheManager.getInstance().find(pid, mstatusId).getMprsList()))
				{
					handlers.add(uid);
					continue;
				}

			}
		}

		return handlers;
	}

	/**
	 * 
	 * @param task id
	 * @param mestatus id (can be null)
	 * 
	 * @see StepAdapter#getAllowedMsgRecepientImpl(String, String, Collection)
	 */
	public Collection getAllowedMsgRecepientImpl(String tid, String mid, Collection parent)
			throws GranException
	{
		try
		{
			log.debug("getAllowedMsgRecipient called");
			Collection userList = new ArrayList();
			// With no mstatus, every ACL-allowed user is a recipient and no MAIL check is made.
			if(mid == null)
			{
				log.debug((new StringBuffer("mstatus is null, taskId=")).append(tid).toString());
				userList = AdapterManager.getInstance().getACLAdapterManager().listAllowedUser(tid);
			} else
			{
				log.debug((new StringBuffer("mstatus=")).append(mid).toString());
				Task task = TaskCacheManager.getInstance().find(tid).getTask();
				String hid = task.getHandler() != null ? task.getHandler().getId() : null;
				String sid = task.getSubmitter().getId();
				Collection allowedUsers = AdapterManager.getInstance().getACLAdapterManager().listAllowedUser(task.getId());
				for(Iterator userIt = allowedUsers.iterator(); userIt.hasNext();)
				{
					String uid = (String)userIt.next();
					String pid = UserCacheManager.getInstance().find(uid).getUser().getPrstatus().getId();
					Collection mprsList = MprstatusCacheManager.getInstance().find(pid, mid).getMprsList();
					// With an mstatus, each allowed user needs a MAIL grant under their own
					// prstatus, judged against the task's actual handler and submitter.
					if(getUserAbilities(uid, hid, sid, MAIL, mprsList))
						userList.add(uid);
				}

			}
			return userList;
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	/**
	 * 
	 * @param message id (can be null)
	 * @param task id
	 * @param user id
	 * 
	 * @see StepAdapter#sendNotificationImpl(String, String, String, boolean)
	 */
	public void sendNotificationImpl(String messageId, String taskId, String userId, boolean edit)
			throws GranException
	{
		try
		{
			log.debug("sendNotificationImpl called");
			// Notifications come from the filter adapter for this task and user; with none, the
			// method returns before any session is opened.
			LinkedList nl = AdapterManager.getInstance().getFilterAdapterManager().findNotification(taskId, userId);
			if(nl == null || nl.isEmpty())
				return;
			Session session = Config.getInstance().getSessionFactory().openSession();
			try
			{
				for(ListIterator i = nl.listIterator(); i.hasNext();)
				{
					Notification n = (Notification)i.next();
					MessageList ml = new MessageList(taskId, userId);
					TaskList tl = new TaskList(taskId, userId);
					FValue fv = AdapterManager.getInstance().getFilterAdapterManager().getFValue(n.getFilter().getId());
					// The message filter is applied only when messageId is given; the task filter
					// is always applied, with the edit flag.
					if((messageId == null || ml.pass(gran.cache.MessageCacheManager.getInstance().find(messageId), fv))
							&& tl.pass(gran.cache.TaskCacheManager.getInstance().find(taskId), fv, true, edit))
					{
						// The text joins two localized strings in the notification user's language
						// with the filter name and task name.
						String message = (new StringBuffer()).append(I18n.getString(n.getUser(), "HTMLFilterNotifyAdapter.java.FMESSAGE1")).append(" '").append(n.getFilter().getName()).append("' ").append(I18n.getString(n.getUser(), "HTMLFilterNotifyAdapter.java.FMESSAGE2")).append(" '").append(n.getTask().getName()).append('\'').toString();
						AdapterManager.getInstance().getFilterNotifyAdapterManager().sendMsg(message, n.getFilter().getId(), n.getUser().getId(), taskId);
						// The loop stops at the first notification whose filters pass, so at most
						// one message is sent per call.
						break;
					}
				}

			} catch(Exception e)
			{
				throw new GranException(e);
			} finally
			{
				session.close();
			}
			return;
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

	private final boolean isToFinalState(String tid, String mid)
			throws GranException
	{
		// Used by getHandlerList to decide whether mstatus mid leads the task into a finish
		// status.
		log.call((new StringBuffer("isToFinalStateImpl: taskid=")).append(tid).append("; mstatusid=").append(mid).toString());
		try
		{
			Session session = Config.getInstance().getSessionFactory().openSession();
			try
			{
				// Only the first matching transition's finish status is checked; an empty result
				// throws, and that is wrapped as GranException.
				return (
						(Status)session.find("select tr.finish from tr in class gran.model.Transition, t in class gran.model.Task where tr.start=t.status and t.id=? and tr.mstatus.id=?", new Object[]
								{
						tid, mid
				}, new Type[]
				{
					Hibernate.STRING, Hibernate.STRING
				}).get(0)).
						isFinish();
			} catch(Exception e)
			{
				throw new GranException(e);
			} finally
			{
				session.close();
			}
		} catch(Exception e)
		{
			throw new GranException(e);
		}
	}

}
