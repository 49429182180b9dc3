// Stand-in for the activity streams SPI: reads the standard filters of an activity request.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.StreamsFilterType.Operator;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.*;

public class Filters {
  private Filters() {
  }

  public static Set<String> getIsValues(Iterable<Pair<Operator, Iterable<String>>> filters) {
    return getValues(filters, Operator.IS);
  }

  public static Set<String> getNotValues(Iterable<Pair<Operator, Iterable<String>>> filters) {
    return getValues(filters, Operator.NOT);
  }

  /** Lower bound of the update date filter (AFTER, or the first value of BETWEEN). */
  public static Option<Date> getMinDate(ActivityRequest request) {
    return getDate(request, Operator.AFTER, 0);
  }

  /** Upper bound of the update date filter (BEFORE, or the second value of BETWEEN). */
  public static Option<Date> getMaxDate(ActivityRequest request) {
    return getDate(request, Operator.BEFORE, 1);
  }

  /** Accepts the (type, verb) activities that the activity filter names as "type:verb". */
  public static Predicate<Pair<ActivityObjectType, ActivityVerb>> inActivities(ActivityRequest request) {
    Collection<Pair<Operator, Iterable<String>>> filters = request.getStandardFilters().get(StandardStreamsFilterOption.ACTIVITY.getKey());
    Set<String> is = getIsValues(filters);
    Set<String> not = getNotValues(filters);
    return activity -> {
      String key = activity.first().key() + ":" + activity.second().key();
      return (is.isEmpty() || is.contains(key)) && !not.contains(key);
    };
  }

  private static Set<String> getValues(Iterable<Pair<Operator, Iterable<String>>> filters, Operator op) {
    Set<String> result = new HashSet<>();
    if (filters != null) {
      for (Pair<Operator, Iterable<String>> filter : filters) {
        if (filter.first() == op) Iterables.addAll(result, filter.second());
      }
    }
    return result;
  }

  private static Option<Date> getDate(ActivityRequest request, Operator single, int betweenIndex) {
    for (Pair<Operator, Iterable<String>> filter : request.getStandardFilters().get(StandardStreamsFilterOption.UPDATE_DATE.getKey())) {
      if (filter.first() == single) {
        return Option.some(new Date(Long.parseLong(Iterables.get(filter.second(), 0))));
      }
      if (filter.first() == Operator.BETWEEN) {
        return Option.some(new Date(Long.parseLong(Iterables.get(filter.second(), betweenIndex))));
      }
    }
    return Option.none();
  }
}
