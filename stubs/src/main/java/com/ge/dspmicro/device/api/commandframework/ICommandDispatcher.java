// Stand-in for the device container's command framework API.
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * Dispatches a command, given as a flat JSON object, to the handler registered under its type.
 */
public interface ICommandDispatcher {
    CommandStatus dispatchCommand(String command);

    CommandStatus dispatchCommand(String command, URL requestURL);

    /**
     * @param failureReason -- may be null; the reason of a failure is appended to it
     */
    CommandStatus dispatchCommand(String command, URL requestURL, StringBuffer failureReason);
}
