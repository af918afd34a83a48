/*
 * Exercises the command dispatcher with JUnit and Mockito, using mocked identity, cloud gateway
 * and HTTP client plus two recording handlers. Before each test, bindAndActivate binds the
 * services and handlers through the dispatcher's setters and then activates it with a mocked
 * component context; deactivate runs after each test. JSON commands are checked through the
 * returned status and what the handler recorded. Results that appear on another thread are
 * awaited, for up to five seconds, either on the handler's queue or with Mockito's timeout
 * verification.
 */
package com.ge.dspmicro.device.commandframework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.service.component.ComponentContext;

/**
 * The dispatcher's jobs, with the dispatcher joined to its services as SCR joins it.
 */
public class CommandDispatcherTest {
    /**
     * In the logs test, the expected URI uses task id 42 where this path has GO-42, and takes its
     * host from the cloud upload URL.
     */
    private static final String TASK_URL = "http://device/svc/command/v1/tasks/GO-42/status";

    private final IClientIdentity identity = mock(IClientIdentity.class);
    private final ICloudGateway gateway = mock(ICloudGateway.class);
    private final IHttpClient http = mock(IHttpClient.class);
    /**
     * Answers SUCCESS to JSON commands and is bound only as a JSON handler.
     */
    private final Handler echo = new Handler("Echo", CommandStatus.SUCCESS);
    /**
     * Bound only as an EdgeCommand handler, whose processCommand returns nothing, so its null
     * status is never read.
     */
    private final Handler edge = new Handler("Edge", null);
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * dispatcher, mocks and handler queues.
     */
    private final CommandDispatcher dispatcher = new CommandDispatcher();

    @Before
    public void bindAndActivate() throws Exception {
        when(identity.isEnrolled()).thenReturn(true);
        when(identity.getDeviceId()).thenReturn("device-1");
        // The upload URL has port 8443, but the expected logs URI has no port.
        when(identity.getCloudUploadURL()).thenReturn(new URL("https://cloud.example:8443/upload"));
        IPredixCloudHttpClientFactory factory = mock(IPredixCloudHttpClientFactory.class);
        when(factory.createPredixCloudHttpClient()).thenReturn(http);
        dispatcher.setClientIdentity(identity);
        dispatcher.setCloudGateway(gateway);
        dispatcher.setPredixHttpClientFactory(factory);
        dispatcher.addCommandHandler(echo);
        dispatcher.addProtoCommandHandler(edge);
        // No commandThreads property is put, so activation sees empty properties.
        activate(dispatcher, null);
    }

    @After
    public void deactivate() {
        // deactivateForgetsHandlers has already deactivated once by this point, so a second
        // deactivate must also pass.
        dispatcher.deactivate(null);
    }

    @Test
    public void commandThreadsOutOfRangeFailsActivation() {
        // Both 0 and 6 must fail activation, each with an IllegalArgumentException whose message
        // contains the value.
        for (String threads : new String[] { "0", "6" }) {
            try {
                // A fresh dispatcher with no services bound, so the check on the property itself
                // must reject it.
                activate(new CommandDispatcher(), threads);
                fail("activated with commandThreads " + threads);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(threads));
            }
        }
    }

    @Test
    public void deactivateForgetsHandlers() {
        dispatcher.deactivate(null);
        // With its handlers forgotten, the dispatcher finds no handler for Echo.
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand(json("Echo", "hi")));
    }

    @Test
    public void handlerKeysIgnoreCaseAndALaterHandlerReplacesTheFirst() throws Exception {
        // Because keys ignore case, ECHO replaces Echo, and eCHo reaches the replacement, whose
        // status is FAILURE.
        Handler second = new Handler("ECHO", CommandStatus.FAILURE);
        dispatcher.addCommandHandler(second);
        assertEquals(CommandStatus.FAILURE, dispatcher.dispatchCommand(json("eCHo", "hi")));
        dispatcher.removeCommandHandler(second);
        // Removing the replacement does not bring Echo back, so echo now finds no handler.
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand(json("echo", "hi")));

        Handler secondEdge = new Handler("EDGE", null);
        dispatcher.addProtoCommandHandler(secondEdge);
        EdgeCommand command = edgeCommand("edge", "");
        dispatcher.dispatchCommand(command);
        // The replacement EDGE handler gets the command object itself.
        assertSame(command, secondEdge.call()[0]);
        dispatcher.removeProtoCommandHandler(secondEdge);
        dispatcher.dispatchCommand(command);
        // Once no handler is bound for edge, the dispatcher submits NOTSUPPORTED to the gateway.
        assertEquals(TaskStatus.NOTSUPPORTED, submitted().getStatus());
        // The first edge handler was replaced, so it never received either dispatch.
        assertNull(edge.calls.poll());
    }

    @Test
    public void dispatchesJsonCommandToItsHandler() throws Exception {
        StringBuffer reason = new StringBuffer();
        URL url = new URL(TASK_URL);
        // The reason buffer is filled even on success, because the handler appends "Echo ran"
        // unconditionally.
        assertEquals(CommandStatus.SUCCESS, dispatcher.dispatchCommand(json("ECHO", "hello"), url, reason));
        Object[] call = echo.call();
        // The handler type arrives exactly as sent, ECHO, and is not normalized to the registered
        // key.
        assertEquals("ECHO", call[0]);
        assertEquals("hello", call[1]);
        assertSame(url, call[2]);
        assertEquals("Echo ran", reason.toString());
    }

    @Test
    public void jsonCommandErrorsAreReported() throws Exception {
        URL url = new URL(TASK_URL);
        StringBuffer reason = new StringBuffer();
        // A Command field that is an object rather than a string fails.
        assertEquals(CommandStatus.FAILURE, dispatcher.dispatchCommand("{\"Command\": {}}", url, reason));
        assertTrue(reason.length() > 0);
        reason.setLength(0);
        // A command without CommandHandlerType is NOTSUPPORTED.
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand("{\"Command\":\"hi\"}", url, reason));
        assertTrue(reason.length() > 0);
        reason.setLength(0);
        // A type with no handler is NOTSUPPORTED, and the reason names that type.
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand(json("nobody", "hi"), url, reason));
        assertTrue(reason.toString(), reason.toString().contains("nobody"));
        assertNull(echo.calls.poll());
    }

    @Test
    public void uploadsStatusDetailsToTheTaskLogs() throws Exception {
        // Only the five-argument processCommand appends "handled hello", so the body checked below
        // proves the dispatcher used that overload.
        dispatcher.dispatchCommand(json("echo", "hello"), new URL(TASK_URL));
        ArgumentCaptor<URI> uri = ArgumentCaptor.forClass(URI.class);
        ArgumentCaptor<HttpEntity> entity = ArgumentCaptor.forClass(HttpEntity.class);
        // The post happens off the test thread, so verification waits up to five seconds for it.
        verify(http, timeout(5000)).post(uri.capture(), entity.capture(), any(Header[].class));
        assertEquals(URI.create("https://cloud.example/svc/command/v1/tasks/42/logs"), uri.getValue());
        Map<?, ?> body = new ObjectMapper().readValue(entity.getValue().getContent(), Map.class);
        assertEquals("device-1", body.get("deviceId"));
        assertTrue(body.toString(), body.get("statusDetailedMessage").toString().contains("handled hello"));
    }

    @Test
    public void statusDetailsAreOnlyLoggedWithoutTaskURLEnrolmentOrClient() throws Exception {
        // The never-post check at the end covers this dispatch too, since the http mock records
        // every post from the start of the test.
        dispatcher.dispatchCommand(json("echo", "hello"));
        BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // With the factory unbound, a failure on a background thread would reach this handler,
        // which collects it instead of letting it pass unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            dispatcher.unsetPredixHttpClientFactory(null);
            dispatcher.dispatchCommand(json("echo", "hello"), new URL(TASK_URL));
            assertNull(uncaught.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Restored so later tests don't keep the collecting handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        dispatcher.unsetClientIdentity(identity);
        when(identity.isEnrolled()).thenReturn(false);
        // Rebinds the identity, which now reports not enrolled.
        dispatcher.setClientIdentity(identity);
        dispatcher.dispatchCommand(json("echo", "hello"), new URL(TASK_URL));
        // Waits half a second and then requires that no post happened in any of the three cases.
        verify(http, after(500).never()).post(any(), any(), any());
    }

    @Test
    public void dispatchesEdgeCommandToItsHandlerOnThePool() throws Exception {
        EdgeCommand command = edgeCommand("EDGE", "hi");
        dispatcher.dispatchCommand(command);
        Object[] call = edge.call();
        assertSame(command, call[0]);
        // A thread name of the form the JDK's default thread factory gives shows the handler ran
        // on an executor, not on the test thread.
        assertTrue(call[1].toString().startsWith("pool-"));
    }

    @Test
    public void dispatchesEdgeCommandToJsonHandlerAndSubmitsItsStatus() throws Exception {
        // The echo type has only a JSON handler, so the EdgeCommand is turned into a JSON call:
        // its command and its mode=fast param become keys of one object, and the URL string
        // becomes a URL.
        dispatcher.dispatchCommand(edgeCommand("echo", "hi").toBuilder().putParams("mode", "fast")
                .setUrl(TASK_URL).build());
        Object[] call = echo.call();
        assertEquals("echo", call[0]);
        Map<?, ?> payload = new ObjectMapper().readValue(call[1].toString(), Map.class);
        assertEquals("hi", payload.get("Command"));
        assertEquals("fast", payload.get("mode"));
        assertEquals(new URL(TASK_URL), call[2]);
        com.ge.predixmachine.datamodel.commandcomm.CommandStatus status = submitted();
        assertEquals("7", status.getTaskId());
        assertEquals(TaskStatus.SUCCESS, status.getStatus());
        // The handler's failure reason, "Echo ran", becomes the submitted status message, and the
        // edge id 7 becomes the task id.
        assertEquals("Echo ran", status.getStatusMessage());
    }

    @Test
    public void edgeCommandWithBadURLFails() throws Exception {
        // The URL cannot be parsed, so FAILURE is submitted and the handler is never called.
        dispatcher.dispatchCommand(edgeCommand("echo", "hi").toBuilder().setUrl("not a url").build());
        assertEquals(TaskStatus.FAILURE, submitted().getStatus());
        assertNull(echo.calls.poll());
    }

    private static void activate(CommandDispatcher target, String commandThreads) {
        Hashtable<String, Object> properties = new Hashtable<>();
        // Properties go into a Hashtable because getProperties returns a Dictionary.
        if (commandThreads != null)
            properties.put(CommandDispatcher.PROPKEY_COMMAND_THREADS, commandThreads);
        ComponentContext context = mock(ComponentContext.class);
        when(context.getProperties()).thenReturn(properties);
        target.activate(context);
    }

    private static String json(String type, String command) {
        // Built by concatenation with no escaping, so type and command must not contain quotes or
        // backslashes.
        return "{\"CommandHandlerType\":\"" + type + "\",\"Command\":\"" + command + "\"}";
    }

    private static EdgeCommand edgeCommand(String type, String command) {
        // Every EdgeCommand here has id 7, which the submitted statuses carry as their task id.
        return EdgeCommand.newBuilder().setId("7").setCommandHandlerType(type).setCommand(command).build();
    }

    private com.ge.predixmachine.datamodel.commandcomm.CommandStatus submitted() {
        ArgumentCaptor<com.ge.predixmachine.datamodel.commandcomm.CommandStatus> status =
                ArgumentCaptor.forClass(com.ge.predixmachine.datamodel.commandcomm.CommandStatus.class);
        // Mockito's default times(1) applies, so a second submitted status also fails the test.
        verify(gateway, timeout(5000)).submitStatus(status.capture());
        return status.getValue();
    }

    /**
     * A handler as another bundle registers it: answers its status, notes the reason "&lt;key&gt; ran" and keeps
     * each call.
     */
    private static class Handler
            implements ICommandHandler, com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler {
        private final String key;
        private final CommandStatus status;
        /**
         * For JSON calls each entry holds the type, command and URL; for EdgeCommands it holds the
         * command and the running thread's name.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        Handler(String key, CommandStatus status) {
            this.key = key;
            this.status = status;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public CommandStatus processCommand(String handlerType, String command, URL requestURL,
                StringBuffer failureReason) {
            // The failure reason may be null, as the dispatcher interface allows.
            if (failureReason != null)
                failureReason.append(key + " ran");
            calls.add(new Object[] { handlerType, command, requestURL });
            return status;
        }

        @Override
        public CommandStatus processCommand(String handlerType, String command, URL requestURL,
                StringBuffer failureReason, StringBuffer statusDetails) {
            // The statusDetails buffer is appended to without a null check.
            statusDetails.append("handled " + command);
            return processCommand(handlerType, command, requestURL, failureReason);
        }

        @Override
        public void processCommand(EdgeCommand command) {
            calls.add(new Object[] { command, Thread.currentThread().getName() });
        }

        Object[] call() throws InterruptedException {
            // Waits up to five seconds, since some calls arrive from the dispatcher's threads.
            Object[] call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("the handler was not called", call);
            return call;
        }
    }
}
