/*
 * Writes a package office with Report, which just returns a string, and Users, which saves three
 * users and lists those not starting with "b". Users runs once before all tests. The tests call
 * UserGroupMethods directly and share these users and groups. The last test sets a Spring Security
 * authentication for each user in turn and checks who may invoke Report. clear empties the
 * security context after every test, so an authentication cannot carry over into the next one.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.exception.UserUnauthorizedException;
import io.toro.integrate.core.invocation.AccessControl;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.model.UserGroup;
import io.toro.integrate.core.service.ServiceGroup;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

class UserGroupMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Throwable {
        Path office = TestServer.emptyHome().resolve("packages/office");
        TestServer.write(office.resolve("conf/package.xml").toFile(), "<esb-package id=\"office\"/>");
        TestServer.write(office.resolve("code/office/Report.groovy").toFile(), "'the report'\n");
        // Each user gets the password "secret-" plus the name. findUsers keeps the users whose
        // closure returns true, so the expected result is "anna,cyril".
        TestServer.write(office.resolve("code/office/Users.groovy").toFile(), String.join("\n",
                "['anna', 'boris', 'cyril'].each { name -> io.toro.gloop.object.property.GloopObject.fromJson('{\"username\":\"' + name +",
                "    '\",\"password\":\"secret-' + name + '\",\"displayName\":\"' + name + '\",\"emailAddress\":\"' + name + '@example.com\",\"enabled\":true}').saveUser() }",
                "esb.findUsers { !it.username.startsWith('b') }.users.getValue()*.getValue()*.username.sort().join(',')", ""));
        server = TestServer.start();
        CoreMethods.invoke("office", "groovy:office.Users", new HashMap<>());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void clear() {
        // Clears the authentication set by aGroupRuleLetsItsMembersInvokeAService.
        SecurityContextHolder.clearContext();
    }

    private static User user(GloopModel output) {
        // Anything under "user" that is not a User becomes null, which is how the not-found and
        // wrong-password cases are asserted.
        Object user = ((GloopModel) output.get("user")).getValue();
        return user instanceof User ? (User) user : null;
    }

    private static List<String> groups(String name) throws Exception {
        // Sorted group names; the user must exist, or this throws a NullPointerException.
        return user(UserGroupMethods.findUser(name)).getUserGroups().stream().map(UserGroup::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void usersAreSavedFoundAndDeleted() throws Throwable {
        // Running the script a second time must still list each name once.
        assertEquals("anna,cyril", CoreMethods.invoke("office", "groovy:office.Users", new HashMap<>()));
        User ann = user(UserGroupMethods.findUser("anna"));
        // The stored password is a bcrypt hash ("$2a$"), never the plain text.
        assertTrue(ann.getPassword().startsWith("$2a$"), ann.getPassword());
        assertEquals("anna", user(UserGroupMethods.findUser("anna", "secret-anna")).getUsername());
        assertNull(user(UserGroupMethods.findUser("anna", "wrong")));
        assertEquals("boris", user(UserGroupMethods.findUserByEmail("boris@example.com")).getUsername());
        // cyril is deleted by id; the other tests do not rely on cyril.
        UserGroupMethods.deleteUser(user(UserGroupMethods.findUser("cyril")).getId());
        assertNull(user(UserGroupMethods.findUser("cyril")));
    }

    @Test
    void usersJoinAndLeaveGroups() throws Exception {
        for (String group : new String[] {"north", "south", "west"}) {
            UserGroupMethods.saveGroup(group);
        }
        assertTrue(UserGroupMethods.groupExists("north"));
        // Only the groups that exist are returned, in the order asked; east was never saved.
        assertEquals(List.of("north", "west"), UserGroupMethods.groupsExist(List.of("north", "east", "west")));
        assertTrue(UserGroupMethods.findGroups().containsAll(List.of("north", "south", "west")));
        for (String group : new String[] {"north", "south", "west"}) {
            UserGroupMethods.addUserToGroup("boris", group);
        }
        UserGroupMethods.removeUserFromGroup("boris", "south");
        assertEquals(List.of("north", "west"), groups("boris"));
        // Deleting a group also removes boris's membership in it.
        UserGroupMethods.deleteGroup("west");
        assertEquals(List.of("north"), groups("boris"));
        assertTrue(!UserGroupMethods.groupExists("west"));
    }

    @Test
    void aTokenIsIssuedAndFoundAgain() throws Exception {
        OAuth2AccessToken issued = (OAuth2AccessToken) ((GloopModel) UserGroupMethods.generateToken("anna").get("token")).getValue();
        assertNotNull(issued.getValue());
        assertEquals(issued, ((GloopModel) UserGroupMethods.findOAuth2AccessTokenByUserId("anna").get("token")).getValue());
        // Expects 1, which holds while no other test issues a token for anna.
        assertEquals(1, user(UserGroupMethods.findUser("anna")).getTokenIssuedCounter());
    }

    @Test
    void aGroupRuleLetsItsMembersInvokeAService() throws Throwable {
        UserGroupMethods.saveGroup("board");
        UserGroupMethods.addUserToGroup("anna", "board");
        // A user named like the group, used to show that the group rule admits members and not a
        // same-named user.
        UserGroupMethods.saveUser((GloopModel) GloopObject.fromJson("{\"username\":\"board\",\"password\":\"secret-board\","
                + "\"displayName\":\"board\",\"emailAddress\":\"board@example.com\",\"enabled\":true}"));
        ServiceGroup report = CoreMethods.<ServiceInvoker>bean("serviceInvoker").getServiceGroup(TestServer.getPackage("office"),
                "groovy:office.Report");
        // The rule names the unknown user "ghost" and the group "board". The test expects the
        // groups to be kept and the users list to end up empty or absent.
        report.savePermissions(new AccessControl(List.of("ghost"), List.of("board")));
        assertEquals(List.of("board"), report.getPermissions().get("groups"));
        assertTrue(report.getPermissions().getOrDefault("users", List.of()).isEmpty());

        for (String name : new String[] {"anna", "boris", "board"}) {
            User user = user(UserGroupMethods.findUser(name));
            // Authenticates as each user with null credentials and the authorities of the stored
            // user.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(name, null, user.getAuthorities()));
            if (name.equals("anna")) {
                // Only anna, a member of board, may invoke Report; boris and the user board must
                // get UserUnauthorizedException.
                assertEquals("the report", CoreMethods.invoke("office", "groovy:office.Report"));
            } else {
                assertThrows(UserUnauthorizedException.class, () -> CoreMethods.invoke("office", "groovy:office.Report"));
            }
        }
    }
}
