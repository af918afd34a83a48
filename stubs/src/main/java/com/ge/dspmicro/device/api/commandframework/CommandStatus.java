// Stand-in for the device container's command framework API.
package com.ge.dspmicro.device.api.commandframework;

/**
 * Outcome of a command that a handler processed.
 */
public enum CommandStatus {
    ACKNOWLEDGED, DELIVERED, FAILURE, SUCCESS, NOTSUPPORTED
}
