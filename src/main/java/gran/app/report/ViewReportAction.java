/*
 * Servlet that renders a stored report to the browser. For each request doGet makes sure the HTTP
 * session holds a Logger and an AppClass, logs the user in from two cookies if nobody is logged in
 * (redirecting to the login page when that fails), stores the request's report options as the
 * report's parameters, builds the GeneralReport through ReportGenerator and loads its compiled
 * JasperReports layout. It then fills the report and sends it as PDF, XLS, XML, HTML or CSV
 * according to REPTYPE, and doPost handles POST requests the same way.
 */
package gran.app.report;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.JRException;
import dori.jasper.engine.JRExporter;
import dori.jasper.engine.JRExporterParameter;
import dori.jasper.engine.JasperFillManager;
import dori.jasper.engine.JasperPrint;
import dori.jasper.engine.JasperReport;
import dori.jasper.engine.JasperRunManager;
import dori.jasper.engine.export.JRCsvExporter;
import dori.jasper.engine.export.JRHtmlExporter;
import dori.jasper.engine.export.JRHtmlExporterParameter;
import dori.jasper.engine.export.JRXlsExporter;
import dori.jasper.engine.export.JRXlsExporterParameter;
import dori.jasper.engine.export.JRXmlExporter;
import dori.jasper.engine.util.JRLoader;

import gran.app.AppClass;
import gran.app.Config;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.RequestWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Сервлет для предоставления
* отчетов в браузере
* <p>
* Вход в режим генерации отчета, вызов процедур
* построения отчета
*/
public class ViewReportAction extends HttpServlet {
    public void doGet(
        HttpServletRequest req,
        HttpServletResponse resp)
        throws ServletException, IOException {
        // Only GranException and JRException are turned into ServletException; IOException passes
        // through as declared, and runtime exceptions propagate unchanged.
        try {
            // Контекст Web-приложения
            String context=req.getContextPath();

            // One logger is kept per HTTP session under "log" and created on the first request
            // that lacks it.
            Logger log=(Logger)req.getSession().getAttribute("log");
            if(log==null) {
                log=new Logger("JSP");
                req.getSession().setAttribute("log",log);
            }

            // Отключить кэширование
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("Pragma", "no-cache");
            resp.setDateHeader("Expires", 0);

            // AppClass может отсутствовать если
            // пользователь был в режиме ожидания
            // слишком долго, либо обратился сразу
            // по уже имеющейся ссылке на отчет.
            // Сессию всегда можно создать с помощью
            // метода req.getSession()
            AppClass appClass=(AppClass)req.getSession().getAttribute("App");
            if(appClass==null) {
                log.debug("app == null, initialize");
                // Создаем новый экземпляр AppClass
                appClass=new AppClass();
                // The new AppClass is initialised with the servlet context and stored under "App",
                // so later requests in this session reuse it and its logged user.
                appClass.init(getServletConfig().getServletContext());
                req.getSession().setAttribute("App",appClass);
                // Далее проводим проверку пользователя
            }

            // Попытка восстановить сессию, если нужно
            if(appClass.getLoggedUser()==null) {
                log.debug("loggedUser = null, try to login");

                // Проверить Cookies клиента
                String login=null;
                String password=null;

                // The servlet API returns null rather than an empty array when the request has no
                // cookies.
                if(req.getCookies()!=null) {
                    ListIterator i=Arrays.asList(req.getCookies()).listIterator();
                    while(i.hasNext()) {
                        Cookie c=(Cookie)i.next();
                        // If a cookie name appears more than once, the last value in the array
                        // wins.
                        if(c.getName().equals("GRANPM-LGN")) {
                            login=c.getValue();
                        }
                        if(c.getName().equals("GRANPM-PWD")) {
                            password=c.getValue();
                        }
                    }
                }

                // Выполнить вход
                try {
                    if(login==null
                    || password==null
                    || login.length()==0
                    || password.length()==0) {
                        // Missing or empty credentials are thrown on purpose so they take the same
                        // redirect path as a failed logon.
                        throw new GranException("login or password is null");
                    }
                    appClass.logon(login,password);
                }
                catch(Exception e) {
                    log.debug("invalid cookies, redirect to Login.jsp");
                    // The full request URL plus any query string is URL-encoded into last_path, so
                    // "?" and "&" in the original query become %3F and %26 and survive as one
                    // parameter.
                    resp.sendRedirect(context
                        +"/jsp/login/Login.jsp?last_path="
                        +URLEncoder.encode(req.getRequestURL().toString()
                        +(req.getQueryString()!=null?"?"+req.getQueryString():"")));
                    // Returning here makes sure nothing else is written after the redirect.
                    return;
                }
            }

            User user=appClass.getLoggedUser();

            // The skin path is used only to build the image URI for HTML output.
            String theme=Config.getInstance().getSkinPath(user);
            String encoding=Config.getInstance().getEncoding();

            // Проверка параметров
            RequestWrapper wrapper=new RequestWrapper(req,encoding);
            log.debug("ReportAction.jsp");

            // Реализация
            ReportGenerator repGen=ReportGenerator.getInstance();

            String reportId=wrapper.getParameter("REPORTID");
            String taskId=wrapper.getParameter("ID");

            // При наличии параметров на контексте
            // бросаем их в хранилище с удалением
            // старых данных
            Map params=new HashMap();

            // Only options present in the request are stored, under lowercase keys; for example
            // XFIELD=status with FUNCTION=count stores xfield and function only.
            if(wrapper.paramAvailable("XFIELD")) {
                params.put(
                    "xfield",
                    wrapper.getParameter("XFIELD")
                );
            }
            if(wrapper.paramAvailable("YFIELD")) {
                params.put(
                    "yfield",
                    wrapper.getParameter("YFIELD")
                );
            }
            if(wrapper.paramAvailable("VALUE")) {
                params.put(
                    "value",
                    wrapper.getParameter("VALUE")
                );
            }
            if(wrapper.paramAvailable("FUNCTION")) {
                params.put(
                    "function",
                    wrapper.getParameter("FUNCTION")
                );
            }
            if(wrapper.paramAvailable("HFORMAT")) {
                params.put(
                    "hformat",
                    wrapper.getParameter("HFORMAT")
                );
            }

            // Saving replaces the report's whole stored parameter string, so a request without any
            // of these five options clears the saved options; the same map is also passed straight
            // to getReport.
            repGen.saveReportParams(
                reportId,
                params
            );

            // Параметры перенесли, параметры готовы к
            // "наливке" в модель
            GeneralReport rep=repGen.getReport(
            reportId,
            taskId,
            appClass.getLoggedUser().getId(),
            params
            );

            // Вид отчета
            // Получить параметры
            JasperReport report=(JasperReport) JRLoader.
                loadObject(rep.getReportFile(
                getServletConfig().getServletContext())
            );
            // The layout, parameters and data source all come from the GeneralReport chosen by the
            // stored report's type.
            Map repPar=rep.getReportParameters(
                getServletConfig().getServletContext()
            );
            // Источник данных
            JRDataSource datasource=rep.getDatasource();

            // Определить тип отчета, направить
            // поток в JasperReports
            if(wrapper.getParameter("REPTYPE").equals("pdf")) {
                // PDF output fills and exports in one call into a byte array, so the exact
                // Content-Length can be set before any bytes are written.
                byte[] bytes=JasperRunManager.runReportToPdf(
                    report,repPar,datasource
                );
                resp.setContentType("application/pdf");
                resp.setContentLength(bytes.length);
                resp.setHeader(
                    "Content-disposition",
                    "filename=ProjectDeskReport.pdf"
                );
                ServletOutputStream out=resp.getOutputStream();
                out.write(bytes, 0, bytes.length);
                out.flush();
                out.close();
            }
            else if(wrapper.getParameter("REPTYPE").equals("xls")) {
                // The XLS exporter writes straight to the response stream, so no Content-Length is
                // set for this format.
                JasperPrint jasperPrint = JasperFillManager.
                    fillReport(report,repPar,datasource);

                JRExporter exporter=new JRXlsExporter();

                ServletOutputStream out=resp.getOutputStream();
                resp.setContentType("application/vnd.ms-excel");
                resp.setHeader(
                    "Content-disposition",
                    "filename=ProjectDeskReport.xls"
                );

                // FALSE places all pages on a single sheet rather than one sheet per page.
                exporter.setParameter(
                    JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET,
                    Boolean.FALSE
                );
                exporter.setParameter(
                    JRExporterParameter.OUTPUT_STREAM,
                    out
                );
                exporter.setParameter(
                    JRExporterParameter.JASPER_PRINT,
                    jasperPrint
                );

                exporter.exportReport();

                out.flush();
                out.close();
            }
            else if(wrapper.getParameter("REPTYPE").equals("xml")) {
                // Like XLS, but exported as JasperReports XML and streamed without a content
                // length.
                JasperPrint jasperPrint=JasperFillManager.
                    fillReport(report,repPar,datasource);

                JRExporter exporter=new JRXmlExporter();

                ServletOutputStream out=resp.getOutputStream();
                resp.setContentType("application/xml");
                resp.setHeader(
                    "Content-disposition",
                    "filename=ProjectDeskReport.xml"
                );

                exporter.setParameter(
                    JRExporterParameter.OUTPUT_STREAM,
                    out
                );
                exporter.setParameter(
                    JRExporterParameter.JASPER_PRINT,
                    jasperPrint
                );

                exporter.exportReport();

                out.flush();
                out.close();
            }
            else {
                // Тогда HTML или CSV
                JasperPrint jasperPrint=JasperFillManager.
                    fillReport(report,repPar,datasource);

                JRExporter exporter=null;

                // Для картинок html-версии отчета
                Map imagesMap=null;

                // The image map collects images produced during export, and the image URI is the
                // plain concatenation of context, skin path and "/images/", for example "/pm" and
                // "/skins/blue" give "/pm/skins/blue/images/".
                if(wrapper.getParameter("REPTYPE").equals("html")) {
                    exporter=new JRHtmlExporter();

                    imagesMap=new HashMap();
                    exporter.setParameter(
                        JRHtmlExporterParameter.IMAGES_MAP,imagesMap
                    );
                    exporter.setParameter(
                        JRHtmlExporterParameter.IMAGES_URI,
                        new StringBuffer()
                            .append(context)
                            .append(theme)
                            .append("/images/").toString()
                    );
                }
                else {
                    // Any REPTYPE other than pdf, xls, xml or html, including an unknown value,
                    // falls through to CSV.
                    exporter=new JRCsvExporter();
                }

                // HTML and CSV are exported into memory first, so the content type with its
                // charset can be set before getWriter is called, which lets the writer use that
                // encoding.
                StringBuffer sb=new StringBuffer();
    
                exporter.setParameter(
                    JRExporterParameter.JASPER_PRINT,
                    jasperPrint
                );
                exporter.setParameter(
                    JRExporterParameter.OUTPUT_STRING_BUFFER,
                    sb
                );
    
                exporter.exportReport();

                if(wrapper.getParameter("REPTYPE").equals("html")) {
                    resp.setContentType(
                        new StringBuffer("text/html; charset=")
                            .append(encoding).toString()
                    );
                }
                else {
                    resp.setContentType(
                        new StringBuffer("text/plain; charset=")
                            .append(encoding).toString()
                    );
                }
                // println adds a line separator after the exported text.
                resp.getWriter().println(sb.toString());
            }
        }
        catch(GranException e) {
            throw new ServletException(e);
        }
        catch(JRException e) {
            throw new ServletException(e);
        }
    }

    public void doPost(
        HttpServletRequest req,
        HttpServletResponse resp)
        throws ServletException, IOException {
        // POST requests go through exactly the same flow as GET.
        doGet(req,resp);
    }
}
