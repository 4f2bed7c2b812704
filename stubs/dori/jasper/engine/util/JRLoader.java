/* Stand-in for the old JasperReports 0.5 API (dori.jasper), which no registry serves;
 * it hands on to JasperReports 1.0.0 (net.sf.jasperreports). Only the members the code calls. */
package dori.jasper.engine.util;

import dori.jasper.engine.JRException;
import dori.jasper.engine.JasperReport;

import java.io.InputStream;

public class JRLoader {
	/** Loads a serialized object; a 1.0.0 JasperReport comes back as a dori JasperReport. */
	public static Object loadObject(InputStream is) throws JRException {
		try {
			Object o = net.sf.jasperreports.engine.util.JRLoader.loadObject(is);
			if (o instanceof net.sf.jasperreports.engine.JasperReport && !(o instanceof JasperReport)) {
				o = new JasperReport((net.sf.jasperreports.engine.JasperReport)o);
			}
			return o;
		} catch (net.sf.jasperreports.engine.JRException e) {
			throw e instanceof JRException ? (JRException)e : new JRException(e);
		}
	}
}
