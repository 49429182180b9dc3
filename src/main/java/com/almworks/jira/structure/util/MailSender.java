/*
 * Builds mail from templates and sends it through the host's default SMTP server. Both send
 * methods look up the server first and build the mail only if it exists, then either queue it or
 * send it on the calling thread. createEmail returns null for a recipient without an address, and
 * in that case nothing is sent. Each case where nothing is sent is logged.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.opensymphony.util.TextUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the plug-in's e-mails. A mail named N is made from the Velocity templates
 * {@code templates/mail/N-subject.vm} and {@code templates/mail/N.vm} (HTML), which see the given
 * parameters and also "recipient", "i18n" (in the recipient's language), "baseUrl" and "textutils".
 */
public class MailSender {
  private static final Logger logger = LoggerFactory.getLogger(MailSender.class);
  private static final String TEMPLATES = "templates/mail/";

  private final VelocityTemplatingEngine myTemplatingEngine;
  private final MailServerManager myMailServerManager;
  private final MailQueue myMailQueue;
  private final I18nHelper.BeanFactory myI18nFactory;

  public MailSender(VelocityTemplatingEngine templatingEngine, MailServerManager mailServerManager, MailQueue mailQueue,
    I18nHelper.BeanFactory i18nFactory)
  {
    myTemplatingEngine = templatingEngine;
    myMailServerManager = mailServerManager;
    myMailQueue = mailQueue;
    myI18nFactory = i18nFactory;
  }

  /**
   * Puts the mail on the host's queue, which sends it in the background.
   */
  public void sendMail(@NotNull ApplicationUser recipient, @NotNull String template, @NotNull Map<String, Object> params) {
    SMTPMailServer server = getServer();
    // The server is checked first, so templates are not rendered when no mail can go out.
    Email email = server == null ? null : createEmail(recipient, template, params);
    // A null email means there is no server or the recipient has no address, so nothing is queued.
    if (email != null) myMailQueue.addItem(new SingleMailQueueItem(email, server));
  }

  /**
   * Sends the mail before returning; a failure is logged.
   */
  public void sendMailNow(@NotNull ApplicationUser recipient, @NotNull String template, @NotNull Map<String, Object> params) {
    SMTPMailServer server = getServer();
    Email email = server == null ? null : createEmail(recipient, template, params);
    if (email == null) return;
    try {
      // Sends on the calling thread; only a MailException is caught and logged.
      server.send(email);
    } catch (MailException e) {
      logger.warn("cannot send " + template + " mail to " + recipient.getName(), e);
    }
  }

  @Nullable
  private SMTPMailServer getServer() {
    SMTPMailServer server = myMailServerManager.getDefaultSMTPMailServer();
    if (server == null) logger.warn("no outgoing mail server is configured, mail is not sent");
    return server;
  }

  @Nullable
  private Email createEmail(ApplicationUser recipient, String template, Map<String, Object> params) {
    String address = recipient.getEmailAddress();
    // A null or empty address skips the mail at info level.
    if (address == null || address.isEmpty()) {
      logger.info("user " + recipient.getName() + " has no e-mail address, " + template + " mail is not sent");
      return null;
    }
    // The params are copied, so the caller's map is left unchanged; the four added keys replace
    // any params with the same names.
    Map<String, Object> context = new HashMap<>(params);
    context.put("recipient", recipient);
    context.put("i18n", myI18nFactory.getInstance(recipient));
    context.put("baseUrl", StructureUtil.getBaseUrl());
    context.put("textutils", new TextUtils());
    // The subject is rendered as plain text and trimmed, so whitespace around the template text,
    // such as a final line break, does not end up in the header.
    String subject = myTemplatingEngine.render(TemplateSources.file(TEMPLATES + template + "-subject.vm")).applying(context).asPlainText().trim();
    String body = render(TEMPLATES + template + ".vm", context);
    // The HTML MIME type matches the body, which render produces with asHtml.
    return new Email(address).setSubject(subject).setBody(body).setMimeType("text/html");
  }

  private String render(String path, Map<String, Object> context) {
    return myTemplatingEngine.render(TemplateSources.file(path)).applying(context).asHtml();
  }
}
