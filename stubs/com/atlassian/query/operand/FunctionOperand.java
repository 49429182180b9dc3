// Stand-in for the Jira host API: JQL function call operand, such as issueHistory().
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FunctionOperand implements Operand {
  private final String myName;
  private final List<String> myArgs;

  public FunctionOperand(String name, String... args) {
    this(name, Arrays.asList(args));
  }

  public FunctionOperand(String name, List<String> args) {
    myName = name;
    myArgs = Collections.unmodifiableList(new ArrayList<>(args));
  }

  @Override
  public String getName() {
    return myName;
  }

  public List<String> getArgs() {
    return myArgs;
  }

  @Override
  public String getDisplayString() {
    return myName + myArgs.stream().map(SingleValueOperand::quote).collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public String toString() {
    return getDisplayString();
  }
}
