/*
 * Validates a query string of a given type without running it. validate sanitizes the text as JQL,
 * parses it with the parser for that type and collects any error messages. A StructureException
 * from parsing is caught and returned as a single localized message, not as an HTTP error, so
 * invalid input still yields a RestQueryValidationResponse.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.query.VariousQueryParser;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestQueryValidationResponse;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ("/query")
@Produces (MediaType.APPLICATION_JSON)
@Consumes (MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class QueryResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(QueryResource.class);

  private final VariousQueryParser myVariousQueryParser;

  public QueryResource(StructurePluginHelper helper, VariousQueryParser variousQueryParser) {
    super(helper);
    myVariousQueryParser = variousQueryParser;
  }

  @GET
  @Path ("/validate")
  public RestQueryValidationResponse validate(@QueryParam ("q") String q, @QueryParam("type") String type) {
    Collection<String> errors;
    try {
      MessageSet messageSet = myVariousQueryParser.parse(JQLUtil.sanitizeJQL(q), type).validate();
      // Null errors mean the query validated; warnings alone do not count as errors.
      errors = messageSet.hasAnyErrors() ? messageSet.getErrorMessages() : null;
    } catch (StructureException e) {
      // This is logged at debug level only; the caller receives the exception's localized message
      // as the one error.
      logger.debug("cannot parse " + type + " query", e);
      errors = Collections.singletonList(e.getLocalizedMessage());
    }
    return RestQueryValidationResponse.error(errors);
  }
}
