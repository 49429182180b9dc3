// Stand-in for the Jira host API: JQL operand of a list of operands (for IN).
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MultiValueOperand implements Operand {
  private final List<Operand> myValues;

  public MultiValueOperand(List<? extends Operand> values) {
    myValues = Collections.unmodifiableList(new ArrayList<>(values));
  }

  public List<Operand> getValues() {
    return myValues;
  }

  @Override
  public String getName() {
    return "MultiValueOperand";
  }

  @Override
  public String getDisplayString() {
    return myValues.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public String toString() {
    return getDisplayString();
  }
}
