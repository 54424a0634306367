// Plain stand-in for the uni-app runtime's callback to the page: invoke answers once,
// invokeAndKeepAlive keeps the callback for further answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
