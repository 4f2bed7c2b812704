package gran.app.slider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of a list: the items are kept in the given order and cut into pages of onPage items.
 * Pages count from 1; the first page is current until setPage is called.
 */
public class Slider {
	private List items;
	private int onPage;
	private int page;
	private String id;
	private String sortOrder;

	/**
	 * @param items the whole list
	 * @param onPage items per page
	 * @param id the task or user whose list this is
	 * @param sortOrder the sort order the list was made with, or null
	 */
	public Slider(Collection items, int onPage, String id, String sortOrder) {
		// Copied, so later changes to the caller's collection do not shift the pages.
		this.items = new ArrayList(items);
		this.onPage = onPage;
		this.id = id;
		this.sortOrder = sortOrder;
		this.page = 1;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * The items of the current page; empty past the last page.
	 */
	public List getView() {
		// onPage must be positive and page at least 1; a page below 1 gives a negative start,
		// which subList rejects. Example: with 25 items and onPage 10, page 3 is items 20 to 24,
		// and page 4 starts at 25 and is empty.
		int from = Math.min((page - 1) * onPage, items.size());
		// The view is backed by the copied list.
		return items.subList(from, Math.min(from + onPage, items.size()));
	}
}
