package gran.app.adapter.kernel.category;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Category;
import gran.model.Catrelation;
import gran.model.Cprstatus;
import gran.model.Prstatus;
import gran.model.Task;
import gran.model.Workflow;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.hibernate.type.Type;

/**
 * Base Implementation.
 */
public class BaseCategoryAdapter implements CategoryAdapter {

    // Logger for log messages
    private static Logger log = new Logger("gran.app.adapter.kernel.category.BaseCategoryAdapter");
    /**
     * These are mode codes for getCategoriesList. Each selects one family of rule types.
     */
    private static final int CREATE = 1;
    private static final int EDIT = 2;
    private static final int DELETE = 3;
    

    /**
     * Initialize the adapter, called when first instantiated.
     * 
     * @return true if initialized successfully, false otherwise
     */
    public boolean init() {
        // Do nothing
        return true;
    }
    
    /**
     * Get the description of this adapter
     * 
     * @return the description
     */
    public String getDescription() {
        return "Base Category Kernel Adapter";
    }

    /* *************************************************************************
     * Implementation Methods
     * 
     * These are used by the KernelApi to perform operations on the database
     */
    
    /**
     * Delete a list of categories. Physically remove categories from the data
     * store.
     * 
     * @param categoryIds ids of selected category to delete
     * 
     * @throws GranException on any error
     */
    public void deleteCategoriesImpl(String[] categoryIds) throws GranException {
    	
    	// check arguments
    	
        log.call("deleteCategories");

        // A null array returns without opening a session or invalidating caches. An empty array
        // still opens a session, commits nothing and invalidates the caches.
        if (categoryIds == null) {
            return;
        }

        try {

            // open a session
            
            Session session = Config.getInstance().getSessionFactory()
                .openSession();
            try {

                // start a transaction
                
                Transaction tx = session.beginTransaction();

                // Every id is deleted inside one transaction. A failure on any id rolls back the
                // deletions of all earlier ids too.
                for (int i = 0; i < categoryIds.length; i++) {
                    Category category = null;
                    try {
                        category = (Category) session.load(Category.class, categoryIds[i]);
                        session.delete(category);
                    	// Flushing inside the loop makes the delete of this id run now, so a
                    	// failure is caught for this id rather than at commit.
                    	session.flush();
                    }
                    catch (Exception e2) {
                        // The transaction is rolled back here, before the session is closed in the
                        // finally block below.
                        tx.rollback();
                        // use original name in error message
                        throw new GranException("Category " + (category != null ? category.getName() : categoryIds[i]) + " could not be deleted");
                    }
                }

                // commit the transaction on the database
            	
                tx.commit();

            }
            finally {

                // always close the session, rollback has already been performed
                
                session.close();
            
            }
            
            // invalidate and reload all caches for workflow assignments
        	
        	TaskCacheManager.getInstance().invalidateWhenChangeWorkflow();
        	
        }
        catch (Exception e) {

            // all failures go to the caller as exceptions
        	
        	throw new GranException(e.getMessage());
        	
        }

    }

    /**
     * Update a category's data.
     * 
     * @param categoryId id of the category to modify
     * @param name name of the category to modify
     * @param workflowId id of the workflow associated to the category
     * @param isproject specifies if the category is a project or not
     * 
     * @throws GranException on any error
     */
    public void updateCategoryImpl(String categoryId, String name,
            String workflowId, String isproject) throws GranException {

        // begin the method and check arguments
        
        log.call("updateCategory ");

        try {

            // open a session
            
            Session session = Config.getInstance().getSessionFactory()
                    .openSession();

            Transaction tx = null;

            try {

                // start a transaction

                tx = session.beginTransaction();

                // load the category in the session
            	
                Category category = (Category) session.load(Category.class,
                        categoryId);

                // modify fields on the category requested and not empty
                
                if (name.length() > 0 && !name.equals(category.getName())) {
                    category.setName(name);
                }

                // The same rule applies to workflowId: an empty string keeps the current workflow,
                // and null throws.
                if (workflowId.length() > 0
                        && !workflowId.equals(category.getWorkflow().getId())) {
                    category
                            .setWorkflow((Workflow) session.load(
                                    Workflow.class, workflowId));
                }

                // Only the exact string "1" marks a project. Null or any other value stores 0, so
                // every update rewrites this flag.
                if (isproject != null && isproject.equals("1")){
                	category.setIsproject(new Integer(1));
                }else{
                	category.setIsproject(new Integer(0));
                }
                // Flush the changes done
                
                session.flush();

                // update the category in the database
                
                tx.commit();

            } catch (Exception e1) {

                // Exception occurred: rollback the transaction
            	
                if (tx != null) tx.rollback();
                // The transaction has already been rolled back. The outer catch wraps this
                // exception a second time.
                throw new GranException(e1);

            } finally {

                // Always close the session
                
                session.close();
            }
            
            // invalidate and reload all caches for workflow assignments
        	
        	TaskCacheManager.getInstance().invalidateWhenChangeWorkflow();

        } catch (Exception e) {
        	throw new GranException(e, "Categories update faild");
        }
    }

    /**
     * Get the list of available categories for the specified task and
     * workflow.
     * 
     * @param taskId id of the task for which you would get the categories
     * @param workflowId id of the workflow associated to the category
     * @param categories unused
     * 
     * @throws GranException on any error
     */
    public Collection availableCategoryListImpl(String taskId, String workflowId,
            Collection categories) throws GranException {
        try {

            // begin the method and check arguments
        	
            log.call("availableCategoryList");
            List result = new ArrayList();
            Session session = Config.getInstance().getSessionFactory()
                    .openSession();
            try {
            	// collect the categories of every task in the chain
            	Iterator it = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, taskId).iterator();
            	while(it.hasNext()){
                    // The workflow filter applies only when workflowId is non-empty. Each branch
                    // calls it.next() exactly once, so the loop stays aligned with the chain.
                    if(workflowId != null && workflowId.length() > 0){
                        List str = session.find(
                                "from c in class gran.model.Category where c.workflow=? and c.task=? order by c.name",
                                new Object[] { workflowId, it.next() },
                                new Type[] { Hibernate.STRING, Hibernate.STRING });
                        // Results are appended in chain order. Only each task's own block is
                        // sorted by name, not the whole list.
                        result.addAll(str);                    	
                    }else{
                        List str = session.find(
                                "from c in class gran.model.Category where c.task=? order by c.name",
                                it.next(), Hibernate.STRING);
                        result.addAll(str);
                    }
            	}
            	
                // all is fine, send it back to the caller
            	
                return result;

            } catch (Exception e1) {

                throw new GranException(e1);
            } finally {

                // return to the database the used connection
            	
                session.close();
            } //End try-catch-finally block
        } catch (Exception e) {
            throw new GranException(e);
        } //End try-catch block
    } //End availableCategoryListImpl

    /**
     * Get a map from id to name of the available categories for the specified
     * task.
     * 
     * @param taskId id of the task for which you would get the categories
     * @param categoryMap unused
     * 
     * @throws GranException on any error
     */
	public HashMap availableCategoryMapImpl(String taskId, HashMap categoryMap)
		throws GranException {
	    
		try {

			// begin the method and check arguments
			
			log.call("availableCategoryMap");

			HashMap map = new HashMap();
		    Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				
				// The map is built from all tasks in the chain. If an id appears twice, the later
				// name overwrites the earlier one.
				Iterator it = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, taskId).iterator();
            	while(it.hasNext()){
                    List categories =
                        s.find("select c.id, c.name from c in class gran.model.Category where c.task=?",
                           it.next(), Hibernate.STRING);
                    Iterator itr = categories.iterator();
                    while(itr.hasNext()){
                        Object[] element = (Object[]) itr.next();
                        // Each row is an Object[] of {id, name}, in the order of the select
                        // clause.
                        map.put((String)element[0],(String)element[1]);
                    }
            	}
                return map;

			}
			catch (Exception e1) {
				throw new GranException(e1);
			}
			finally {
				s.close();
			}
		}
	    catch (Exception e) {
	    	throw new GranException(e);
	    }

	}

    /**
     * Create a new category.
     * 
     * @param taskId varied
     * @param name varied
     * @param workflowId varied
     * @param isproject varied
     * @param categories varied
     * 
     * @throws GranException varied
     * 
     * @return varied
     */
	public String addCategoryImpl(String taskId, String name, String workflowId, String isproject,
			String categories) throws GranException {

		// begin the method and check arguments
	    
		log.call("addCategory");
		try {
		    
            // open a session
			
		    Session session = Config.getInstance().getSessionFactory().openSession();

            // start a transaction
		    
		    Transaction tx = session.beginTransaction();
		    try {
		        
		    	// A null isproject stores 0. A non-numeric value makes new Integer throw, which
		    	// rolls back the transaction and surfaces as a GranException.
		    	Integer isProjectInt = new Integer(0);
		    	
		    	if(isproject != null){
		    		isProjectInt = new Integer(isproject);
		    	}
		        
                // generate a new unique identifier for the category
		    	
		        String id = (String) new UUIDHexGenerator().generate(null, null);
		
		        // create a new category
		        
				// The task is taken from TaskCacheManager, not from this session, so taskId must
				// be known to that cache.
				Category category = new Category(id, name, 
				        (Workflow) session.load(Workflow.class, workflowId), 
				        TaskCacheManager.getInstance().find(taskId).getTask(),
				        isProjectInt
				);
				session.save(category);
				
				// commit the changes done and store in the database
				
				tx.commit();
				// The generated UUID hex string is both the primary key and the return value.
				return id;

			}
		    catch (Exception e1) {

		    	// Exception occurred: rollback the transaction
		    	
				tx.rollback();
				throw new GranException(e1);

			}
		    finally {

                // always close the session
			    
				session.close();
				
			}

		}
		catch (Exception e) {
			throw new GranException(e);
		} //End try-catch block

	} //End addCategoryImpl

	/**
	 * Get the children categories of a specific category.
	 * 
     * @param idCategory varied
     * @param categories varied
	 * 
	 * @throws GranException varied
	 * 
	 * @return varied
	 */
	public Collection getChildCategoriesImpl(String idCategory,	Collection categories)
		throws GranException{

		try {

	        // begin the method and check arguments
		    
			log.call("getChildCategoriesImpl");
			Collection res = new ArrayList();

            // open a session
		    
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {

                // load from the database all children categories 
				
				List l = s.find("select c from c in class gran.model.Category, catrel in class gran.model.Catrelation where catrel.category = ? and c.id = catrel.child",
						idCategory, Hibernate.STRING);

				return l;
				
			}
			catch (Exception e1) {

				throw new GranException(e1);
				
			}finally {

				// always close the session
				
				s.close();
				
			}

		}
		catch (Exception e) {
			
			throw new GranException(e);
			
		} //End try-catch block
	
	} //End getChildCategoriesImpl
	
	/**
	 * Get the rule types defined for a category and a prstatus
	 * 	
	 * @param idCategory varied
     * @param prstatus varied
     * @param categories varied
     * 
	 * @throws GranException varied
	 *
	 * @return varied
	 */
	public Collection getCategoryRuleImpl(String idCategory, String prstatus, Collection categories) throws GranException{
		
		// begin the method and check arguments

		try {
			log.call("getCategoryRuleImpl");
			log.assertVal(idCategory != null, "userid is null");
			log.assertVal(prstatus != null, "type is null");

			List ruleTypes = null;

            // open a session
			
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				
				ruleTypes = s.find("select cpr.type from cpr in class gran.model.Cprstatus where cpr.category = ? and cpr.prstatus = ?",
									new Object[] {idCategory, prstatus},
									new Type[] {Hibernate.STRING, Hibernate.STRING});
	
			}
			catch (Exception e1) {

				throw new GranException(e1);
				
			}
			finally {

				// always close the session
				
				s.close();
			}
	
			log.debug(ruleTypes.toString());
			return ruleTypes;

		}
		catch(Exception e){
			throw new GranException(e);
		}
	
	} //End getCategoryRuleImpl

	/**
	 * Get categories for a given user and a given type
	 * 	
     * @param userId varied
     * @param type varied
	 * 
	 * @throws GranException varied
	 *
	 * @return varied
	 */
	private final Collection getCategoriesByUser(String userId, String type)
		throws GranException {

		// begin the method and check arguments

		try {

			log.assertVal(userId != null, "userid is null");
			log.assertVal(type != null, "type is null");

		    Collection result = new ArrayList();

            // open a session
			
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				
				// User, Cprstatus and Category are joined: a category is returned when the user's
				// prstatus has a Cprstatus row of the given type for it.
				result = s
						.find(
								"select c from c in class gran.model.Category, cpr in class gran.model.Cprstatus, u in class gran.model.User where u.id = ?"
										+ " and cpr.type = ? and cpr.prstatus = u.prstatus and cpr.category = c.id",
								new Object[] { userId, type }, new Type[] {
										Hibernate.STRING, Hibernate.STRING });

				return result;

			}
			catch (Exception e1) {

				throw new GranException(e1);
				
			}
			finally {

				// always close the session
				
				s.close();
				
			}
		}
		catch (Exception e) {
			throw new GranException(e);
		}

	} //End getCategoriesByUser

	/**
     * Check if category can change workflow
     * 
     * @param idCategory id of category
     * @param fictitious varied
     * 
     * @throws GranException on any error
     * 
     * @return true if category can change workflow, false otherwise
     */
    public boolean canChangeWorkflowImpl(String idCategory, boolean fictitious)
    	throws GranException{

		// begin the method and check arguments

        boolean answer = true;
    	
		log.call("canChangeWorkflowImpl");

		try {

			log.assertVal(idCategory != null, "type is null");

			List categoryId = null;

            // open a session
			
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				
				// the workflow may change only if no task uses the category
				List ids = s.find("select t.id from t in class gran.model.Task where t.category=? ",	idCategory, Hibernate.STRING);
				
				if (ids.isEmpty()){
					
					answer = true;
					
				}
				else{
					
					answer = false;

				}

			}
			catch (Exception e1) {

				throw new GranException(e1);
				
			}
			finally {

				// always close the session
				
				s.close();
				
			}

		}
		catch (Exception e) {

			throw new GranException(e);
			
		}
		return answer;
	
	} //End canChangeWorkflowImpl
    
	/**
	 * Add authorization to the mode specified.
	 * 
	 * @param mode varied
	 * @param idCategory varied
	 * @param prstatus varied
	 * @param isproject varied
	 * 
	 * @throws GranException varied
	 * 
	 * @return varied
	 */
	private final String addPrstatusCategory(String mode, String idCategory,
			String prstatus, String isproject) throws GranException {
	    
		// begin the method and check arguments
	    
		if (mode == null || mode.length() <= 0) {
		    
			return null;
			
		}
		log.call("addPrsatusCategory");
		try {

            // open a session
		    
			Session session = Config.getInstance().getSessionFactory().openSession();
            // start a transaction
			
			Transaction tx = session.beginTransaction();
			try{

                // generate a unique id for the rule
				
				String id = (String) new UUIDHexGenerator().generate(null, null);

                // create the rule and add it
				
                Category category = (Category) session.load(Category.class, idCategory);

				// The mode string is stored as the Cprstatus type. It is matched later by
				// deletePrstatusCategory and getCategoriesByUser.
				Cprstatus cprstatus = new Cprstatus(id, mode, category,	(Prstatus) session.load(Prstatus.class, prstatus));
				session.save(cprstatus);

				// commit the changes done and store it
				
				tx.commit();
				return id;

			}
			catch (Exception e1){

                // Exception occurred: rollback the transaction
				
				tx.rollback();
				throw new GranException(e1);

			}
			finally {

                // always close the session
			    
				session.close();

			}

		}
		catch (Exception e){

			throw new GranException(e);
			
		}//End try-catch block

	} //End addPrstatusCategory

	/**
	 * Delete authorization to the mode specified.
	 * 
	 * @param mode varies
	 * @param idCategory varies
	 * @param prstatus varies
	 * 
	 * @throws GranException varies
	 */
	private final void deletePrstatusCategory(String mode, String idCategory, String prstatus)
			throws GranException {

		// begin the method and check arguments
		
		log.call("deletePrstatusCategory");

		try {

            // open a session
			
			Session session = Config.getInstance().getSessionFactory().openSession();

            // start a transaction
			
			Transaction tx = session.beginTransaction();
			try{

                // search for the cprstatus to delete
				
				List cprstatusId = session.find("select c.id from c in class gran.model.Cprstatus where c.category = ? and c.prstatus = ? and c.type=?",
						new Object[] { idCategory, prstatus, mode},
						new Type[] {Hibernate.STRING, Hibernate.STRING, Hibernate.STRING});

				// When several rows match, only the first is deleted on this call. No match still
				// commits an empty transaction.
				if (cprstatusId != null && ! cprstatusId.isEmpty()){

					Cprstatus cprstatus = (Cprstatus) session.load(Cprstatus.class, (String) cprstatusId.get(0));
					
                    // delete the cprstatus
					
					session.delete(cprstatus);
					// The flush forces the delete before commit, so a failure reaches the rollback
					// in the catch.
					session.flush();
					
				}

				// commit the changes done
				
				tx.commit();

			}
			catch (Exception e1){

				// Exception occurred: rollback the transaction
				
				tx.rollback();
				throw new GranException(e1);

			}
			finally {

				// always close the session
				
				session.close();
				
			}

		}
		catch (Exception e) {

			throw new GranException(e);
			
		}//End try-catch block

	} //End deletePrstatusCategory
    
	/**
	 * Add a rule of the given mode against a prstatus.
	 * 
	 * @param idCategory id of category
	 * @param prstatus varied
	 * @param mode varied
	 * @param isproject varied
	 * 
	 * @throws GranException
	 */
	public String addCategoryRuleImpl(String idCategory, String prstatus, String mode, String isproject)
			throws GranException {

		return addPrstatusCategory(mode, idCategory, prstatus, isproject);

	}
    
	/**
	 * Delete edition rule against a prstatus.
	 * 
	 * @param idCategory id of category
	 * @param prstatus varied
	 * 
	 * @throws GranException
	 */
	public void deleteEditableCategoryImpl(String idCategory, String prstatus) throws GranException {

		// The plain "E" type and the three edit variants are removed. Each call runs its own
		// transaction, so earlier deletions stay if a later call fails.
		deletePrstatusCategory("E", idCategory, prstatus);
		deletePrstatusCategory("EDIT_HANDLER", idCategory, prstatus);
		deletePrstatusCategory("EDIT_SUBMITTER", idCategory, prstatus);
		deletePrstatusCategory("EDIT_SH", idCategory, prstatus);
		
	}

	/**
	 * Delete creation rule against a prstatus.
	 * 
	 * @param idCategory id of category
	 * @param prstatus varied
	 * 
	 * @throws GranException
	 */
	public void deleteCreatableCategoryImpl(String idCategory, String prstatus) throws GranException {

		// These are the creation counterparts of the four edit types, with the same
		// one-transaction-per-type behaviour.
		deletePrstatusCategory("C", idCategory, prstatus);
		deletePrstatusCategory("CREATE_HANDLER", idCategory, prstatus);
		deletePrstatusCategory("CREATE_SUBMITTER", idCategory, prstatus);
		deletePrstatusCategory("CREATE_SH", idCategory, prstatus);

	}

	/**
	 * Delete delete rule against a prstatus.
	 * 
	 * @param idCategory id of category
	 * @param prstatus varied
	 * 
	 * @throws GranException
	 */
	public void deleteDeletableCategoryImpl(String idCategory, String prstatus) throws GranException {

		// These are the deletion counterparts, again in one transaction per type.
		deletePrstatusCategory("D", idCategory, prstatus);
		deletePrstatusCategory("DELETE_HANDLER", idCategory, prstatus);
		deletePrstatusCategory("DELETE_SUBMITTER", idCategory, prstatus);
		deletePrstatusCategory("DELETE_SH", idCategory, prstatus);

	}

	/**
	 * Add a relationship between two categories.
	 * 
	 * @param idCategory varied
	 * @param idChild varied
	 * @param isproject varied
	 * 
	 * @throws GranException varied
	 * 
	 * @return varied
	 */
	public String addChildCategoryImpl(String idCategory, String idChild, String isproject)
			throws GranException {

		// begin the method and check arguments

		log.call("addChildCategory");

		try {

            // open a session
		    
			Session session = Config.getInstance().getSessionFactory().openSession();

            // start a transaction
			
			Transaction tx = session.beginTransaction();
			try{

                // generate a unique id for the relation
				
				String id = (String) new UUIDHexGenerator().generate(null, null);

                // create the relation and add it
				
				Category category = (Category) session.load(Category.class, idCategory);

				// The relation row links the parent category to the child category. Both ids must
				// exist in the store.
				Catrelation catrelation = new Catrelation(id, category,	(Category) session.load(Category.class, idChild));
				session.save(catrelation);

				// commit the changes done
				
				tx.commit();
				return id;

			}
			catch (Exception e1){

                // Exception occurred: rollback the transaction
				
				tx.rollback();
				throw new GranException(e1);

			}
			finally {

                // always close the session
			    
				session.close();

			}

		}
		catch (Exception e) {

			throw new GranException(e);
			
		} //End try-catch block

	} //End addChildCategoryImpl

	/**
	 * Delete a relationship between two categories.
	 * 
	 * @param idCategory varied
	 * @param idChild varied
	 * 
	 * @throws GranException varied
	 */
	public void deleteChildCategoryImpl(String idCategory, String idChild)
			throws GranException {

		// begin the method and check arguments
		
		log.call("deleteChildCategory");

		try {

            // open a session
			
			Session session = Config.getInstance().getSessionFactory().openSession();

            // start a transaction
			
			Transaction tx = session.beginTransaction();
			try{

                // search for the catrelation to delete
				
				List catrelationId = session.find(
						"select c.id from c in class gran.model.Catrelation where c.category = ? and c.child = ?",
						new Object[] { idCategory, idChild },
						new Type[] {Hibernate.STRING, Hibernate.STRING});

				// Only the first matching relation is deleted per call. If none matches, the
				// method commits without changes.
				if (catrelationId != null && ! catrelationId.isEmpty()){

					Catrelation catrelation = (Catrelation) session.load(Catrelation.class, (String) catrelationId.get(0));
					
                    // delete the catrelation
					
					session.delete(catrelation);
					session.flush();
					
				}

				// commit the changes done
				
				tx.commit();

			}
			catch (Exception e1){

                // Exception occurred: rollback the transaction
				
				tx.rollback();
				throw new GranException(e1);

			}
			finally {

                // always close the session
			    
				session.close();
				
			}

		}
		catch (Exception e) {

			throw new GranException(e);
			
		} //End try-catch block

	} //End deleteChildCategoryImpl

	/**
	 * List categories for which the given user has define a specific mode.
	 * 
	 * @param mode varied
	 * @param iduser varied
	 * @param idtask varied
	 * 
	 * @throws GranException
	 */
	private final Collection getCategoriesList(int mode, String iduser, String idtask)
		throws GranException {

		// begin the method and check arguments
		
		log.call("getCategoriesList");

		String idCategoriaTask = null;

		// prepare lists for intermediate elaborations
		
		SortedSet result = new TreeSet();
		Collection myCategory = new ArrayList();
		Collection categoriesHandler = new ArrayList();
		Collection categoriesSubmitter = new ArrayList();
		Collection categoriesShandler = new ArrayList();

		// Each mode reads four rule types: the plain one, plus the handler, submitter and SH
		// variants. Any other mode leaves all lists empty.
		switch (mode) {

			case CREATE :

				// get categories which the user can create into

				myCategory = getCategoriesByUser(iduser, "C");

				// get categories which the user can create, he is the handler

				categoriesHandler = getCategoriesByUser(iduser,
						"CREATE_HANDLER");

				// get categories which the user can create, he is the
				// submitter

				categoriesSubmitter = getCategoriesByUser(iduser,
						"CREATE_SUBMITTER");

				// get categories which the user can create, he is the shandler

				categoriesShandler = getCategoriesByUser(iduser, "CREATE_SH");

				break;

			case EDIT :

				// get categories which the user can edit

				myCategory = getCategoriesByUser(iduser, "E");

				// get categories which the user can edit, he is the handler

				categoriesHandler = getCategoriesByUser(iduser, "EDIT_HANDLER");

				// get categories which the user can edit, he is the submitter

				categoriesSubmitter = getCategoriesByUser(iduser,
						"EDIT_SUBMITTER");

				// get categories which the user can edit, he is the shandler

				categoriesShandler = getCategoriesByUser(iduser, "EDIT_SH");

				break;

			case DELETE :

				// get categories which the user can delete

				myCategory = getCategoriesByUser(iduser, "D");

				// get categories which the user can delete. he is the handler

				categoriesHandler = getCategoriesByUser(iduser, "DELETE_HANDLER");

				// get categories which the user can delete, he is the
				// submitter

				categoriesSubmitter = getCategoriesByUser(iduser,
						"DELETE_SUBMITTER");

				// get categories which the user can delete, he is the shandler

				categoriesShandler = getCategoriesByUser(iduser, "DELETE_SH");

				break;
			default:
		}

		String idHandlerTask = null;
		String idSubmitterTask = null;

		try {
			Task task = TaskCacheManager.getInstance().find(idtask).getTask();
		    switch (mode) {
				case CREATE :
					// Only creation limits the result to child categories of the task's own
					// category. Edit and delete leave idCategoriaTask null, so they are not
					// limited.
					idCategoriaTask = task.getCategory().getId();
					// A task may have no handler. idHandlerTask then stays null, and handler rules
					// never match in the loop below.
					if (task.getHandler() != null) {
						idHandlerTask = task.getHandler().getId();
					}
					idSubmitterTask = task.getSubmitter() != null ? task.getSubmitter().getId() : null;
					break;

				case EDIT :
					idCategoriaTask = null;
					if (task.getHandler() != null) {
						idHandlerTask = task.getHandler().getId();
					}
					idSubmitterTask = task.getSubmitter() != null ? task.getSubmitter().getId() : null;
					break;

				case DELETE :
					idCategoriaTask = null;
					if (task.getHandler() != null) {
						idHandlerTask = task.getHandler().getId();
					}
					idSubmitterTask = task.getSubmitter() != null ? task.getSubmitter().getId() : null;
					break;
				default:
			}

			// SH rules are added to both lists, so they grant access when the user is either the
			// task's handler or its submitter.
			categoriesSubmitter.addAll(categoriesShandler);
			categoriesHandler.addAll(categoriesShandler);


		}


		catch (Exception e) {

			throw new GranException(e);

		}

		Collection categoryTask = null;

		// on creation only child categories of the task's category are allowed

		if (idCategoriaTask != null) {

			// find all the category allowed to the creation

			categoryTask = AdapterManager.getInstance().getCategoryAdapterManager().getChildCategories(idCategoriaTask);

		}
		Iterator it = myCategory.iterator();
		while (it.hasNext()) {

			Category category = (Category) it.next();

			// skip categories that are not allowed

			if (categoryTask != null && categoryTask.contains(category) == false) {
				continue;
			}

			if (result.contains(category) == false) {

				result.add(category);

			}
		}

		it = categoriesHandler.iterator();
		while (it.hasNext()) {

			Category category = (Category) it.next();

			// skip categories that are not allowed or if the user is not the handler
			
			if (categoryTask != null && categoryTask.contains(category) == false) {
				continue;
			}

			// Handler rules count only when this user is the task's handler.
			if (iduser.equals(idHandlerTask) == false) {
				continue;
			}

			if (result.contains(category) == false) {
				result.add(category);
			}
		}

		it = categoriesSubmitter.iterator();
		while (it.hasNext()) {

			Category category = (Category) it.next();

			// skip categories that are not allowed or if the user is not the submitter

			if (categoryTask != null && categoryTask.contains(category) == false) {
				continue;

			}

			// Submitter rules count only when this user is the task's submitter.
			if (iduser.equals(idSubmitterTask) == false) {
				continue;
			}

			if (result.contains(category) == false) {
				result.add(category);
			}
		}
		return result;
	} //End getCategoriesList
	
    /**
     * List creatable categories for a given user and task.
     * 
     * @param idUser varied
     * @param idTask varied
     * @param fictious varied
     * 
     * @throws GranException varied
     * 
     * @return varied
     */
	public Collection listCreatableCategoriesImpl(String idUser, String idTask,
			Collection fictious) throws GranException {
		
		// The fictious collection is ignored. The result is built only from the user's rules and
		// the task.
		return getCategoriesList(CREATE, idUser, idTask);
		
	}

    /**
     * List editable categories for a given user and task.
     * 
     * @param idUser varied
     * @param idTask varied
     * @param fictious varied
     * 
     * @throws GranException varied
     * 
     * @return varied
     */
	public Collection listEditableCategoriesImpl(String idUser, String idTask,
			Collection fictious) throws GranException {
		
		return getCategoriesList(EDIT, idUser, idTask);
		
	}

    /**
     * List deletable categories for a given user and task.
     * 
     * @param idUser varied
     * @param idTask varied
     * @param fictious varied
     * 
     * @throws GranException varied
     * 
     * @return varied
     */
	public Collection listDeletableCategoriesImpl(String idUser, String idTask,
			Collection fictious) throws GranException {
		
		return getCategoriesList(DELETE, idUser, idTask);
		
	}

} //End BaseCategoryAdapter
