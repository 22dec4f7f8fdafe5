// Stand-in for the platform web-service proxy's answer callback (not served here).
package com.motorola.blur.service.blur;

interface IMMApiWebServiceCallback {
    void wsResponse(String jsonResponse);
}
