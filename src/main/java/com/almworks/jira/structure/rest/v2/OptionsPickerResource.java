/*
 * Serves three GET endpoints that turn a JSON option-source spec into a list of RestOption records
 * for a picker. Each endpoint hands getOptionResponse a different list-building function. That
 * method parses the spec, resolves a TypedOptionSource for the current user, and returns an empty
 * response when the spec or source is unusable. The list endpoint returns every option. The search
 * endpoint returns label matches with highlighting. The suggestions endpoint returns the source's
 * suggestions plus any requested ids. Portion and suggestion limits are read from dark feature
 * settings once per resource instance.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.jira.structure.optionsource.OptionSourceService;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.SearchableOptionSource;
import com.almworks.jira.structure.optionsource.TypedOptionSource;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.util.NameSearcher;
import com.almworks.jira.structure.util.Util;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/options-picker")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class OptionsPickerResource extends AbstractStructurePluginResource {
  private final OptionSourceService myOptionSourceService;

  /**
   * How many options to return if the option source supports searching (using the search term).
   * Default is 10.
   */
  private final long myPortionSize = DarkFeatures.getLong("structure.options.portion.size", 10);

  /**
   * How many suggestions to return.
   * Default is 10.
   */
  private final long myMaxSuggestions = DarkFeatures.getLong("structure.options.max.suggestions", 10);

  public OptionsPickerResource(StructurePluginHelper helper, OptionSourceService optionSourceService) {
    super(helper);
    myOptionSourceService = optionSourceService;
  }

  /**
   * Return all options from the source
   */
  @GET
  @Path("/list")
  public Response list(@QueryParam("spec") @NotNull String spec) {
    return getOptionResponse(spec, this::getRestOptionList);
  }

  /**
   * Search in options (using the 'query' term)
   */
  @GET
  @Path("/search")
  public Response search(@QueryParam("spec") @NotNull String spec, @QueryParam("query") @Nullable String query) {
    // A blank or missing query falls back to plain suggestions with no requested ids, so an empty
    // search box shows the same options as suggestions called without ids.
    return getOptionResponse(spec, optionSource ->
      StringUtils.isBlank(query)
        ? getSuggestions(optionSource, Collections.emptyList())
        : searchRestOptions(optionSource, query));
  }

  /**
   * Given the 'ids' of some options, return an 'optimal' set of suggestions for them (similar to what 'list' would return)
   */
  @GET
  @Path("/suggestions")
  public Response suggestions(@QueryParam("spec") @NotNull String spec, @QueryParam("ids") @Nullable String ids) {
    // A null parse result is replaced by an empty list below, so a missing ids parameter just
    // yields the plain suggestions.
    List<Object> idList = StructureUtil.fromJson(ids, List.class);
    return getOptionResponse(spec, optionSource ->
      getSuggestions(optionSource, idList == null ? Collections.emptyList() : idList));
  }

  private Response getOptionResponse(String params, Function<TypedOptionSource<?>, List<RestOption>> getOptionList) {
    OptionSourceSpec spec = StructureUtil.fromJson(params, OptionSourceSpec.class);
    // When the spec parses to null there is nothing to resolve, so the client gets an empty
    // response instead of an error.
    if (spec == null) {
      return noContent();
    }
    TypedOptionSource<?> optionSource = myOptionSourceService.getOptionSource(
      spec, StructureAuth.getUser(), false, false);
    // Sources that exist but are not selectable are treated like missing ones.
    if (optionSource == null || !optionSource.isSelectable()) {
      return noContent();
    }
    List<RestOption> restOptions = getOptionList.apply(optionSource);
    return ok(restOptions);
  }

  private <T> List<RestOption> getRestOptionList(TypedOptionSource<T> optionSource) {
    return optionSource.getOptions().stream()
      .sorted(optionSource.getComparator())
      .map(option -> RestOption.create(option, optionSource, null))
      .collect(Collectors.toList());
  }

  private <T> List<RestOption> searchRestOptions(TypedOptionSource<T> optionSource, String query) {
    // The trimmed query is quoted, so regex metacharacters match literally; for example "a.b"
    // matches only the text "a.b", case-insensitively, including non-ASCII letters.
    NameSearcher ns = new NameSearcher(Pattern.compile(Pattern.quote(TypeUtils.nn(query).trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
    Stream<T> options;
    // Searchable sources do their own matching and are asked for at most myPortionSize options.
    // Other sources are filtered here by running the NameSearcher over every label.
    if (optionSource instanceof SearchableOptionSource) {
      SearchableOptionSource<T> sos = (SearchableOptionSource<T>)optionSource;
      options = sos.search(query, myPortionSize);
    } else {
      options = optionSource.getOptions().stream().filter(option -> ns.matches(optionSource.getLabel(option)));
    }
    // The limit is applied after sorting, so a non-searchable source returns the first
    // myPortionSize matches in comparator order. Labels are highlighted with the same pattern even
    // when the source did its own search.
    return options.sorted(optionSource.getComparator())
      .map(option -> RestOption.create(option, optionSource, Util.highlightHtml(optionSource.getLabel(option), ns)))
      .limit(myPortionSize)
      .collect(Collectors.toList());
  }

  private <T> List<RestOption> getSuggestions(TypedOptionSource<T> optionSource, List<Object> ids) {
    Collection<T> suggestions = optionSource.getSuggestions();
    // Regular options pad the list only for non-searchable sources whose suggestions fall short of
    // the maximum. For example, with a maximum of 10 and 4 suggestions, options are appended and
    // up to 6 with unseen ids survive.
    Collection<T> other = optionSource instanceof SearchableOptionSource || suggestions.size() >= myMaxSuggestions ? Collections.emptyList() : optionSource.getOptions();
    // Tracks ids already taken, so an option present in both suggestions and options appears once,
    // and the suggestion copy wins.
    Set<Object> uniqueIds = new HashSet<>();

    Collection<T> result = Stream.of(suggestions, other).flatMap(Collection::stream)
      .filter(item -> uniqueIds.add(optionSource.getId(item)))
      .limit(myMaxSuggestions)
      .collect(Collectors.toList());

    // From all requested option ids, get only those which were not found in the suggestions
    Set<String> suggestedIds = result.stream()
      .map(optionSource::getId)
      .map(StructureUtil::getSingleString)
      .collect(Collectors.toSet());

    // Requested ids not already suggested are resolved one by one, and unknown ids are dropped.
    // These are added on top of the limit, so the response can hold more than myMaxSuggestions
    // entries.
    Stream<T> stream = ids.stream()
      .map(StructureUtil::getSingleString)
      .filter(id -> id != null && !suggestedIds.contains(id))
      .map(optionSource::getById)
      .filter(Objects::nonNull);

    // Requested and suggested options are merged and sorted together, so the caller's selected
    // options are not grouped apart from the rest.
    return Stream.concat(stream, result.stream())
      .sorted(optionSource.getComparator())
      .map(option -> RestOption.create(option, optionSource, null))
      .collect(Collectors.toList());
  }

  @XmlRootElement
  public static class RestOption {
    @XmlElement public String value;
    @XmlElement public String label;
    @XmlElement public String html;
    @XmlElement public String icon;
    @XmlElement public String group;

    /**
     * The value is the string form of the option id, or null when the id is null. The html field
     * is filled only by search, with the highlighted label.
     */
    public static <T> RestOption create(@NotNull T option, @NotNull TypedOptionSource<T> optionSource, @Nullable String html) {
      RestOption restOption = new RestOption();
      restOption.group = optionSource.getGroupI18nKey(option);
      restOption.icon = optionSource.getIconURL(option);
      restOption.value = Objects.toString(optionSource.getId(option), null);
      restOption.label = optionSource.getLabel(option);
      restOption.html = html;
      return restOption;
    }
  }
}
