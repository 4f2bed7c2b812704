/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** A filled report; holds the 1.0.0 print. */
public class JasperPrint {
	final net.sf.jasperreports.engine.JasperPrint print;

	JasperPrint(net.sf.jasperreports.engine.JasperPrint print) {
		this.print = print;
	}
}
