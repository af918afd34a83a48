// Stand-in for the device container's command framework API.
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * Processes the commands of one type, the key it is registered under.
 */
public interface ICommandHandler {
    String getKey();

    CommandStatus processCommand(String handlerType, String command, URL requestURL, StringBuffer failureReason);

    /**
     * @param statusDetails -- the handler appends its own status details to it
     */
    CommandStatus processCommand(String handlerType, String command, URL requestURL, StringBuffer failureReason,
            StringBuffer statusDetails);
}
