// Stand-in for the device container's client identity API.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * Identity of this device in the cloud.
 */
public interface IClientIdentity {
    boolean isEnrolled();

    String getDeviceId();

    URL getCloudUploadURL();
}
