package com.landatra.webview.errors;

/**
 * Class to define a custom exception.
 * 
 */
public class WebViewException extends Exception {
    

    /**
     * Creates the exception without a message.
     */
    public WebViewException() {
    }

    /**
     * Creates the exception with a message.
     * 
     * @param msg String, the message that describes this exception.
     */
    public WebViewException(String msg) {
        super(msg);
    }
}
