/*
 * Carries a process's state for REST output: its name, a status code with text, the current
 * activity, and progress as both a number and text. It also holds buttons that each pair a URL
 * with a caption.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestProcessInfo {
  @XmlElement
  public String name;
  @XmlElement
  public List<RestProcessButton> buttons;
  @XmlElement
  public Integer status;
  @XmlElement
  public String statusText;
  @XmlElement
  public String activity;
  @XmlElement
  public Integer percentComplete;
  @XmlElement
  public String percentText;

  @XmlRootElement
  public static class RestProcessButton {
    @XmlElement
    public String url;
    @XmlElement
    public String caption;
  }
}
