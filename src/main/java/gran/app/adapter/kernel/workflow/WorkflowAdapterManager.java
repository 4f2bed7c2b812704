package gran.app.adapter.kernel.workflow;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.Status;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

/**
 * Reads a workflow's statuses, priorities and resolutions. No adapter stands behind it; it runs
 * the queries itself.
 */
public class WorkflowAdapterManager {
	private static Logger log = new Logger(WorkflowAdapterManager.class);

	/**
	 * Returns the id of the workflow's start status, or null when it has none.
	 */
	public String getStartStatus(String workflowId) throws GranException {
		log.call("getStartStatus");
		try {
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				List list = session.find("from s in class gran.model.Status where s.workflow=? order by s.name",
						workflowId, Hibernate.STRING);
				// Only the first start status in name order is returned, so if several statuses
				// are marked start, the one with the smallest name wins.
				for (Iterator it = list.iterator(); it.hasNext();) {
					Status s = (Status) it.next();
					if (s.isStart())
						return s.getId();
				}
				return null;
			} finally {
				// A new session is opened for every call and closed on return and on failure
				// alike.
				session.close();
			}
		} catch (Exception e) {
			// Every failure, Hibernate's included, reaches the caller wrapped in a GranException.
			throw new GranException(e);
		}
	}

	/**
	 * Returns the workflow's Priority objects, by name.
	 */
	public Collection getPriorityList(String workflowId) throws GranException {
		log.call("getPriorityList");
		try {
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				return session.find("from p in class gran.model.Priority where p.workflow=? order by p.name",
						workflowId, Hibernate.STRING);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Returns the Resolution objects of a message type, by name.
	 */
	public Collection getResolutionList(String mstatusId) throws GranException {
		log.call("getResolutionList");
		try {
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				return session.find("from r in class gran.model.Resolution where r.mstatus=? order by r.name",
						mstatusId, Hibernate.STRING);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Returns the Workflow objects that tasks under this task can use: the workflows of the
	 * categories defined on the task and its ancestors, each once.
	 */
	public Collection availableWorkflowList(String taskId) throws GranException {
		log.call("availableWorkflowList");
		try {
			Collection chain = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, taskId);
			ArrayList result = new ArrayList();
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				// Workflows are collected in chain order, and each keeps the position where it was
				// first seen.
				for (Iterator it = chain.iterator(); it.hasNext();) {
					List wfs = session.find("select c.workflow from c in class gran.model.Category where c.task=?",
							it.next(), Hibernate.STRING);
					for (Iterator w = wfs.iterator(); w.hasNext();) {
						Object wf = w.next();
						// Within one session Hibernate returns the same instance for the same row,
						// so a workflow shared by several categories is added only once. Each
						// check scans the whole result list.
						if (!result.contains(wf))
							result.add(wf);
					}
				}
				return result;
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
}
