/*
 * Holds one DBMS description: name, login, password, generator name, dialect and a driver map.
 * Login, password and drivers can be replaced after construction; the rest is fixed. Ordering and
 * equality both use the name, so sorted lists order items by name and hash maps treat same-named
 * items as one.
 */
package gran.sman;

import java.util.Map;

/**
* Represents single DBMS description. Used to store information about 
* DBMS in list or in hash map.
*/

public class DBMSItem implements Comparable {

	private String name;
	private String login;
	private String password;
	private String sgenName;
	private String dialect;
	private Map drivers;

	public String getName() {
		return this.name;
	}

	public String getLogin() {
		return this.login;
	}

	public String getPassword() {
		return this.password;
	}

	public String getSgenName() {
		return this.sgenName;
	}
	
	public String getDialect() {
		return this.dialect;
	}
	
	public Map getDrivers() {
		return this.drivers;
	}

	public void setDrivers(Map drivers) {
		this.drivers=drivers;
	}

	public void setLogin(String login) {
		this.login=login;
	}

	public void setPassword(String password) {
		this.password=password;
	}

	/**
	 * Casts without checking, so a non-DBMSItem argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return this.name.compareTo(((DBMSItem)o).getName());
	}

	/**
	 * Equality uses name only, and so does hashCode.
	 */
	public boolean equals(Object o) {
		boolean equal=false;
		if (o instanceof DBMSItem) 
			if (this.name.equals(((DBMSItem)o).getName())) equal=true;
		return equal;
	}

	public int hashCode() {
		return (this.name == null) ? 0 : this.name.hashCode();
	}

	public DBMSItem(String name, String login, String password, String sgen, String dialect, Map drivers) {
		this.name=name;
		this.login=login;
		this.password=password;
		this.sgenName=sgen;
		this.dialect=dialect;
		// The map reference is stored as given, so later changes to that map show through
		// getDrivers.
		this.drivers=drivers;
	}
}
