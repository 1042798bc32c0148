package io.toro.integrate.core.email;

import io.toro.integrate.core.exception.ToroException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends and reads email with JavaMail. The server is named by a URI
 * {@code protocol://login:password@host:port[/folder]} whose login and password are URL-encoded:
 * smtp or smtps to send, imap, imaps, pop3 or pop3s to read.
 */
public class JavaMailEmailClient implements EmailClient {

    /** Reads the folder of the URI (INBOX by default); with {@code delete} set, what was read is deleted. */
    @Override
    public Message[] receiveMail(String uri, boolean delete, boolean debug) throws ToroException {
        URLName url = new URLName(uri);
        Session session = Session.getInstance(new Properties());
        session.setDebug(debug);
        try (Store store = session.getStore(url.getProtocol())) {
            store.connect(url.getHost(), url.getPort(), url.getUsername(), url.getPassword());
            Folder folder = store.getFolder(StringUtils.defaultIfEmpty(url.getFile(), "INBOX"));
            folder.open(delete ? Folder.READ_WRITE : Folder.READ_ONLY);
            List<Message> messages = new ArrayList<>();
            for (Message message : folder.getMessages()) {
                messages.add(new MimeMessage((MimeMessage) message));
                if (delete) {
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }
            folder.close(delete);
            return messages.toArray(new Message[0]);
        } catch (MessagingException e) {
            throw new ToroException("Unable to read mail from [" + url.getHost() + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public Message[] receiveMail(String uri, boolean delete) throws ToroException {
        return receiveMail(uri, delete, false);
    }

    /** Sends a text or HTML mail, with the attachments named by their data sources, from {@code from}. */
    @Override
    public void sendMail(String uri, String from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc,
            String subject, String text, List<DataSource> attachments, boolean html) throws ToroException {
        URLName url = new URLName(uri);
        Properties properties = new Properties();
        properties.put("mail." + url.getProtocol() + ".starttls.enable", String.valueOf("smtp".equals(url.getProtocol())));
        properties.put("mail." + url.getProtocol() + ".auth", String.valueOf(StringUtils.isNotEmpty(url.getUsername())));
        Session session = Session.getInstance(properties);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, to);
            message.setRecipients(Message.RecipientType.CC, cc);
            message.setRecipients(Message.RecipientType.BCC, bcc);
            message.setSubject(subject);
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(text == null ? "" : text, html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
            MimeMultipart content = new MimeMultipart(body);
            if (attachments != null) {
                for (DataSource attachment : attachments) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(attachment));
                    part.setFileName(attachment.getName());
                    content.addBodyPart(part);
                }
            }
            message.setContent(content);
            message.saveChanges();
            try (Transport transport = session.getTransport(url.getProtocol())) {
                if (StringUtils.isNotEmpty(url.getUsername())) {
                    transport.connect(url.getHost(), url.getPort(), url.getUsername(), url.getPassword());
                } else {
                    transport.connect(url.getHost(), url.getPort(), null, null);
                }
                transport.sendMessage(message, message.getAllRecipients());
            }
        } catch (MessagingException e) {
            throw new ToroException("Unable to send mail through [" + url.getHost() + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public void sendMail(String uri, String from, String[] to, String[] cc, String[] bcc, String subject, String text,
            List<DataSource> attachments) throws ToroException {
        try {
            sendMail(uri, from, addresses(to), addresses(cc), addresses(bcc), subject, text, attachments, false);
        } catch (AddressException e) {
            throw new ToroException("Invalid address: " + e.getMessage(), e);
        }
    }

    private static InternetAddress[] addresses(String[] addresses) throws AddressException {
        return addresses == null ? null : InternetAddress.parse(String.join(",", addresses));
    }

    @Override
    public void sendMail(String uri, String from, String[] to, String[] cc, String[] bcc, String subject, String text)
            throws ToroException {
        sendMail(uri, from, to, cc, bcc, subject, text, null);
    }

    @Override
    public void sendMail(String uri, String from, String[] to, String[] cc, String subject, String text,
            List<DataSource> attachments) throws ToroException {
        sendMail(uri, from, to, cc, null, subject, text, attachments);
    }

    @Override
    public void sendMail(String uri, String from, String[] to, String[] cc, String subject, String text) throws ToroException {
        sendMail(uri, from, to, cc, null, subject, text, null);
    }

    @Override
    public void sendMail(String uri, String from, String[] to, String subject, String text, List<DataSource> attachments)
            throws ToroException {
        sendMail(uri, from, to, null, null, subject, text, attachments);
    }

    @Override
    public void sendMail(String uri, String from, String[] to, String subject, String text) throws ToroException {
        sendMail(uri, from, to, null, null, subject, text, null);
    }
}
