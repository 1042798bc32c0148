/*
 * Carries an API error as an unchecked exception that also serves as the error body for JSON and
 * XML. The body holds a result marker that starts as ERROR, an HTTP status to answer with, an
 * optional custom code and payload, log messages and per-field error lists. Callers build it
 * through the constructors and the chaining setters, then throw it. Field errors come from a map,
 * from a Spring BindingResult whose messages are resolved through the web context's MessageSource,
 * or one at a time through addFieldError. They are kept in a TreeMap, so they come out sorted by
 * field name.
 */
package io.toro.integrate.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.toro.integrate.StringMethods;
import io.toro.integrate.context.BeanSupplier;
import io.toro.integrate.context.WebApplicationContextHolder;
import io.toro.integrate.core.util.PropertiesManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * <p>This Response will contain an Error definition that can be converted to JSON or XML.</p>
 * <ul>
 *     <li><strong>result</strong>: will contain ERROR</li>
 *     <li><strong>payload</strong>: may be any body passed</li>
 *     <li><strong>errorMessages</strong>: may contain one or more error messages</li>
 *     <li><strong>fieldErrors</strong>: may contain errors per field</li>
 * </ul>
 *
 */
@XmlRootElement
@XmlAccessorType(value = XmlAccessType.PROPERTY)
@XmlType(propOrder = {"result", "apiErrorCode", "message", "payload", "errorMessages", "fieldErrors"})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class APIException extends RuntimeException {
    /** Result code to include on the payload */
    private String result = "ERROR";
    /** HTTP Error Code to set on the Response */
    private int httpErrorCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
    /** Custom Error Code for a Response */
    private int apiErrorCode = -1;
    /** Custom payload for a Response */
    private Object payload;
    /** Log messages in case of an error */
    private List<APILogMessage> logMessages = new LinkedList<>();
    /** Field Errors */
    private TreeMap<String, LinkedList<String>> fieldErrors = new TreeMap<>();
    /** Stack Trace */
    private StackTraceElement[] stackTrace;

    public APIException() {
    }

    // The message is a String.format pattern. Overload resolution prefers the non-varargs
    // constructors, so new APIException("x") uses the plain message constructor and new
    // APIException("x", 404) the status constructor; only extra or non-matching arguments land
    // here.
    public APIException(final String message, final Object... args) {
        super(String.format(message, args));
    }

    public APIException(Throwable exception) {
        super(exception);
    }

    public APIException(final String message, HttpStatus status) {
        this(message, status.value());
    }

    public APIException(final String message, final int httpErrorCode) {
        super(message);
        this.httpErrorCode = httpErrorCode;
    }

    public APIException(final String message, final int httpErrorCode, final Object payload) {
        this(message, httpErrorCode);
        this.payload = payload;
    }

    public APIException(final String message, final int httpErrorCode, final Throwable cause) {
        super(message, cause);
        this.httpErrorCode = httpErrorCode;
    }

    public APIException(final String message) {
        super(message);
    }

    public APIException(final String message, final int httpErrorCode, final int apiErrorCode) {
        super(message);
        this.httpErrorCode = httpErrorCode;
        this.apiErrorCode = apiErrorCode;
    }

    // Replaces the default empty list with the caller's list, so later addErrorMessage calls
    // append to that list.
    public APIException(final String message, final int httpErrorCode, final int apiErrorCode, final List<APILogMessage> logMessages) {
        super(message);
        this.httpErrorCode = httpErrorCode;
        this.apiErrorCode = apiErrorCode;
        this.logMessages = logMessages;
    }

    public APIException(final String message, final int httpErrorCode, final int apiErrorCode, final List<APILogMessage> logMessages, final Map<String, LinkedList<String>> fieldErrors) {
        super(message);
        this.httpErrorCode = httpErrorCode;
        this.apiErrorCode = apiErrorCode;
        this.logMessages = logMessages;
        setFieldErrors(fieldErrors);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    // Kept out of the XML element, which is why propOrder lists apiErrorCode but not the HTTP
    // status.
    @XmlTransient
    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public APIException setHttpErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
        return this;
    }

    @XmlElement
    public int getApiErrorCode() {
        return apiErrorCode;
    }

    public APIException setApiErrorCode(int apiErrorCode) {
        this.apiErrorCode = apiErrorCode;
        return this;
    }

    @XmlElement
    public Object getPayload() {
        return payload;
    }

    public APIException setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    // Exposes logMessages under the name errorMessages used in propOrder.
    @XmlElement
    public List<APILogMessage> getErrorMessages() {
        return logMessages;
    }

    public void setErrorMessages(List<APILogMessage> errorMessages) {
        this.logMessages = errorMessages;
    }

    @XmlElement
    public Map<String, LinkedList<String>> getFieldErrors() {
        return fieldErrors;
    }

    // Overridden only to mark the cause XmlTransient, so it stays out of the XML body.
    @Override
    @XmlTransient
    public synchronized Throwable getCause() {
        return super.getCause();
    }

    // Each key has its first "properties[" swapped for "properties-" through
    // StringMethods.replaceOnce, and then "]", "'" and "[" are passed to StringMethods.remove in
    // that order. Entries are put into the existing map, so a key already present loses its old
    // list, and the caller's list object is stored as the value.
    public APIException setFieldErrors(Map<String, LinkedList<String>> fieldErrors) {
        for (String key: fieldErrors.keySet()) {
            this.fieldErrors.put(StringMethods.remove(StringMethods.remove(StringMethods.remove(
                    StringMethods.replaceOnce(key, "properties[", "properties-"),
                    "]"), "'"), "["), fieldErrors.get(key));
        }
        return this;
    }

    @JsonIgnore
    public APIException setFieldErrors(BindingResult result) {
        // A fresh memoized supplier is made on each call, so the MessageSource is looked up once
        // for the whole loop below. It yields null unless WebApplicationContextHolder holds a
        // context.
        Supplier<MessageSource> messageSource = BeanSupplier.memoized(MessageSource.class,
                WebApplicationContextHolder.supplier());
        Locale locale =  new Locale(PropertiesManager.getProperty("locale"));
        // Add errors to the map
        Multimap<String, FieldError> fieldErrors = Multimaps.index(result.getFieldErrors(), FieldError::getField);
        // Multimaps.index groups the FieldErrors by field name and keeps their order within each
        // field, so two errors on "port" yield two messages in the "port" list. Each resolved
        // message then goes through addFieldError, which cleans the message text rather than the
        // field name.
        for (Map.Entry<String, FieldError> entry : fieldErrors.entries()) {
            addFieldError(entry.getKey(), messageSource.get().getMessage((MessageSourceResolvable) entry.getValue(), locale));
        }
        return this;
    }

    public APIException addErrorMessage(String errorMessage) {
        logMessages.add(new APILogMessage(APILogMessageType.ERROR, errorMessage.toString()));
        return this;
    }

    // Appends to the list for name, creating that list on first use. The same replaceOnce and
    // remove chain as setFieldErrors(Map) is applied to the message, while the name is stored as
    // given.
    public APIException addFieldError(String name, String error) {
        List<String> fieldErrorList = fieldErrors.computeIfAbsent(name, k -> new LinkedList<>());
        fieldErrorList.add(StringMethods.remove(StringMethods.remove(StringMethods.remove(
                StringMethods.replaceOnce(error,"properties[", "properties-"), "]"), "'"), "["));
        return this;
    }

    @Override
    @XmlElement
    public String getMessage() {
        return super.getMessage();
    }

    // Starts from the usual class name and message, then appends one line per log message and one
    // per field error, walking the fields in TreeMap key order.
    @Override
    public String toString() {
        String string = super.toString();
        if (logMessages != null) {
            for (APILogMessage logMessage : logMessages) {
                string = string + "\n Log Message: " + logMessage.getMessage();
            }
        }
        if (fieldErrors != null) {
            for (Map.Entry<String, LinkedList<String>> entry : fieldErrors.entrySet()) {
                for (String fieldErrorMessage : entry.getValue()) {
                    string = string + "\n Field Error ( " + entry.getKey() + " ):" + fieldErrorMessage;
                }
            }
        }
        return string;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return null;
    }
}
