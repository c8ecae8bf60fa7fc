package com.jamba.engine;

/**
 * Raised when the statistics/update server reports a client version newer
 * than the running one (see wrapper.PingResponse.checkVersion).
 */
public class ClientVersionException extends Exception {

    public ClientVersionException(String message) {
        super(message);
    }
}
