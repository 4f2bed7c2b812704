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

	public void setDrivers(Map row) {
		this.drivers=row;
	}

	public void setLogin(String i) {
		this.login=i;
	}

	public void setPassword(String i) {
		this.password=i;
	}

	/**
	 * Orders by name only; a null name throws here and in equals.
	 */
	public int compareTo(Object i) {
		return this.name.compareTo(((DBMSItem)i).getName());
	}

	/**
	 * Equality uses name only, and so does hashCode.
	 */
	public boolean equals(Object i) {
		boolean f=false;
		if (i instanceof DBMSItem) 
			if (this.name.equals(((DBMSItem)i).getName())) f=true;
		return f;
	}

	public int hashCode() {
		return (this.name == null) ? 0 : this.name.hashCode();
	}

	/**
	 * The drivers map is stored as passed, so changes by the caller show through getDrivers.
	 */
	public DBMSItem(String name, String login, String password, String sgen, String dialect, Map drivers) {
		this.name=name;
		this.login=login;
		this.password=password;
		this.sgenName=sgen;
		this.dialect=dialect;
		this.drivers=drivers;
	}
}
