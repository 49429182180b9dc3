// Stand-in for the Jira host: i18n texts from the plug-in's i18n resource; an unknown key prints as itself.
package host;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class HostI18n implements I18nHelper, I18nHelper.BeanFactory, I18nResolver {
  private static final Logger logger = LoggerFactory.getLogger(HostI18n.class);
  public static final String RESOURCE = "com/almworks/jira/structure/i18n.properties";

  private final Properties myTexts = new Properties();

  public HostI18n() {
    try (InputStream in = HostI18n.class.getClassLoader().getResourceAsStream(RESOURCE)) {
      if (in != null) myTexts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      else logger.warn("no i18n resource " + RESOURCE);
    } catch (IOException e) {
      logger.warn("cannot read " + RESOURCE, e);
    }
  }

  @Override
  public Locale getLocale() {
    return Locale.ENGLISH;
  }

  @Override
  public boolean isKeyDefined(String key) {
    return myTexts.containsKey(key);
  }

  @Override
  public String getText(String key) {
    return myTexts.getProperty(key, key);
  }

  @Override
  public String getText(String key, Object... parameters) {
    String text = myTexts.getProperty(key);
    if (text == null) return key;
    if (parameters != null && parameters.length == 1 && parameters[0] instanceof List) {
      parameters = ((List<?>) parameters[0]).toArray();
    }
    return new MessageFormat(text, getLocale()).format(parameters);
  }

  @Override
  public I18nHelper getInstance(Locale locale) {
    // The locale is ignored, so texts and getLocale stay English. Jira instead returns a helper
    // for the requested locale.
    return this;
  }

  @Override
  public I18nHelper getInstance(ApplicationUser user) {
    return this;
  }
}
