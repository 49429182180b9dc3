// Stand-in for the plug-in framework: a <resource> element of a module descriptor.
package com.atlassian.plugin.elements;

import org.dom4j.Element;

public class ResourceDescriptor {
  private final String myType;
  private final String myName;
  private final String myLocation;

  public ResourceDescriptor(Element element) {
    myType = element.attributeValue("type");
    myName = element.attributeValue("name");
    myLocation = element.attributeValue("location");
  }

  public String getType() {
    return myType;
  }

  public String getName() {
    return myName;
  }

  public String getLocation() {
    return myLocation;
  }
}
