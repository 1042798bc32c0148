/*
 * Wraps a successful API result for JSON and XML output: a result and a message that both start as
 * OK, any payload, and a list of log messages. Each constructor first runs the no-arg one, so the
 * defaults and an empty list are in place before its own field is set. log and its level shortcuts
 * always append. The IfEnabled variants append only when the type is at or above the response's
 * logLevel, which starts at WARN.
 */
package io.toro.integrate.core.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>This Response will contain a Payload (any object). The Response will define a result. </p>
 * <ul>
 *     <li><strong>result</strong>: will contain the result of the code execution</li>
 *     <li><strong>payload</strong>: may be any body passed</li>
 *     <li><strong>Log Messages</strong>: may contain one or more log messages</li>
 * </ul>
 *
 */
@XmlRootElement
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlType(propOrder = {"result", "message", "payload", "logMessages"})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class APIResponse {
    /** Result code to include on the payload */
    @XmlElement
    private String result;

    @XmlElement
    private String message;

    @XmlElement
    private Object payload;

    @XmlElement
    private List<APILogMessage> logMessages;

    // Threshold for the IfEnabled methods. It has no XmlElement while access is NONE, so it is
    // left out of the XML body.
    private APILogMessageType logLevel;

    public APIResponse() {
        this.result = "OK";
        this.message = "OK";
        logMessages = new ArrayList<>();
        logLevel = APILogMessageType.WARN;
    }

    public APIResponse(final APILogMessageType logLevel) {
        this();
        this.logLevel = logLevel;
    }

    // A String argument binds here and sets the message rather than the payload. To make a String
    // the payload, use the no-arg constructor and then setPayload.
    public APIResponse(final String message) {
        this();
        this.message = message;
    }

    public APIResponse(String result, String message) {
        this();
        this.result = result;
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public APIResponse setResult(String result) {
        this.result = result;
        return this;
    }

    public APIResponse(Object payload) {
        this();
        this.payload = payload;
    }

    public String getMessage() {
        return message;
    }

    public APIResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    // Returns every logged message whatever its level, even though the getter is named for
    // warnings.
    public List<APILogMessage> getWarnings() {
        return logMessages;
    }

    public APIResponse setWarnings(List<APILogMessage> warnings) {
        this.logMessages = warnings;
        return this;
    }

    public APIResponse log(APILogMessageType type, String message) {
        logMessages.add(new APILogMessage(type, message));
        return this;
    }

    public APIResponse trace(String message) {
        return log(APILogMessageType.TRACE, message);
    }

    public APIResponse debug(String message) {
        return log(APILogMessageType.DEBUG, message);
    }

    public APIResponse info(String message) {
        return log(APILogMessageType.INFO, message);
    }

    public APIResponse warn(String message) {
        return log(APILogMessageType.WARN, message);
    }

    public APIResponse error(String message) {
        return log(APILogMessageType.ERROR, message);
    }

    // Compares enum ordinals, from TRACE lowest to FATAL highest. With the default WARN level,
    // infoIfEnabled (ordinal 2 against 3) is dropped and errorIfEnabled (4 against 3) is appended.
    // A WARN message itself passes, since the test is >=.
    public APIResponse logIfEnabled(APILogMessageType type, String message) {
        if (type.ordinal() >= logLevel.ordinal()) {
            return log(type, message);
        } else return this;
    }

    public APIResponse traceIfEnabled(String message) {
        return logIfEnabled(APILogMessageType.TRACE, message);
    }

    public APIResponse debugIfEnabled(String message) {
        return logIfEnabled(APILogMessageType.DEBUG, message);
    }

    public APIResponse infoIfEnabled(String message) {
        return logIfEnabled(APILogMessageType.INFO, message);
    }

    public APIResponse warnIfEnabled(String message) {
        return logIfEnabled(APILogMessageType.WARN, message);
    }

    public APIResponse errorIfEnabled(String message) {
        return logIfEnabled(APILogMessageType.ERROR, message);
    }

    // The payload and the log level are left out of the text; only the result, the message and the
    // log messages appear.
    @Override
    public String toString() {
        return "APIResponse{" +
                "result='" + result + '\'' +
                ", message='" + message + '\'' +
                ", logMessages=" + logMessages +
                '}';
    }
}
