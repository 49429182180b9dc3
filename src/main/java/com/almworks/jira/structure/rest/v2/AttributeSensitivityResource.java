/*
 * Serves admin-only JSON endpoints that read, replace and validate the attribute sensitivity
 * settings held in the plugin's StructureConfiguration. GET turns the stored settings into a
 * RestAttributeSensitivity whose specs are sorted by id. PUT parses a mode name and a list of REST
 * specs into an immutable settings bean and stores it. The validate POST only parses a single spec
 * and reports whether it converts. Both PUT and validate turn failures into 400 responses instead
 * of letting exceptions escape.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAttributeSensitivity;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.RestEmpty;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * REST endpoint for attribute sensitivity
 */
@Path("/attribute-sensitivity")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AdminRequired
public class AttributeSensitivityResource extends AbstractStructurePluginResource {
  private final StructureConfiguration myConfiguration;
  private final I18nHelper myI18nHelper;

  public AttributeSensitivityResource(StructurePluginHelper helper) {
    super(helper);
    myConfiguration = helper.getConfiguration();
    myI18nHelper = helper.getI18n();
  }

  @Path("/validate")
  @POST
  public Response checkAttributeSpec(String json) {
    // A null or empty body is rejected before parsing, with a localized message rather than a
    // parser error.
    if (json == null || json.isEmpty()) {
      return badRequest(myI18nHelper.getText("str.admin.attrSensitivity.error.specEmpty"));
    }
    try {
      RestAttributeSpec restSpec = StructureUtil.fromJson(json, RestAttributeSpec.class);
      // The converted spec is discarded; the call is made only so that its exception, if any,
      // becomes the 400 message.
      RestAttributeSpec.fromRestNotNull(restSpec);
      return ok(RestEmpty.EMPTY);
    } catch (Exception e) {
      return badRequest(e.getLocalizedMessage());
    }
  }

  @GET
  public RestAttributeSensitivity sensitivitySettings() {
    AttributeSensitivitySettings settings = myConfiguration.getAttributeSensitivitySettings();
    return createResponse(settings);
  }

  private RestAttributeSensitivity createResponse(@NotNull AttributeSensitivitySettings settings) {
    RestAttributeSensitivity result = new RestAttributeSensitivity();
    result.sensitivityMode = settings.getSensitivityMode().getCode();
    // Sorting by spec id keeps the returned list order stable between calls, whatever the
    // iteration order of the stored set.
    result.nonSensitiveAttributeSpecs = settings.getNonSensitiveAttributes().stream()
        .sorted(Comparator.comparing(AttributeSpec::getId))
        .map(RestAttributeSpec::toRest)
        .collect(Collectors.toList());
    return result;
  }

  @PUT
  public Response update(RestAttributeSensitivity settings) {
    if (settings == null) {
      return badRequest();
    }
    try {
      // valueOf needs the exact enum constant name. An unknown name throws
      // IllegalArgumentException and gets the localized invalid-input message; a null name throws
      // NullPointerException and falls through to the generic catch.
      AttributeSensitivityMode updatedMode = AttributeSensitivityMode.valueOf(settings.sensitivityMode);
      final List<RestAttributeSpec> restSpecs = settings.nonSensitiveAttributeSpecs;
      final Set<AttributeSpec<?>> updatedNonSensitiveSpecs;
      // When the list is missing or empty, the new bean holds no non-sensitive attributes, so the
      // request's list replaces the stored one rather than adding to it.
      if (restSpecs == null || restSpecs.isEmpty()) {
        updatedNonSensitiveSpecs = Collections.emptySet();
      } else {
        // Collecting into a set collapses duplicate specs in the request, as judged by their
        // equals.
        updatedNonSensitiveSpecs = restSpecs.stream()
            .map(RestAttributeSpec::fromRestNotNull)
            .collect(Collectors.toSet());
      }
      myConfiguration.setAttributeSensitivitySettings(new ImmutableAttributeSensitivitySettingsBean(updatedMode, updatedNonSensitiveSpecs));
      return noContent();
    } catch (IllegalArgumentException e) {
      return badRequest(myI18nHelper.getText("str.admin.attrSensitivity.error.invalidInput", e.getMessage()));
    } catch (Exception e) {
      return badRequest(e.getMessage());
    }
  }
}
