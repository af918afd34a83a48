/*
 * Runs a single EdgeCommand on a dispatcher pool thread, choosing among three cases in order: a
 * protobuf-style handler, a legacy handler, or neither. A protobuf-style handler gets the command
 * directly and is left to report on its own. For a legacy handler, the JSON payload and URL are
 * rebuilt from the command, the handler's CommandStatus is mapped to a TaskStatus, and the result
 * is submitted to the cloud gateway; with no handler at all, NOTSUPPORTED is submitted. The
 * dispatcher must call setOldHandler and setMapper before queueing the thread, because the legacy
 * path needs both.
 */
package com.ge.dspmicro.device.commandframework.impl;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command dispatcher threads. This thread creates a command dispatch job, invokes associated handler and
 * returns once the job completes the dispatch job.
 *
 */
public class CommandDispatcherThread implements Runnable {
    // Logger
    private static Logger _logger = LoggerFactory.getLogger(CommandDispatcherThread.class);
    // Resources
    private static CommandFrameworkResources _resource = CommandFrameworkResources.getInstance();
    
    private EdgeCommand command;
    /**
     * When this handler is set, it wins and oldHandler is ignored.
     */
    private ICommandHandler handler;
    private com.ge.dspmicro.device.api.commandframework.ICommandHandler oldHandler;
    /**
     * Set only together with oldHandler, and used only on the legacy path.
     */
    private ObjectMapper mapper;
    private ICloudGateway cloudGateway;
    
    /**
     * The handler may be null; the setters that follow must run before the thread is queued.
     */
    public CommandDispatcherThread(EdgeCommand command, ICommandHandler handler, ICloudGateway cloudGateway) {
        this.command = command;
        this.handler = handler;
        this.cloudGateway = cloudGateway;
    }
    
    @Override
    public void run() {
        // No status is submitted on this path, so reporting is up to the handler.
        if (handler != null){
            handler.processCommand(command);
            return;
        }

        if (oldHandler != null) {
            // remade payload as a message map for reverse compatibility
            Map<String, String> payloadMap = new HashMap<>();
            // The payload is "Command" followed by every param, so a param named "Command"
            // overwrites the command text; for example, command "reboot" with params {delay:"5"}
            // gives {"Command":"reboot","delay":"5"}, and the handler type is not included.
            payloadMap.put("Command", command.getCommand());
            payloadMap.putAll(command.getParamsMap());
            String commandPayload;
            URL cmdUrl;
            // A null or empty URL becomes a null cmdUrl; MalformedURLException must be caught
            // before IOException because it is a subclass of it.
            try {
                commandPayload = mapper.writeValueAsString(payloadMap);
                cmdUrl = command.getUrl() != null && command.getUrl().length() != 0 ? new URL(command.getUrl()): null;
            } catch (MalformedURLException e1) {
                String errMsg = _resource.getString("CommandDispatcher.malformed-url",
                        command.getUrl(), e1.getMessage());
                _logger.error(errMsg);
                cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.FAILURE, errMsg));
                return;
            } catch (IOException e) {
                String errMsg = _resource.getString("CommandDispatcher.create-command.fail",
                        e.getMessage());
                _logger.error(errMsg);
                cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.FAILURE, errMsg));
                return;
            }
            // invoke handler
            StringBuffer failureBuffer = new StringBuffer();
            // Calls the four-argument legacy overload, so no status-details buffer is passed on
            // this path.
            CommandStatus status = 
                    oldHandler.processCommand(command.getCommandHandlerType(), commandPayload, 
                            cmdUrl, failureBuffer);
            // The message sent to the gateway is whatever failure text the handler appended, and
            // is empty if it appended none.
            TaskStatus returnStatus = TaskStatus.NOTSUPPORTED;
            // Any status not listed, such as NOTSUPPORTED, maps to TaskStatus.NOTSUPPORTED.
            switch (status) {
                case ACKNOWLEDGED:
                    returnStatus = TaskStatus.ACKNOWLEDGED;
                    break;
                case DELIVERED:
                    returnStatus = TaskStatus.DELIVERED;
                    break;
                case FAILURE:
                    returnStatus = TaskStatus.FAILURE;
                    break;
                case SUCCESS:
                    returnStatus = TaskStatus.SUCCESS;
                    break;
                default:
                    returnStatus = TaskStatus.NOTSUPPORTED;
            }

            // submit callback event
            cloudGateway.submitStatus(createCommandStatus(command.getId(), returnStatus, new String(failureBuffer)));
            return;
        }

        // Neither kind of handler is registered for this type, so NOTSUPPORTED is sent with an
        // explanatory message.
        String errMsg = _resource.getString("CommandDispatcher.commandhandler_notsupported",
                command.getCommandHandlerType());
        cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.NOTSUPPORTED, errMsg));
        _logger.error(errMsg);
    }
    
    /**
     * The command id is used as the task id of the status message.
     */
    private com.ge.predixmachine.datamodel.commandcomm.CommandStatus createCommandStatus(String commandId,
            TaskStatus taskStatus, String statusMessage) {
        com.ge.predixmachine.datamodel.commandcomm.CommandStatus.Builder commandStatusBuilder =
                com.ge.predixmachine.datamodel.commandcomm.CommandStatus.newBuilder();
        commandStatusBuilder.setTaskId(commandId);
        commandStatusBuilder.setStatus(taskStatus);
        commandStatusBuilder.setStatusMessage(statusMessage);
        return commandStatusBuilder.build();
    }

    /**
     * Set the old handler (for backward compatibility)
     * @param oldHandler
     */
    public void setOldHandler(com.ge.dspmicro.device.api.commandframework.ICommandHandler oldHandler) {
        this.oldHandler = oldHandler;
    }

    /**
     * Set the mapper (for backward compatibility)
     * @param mapper
     */
    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }
}
