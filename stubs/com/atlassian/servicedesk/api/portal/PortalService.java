// Stand-in for the service desk API: look-up of customer portals (declaration only).
package com.atlassian.servicedesk.api.portal;

import com.atlassian.jira.user.ApplicationUser;

public interface PortalService {
  Portal getPortalForId(ApplicationUser user, int portalId);
}
