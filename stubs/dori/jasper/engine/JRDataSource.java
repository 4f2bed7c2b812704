/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** Rows for a report; the managers adapt it to a 1.0.0 data source. */
public interface JRDataSource {
	boolean next() throws JRException;

	Object getFieldValue(JRField jrField) throws JRException;
}
