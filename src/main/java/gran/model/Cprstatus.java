/*
 * Persistent link between a category and a Prstatus, carrying a type string and identified by an
 * assigned id. equals and hashCode look only at the id, so two records with the same id but
 * different categories or types count as equal.
 */
package gran.model;

import java.io.Serializable;

public class Cprstatus implements Serializable{
	/** @hibernate.id generator-class="assigned"*/
	private String id;
	/** @hibernate.property */
	private String type;
	/** @hibernate.many-to-one*/
	private Category category;
	/** @hibernate.many-to-one*/
	private Prstatus prstatus;
	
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
	public String getType(){
		return type;
	}
	public void setType(String type){
		this.type = type;
	}
	public Prstatus getPrstatus(){
		return prstatus;
	}
	public void setPrstatus(Prstatus prstatus){
		this.prstatus = prstatus;
	}
	
	public boolean equals(Object o) {
		boolean result = false;

		if ((o instanceof Cprstatus) && (equals((Cprstatus) o))) {
			result = true;
		}
		return result;
	}

	/**
	 * Needs a non-null id on the receiver, or it throws NullPointerException; a null id on the
	 * argument gives false.
	 */
	public boolean equals(Cprstatus cprstatus) {
		return (getId().equals(cprstatus.getId()));
	}

	public int hashCode() {
		return (getId() != null) ? getId().hashCode() : 0;
	}
	
	public Cprstatus(String id, String type, Category category, Prstatus prstatus){
		this.id = id;
		this.category = category;
		this.type = type;
		this.prstatus = prstatus;
	}
	
	public Cprstatus(){
		
	}
	
	/**
	 * Leaves type null until setType is called.
	 */
	public Cprstatus(String id, Category category, Prstatus prstatus){
		this.id = id;
		this.category = category;
		this.prstatus = prstatus;
	}


}
