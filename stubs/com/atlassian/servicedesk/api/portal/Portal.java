// Stand-in for the service desk API: the customer portal of a service desk (declaration only).
package com.atlassian.servicedesk.api.portal;

public interface Portal {
}
