/*
 * Holds a process's localized name and its button list, built either by Jackson through the
 * annotated constructor or in code through the nested Builder. The constructor turns a missing
 * button list into an empty one and copies a given list into an unmodifiable one, so getButtons
 * never returns null and the button list cannot change after construction.
 */
package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a process is shown to users: its name and the buttons on its page.
 */
public class ProcessDisplayParameters {
  private final I18nText myName;
  private final List<ProcessButtonParameters> myButtons;

  @JsonCreator
  public ProcessDisplayParameters(@JsonProperty("name") I18nText name, @JsonProperty("buttons") List<ProcessButtonParameters> buttons) {
    myName = name;
    // Copying matters because Builder.build passes its own list; without the copy, buttons added
    // after build would show up in the built object.
    myButtons = buttons == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(buttons));
  }

  public I18nText getName() {
    return myName;
  }

  @NotNull
  public List<ProcessButtonParameters> getButtons() {
    return myButtons;
  }

  public static class Builder {
    private I18nText myName;
    private final List<ProcessButtonParameters> myButtons = new ArrayList<>();

    public Builder() {
    }

    /** Starts from the given parameters, if any. */
    public Builder(@Nullable ProcessDisplayParameters parameters) {
      // A null argument gives the same empty Builder as the no-argument constructor.
      if (parameters != null) {
        myName = parameters.getName();
        myButtons.addAll(parameters.getButtons());
      }
    }

    /**
     * Calling this again replaces the name, while addButton calls accumulate buttons in the order
     * they are made.
     */
    public Builder withProcessName(String i18nKey, Object... arguments) {
      myName = new I18nText(i18nKey, arguments);
      return this;
    }

    public Builder addButton(String url, String captionI18nKey, Object... arguments) {
      myButtons.add(new ProcessButtonParameters(url, new I18nText(captionI18nKey, arguments)));
      return this;
    }

    public ProcessDisplayParameters build() {
      return new ProcessDisplayParameters(myName, myButtons);
    }
  }
}
