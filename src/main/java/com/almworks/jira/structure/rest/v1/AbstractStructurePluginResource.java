/*
 * Base class for the plug-in's REST resources. Its static response builders attach a Cache-Control
 * header set to no-cache and no-store, and an error carries a text/plain body only when a message
 * is given. It keeps the plug-in helper used for the user availability check, and it collects the
 * extensions' answers to the extension data in a request.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base of the plug-in's REST resources, with the answers they give. Answers are never cached.
 * A text given with an error is sent as plain text.
 */
public abstract class AbstractStructurePluginResource extends AsyncAwareResource {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractStructurePluginResource.class);

  protected final StructurePluginHelper myHelper;

  protected AbstractStructurePluginResource(StructurePluginHelper helper) {
    myHelper = helper;
  }

  protected boolean isStructureAvailableToUser() {
    return myHelper.isStructureAvailableToCurrentUser();
  }

  protected static Response permissionViolation() {
    // A permission violation is answered as 403 with no body.
    return forbidden();
  }

  /**
   * Hands each extension the data that the request has for it, by the extension's key.
   *
   * @return what the extensions answer, by key; null if none answers
   */
  @Nullable
  protected static Map<String, Object> getExtensionData(ExtensionService extensionService, @Nullable Map<String, Object> requests) {
    // With no request map there is nothing to look up, and the result is the same null as when no
    // extension answers.
    if (requests == null) return null;
    Map<String, Object> r = new HashMap<>();
    for (Map.Entry<String, Object> e : requests.entrySet()) {
      StructureCoreExtension extension = extensionService.getCoreExtensions().get(e.getKey());
      // Keys with no matching extension, and extensions that return null, are left out of the
      // result.
      Object data = extension == null ? null : extension.getRestResponseData(e.getValue());
      if (data != null) r.put(e.getKey(), data);
    }
    // An empty result is turned into null, so callers get null both for no requests and for no
    // answers.
    return r.isEmpty() ? null : r;
  }

  protected static Response ok(Object entity) {
    // 200 with the entity.
    return Response.ok(entity).cacheControl(noCache()).build();
  }

  protected static Response noContent() {
    // 204 with no body.
    return Response.noContent().cacheControl(noCache()).build();
  }

  protected static Response forbidden() {
    return error(Response.Status.FORBIDDEN);
  }

  protected static Response badRequest() {
    return error(Response.Status.BAD_REQUEST);
  }

  protected static Response badRequest(@Nullable String message) {
    return error(Response.Status.BAD_REQUEST, message);
  }

  protected static Response serverError(@Nullable String message) {
    return error(Response.Status.INTERNAL_SERVER_ERROR, message);
  }

  protected static Response error(Response.Status status) {
    return error(status, null);
  }

  protected static Response error(Response.Status status, @Nullable String message) {
    Response.ResponseBuilder builder = Response.status(status).cacheControl(noCache());
    // Without a message the response has neither an entity nor a content type.
    if (message != null) builder.type(MediaType.TEXT_PLAIN_TYPE).entity(message);
    return builder.build();
  }

  /**
   * A new CacheControl is built for each response, with both no-cache and no-store set.
   */
  private static CacheControl noCache() {
    CacheControl cacheControl = new CacheControl();
    cacheControl.setNoCache(true);
    cacheControl.setNoStore(true);
    return cacheControl;
  }
}
