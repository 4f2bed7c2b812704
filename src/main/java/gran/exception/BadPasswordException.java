/*
 * Fixed message for an invalid password; a cause passed in is only printed, not stored.
 */
package gran.exception;

public class BadPasswordException extends GranException{
	
	public String getMessage(){
		return new String ("Invalid user password. Please try again.");
	}
	
	public BadPasswordException(){
	}
	
	public BadPasswordException(Exception e){
		e.printStackTrace();
	}

}
