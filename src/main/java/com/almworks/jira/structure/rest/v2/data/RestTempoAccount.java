/*
 * Converts a Tempo account into a REST object. It copies the id, name and key, and turns the
 * account's status into localized text.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.tempo.TempoAccount;
import com.atlassian.jira.util.I18nHelper;

public class RestTempoAccount {
  public Integer id;
  public String name;
  public String key;
  public String status;

  public static RestTempoAccount fromTempoAccount(TempoAccount tempoAccount, I18nHelper i18n) {
    RestTempoAccount restTempoAccount = new RestTempoAccount();
    restTempoAccount.id = tempoAccount.getId();
    restTempoAccount.name = tempoAccount.getName();
    restTempoAccount.key = tempoAccount.getKey();
    // The status's i18n key is resolved through the given helper, so the text depends on that
    // helper rather than on the account.
    restTempoAccount.status = i18n.getText(tempoAccount.getStatus().getI18nKey());
    return restTempoAccount;
  }
}
