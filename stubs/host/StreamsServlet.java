// Stand-in for the host's activity stream: a feed (JSON) of the entries of the activity-streams-provider modules, with their filter options.
package host;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFilterType.Operator;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Element;

import java.io.IOException;
import java.util.*;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET, as the user of the request: each filter is a parameter "key OPERATOR value...", the standard ones (user,
 * update-date, activity, key, issue-key) named "streams", those of a provider named by its module key; "maxResults"
 * (10) limits the entries, newest first.
 */
public class StreamsServlet extends HttpServlet {
  private final PluginHost myHost;

  public StreamsServlet(PluginHost host) {
    myHost = host;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    int maxResults = req.getParameter("maxResults") == null ? 10 : Integer.parseInt(req.getParameter("maxResults"));
    Multimap<String, Pair<Operator, Iterable<String>>> standard = filters(req.getParameterValues("streams"));
    List<Map<String, Object>> providers = new ArrayList<>();
    List<Map<String, Object>> entries = new ArrayList<>();
    for (Element e : myHost.getModuleElements("activity-streams-provider")) {
      String key = myHost.getPluginKey() + ":" + e.attributeValue("key");
      Multimap<String, Pair<Operator, Iterable<String>>> filters = filters(req.getParameterValues(key));
      ActivityRequest request = new ActivityRequest() {
        @Override
        public Multimap<String, Pair<Operator, Iterable<String>>> getStandardFilters() {
          return standard;
        }

        @Override
        public Multimap<String, Pair<Operator, Iterable<String>>> getProviderFilters() {
          return filters;
        }

        @Override
        public int getMaxResults() {
          return maxResults;
        }
      };
      for (StreamsEntry entry : ((StreamsActivityProvider) myHost.getModule(e)).getActivityFeed(request).getEntries()) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("provider", key);
        m.put("id", entry.getId().toString());
        m.put("published", entry.getPostedDate().getTime());
        m.put("author", entry.getAuthor());
        m.put("type", entry.getType().key());
        m.put("verb", entry.getVerb().key());
        m.put("title", entry.getRenderer().renderTitleAsHtml(entry).toString());
        m.put("summary", entry.getRenderer().renderSummaryAsHtml(entry).map(Object::toString).getOrElse(null));
        m.put("content", entry.getRenderer().renderContentAsHtml(entry).map(Object::toString).getOrElse(null));
        entries.add(m);
      }
      Map<String, Object> provider = new LinkedHashMap<>();
      provider.put("key", key);
      provider.put("name", e.attributeValue("name"));
      List<Map<String, Object>> options = new ArrayList<>();
      List<Map<String, Object>> activities = new ArrayList<>();
      Element filterProvider = e.element("filter-provider");
      if (filterProvider != null) {
        StreamsFilterOptionProvider optionProvider = (StreamsFilterOptionProvider) myHost.create(myHost.loadClass(filterProvider.attributeValue("class")));
        for (StreamsFilterOption option : optionProvider.getFilterOptions()) {
          options.add(Map.of("key", option.getKey(), "name", option.getDisplayName(), "type", option.getFilterType(),
            "values", option.getValues(), "unique", option.isUnique()));
        }
        for (StreamsFilterOptionProvider.ActivityOption activity : optionProvider.getActivities()) {
          activities.add(Map.of("key", activity.getKey(), "name", activity.getDisplayName()));
        }
      }
      provider.put("filters", options);
      provider.put("activities", activities);
      providers.add(provider);
    }
    entries.sort(Comparator.comparing(m -> -(Long) m.get("published")));
    // The reply is JSON, whereas the host's activity stream serves its feed as Atom XML.
    resp.setContentType("application/json;charset=UTF-8");
    new ObjectMapper().writeValue(resp.getWriter(), Map.of("providers", providers, "entries", entries.subList(0, Math.min(maxResults, entries.size()))));
  }

  /** Filters "key OPERATOR value..." by key. */
  private static Multimap<String, Pair<Operator, Iterable<String>>> filters(String[] parameters) {
    Multimap<String, Pair<Operator, Iterable<String>>> r = ArrayListMultimap.create();
    for (String parameter : parameters == null ? new String[0] : parameters) {
      String[] words = parameter.trim().split("\\s+");
      if (words.length < 2) continue;
      r.put(words[0], Pair.pair(Operator.valueOf(words[1].toUpperCase(Locale.ROOT)), Arrays.asList(words).subList(2, words.length)));
    }
    return r;
  }
}
