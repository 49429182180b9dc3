/*
 * Turns a spec string into a PermissionScheme by trying the decoders in a fixed order:
 * structure-based JSON, then a basic level name, then the default-note spec; the first non-null
 * result wins. If none matches, getPermissionScheme logs a warning and throws
 * IllegalArgumentException, which the interface's default hasPermission turns into false.
 */
package com.almworks.jira.structure.permissionscheme;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionSchemeManagerImpl implements PermissionSchemeManager {
  private static final Logger logger = LoggerFactory.getLogger(PermissionSchemeManagerImpl.class);

  private final StructureManager myStructureManager;
  private final StructurePluginHelper myHelper;

  public PermissionSchemeManagerImpl(StructureManager structureManager, StructurePluginHelper helper) {
    myStructureManager = structureManager;
    myHelper = helper;
  }

  @NotNull
  @Override
  public PermissionScheme getPermissionScheme(@NotNull String schemeSpec) {
    PermissionScheme scheme = decodeScheme(schemeSpec);
    if (scheme == null) {
      String message = "Cannot parse permission scheme spec: " + schemeSpec;
      logger.warn(message); // some other layer may catch our exception, so we need to warn
      throw new IllegalArgumentException(message);
    }
    return scheme;
  }

  @Nullable
  private PermissionScheme decodeScheme(@NotNull String schemeSpec) {
    // The helper is fetched once per decode and shared by the decoders that need it.
    I18nHelper i18n = myHelper.getI18n();
    // Order matters because findFirst stops at the first match, so later decoders are not applied
    // once one succeeds. A new stream is built on each call because a stream cannot be consumed
    // twice.
    Stream<Function<String, PermissionScheme>> decoders = Stream.of(
      spec -> StructureBasedPermissionScheme.decodeScheme(spec, myStructureManager, i18n),
      BasicPermissionScheme::decodeScheme,
      spec -> DefaultNotePermissionScheme.decodeScheme(spec, i18n));

    return decoders.map(d -> d.apply(schemeSpec))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }
}
