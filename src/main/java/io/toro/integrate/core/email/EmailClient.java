package io.toro.integrate.core.email;

import io.toro.integrate.core.exception.ToroException;

import java.util.List;

import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * The email client.
 */
public interface EmailClient {

    /**
     * Read messages from the given IMAP/POP server.
     *
     * @param folderName      the folder name.
     * @param unreadMessages  <code>true</code> fetches all unread messages and
     *                        <code>false</code> fetches all messages.
     * @return the messages in a <code>Message</code> array.
     * @throws ToroException if any exception occurs.
     */
    public Message[] receiveMail(String folderName, boolean unreadMessages)
            throws ToroException;

    /**
     * Read messages from the given IMAP/POP server.
     *
     * @param folderName      the folder name.
     * @param unreadMessages  <code>true</code> fetches all unread messages and
     *                        <code>false</code> fetches all messages.
     * @param markAsRead      whether to mark the messages as read.
     * @return the messages in a <code>Message</code> array.
     * @throws ToroException if any exception occurs.
     */
    public Message[] receiveMail(String folderName, boolean unreadMessages, boolean markAsRead)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from         from email address.
     * @param replyTo      reply to address.
     * @param to           multiple to email addresses.
     * @param subject      email subject.
     * @param text         email text.
     * @param attachments  attachments.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(final String from, final String replyTo,
                         final String[] to, final String subject, final String text,
                         final List<DataSource> attachments)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from     from email address.
     * @param replyTo  reply to address.
     * @param to       multiple to email addresses.
     * @param subject  email subject.
     * @param text     email text.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(String from, String replyTo, String[] to, String subject,
                         String text)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from         from email address.
     * @param replyTo      reply to address.
     * @param to           multiple to email addresses.
     * @param cc           cc email addresses.
     * @param subject      email subject.
     * @param text         email text.
     * @param attachments  attachments.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(final String from, final String replyTo,
                         final String[] to, final String[] cc, final String subject,
                         final String text, final List<DataSource> attachments)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from     from email address.
     * @param replyTo  reply to address.
     * @param to       multiple to email addresses.
     * @param cc       cc email addresses.
     * @param subject  email subject.
     * @param text     email text.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(String from, String replyTo, String[] to, String[] cc,
                         String subject, String text)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from         from email address.
     * @param replyTo      reply to address.
     * @param to           multiple to email addresses.
     * @param cc           cc email addresses.
     * @param bcc          bcc email addresses.
     * @param subject      email subject.
     * @param text         email text.
     * @param attachments  attachments.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(final String from, final String replyTo,
                         final String[] to, final String[] cc, final String[] bcc,
                         final String subject, final String text,
                         final List<DataSource> attachments)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from     from email address.
     * @param replyTo  reply to address.
     * @param to       multiple to email addresses.
     * @param cc       cc email addresses.
     * @param bcc      bcc email addresses.
     * @param subject  email subject.
     * @param text     email text.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(String from, String replyTo, String[] to, String[] cc, String[] bcc,
                         String subject, String text)
            throws ToroException;

    /**
     * Send an email.
     *
     * @param from         from email address.
     * @param replyTo      reply to address.
     * @param to           to email addresses.
     * @param cc           cc email addresses.
     * @param bcc          bcc email addresses.
     * @param subject      email subject.
     * @param text         email text.
     * @param attachments  attachments.
     * @param htmlMessage  whether the text is HTML.
     * @throws ToroException if any exception occurs.
     */
    public void sendMail(final String from, final String replyTo,
                         final InternetAddress[] to, final InternetAddress[] cc,
                         final InternetAddress[] bcc, final String subject,
                         final String text, final List<DataSource> attachments, boolean htmlMessage)
            throws ToroException;

}
