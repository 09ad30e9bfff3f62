/*
 * Stand-in for the uni-app runtime (not served): a page's JavaScript function handed to a module.
 * invoke delivers once and releases the function; invokeAndKeepAlive keeps it for more calls.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
