/*
 * Base checked exception for the application; getMessage falls back to a fixed default text while
 * the stored message is null.
 */
package gran.exception;

public class GranException extends Exception{

	private String message;
	
	public String getMessage(){
		if(message == null){
			return new String("General TrackStudio error");
		}else{
			return message;
		}
	}
	
	public GranException(){
		message = null;
	}
	
	public GranException(Exception e){
		message = e.getMessage();
		e.printStackTrace();
	}

	public GranException(String s){
		message = s;
	}
	
	public GranException(Exception e, String s){
		// For example, s "Load" and a cause message "timeout" give "Load:timeout".
		message = s + ':' + e.getMessage();
		e.printStackTrace();
	}
}
