/*
 * Gives scripts Jabber (XMPP) messaging over connections that started endpoints of the current
 * package already own. Almost every public method first calls getJabberConnection, which finds the
 * endpoint by name in the package returned by GroovyMethods.getPackage(), requires it to be
 * started, and asks the shared JabberConnectionManager for its connection. The connection is then
 * used directly or wrapped in a Smack Chat or MultiUserChat that may be handed to a Groovy
 * closure. Smack and XMPP failures are rethrown as ToroException. createJabberConnection is the
 * exception: it builds a new connection from a map without any endpoint or manager.
 */
package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jabber.JabberConnectionManager;
import io.toro.integrate.core.jabber.model.JabberConnection;

import java.io.IOException;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.springframework.beans.factory.annotation.Autowired;

public final class JabberMethods {
    /**
     * Static so the static script methods can reach it; it is set only by the autowired
     * constructor, so that bean must exist before any endpoint-based method runs.
     */
    private static JabberConnectionManager jabberConnectionManager;

    @Autowired
    /*default*/ JabberMethods( JabberConnectionManager esbJabberConnectionManager ) {
        JabberMethods.jabberConnectionManager = esbJabberConnectionManager;
    }

    /**
     * Fails in three distinct steps, each with its own ToroException message: no endpoint with
     * that name in the current package, an endpoint that is not started, and a started endpoint
     * for which the manager has no connection.
     */
    private static JabberConnection getJabberConnection( String endpointName ) throws ToroException {
        ESBPackage esbPackage = GroovyMethods.getPackage();
        Endpoint ep = esbPackage.getEndpoint( endpointName );

        if( ep == null ) {
            throw new ToroException( "Endpoint not found in Integrate package" );
        }

        if( !ep.isStarted() ) {
            throw new ToroException( "Endpoint not started. Please start the jabber endpoint" );
        }

        JabberConnection connection = jabberConnectionManager.getConnection( ep );

        if( connection == null ) {
            throw new ToroException( "Jabber connection not found. Make sure endpoint exist and started." );
        }

        return connection;
    }

    @GloopComment(
            "<p>Send a message to a user. This will reuse the Jabber connection created by the endpoint.</p>\n" +
            "<p><b>NOTE:</b> Endpoint must be started before using this method </p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'endPoint'.sendMessage( 'abcd123', 'this is a sample message' )\n" +
            "</pre>" )
    public static void sendMessage( @GloopParameter( "endpoint name in the current package" ) String endpointName,
                                    @GloopParameter( "jabber id of the receiver" ) String jid,
                                    @GloopParameter( "The message to send" ) String message ) throws ToroException {
        JabberConnection connection = getJabberConnection( endpointName );
        try {
            // The endpoint's existing connection is reused, not opened per call; a SmackException
            // from sending is wrapped so callers only see ToroException.
            connection.sendMessage( jid, message );
        } catch( SmackException e ) {
            throw new ToroException( e );
        }
    }

    @GloopComment(
            "<p>Invoke a closure passing a {@link Chat} created from jabber connection.</p>\n<p><b>NOTE:</b> Endpoint must be started before using this method</p>\n" +
            "</p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'endpoint'.jabberChat('123') {\n" +
            "             reply -> 'this is a sample'\n" +
            "         }\n" +
            "</pre>" )
    public static void jabberChat( @GloopParameter( "endpoint name in the current package" ) String endpointName,
                                   @GloopParameter( "jabber id of the user" ) String jid,
                                   @GloopParameter( "the closure to invoke" ) Closure closure ) throws ToroException {
        // The endpoint connection is given straight to Smack's ChatManager, so JabberConnection
        // serves here as a Smack connection; a new Chat with the given user is created on each
        // call.
        Chat chat = ChatManager.getInstanceFor( getJabberConnection( endpointName ) ).createChat( jid );

        try {
            closure.call( chat );
        } finally {
            // Runs in finally, so the Chat is closed even when the closure throws; the closure's
            // return value is ignored.
            chat.close();
        }
    }

    @GloopComment(
            "<p>Send group message to a chatroom. This will reuse the Jabber connection created by the endpoint.</p>\n" +
            "<p><b>NOTE:</b> Endpoint must be started before using this method </p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'endpoint'.sendGroupMessage( 'sampleNickname' , 'room1408' , true, ' this a sample message' )\n" +
            "</pre>" )
    public static void sendGroupMessage( @GloopParameter( "endpoint name in the current package" ) String endpointName,
                                         @GloopParameter( "name in the chatroom" ) String nickname,
                                         @GloopParameter( "jabber id of the chatroom" ) String roomJID,
                                         @GloopParameter(
                                                 "Leave chatroom after message delivery" ) boolean leaveOnFinish,
                                         @GloopParameter( "The message to send" ) String message ) throws ToroException {
        // Convenience overload for rooms without a password: it passes null as the password to the
        // six-argument version, which does the join, send and optional leave.
        sendGroupMessage( endpointName, nickname, null, roomJID, leaveOnFinish, message );
    }

    @GloopComment(
            "<p>Send group message to a chatroom. This will reuse the Jabber connection created by the endpoint.</p>\n" +
            "<p><b>NOTE:</b> Endpoint must be started before using this method</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'endpoint'.sendGroupMessage( 'john' , 'room1408' , true, ' this a sample message' )\n" +
            "</pre>" )
    public static void sendGroupMessage( @GloopParameter( "endpoint name in the current package" ) String endpointName,
                                         @GloopParameter( "name in the chatroom" ) String nickname,
                                         @GloopParameter( "password of the chatroom" ) String password,
                                         @GloopParameter( "jabber id of the chatroom" ) String roomJID,
                                         @GloopParameter(
                                                 "Leave chatroom after message delivery" ) boolean leaveOnFinish,
                                         @GloopParameter( "The message to send" ) String message ) throws ToroException {
        MultiUserChat chat = MultiUserChatManager.getInstanceFor( getJabberConnection( endpointName ) ).getMultiUserChat(
                roomJID );

        try {
            // The room must be joined under the nickname before sending; a SmackException or
            // XMPPErrorException from join or send is wrapped in ToroException.
            chat.join( nickname, password );
            chat.sendMessage( message );
        } catch( SmackException | XMPPException.XMPPErrorException e ) {
            throw new ToroException( e );
        } finally {
            // Leaving happens in finally, so with leaveOnFinish true it is attempted even after a
            // failed join or send; a NotConnectedException from leave is swallowed so it cannot
            // replace the original error or fail a delivered message.
            try {
                if( leaveOnFinish ) {
                    chat.leave();
                }
            } catch( SmackException.NotConnectedException ignored ) {
            }
        }
    }

    @GloopComment(
            "<p>Invoke a closure passing a {@link MultiUserChat} created from jabber connection.</p>\n" +
            "<p><b>NOTE:</b> Endpoint must be started before using this method </p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'endpoint'.sendGroupMessage( 'room1408' ) { message ->\n" +
            "         'this is a sample message'\n" +
            "     }\n" +
            "</pre>" )
    public static void jabberGroupchat( @GloopParameter( "endpoint name in the current package" ) String endpointName,
                                        @GloopParameter( "jabber id of the chatroom" ) String roomJID,
                                        @GloopParameter( "the closure to invoke" ) Closure closure ) throws ToroException {
        // The MultiUserChat for the room is passed to the closure as obtained from the manager; no
        // join, leave or close happens here, so the closure is responsible for the room's state.
        closure.call(
                MultiUserChatManager.getInstanceFor( getJabberConnection( endpointName ) ).getMultiUserChat( roomJID ) );
    }

    @GloopComment(
            "<p>Invoke a closure passing a {@link JabberConnection} created from jabber connection.</p> <p><b>WARNING:</b>\n" +
            "Avoid disconnecting the connection. To properly disconnect connection please stop the endpoint. <p>If connection\n" +
            "is closed this attempts to reconnect the connection.</p> <p><b>NOTE:</b> Endpoint must be started to use jabber\n" +
            "connection</br> <p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'endpoint'.jabber( ) { message ->\n" +
            "         'this is a sample message'\n" +
            "     }\n" +
            "</pre>" )
    public static void jabber( @GloopParameter( "endpoint name in the current package" ) String endpointName,
                               @GloopParameter(
                                       "The closure to execute, with the JabberConnection being passed in" ) Closure closure ) throws ToroException {
        JabberConnection connection = getJabberConnection( endpointName );
        // The closure gets the endpoint's live connection itself, so anything it does, including
        // disconnecting, affects every other user of that endpoint.
        closure.call( connection );

        // Checked only after the closure returns normally: a connection the closure left
        // disconnected is reconnected, with connect failures wrapped in ToroException; if the
        // closure throws, no reconnect is attempted.
        if( !connection.isConnected() ) {
            try {
                connection.connect();
            } catch( SmackException | IOException | XMPPException e ) {
                throw new ToroException( e );
            }
        }
    }

    @GloopParameter( "{@link JabberConnection}" )
    @GloopComment(
            "<p>Creates a jabber connection based on the map configuration</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     Map configuration = [ serviceName : 'sampleService' , username: 'toro', password: 'toro']\n" +
            "     def jabberConnection = 'example'.createJabberConnection(  configuration ) {\n" +
            "         message -> 'this is a sample'\n" +
            "     }\n" +
            "</pre>" )
    public static JabberConnection createJabberConnection(
            @GloopParameter( "name of the connection to be created" ) String name,
            @GloopParameter( "configuration for jabber connection" ) Map configuration,
            @GloopParameter( "do more stuff on jabber connection (eg. send a message )" ) Closure closure ) throws ToroException {
        // Built only from the name and configuration map, with no endpoint lookup and no
        // registration in the manager, so the caller owns the returned connection; the closure is
        // optional and runs before the connection is returned.
        JabberConnection connection = new JabberConnection( name, configuration );
        if( closure != null ) {
            closure.call( connection );
        }
        return connection;
    }

    @GloopParameter( "{@link JabberConnection}" )
    @GloopComment(
            "<p>Creates a jabber connection based on the map configuration</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     Map configuration = [ serviceName : 'sampleService' , username: 'toro', password: 'toro']\n" +
            "     def jabberConnection = 'example'.createJabberConnection( configuration )\n" +
            "</pre>" )
    public static JabberConnection createJabberConnection(
            @GloopParameter( "name of the connection to be created" ) String name,
            @GloopParameter( "configuration for jabber connection" ) Map configuration ) throws ToroException {
        // Delegates with a null closure, which makes the three-argument version skip the closure
        // call and just return the new connection.
        return createJabberConnection( name, configuration, null );
    }
}
