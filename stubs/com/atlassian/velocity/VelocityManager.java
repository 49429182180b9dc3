// Stand-in for the host's Velocity manager; the plug-in reaches its internals only by reflection (declaration only).
package com.atlassian.velocity;

public interface VelocityManager {
}
