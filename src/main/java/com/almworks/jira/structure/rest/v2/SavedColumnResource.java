/*
 * Exposes REST endpoints for saved columns, which are grouped into lists held by column sources
 * that the manager looks up by id. Each handler creates a fresh SimpleSavedColumnContext and
 * passes it to every source call it makes. Only the two GET handlers allow anonymous access. Most
 * write handlers resolve the source through findColumnSource, which throws for an unknown id;
 * moveColumn instead returns 400. Edit and parameter updates re-read the stored column and rebuild
 * complete input parameters from it, so fields the client leaves out keep their stored values.
 * Creating, deleting by POST and moving also bump usage counters.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestSavedColumn;
import com.almworks.jira.structure.rest.v2.data.RestSavedColumnInput;
import com.almworks.jira.structure.rest.v2.data.RestSavedColumnList;
import com.almworks.jira.structure.savedcolumn.SavedColumn;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnInputParameters;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.util.ErrorCollection;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Saved Columns REST API.
 */
@Path ("/saved-column")
@Produces ("application/json")
@Consumes ("application/json")
public class SavedColumnResource extends AbstractStructurePluginResource {
    private final SavedColumnManager mySavedColumnManager;
    private final StructureStatisticsManager myStatisticsManager;

    public SavedColumnResource(StructurePluginHelper helper,
        SavedColumnManager savedColumnManager, StructureStatisticsManager statisticsManager) {
        super(helper);
        mySavedColumnManager = savedColumnManager;
        myStatisticsManager = statisticsManager;
    }

    // Flattens the lists of every source into one response, each list converted together with its
    // owning source.
    @GET
    @Path ("/")
    @AnonymousAllowed
    public Response getAllColumnLists() {
        SavedColumnContext context = new SimpleSavedColumnContext();
        return ok(mySavedColumnManager.getColumnSources().stream()
            .flatMap(source -> source.getColumnLists(context).stream()
                .map(list -> RestSavedColumnList.fromColumnList(source, list, context)))
            .collect(Collectors.toList()));
    }

    @GET
    @Path ("/{columnSource}/{listKey}")
    @AnonymousAllowed
    public Response getColumnList(@PathParam("columnSource") String sourceId, @PathParam("listKey") String listKey) {
        // An unknown source gives 404, the same status as an unknown list key below.
        SavedColumnSource cs = mySavedColumnManager.getColumnSource(sourceId);
        if (cs == null)
            return error(Response.Status.NOT_FOUND);
        SavedColumnContext context = new SimpleSavedColumnContext();
        // Picks the first list whose key equals listKey; Objects.equals lets a null key match a
        // list whose key is null.
        return cs.getColumnLists(context).stream().filter(l -> Objects.equals(listKey, l.getKey())).findFirst()
            .map(l -> ok(RestSavedColumnList.fromColumnList(cs, l, context))).orElse(error(Response.Status.NOT_FOUND));
    }

    @POST
    @Path ("/{columnSource}/{listKey}")
    public Response createColumn(@PathParam("columnSource") String sourceId, @PathParam("listKey") String listKey,
        RestSavedColumnInput input) throws StructureException {
        SavedColumnContext context = new SimpleSavedColumnContext();
        SavedColumnSource source = findColumnSource(sourceId);
        // An unknown source throws INVALID_PARAMETER before anything is created.
        final SavedColumn column = source.createColumn(listKey, input.toColumnInputParameters(), context);

        // Two counters are bumped: an overall one and one per list key, so a create in list "a"
        // increments both "savedColumns.create" and "savedColumns.create.a".
        myStatisticsManager.addTotalCountAsync("savedColumns.create");
        myStatisticsManager.addTotalCountAsync("savedColumns.create." + listKey);
        return ok(RestSavedColumn.fromSavedColumn(column, source, context));
    }

    @PUT
    @Path ("/{columnSource}/{id}")
    public Response updateColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id,
        RestSavedColumnInput input) throws StructureException {
        // Passes the client input as-is, unlike editColumn, which merges it into the stored
        // column.
        findColumnSource(sourceId).updateColumn(id, input.toColumnInputParameters(), new SimpleSavedColumnContext());
        return noContent();
    }

    @DELETE
    @Path ("/{columnSource}/{id}")
    public Response deleteColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id) throws StructureException {
        findColumnSource(sourceId).deleteColumn(id, new SimpleSavedColumnContext());
        return noContent();
    }

    // POST alternative to DELETE that turns failures into responses. A missing column yields 400
    // with localized text. Any other StructureException yields 500 with its message, including
    // INVALID_PARAMETER from an unknown source, since that lookup is inside the try. The counter
    // is bumped only on success, and only on this route.
    @POST
    @Path ("/{columnSource}/{id}/delete")
    public Response deleteColumnByPost(@PathParam("columnSource") String sourceId, @PathParam("id") long id) throws StructureException {
        try {
            findColumnSource(sourceId).deleteColumn(id, new SimpleSavedColumnContext());
        } catch (StructureException e) {
            if (e.getError() == StructureErrors.SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
                return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.column-not-found.delete"));
            }
            return serverError(e.getLocalizedMessage());
        }
        myStatisticsManager.addTotalCountAsync("savedColumns.delete");
        return noContent();
    }

    // Changes only name and description; a null field in the input keeps the stored value.
    @POST
    @Path ("/{columnSource}/{id}/edit")
    public Response editColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id, RestSavedColumnInput input)
        throws StructureException {
        final SavedColumnSource columnSource = findColumnSource(sourceId);
        SavedColumnContext context = new SimpleSavedColumnContext();
        final SavedColumn column = columnSource.getColumn(id, context);
        if (column == null) {
            // A column that cannot be found gives 400 rather than an exception.
            return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.not-found.edit"));
        }
        SavedColumnInputParameters cip = SavedColumnInputParameters.fromSavedColumn(column);
        if (input.name != null)
            cip.setName(input.name);
        if (input.description != null)
            cip.setDescription(input.description);

        columnSource.updateColumn(id, cip, context);
        return noContent();
    }

    @POST
    @Path ("/{columnSource}/{id}/updateParameters")
    public Response updateColumnParams(@PathParam("columnSource") String sourceId, @PathParam("id") long id,
        RestSavedColumnInput input) throws StructureException {
        final SavedColumnSource columnSource = findColumnSource(sourceId);
        SavedColumnContext context = new SimpleSavedColumnContext();
        final SavedColumn column = columnSource.getColumn(id, context);
        if (column == null) {
            return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.not-found.edit"));
        }
        // Replaces only the parameters; name and description come from the stored column.
        columnSource
            .updateColumn(id, SavedColumnInputParameters.fromSavedColumn(column).setParameters(input.parameters), context);
        return noContent();
    }

    @POST
    @Path ("/{columnSource}/{id}/move/{newListKey}")
    public Response moveColumn(@PathParam("columnSource") String sourceId, @PathParam("id") long id, @PathParam("newListKey") String newListKey)
        throws StructureException {
        // Unlike the other write handlers, an unknown source here gives 400 with the edit
        // not-found text instead of throwing.
        final SavedColumnSource columnSource =
            mySavedColumnManager.getColumnSource(sourceId);
        if (columnSource == null) {
            return badRequest(myHelper.getI18n().getText("s.w.saved-column.error.not-found.edit"));
        }
        SavedColumnContext context = new SimpleSavedColumnContext();
        ErrorCollection ec = new ErrorCollection();
        // isMovable fills ec with reasons; for example, messages "A" and "B" are returned as "A.
        // B".
        if (!columnSource.isMovable(id, newListKey, context, ec)) {
            return badRequest(String.join(". ", ec.errorMessages));
        }
        columnSource.moveColumn(id, newListKey, context);
        // Counted per destination list key, only after a successful move.
        myStatisticsManager.addTotalCountAsync("savedColumns.moveTo." + newListKey);
        return noContent();
    }

    // Shared source lookup for the write handlers; it never returns null and throws
    // INVALID_PARAMETER naming the id instead.
    @NotNull
    private SavedColumnSource findColumnSource(String id) throws StructureException {
        SavedColumnSource cs = mySavedColumnManager.getColumnSource(id);
        if (cs == null)
            throw StructureErrors.INVALID_PARAMETER.withMessage("Column source doesn't exist: " + id);
        return cs;
    }
}
