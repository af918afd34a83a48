// Stand-in for a command handler that another bundle would register: echoes the command.
package standin;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;

import java.net.URL;

/**
 * Handles the type "echo": an empty command fails, any other succeeds and is echoed into the status details.
 */
class EchoCommandHandler implements ICommandHandler {
    @Override
    public String getKey() {
        return "echo";
    }

    @Override
    public CommandStatus processCommand(String handlerType, String command, URL requestURL,
            StringBuffer failureReason) {
        return processCommand(handlerType, command, requestURL, failureReason, new StringBuffer());
    }

    @Override
    public CommandStatus processCommand(String handlerType, String command, URL requestURL,
            StringBuffer failureReason, StringBuffer statusDetails) {
        if (command == null || command.isEmpty()) {
            if (failureReason != null)
                failureReason.append("echo: empty command");
            return CommandStatus.FAILURE;
        }
        statusDetails.append("echo: " + command + "\n");
        return CommandStatus.SUCCESS;
    }
}
