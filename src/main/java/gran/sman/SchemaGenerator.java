/*
 * Expands a SQL script template into a list of statements. Lines are read one at a time. Lines
 * starting with # are directives: they define keys and placeholder values, include other
 * templates, open and close conditional blocks, and import rows from an XML data file. Ordinary
 * lines have their %name% placeholders substituted and are gathered until a semicolon ends a
 * statement. Every finished statement passes through addLine into both outBuffer and
 * outCollection, so parseFile, its recursive includes and xml2sql all write to the shared state of
 * one instance. Callers fill definitions and placeholders first, then call parseFile, then read
 * either output.
 */
package gran.sman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates SQL scripts from templates with preprocessor directives
 * and XML data files.
 */
public class SchemaGenerator {
	/**
	 * Static flag shared by every instance, and no shown code sets it back to false once an
	 * embedding entry point sets it. While it is true, xml2sql opens the data file path exactly as
	 * given instead of resolving it against the template's directory.
	 */
	public static boolean sman = false;
	
    public static void main(String args[]) throws Exception {
    	
	SchemaGenerator generator = new SchemaGenerator();
	String infilename = "", outfilename = "";
	// At least three arguments are required because args[2] is taken as the data file without
	// checking its flag. It is stored under the key DATA with no percent signs.
	if (3 > args.length) {
	    generator.usage();
	    return;
	}
	generator.putPlaceHolder("DATA",args[2]);
	
	for (int i = 0; i < args.length;i++) {
            // Flags are matched by prefix and ignore case, so -scriptfile or -OUT also work. The
            // argument that follows a flag is its file name, and a flag in last position prints
            // usage and exits.
            if (args[i].toLowerCase().startsWith("-script")) {
                if (i != args.length-1)
		    infilename = args[i+1];
                else {
	           generator.usage();
		   System.exit(0);
                }
	    } else
            if (args[i].toLowerCase().startsWith("-out")) {
                if (i != args.length-1)
	 	      outfilename = args[i+1];
                else {
	           generator.usage();
		   System.exit(0);
                }
            } else {
                int j = 0;
                // A key=value argument becomes placeholder %key% holding the text after the first
                // '=', so a=b=c maps %a% to b=c. An empty key or an empty value stops the program.
                if ((j = args[i].indexOf("=")) != -1) {
	            if (j == 0 || args[i].length() == j+1) {
	                generator.usage();
		        System.exit(0);
                    }
	            generator.putPlaceHolder('%'+args[i].substring(0,j)+'%',args[i].substring(j+1));
	            continue;
                }
                // Any other argument becomes a definition wrapped in percent signs: DB2 becomes
                // %DB2%. A template must therefore test it as #ifdef %DB2%, and this is also the
                // form the dialect checks in xml2sql look for.
                generator.definitions.add('%'+args[i]+'%');
            }
	}
        
	generator.parseFile(infilename);

	// A write failure is printed and recorded in errorlog but not rethrown, so the program still
	// ends normally.
	try {
            PrintStream out = new PrintStream(new FileOutputStream(outfilename));
	    out.println(generator.outBuffer.toString().trim());
	    out.close();
        } catch (IOException e) {
            System.out.println("File writing error :"+e.getMessage());
            generator.errorlog= generator.errorlog +"\nFile writing error :"+e.getMessage();
        }
    }
    
    public static void getInitScript(String args[]) throws Exception {
    	// Runs the same argument handling as main, but first sets the static sman flag. XML data
    	// files named by #parsexml are then opened by their given path rather than relative to the
    	// template.
    	sman=true;
	SchemaGenerator generator = new SchemaGenerator();
	String infilename = "", outfilename = "";
        
	if (3 > args.length) {
            generator.usage();
	    return;
	}
        
	generator.putPlaceHolder("DATA",args[2]);
	
	for (int i = 0; i < args.length;i++) {
            if (args[i].toLowerCase().startsWith("-script")) {
	    if (i != args.length-1)
		infilename = args[i+1];
	    else {
		 generator.usage();
		 System.exit(0);
	    }
            } else
            if (args[i].toLowerCase().startsWith("-out")) {
                if (i != args.length-1)
	 	      outfilename = args[i+1];
                else {
	           generator.usage();
		   System.exit(0);
                }
	    } else {
	        int j = 0;
	        if ((j = args[i].indexOf("=")) != -1) {
	           if (j == 0 || args[i].length() == j+1) {
		       generator.usage();
		       System.exit(0);
	           }
	           generator.putPlaceHolder('%'+args[i].substring(0,j)+'%',args[i].substring(j+1));
	           continue;
	        }
	        generator.definitions.add('%'+args[i]+'%');
            }
	}
        
	generator.parseFile(infilename);
	try {
            PrintStream out = new PrintStream(new FileOutputStream(outfilename));
	    out.println(generator.outBuffer.toString().trim());
	    out.close();
        } catch (IOException e) {
            System.out.println("File writing error :"+e.getMessage());
            generator.errorlog= generator.errorlog +"\nFile writing error :"+e.getMessage();
        }
    }
    
    /**
     * Builds a fresh generator, so no state except the static sman flag carries over from earlier
     * calls. objectType is wrapped as a definition, so ORACLE becomes %ORACLE%. The joined text is
     * returned trimmed, with each statement followed by a semicolon and newline.
     */
    public static String getQueryList(String scriptFilePath,String dataFilePath,String objectType) throws Exception {
    	sman=true;
	SchemaGenerator generator = new SchemaGenerator();
	generator.putPlaceHolder("%DATA%",dataFilePath);
	generator.definitions.add('%'+objectType+'%');
        generator.parseFile(scriptFilePath);
        return generator.outBuffer.toString().trim();
    }
    
    /**
     * Unlike getQueryList, this works on the current instance, so repeated calls add definitions
     * and append to the same collection. The returned object is the outCollection field itself.
     */
    public Collection getQueryCollection(String scriptFilePath,String dataFilePath,String objectType) throws Exception {
    	sman=true;
	putPlaceHolder("%DATA%",dataFilePath);
	definitions.add('%'+objectType+'%');
        parseFile(scriptFilePath);
        return outCollection;
    }

    public void usage() {
	System.out.println("Usage:  java gran.sman.SchemaGenerator -script inFile -out outFile DATA=dataFile key [key...]");
	System.out.println("\nwhere:");
	System.out.println("\tinFile - name of an input file");
	System.out.println("\toutFile - name of an output file");
	System.out.println("\tdataFile - name of file with initial data");
	System.out.println("\tkey - additional identifers");
	System.out.println("\nExample:");
	System.out.println("\njava gran.sman.SchemaGenerator -script script.sql -out out.sql DATA=data.xml DB2\n");
    }
    

    /**
     * Reads the specified script template, processes its directives and
     * placeholders and collects the resulting statements.
     *
     * @param templateFile path of the script template
    **/
    public void parseFile(String templateFile) throws Exception {  
	// directory of the template, used to resolve included and data files
	BufferedReader br = null;
	try {
	    File f=new File(templateFile);
	    String absolutePath=f.getAbsolutePath();
	    // baseDir keeps its trailing separator, so /opt/sql/schema.sql gives /opt/sql/ and include
	    // or data names can be appended directly.
	    String baseDir=absolutePath.substring(0,absolutePath.lastIndexOf(f.getName()));
	    FileInputStream fis = new FileInputStream(templateFile);
            br = new BufferedReader(new InputStreamReader(fis));

            String line = "", tmp = new String("");
	    while ((line=br.readLine()) != null) {
            	// Only lines whose first character is # are directives, and # lines matching no
            	// Vocab prefix are ignored. #ifdef, #ifndef and #endif are handled even inside
            	// disabled blocks so the condition stack stays balanced. #define, #include and
            	// #parsexml run only when all enclosing conditions hold.
            	if (line.indexOf('#') == 0) {
                    if (line.indexOf(Vocab.DEFINE) == 0 && parsingEnabled()) parseDefine(line);
                    if (line.indexOf(Vocab.INCLUDE) == 0 && parsingEnabled()) parseInclude(baseDir,line);
                    if (line.indexOf(Vocab.IFDEF) == 0) parseIfdef(line);
                    if (line.indexOf(Vocab.IFNDEF) == 0) parseIfndef(line);
                    if (line.indexOf(Vocab.ENDIF) == 0) parseEndif();
                    // The #parsexml line has its placeholders replaced first, so the data file can
                    // be named as %DATA%.
                    if (line.indexOf(Vocab.PARSEXML) == 0 && parsingEnabled()) xml2sql(processPlaceholders(line),baseDir);
                } else {
                    if (parsingEnabled()) {
                        line=processPlaceholders(line);

                        // Under the %MSSQL% definition, a line that is just go, in any case,
                        // becomes its own statement at once. Any pending text stays buffered for
                        // the next statement.
                        if (definitions.contains("%MSSQL%")) {
                           if (line.toLowerCase().equals("go")) {
                              addLine(line);
                              continue;
                           }
                        }

                        // Lines are joined with no separator until one contains a semicolon. Text
                        // before the first semicolon closes the statement, and anything after it
                        // on that line is dropped. For example, create table t ( followed by id
                        // int); gives create table t (id int). Text left without a semicolon at
                        // the end of a file is never emitted.
                        if (line.indexOf(";") != -1) {
		           tmp = tmp + line.substring(0,line.indexOf(";"));
		           addLine(tmp);
		           tmp = "";
		        } else tmp = tmp + line;
                    }
                }
            }
	} catch(IOException e) {
            e.printStackTrace();
	    System.out.println("File error: "+e);
            errorlog= errorlog +"\nFile error: "+e;
	    throw e;
	} finally {
	    if (br != null) br.close();
	};
    }
    
    /**
     * The text buffer gets the statement followed by a semicolon and newline. The collection gets
     * it bare and never receives a go separator.
     */
    private final void addLine(String line) {
        	outBuffer.append(line+";\n");
        	if (!line.trim().toLowerCase().equals("go")) outCollection.add(line);
    }
    
    /**
     * Lines are processed only when every entry on the condition stack is true. An inner block
     * whose own test passes is therefore still skipped inside a false outer block, and an empty
     * stack means no block is open.
     */
    private final boolean parsingEnabled(){
        if (stateStack.isEmpty()) return true;
        boolean enableFlag = true;
        for (Iterator it=stateStack.iterator(); it!=null && it.hasNext();) 
            enableFlag &= ((Boolean)it.next()).booleanValue();
        return enableFlag;
    }
    
    /**
     * Each %name% found by getPlaceholders is replaced, in order, at its first remaining position.
     * It gets the trimmed mapped value, or nothing if the key is unknown. With %PREFIX% mapped to
     * app_, create table %PREFIX%users becomes create table app_users. A repeated placeholder
     * appears repeatedly in the list, so every copy is replaced.
     */
    private final String processPlaceholders(String statement) throws Exception{
        StringBuffer sb = new StringBuffer(statement);                
        for (Iterator it = getPlaceholders(sb.toString()).iterator();it.hasNext();) {
            String curKey = (String)it.next();
            String value = "";
            if (placeholders.containsKey(curKey)) {
               value = ((String)placeholders.get(curKey)).trim();
            }
            int index = sb.toString().indexOf(curKey);
            sb.replace(index,index+curKey.length(),value);
        }   
        return sb.toString();
    }

    /** returns a list of placeholders (all found substrings from % to %) */
    private final Collection getPlaceholders(String statement) throws Exception {
       Collection result = new ArrayList();
       int begPos = -1;
       int endPos = -1;
       begPos = statement.indexOf("%");
       // Percent signs are paired left to right, so a%b%c%d%e yields %b% and %d%. An odd count,
       // such as a lone 50%, makes the whole line fail with Invalid placeholder.
       while (-1 != begPos) {
             endPos = statement.indexOf("%",begPos+1);
             if (-1 == endPos) throw new Exception("Invalid placeholder");
             result.add(statement.substring(begPos,endPos+1));
             begPos = statement.indexOf("%",endPos+1);
       }
       return result;
    }
    
    /**
     * The key is stored exactly as written, so it must carry its percent signs to be substituted
     * later. With three or more tokens, the remaining tokens each followed by a space form the
     * value: #define %NOW% sysdate maps %NOW% to sysdate plus a space, which processPlaceholders
     * trims.
     */
    private final void parseDefine(String directive) {
	StringTokenizer st  = new StringTokenizer(directive);
        if (2 < st.countTokens()) {
            st.nextToken();
            String key = st.nextToken();
            String value = "";
            while (st.hasMoreTokens()) {
                  value = value + st.nextToken() + ' ';
            }
            placeholders.put(key,value);
        }
        // countTokens counts only the tokens still unread, so after the branch above has consumed
        // them this check sees zero. Exactly two tokens make the key both a definition and a
        // placeholder for the empty string.
        if (2 == st.countTokens()) {
            st.nextToken();
            String key = st.nextToken();
            definitions.add(key);
            placeholders.put(key,"");
        }
        if (1 == st.countTokens()) {
            System.out.println("Not enough parameters in #define directive");
            errorlog=errorlog+"\nNot enough parameters in #define directive";
        }
    }
    
    private final void parseInclude(String baseDir,String directive) throws Exception {
	StringTokenizer st  = new StringTokenizer(directive);
        if (2 == st.countTokens()) {
            st.nextToken();
	    StringBuffer tmp = new StringBuffer(st.nextToken());
	    // The first and last characters are stripped, so "tables.sql" or <tables.sql> becomes
	    // tables.sql.
	    tmp.deleteCharAt(0);
	    tmp.deleteCharAt(tmp.length()-1);
	    // The included file shares this instance's definitions, placeholders, condition stack and
	    // outputs, but starts with its own empty pending statement.
	    parseFile(baseDir+tmp.toString());
        } else {
            System.out.println("Incorrect format of #include directive");
            errorlog=errorlog+"\nIncorrect format of #include directive";
        }
    }
    
    private final void parseIfdef(String directive) {
        String expr = directive.substring(Vocab.IFDEF.length()).trim();
        // The result is pushed to the front even inside a disabled block, so the matching #endif
        // always pops the entry for its own #ifdef.
        stateStack.addFirst(new Boolean(evalExpr(expr)));        
    }

    private final void parseIfndef(String directive) {
        String expr = directive.substring(Vocab.IFNDEF.length()).trim();
        // Pushes the negated test, so the block runs only when none of the listed keys is defined.
        stateStack.addFirst(new Boolean(!evalExpr(expr)));        
    }

    private final void parseEndif() {
        // An #endif with no open block makes removeFirst throw NoSuchElementException, which ends
        // parsing.
        stateStack.removeFirst();    
    }

    /**
     * The expression is a whitespace-separated list of keys that may be joined by ||. It is true
     * when any key is in definitions, so #ifdef %ORACLE% || %PGSQL% holds when either key was
     * defined.
     */
    private final boolean evalExpr(String expr) {
        StringTokenizer st = new StringTokenizer(expr);
        String curToken = "";
        while (st.hasMoreTokens()) {
            curToken = st.nextToken();
            if ("||".equals(curToken)) continue;
            if (definitions.contains(curToken)) return true;
        }
        return false;
    }

    public void xml2sql(String directive,String baseDir) throws Exception {
	
	// The file name is everything after the first space of the directive. It is resolved against
	// baseDir unless the static sman flag is set.
	String xmlDataFile = directive.substring(directive.indexOf(" ")).trim();
        String insertLine = "";
	if (!sman) xmlDataFile=baseDir+xmlDataFile;
        try {
	// A missing data file ends the whole process through System.exit rather than throwing.
	if (!new File(xmlDataFile).exists()) {
 	    System.out.println("File not found : "+xmlDataFile);
            errorlog=errorlog+"\nFile not found : "+xmlDataFile;
	    System.exit(0);
        }
        
        DOMParser parser = new DOMParser();
        // External general and parameter entities are switched off, so entity declarations in the
        // data file do not cause other files or URLs to be read.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	errorlog=errorlog+"\n Parse data file ("+new Timestamp(System.currentTimeMillis())+") ... ";
        parser.parse(new File(xmlDataFile).toURL().toString());
        errorlog=errorlog+" OK ("+new Timestamp(System.currentTimeMillis())+") ";

        errorlog=errorlog+"\n Get Document ("+new Timestamp(System.currentTimeMillis())+") ... ";
	Document document = parser.getDocument();
        errorlog=errorlog+" OK ("+new Timestamp(System.currentTimeMillis())+")";
	if (document == null) throw new Exception("xmlDoc is null");
        
	// getElementsByTagName searches all descendants in document order, so table, row and data
	// elements are found at any depth below their parent.
	NodeList tables = document.getDocumentElement().getElementsByTagName("table");
	for (int i=0, z=tables.getLength(); i < z; i++) {
            Element table = (Element)tables.item(i);
            if (table == null) continue;
            errorlog=errorlog+"\n Import table "+table.getAttribute("name")+" ("+new Timestamp(System.currentTimeMillis())+")";
            NodeList rows = table.getElementsByTagName("row");
            // column list is taken from the first row and reused for all rows
            String insertHead = "insert into " + table.getAttribute("name") + " (";
            for (int j=0, y=rows.getLength(); j < y; j++) {
                Element row = (Element)rows.item(j);
                if (row == null) continue;
                NodeList values = row.getElementsByTagName("data");
                insertLine="";
                for (int k=0, x=values.getLength(); k < x; k++) {
                    Element value = (Element)values.item(k);
                    if (value == null) continue;
    		    // Column names come only from the first row, and insertHead gets its closing ")
    		    // values (" there. Later rows must list their values in the same order and count.
    		    // For table users, data id of type num holding 5 and data login holding bob give
    		    // insert into users (id, login) values (5, 'bob').
    		    if (j==0) insertHead = insertHead + value.getAttribute("name")+((k!=x-1)?", ":") values (");
                    // An empty data element gives NULL, or the %NOW% placeholder value if it has a
                    // now attribute. If %NOW% is unset, get returns null and string concatenation
                    // inserts the text null.
                    if (value.getFirstChild() == null) {
                        if (value.hasAttribute("now"))
			insertLine = insertLine + (String)placeholders.get("%NOW%");
                    	else
			insertLine = insertLine + "NULL";
		    } else {
                      int type = 0;
                      if (value.getAttribute("type") != null)
                      if (value.getAttribute("type").equals("date") || value.getAttribute("type").equals("timestamp")) type = 1;
                      if (type != 0) {
   			String date = "";
                    	// The dialect checks run in order, so if several dialect keys are defined
                    	// the last match wins. With none defined, the date text is empty.
                    	if(definitions.contains("%ORACLE%")) date = "TO_DATE('"+replace(value.getFirstChild().getNodeValue())+"', 'YYYY-MM-DD HH24:MI:SS')";
                    	if(definitions.contains("%DB2%")) date =	"timestamp('"+replace(value.getFirstChild().getNodeValue())+"')";
                    	if(definitions.contains("%PGSQL%")) date = "to_timestamp('"+replace(value.getFirstChild().getNodeValue())+"', 'YYYY-MM-DD HH24:MI:SS')";
                    	if(definitions.contains("%HSQL%")) date =	("'"+replace(value.getFirstChild().getNodeValue())+"'");
			if(definitions.contains("%FIREBIRD%")) date ="CAST('"+replace(value.getFirstChild().getNodeValue())+"' AS TIMESTAMP)";
			if(definitions.contains("%MSSQL%")) date ="CONVERT(DATETIME,'"+replace(value.getFirstChild().getNodeValue())+"', 120)";
					// A value whose text is null, in any case, is emitted as SQL NULL instead of
					// being converted.
					insertLine = insertLine + ((value.getFirstChild().getNodeValue().toString().toLowerCase().equals("null")?"NULL":date));
                		} else {
                                // Other values are escaped and then quoted unless the type is num.
                                // So O'Neil gives 'O''Neil', while a num value 42 stays 42.
                                insertLine = insertLine + (value.getFirstChild().getNodeValue().toString().toLowerCase().equals("null")?"NULL":(((value.getAttribute("type") == null || !value.getAttribute("type").equals("num"))?("'"):"")+replace(value.getFirstChild().getNodeValue())+((value.getAttribute("type") == null || !value.getAttribute("type").equals("num"))?"'":"")));
                                }
                    }
		    // Each value is followed by a comma, and the last by the closing parenthesis.
		    insertLine = insertLine + ((k==(x-1))?")":", ");
                }
        	addLine(insertHead + insertLine);
            }
            errorlog=errorlog+""+" OK ("+new Timestamp(System.currentTimeMillis())+")";
        }
        } catch (Exception e) {
		 e.printStackTrace();		 
		 errorlog=errorlog+"\n"+e.getMessage();
		 throw new Exception(errorlog);
        }
    }
    
    /**
     * Quotes are doubled first and then backslashes: it's a\b becomes it''s a\\b. Neither step
     * adds the other's character, so the order does not change the result.
     */
    private final String replace(String value) {
	return escapeBackslashes(escapeQuotes(value));
    }

    private final String escapeQuotes(String value) {
	String result = "";
	if (value.indexOf("'") == -1) return value;
	// Copies text up to each quote and then a doubled quote. When the quote is the last character
	// the result is returned at once, so ab' gives ab''.
	while (true) {
    	int index = 0;
	if ((index = value.indexOf("'")) != -1) {
	    result = result + value.substring(0,index) + "''";
	    if (index != value.length()-1) value = value.substring(index+1);
	    else {
                return result;
            }
        } else {
            result = result + value;
            break;
	}
	}
	return result;
    }
    
    

    private final String escapeBackslashes(String value) {
	String result = "";
	if (value.indexOf("\\") == -1) return value;
	while (true) {
    	int index = 0;
	// Works the same way as escapeQuotes but doubles each backslash, so a\b\ gives a\\b\\.
	if ((index = value.indexOf("\\")) != -1) {
	    result = result + value.substring(0,index) + "\\\\";
	    if (index != value.length()-1) value = value.substring(index+1);
	    else {
                return result;
            }
        } else {
            result = result + value;
            break;
	}
	}
	return result;
    }


    
    /** puts the specified key value pair to the placeholders HashMap */
    private final void putPlaceHolder(String key, String value) {
       placeholders.put(key,value);
    }
    
     
    //----------------------------------------------------------- Local Methods

    private final void initialize() {
       // Creates empty outputs and state for one generation run. errorlog is set separately by the
       // constructor.
       outBuffer = new StringBuffer("");
       outCollection = new ArrayList();
       definitions = new ArrayList();
       stateStack = new LinkedList();
       placeholders = new HashMap();
    }
    
    public SchemaGenerator() {
        initialize();
        errorlog = new String("");
    }

    /**
     * Full script text, with every statement including go followed by a semicolon and newline.
     */
    public StringBuffer outBuffer;
    /**
     * Statements in output order, without terminating semicolons and without go.
     */
    public Collection outCollection;
    /**
     * Keys tested by #ifdef, #ifndef and the dialect checks. Argument and parameter keys are
     * stored with percent signs, and #define keys as written.
     */
    public Collection definitions;
    /**
     * Results of open #ifdef and #ifndef blocks, innermost at the front.
     */
    private LinkedList stateStack;
    /**
     * Placeholder keys, normally including their percent signs, mapped to replacement text.
     */
    public HashMap placeholders;
    /**
     * Progress and error messages appended throughout. xml2sql uses its full text as the message
     * of the exception it throws.
     */
    public String errorlog;
    
}
