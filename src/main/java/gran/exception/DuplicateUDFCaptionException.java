/*
 * Fixed message for a custom field caption that already exists; a given cause is printed only.
 */
package gran.exception;

public class DuplicateUDFCaptionException extends GranException{

	public String getMessage(){
		return new String("Can't create custom field. This caption already exists.");
	}

	public DuplicateUDFCaptionException(){
	}

	public DuplicateUDFCaptionException(Exception e){
		e.printStackTrace();
	}
}
