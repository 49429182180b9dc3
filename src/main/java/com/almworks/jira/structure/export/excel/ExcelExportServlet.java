/*
 * Serves Excel downloads of a forest, with POST handled the same as GET. doGet reads the JSON
 * forestSpec and the view, expand and filter parameters into a fresh ExcelExporter. It prepares
 * the export and builds the workbook, using a resolver that loads images from the servlet context.
 * Only then does it reset the response, set download headers with a filename encoded for the
 * browser, and stream the workbook. StructureException is mapped to an HTTP status by
 * getStatusCode, and any other exception or linkage error becomes 500.
 */
package com.almworks.jira.structure.export.excel;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelExportServlet extends HttpServlet {
  private static final Logger logger = LoggerFactory.getLogger(ExcelExportServlet.class);

  private static final String SERVLET_CONTEXT_PATH = "/plugins/servlet/structure/excel";
  /**
   * Used with find(), so the token may appear anywhere in the user agent.
   */
  private static final Pattern IE_USERAGENT_PATTERN = Pattern.compile("\\bMSIE\\b");
  /**
   * Used with matches(), so the whole user agent must fit. The leading negative lookahead rejects
   * any string that contains "Chrome", so Chrome, whose user agent also says Safari, falls through
   * to MIME encoding.
   */
  private static final Pattern SAFARI_USERAGENT_PATTERN = Pattern.compile("(?!.*\\bChrome\\b.*).*\\bSafari\\b.*", Pattern.CASE_INSENSITIVE);

  private final StructurePluginHelper myHelper;
  private final StructureStatisticsManager myStatisticsManager;

  public ExcelExportServlet(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  /**
   * When the constructed base URL ends with this servlet's own path, that suffix is cut off. The
   * result is the application root, which imageResolver strips from image URLs.
   */
  private String getBaseUrl(HttpServletRequest req) {
    String baseUrl = JiraUrl.constructBaseUrl(req);
    if (baseUrl.endsWith(SERVLET_CONTEXT_PATH))
      baseUrl = baseUrl.substring(0, baseUrl.length() - SERVLET_CONTEXT_PATH.length());
    return baseUrl;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String baseUrl = getBaseUrl(req);
    RestForestSpec spec = null;

    try {
      // Registers the request and base URL with JIRA's velocity request context before the
      // exporter runs.
      DefaultVelocityRequestContextFactory.cacheVelocityRequestContext(baseUrl, req);

      Map params = req.getParameterMap();

      spec = StructureUtil.fromJson(StructureUtil.getSingleParameter(params, "forestSpec"), RestForestSpec.class);

      // A missing or unparsable forestSpec becomes an IllegalArgumentException, which the general
      // catch turns into a 500.
      if (spec == null) {
        throw new IllegalArgumentException("spec not available: " + StructureUtil.getSingleParameter(params, "forestSpec"));
      }

      // A new exporter is made for each request, and the calls below must run in order: configure,
      // prepareExport, createWorkbook, then writeWorkbookTo.
      ExcelExporter exporter = myHelper.instantiate(ExcelExporter.class);
      exporter.configure(
        StructureUtil.getSingleParameterLong(params, "viewId"),
        StructureUtil.getSingleParameter(params, "viewSpec"),
        ForestSpec.fromRest(spec),
        StructureUtil.getSingleParameter(params, "expand"),
        StructureUtil.getSingleParameter(params, "clientFilter"));

      exporter.prepareExport();
      exporter.createWorkbook(imageResolver(baseUrl, req.getServletContext()));

      myStatisticsManager.addUniqueUserCountAsync("activeUser");
      String encodedFilename = encodeFilename(exporter.getFilename(), req);

      // Headers are set only after the workbook is fully built, so a failure while building
      // reaches sendError before any file content is sent. reset discards anything buffered
      // earlier.
      resp.reset();
      resp.setBufferSize(8192);
      resp.setHeader("Content-Type", "application/vnd.ms-excel");
      resp.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFilename + "\"");
      resp.setDateHeader("Last-Modified", System.currentTimeMillis());
      // An expiry one millisecond after now makes caches treat the file as stale almost at once.
      resp.setDateHeader("Expires", System.currentTimeMillis() + 1L);

      exporter.writeWorkbookTo(resp.getOutputStream());

    } catch (StructureException e) {
      Long sIdParam = StructureUtil.getSingleParameterLong(req.getParameterMap(), "s");
      // structureId from url, or spec
      Long structureId = (sIdParam != null)?sIdParam:spec.structureId;
      logger.warn(this + " could not run excel export (" + structureId + ")", e);

      // every thrown StructureException is a 'valid' exception.
      // transform it to the correct HTTP status code
      resp.sendError(getStatusCode(e), e.getLocalizedMessage());

    } catch (Exception|LinkageError e) {
      logger.warn(this + " caught exception", e);
      resp.sendError(500, e.getLocalizedMessage());
    }
  }

  /**
   * AUTOMATION_FAILED is checked before the category, so it gives 503 whatever its category. Any
   * category not listed gives 500.
   */
  private int getStatusCode(StructureException e) {
    if (e.getError() == StructureErrors.AUTOMATION_FAILED)
      return 503;

    switch (e.getError().getCategory()) {
      case INVALID_INPUT:
        return 400;
      case NO_PERMISSION:
        return 403;
      case NOT_FOUND:
        return 404;
      default:
        return 500;
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  /**
   * Only URLs under the base URL are resolved. The remainder, such as "/images/x.png", is looked
   * up as a servlet-context resource. A missing resource, an empty one or a read error yields
   * null, and the stream is closed in every case.
   */
  private Function<String, byte[]> imageResolver(final String baseUrl, final ServletContext servletContext) {
    return url -> {
      if (url.startsWith(baseUrl)) {
        url = url.substring(baseUrl.length());
        InputStream stream = servletContext.getResourceAsStream(url);
        if (stream != null) {
          try {
            byte[] bytes = IOUtils.toByteArray(stream);
            return bytes.length > 0 ? bytes : null;
          } catch (IOException e) {
            logger.warn("Error reading resource " + url, e);
          } finally {
            IOUtils.closeQuietly(stream);
          }
        }
      }
      return null;
    };
  }

  /**
   * IE gets URL encoding, Safari gets the raw-byte form, and every other browser gets an RFC 2047
   * Q-encoded word. If UTF-8 is reported unsupported, the fixed name "structure.xls" is used.
   */
  private String encodeFilename(String filename, HttpServletRequest req) {
    final String fileName;
    try {
      String userAgent = StructureUtil.nn(req.getHeader("User-Agent"));
      if (IE_USERAGENT_PATTERN.matcher(userAgent).find()) {
        fileName = URLEncoder.encode(filename, "UTF-8");
      } else if (SAFARI_USERAGENT_PATTERN.matcher(userAgent).matches()) {
        fileName = getSafariFilenameHack(filename);
      } else {
        fileName = MimeUtility.encodeWord(filename, "UTF-8", "Q");
      }
    } catch (UnsupportedEncodingException e) {
      logger.warn("failed to create file name from [" + filename + "]", e);
      return "structure.xls";
    }
    return fileName;
  }

  /**
   * Each UTF-8 byte becomes one char from 0 to 255. For example, "é" (bytes C3 A9) becomes two
   * chars, so a header written one byte per char carries the original UTF-8 bytes.
   */
  private String getSafariFilenameHack(String filename) throws UnsupportedEncodingException {
    byte[] bytes = filename.getBytes("UTF-8");
    char[] chars = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      chars[i] = (char) (bytes[i] & 0xFF);
    }
    return new String(chars);
  }

}
