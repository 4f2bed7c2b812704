/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

/** Base of the exporters: hands parameters and the export on to a 1.0.0 exporter. */
public abstract class JRExporter {
	private final net.sf.jasperreports.engine.JRExporter exporter;

	protected JRExporter(net.sf.jasperreports.engine.JRExporter exporter) {
		this.exporter = exporter;
	}

	public void setParameter(JRExporterParameter parameter, Object value) {
		exporter.setParameter(parameter.parameter, value instanceof JasperPrint ? ((JasperPrint)value).print : value);
	}

	public void exportReport() throws JRException {
		try {
			exporter.exportReport();
		} catch (net.sf.jasperreports.engine.JRException e) {
			throw e instanceof JRException ? (JRException)e : new JRException(e);
		}
	}
}
