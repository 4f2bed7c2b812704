/*
 * Persistent link from a category to a child category, identified by an assigned string id;
 * equality and hashing use only that id.
 */
package gran.model;

import java.io.Serializable;

public class Catrelation implements Serializable{
/*** @hibernate.id generator-class="assigned"*/
	private String id;
/**
 *  @hibernate.many-to-one*/
	private Category category;
/** 
 * @hibernate.many-to-one*/
	private Category child;
	
	public String getId(){
		return id;
	}
	public void setId(String id){
		this.id = id;
	}
	public Category getCategory(){
		return category;
	}
	public void setCategory(Category category){
		this.category = category;
	}
	public Category getChild(){
		return child;
	}
	public void setChild(Category child){
		this.child = child;
	}
	public boolean equals(Object o) {
		boolean result = false;

		if ((o instanceof Catrelation) && (equals((Catrelation) o))) {
			result = true;
		}
		return result;
	}

	/**
	 * The receiver's id must be non-null or this throws NullPointerException; a null id on the
	 * argument just gives false.
	 */
	public boolean equals(Catrelation catrelation) {
		return (getId().equals(catrelation.getId()));
	}

	public int hashCode() {
		// A null id hashes to 0 instead of throwing.
		return (getId() != null) ? getId().hashCode() : 0;
	}

	public Catrelation(String id, Category category, Category child){
		this.id = id;
		this.category = category;
		this.child = child;
	}
	
	public Catrelation(){

	}
}
