/*
 * Admin-only endpoints, behind web sudo, for listing, checking, setting and clearing dark-feature
 * keys. Every key a client sends goes through checkKey first, which rejects blank keys, keys
 * without the feature prefix and keys that count as system keys. Responses report a key's
 * application-property value when it is non-empty, and otherwise fall back to the JVM system
 * property of the same name.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.darkfeature.DarkFeaturesHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestDarkFeatureRequest;
import com.almworks.jira.structure.rest.v2.data.RestDarkFeatureResponse;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@Path("/dark-features")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@WebSudoRequired
@AdminRequired
public class DarkFeaturesResource extends AbstractStructurePluginResource {
  public DarkFeaturesResource(StructurePluginHelper helper) {
    super(helper);
  }

  @GET
  public List<RestDarkFeatureResponse> list() {
    return DarkFeaturesHelper.listKeys().stream()
      .sorted()
      .map(this::createResponse)
      .collect(Collectors.toList());
  }

  /**
   * The boolean marks where the value came from: true for a non-empty application property, false
   * for the system-property fallback, which may be null.
   */
  @NotNull
  private RestDarkFeatureResponse createResponse(String key) {
    String value = DarkFeatures.getApplicationProperty(key);
    if (StringUtils.isNotEmpty(value)) {
      return new RestDarkFeatureResponse(key, value, true);
    }
    return new RestDarkFeatureResponse(key, System.getProperty(key), false);
  }

  /**
   * Stores nothing; it only validates the key and reports its current value and source.
   */
  @POST
  public RestDarkFeatureResponse addKey(String key) throws ErrorResponseException {
    return createResponse(checkKey(key));
  }

  @PUT
  public void update(RestDarkFeatureRequest feature) throws ErrorResponseException {
    if (feature == null) {
      throw new ErrorResponseException(badRequest());
    }
    DarkFeaturesHelper.setValue(checkKey(feature.key), feature.value);
  }

  /**
   * Clears the stored value first, then returns the system property for the key, which is the
   * value the key now falls back to.
   */
  @DELETE
  @Produces(MediaType.TEXT_PLAIN)
  public String delete(String key) throws ErrorResponseException {
    DarkFeaturesHelper.setValue(checkKey(key), null);
    return System.getProperty(key);
  }

  /**
   * Returns its argument unchanged when it is valid; both failure paths throw an
   * ErrorResponseException that wraps a bad-request response with a localized message.
   */
  @Contract("_ -> param1")
  private String checkKey(String key) throws ErrorResponseException {
    if (StringUtils.isBlank(key)) {
      throw new ErrorResponseException(badRequest(myHelper.getI18n().getText("str.admin.dark.error.empty")));
    }
    if (DarkFeaturesHelper.hasFeaturePrefix(key) && !DarkFeaturesHelper.isSystemKey(key)) {
      return key;
    }
    throw new ErrorResponseException(badRequest(myHelper.getI18n().getText("str.admin.dark.error.wrong.prefix")));
  }
}
