package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The values that were lost when several effects on the same field were merged into one.
 */
public class ConflictsParameter extends AbstractParameter<List<Object>> {
  /**
   * Stands for the empty value of the field among the conflicts.
   */
  public static final String EMPTY_VALUE = "__empty__";

  public ConflictsParameter() {
    super("conflicts");
  }

  @Override
  public Response<List<Object>> resolve(StoredEffect effect) {
    Object value = effect.getParameters().get(myKey);
    if (value == null) return Response.value(Collections.emptyList());
    return Response.value(value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Collections.singletonList(value));
  }

  /**
   * @param header attributes of the select element
   * @return a select with the keys selected and the conflicts offered as further options
   */
  public <K> String createSelectHTML(List<K> keys, List<K> notSelectedConflicts, String header, Function<K, String> describer) {
    StringBuilder r = new StringBuilder("<select ").append(header).append('>');
    appendOptions(r, keys, true, describer);
    appendOptions(r, notSelectedConflicts, false, describer);
    return r.append("</select>").toString();
  }

  private static <K> void appendOptions(StringBuilder r, List<K> keys, boolean selected, Function<K, String> describer) {
    for (K key : keys) {
      r.append("<option value=\"").append(StringEscapeUtils.escapeHtml(String.valueOf(key))).append('"');
      if (selected) r.append(" selected");
      r.append('>').append(StringEscapeUtils.escapeHtml(describer.apply(key))).append("</option>");
    }
  }
}
