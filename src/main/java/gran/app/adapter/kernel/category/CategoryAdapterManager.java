/*
 * Routes each category operation to the adapters held in one collection, in its iteration order.
 * Queries start from null (false for canChangeWorkflow), so with an empty collection they return
 * that start value, and mutations then do nothing. The first adapter that throws ends the loop:
 * adapters already called keep their effects, and later ones are never reached.
 */
package gran.app.adapter.kernel.category;

import gran.exception.GranException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Chains category adapters: query methods feed each adapter's result into the next and return the
 * last one; mutations go to every adapter.
 */
public class CategoryAdapterManager {
	/**
	 * The collection given to the constructor, kept as the same reference, so later changes the
	 * caller makes to it change which adapters run. Each element must be a CategoryAdapter, or the
	 * cast in every method throws ClassCastException.
	 */
	private Collection adapters;

	/**
	 * The same ids array goes to each adapter, so an adapter that changes its contents changes
	 * what the next one deletes.
	 */
	public void deleteCategories(String[] ids) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			ad.deleteCategoriesImpl(ids);
		}
	}

	public void updateCategory(String idCategory, String name, String idWorkflow, String isproject)
			throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			ad.updateCategoryImpl(idCategory, name, idWorkflow, isproject);
		}
	}

	/**
	 * Category objects of the task and its ancestors; a null or empty workflow id means any.
	 */
	public Collection availableCategoryList(String idTask, String idWorkflow) throws GranException {
		// Null before the loop, so the first adapter is handed null as the earlier result.
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.availableCategoryListImpl(idTask, idWorkflow, o);
		}
		return o;
	}

	/**
	 * Chained like availableCategoryList but over a map; with no adapters the result is null, not
	 * an empty map.
	 */
	public HashMap availableCategoryMap(String idTask) throws GranException {
		HashMap o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.availableCategoryMapImpl(idTask, o);
		}
		return o;
	}

	/**
	 * Each adapter gets the id returned by the one before it, null for the first, and the result
	 * is the last adapter's return value. With two adapters where the first returns "17", the
	 * second receives "17" as its last argument, and its own return value is what this method
	 * returns.
	 */
	public String addCategory(String idTask, String name, String workflow, String isproject) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.addCategoryImpl(idTask, name, workflow, isproject, o);
		}
		return o;
	}

	public Collection getChildCategories(String idParent) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.getChildCategoriesImpl(idParent, o);
		}
		return o;
	}

	public void deleteEditableCategory(String idCategory, String prstatus) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			ad.deleteEditableCategoryImpl(idCategory, prstatus);
		}
	}

	public void deleteCreatableCategory(String idCategory, String prstatus) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			ad.deleteCreatableCategoryImpl(idCategory, prstatus);
		}
	}

	public void deleteDeletableCategory(String idCategory, String prstatus) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			ad.deleteDeletableCategoryImpl(idCategory, prstatus);
		}
	}

	/**
	 * Chained like addCategory: each rule id is passed on, and only the last one is returned.
	 */
	public String addCategoryRule(String idCategory, String prstatus, String accessType) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.addCategoryRuleImpl(idCategory, prstatus, accessType, o);
		}
		return o;
	}

	public String addChildCategory(String idCategory, String idChild) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.addChildCategoryImpl(idCategory, idChild, o);
		}
		return o;
	}

	public void deleteChildCategory(String idCategory, String idChild) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			ad.deleteChildCategoryImpl(idCategory, idChild);
		}
	}

	/**
	 * This method and the two list methods after it differ only in which adapter method they call;
	 * each starts from null.
	 */
	public Collection listCreatableCategories(String idUser, String idTask) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.listCreatableCategoriesImpl(idUser, idTask, o);
		}
		return o;
	}

	public Collection listEditableCategories(String idUser, String idTask) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.listEditableCategoriesImpl(idUser, idTask, o);
		}
		return o;
	}

	public Collection listDeletableCategories(String idUser, String idTask) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.listDeletableCategoriesImpl(idUser, idTask, o);
		}
		return o;
	}

	public Collection getCategoryRule(String idCategory, String prstatus) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.getCategoryRuleImpl(idCategory, prstatus, o);
		}
		return o;
	}

	/**
	 * Starts from false, so with no adapters a workflow change is reported as not allowed.
	 * Otherwise the last adapter's answer, given the earlier adapter's answer, decides.
	 */
	public boolean canChangeWorkflow(String idCategory) throws GranException {
		boolean o = false;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			CategoryAdapter ad = (CategoryAdapter) i.next();
			o = ad.canChangeWorkflowImpl(idCategory, o);
		}
		return o;
	}

	/**
	 * No null check here; a null collection makes every method throw NullPointerException on its
	 * first call.
	 */
	public CategoryAdapterManager(Collection adapters) {
		this.adapters = adapters;
	}
}
