package gran.app.adapter.kernel.category;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Interface for a category adapter.
 */
public interface CategoryAdapter extends KernelAdapter {

    /**
     * Delete a list of categories. Physically remove categories from the data
     * store.
     * 
     * @param idCategoryToDelete ids of selected category to delete
     * 
     * @throws GranException on any error
     */
	void deleteCategoriesImpl(String idCategoryToDelete[]) throws GranException;

    /**
     * Update a category's data.
     * 
     * @param idCategory id of the category to modify
     * @param name name of the category to modify
     * @param idWorkflow id of the workflow associated to the category
     * @param isproject specifies if the category is a project or not
     * 
     * @throws GranException on any error
     */
	void updateCategoryImpl(String idCategory, String name, String idWorkflow, String isproject)
			throws GranException;

    /**
     * Get the list of available categories for the specified task and
     * workflow.
     * 
     * @param idTask id of the task for which you would get the categories
     * @param idWorkflow id of the workflow associated to the category
     * @param usercat varied
     *  
     * @throws GranException on any error
     */
	Collection availableCategoryListImpl(String idTask, String idWorkflow, Collection usercat) throws GranException;

	/**
	 * This methods returns a map of all categories
	 * 
	 * @param idTask
	 * @param categoryMap
	 * @return the map
	 * @throws GranException
	 */
	HashMap availableCategoryMapImpl(String idTask, HashMap categoryMap) throws GranException;

	/**
	 * This method creates a new category and saves it to the db
	 * 
	 * @param idTask id of the task the category belongs to
	 * @param name category's name
	 * @param workflow workflow's id
	 * @param isproject
	 * @param categoryTypes
	 * 
	 * @return the id of created category
	 * @throws GranException
	 */
	String addCategoryImpl(String idTask, String name, String workflow, String isproject, String categoryTypes)
				throws GranException;

	/**
	 * This method returns all child categories.
	 * 
	 * @param idParent varied
	 * @param cat varied
     *  
	 * @throws GranException
	 * 
	 * @return the list
	 */
	Collection getChildCategoriesImpl(String idParent, Collection cat) throws GranException;

	/**
	 * This method deletes the editable permission from a category
	 * 
	 * @param idCategory ifCategory
	 * @param prstatus prstatus
	 * 
	 * @throws GranException
	 */
	void deleteEditableCategoryImpl(String idCategory, String prstatus) throws GranException;

	/**
	 * This method deletes the creatable permission from a category
	 * 
	 * @param idCategory ifCategory
	 * @param prstatus prstatus
	 * 
	 * @throws GranException
	 */
	void deleteCreatableCategoryImpl(String idCategory, String prstatus) throws GranException;

	/**
	 * This method add access permission on a cateogory to all the user matching
	 * prstatus
	 * 
	 * @param idCategory idCategory to be accessed
	 * @param prstatus prstatus id
	 * @param accessType Type of access requested
	 * @param LIST varied
     *  
	 * @return varied
	 * 
	 * @throws GranException
	 */
	String addCategoryRuleImpl(String idCategory, String prstatus,	String accessType, String LIST) throws GranException;

	/**
	 * This method deletes the deletable permission from a category
	 * 
	 * @param idCategory ifCategory
	 * @param prstatus prstatus
	 * 
	 * @throws GranException
	 */
	void deleteDeletableCategoryImpl(String idCategory, String prstatus) throws GranException;

	/**
	 * This method adds a child category
	 * 
	 * @param idCategory father id
	 * @param idChild child's id
	 * @param catrelationId varied
     *  
	 * @throws GranException
	 * 
	 * @return the id of the created relation
	 */
	String addChildCategoryImpl(String idCategory, String idChild, String catrelationId) throws GranException;

	/**
	 * This method deletes a child category
	 * 
	 * @param idCategory father id
	 * @param idChild child's id
     *  
	 * @throws GranException
	 */
	void deleteChildCategoryImpl(String idCategory, String idChild) throws GranException;

	/**
	 * This method Returns the list of creatable categories
	 * 
	 * @param idUser user's id
	 * @param idUserTask user's task id
	 * @param listCategories varied
     * 
     * @throws GranException varied
     *
	 * @return varied
	 */
	Collection listCreatableCategoriesImpl(String idUser, String idUserTask, Collection listCategories) throws GranException;

	/**
	 * This method returns all editable categories
	 * 
	 * @param idUser user's id
	 * @param idUserTask user's task id
	 * @param listCategories varied
     *
	 * @throws GranException
	 * 
	 * @return the list
	 */
	Collection listEditableCategoriesImpl(String idUser, String idUserTask, Collection listCategories) throws GranException;

	/**
	 * This method returns all deletable categories
	 * 
	 * @param idUser user's id
	 * @param idUserTask user's task id
	 * @param listCategories varied
     *
	 * @throws GranException varied
	 * 
	 * @return the list
	 */
	Collection listDeletableCategoriesImpl(String idUser, String idUserTask, Collection listCategories) throws GranException;

	/**
	 * This method returns all category rule
	 * 
	 * @param idCategory category's id
	 * @param prstatus prstatus id
	 * @param categoryByUser varied
     *
	 * @throws GranException
	 * 
	 * @return the rule
	 */
	Collection getCategoryRuleImpl(String idCategory, String prstatus, Collection categoryByUser) throws GranException;

	/**
	 * This method checks whether the category can change workflow
	 * 
	 * @param idCategory category's id
	 * @param register register flag
     * 
	 * @throws GranException
	 *
	 * @return the result
	 */
	boolean canChangeWorkflowImpl(String idCategory, boolean register)	throws GranException;

} //End CategoryAdapter
