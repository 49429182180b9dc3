// Stand-in for the shared application layer (SAL): a message reported by an upgrade task (declaration only).
package com.atlassian.sal.api.message;

public interface Message {
}
