// Stand-in for the device container's cloud gateway: prints each submitted status instead of sending it.
package standin;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Prints the statuses submitted to the cloud.
 */
class CloudGateway implements ICloudGateway {
    @Override
    public void submitStatus(CommandStatus status) {
        System.out.println("cloud gateway: task " + status.getTaskId() + " " + status.getStatus() + " "
                + status.getStatusMessage());
    }
}
