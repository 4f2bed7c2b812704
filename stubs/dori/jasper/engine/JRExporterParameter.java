/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** An exporter parameter; holds the very 1.0.0 constant, since exporters look keys up by identity. */
public class JRExporterParameter {
	public static final JRExporterParameter JASPER_PRINT = new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT);
	public static final JRExporterParameter OUTPUT_STREAM = new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_STREAM);
	public static final JRExporterParameter OUTPUT_STRING_BUFFER = new JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter.OUTPUT_STRING_BUFFER);

	final net.sf.jasperreports.engine.JRExporterParameter parameter;

	protected JRExporterParameter(net.sf.jasperreports.engine.JRExporterParameter parameter) {
		this.parameter = parameter;
	}
}
