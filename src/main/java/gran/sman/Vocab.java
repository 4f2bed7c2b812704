package gran.sman;

/**
 * Directive words of the SchemaGenerator template language. A directive is a line that starts
 * with one of these words in column 0.
 */
public interface Vocab {
	/**
	 * Each value includes the leading '#' and is compared with the line as written.
	 */
	String DEFINE = "#define";
	String INCLUDE = "#include";
	String IFDEF = "#ifdef";
	String IFNDEF = "#ifndef";
	String ENDIF = "#endif";
	String PARSEXML = "#parsexml";
}
