/*
 * Base for the plugin's upgrade tasks. The constructor takes each task's build number from the
 * digits after "Upgrade" in the subclass's simple name. doUpgrade runs the subclass's upgrade()
 * through StructureAuth.sudo and logs the start, the elapsed time and any failure. Subclasses
 * supply upgrade() and a short description, and the plugin key is fixed for all of them.
 */
package com.almworks.jira.structure.upgrade;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StructureUpgradeTask implements PluginUpgradeTask {
  protected final static Logger logger = LoggerFactory.getLogger(StructureUpgradeTask.class.getPackage().getName());

  private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("Upgrade(\\d+)");

  private final int myBuildNumber;

  protected StructureUpgradeTask() {
    // find() matches anywhere in the name, so "Upgrade001Prepare" yields "001", which parses to 1.
    // A class name without "Upgrade" followed by a digit makes construction fail with
    // IllegalStateException.
    final Matcher matcher = CLASS_NAME_PATTERN.matcher(getClass().getSimpleName());
    if (!matcher.find()) {
      throw new IllegalStateException("invalid class name: " + getClass().getSimpleName());
    }
    myBuildNumber = Integer.parseInt(matcher.group(1));
  }

  protected abstract void upgrade() throws Exception;

  public final String getPluginKey() {
    return "com.almworks.jira.structure";
  }

  public Collection<Message> doUpgrade() throws Exception {
    long started = System.currentTimeMillis();
    logger.warn("+++++ starting " + this + ": " + getShortDescription());
    try {
      StructureAuth.sudo(new CallableE<Object, Exception>() {
        public Object call() throws Exception {
          upgrade();
          return null;
        }
      });
      logger.warn("+++++ " + this + " succeeded [" + (System.currentTimeMillis() - started) + "ms]");
      // Null means the task reports no messages.
      return null;
    } catch (Exception|LinkageError e) {
      logger.error("!!!!! " + this + " failed [" + (System.currentTimeMillis() - started) + "ms]", e);
      throw e;
    }
  }

  public final int getBuildNumber() {
    return myBuildNumber;
  }

  @Override
  public String toString() {
    return "Structure Upgrade #" + myBuildNumber;
  }
}
