// Stand-in for the device container and the bundles around the dispatcher: registers the services that they
// would register, and starts the stand-in cloud.
package standin;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the stand-in services. Settings are framework properties: standin.deviceId (none: not enrolled) and
 * standin.cloudUploadURL.
 */
public class Activator implements BundleActivator {
    private Cloud cloud;

    @Override
    public void start(BundleContext context) throws IOException {
        ClientIdentity identity = new ClientIdentity(context.getProperty("standin.deviceId"),
                context.getProperty("standin.cloudUploadURL"));
        CloudGateway gateway = new CloudGateway();
        context.registerService(IClientIdentity.class, identity, null);
        context.registerService(ICloudGateway.class, gateway, null);
        context.registerService(IPredixCloudHttpClientFactory.class, new HttpClientFactory(), null);
        context.registerService(com.ge.dspmicro.device.api.commandframework.ICommandHandler.class,
                new EchoCommandHandler(), null);
        context.registerService(com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler.class,
                new EdgeCommandHandler(gateway), null);
        cloud = new Cloud(identity.getCloudUploadURL());
    }

    @Override
    public void stop(BundleContext context) {
        cloud.stop();
    }
}
