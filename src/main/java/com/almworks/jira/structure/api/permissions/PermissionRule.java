/*
 * Models the two kinds of permission rule as mutable subclasses of an abstract clonable base.
 * Jackson writes and reads them with a "rule" property naming the kind, and JAXB uses matching
 * root element names. SetLevel pairs a subject with a level; ApplyStructure holds the id of
 * another structure. The no-argument constructors and setters let the serializers fill the fields,
 * and clone gives an independent copy so changing it leaves the source rule untouched.
 */
package com.almworks.jira.structure.api.permissions;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

import javax.xml.bind.annotation.XmlRootElement;
import java.util.Objects;

/**
 * One rule of a permission list. Rules are applied in order: SetLevel gives its level to the
 * users that match its subject; ApplyStructure applies the rules of another structure.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "rule")
@JsonSubTypes({
  // These names are written into the rule property of the JSON, so renaming one means JSON written
  // under the old name no longer maps to its subclass.
  @JsonSubTypes.Type(value = PermissionRule.SetLevel.class, name = "set"),
  @JsonSubTypes.Type(value = PermissionRule.ApplyStructure.class, name = "apply")})
public abstract class PermissionRule implements Cloneable {
  @Override
  public abstract PermissionRule clone();

  @XmlRootElement(name = "set")
  public static class SetLevel extends PermissionRule {
    private PermissionSubject mySubject;
    private PermissionLevel myLevel;

    public SetLevel() {
    }

    public SetLevel(PermissionSubject subject, PermissionLevel level) {
      mySubject = subject;
      myLevel = level;
    }

    public PermissionSubject getSubject() {
      return mySubject;
    }

    public void setSubject(PermissionSubject subject) {
      mySubject = subject;
    }

    public PermissionLevel getLevel() {
      return myLevel;
    }

    public void setLevel(PermissionLevel level) {
      myLevel = level;
    }

    public SetLevel clone() {
      // The subject is mutable, so it is cloned too; the level is an enum constant and can be
      // shared.
      return new SetLevel(PermissionSubject.clone(mySubject), myLevel);
    }

    public boolean equals(Object o) {
      // Levels are compared with == because enum constants are singletons; either field may be
      // null, which counts as equal only to another null.
      return o instanceof SetLevel && Objects.equals(mySubject, ((SetLevel) o).mySubject) && myLevel == ((SetLevel) o).myLevel;
    }

    public int hashCode() {
      return Objects.hash(mySubject, myLevel);
    }

    public String toString() {
      return mySubject + "=" + myLevel;
    }
  }

  @XmlRootElement(name = "apply")
  public static class ApplyStructure extends PermissionRule {
    private Long myStructureId;

    public ApplyStructure() {
    }

    public ApplyStructure(Long structureId) {
      myStructureId = structureId;
    }

    public Long getStructureId() {
      return myStructureId;
    }

    public void setStructureId(Long structureId) {
      myStructureId = structureId;
    }

    public ApplyStructure clone() {
      return new ApplyStructure(myStructureId);
    }

    public boolean equals(Object o) {
      return o instanceof ApplyStructure && Objects.equals(myStructureId, ((ApplyStructure) o).myStructureId);
    }

    public int hashCode() {
      return Objects.hashCode(myStructureId);
    }

    public String toString() {
      return "apply:" + myStructureId;
    }
  }
}
