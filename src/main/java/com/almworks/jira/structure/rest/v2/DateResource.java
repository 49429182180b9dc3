/*
 * Anonymous endpoint that checks whether a string parses in the date-picker format and, if it
 * does, returns the same date re-formatted in the ISO 8601 date style.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestDateValidationResponse;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/date")
@Produces(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes(value = {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class DateResource extends AbstractStructurePluginResource {
  // Base formatter built once in the constructor; the settings of the calling user are applied per
  // request in validate.
  private final DateTimeFormatter myDateFormatter;

  public DateResource(StructurePluginHelper helper,
                      DateTimeFormatterFactory dateTimeFormatterFactory) {
    super(helper);
    myDateFormatter = dateTimeFormatterFactory.formatter();
  }

  @Path("/validate")
  @GET
  public RestDateValidationResponse validate(@QueryParam("date") String date) {
    RestDateValidationResponse resp = new RestDateValidationResponse();
    try {
      // Derived on each call so that parsing and formatting follow the current user's settings;
      // both styles come from this same user-bound formatter.
      DateTimeFormatter dateTimeFormatter = myDateFormatter.forLoggedInUser();
      Date parsedDate = dateTimeFormatter.withStyle(DateTimeStyle.DATE_PICKER).parse(date);
      resp.resultDate = dateTimeFormatter.withStyle(DateTimeStyle.ISO_8601_DATE).format(parsedDate);
      resp.isValid = true;
      return resp;
    } catch (IllegalArgumentException e) {
      resp.isValid = false;
      resp.error = e.getLocalizedMessage();
      return resp;
    }
  }
}
