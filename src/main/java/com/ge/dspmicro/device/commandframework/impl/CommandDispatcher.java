/*
 * Routes incoming commands to registered handlers by a case-insensitive handler type, along two
 * separate paths. The JSON-string path runs synchronously on the caller's thread: it parses the
 * JSON object into a string map, calls the matching legacy handler, builds a timestamped trace of
 * each step, and hands that trace to uploadStatusDetails, which posts it from a new background
 * thread. The EdgeCommand path queues a CommandDispatcherThread on the fixed pool created in
 * activate and returns at once; that thread reports the outcome through the cloud gateway. The
 * handler maps, gateway, client identity and HTTP client are filled and cleared by the OSGi bind
 * and unbind methods, and activate must run before any EdgeCommand is dispatched because it
 * creates the pool.
 */
package com.ge.dspmicro.device.commandframework.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches command requests to command handlers.  It does its best to clear
 * out the typed object as an input and then passes it on to the Command Handler
 * that advertised itself using the type name.
 *
 */
@Component(
        name = "com.ge.dspmicro.device.command.dispatcher",
        provide = { ICommandDispatcher.class,
                    com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher.class },
        designate = CommandDispatcher.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require
)
public class CommandDispatcher implements ICommandDispatcher, com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher {
    // Logger
    private static Logger _logger = LoggerFactory.getLogger(CommandDispatcher.class);

    // Resources
    private static CommandFrameworkResources _resource =
            CommandFrameworkResources.getInstance();

    /**
     * Integer value which indicates the number of command threads to utilize in the
     * thread pool.
     */
    public static final String PROPKEY_COMMAND_THREADS = "com.ge.dspmicro.device.command.dispatcher.commandThreads";
    // These constants feed the Configuration metatype below, which declares a default pool size of
    // 2 and a valid range of 1 to 5 threads.
    private static final int DEFAULT_COMMAND_THREADS = 2;
    private static final int MIN_COMMAND_THREADS = 1;
    private static final int MAX_COMMAND_THREADS = 5;
    
	// URI for upload the detailed status
	public static final String DETAILS_UPLOAD_ENDPOINT = "/svc/command/v1/tasks/%s/logs";

    // Bundle Configuration
    private ExecutorService executorService;
    // Parses incoming command JSON, and is also handed to CommandDispatcherThread to rebuild
    // payloads for legacy handlers.
    private ObjectMapper mapper = new ObjectMapper();
    // Keys are handler keys lowercased, so lookups by CommandHandlerType ignore case; for example,
    // "Shell" and "SHELL" both find a handler registered as "shell".
    private Map<String, ICommandHandler> commandHandlerMap = new HashMap<>();
    // Uses the same lowercase keying and serves dispatchCommand(EdgeCommand), which checks this
    // map before commandHandlerMap.
    private Map<String, com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler> protoCommandHandlerMap = new HashMap<>();
    // Captured by each dispatcher thread when it is created, so a thread keeps the gateway that
    // was bound at dispatch time.
    private ICloudGateway cloudGateway;
    
    // Upload task status details
    private String deviceId;
    // A separate mapper that serializes the upload payload on the background upload thread.
    private ObjectMapper detailsMapper = new ObjectMapper();
    private IClientIdentity clientIdentity;
    private IPredixCloudHttpClientFactory predixHttpClientFactory;
    // Created when the factory is bound and deleted when it is unbound; while it is null, status
    // details are only logged and not posted.
    private IHttpClient httpClient;

    /**
     * The bundle is being activated.
     *
     * @param ctx -- component context
     */
    @Activate
    public void activate(ComponentContext ctx) {
        // The pool size comes from a required configuration, so the component does not activate
        // without one, and this pool is the only executor used for EdgeCommand dispatch.
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString("CommandDispatcher.service-started"));
        }

        // convert properties to configuration
        Configuration dispatcherConfig = MetaConfigurable.createConfigurable(Configuration.class,
               ctx.getProperties(), true);

        // allocate thread pool and start listening
        executorService = Executors.newFixedThreadPool(dispatcherConfig.commandThreads());
    }

    /**
     * Deactivate this component, shutting down the thread pool.
     *
     * @param ctx -- component context
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Handlers are dropped before the pool stops; shutdownNow interrupts running dispatcher
        // threads and discards any that are still queued.
        commandHandlerMap.clear();
        protoCommandHandlerMap.clear();

        // release the thread pool
        if (executorService != null) {
            executorService.shutdownNow();
            // Cleared so the released pool is not reused.
            executorService = null;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString("CommandDispatcher.service-stopped"));
        }
    }

    /**
     * Handles command handler registration.
     * Track the command handler along with its key.
     *
     * @param commandHandler
     */
    @Reference(type = '*')
    public void addCommandHandler(ICommandHandler commandHandler) {
        // A later handler with the same key, compared ignoring case, replaces the earlier one and
        // logs a warning; for example, registering "Shell" after "shell" leaves only the newer
        // handler.
        if (commandHandlerMap.remove(commandHandler.getKey().toLowerCase()) != null)
            _logger.warn(_resource.getString("CommandDispatcher.existing_handler", commandHandler.getKey()));
        commandHandlerMap.put(commandHandler.getKey().toLowerCase(), commandHandler);
    }

    /**
     * Handles command handler unregister.
     *
     * @param commandHandler
     */
    public void removeCommandHandler(ICommandHandler commandHandler) {
        // Removal goes by lowercased key alone, so it removes whichever handler currently holds
        // that key.
        commandHandlerMap.remove(commandHandler.getKey().toLowerCase());
    }

    /**
     * Handles proto command handler registration.
     * Track the command handler along with its key.
     *
     * @param commandHandler
     */
    @Reference(type = '*')
    public void addProtoCommandHandler(com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler commandHandler) {
        // Same replace-and-warn rule as the legacy map, applied to the protobuf-style handlers.
        if (protoCommandHandlerMap.remove(commandHandler.getKey().toLowerCase()) != null)
            _logger.warn(_resource.getString("CommandDispatcher.existing_handler", commandHandler.getKey()));
        protoCommandHandlerMap.put(commandHandler.getKey().toLowerCase(), commandHandler);
    }

    /**
     * Handles proto command handler unregister.
     *
     * @param commandHandler
     */
    public void removeProtoCommandHandler(com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler commandHandler) {
        protoCommandHandlerMap.remove(commandHandler.getKey().toLowerCase());
    }

    /**
     * Binds the cloud gateway.
     *
     * @param cloudGateway --- cloud gateway used to submit command status
     */
    @Reference(type = '*')
    public void setCloudGateway(ICloudGateway cloudGateway) {
        this.cloudGateway = cloudGateway;
    }

    /**
     * Unbinds the cloud gateway.
     *
     * @param cloudGateway --- cloud gateway used to submit command status
     */
    public void unsetCloudGateway(ICloudGateway cloudGateway) {
        // The argument is ignored; the gateway field is cleared regardless.
        this.cloudGateway = null;
    }

    @Override
    public CommandStatus dispatchCommand(String command) {
    	// Both shorter overloads fall through to the three-argument form, and a null URL means the
    	// collected details are logged instead of uploaded.
    	return dispatchCommand(command, null, null);
    }

    @Override
    public CommandStatus dispatchCommand(String command, URL requestURL) {
    	return dispatchCommand(command, requestURL, null);
    }
    
    // Returns FAILURE when the JSON cannot be read, NOTSUPPORTED when the type is missing or has
    // no handler, and otherwise the handler's status; every return path first passes the trace to
    // uploadStatusDetails.
    @Override
    public CommandStatus dispatchCommand(String command, URL requestURL, StringBuffer failureReason) {
    	// The same buffer is passed to the handler so it can add its own trace lines between the
    	// dispatcher's.
    	StringBuffer statusDetails = new StringBuffer();
        // based on the input launch the command
        String recMsg = _resource.getString("CommandDispatcher.command_received", command, requestURL);
    	if (_logger.isInfoEnabled()) {
            _logger.info(recMsg);
        }
    	statusDetails.append(statusDetailsMsg(this.getClass().toString(), recMsg));

        // payload data map
        Map<String, String> dataMap = null;
        try {
            // get a map of key:value pairs from the JSON object
            TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
            // Expects a flat JSON object; for example,
            // {"CommandHandlerType":"Shell","Command":"ls"} yields handler type "Shell" and
            // command "ls", looked up as "shell".
            dataMap = mapper.readValue(command, typeRef);
            // A JSON literal null parses to a null map, which is turned into the same error path
            // as unreadable input.
            if (dataMap == null)
                throw new IOException();
        }
        catch (IOException e) {
            String errMsg = _resource.getString("CommandDispatcher.command_data_read.error");
            if (failureReason != null)
                failureReason.append(errMsg);
            _logger.error(errMsg);
            statusDetails.append(statusDetailsMsg(this.getClass().toString(), errMsg));
        }
        
        // Reached only after a parse error, so FAILURE is reported here, while a missing type or
        // an unknown handler gives NOTSUPPORTED.
        if (dataMap == null){
        	statusDetails.append(statusDetailsMsg(this.getClass().toString(), _resource.getString("CommandDispatcher.datamap-null")));
            uploadStatusDetails(requestURL, statusDetails);
            return CommandStatus.FAILURE;
        }

        // command handler type
        String handlerType = dataMap.get("CommandHandlerType");
        // string command
        String commandValue = dataMap.get("Command");

        // strip out the command type object and dispatch the payload
        String dbgMsg = _resource.getString("CommandDispatcher.handlertype_received", handlerType);
        if (_logger.isDebugEnabled()) {
            _logger.debug(dbgMsg);
        }
        statusDetails.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
        // Stays NOTSUPPORTED unless a handler is found and returns its own status.
        CommandStatus status = CommandStatus.NOTSUPPORTED;
        if (handlerType == null) {
            String errMsg = _resource.getString("CommandDispatcher.command_type_unknown");
            if (failureReason != null)
                failureReason.append(errMsg);
            _logger.error(errMsg);
            statusDetails.append(statusDetailsMsg(this.getClass().toString(), errMsg));
            uploadStatusDetails(requestURL, statusDetails);
            return status;
        }

        // Get valid command handler
        ICommandHandler handler = commandHandlerMap.get(handlerType.toLowerCase());
        if (handler != null) {
        	// Only the "Command" value reaches the handler, which may be null if that key is
        	// absent, so any other keys in the JSON are not forwarded.
        	statusDetails.append(statusDetailsMsg(this.getClass().toString(), _resource.getString("CommandDispatcher.command_submitted", handler.getKey())));
            // pass the command along to the handler and commit
            status = handler.processCommand(handlerType, commandValue, requestURL, failureReason, statusDetails);
            statusDetails.append(statusDetailsMsg(this.getClass().toString(),
            		_resource.getString("CommandDispatcher.command_received_from_handler", handler.getKey(), status.toString())));
        }
        else {
            String errMsg = _resource.getString("CommandDispatcher.commandhandler_notsupported", handlerType);
            if (failureReason != null)
                failureReason.append(errMsg);
            _logger.error(errMsg);
            statusDetails.append(statusDetailsMsg(this.getClass().toString(), errMsg));
        }

        // complete
        String finishedMsg = _resource.getString("CommandDispatcher.command_finished");
        if (_logger.isDebugEnabled()) {
            _logger.debug(finishedMsg);
        }
        statusDetails.append(statusDetailsMsg(this.getClass().toString(), finishedMsg));
        uploadStatusDetails(requestURL, statusDetails);

        // all done
        return status;
    }
    
	// Make the message in a nice format
	private String statusDetailsMsg(String className, String detailedMsg) {
		// Each trace line has the form "<Date.toString()> | <class name> | message" followed by a
		// newline, where the class name is getClass().toString(), e.g. "class
		// com.ge...CommandDispatcher".
		return (new Date().toString() + " | " + className + " | " + detailedMsg + "\n");
	}
	
	/**
	 * Upload the status into proper response
	 * 
	 * @param requestURL
	 * @param statusDetails
	 */
	private void uploadStatusDetails(URL requestURL, StringBuffer statusDetails) {
		// Without a buffer there is nothing to upload or log.
		if (statusDetails == null) {
			_logger.error(_resource.getString("CommandDispatcher.status-details-null"));
			return;
		}
		
		// retrieve deviceId
		if (deviceId == null) {
			// The device id is read once and cached; while the device is not enrolled, the details
			// are only written to the log.
			if (!clientIdentity.isEnrolled()) {
				_logger.error(_resource.getString("CommandDispatcher.device-not-enrolled"));
				_logger.info(_resource.getString("CommandDispatcher.status-details", statusDetails.toString()));
				return;
			}
			deviceId = clientIdentity.getDeviceId();
		}
		
		// extract the task id from the request URL
		if (requestURL == null) {
            _logger.error(_resource.getString("CommandDispatcher.status-details-url-not-found"));
            _logger.info(_resource.getString("CommandDispatcher.status-details", statusDetails.toString()));
            return;
        }
        // The task id is the second-to-last path segment with every "GO-" removed; for example,
        // ".../tasks/GO-1234/command" gives "1234".
        String[] splitString = requestURL.toString().split("/");
        if (splitString.length < 2) {
            _logger.error(_resource.getString("CommandDispatcher.status-details-task-id-unknown",
            		requestURL.toString()));
            _logger.info(_resource.getString("CommandDispatcher.status-details", statusDetails.toString()));
            return;
        }
        String taskId = splitString[splitString.length - 2].replaceAll("GO-", "");
		// Null when no identity is bound, it is not enrolled, or the URL cannot be built.
		URI detailsUri = getDeviceDetailsUri(taskId);
		
		// HTTP POST request in another thread
		String details = new String(statusDetails);
        // deviceId and httpClient are copied into locals, so a later unbind that clears them does
        // not affect a post already started.
        String devId = deviceId;
        IHttpClient hClient = httpClient;
        // A fresh thread is started for each upload, so dispatchCommand returns without waiting on
        // the network, and no retry is made.
        new Thread(new Runnable() {
        	@Override
        	public void run() {
        		try {
		            // Create payload
		            Map<String, String> detailsMap = new HashMap<>();
		            detailsMap.put("deviceId", devId);
		            detailsMap.put("statusDetailedMessage", details);
		            // Serializes to a JSON object with deviceId and statusDetailedMessage fields.
		            String payload = detailsMapper.writeValueAsString(detailsMap);
		            StringEntity entity = new StringEntity(payload);
		            entity.setContentType(ContentType.APPLICATION_JSON.toString());
		            Header[] headers = new Header[] {
		                            new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.toString())
		            };
		            

		            if (_logger.isDebugEnabled())
		                _logger.debug(_resource.getString("CommandDispatcher.sending-request", payload));

		            HttpResponseWrapper newResponse = null;
		            // Submit request asynchronously. If it fails, no retry shall be made. With no
		            // client bound there is no response, so the details are logged below.
		            if (hClient != null)
		                newResponse = hClient.post(detailsUri, entity, headers);
		            // With no response, the details are logged together with the task id and the
		            // method returns early, so the final log below is skipped.
		            if (newResponse == null) {
		                _logger.error(_resource.getString("CommandDispatcher.sending-request.null-response", detailsUri));
		                _logger.info(_resource.getString("CommandDispatcher.status-details-task-id", taskId,
		                		details));
		                return;
		            }
		            else if (newResponse.getStatusCode() < 200 || newResponse.getStatusCode() >= 300) {
		                // Any code outside 200 to 299 logs the reason phrase and then falls
		                // through to log the details.
		                _logger.error(_resource.getString("CommandDispatcher.sending-request.bad-response", detailsUri, 
		                		newResponse.getReasonPhrase()));
		            }
		                
		        } catch (IOException e) {
		            // Failures while building the payload or posting it are logged and fall
		            // through to log the details, so the trace is still recorded locally.
		            _logger.error(_resource.getString("CommandDispatcher.creating-request.fail"), e.getMessage());
		        } catch (InterruptedException e) {
		            _logger.error(_resource.getString("CommandDispatcher.sending-request.fail", detailsUri), e.getMessage());
		        }
        		// Reached after a 2xx, a non-2xx or a caught exception, so the details are logged
        		// on every path except the null-response one, which logged them already.
        		_logger.info(_resource.getString("CommandDispatcher.status-details-task-id",
        				taskId, details));
        	}
        }).start();
	}

    @Override
    public void dispatchCommand(EdgeCommand command) {
        // A protobuf-style handler takes precedence and receives the EdgeCommand unchanged.
        com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler handler =
                protoCommandHandlerMap.get(command.getCommandHandlerType().toLowerCase());
        if (handler != null) {
            // Dispatch command to command queue for processing
            CommandDispatcherThread thread = new CommandDispatcherThread(command, handler, cloudGateway);
            // Processing happens on the pool; the outcome is reported through the cloud gateway,
            // not returned to the caller.
            executorService.execute(thread);
            return;
        }
        // Without a protobuf-style handler, a legacy handler and the shared mapper are attached if
        // one exists; otherwise the thread reports NOTSUPPORTED.
        CommandDispatcherThread thread = new CommandDispatcherThread(command, null, cloudGateway);
        ICommandHandler oldHandler = commandHandlerMap.get(command.getCommandHandlerType().toLowerCase());
        if (oldHandler != null)  {
            thread.setOldHandler(oldHandler);
            thread.setMapper(mapper);
        }
        executorService.execute(thread);
    }
    
	// Reference IPredixCloudHttpClientFactory
	@Reference(type = '?')
	public void setPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory)
			throws ConfigurationException {
		this.predixHttpClientFactory = predixHttpClientFactory;
		// The reference is optional, and a client is created as soon as the factory is bound.
		httpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();
	}

	public void unsetPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
		// The client is returned to the stored factory for deletion before the field is cleared.
		if (httpClient != null) {
			if (this.predixHttpClientFactory != null)
				this.predixHttpClientFactory.deleteHttpClient(httpClient);
			httpClient = null;
		}
	}

	// Reference IClientIdentity
	@Reference
	public void setClientIdentity(IClientIdentity clientIdentity) {
		// Caches the device id at bind time when already enrolled; otherwise uploadStatusDetails
		// fetches it lazily.
		this.clientIdentity = clientIdentity;
		if (this.clientIdentity.isEnrolled()) {
			deviceId = this.clientIdentity.getDeviceId();
		}
	}

	/**
	 * Reference IClientIdentity
	 */
	public void unsetClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = null;
		// Cleared so the next bound identity supplies its own id.
		deviceId = null;
	}
    
	/**
	 * Create URI object for device data upload
	 * 
	 * @return URI object
	 */
	private URI getDeviceDetailsUri(String tId) {
		// Builds a URI only for an enrolled identity; otherwise it returns null.
		if (clientIdentity != null && clientIdentity.isEnrolled()) {
			try {
                String extension = DETAILS_UPLOAD_ENDPOINT;
                // replace %s with taskId
                if (DETAILS_UPLOAD_ENDPOINT.indexOf("%s") != -1) {
                    // For example, task "1234" gives "/svc/command/v1/tasks/1234/logs".
                    extension = String.format(DETAILS_UPLOAD_ENDPOINT, tId);
                }
                
				URL uploadURL = clientIdentity.getCloudUploadURL();
				// Only the protocol and host of the cloud upload URL are kept, so the path is
				// replaced by the logs endpoint and the URL's default port is used.
				return new URL(uploadURL.getProtocol(), uploadURL.getHost(), extension).toURI();
			} catch (MalformedURLException | URISyntaxException e) {
				_logger.error(_resource.getString("CommandDispatcher.malformed_url"), e);
			}
		}
		return null;
	}
	
    /**
     * Configuration for the bundle, general dispatcher settings.
     */
    @Meta.OCD(name="%component.name",localization="OSGI-INF/l10n/bundle")
    interface Configuration {
        /**
         * The attribute id is the public property key, and the default, minimum and maximum are
         * passed as strings built from the constants above.
         */
        @Meta.AD(
            id=PROPKEY_COMMAND_THREADS,
            name="%commandThreads.name",
            description="%commandThreads.description",
            required=true,
            deflt=""+DEFAULT_COMMAND_THREADS,
            min=""+MIN_COMMAND_THREADS,
            max=""+MAX_COMMAND_THREADS)
        int commandThreads();
    }
}
