/*
 * JAXB form of an interaction parameter attached to a row: fromParameter copies the row id,
 * parameter id and message, then turns each offered value into a RestInteractionValue through
 * fromValue, keeping the order that getValues returns.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.forest.action.InteractionParameter;
import com.almworks.jira.structure.api.forest.action.InteractionParameterValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement
public class RestInteraction {
  // Of the row and item fields, fromParameter sets only row; itemDescription, itemUrl and
  // itemCount stay at their defaults unless the caller fills them.
  @XmlElement public long row;
  @XmlElement public String itemDescription;
  @XmlElement public String itemUrl;
  @XmlElement public int itemCount;
  @XmlElement public String parameter;
  @XmlElement public String message;
  @XmlElement public List<RestInteractionValue> values;

  // Always builds a new list, so the result holds an empty list rather than null when the
  // parameter offers no values.
  public static RestInteraction fromParameter(InteractionParameter parameter) {
    RestInteraction restParam = new RestInteraction();
    restParam.row = parameter.getRowId();
    restParam.parameter = parameter.getParameterId();
    restParam.message = parameter.getMessage();
    restParam.values = new ArrayList<RestInteractionValue>();
    for (InteractionParameterValue parameterValue : parameter.getValues())
      restParam.values.add(RestInteractionValue.fromValue(parameterValue));
    return restParam;
  }

  @XmlRootElement
  public static class RestInteractionValue {
    /**
     * Typed as Object, so the serialized shape depends on the runtime type of the parameter value.
     */
    @XmlElement public Object value;
    @XmlElement public String iconHtml;
    /**
     * Filled from the value's explanation, not from a separate message.
     */
    @XmlElement public String message;
    @XmlElement public boolean possible;

    public static RestInteractionValue fromValue(InteractionParameterValue ipv) {
      RestInteractionValue value = new RestInteractionValue();
      value.value = ipv.getValue();
      value.iconHtml = ipv.getIconHtml();
      value.message = ipv.getExplanation();
      value.possible = ipv.isPossible();
      return value;
    }
  }
}
