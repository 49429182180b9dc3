// Stand-in for the Jira host's REST API of group members (/rest/api/2/group/user): an administrator adds a user to a group or removes one, and the membership event is published.
package host;

import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipsCreatedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.*;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("group/user")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GroupMembersResource {
  private final UserServices myUsers;
  private final EventPublisher myEvents;

  public GroupMembersResource(UserServices users, EventPublisher events) {
    myUsers = users;
    myEvents = events;
  }

  /** Adds the user named in the body ({"name": user name}) to the group. */
  @POST
  public Response addUser(@QueryParam("groupname") String groupName, Map<String, String> user) {
    return change(groupName, user == null ? null : user.get("name"), true);
  }

  @DELETE
  public Response removeUser(@QueryParam("groupname") String groupName, @QueryParam("username") String userName) {
    return change(groupName, userName, false);
  }

  private Response change(String groupName, String userName, boolean add) {
    if (!myUsers.hasPermission(GlobalPermissionKey.ADMINISTER, myUsers.getLoggedInUser())) {
      return error(Response.Status.FORBIDDEN, "You must be a Jira administrator to change the members of a group.");
    }
    ApplicationUser user = userName == null ? null : myUsers.getUserByName(userName);
    if (groupName == null || myUsers.getGroup(groupName) == null || user == null) {
      return error(Response.Status.NOT_FOUND, user == null ? "The user " + userName + " does not exist." : "The group " + groupName + " does not exist.");
    }
    if (myUsers.setGroupMember(groupName, user, add)) {
      myEvents.publish(add ? new GroupMembershipsCreatedEvent(Collections.singletonList(user.getName()), groupName, MembershipType.GROUP_USER)
        : new GroupMembershipDeletedEvent(user.getName(), groupName));
    }
    // The body holds only the group's name, unlike Jira, whose response is the whole group with
    // its self link and users.
    return Response.status(add ? Response.Status.CREATED : Response.Status.OK).entity(Collections.singletonMap("name", groupName)).build();
  }

  private static Response error(Response.Status status, String message) {
    return Response.status(status).entity(Collections.singletonMap("errorMessages", Collections.singletonList(message))).build();
  }
}
