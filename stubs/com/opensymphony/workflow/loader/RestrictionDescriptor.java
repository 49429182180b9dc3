// Stand-in for the host's workflow library: a transition's restriction, holding one group of conditions
// (the served osworkflow 2.7.0 keeps a bare list and lacks getConditionsDescriptor()).
package com.opensymphony.workflow.loader;

import com.opensymphony.workflow.InvalidWorkflowDescriptorException;
import com.opensymphony.workflow.util.Validatable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public class RestrictionDescriptor extends AbstractDescriptor implements Validatable {
  private ConditionsDescriptor myConditionsDescriptor;

  public RestrictionDescriptor() {
  }

  public RestrictionDescriptor(Element root) {
    init(root);
  }

  public ConditionsDescriptor getConditionsDescriptor() {
    return myConditionsDescriptor;
  }

  public List getConditions() {
    return myConditionsDescriptor == null ? Collections.emptyList() : myConditionsDescriptor.getConditions();
  }

  public void validate() throws InvalidWorkflowDescriptorException {
    if (myConditionsDescriptor != null) myConditionsDescriptor.validate();
  }

  /**
   * Unlike osworkflow, which indents its own tags when writing XML, this stub prints the
   * restrict-to tags without indentation and passes the indent only to the conditions.
   */
  public void writeXML(PrintWriter out, int indent) {
    if (myConditionsDescriptor == null) return;
    out.println("<restrict-to>");
    myConditionsDescriptor.writeXML(out, indent + 1);
    out.println("</restrict-to>");
  }

  protected void init(Element root) {
    for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && "conditions".equals(child.getNodeName())) {
        myConditionsDescriptor = new ConditionsDescriptor((Element) child);
        myConditionsDescriptor.setParent(this);
        return;
      }
    }
  }
}
