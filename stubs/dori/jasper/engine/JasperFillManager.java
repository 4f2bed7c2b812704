/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine;

import java.util.Map;

public class JasperFillManager {
	public static JasperPrint fillReport(JasperReport report, Map parameters, JRDataSource dataSource) throws JRException {
		try {
			return new JasperPrint(net.sf.jasperreports.engine.JasperFillManager.fillReport(report, parameters, adapt(dataSource)));
		} catch (net.sf.jasperreports.engine.JRException e) {
			throw e instanceof JRException ? (JRException)e : new JRException(e);
		}
	}

	/** Presents a dori data source as a 1.0.0 one. */
	static net.sf.jasperreports.engine.JRDataSource adapt(final JRDataSource ds) {
		return new net.sf.jasperreports.engine.JRDataSource() {
			public boolean next() throws net.sf.jasperreports.engine.JRException {
				return ds.next();
			}

			public Object getFieldValue(final net.sf.jasperreports.engine.JRField field) throws net.sf.jasperreports.engine.JRException {
				return ds.getFieldValue(new JRField() {
					public String getName() {
						return field.getName();
					}
				});
			}
		};
	}
}
