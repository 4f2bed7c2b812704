/*
 * Authentication failure whose message names the login, for example "User admin authentication
 * failed."; the two-argument form also prints the cause's stack trace.
 */
package gran.exception;

public class AuthException extends GranException {

	private String user_login;
	
	public String getMessage(){
		return new String("User " + user_login + " authentication failed.");
	}
	
	public AuthException(String user_login){
		this.user_login = user_login;
	}
	
	public AuthException(Exception e, String user_login){
		this.user_login = user_login;
		e.printStackTrace();
	}
}
