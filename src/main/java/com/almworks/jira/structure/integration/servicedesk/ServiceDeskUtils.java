/*
 * Static helpers for the Service Desk integration. They read the index dark feature, read
 * request-type and portal keys through CommonHacks.getField with logged fallbacks, gather all
 * pages of a paged Service Desk query into one stream, and build icon HTML for a request type. The
 * class cannot be instantiated, and its only state is constants.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class ServiceDeskUtils {
  private static final int PAGE_SIZE = 1000;
  /**
   * Together these cap a query at 1000 pages of up to 1000 results each.
   */
  private static final int MAX_PAGES = 1000;

  private static final String USE_INDEX = "structure.servicedesk.grouper.useFieldIndex";
  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(ServiceDeskUtils.class));

  @SuppressWarnings({"SpellCheckingInspection", "HtmlUnknownAttribute"})
  private static final String ICON_FORMAT_STR =
      "<img src=\"%s/secure/viewavatar?avatarType=SD_REQTYPE&avatarId=%d&size=small\" class=\"s-service-desk-icon\" title=\"%3$s\" alt=\"%3$s\">";
  private ServiceDeskUtils() {
  }

  static boolean shouldUseFieldIndex() {
    // Defaults to true when the dark feature is not set.
    return DarkFeatures.getBoolean(USE_INDEX, true);
  }

  @NotNull
  static String unsafeReadRequestTypeKey(@Nullable RequestType requestType) {
    // A null request type, or any exception or LinkageError while reading the key field or casting
    // it to String, gives an empty string; only a read failure is logged.
    if (requestType != null)
      try {
        return (String)CommonHacks.getField(requestType, "key");
      } catch (Exception | LinkageError e) {
        log.warn("sd-integration-read-CRT-key", "Cannot load RequestType key", e);
        // Fall through
      }
    return "";
  }

  @NotNull
  static Optional<String> unsafeReadPortalKey(@Nullable Portal portal) {
    try {
      // A null portal or a null key gives an empty Optional without logging; a read or cast
      // failure is logged and also gives empty.
      return Optional.ofNullable((portal == null)
          ? null
          : (String) CommonHacks.getField(portal, "key"));
    } catch (Exception | LinkageError e) {
      log.warn("sd-integration-read-Portal-key", "Cannot read Portal key", e);
      // Fall through
    }
    return Optional.empty();
  }

  static <T> java.util.stream.Stream<T> pagedResponseToStream(@NotNull Function<PagedRequest, PagedResponse<T>> nextResponse) {
    // Starts at offset 0 and advances by the number of results actually returned. For example,
    // pages of 1000 and 250 lead to requests at 0, 1000 and 1250; the third comes back empty and
    // ends the loop with 1250 items. Every run therefore makes one request past the last non-empty
    // page, unless the 1000-page cap stops it first.
    PagedResponse<T> response = nextResponse.apply(new SimplePagedRequest(0, PAGE_SIZE));
    List<T> result = new ArrayList<>();
    for (int counter = 0; counter < MAX_PAGES && response.size() > 0; counter++) {
      result.addAll(response.getResults());
      PagedRequest pagedRequest = response.getPagedRequest();
      SimplePagedRequest nextRequest = new SimplePagedRequest(pagedRequest.getStart() + response.size(), PAGE_SIZE);
      response = nextResponse.apply(nextRequest);
    }
    return result.stream();
  }

  public static String getIconHtml(@NotNull String baseUrl, @NotNull RequestType requestType) {
    // %3$s puts the encoded name in both title and alt; only the name is HTML-encoded, while
    // baseUrl and the icon id are inserted as given.
    return String.format(ICON_FORMAT_STR, baseUrl, requestType.getIconId(), Util.htmlEncode(requestType.getName()));
  }
}
