/*
 * Tests ServiceDeskUtils.pagedResponseToStream against a fake source of 2500 numbers that answers
 * each request with at most the request's limit of items. The fake records the start of every
 * request. page wraps a request and its results in a PagedResponse, so the fake can answer any
 * request.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;

public class ServiceDeskUtilsTest {
  /** Pages are asked for from where the last one ended, until a page comes back empty. */
  @Test
  public void readsPagesUntilAnEmptyOne() {
    List<Integer> starts = new ArrayList<>();
    // 2500 items served in pages of at most 1000
    List<Integer> all = ServiceDeskUtils.pagedResponseToStream(request -> {
      starts.add(request.getStart());
      // The numbers run from start up to start plus limit, capped at 2500. The recorded starts
      // show each request begins where the last one ended, e.g. 2000 + 500 = 2500 rather than 2000
      // + the limit. A start of 2500 gives an empty page, which ends the stream.
      return page(request, IntStream.range(request.getStart(), Math.min(request.getStart() + request.getLimit(), 2500))
        .boxed().collect(Collectors.toList()));
    }).collect(Collectors.toList());
    assertEquals(2500, all.size());
    assertEquals(2499, (int) all.get(2499));
    assertEquals("[0, 1000, 2000, 2500]", starts.toString());
  }

  private static PagedResponse<Integer> page(PagedRequest request, List<Integer> results) {
    return new PagedResponse<Integer>() {
      public List<Integer> getResults() {
        return results;
      }

      public PagedRequest getPagedRequest() {
        return request;
      }

      public int size() {
        return results.size();
      }

      public Optional<Integer> findFirst() {
        // The first result, or empty for an empty page.
        return results.stream().findFirst();
      }
    };
  }
}
