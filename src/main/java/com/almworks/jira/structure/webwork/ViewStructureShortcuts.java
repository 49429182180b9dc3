/*
 * Builds the data for a help page that lists keyboard and mouse shortcuts in sections, with key
 * names shown in either a Mac or a PC style. action() calls buildGroups(), which feeds section
 * keys, entry keys and shortcut spec strings through a chained builder. createShortcut parses each
 * spec into modifier and button lists, and createButton rewrites each button name through
 * Replacements according to the mac flag. The resulting ShortcutGroup, ShortcutLine, Shortcut and
 * Button objects are exposed through getters. The mac flag must be set before action() runs, since
 * both buildGroups and createButton read it.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@SupportedMethods({RequestMethod.GET})
public class ViewStructureShortcuts extends StructureActionSupport {
  // Its la method hands each spec part to createButton, so every button is resolved against the
  // mac flag as it stands at that moment.
  private final La<String, Button> mySpecToButton = new La<String, Button>() {
    @Override
    public Button la(String o) {
      return createButton(o);
    }
  };
  // Its la method hands a whole spec such as "ctrl+alt+/" to createShortcut; GroupBuilder.shortcut
  // passes every spec of an entry through it.
  public final La<String, Shortcut> mySpecToShortcut = new La<String, Shortcut>() {
    @Override
    public Shortcut la(String s) {
      return createShortcut(s);
    }
  };
  // Defaults to false, so PC names are used unless setMac(true) is called before action().
  private boolean myMac;
  // Null until action() has run, and replaced with a new list on each call to action().
  private List<ShortcutGroup> myShortcutGroups;

  public ViewStructureShortcuts(StructurePluginHelper helper) {
    super(helper);
  }

  public void setMac(boolean mac) {
    myMac = mac;
  }

  public boolean isMac() {
    return myMac;
  }

  public List<ShortcutGroup> getShortcutGroups() {
    return myShortcutGroups;
  }

  @Override
  protected String action() {
    buildGroups();
    // The same result name is returned on every call; there is no failure path.
    return "success";
  }

  private void buildGroups() {
    // Each group(...) starts a new section and each following shortcut(...) adds an entry to it;
    // extra spec arguments are alternatives for the same entry, such as "tab" or a double click
    // for editing. Some entries, such as "create" and "hide-resolved", appear in more than one
    // section. For createUnder on Mac the second spec is null, which createShortcut turns into a
    // null shortcut.
    myShortcutGroups = new ShortcutsBuilder()
      .group("section.good-to-know").shortcut("create", "enter")
        .shortcut("editing", "tab", "mouse:double-click")
        .shortcut("move-item", isMac() ? "ctrl+command+arrows" : "ctrl+arrows")
        .shortcut("drag-anywhere", "shift+mouse:drag")
        .shortcut("pasteUnder", isMac() ? "command+shift+v" : "ctrl+shift+v")
        .shortcut("search", "ctrl+alt+/")
        .shortcut("hide-resolved", "r,r")
        .shortcut("pin", "ctrl+.")
        .shortcut("run-all-effectors", "e,e")
      .group("section.handling")
        .shortcut("switch-structure", "s,s")
        .shortcut("automation", "~")
        .shortcut("single-grid", "ctrl+alt+1")
        .shortcut("double-grid", "ctrl+alt+2")
        .shortcut("grid-details", "o")
        .shortcut("switch-panel", "\\")
        .shortcut("switch-view", "v,v")
        .shortcut("add-column", isMac() ? "command+|" : "ctrl+shift+|")
        .shortcut("switch-to-query", "ctrl+alt+'")
      .group("section.navigation")
        .shortcut("up", "up")
        .shortcut("down", "down")
        .shortcut("expand", "right")
        .shortcut("collapse", "left")
        .shortcut("expand-all", "plus,plus")
        .shortcut("collapse-all", "-,-")
        .shortcut("expand-level", "alt+plus")
        .shortcut("collapse-level", "alt+-")

      .group("section.search")
        .shortcut("search-change-type", "ctrl+alt+/")
        .shortcut("close-search", "esc")
        .shortcut("toggle-filter", "ctrl+alt+;")
        .shortcut("next-matching", "ctrl+alt+]")
        .shortcut("prev-matching", "ctrl+alt+[")
        .shortcut("focus-grid", "enter")
        .shortcut("quick-transform", "q,q")
        .shortcut("hide-resolved", "r,r")
      .group("section.changing")
        .shortcut("moveup", isMac() ? "ctrl+command+up" : "ctrl+up")
        .shortcut("movedown", isMac() ? "ctrl+command+down" : "ctrl+down")
        .shortcut("indent", isMac() ? "ctrl+command+right" : "ctrl+right")
        .shortcut("outdent", isMac() ? "ctrl+command+left" : "ctrl+left")
        .shortcut("dnd", "shift+mouse:drag")
        .shortcut("remove", "delete")
        .shortcut("cut", isMac() ? "command+x" : "ctrl+x")
        .shortcut("copy", isMac() ? "command+c" : "ctrl+c")
        .shortcut("paste", isMac() ? "command+v" : "ctrl+v")
        .shortcut("pasteUnder", isMac() ? "command+shift+v" : "ctrl+shift+v")
        .shortcut("undo", isMac() ? "command+z" : "ctrl+z")
        .shortcut("redo", isMac() ? "command+shift+z" : "ctrl+shift+z")
      .group("section.edit")
        .shortcut("create", "enter")
        .shortcut("createUnder", "shift+enter", isMac() ? null : "insert")
        .shortcut("createAbove", "alt+enter")
        .shortcut("editing", "tab", "mouse:double-click")
        .shortcut("edit.save", "enter", "ctrl+enter")
        .shortcut("edit.cancel", "esc")
        .shortcut("edit.next", "tab", "ctrl+alt+right")
        .shortcut("edit.prev", "ctrl+alt+left")
        .shortcut("edit.nextItem", "ctrl+alt+down")
        .shortcut("edit.prevItem", "ctrl+alt+up")
        .shortcut("edit.switchToDialog", "alt+enter")
      .group("section.select")
        .shortcut("select", "space")
        .shortcut("select-all", isMac() ? "command+a" : "ctrl+a")
        .shortcut("select-subitems", "shift+right")
        .shortcut("unselect-subitems", "shift+left")
        .shortcut("select-down", "shift+down")
        .shortcut("select-up", "shift+up")
      .group("section.jira")
        .shortcut("jira.operations", ".")
        .shortcut("jira.edit", "e")
        .shortcut("jira.assign", "a")
        .shortcut("jira.comment", "m")
        .shortcut("jira.labels", "l")
        .shortcut("jira.dropdown", "alt+down")
      .build();
  }

  // Splits on "+" into modifiers, which are all parts but the last, and buttons, which are the
  // last part split on ",". For example, "ctrl+alt+/" gives modifiers ctrl and alt with button
  // "/", and "r,r" gives no modifiers and two "r" buttons. Literal plus and comma keys therefore
  // have to be written as the words "plus" and "comma", which Replacements maps back.
  private Shortcut createShortcut(String shortcutSpec) {
    // A null spec, used for the Mac variant of createUnder, yields null rather than an exception.
    if (shortcutSpec == null)
      return null;
    String[] parts = shortcutSpec.split("\\+");
    List<Button> modifiers;
    // A spec without "+" gets an empty, immutable modifier list.
    if (parts.length == 1) {
      modifiers = Collections.emptyList();
    } else {
      modifiers = mySpecToButton.arrayList(Arrays.asList(parts).subList(0, parts.length - 1));
    }
    // "-,-" reaches here unsplit by "+" and yields two "-" buttons; "plus,plus" yields two "plus"
    // buttons, which are later shown as "+".
    String[] buttonSpecs = parts[parts.length - 1].split(",");
    List<Button> buttons = mySpecToButton.arrayList(Arrays.asList(buttonSpecs));
    return new Shortcut(modifiers, buttons);
  }

  // On PC, "mouse:double-click" becomes a mouse button with the stroke "Double-click".
  private Button createButton(String name) {
    boolean mouse = false;
    if (name.startsWith(Button.MOUSE_PREFIX)) {
      mouse = true;
      name = name.substring(Button.MOUSE_PREFIX.length());
    }
    // Must come after the prefix is stripped, because "mouse:drag" would match neither a map key
    // nor the WORD pattern while the colon is still in it.
    name = Replacements.replace(name, isMac());
    return new Button(mouse, name);
  }

  // Both group title keys and line name keys go through this one prefix.
  private static String prefixed(String key) {
    return "str.help.shortcuts.+" + key;
  }

  // Keeps groups in call order, and build() returns them in that same order.
  private class ShortcutsBuilder {

    private final List<GroupBuilder> myGroups = new ArrayList<GroupBuilder>();

    public GroupBuilder group(String key) {
      GroupBuilder groupBuilder = new GroupBuilder(
        prefixed(key));
      myGroups.add(groupBuilder);
      return groupBuilder;
    }

    public List<ShortcutGroup> build() {
      ArrayList<ShortcutGroup> result = new ArrayList<ShortcutGroup>(myGroups.size());
      for (GroupBuilder group : myGroups) {
        result.add(group.buildGroup());
      }
      return result;
    }

    /**
     * Holds one section's lines; group() and build() forward to the enclosing builder, so a single
     * chained expression can define every section and finish the list.
     */
    private class GroupBuilder {

      private final String myName;
      private final List<ShortcutLine> myLines = new ArrayList<ShortcutLine>();

      private GroupBuilder(String name) {
        myName = name;
      }

      /**
       * Each spec argument becomes one Shortcut, so an entry carries one or more alternatives.
       */
      public GroupBuilder shortcut(String key, String... shortcut) {
        myLines.add(new ShortcutLine(prefixed(key),
          mySpecToShortcut.arrayList(Arrays.asList(shortcut), false)));
        return this;
      }

      public GroupBuilder group(String key) {
        return ShortcutsBuilder.this.group(key);
      }

      public List<ShortcutGroup> build() {
        return ShortcutsBuilder.this.build();
      }

      /**
       * The group receives this builder's own line list, not a copy.
       */
      private ShortcutGroup buildGroup() {
        return new ShortcutGroup(myName, myLines);
      }
    }
  }

  // One help section: a message key for its title and its entries in the order they were added.
  public static class ShortcutGroup {
    private final String myGroupNameKey;
    private final List<ShortcutLine> myLines;

    public ShortcutGroup(String groupNameKey, List<ShortcutLine> lines) {
      myGroupNameKey = groupNameKey;
      myLines = lines;
    }

    public String getGroupNameKey() {
      return myGroupNameKey;
    }

    public List<ShortcutLine> getLines() {
      return myLines;
    }
  }

  // One entry: a message key naming the action and its alternative shortcuts.
  public static class ShortcutLine {
    private final String myNameKey;
    private final List<Shortcut> myShortcuts;

    public ShortcutLine(String nameKey, List<Shortcut> shortcuts) {
      myShortcuts = shortcuts;
      myNameKey = nameKey;
    }

    public String getNameKey() {
      return myNameKey;
    }

    public List<Shortcut> getShortcuts() {
      return myShortcuts;
    }
  }

  // A chord split from one spec, with both lists already rewritten for the chosen platform.
  public static class Shortcut {
    private final List<Button> myModifiers;
    private final List<Button> myButtons;

    public Shortcut(List<Button> modifiers, List<Button> buttons) {
      myModifiers = modifiers;
      myButtons = buttons;
    }

    public List<Button> getModifiers() {
      return myModifiers;
    }

    public List<Button> getButtons() {
      return myButtons;
    }
  }

  // The stroke is the display text after replacement, not the word from the spec.
  public static class Button {
    /**
     * Although private, createButton in the enclosing class reads it, which Java allows between
     * nested and enclosing classes.
     */
    private static final String MOUSE_PREFIX = "mouse:";
    private final boolean myMouse;
    private final String myStroke;

    public Button(boolean mouse, String stroke) {
      myStroke = stroke;
      myMouse = mouse;
    }

    /**
     * Strokes can be HTML character references such as "&#x2191;", so they are written out without
     * escaping.
     */
    @HtmlSafe
    public String getStroke() {
      return myStroke;
    }

    /**
     * Because COMMON feeds both platform maps, any button written as up, down, left or right
     * answers true here on both Mac and PC.
     */
    public boolean isArrow() {
      return Replacements.ARROWS.contains(myStroke);
    }

    public boolean isMouse() {
      return myMouse;
    }
  }

  private static class Replacements {
    /**
     * These entries are shared by both platforms; MAC and PC start from them and add their own.
     */
    private static final Map<String, String> COMMON = MapBuilder.<String, String>newBuilder()
      .add("up", "&#x2191;").add("down", "&#x2193;")
      .add("left", "&#x2190;").add("right", "&#x2192;")
      .add("plus", "+").add("comma", ",").toMap();

    /**
     * Mac modifier names become symbol character references and "del" reads "delete"; other words
     * such as "enter" or "esc" keep their spec spelling on Mac.
     */
    private static final Map<String, String> MAC = MapBuilder.<String, String>newBuilder(COMMON)
      .add("ctrl", "&#x2303;")
      .add("shift", "&#x21e7;")
      .add("alt", "&#x2325;")
      .add("command", "&#x2318;")
      .add("del", "delete")
      .toMap();

    /**
     * PC modifier names are not in this map, so replace() capitalizes them instead; for example,
     * "ctrl" shows as "Ctrl".
     */
    private static final Map<String, String> PC = MapBuilder.<String, String>newBuilder(COMMON)
      .add("del", "Delete")
      .add("esc", "Escape")
      .toMap();

    /**
     * Built from COMMON's values, so isArrow matches strokes after replacement.
     */
    private static final Set<String> ARROWS = new HashSet<String>(Arrays.asList(
      COMMON.get("up"), COMMON.get("down"), COMMON.get("left"), COMMON.get("right")
    ));

    /**
     * Matches only letters and hyphens, in either case; keys such as "/", "~" or "\\" fail it and
     * stay as written.
     */
    private static final Pattern WORD = Pattern.compile("[a-z\\-]+", Pattern.CASE_INSENSITIVE);

    /**
     * The name is looked up in lowercase, and a hit in the platform map wins. Otherwise, on PC,
     * "ENTER" or "enter" both give "Enter", while single letters such as "e" stay as they are.
     * Unmatched names on Mac are returned unchanged.
     */
    public static String replace(String name, boolean mac) {
      Map<String, String> map = mac ? MAC : PC;
      String replacement = map.get(name.toLowerCase(Locale.US));
      if (replacement != null)
        return replacement;
      // on PC, plain key words are shown capitalized
      if (!mac && name.length() > 1 && WORD.matcher(name).matches()) {
        return name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1).toLowerCase(Locale.US);
      }
      return name;
    }
  }
}
