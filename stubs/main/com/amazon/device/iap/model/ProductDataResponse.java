/* Stand-in for Amazon's product data response (the stand-in service never sends one). */
package com.amazon.device.iap.model;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private RequestStatus requestStatus;

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
