package gran.app.adapter.kernel.filter;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Filter;
import gran.model.Fvalue;
import gran.model.Notification;
import gran.model.Pruser;
import gran.model.Report;
import gran.model.Subscriber;
import gran.model.Task;
import gran.model.User;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.hibernate.type.Type;

/**
 * Base-Kernel-Adapter für das Filtermanagement.
 */
public class BaseFilterAdapter implements FilterAdapter  {
//      Attributes  ----------------------------------------------------------
	private static Logger log = 
			new Logger("gran.app.adapter.kernel.filter.BaseFilterAdapter");
//      Methods ----------------------------------------------------------

	public BaseFilterAdapter() {
	}

	/**
	 * initialisiert den Adapter.
	 */
	public boolean init() {
	return true;
  } // init

	/**
	 * Gibt Beschreibung zurück.
	 */
	public String getDescription() {
		return "Base Filter Kernel Adapter";
	} // getDescription
	
  /**
   * loescht Filter.
   *
   * @param filterids Id(s) des Filters
   *
   * @throws GranException
   */
	public void deleteFiltersImpl(String[] filterids) 
			throws GranException {
		log.call("deleteFilters");
		try {
			// A null array is a no-op. An empty array opens a session and commits an empty
			// transaction.
			if (filterids == null)
				return;
			Session session = 
					Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction transaction = session.beginTransaction();
				for (int i=0;i<filterids.length;i++) {
					Filter defaultfilter;
					Filter filter=null;
					try {
						// The filter with id "1" is the default filter. It is never deleted,
						// because every reassignment below points to it.
						if (filterids[i].equals("1")) { // schutz default-filter !
							continue;
						}
						filter = (Filter) session.load(
								Filter.class, filterids[i]);
						
						defaultfilter = (Filter) session.load(
								Filter.class, "1");
						
						// Each Pruser and Report that references the deleted filter is moved to
						// the default filter first. This means nothing is left pointing at the
						// removed row when the delete is flushed.
						Iterator iter = filter.getPruserSet().iterator();
						while (iter.hasNext()) {
							Pruser pruser = (Pruser) iter.next();
							pruser.setFilter(defaultfilter);
						} // while
						
						iter = filter.getReportSet().iterator();
						while (iter.hasNext()) {
							Report report = (Report) iter.next();
							report.setFilter(defaultfilter);
						} // while
						
						session.delete(filter);
						// The flush runs per filter, so a constraint failure surfaces inside this
						// try block. The error message can then name the filter that failed.
						session.flush();
					} catch (Exception e) {
						// A failure on any filter rolls back the whole transaction. Filters
						// handled earlier in the array are not deleted either; the batch is all or
						// nothing.
						transaction.rollback();
						throw new GranException("Filter "
								+(filter != null ? filter.getName() : filterids[i])+
								" could not be deleted");
					}
				}
				transaction.commit();
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e.getMessage());
		}
	} // deleteFilters

  /**
   * erzeugt einen neuen Filter.
   *
   * @param name    Name des Filters
   * @param descr   Beschreibung des Filters
   * @param active  Wert für "aktiv" des Filters
   * @param priv    Wert für "private" des Filters
   * @param taskid  ID des aktuellen Tasks
   * @param userid  ID des aktuellen Users
   *
   * @return  ID des erzeugten Filters
   *
   * @throws GranException
   */
	public String createFilterImpl(String name, String descr, Integer active,
			Integer priv, String taskid, String userid, String options)
			throws GranException {
		log.debug("createFilter called");
		try {
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			
			String id = null;
			try {
				// The new filter's id is a generated UUID hex string. Task and owner are taken
				// from the caches, not loaded through this session.
				id = (String) new UUIDHexGenerator().generate(null, null);
				Filter filter = new Filter(id, name, descr, active, priv,
				    TaskCacheManager.getInstance().find(taskid).getTask(),
				    UserCacheManager.getInstance().find(userid).getUser());
				session.save(filter);
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
			return id;
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // createFilter

	/**
	 * kopiert einen Filter
	 *
	 * @param filterid Id des Filters
	 * @param taskid   Task Id
	 * @param user     aktueller User
	 *
	 * @return FilterId neue Id des neuen Filters
	 */
	public String copyFilterImpl (String filterid, String taskid, User user)
			throws GranException {
		log.debug("copyFilter called");
		try {
			Session session = 
				Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			
			String id = null;
			try {
				id = (String) new UUIDHexGenerator().generate(null, null);

				Filter basicFilter = (Filter) session.load(
						Filter.class, filterid);
				
				String name = basicFilter.getName();
				Task task = (Task) session.load(
						Task.class, taskid);
				
				// The copy gets the translated "copy" suffix only if the name does not already end
				// with it. Copying a copy therefore does not add a second suffix. The copy is
				// always private (priv 1) and owned by the given user.
				Filter filter = new Filter(id, 
						name.endsWith(" "+I18n.getString(user, 
								"BaseFilterAdapter.java.COPY"))
						? name
						: name + ' '+I18n.getString(user, "BaseFilterAdapter.java.COPY"), 
						basicFilter.getDescription(), 
						basicFilter.getActive(),
						new Integer(1), task, user);
				session.save(filter);
				// The new filter is committed before its values are copied. setFValue opens its
				// own session and loads the filter by id, so the row must already be visible
				// there.
				transaction.commit();
				
				// FValue bearbeiten
				Set fvalueSet = basicFilter.getFvalueSet();
				Iterator iter = fvalueSet.iterator();
				// The source filter's key/value pairs are gathered into an FValue. They are then
				// written to the new filter id through the adapter manager.
				FValue fvalue = new FValue();
				while (iter.hasNext()) {
					Fvalue val = (Fvalue) iter.next();
					fvalue.put(val.getKey(), val.getValue());
				}
				AdapterManager.getInstance().getFilterAdapterManager()
						.setFValue(id, fvalue);
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
			return id;
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // copyFilter

  /**
   * updated einen Filter.
   *
   * @param filterid  ID des betreffenden Filters
   * @param name      Name des Filters
   * @param descr     Beschreibung des Filters
   * @param priv      Wert für "private" des Filters
   *
   * @throws GranException
   */
	public void updateFilterImpl(String filterid, String name, String descr, Integer priv) 
			throws GranException {
		log.debug("updateFilter called");
		try {
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			try {
				Filter filter = (Filter) session.load(
				    Filter.class, filterid);
		 
				// Only name, description and priv are changed. The active flag, owner and task
				// stay as they are.
				filter.setName(name);
				filter.setDescription(descr);
				filter.setPriv(priv);
				session.flush();
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // updateFilter

  /**
   * gibt alle Filter zurück.
   *
   * @param taskid       Id des Tasks
   * @param userid       Id des Users
   * @param captionProps Parameterliste mit Captioning-Attributen 
   *
   * @return   Collection of Filter-Objects
   *
   * @throws GranException
   */
	public Collection listFiltersImpl (String taskid, String userid, 
	    Collection captionProps) throws GranException {

		try {
			log.debug("listFilters called");
			ArrayList list = new ArrayList();
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			try {
				Iterator iter = AdapterManager.getInstance()
						.getTaskAdapterManager().getTaskIdChain(null, taskid)
						.iterator();
				while (iter.hasNext()) {
					// The first pass collects the public filters (priv 0) of every task in the
					// chain returned for taskid.
					List filters = session.find(
							"from f in class gran.model.Filter "
							+ "where f.priv=0 and f.task=?", iter.next(), 
						  Hibernate.STRING);
					Iterator i = filters.iterator();
					while (i.hasNext()) {
						Filter filter = (Filter) i.next();
						// lazy init
						filter.getName();
						filter.getOwner().getId();
						filter.getDescription();
						list.add(filter);
					}
				}
				iter = AdapterManager.getInstance()
						.getTaskAdapterManager().getTaskIdChain(null, taskid)
			      .iterator();
				// The second pass adds this user's private filters (priv 1) across the same task
				// chain.
				while (iter.hasNext()) {
					List filters = session.find("from f in class gran.model.Filter "
							+ "where f.priv=1 and f.owner=? and f.task=?",
							new Object[]{userid, iter.next()},
							new Type[]{Hibernate.STRING, Hibernate.STRING});
					Iterator i = filters.iterator();
					while (i.hasNext()) {
						Filter filter = (Filter) i.next();
						// lazy init
						filter.getName();
						filter.getOwner().getId();
						filter.getDescription();
						// contains() keeps a filter from appearing twice in the result. Public
						// filters come first, then private ones.
						if (!list.contains(filter)) {
							list.add(filter);
						}
					}
				}
				return list;
		  } catch (Exception e) {
		    throw new GranException(e);
	    } finally {
	      session.close();
	    }
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // listFilters

  /**
   * gibt alle Values des persoenl. Filters zurück.
   *
   * @param filterid ID des betreffenden Filters
   * @param fvalue   Parameterliste
   *
   * @return FValue  Hash mit Key / Values
   *
   * @throws GranException
   */
	public FValue getFValueImpl (String filterid, FValue fvalue) 
			throws GranException {
		log.debug("getFValue called");
		try {
			FValue fvalue_v = new FValue();
			Session session = 
				Config.getInstance().getSessionFactory().openSession();
			try {
				Filter filter = (Filter) session.load(
						Filter.class, filterid);
				Set values = filter.getFvalueSet();
				Iterator iter = values.iterator();
				while (iter.hasNext()) {
					Fvalue val = (Fvalue) iter.next();
					fvalue_v.put(val.getKey(), val.getValue());
				} // while
				return fvalue_v;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // getFValue

  /**
   * fuegt der pers. Filter dem persoenl. Filter hinzu.
   *
   * @param filterid ID des betreffenden Filters
   * @param value    Hash mit Key / Values
   *
   * @throws GranException
   */
	public void setFValueImpl(String filterid, FValue value) 
			throws GranException {
		log.debug("setFValue called");
		try {
			// Alte Werte löschen
			log.debug("delete old filter");
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			try {
				Filter filter = (Filter) session.load(
				    Filter.class, filterid);
		
				// All stored values of the filter are deleted before the new ones are inserted, so
				// the result replaces the old set and does not merge with it. An empty FValue
				// leaves the filter with no values.
				Set values = filter.getFvalueSet();
				Iterator iter = values.iterator();
				while (iter.hasNext()) {
					Fvalue val = (Fvalue) iter.next();
					session.delete(val);
					session.flush();
				} // while
				
				log.debug("insert filter values");
				Iterator it = value.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String id = null;
					// Each inserted Fvalue row gets its own freshly generated UUID as its id.
					id = (String) new UUIDHexGenerator().generate(null, null);
					session.save(new Fvalue(id,
							(Filter) session.load(
									Filter.class, filterid), key, (String) value.get(key)));
				} // while
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // setFValue
	
  /**
   * prueft, ob die Subscription bereits vorgenommen wurde.
   *
   * @param userId  ID des Users
   * @param filterId  ID des Filters
   * @param taskId ID des Tasks
   *
   * @return Subscriber der Subscriber
   *
   * @throws GranException
   */
	public Subscriber getSubscribeImpl(String userId, String filterId, 
				String taskId, Subscriber sub) throws GranException {
		log.debug("isSubscribe called");
		try {
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			try {
				List queue = session.find(
					"from s in class gran.model.Subscriber "
					+"where s.user = ? and s.filter = ? and s.task = ?", 
					new Object[] {userId, filterId, taskId}, 
					new Type[] {Hibernate.STRING, Hibernate.STRING, 
					  Hibernate.STRING});
				// Returns null when no subscriber matches. When several match, only the first is
				// returned.
				if (queue.size() <= 0) {
					return null;
				}
				return (Subscriber) queue.get(0);
			}
			catch (Exception e) {
	  		throw new GranException(e);
	  	} finally {
		  	session.close();
		  }
		}	catch (Exception e) {
			throw new GranException(e);
    }
	} // getSubscribe

  /**
   * abonniert einen Prozess.
   *
   * @param filterId  ID des Filters
   * @param sub       Subscriber mit User, Task und Zeitangaben
   *
   * @throws GranException
   */
	public void subscribeImpl(String filterId, Subscriber sub) 
			throws GranException {
		log.debug("subscribe called");
		try {
			// Alte Werte löschen
			Session session = 
			  Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			try {
				// Existing subscriptions for the same user, filter and task are deleted and
				// committed in this session first. The new subscriber is then created in a
				// separate session by createSubscriber, so the two steps are not one transaction.
				Iterator iter = session.find(
						"from s in class gran.model.Subscriber "
						+"where s.user = ? and s.filter = ? and s.task = ?", 
						new Object []
						{sub.getUser().getId(), filterId, sub.getTask().getId()},
						new Type[] {Hibernate.STRING, Hibernate.STRING, 
						    Hibernate.STRING}).iterator();
				while (iter.hasNext()) {
					session.delete(iter.next());
				}
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
			log.debug("insert subscriber values");
			// The id passed on here is only used by createSubscriber to delete a record with that
			// id. The stored subscriber receives another freshly generated id.
			String id = (String) new UUIDHexGenerator().generate(null, null);
			AdapterManager.getInstance().getFilterAdapterManager().createSubscriber(
					id, sub.getUser().getId(), filterId, sub.getTask().getId(),
					sub.getStartdate(), sub.getStopdate(), sub.getNextrun(),
					sub.getInterval());
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // subscribe

  /**
   * deabonniert einen Prozess.
   *
   * @param userId  ID des Users
   * @param filterId  ID des Filters
   * @param taskId ID des Tasks
   *
   * @throws GranException
   */
	public void unSubscribeImpl(String userId, String filterId, 
			String taskId) throws GranException {
		log.debug("unSubscribe called");
		try {
			// Alte Werte löschen
			log.debug("delete old subscribers");
			Session session = 
			  Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			try {
				Iterator iter = session.find(
						"from s in class gran.model.Subscriber "
						+"where s.user = ? and s.filter = ?  and s.task = ?", 
						new Object [] {userId, filterId, taskId},
				    new Type[] {Hibernate.STRING, Hibernate.STRING, 
				        Hibernate.STRING}).iterator();
				while (iter.hasNext()) {
					session.delete(iter.next());
				}
				session.flush();
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
		    session.close();
		  }

		} catch (Exception e) {
			throw new GranException(e);
		}
	} // unSubscribe

  /**
   * Erzeugt einen neuen Subscriber. Ein bestehender Eintrag mit der
   * angegebenen Id wird vorher geloescht.
   *
   * @param id        Record-ID
   * @param userid    ID des Users
   * @param filterid  ID des Filters
   * @param taskid    ID des Task
   * @param startdate Start Datum
   * @param stopdate  End Datum
   * @param nextrun   nat. nächster Durchlauf
   * @param interval  Zeitinterwall
   * @param sub       sub
   * 
   * @return subscriber Objekt des neuen Eintrags
   *
   * @throws GranException
   */
	public Subscriber createSubscriberImpl(String id, String userid, 
	    String filterid, String taskid, Timestamp startdate, 
	    Timestamp stopdate, Timestamp nextrun, Integer interval, 
	    Subscriber sub)	throws GranException {
		log.debug("createSubscriber called");
		try {
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			Subscriber subscriber=null;
			try {
				// When an id is given, a subscriber with that id is removed first. Any error in
				// that lookup or delete is swallowed, so creation still goes ahead.
				if (id != null) {
					try {
						List queue = session.find(
								"from s in class gran.model.Subscriber where s.id=?", 
								id, Hibernate.STRING);
						if (queue.size() > 0) {
							session.delete(queue.get(0));
							session.flush();
						}
					} catch (Exception e) {}
				}
				// Neuen Subscriber erzeugen
				id = (String) new UUIDHexGenerator().generate(null, null);
				subscriber = new Subscriber(id, 
						UserCacheManager.getInstance().find(userid).getUser(), 
						(Filter) session.load(
								Filter.class, filterid),
								TaskCacheManager.getInstance().find(taskid).getTask(), 
								startdate, stopdate, nextrun, interval);
				session.save(subscriber);
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
			return subscriber;
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // createSubscriber

  /**
   * Liefert eine FilterId (id des gewählten community-Filters) zurück.
   *
   * @param taskid  ID des Task
   * @param userid  ID des Users
   * @param crit    Parameterliste mit Captioning-Attributen 
   *
   * @return   Id des Filters
   *
   * @throws GranException
   */
  public String getFilterImpl(String taskid, String userid, String crit) 
			throws GranException {
	  try {
		  log.debug("getFilter called");
		  log.assertVal(userid != null, "userid is null");
		  String filterId = null;
		  Session session = 
		    Config.getInstance().getSessionFactory().openSession();
		  try {
			  List queue = session.find("select p.filter from p in class gran.model.Pruser "
							  +"where p.task=? and p.user=?",new Object[]{taskid, userid},
									new Type[] {Hibernate.STRING, Hibernate.STRING});
			  // The filter chosen in the first Pruser row for this task and user wins. Without
			  // such a row, the registration adapter's default filter id is returned.
			  if (queue.size() > 0) {
				  Filter filter = (Filter) queue.get(0);
				  filterId = filter.getId();
			  }
			  else {  // no pruser record
				  filterId = AdapterManager.getInstance()
						  .getRegistrationAdapterManager().getDefaultFilterId();
			  }
			  return filterId;
		  } catch (Exception e) {
			  throw new GranException(e);
		  } finally {
		    session.close();
		  }
	  } catch (Exception e) {
		  throw new GranException(e);
	  }
  } // getFilter

  /**
   * Liefert eine RecordId zurück.
   *
   * @param taskid   ID des Task
   * @param userid   ID des Users
   * @param filterid ID des Filters
   * @param crit     Parameterliste 
   *
   * @return   Id 
   *
   * @throws GranException
   */
  public String setFilterImpl(String taskid, String userid, String filterid, 
      String crit) throws GranException {
	  log.debug("setFilter called");
	  try {
		  log.assertVal(userid != null, "userid is null");
		  log.assertVal(filterid != null, "filterid is null");
	    Pruser pruser = null;
	    String id = null;
	    // id in java erzeugen
	    id = (String) new UUIDHexGenerator().generate(null, null);

		  Session session = 
		      Config.getInstance().getSessionFactory().openSession();
		  Transaction transaction = session.beginTransaction();
		  try {
			  // pruser
			  List queue = session.find(
						  "from p in class gran.model.Pruser "
						  +"where p.task=? and p.user=?",
						  new Object[]{taskid, userid},
			  		new Type[] {Hibernate.STRING, Hibernate.STRING});
			  // An existing Pruser for this task and user is repointed to the new filter.
			  // Otherwise a new Pruser is created with acl 0, using the id generated above. The
			  // pre-generated id is only used in that second case.
			  if (queue != null && !queue.isEmpty()) {
				  pruser = (Pruser) queue.iterator().next();
				  pruser.setFilter(
						  (Filter) session.load(
								  Filter.class, filterid));
				  session.update(pruser);
			  }
			  else {
        pruser = new Pruser(id,
            TaskCacheManager.getInstance().find(taskid)
            .getTask(), 
            UserCacheManager.getInstance().find(userid).getUser()); 
			  	pruser.setAcl(new Integer(0));
			  	pruser.setFilter(
			  			(Filter) session.load(Filter.class, filterid));
			  	session.save(pruser);
			  }
			  log.debug("Pruser: id="+pruser.getId()
			  		+" task="+pruser.getTask().getId()
			  		+" user="+pruser.getUser().getId()
			  		+" filter="+pruser.getFilter().getId());
			  transaction.commit();
		  } catch (Exception e) {
			  transaction.rollback();
			  throw new GranException(e);
		  } finally {
		    session.close();
		  }
		  // Returns the id of the Pruser that was updated or created, not the filter id.
		  return pruser.getId();
	  } catch (Exception e) {
		  throw new GranException(e);
	  }
  } // setFilter

	/**
	 * Liefert die Id der Notification zu Filter, User und Task.
	 * 
	 * @param filterid  ID des Filters
	 * @param userid    ID des Users
	 * @param taskid    ID des Task
	 * @param notificationId wird nicht ausgewertet
	 * @return notificationid String
	 * @throws GranException
	 */
	public String getNotificationImpl(String filterid, String userid, 
			String taskid, String notificationId) throws GranException {
		log.debug("getNotificationImpl called");
		try {
			Session session = 
					Config.getInstance().getSessionFactory().openSession();
			try {
				List queue = session.find("from n in class gran.model.Notification "
						+"where n.filter = ? and n.user = ? and n.task = ?", 
						new Object[]{filterid, userid, taskid}, 
						new Type[] {Hibernate.STRING, Hibernate.STRING, 
					  Hibernate.STRING});
				String id = null;
				// Returns the id of the first matching notification, or null if none exists.
				if (queue.size() > 0) {
					id = ((Notification) queue.get(0)).getId();
				}
				return id;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Überpruft die parentTasks ob dort bereits ein Notification besteht.
	 * @param filterid Id des Filters
	 * @param userid   Id des Users
	 * @param taskid   Id des Tasks
	 * @param bal      boolean
	 * @return boolean
	 * @throws GranException
	 */
	public boolean hasParentNotificationImpl(String filterid, String userid, 
			String taskid, boolean bal) 
			throws GranException {
		log.debug("hasParentNotificationImpl called");
		ArrayList parentTaskChain = 
			  AdapterManager.getInstance().getTaskAdapterManager()
		    .getTaskIdChain(null, taskid);
		// aktuellen Task entfernen
		if (parentTaskChain != null) {
			// The task itself is removed from the chain, so only the other tasks in the chain are
			// checked for an existing notification.
			parentTaskChain.remove(taskid);
		}
		String parentTaskId;
		Iterator parentTasks = parentTaskChain.iterator();
		while (parentTasks.hasNext()) {
			parentTaskId = (String) parentTasks.next();
			// The check stops at the first task in the chain that already has a notification for
			// this filter and user.
			if (AdapterManager.getInstance().getFilterAdapterManager()
					  .getNotification(filterid,userid,parentTaskId) != null) {
				return true; // es besteht bereits eine Notification
			}
		} // while
		return false; // keine Notification in parent-chain
	} // hasParentNotification
	
  /**
   * Notificaiton setzen.
   *
   * @param filterid  ID des Filters
   * @param userid    ID des Users
   * @param taskid    ID des Task
   *
   * @throws GranException
   */
	public void addNotificationImpl(String filterid, String userid, String taskid) 
			throws GranException {
		log.debug("addNotificationImpl called");
		try {
			Session session = 
			  Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			String id = null;
			try {
		    // No check for an existing notification is made here. Calling this twice for the same
		    // filter, user and task stores two rows.
		    id = (String) new UUIDHexGenerator().generate(null, null);
				Notification notification = 
						new Notification(id, 
								UserCacheManager.getInstance().find(userid).getUser(), 
								(Filter) session.load(
										Filter.class, filterid),
								TaskCacheManager.getInstance().find(taskid).getTask());
				session.save(notification);
				transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally { 
			  session.close();
			}
		} catch (Exception e) {
		  throw new GranException(e);
		}
	} // addNotification

  /**
   * Notificaiton loeschen.
   *
   * @param filterid  ID des Filters
   * @param userid    ID des Users
   * @param taskid    ID des Task
   *
   * @throws GranException
   */
	public void deleteNotificationImpl(String filterid, String userid, 
			String taskid) throws GranException {
		log.debug("deleteNotificationImpl called");
		try {
			// Alte Werte löschen
			Session session = 
			    Config.getInstance().getSessionFactory().openSession();
			Transaction transaction = session.beginTransaction();
			try {
	  		// Every notification matching filter, user and task is deleted. Zero matches is not an
	  		// error.
	  		Iterator iter = session.find(
	  				"from n in class gran.model.Notification "
	  				+"where n.filter = ? and n.user = ?  and n.task = ?", 
		  		new Object [] {filterid, userid, taskid},
			  new Type[] {Hibernate.STRING, Hibernate.STRING, 
				  Hibernate.STRING}).iterator();
		    while (iter.hasNext()) {
			    session.delete(iter.next());
		    }
		    transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				throw new GranException(e);
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // deleteNotification

	/**
	 * Liefert eine Liste aller Notifications der Tasks in der Task-Kette
	 * des Macro-Tasks.
	 *
	 * @param macroTaskId    ID des Macro-Tasks
	 *
	 * @return Object List aller Notifications zu diesem Macro-Task
	 *
	 * @throws GranException
	 */
	 public Collection listNotificationsImpl(String macroTaskId, 
			 Collection captions) throws GranException {
		 try {
			 log.debug("listNotificationFiltersImpl called");
			 ArrayList filters = new ArrayList();
			 Session session = 
			     Config.getInstance().getSessionFactory().openSession();
			 try {
				 Iterator iter = AdapterManager.getInstance()
						 .getTaskAdapterManager().getTaskIdChain(null, macroTaskId)
				     .iterator();
				 while (iter.hasNext()) {
					 String childTaskId = (String) iter.next();
					 // All notifications of every task in the chain are collected, regardless of
					 // user.
					 List found = session.find(
							 "from n in class gran.model.Notification "
							 +"where n.task=?", childTaskId, Hibernate.STRING);
					 log.debug("Found Notifications:"+found.size());
					 if (found != null && !found.isEmpty()) {
						 Iterator itt = found.iterator();
						 while (itt.hasNext()) {
							 filters.add(itt.next());
						 }
					 }
				 }
				 return filters;
			 } catch (Exception e) {
				 throw new GranException(e);
			 } finally {
			   session.close();
			 }
		 } catch (Exception e) {
		   throw new GranException(e);
		 }
	 } // listNotifications

  /**
   * Liefert eine Liste aller Notifications der Tasks in der Task-Kette
   * des Macro-Tasks für einen bestimmten User.
   *
   * @param macroTaskId    ID des Macro-Tasks
   * @param userId         User Id
   * @param captionProps   Parameterliste
   *
   * @return Object List aller Notifications zu diesem Macro-Task
   *
   * @throws GranException
   */
	public LinkedList findNotificationImpl(String macroTaskId, String userId, 
			LinkedList captionProps) throws GranException {
		try {
			log.debug("findNotificationImpl called");
			LinkedList findings = new LinkedList();
			Session session = 
					Config.getInstance().getSessionFactory().openSession();
			try {
				Iterator iter = AdapterManager.getInstance()
						.getTaskAdapterManager().getTaskIdChain(null, macroTaskId)
						.iterator();
				while (iter.hasNext()) {
					String childTaskId = (String) iter.next();
					List notifications = session.find(
							"from n in class gran.model.Notification "
							+"where n.task=? and n.user=?",
							new Object[] {childTaskId,userId},
							new Type[] {Hibernate.STRING, Hibernate.STRING});
					if (notifications != null && !notifications.isEmpty()) {
						Iterator itt = notifications.iterator();
						while (itt.hasNext()) {
							Notification not = (Notification) itt.next();
							// Filter, task and user are touched while the session is open, so
							// their names stay readable after it closes.
							not.getFilter().getName();
							not.getTask().getName();
							not.getUser().getName();
							// addFirst reverses the order. Notifications of the last task in the
							// chain come first in the result.
							findings.addFirst(not);
						}
					}
				}
				return findings;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
			  session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	} // findNotification
} // BaseFilterAdapter
