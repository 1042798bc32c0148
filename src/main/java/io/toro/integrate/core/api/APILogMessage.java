package io.toro.integrate.core.api;

/**
 * A message of a given level in an API reply.
 */
public class APILogMessage {

    private APILogMessageType type;
    private String message;

    public APILogMessage() {
    }

    public APILogMessage(APILogMessageType type, String message) {
        this.type = type;
        this.message = message;
    }

    public APILogMessageType getType() {
        return type;
    }

    public void setType(APILogMessageType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
