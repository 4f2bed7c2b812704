/*
 * Maps a gr_mailimport row that holds keywords and an Integer searchIn setting and is tied to one
 * Category and one Task through category_id and task_id. Category and Task both list these rows in
 * inverse sets with delete cascade, so deleting either owner through Hibernate deletes the
 * MailImport too. Equality and hashing use only the assigned id.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_mailimport"
 */
public class MailImport implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="keywords"
	 */
	private String keywords;
	/**
	 * @hibernate.property column="searchin"
	 */
	private Integer searchIn;
	/**
	 * @hibernate.many-to-one column="category_id"
	 */
	private Category category;
	/**
	 * @hibernate.many-to-one column="task_id"
	 */
	private Task task;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * searchIn is stored as a nullable Integer, and nothing in this class restricts its values.
	 */
	public Integer getSearchIn() {
		return searchIn;
	}

	public void setSearchIn(Integer searchIn) {
		this.searchIn = searchIn;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public boolean equals(Object o) {
		return (o instanceof MailImport) && getId().equals(((MailImport) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public MailImport() {
	}

	public MailImport(String id, String keywords, Integer searchIn, Category category, Task task) {
		this.id = id;
		this.keywords = keywords;
		this.searchIn = searchIn;
		this.category = category;
		this.task = task;
	}
}
