/*
 * Lets a system administrator view or download a dump of attribute statistics. After a
 * system-admin check, action() renders the page when "save" is empty; the page text comes from
 * dumpInfo. When "save" is set, the same dump is streamed as a plain-text attachment instead. Both
 * paths use dumpAndWriteAll, which requests a dump from the log provider, passing on the
 * "without-cache-info" flag, and prints its four sections as indented trees.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.attribute.statistics.AttributeDetailedLogProvider;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET})
public class StructureAttributeTroubleshooting extends StructureAdminActionSupport {
  private final static Logger log = LoggerFactory.getLogger(StructureAttributeTroubleshooting.class);

  // Two spaces of indent per tree level.
  private static final String PREFIX = "  ";

  private AttributeDetailedLogProvider myAttributeDetailedLogProvider;

  public StructureAttributeTroubleshooting(StructureLicenseManager lm, StructurePluginHelper helper,
    AttributeDetailedLogProvider attributeDetailedLogProvider)
  {
    super(lm, helper);
    myAttributeDetailedLogProvider = attributeDetailedLogProvider;
  }

  // hidden inputs
  private static boolean isSave() {
    // Any non-empty "save" value counts as a download request; an empty or absent one renders the
    // page.
    return !StringUtils.isEmpty(getString("save"));
  }

  private static boolean isWithoutCacheInfo() {
    return !StringUtils.isEmpty(getString("without-cache-info"));
  }

  @Override
  protected String action() throws ResultException {
    checkSystemAdmin();
    if (isSave()) {
      try {
        writeToFile();
        // NONE is returned because the body has already been written to the response. An
        // IOException is logged and yields ERROR instead.
        return NONE;
      } catch (IOException e) {
        log.warn("cannot write performance log", e);
        return ERROR;
      }
    } else {
      return SUCCESS;
    }
  }

  private void writeToFile() throws IOException {
    HttpServletResponse resp = ActionContext.getResponse();
    String filename = getFileName();
    // reset drops earlier buffered output and headers before the attachment headers go in. The
    // encoding is set before getWriter so the text is written as UTF-8.
    resp.reset();
    resp.setBufferSize(8192);
    resp.setHeader("Content-Type", "text/plain");
    resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    resp.setCharacterEncoding("UTF-8");
    resp.setDateHeader("Last-Modified", System.currentTimeMillis());
    resp.setDateHeader("Expires", System.currentTimeMillis() + 1);
    PrintWriter writer = resp.getWriter();
    // The file opens with a sensitive-data warning and a blank line, ahead of the dump.
    writer.println(getI18nHelper().getText("str.admin.support.attributeTroubleshooting.sensitive.data.warning"));
    writer.println();
    dumpAndWriteAll(writer);
  }

  private void dumpAndWriteAll(PrintWriter writer) {
    // Sections print in a fixed order (cache info, historical stat, total stat, broken
    // attributes). Each tree starts at level 1, so its roots get one indent.
    AttributeDetailedLogProvider.DetailedAttributeInfo detailedInfo =
      myAttributeDetailedLogProvider.dump(isWithoutCacheInfo());
    writer.println("Cache info");
    writeRecursively(writer, detailedInfo.getCacheInfo(), 1);
    writer.println("Historical stat");
    writeRecursively(writer, detailedInfo.getHistoricalStat(), 1);
    writer.println("Total stat");
    writeRecursively(writer, detailedInfo.getTotalStat(), 1);
    writer.println("Broken attributes");
    writeRecursively(writer, detailedInfo.getBrokenAttributes(), 1);
  }

  public String dumpInfo() {
    // Same output as the download, collected in memory for the page; 16000 is only the starting
    // buffer size.
    final StringWriter sw = new StringWriter(16000);
    final PrintWriter pw = new PrintWriter(sw);
    dumpAndWriteAll(pw);
    pw.close();
    return sw.toString();
  }

  public static String getFileName() {
    // A new formatter is made per call and set to GMT so the literal 'Z' holds. For example, a
    // time of 14:05:09.123 GMT makes the name end in "T140509.123Z.log".
    final DateFormat simpleTsFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
    simpleTsFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    final String formattedDate = simpleTsFormat.format(new Date());
    return String.format("attribute-statistic-%s.log", formattedDate);
  }

  private static void writeRecursively(PrintWriter writer, @Nullable List<NodeInfo> infoTrees, int level) {
    // A null list or null node prints nothing, so an empty section leaves only its heading.
    if (infoTrees == null) {
      return;
    }
    for (NodeInfo infoTree : infoTrees) {
      writeRecursively(writer, infoTree, level);
    }
  }

  private static void writeRecursively(PrintWriter writer, @Nullable NodeInfo infoTree, int level) {
    if (infoTree == null) {
      return;
    }
    // Writes PREFIX level times (level 2 gives four spaces), then the title; children are written
    // one level deeper.
    for (int i = 0; i < level; i++) {
      writer.print(PREFIX);
    }
    writer.println(infoTree.getTitle());
    for (NodeInfo nodeInfo : infoTree.getNodes()) {
      writeRecursively(writer, nodeInfo, level + 1);
    }
  }
}
