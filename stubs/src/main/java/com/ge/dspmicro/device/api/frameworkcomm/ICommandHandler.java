// Stand-in for the device container's command framework API, for EdgeCommand messages.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Processes the EdgeCommands of one type, the key it is registered under, and reports their status itself.
 */
public interface ICommandHandler {
    String getKey();

    void processCommand(EdgeCommand command);
}
