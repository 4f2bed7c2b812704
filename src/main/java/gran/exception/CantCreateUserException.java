/*
 * Fixed message for a failed user creation; the cause constructor prints the trace and leaves the
 * inherited message null.
 */
package gran.exception;

public class CantCreateUserException extends GranException {
	
	public String getMessage(){
		return new String ("Can't create a new user. Possible, this login is already taken, relay denied or license exceed.");
	}

	public CantCreateUserException(){
	}
	
	public CantCreateUserException(Exception e){
		e.printStackTrace();
	}
}
