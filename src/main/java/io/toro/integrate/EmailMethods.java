/*
 * Sends mail over SMTP and reads mail over IMAP or POP3 by packing the server settings and
 * credentials into one URI string, which is handed to an injected EmailClient. The list-based
 * sendEmail turns Gloop address models into InternetAddress arrays and wraps attachment models in
 * DataSourceProxy. The one-liner overloads accept String, String[] or Collection recipients, fill
 * unused slots with null and all delegate to the twelve-argument overload. readEmail appends a
 * folder to the same kind of URI and wraps the received messages in an output model built from
 * READ_EMAIL_OUTPUT. Every static method uses the static emailClient, so an instance must be
 * constructed before any call.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.email.EmailClient;
import io.toro.integrate.core.exception.ToroException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataSource;
import javax.mail.EncodingAware;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

import org.springframework.beans.factory.annotation.Autowired;

public final class EmailMethods {

    /**
     * Static so the static methods can reach the injected client. It is null until the constructor
     * runs, and each later construction replaces it for every caller.
     */
    private static EmailClient emailClient;

    /**
     * Spring calls this once to create the bean; the only effect is publishing the client into the
     * static field.
     */
    @Autowired
    EmailMethods(final EmailClient emailClient) {
        EmailMethods.emailClient = emailClient;
    }

    /**
     * The recipient lists hold models with "address" and "personal" entries, and the attachment
     * models carry "inputStream", "outputStream", "contentType" and "name". A null to, cc, bcc or
     * attachments list is passed on as null rather than as an empty array. isHtml is forwarded so
     * the client can choose how to treat the body.
     */
    public static void sendEmail(@GloopParameter(choices = {"smtp", "smtps"}, allowNull = false, allowOtherValues = true) String protocol,
                                 String login,
                                 String password,
                                 @GloopParameter(choices = {"smtp.gmail.com", "smtp.mail.yahoo.com", "smtp-mail.outlook.com"}, allowOtherValues = true, allowNull = false) String server,
                                 @GloopParameter(choices = {"25", "465", "587"}, allowOtherValues = true) int port,
                                 @GloopParameter(allowNull = false) String from,
                                 @GloopObjectParameter("to#io.toro.integrate.email.Address[]{\n}") List<GloopModel> to,
                                 @GloopObjectParameter("cc#io.toro.integrate.email.Address[]{\n}") List<GloopModel> cc,
                                 @GloopObjectParameter("bcc#io.toro.integrate.email.Address[]{\n}") List<GloopModel> bcc,
                                 @GloopParameter(allowNull = false) String subject,
                                 @GloopParameter(defaultValue = "false") boolean isHtml,
                                 String body,
                                 @GloopObjectParameter("attachments#io.toro.integrate.email.DataSource[]{\n}") List attachments) throws ToroException {

        // The URI is built first, then the arguments are evaluated left to right: to, cc, bcc,
        // then attachments. The first address that fails stops the send before the client is
        // called.
        try {
            final String uri = buildUri(protocol, login, password, server, port);
            emailClient.sendMail(uri, from, parseGloopModelAddresses(to), parseGloopModelAddresses(cc), parseGloopModelAddresses(bcc), subject, body, parseDataSources(attachments), isHtml);

        } catch (UnsupportedEncodingException ex) {
            // Only address parsing throws this here, because a personal name that cannot be
            // encoded makes InternetAddress fail. It is rethrown as the method's declared
            // ToroException.
            throw new ToroException(ex);
        }
    }

    private static String buildUri(String protocol, String login, String password, String server, int port) {
        try {
            login = login == null ? "" : URLEncoder.encode(login, "UTF-8");
            password = password == null ? "" : URLEncoder.encode(password, "UTF-8");
            // protocol and server are inserted without encoding, so a null protocol or server
            // appears as the text "null".
            return protocol + "://" + login + ":" + password + "@" + server + ":" + port;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this path is not expected to
            // run; it only satisfies the checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a null list and an empty array for an empty list, keeping the input order.
     */
    private static InternetAddress[] parseGloopModelAddresses(List<GloopModel> gloopAddressArray) throws UnsupportedEncodingException {
        if (gloopAddressArray == null) return null;
        final List<InternetAddress> internetAddresses = new ArrayList<>();
        for (GloopModel address : gloopAddressArray) {
            // "address" becomes the mail address and "personal" the display name. A model without
            // "personal" yields null, which leaves the address with no display name.
            internetAddresses.add(new InternetAddress((String) address.get("address"), (String) address.get("personal")));
        }
        return internetAddresses.toArray(new InternetAddress[0]);
    }

    /**
     * A null list stays null. Otherwise each model is wrapped one-to-one, and the wrapper reads
     * the model's values only when the mail code asks for them.
     */
    private static List<DataSource> parseDataSources(List<GloopModel> dataSourceArray) {
        if (dataSourceArray == null) return null;

        return dataSourceArray.stream()
                .map(DataSourceProxy::new)
                .collect(Collectors.toList());
    }

    private static String[] parseEmailAddress(String key, Object value) throws ToroException {
        if (value == null) return null;

        if (value instanceof String[]) {
            return (String[]) value;
        } else if (value instanceof String) {
            return new String[] { (String) value };
        } else if (value instanceof Collection) {
            return ((Collection<String>) value).toArray(new String[0]);
        } else {
            // Any other type, such as an Integer passed as to, fails with "to must be String,
            // String[], or Collection<String>".
            throw new ToroException(key + " must be String, String[], or Collection<String>");
        }
    }

    /**
     * The annotation and the model built at the end both use READ_EMAIL_OUTPUT, so the declared
     * output shape and the returned one match. The delete and debug flags are passed straight to
     * the client.
     */
    @GloopObjectParameter(READ_EMAIL_OUTPUT)
    public static GloopModel readEmail(@GloopParameter(choices = {"imap", "imaps", "pop3", "pop3s"}, allowNull = false) String protocol,
                                       @GloopParameter(allowNull = false) String login,
                                       @GloopParameter String password,
                                       @GloopParameter(choices = {"imap.gmail.com", "pop.gmail.com", "imap-mail.outlook.com", "pop3.live.com", "imap.mail.yahoo.com", "pop.mail.yahoo.com"}, allowNull = false, allowOtherValues = true) String host,
                                       @GloopParameter(choices = {"993", "995"}, allowOtherValues = true) int port,
                                       @GloopParameter(choices = "INBOX", allowOtherValues = true) String folder,
                                       @GloopParameter(defaultValue = "false") boolean delete,
                                       @GloopParameter(defaultValue = "false") boolean debug) throws ToroException {
        String uri = buildUri(protocol, login, password, host, port);
        if (folder != null) {
            uri += "/" + folder;
        }
        final Message[] messages = emailClient.receiveMail(uri, delete, debug);

        // A fresh model is parsed from the doc on every call, so results of separate calls never
        // share state.
        final GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(READ_EMAIL_OUTPUT);
        final GloopModel messagesModel = (GloopModel) outputModel.get("messages");
        // The whole Message array from the client is stored as the value of the "messages" entry.
        messagesModel.setValue(messages);

        return outputModel;
    }

    /**
     * Adapts an attachment model to the DataSource the mail client expects. Each getter casts the
     * value under a fixed key, so a value of another type causes a ClassCastException at the
     * moment the mail code reads it.
     */
    private static class DataSourceProxy implements DataSource, EncodingAware {

        private GloopModel gloopModel;

        public DataSourceProxy(GloopModel gloopModel) {
            this.gloopModel = gloopModel;
        }

        /**
         * EncodingAware lets JavaMail use this Content-Transfer-Encoding as given instead of
         * picking one by scanning the data, so every attachment goes out base64-encoded.
         */
        @Override
        public String getEncoding() {
            return "base64";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return (InputStream) gloopModel.get("inputStream");
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return (OutputStream) gloopModel.get("outputStream");
        }

        @Override
        public String getContentType() {
            return (String) gloopModel.get("contentType");
        }

        @Override
        public String getName() {
            return (String) gloopModel.get("name");
        }

    }

    /**
     * The concatenation yields the doc
     * "output{\nmessages#io.toro.integrate.email.Message[]{\n}\n}", declaring an "output" model
     * with one "messages" array of Message entries. It is a compile-time constant, which is what
     * lets readEmail's annotation refer to it.
     */
    private static final String READ_EMAIL_OUTPUT = "output" +
            "{\n" +
            "messages#" + "io.toro.integrate.email.Message" + "[]{\n" +
            "}\n" +
            "}";

    @GloopParameter(value = "the body of the email (for chaining)")
    @GloopComment("<p>One-Liner method that sends an email</p>\n" + "" + "<pre>\n" + "String emailBody = 'hello world'\n" + "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" + "'fromMe@gmail.com', 'toYou@gmail.com', 'subject here' )\n" + "</pre>")
    @GloopHide
    public static String sendEmail(@GloopParameter(value = "the body of the email") String body, @GloopParameter(value = "protocol of the email server ( smtp / smtps )") String protocol, @GloopParameter(value = "email server login") String login, @GloopParameter(value = "email server password") String password, @GloopParameter(value = "email server hostname") String server, @GloopParameter(value = "email server port number") int port, @GloopParameter(value = "from address") String from, @GloopParameter(value = "to address (can be String, String[], or Collection&lt;String&gt;)") Object to, @GloopParameter(value = "email subject") String subject) throws ToroException {
        // Fills cc, bcc and attachments with null. Like every one-liner, it returns the body
        // unchanged so the call can be chained on a body string.
        return sendEmail(body, protocol, login, password, server, port, from, to, null, null, subject, null);
    }

    @GloopParameter(value = "the body of the email (for chaining)")
    @GloopComment("<p>One-Liner method that sends an email</p>\n" + "" + "<pre>\n" + "String emailBody = 'hello world'\n" + "def emailAttachments = ...\n" + "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" + "'fromMe@gmail.com', 'toYou@gmail.com', 'subject here', emailAttachments )\n" + "</pre>")
    @GloopHide
    public static String sendEmail(@GloopParameter(value = "the body of the email") String body, @GloopParameter(value = "protocol of the email server ( smtp / smtps )") String protocol, @GloopParameter(value = "email server login") String login, @GloopParameter(value = "email server password") String password, @GloopParameter(value = "email server hostname") String server, @GloopParameter(value = "email server port number") int port, @GloopParameter(value = "from address") String from, @GloopParameter(value = "to address (can be String, String[], or Collection&lt;String&gt;)") Object to, @GloopParameter(value = "email subject") String subject, @GloopParameter(value = "List of email attachments - optional") List<DataSource> attachments) throws ToroException {
        // Fills only cc and bcc with null and forwards the attachments list as given.
        return sendEmail(body, protocol, login, password, server, port, from, to, null, null, subject, attachments);
    }

    @GloopParameter(value = "the body of the email (for chaining)")
    @GloopComment("<p>One-Liner method that sends an email</p>\n" + "" + "<pre>\n" + "String emailBody = 'hello world'\n" + "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" + "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], null, 'subject here' )\n" + "</pre>")
    @GloopHide
    public static String sendEmail(@GloopParameter(value = "the body of the email") String body, @GloopParameter(value = "protocol of the email server ( smtp / smtps )") String protocol, @GloopParameter(value = "email server login") String login, @GloopParameter(value = "email server password") String password, @GloopParameter(value = "email server hostname") String server, @GloopParameter(value = "email server port number") int port, @GloopParameter(value = "from address") String from, @GloopParameter(value = "to address (can be String, String[], or Collection&lt;String&gt;)") Object to, @GloopParameter(value = "cc address (can be String, String[], or Collection&lt;String&gt;) - optional") Object cc, @GloopParameter(value = "email subject") String subject) throws ToroException {
        // Fills bcc and attachments with null, so a cc given in any accepted form is kept.
        return sendEmail(body, protocol, login, password, server, port, from, to, cc, null, subject, null);
    }

    @GloopParameter(value = "the body of the email (for chaining)")
    @GloopComment("<p>One-Liner method that sends an email</p>\n" + "" + "<pre>\n" + "String emailBody = 'hello world'\n" + "def emailAttachments = ...\n" + "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" + "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], 'subject here', emailAttachments )\n" + "</pre>")
    @GloopHide
    public static String sendEmail(@GloopParameter(value = "the body of the email") String body, @GloopParameter(value = "protocol of the email server ( smtp / smtps )") String protocol, @GloopParameter(value = "email server login") String login, @GloopParameter(value = "email server password") String password, @GloopParameter(value = "email server hostname") String server, @GloopParameter(value = "email server port number") int port, @GloopParameter(value = "from address") String from, @GloopParameter(value = "to address (can be String, String[], or Collection&lt;String&gt;)") Object to, @GloopParameter(value = "cc address (can be String, String[], or Collection&lt;String&gt;) - optional") Object cc, @GloopParameter(value = "email subject") String subject, @GloopParameter(value = "List of email attachments - optional") List<DataSource> attachments) throws ToroException {
        // Fills only bcc with null.
        return sendEmail(body, protocol, login, password, server, port, from, to, cc, null, subject, attachments);
    }

    @GloopParameter(value = "the body of the email (for chaining)")
    @GloopComment("<p>One-Liner method that sends an email</p>\n" + "" + "<pre>\n" + "String emailBody = 'hello world'\n" + "def emailAttachments = ...\n" + "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" + "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], null, 'subject here' )\n" + "</pre>")
    @GloopHide
    public static String sendEmail(@GloopParameter(value = "the body of the email") String body, @GloopParameter(value = "protocol of the email server ( smtp / smtps )") String protocol, @GloopParameter(value = "email server login") String login, @GloopParameter(value = "email server password") String password, @GloopParameter(value = "email server hostname") String server, @GloopParameter(value = "email server port number") int port, @GloopParameter(value = "from address") String from, @GloopParameter(value = "to address (can be String, String[], or Collection&lt;String&gt;)") Object to, @GloopParameter(value = "cc address (can be String, String[], or Collection&lt;String&gt;) - optional") Object cc, @GloopParameter(value = "bcc address (can be String, String[], or Collection&lt;String&gt;) - optional") Object bcc, @GloopParameter(value = "email subject") String subject) throws ToroException {
        // Fills only attachments with null, so the message goes out without files.
        return sendEmail(body, protocol, login, password, server, port, from, to, cc, bcc, subject, null);
    }

    @GloopParameter(value = "the body of the email (for chaining)")
    @GloopComment("<p>One-Liner method that sends an email</p>\n" + "" + "<pre>\n" + "String emailBody = 'hello world'\n" + "def emailAttachments = ...\n" + "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" + "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], null, 'subject\n" + "here',emailAttachments )\n" + "</pre>")
    @GloopHide
    public static String sendEmail(@GloopParameter(value = "the body of the email") String body, @GloopParameter(value = "protocol of the email server ( smtp / smtps )") String protocol, @GloopParameter(value = "email server login") String login, @GloopParameter(value = "email server password") String password, @GloopParameter(value = "email server hostname") String server, @GloopParameter(value = "email server port number") int port, @GloopParameter(value = "from address") String from, @GloopParameter(value = "to address (can be String, String[], or Collection&lt;String&gt;)") Object to, @GloopParameter(value = "cc address (can be String, String[], or Collection&lt;String&gt;) - optional") Object cc, @GloopParameter(value = "bcc address (can be String, String[], or Collection&lt;String&gt;) - optional") Object bcc, @GloopParameter(value = "email subject") String subject, @GloopParameter(value = "List of email attachments - optional") List<DataSource> attachments) throws ToroException {
        // Unlike the list-based sendEmail, the attachments here are already DataSource objects and
        // go to the client unwrapped. No isHtml flag is passed; a different sendMail overload is
        // called that takes String address arrays.
        final String uri = buildUri(protocol, login, password, server, port);

        final String[] toArray = parseEmailAddress("to", to);
        // to must yield at least one address, so null, an empty String[] or an empty collection is
        // rejected before anything is sent. A String is never empty at this point, because it
        // always becomes a one-element array.
        if (toArray == null || toArray.length == 0) throw new ToroException("You must specify a 'to' email address");

        final String[] ccArray = parseEmailAddress("cc", cc);
        // cc and bcc are optional: null stays null and goes to the client as such, while an
        // unsupported type still fails.
        final String[] bccArray = parseEmailAddress("bcc", bcc);

        emailClient.sendMail(uri, from, toArray, ccArray, bccArray, subject, body, attachments);
        // The body is returned only after sendMail has finished, so a failed send throws instead
        // of returning.
        return body;
    }

}
