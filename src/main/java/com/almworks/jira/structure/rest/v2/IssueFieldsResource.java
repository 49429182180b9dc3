/*
 * Offers three endpoints for issue fields that have selectable options. A GET on the root lists
 * the supported fields, sorted and named in the current user's language. The /options GET searches
 * a field's values by text with an optional limit, and the /options POST looks up given values of
 * one field. Both /options variants reject a blank field id with a bad-request response before the
 * options manager is called.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.FieldOptionsManager;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestFieldOptionsRequest;
import com.almworks.jira.structure.rest.v2.data.RestFieldOptionsResponse;
import com.almworks.jira.structure.rest.v2.data.RestSupportedIssueField;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@Path("/issue-field")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class IssueFieldsResource extends AbstractStructurePluginResource {
  private final FieldOptionsManager myFieldOptionsManager;

  public IssueFieldsResource(StructurePluginHelper helper, FieldOptionsManager fieldOptionsManager) {
    super(helper);
    myFieldOptionsManager = fieldOptionsManager;
  }

  @GET
  public Response getSupportFields() {
    List<Field> supportedFields = myFieldOptionsManager.getSupportedFields();
    // Sorts the manager's list in place by Field's natural order before it is converted.
    Collections.sort(supportedFields);
    List<RestSupportedIssueField> restFields = supportedFields.stream()
      .map(this::createRestSupportedIssueField)
      .collect(Collectors.toList());
    return Response.ok(restFields).build();
  }

  private RestSupportedIssueField createRestSupportedIssueField(Field f) {
    I18nHelper i18n = myHelper.getI18n();
    // The translated name is used only when its key is defined for the current user's locale;
    // otherwise the field's plain name is sent.
    return new RestSupportedIssueField(f.getId(), i18n.isKeyDefined(f.getNameKey()) ? i18n.getText(f.getNameKey()) : f.getName());
  }

  @GET
  @Path("/options")
  public Response getOptions(@QueryParam("fieldId") String fieldId, @QueryParam("query") @Nullable String query, @QueryParam("limit") @Nullable Integer limit)
    throws ErrorResponseException
  {
    if (StringUtils.isBlank(fieldId)) {
      return badRequest("fieldId should not be blank");
    }
    // The limit is replaced by null whenever nni gives zero or less, so only a positive result
    // lets the caller's limit through to the manager.
    limit = StructureUtil.nni(limit) <= 0 ? null : limit;

    return Response.ok(new RestFieldOptionsResponse(myFieldOptionsManager.getFieldValues(fieldId, StructureUtil.nn(query), limit))).build();
  }

  @POST
  @Path("/options")
  public Response getOptions(RestFieldOptionsRequest request) throws ErrorResponseException {
    // The field id and at least one value are both required; a null or empty list fails with the
    // same message as a blank id.
    if (StringUtils.isBlank(request.fieldId) || (request.fieldValues == null || request.fieldValues.isEmpty())) {
      return badRequest("fieldId or fieldValues should not be blank");
    }
    // Uses the overload that takes the requested values instead of a text query.
    return Response.ok(new RestFieldOptionsResponse(myFieldOptionsManager.getFieldValues(request.fieldId, request.fieldValues))).build();
  }
}
