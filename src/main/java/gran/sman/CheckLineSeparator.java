/*
 * Converts line breaks in text to one chosen separator and turns control characters into spaces.
 * The separator picked at construction sets the mode: "\n" for Unix, "\r\n" for Windows, and
 * anything else leaves text as it is. checkString calls isBadString to decide whether fixString
 * runs before fixChars. fixInt formats number strings on its own.
 */
package gran.sman;

public class CheckLineSeparator {
	
	private String sep;
	private boolean isUnix;
	private boolean isWin;
	private static long PREC=10;		//precision used by fixInt: round(value*10^PREC) written as E-PREC
	
	private final void setLineSeparator(String ls) {
		this.sep = ls;
        if (this.sep.equals("\n")) {
        	isUnix=true;
        	isWin=false;
        }
        else if (this.sep.equals("\r\n")) {
        	isUnix=false;
        	isWin=true;
        }
        else {
        	isUnix=false;
        	isWin=false;
        }			
	}

	public boolean isBadString(String data) {
		// In Unix mode any "\r\n" is wrong; in Windows mode any "\n" not preceded by "\r" is
		// wrong, including one at position 0.
		if (isUnix) {
        	if (data.indexOf("\r\n")!=-1) 
        		return true;
        	else
        		return false;
        }
        else if (isWin) {
        	int posW=0;int posU=0;
        	while (data.indexOf("\n",posW)!=-1) {
        		posU=data.indexOf("\n",posW);
        		posW=data.indexOf("\n",posW)+1;
				String z=posU>0 ? data.substring(posU-1,posU) : "";
		   		if (!z.equals("\r"))
	        		return true;
	        }
        	return false;
        }
        else
        	return false;
	}
	
	public String fixString(String tmp) {
		StringBuffer t=new StringBuffer(tmp);
		String z=t.toString();
		if (isUnix) {
			
        	// Each pass rewrites the first "\r\n" and rescans, so the loop stops only when none
        	// remains.
        	while (z.indexOf("\r\n")>-1) {
        		t=t.replace(z.indexOf("\r\n"),z.indexOf("\r\n")+2,"\n");
        		z=t.toString();
        	}
        }
        else if (isWin) {
        	int posU=0;
        	int shift=0;	//characters inserted so far, maps positions in tmp to positions in t
        	while (tmp.indexOf("\n",posU)>-1) {
        		int posN=tmp.indexOf("\n",posU);
  				// For "a\nb", posN=1 and the preceding character is 'a', so "\r\n" goes in at 1+0
  				// and shift becomes 1, giving "a\r\nb".
  				if (posN==0 || !tmp.substring(posN-1,posN).equals("\r")) { 
        			t=t.replace(posN+shift,posN+shift+1,"\r\n");
        			shift++;
        		}
        		z=t.toString();
        		posU=posN+1;
        	}
        }
        z=t.toString();
		return z;
	}
	
	public String checkString(String tmp) {
		if (isBadString(tmp))
			return this.fixChars(this.fixString(tmp));
		else
			return this.fixChars(tmp);
	}
	
	public String fixChars(String tmp) {
		// Codes 0 to 31 become spaces, except line feed, carriage return and tab (9).
		for (int i=0; i<32; i++) {
			if (((char)i!='\n')&&((char)i!='\r')&&(i!=9))
				if (tmp.indexOf((char)i)>=0) tmp=tmp.replace((char)i,' ');	
		}
		return tmp;
	}
	
	public String fixInt(String tmp) {
		// Input needs at least two characters, or substring throws.
		if (tmp.substring(tmp.length()-2,tmp.length()).equals(".0")) 
		//whole number: drop the trailing ".0"
		{
			return tmp.substring(0,tmp.length()-2);
		} else {
			// For "2.5": round(2.5*10^10) gives "25000000000E-10"; "3.0" takes the branch above
			// and gives "3".
			Double d=new Double(tmp);
			return ""+Math.round(d.doubleValue()*Math.pow(10,CheckLineSeparator.PREC))+"E-"+CheckLineSeparator.PREC;
		}
	}
	
	/**
	 * Uses the platform's line.separator property.
	 */
	public CheckLineSeparator() {		
		this.setLineSeparator(System.getProperty("line.separator"));
	}
	
	public CheckLineSeparator(String ls) {		
		this.setLineSeparator(ls);
	}	
	}
