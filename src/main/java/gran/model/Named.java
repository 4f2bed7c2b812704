/*
 * Base for objects with an assigned string id and a name. They sort by name, while equality and
 * hashing use the id alone.
 */
package gran.model;

public class Named implements Comparable, java.io.Serializable {
	/**
	 * @hibernate.property
	 */
	protected String name;
	/**
	 * @hibernate.id generator-class="assigned"
	 */
	protected String id;

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name = s;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int compareTo(Object object) {
		// A null name sorts after any named object; this check comes first, so it returns 1 even
		// when the other name is also null.
		if (this.name == null) {
			return 1;
		}
		String objectName = ((Named) object).getName();
		if (objectName == null) {
			return -1;
		}

		int result = getName().compareTo(objectName);
		if (result == 0) {
			// With equal names this compares the ids as strings: name "Bug" with ids "7" and "12"
			// gives "Bug7" against "Bug12", a positive result, so "12" sorts first.
			return getCode().compareTo(((Named) object).getCode());
		} else {
			return result;
		}
	}

	private final String getCode() {
		return new StringBuffer().append(getName()).append(getId()).toString();
	}

	public boolean equals(Object object) {
		boolean result = false;
		String id = getId();

		if (object instanceof Named) {
			// Needs a non-null id on this object; otherwise this throws NullPointerException.
			if (id.equals(((Named) object).getId())) {
				result = true;
			}
		}
		return result;
	}

	public int hashCode() {
		return getId().hashCode();
	}
}
