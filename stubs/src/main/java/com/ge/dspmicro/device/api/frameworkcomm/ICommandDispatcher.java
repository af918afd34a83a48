// Stand-in for the device container's command framework API, for EdgeCommand messages.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Dispatches an EdgeCommand to the handler registered under its type.
 */
public interface ICommandDispatcher {
    void dispatchCommand(EdgeCommand command);
}
