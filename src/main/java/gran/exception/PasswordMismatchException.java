/*
 * A BadPasswordException subtype, so catch blocks for bad passwords also catch a failed password
 * confirmation.
 */
package gran.exception;

public class PasswordMismatchException extends BadPasswordException{

	public String getMessage(){
		return new String("The password confirmation is incorrect.");
	}
	
	public PasswordMismatchException(){
	}
	
	public PasswordMismatchException(Exception e){
		e.printStackTrace();
	}

}
