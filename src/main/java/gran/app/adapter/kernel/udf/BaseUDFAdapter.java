/*
 * Stores user-defined fields (Udf), their list entries (Udflist) and per-owner values (Udfval)
 * through Hibernate, with each public method opening its own session and transaction from Config's
 * SessionFactory. An owner is tied to fields through a Udfsource row chosen by an integer mode: 0
 * means the owner id is itself the udfsource, 1 and 3 a task, 2 and 4 a user, 5 and 6 a workflow,
 * and modes 3, 4 and 6 list only visible fields. Values are written by first clearing the old
 * Udfval and then saving a new one shaped by the UDFValue type constants. They are read back as
 * UDFValue objects keyed by field id. Writes that change fields or list entries end by
 * invalidating the task and user caches.
 */
package gran.app.adapter.kernel.udf;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.DuplicateUDFCaptionException;
import gran.exception.GranException;
import gran.model.Longtext;
import gran.model.Task;
import gran.model.Udf;
import gran.model.Udflist;
import gran.model.Udfsource;
import gran.model.Udfval;
import gran.model.User;
import gran.model.Workflow;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.hibernate.type.Type;

/**
 * Holds no instance state; every method works on its own Hibernate session, so calls share data
 * only through the database and the task and user caches.
 */
public class BaseUDFAdapter implements UDFAdapter {

	private static final Logger _log =
		new Logger("gran.app.adapter.kernel.udf.BaseUDFAdapter");

	public boolean init() {
		return true;
	}

	public String getDescription() {
		return "Base UDF Kernel Adapter";
	}

    /**
     * Returns the id of the owner's Udfsource and creates one when the owner has none, so callers
     * always get an id for modes 1 to 6. When the owner has several sources, the first element of
     * the set's iterator is used.
     */
    public String getUDFSourceImpl(String owner, int mode, String desc) throws GranException {

        _log.call("getUDFSource");

		try {

			// Stays null until one of the mode branches below finds an existing source or
			// generates a new id.
			String udfsource_id = null;
			Set udfsources = null;

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();
			try {

				// modes 1 and 3: task
				if (mode == 1 || mode == 3) {
                    Task task = (Task)session.load(Task.class, owner);
					udfsources = task.getUdfsourceSet();
				}

				// modes 2 and 4: user
				if (mode == 2 || mode == 4) {
					User user = (User)session.load(User.class, owner);
					udfsources = user.getUdfsourceSet();
				}

				// modes 5 and 6: workflow
				if (mode == 5 || mode == 6) {
					Workflow wf = (Workflow)session.load(Workflow.class, owner);
					udfsources = wf.getUdfsourceSet();
				}

				// The lookup path never commits; the session is only closed in the finally block,
				// because nothing was changed.
				if (udfsources.size() > 0) {
					Udfsource udfsource = (Udfsource)udfsources.iterator().next();
					udfsource_id = udfsource.getId();
				}
				else {
                    // New source ids come from Hibernate's UUIDHexGenerator, called without a
                    // session or object, as in every other insert in this class.
                    UUIDHexGenerator newId = new UUIDHexGenerator();
					udfsource_id = (String)newId.generate(null, null);

					Udfsource udfsource = null;

					if (mode == 1 || mode == 3) {
					    // For tasks and users the new source points to the object held by the
					    // cache manager, not to the one loaded in this session; workflows use a
					    // session load instead.
					    gran.model.Task cachedTask = TaskCacheManager.getInstance().find(owner).getTask();
						udfsource = new Udfsource(udfsource_id, cachedTask, null, null);
					}

					if (mode == 2 || mode == 4) {
					    gran.model.User cachedUser = UserCacheManager.getInstance().find(owner).getUser();
						udfsource = new Udfsource(udfsource_id, null, cachedUser, null);
					}

					if (mode == 5 || mode == 6) {
						Workflow wf = (Workflow)session.load(Workflow.class, owner);
						udfsource = new Udfsource(udfsource_id, null, null, wf);
					}
					session.save(udfsource);
					// Commit happens only on this creation path, after the new Udfsource has been
					// saved.
					tx.commit();
				}
			}
			catch (Exception e) {
				tx.rollback();
				// This GranException reaches the outer catch and is wrapped a second time there.
				throw new GranException(e);
			}
			finally {
				session.close();
			}

            return udfsource_id;
        }
        catch (Exception e) {
            throw new GranException(e);
        }
    }

	/**
	 * Creates a field on the given Udfsource and returns its generated id. The numeric flags
	 * required, type, visible and wm arrive as strings and must parse as integers; for type 3, val
	 * becomes the first list entry.
	 */
	public String addUDFImpl(String udfsource, String caption, String order, String value, String required, String type, String visible, String wm, String formula, String val) throws GranException {
		_log.debug("addUDFImpl called");

        // The id is generated before the try, so the same value is both saved and returned.
        UUIDHexGenerator newId = new UUIDHexGenerator();
        String id = (String)newId.generate(null, null);

		try {

			// A missing caption falls back to a localized default, and a missing order to "1". A
			// null default value becomes "", so the later type checks treat it as empty.
			if (caption == null || caption.equals("")) caption = I18n.getString(null,"UDFManager.java.NO_CAPTION");
			if (order == null || order.equals("")) order = "1";
			if (value == null) value = "";

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();
			try {

				// type 3: list
				if (val!=null) {
					if (type.equals("3")) {
						if (val.trim().equals(""))
							throw new GranException("List cannot be empty");
					}
				}

				// type 1: float, type 4: integer
				try {
					// Parsing is used only to validate the default; the resulting string is
					// discarded. For example, type "4" with value "2.5" fails Integer parsing and
					// is reported as a type mismatch, while an empty value passes for every type.
					if (type.equals("1") && !value.equals("")) (new Float(value)).toString();
					if (type.equals("4") && !value.equals("")) (new Integer(value)).toString();
				} catch (Exception e) {throw new GranException("Value mismatches the type");}

				// Any of these strings that is null or not an integer throws here, which rolls
				// back the transaction before anything is saved.
				Integer orderValue = new Integer(order);
				Integer requiredValue = new Integer(required);
				Integer typeValue = new Integer(type);
				Integer visibleValue = new Integer(visible);
				Integer wmValue = new Integer(wm);

				Longtext longtext;
				// The formula text is stored through the longtext adapter, and the returned id is
				// loaded in this session so the Udf can reference it.
				if (formula!=null && formula.length()!=0) {
					String id_longtext = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(formula);
					longtext = (Longtext)session.load(Longtext.class, id_longtext);
				}else {
					longtext = null;
				}

                Udf udf =
                    new Udf(
                        id,
                        caption,
                        orderValue,
                        value,
                        requiredValue,
                        typeValue,
                        visibleValue,
                        wmValue,
                        longtext,
                        (Udfsource)session.load(Udfsource.class, udfsource)
                    );
				session.save(udf);

				// The first list entry gets order 1; addULImpl numbers later entries from the size
				// of the field's entry list.
				if (val!=null) {
					if (type.equals("3")) {
                        UUIDHexGenerator newUlId = new UUIDHexGenerator();
                        String ulId = (String)newUlId.generate(null, null);
                        session.save(new Udflist(ulId, val, new Integer(1), udf));
					}
				}

				tx.commit();
			}
			catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			}
			finally {
				session.close();
			}

			// Caches are cleared only after the session closes and only when the insert committed,
			// because a failure throws before reaching here.
			TaskCacheManager.getInstance().invalidateUDFWhenAdd();
			UserCacheManager.getInstance().invalidateUDF();

            return id;
        }
		catch (DuplicateUDFCaptionException e) {
			throw new DuplicateUDFCaptionException();
		}
		catch (Exception e) {
			throw new GranException(e);
		}

    }

	/**
	 * Deletes fields by id in one transaction. A null array is a no-op.
	 */
	public void deleteUDFsImpl(String[] ids) throws GranException {
		_log.debug("deleteUDFs called");
		if (ids == null) return;

		try {

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
			try {
	            Transaction tx = session.beginTransaction();

				for (int i = 0; i < ids.length; i++) {
					Udf udf = null;
		            try {
						udf = (Udf)session.load(Udf.class, ids[i]);
						session.delete(udf);
						// Flushing after each delete makes a failure surface on the id that caused
						// it, inside this loop's catch.
						session.flush();
					}
					catch (Exception e) {
			            // The whole transaction is rolled back, so fields deleted earlier in the
			            // loop are not removed either.
			            tx.rollback();
						throw new GranException("UDF "+udf.getCaption()+" could not be deleted");
					}
				}
				tx.commit();
				TaskCacheManager.getInstance().invalidateUDF();
				UserCacheManager.getInstance().invalidateUDF();
			}
			finally {
				session.close();
			}
        } catch (
			Exception e) {
            // Only the message is carried into the new GranException, so the caller sees the
            // per-field text from the loop rather than a wrapped cause.
            throw new GranException(e.getMessage());
        }
    }

	/**
	 * Deletes the stored value of one field for one Udfsource, in its own session and transaction.
	 */
	private final void clearUDFValue(String udf, String udfsource) throws GranException {
		_log.debug("clearUDFValue called");
		try {

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();
			try {
	            List query =
		            session.find(
                        "from uv in class gran.model.Udfval where uv.udf=? and uv.udfsource=?",
                        new Object[] {
							udf,
							udfsource
			            },
                        new Type[] {
                            Hibernate.STRING,
                            Hibernate.STRING
                        }
                    );

				// Only the first matching Udfval is deleted; a missing value is not an error.
				if (query.size() > 0) {
		            session.delete(query.get(0));
				}
				tx.commit();
			}
			catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			}
			finally {
				session.close();
			}
        } catch (
			Exception e) {
            throw new GranException(e);
        }
	}

	/**
	 * Replaces the value of one field for an owner. The old value is removed, then a new Udfval is
	 * saved whose filled column depends on the type: text, number, timestamp or list entry.
	 */
	public void setUDFValueImpl(String udf, String user_task_wf, int mode, String value, Integer type) throws GranException {
		_log.debug("setUDFValueImpl called");

		try {
	        int type_value = type.intValue();

			// The owner is resolved to its Udfsource through the manager, which for modes 1 to 6
			// ends in getUDFSourceImpl and may create the source.
			String udfsource = AdapterManager.getInstance().getUDFAdapterManager().getUDFSource(user_task_wf, mode);

			// The clear commits in its own transaction before this method's session opens, so the
			// old value is already gone if a later step fails.
			clearUDFValue(udf, udfsource);

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();

			try {
				// A blank value still saves a Udfval row, with every value column null, instead of
				// leaving no row.
				if (value == null || value.trim().equals("")) {

                    UUIDHexGenerator newId = new UUIDHexGenerator();
                    String id = (String)newId.generate(null, null);

					Udf u = (Udf)session.load(Udf.class, udf);
					Udfval udfval = new Udfval(id, null, null, null, null, u, (Udfsource)session.load(Udfsource.class, udfsource));
					session.save(udfval);

				}else{
					// types 0 and 5: stored as string
					if (type_value==UDFValue.STRING || type_value==UDFValue.MEMO) {

                        UUIDHexGenerator newId = new UUIDHexGenerator();
                        String id = (String)newId.generate(null, null);

						Udf u = (Udf)session.load(Udf.class, udf);
						Udfval udfval = new Udfval(id, value, null, null, null, u, (Udfsource)session.load(Udfsource.class, udfsource));
						session.save(udfval);
					}

					// type 1: float
					if (type_value==UDFValue.FLOAT) {

                        UUIDHexGenerator newId = new UUIDHexGenerator();
                        String id = (String)newId.generate(null, null);
						Double val = new Double(value);

						Udf u = (Udf)session.load(Udf.class, udf);
						Udfval udfval = new Udfval(id, null, val, null, null, u, (Udfsource)session.load(Udfsource.class, udfsource));
						session.save(udfval);
					}

					// type 4: integer, also stored as a number
					if (type_value==UDFValue.INTEGER) {

                        UUIDHexGenerator newId = new UUIDHexGenerator();
                        String id = (String)newId.generate(null, null);
						// Integer fields share the Double column with floats; "7" is stored as
						// 7.0.
						Double val = new Double(value);

						Udf u = (Udf)session.load(Udf.class, udf);
						Udfval udfval = new Udfval(id, null, val, null, null, u, (Udfsource)session.load(Udfsource.class, udfsource));
						session.save(udfval);
					}

					// type 2: date/time given in milliseconds
					if (type_value==UDFValue.DATE) {

                        UUIDHexGenerator newId = new UUIDHexGenerator();
                        String id = (String)newId.generate(null, null);
						// The string must be epoch milliseconds; for example "86400000" becomes a
						// Timestamp one day after 1970-01-01 UTC. Any other format throws and
						// rolls back.
						long l = (new Long(value)).longValue();
						Timestamp val = new Timestamp(l);

						Udf u = (Udf)session.load(Udf.class, udf);
						Udfval udfval = new Udfval(id, null, null, val, null, u, (Udfsource)session.load(Udfsource.class, udfsource));
						session.save(udfval);
					}

					// type 3: list, value is the list entry id
					if (type_value==UDFValue.LIST) {

                        UUIDHexGenerator newId = new UUIDHexGenerator();
                        String id = (String)newId.generate(null, null);
						// Here the value is not text but the id of an Udflist entry, loaded so the
						// Udfval references that entry.
						Udflist ul = (Udflist)session.load(Udflist.class, value);

						Udf u = (Udf)session.load(Udf.class, udf);
						Udfval udfval = new Udfval(id, null, null, null, ul, u, (Udfsource)session.load(Udfsource.class, udfsource));
						session.save(udfval);
					}
				}

				tx.commit();
			}
			catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			}
			finally {
				session.close();
			}

			// Only task and user owners have caches, so workflow and mode 0 writes invalidate
			// nothing.
			if (mode == 1 || mode == 3) TaskCacheManager.getInstance().invalidateUDF(user_task_wf);
			if (mode == 2 || mode == 4) UserCacheManager.getInstance().invalidateUDF(user_task_wf);

        }catch (
			Exception e) {
		            throw new GranException(e);
        }
	}

	/**
	 * Returns every field visible to the owner under the given mode, with list fields carrying
	 * their entries. The udfsources parameter is not read.
	 */
	public Collection listUDFImpl(String owner, int mode, Collection udfsources) throws GranException {

        _log.debug("listUDFImpl called mode="+mode);
		_log.assertVal(owner!=null, "idUDF is null");

		try {

			// For tasks and users the ids come from an id chain. Each id is queried in turn, and
			// the results are appended in chain order, each batch sorted by field order.
			Iterator u = listUdfsource(mode, owner).iterator();

			Collection udfList = new ArrayList();

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
			try {

				// Every mode branch calls u.next() exactly once, which keeps the loop advancing
				// one id per pass.
				while (u.hasNext()) {
	                List query = null;

					// mode 0: owner is the udfsource itself
					if (mode == 0) {
						query =
							session.find(
								"from u in class gran.model.Udf where u.udfsource=? order by u.order",
								owner,
								Hibernate.STRING
							);
						// Mode 0 queries by owner directly and only advances the iterator;
						// listUdfsource returns exactly one element for mode 0, so this query runs
						// once.
						u.next();
					}

					if (mode == 1) {
		                query =
		                    session.find(
		                        "select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.task=? order by u.order",
		                        u.next(),
		                        Hibernate.STRING
		                    );
					}

					if (mode == 3) {
		                query =
		                    session.find(
		                        "select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.task=? and u.visible=? order by u.order",
		                        new Object[] {
									u.next(),
									new Integer("1")
								},
		                        new Type[] {
		                            Hibernate.STRING,
		                            Hibernate.INTEGER
		                        }

		                    );
					}

					if (mode == 2) {
		                query = session.find(
		                    "select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.user=? order by u.order",
		                    u.next(),
		                    Hibernate.STRING
		                );
					}

					if (mode == 4) {
		                query =
		                    session.find(
		                        "select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.user=? and u.visible=? order by u.order",
		                        new Object[] {
									u.next(),
									new Integer("1")
								},
		                        new Type[] {
		                            Hibernate.STRING,
		                            Hibernate.INTEGER
		                        }
		                    );
					}

					if (mode == 5) {
		                query =
		                    session.find(
		                        "select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.workflow=? order by u.order",
		                        u.next(),
		                        Hibernate.STRING
		                    );
					}

					if (mode == 6) {
		                query =
		                    session.find(
		                        "select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.workflow=? and u.visible=? order by u.order",
		                        new Object[] {
									u.next(),
									new Integer("1")
								},
		                        new Type[] {
		                            Hibernate.STRING,
		                            Hibernate.INTEGER
		                        }

		                    );
					}

					// A mode outside 0 to 6 leaves query null.
					udfList.addAll(query);
				}

				Iterator i = udfList.iterator();

	            while (i.hasNext()) {

                    Udf udf = (Udf)i.next();
					_log.assertVal(udf.getType()!=null, "udf.getType is null");

					// list fields get their entries attached
					if (udf.getType().intValue()==UDFValue.LIST) {

	                    List query = session.find(
	                        "select udf from udf in class gran.model.Udflist where udf.udf=? order by udf.order",
	                        udf.getId(),
	                        Hibernate.STRING
	                    );

						ArrayList udfl = new ArrayList();

						// The map takes entry id to text and skips entries whose text is null. The
						// ordered list udfl keeps every entry.
						HashMap map = new HashMap();
						for(Object o : query) {
							Udflist ul = (Udflist) o;
							if (ul.getVal()!=null) map.put(ul.getId(), ul.getVal());
							udfl.add(ul);
						}
						udf.setUL(udfl);
						udf.setHashMap(map);
					}
				}
        	}
			catch (Exception e) {
	            throw new GranException(e);
			}
			finally {
				session.close();
			}
			return udfList;
        }
        catch (Exception e) {
            throw new GranException(e);
        }
    }

	/**
	 * Builds the ids that listUDFImpl queries one by one. Mode 0 yields a single placeholder
	 * element, whose value is never used, so the loop runs exactly once.
	 */
	private final Collection listUdfsource(int mode, String owner) throws GranException {
        Collection udfSourceList = new ArrayList();

		if (mode == 0) {
			udfSourceList.add("");
			return udfSourceList;
		}

		// The chains come from the task and user adapter managers; their contents and order decide
		// which fields are listed and in what order.
		if (mode == 1 || mode == 3) {
			udfSourceList = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, owner);
		}

		if (mode == 2 || mode == 4) {
			udfSourceList = AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(null, owner);
		}

		// Workflows contribute only their own id, with no chain.
		if (mode == 5 || mode == 6) {
			udfSourceList.add(owner);
		}

		return udfSourceList;
    }

	/**
	 * Maps each field id in udfList to a UDFValue for the owner. The parameter v is not read.
	 */
	public HashMap getUDFValuesImpl(String owner, int mode, Collection udfList, HashMap v) throws GranException {
		_log.debug("listUDFValuesImpl called");

		HashMap map = new HashMap();

		try {
	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
			try {
				String udfsource_id = null;

				// In mode 0 the owner is already a udfsource id; otherwise it is resolved, and
				// this may create a source.
				if (mode == 0)
					udfsource_id = owner;
				else
					udfsource_id = AdapterManager.getInstance().getUDFAdapterManager().getUDFSource(owner, mode);

				_log.assertVal(udfsource_id!=null, "udfsource_id is null");

	            for (Iterator i = udfList.iterator(); i.hasNext();) {
					Udf udf = (Udf)i.next();
					// Fields with a formula get a bare UDFValue with no stored value looked up.
					if(!udf.hasFormula()) {
	                    List q =
	                        session.find(
	                            "from udf in class gran.model.Udfval where udf.udfsource=? and udf.udf=?",
	                            new Object[] {
									udfsource_id,
									udf.getId()
								},
	                            new Type[] {
									Hibernate.STRING,
									Hibernate.STRING
								}
	                        );
	                    if(q.size() > 0){
	                        // The result is discarded; the call only reads the referenced list
	                        // entry while the session is still open, before UDFValue uses it.
	                        if (((Udfval) q.get(0)).getUdflist() != null)
	                            ((Udfval) q.get(0)).getUdflist().getOrder();
	    					UDFValue uv = new UDFValue(udf, (Udfval) q.get(0));
	    					map.put(udf.getId(), uv);
	                    }else {
	        				// A field with no stored value for this source still gets an entry, so
	        				// every field in udfList appears in the map.
	        				map.put(udf.getId(), new UDFValue(udf));
	                    }
					}else {
	    				map.put(udf.getId(), new UDFValue(udf));
					}
	           	}

			}
			catch (Exception e) {
				throw new GranException(e);
			}
			finally {
				session.close();
			}
			return map;
        } catch (
			Exception e) {
            throw new GranException(e);
        }
	}

	/**
	 * Updates an existing field in place. Hibernate saves the changes to the loaded Udf on commit,
	 * with no explicit save call. The field type cannot be changed here.
	 */
	public void updateUDFImpl(String id, String caption, String order, String value, String required, String visible, String wm, String formula) throws GranException {

		_log.debug("updateUDFImpl called");

		try {

			if (caption == null || caption.equals("")) caption = I18n.getString(null,"UDFManager.java.NO_CAPTION");
			if (order == null || order.equals("")) order = "1";
			if (value == null) value = "";

			String old_longtext_id = null;

	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();
			try {

                Udf udf = (Udf)session.load(Udf.class, id);
				_log.debug("udf loaded");

				// The stored type, not a parameter, decides which default values are valid.
				Integer type = udf.getType();

				_log.debug("type getted");

				// type 1: float, type 4: integer
				try {
					// As in addUDFImpl, parsing only validates; "abc" on a float field throws and
					// rolls back.
					if (type.intValue()==UDFValue.FLOAT && !value.equals("")) (new Float(value)).toString();
					if (type.intValue()==UDFValue.INTEGER && !value.equals("")) (new Integer(value)).toString();
				} catch (Exception e) {throw new GranException("Value mismatches the type");}

				udf.setCaption(caption);
				udf.setOrder(new Integer(order));

				// The old formula's id is kept so its longtext can be removed after commit.
				Longtext longtext = udf.getFormulaLongtext();
				if(longtext!=null) old_longtext_id = longtext.getId();

				// Any non-empty formula creates a new longtext even if the text is unchanged. An
				// empty or null formula detaches the field from its formula.
				if (formula!=null && formula.length() > 0) {
					String id_longtext = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(formula);
					longtext = (Longtext)session.load(Longtext.class, id_longtext);
					udf.setFormulaLongtext(longtext);
				}
				else {
					udf.setFormulaLongtext(null);
				}

				_log.debug("order setted");

				udf.setDef(value.trim());

				_log.debug("default setted");

				udf.setRequired(new Integer(required));

				_log.debug("required setted");

				udf.setVisible(new Integer(visible));

				_log.debug("visible setted");

				udf.setMail(new Integer(wm));

				_log.debug("mail setted");

				tx.commit();
			}
			catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			}
			finally {
				session.close();
			}

			// The old longtext is removed only after the commit succeeded, outside the session
			// that referenced it.
			if(old_longtext_id!=null)
				AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(old_longtext_id);

			TaskCacheManager.getInstance().invalidateUDF();
			UserCacheManager.getInstance().invalidateUDF();

        }catch (
			Exception e) {
            throw new GranException(e);
        }
	}

	/**
	 * Changes the text of one list entry. A null or empty val is a no-op.
	 */
	public void updateULImpl(String id, String val) throws GranException {
		_log.debug("updateULImpl called");
		if (val == null || val.length() == 0) return;
		try {
	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();
			try {

				Udflist ul = (Udflist)session.load(Udflist.class, id);
				ul.setVal(val);

				// The caches are invalidated before commit, so they are cleared even if the commit
				// then fails.
				TaskCacheManager.getInstance().invalidateUDF();
				UserCacheManager.getInstance().invalidateUDF();

				tx.commit();
			}
			catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			}
			finally {
				session.close();
			}
        } catch (
			Exception e) {
            throw new GranException(e);
        }
	}

	/**
	 * Deletes list entries by id in one transaction; a null array is a no-op. Failure rolls back
	 * every deletion in the call.
	 */
	public void deleteULsImpl(String[] ids) throws GranException {
		_log.debug("deleteULs called");
		if (ids == null) return;
		try {
	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
			try {
	            Transaction tx = session.beginTransaction();

				// Each delete is flushed at once so a failure is caught inside the loop and
				// reported before later ids run.
				for (int i = 0; i < ids.length; i++) {
					Udflist ul = null;
		            try {
						ul = (Udflist)session.load(Udflist.class, ids[i]);
						session.delete(ul);
						session.flush();
					}
					catch (Exception e) {
			            tx.rollback();
						throw new GranException("UDFList could not be deleted");
					}
				}
				tx.commit();
			}
			finally {
				session.close();
			}

			TaskCacheManager.getInstance().invalidateUDF();
			UserCacheManager.getInstance().invalidateUDF();

        } catch (
			Exception e) {
            // As in deleteUDFsImpl, only the message of the failure is kept.
            throw new GranException(e.getMessage());
        }
    }

	/**
	 * Appends a list entry to the field with the given id. Values that are null or only whitespace
	 * are ignored.
	 */
	public void addULImpl(String id, String val) throws GranException {
		_log.debug("updateULImpl called");
		if (val == null || val.trim().length() == 0) return;
		try {
	        Config config = Config.getInstance();
	        SessionFactory sessionFactory = config.getSessionFactory();
	        Session session = sessionFactory.openSession();
	        Transaction tx =  session.beginTransaction();
			try {

                Udf udf = (Udf)session.load(Udf.class, id);
				int order = 1;
				// The new order is one past the current entry count: with three entries in getUL()
				// the new entry gets order 4, and with getUL() null it gets 1.
				if (udf.getUL()!=null) order = udf.getUL().size()+1;

                UUIDHexGenerator newId = new UUIDHexGenerator();
                String ulId = (String)newId.generate(null, null);
                Udflist ul = new Udflist(ulId, val, new Integer(order), udf);
				session.save(ul);

				TaskCacheManager.getInstance().invalidateUDF();
				UserCacheManager.getInstance().invalidateUDF();

				tx.commit();
			}
			catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			}
			finally {
				session.close();
			}
        } catch (
			Exception e) {
            throw new GranException(e);
        }
	}
}
