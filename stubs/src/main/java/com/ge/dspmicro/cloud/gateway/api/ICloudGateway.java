// Stand-in for the device container's cloud gateway API.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Carries messages of the device to the cloud.
 */
public interface ICloudGateway {
    void submitStatus(CommandStatus status);
}
