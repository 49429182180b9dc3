/*
 * REST endpoints under /perspective. POST saves a specification through PerspectiveManager and
 * returns the saved perspective. GET /{id} returns a perspective or 404 and is open to anonymous
 * users. POST /email turns user keys into users and hands them to PerspectiveMailSender, answering
 * 204. The no-cache and structure interceptors wrap every call.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.perspective.PerspectiveMailSender;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestPerspective;
import com.almworks.jira.structure.rest.v1.data.RestPerspectiveEmailRequest;
import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.StructureRestInterceptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Shared view states (perspectives): saved from a spec, read by id, and sent to users by mail.
 */
@Path("/perspective")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class})
public class PerspectiveResource extends AbstractStructurePluginResource {
  private final PerspectiveManager myPerspectiveManager;
  private final PerspectiveMailSender myMailSender;

  public PerspectiveResource(StructurePluginHelper helper, PerspectiveManager perspectiveManager, PerspectiveMailSender mailSender) {
    super(helper);
    myPerspectiveManager = perspectiveManager;
    myMailSender = mailSender;
  }

  @POST
  public Response create(RestPerspective perspective) throws StructureException {
    // Only the spec of the posted perspective is used; the saved bean is converted back and
    // returned with 200.
    return ok(RestPerspective.fromBean(myPerspectiveManager.savePerspective(perspective.spec)));
  }

  @GET
  @Path("/{id}")
  @AnonymousAllowed
  public Response get(@PathParam("id") long id) {
    // The 404 response is built before the lookup result is known, and it is used only when no
    // perspective has that id.
    return myPerspectiveManager.getPerspective(id).map(bean -> ok(RestPerspective.fromBean(bean)))
      .getOrElse(error(Response.Status.NOT_FOUND));
  }

  @POST
  @Path("/email")
  public Response email(RestPerspectiveEmailRequest request) throws StructureException {
    // Both the perspective id and the recipient list are required; the message is passed on
    // without a check.
    if (request.perspectiveId == null || request.recipientKeys == null) return badRequest();
    // Keys of unknown users are skipped.
    List<ApplicationUser> recipients = request.recipientKeys.stream().map(StructureUtil::getUserByKey)
      .filter(Objects::nonNull).collect(Collectors.toList());
    // The list can be empty when no key matches a user, and the sender is called anyway.
    myMailSender.sendEmail(request.perspectiveId, recipients, request.message);
    return noContent();
  }
}
