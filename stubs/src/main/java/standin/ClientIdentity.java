// Stand-in for the device container's client identity service: enrolled when a device id is set.
package standin;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Identity taken from settings.
 */
class ClientIdentity implements IClientIdentity {
    private final String deviceId;
    private final URL cloudUploadURL;

    ClientIdentity(String deviceId, String cloudUploadURL) throws MalformedURLException {
        this.deviceId = deviceId;
        this.cloudUploadURL = new URL(cloudUploadURL);
    }

    @Override
    public boolean isEnrolled() {
        return deviceId != null && !deviceId.isEmpty();
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public URL getCloudUploadURL() {
        return cloudUploadURL;
    }
}
