// Stand-in for an EdgeCommand handler that another bundle would register: echoes the command through the gateway.
package standin;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

/**
 * Handles the type "edge": submits FAILURE for an empty command, else SUCCESS with the command echoed.
 */
class EdgeCommandHandler implements ICommandHandler {
    private final ICloudGateway gateway;

    EdgeCommandHandler(ICloudGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public String getKey() {
        return "edge";
    }

    @Override
    public void processCommand(EdgeCommand command) {
        boolean empty = command.getCommand().isEmpty();
        gateway.submitStatus(CommandStatus.newBuilder().setTaskId(command.getId())
                .setStatus(empty ? TaskStatus.FAILURE : TaskStatus.SUCCESS)
                .setStatusMessage(empty ? "edge: empty command" : "edge: " + command.getCommand()).build());
    }
}
