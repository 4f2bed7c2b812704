/*
 * Not-found error whose message is built from the object name and id: "Task" and "42" give "Task
 * with identifier '42' not found. Possible it has been removed."
 */
package gran.exception;

public class ObjectNotFoundException extends GranException{
	
	private String objectName;
	private String objectId;
	
	public String getMessage(){
		return new StringBuffer().append(objectName).append(" with identifier '").append(objectId).append("' not found. Possible it has been removed.").toString(); 
	}
	
	public ObjectNotFoundException(Exception e, String objectName, String objectId){
		super(e);
		this.objectName = objectName;
		this.objectId = objectId;
	}
	
}
