/*
 * Receives the Response to an EmailAuth Request.
 */
package com.zalvovan.emailauth;

public interface Callback {
    void onReceived(Response response);
}
