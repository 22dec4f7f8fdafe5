// Stand-in for the platform web-service proxy's binder interface (not served here).
package com.motorola.blur.service.blur;

import com.motorola.blur.service.blur.IMMApiWebServiceCallback;

interface IMMApiWebService {
    boolean wsRequest(String callerId, String jsonHeader, in byte[] body);
    void registerCallback(String callerId, IMMApiWebServiceCallback callback);
    void unregisterCallback(String callerId);
}
