package gran.app.report;

import dori.jasper.engine.JRDataSource;

import gran.exception.GranException;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletContext;

/** Интерфейс для предоставления отчета системы.
*/
public interface GeneralReport {
    // Заполняет параметры отчета
    Map getReportParameters(ServletContext sc)
        throws GranException;

    // Создает источник данных для отчета
    JRDataSource getDatasource()
        throws GranException;

    // Возвращает файл макета
    InputStream getReportFile(ServletContext sc)
        throws GranException;
}
