/*
 * Runs a local GreenMail server for SMTP, IMAP and POP3 and a server with a "post" package whose
 * Groovy scripts send and read mail. Ports and passwords reach the scripts as invocation
 * parameters. Each test checks the result through GreenMail, or through what the read script
 * returns. The mailboxes are purged before each test so message counts start from zero.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailMethodsTest {

    private static GreenMail mail;
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port for each protocol. The tests later read the
        // actual ports back from GreenMail.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3")});
        mail.start();
        // This creates the one account that all the scripts log in to, both to send and to read.
        mail.setUser("bob@example.com", "bob@example.com", "p@ssword");
        Path post = TestServer.emptyHome().resolve("packages/post");
        TestServer.write(post.resolve("conf/package.xml").toFile(), "<esb-package id=\"post\"/>");
        // The string is the body. The two list entries are the To recipients, followed by one CC
        // and one BCC. The password and the port come from the invocation parameters.
        TestServer.write(post.resolve("code/post/Plain.groovy").toFile(), "'hello all'.sendEmail('smtp', 'bob@example.com', "
                + "password, '127.0.0.1', port as int, 'bob@example.com', ['ann@example.com', 'cy@example.com'], "
                + "'dee@example.com', 'eve@example.com', 'plain')\n");
        // The attachment is a GloopModel carrying a name, a content type and a stream, and the
        // true flag before the markup sends the body as HTML.
        TestServer.write(post.resolve("code/post/Rich.groovy").toFile(), "import io.toro.gloop.object.property.GloopModel\n"
                + "def model = { Map values -> def model = new GloopModel('item', true); values.each { model.put(it.key, it.value) }; model }\n"
                + "def notes = model(name: 'notes.txt', contentType: 'text/plain', inputStream: new ByteArrayInputStream('the notes'.bytes))\n"
                + "'smtp'.sendEmail('bob@example.com', 'p@ssword', '127.0.0.1', port as int, 'bob@example.com', "
                + "[model(address: 'ann@example.com')], null, null, 'rich', true, '<b>bold</b>', [notes])\n");
        // The protocol, the port and whether to delete come from the parameters. The subjects of
        // all fetched messages are joined with commas, so an empty mailbox yields an empty string.
        TestServer.write(post.resolve("code/post/Read.groovy").toFile(), "protocol.readEmail('bob@example.com', 'p@ssword', "
                + "'127.0.0.1', port as int, 'INBOX', delete as boolean, false).messages.getValue()*.getValue()*.subject.join(',')\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        mail.stop();
    }

    @BeforeEach
    void empty() throws Exception {
        mail.purgeEmailFromAllMailboxes();
    }

    private static Object run(String service, Map<String, Object> parameters) throws Throwable {
        // Every call goes to the post package, and the parameter map is copied into a mutable
        // HashMap before it is passed on.
        return CoreMethods.invoke("post", "groovy:post." + service, new HashMap<>(parameters));
    }

    @Test
    void mailIsSentToEachRecipientWithItsParts() throws Throwable {
        int smtp = mail.getSmtp().getPort();
        assertEquals("hello all", run("Plain", Map.of("port", smtp, "password", "p@ssword")));
        MimeMessage[] received = mail.getReceivedMessages();
        // There are four copies because two To, one CC and one BCC each get one, all holding the
        // same message.
        assertEquals(4, received.length);
        assertEquals("hello all", ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent());
        assertEquals("dee@example.com", received[0].getRecipients(Message.RecipientType.CC)[0].toString());
        // The BCC recipient receives the mail but is absent from the headers, so the BCC list is
        // null.
        assertEquals(null, received[0].getRecipients(Message.RecipientType.BCC));
        mail.purgeEmailFromAllMailboxes();
        run("Rich", Map.of("port", smtp));
        MimeMultipart rich = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
        // Part 0 is the HTML body and part 1 is the attachment, with its file name and text
        // content.
        assertTrue(rich.getBodyPart(0).isMimeType("text/html"));
        assertEquals("notes.txt", rich.getBodyPart(1).getFileName());
        assertEquals("the notes", rich.getBodyPart(1).getContent());

        // A send with a wrong password must fail as a ToroException rather than return the body.
        assertThrows(ToroException.class, () -> run("Plain", Map.of("port", smtp, "password", "wrong")));
    }

    @Test
    void mailIsReadOverImapAndPop3AndDeletedWhenAsked() throws Throwable {
        // The argument order is to, then from, so both messages land in the account's inbox.
        GreenMailUtil.sendTextEmail("bob@example.com", "ann@example.com", "first", "one", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("bob@example.com", "ann@example.com", "second", "two", mail.getSmtp().getServerSetup());
        int imap = mail.getImap().getPort();
        int pop3 = mail.getPop3().getPort();
        assertEquals("first,second", run("Read", Map.of("protocol", "imap", "port", imap, "delete", false)));
        // The POP3 read deletes what it fetches, so the third read over IMAP finds the inbox empty
        // and returns an empty string.
        assertEquals("first,second", run("Read", Map.of("protocol", "pop3", "port", pop3, "delete", true)));
        assertEquals("", run("Read", Map.of("protocol", "imap", "port", imap, "delete", false)));
    }
}
