/*
 * Tests monitor rules, invoke limits and cost recording against a running server with two
 * packages. In limits, the Guarded script can sign in a user, then asks esb.canExecute whether the
 * call may go ahead. In costs, the Costly script sets its invoke cost and adds to it. Rules are
 * saved through MonitorMethods wrapped in a GloopModel, invokes go over HTTP, and records polls
 * the monitor search until invokes show up. The server and its saved rules are shared by all
 * tests, so each test uses its own rule names and packages.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.monitor.Rule;
import io.toro.integrate.core.monitoring.MonitorInvoke;
import io.toro.integrate.core.permissions.model.MonitorRule;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.model.search.MonitorBill;
import io.toro.integrate.core.permissions.model.search.ServiceInvoke;
import io.toro.integrate.core.service.PackageServiceMeta;
import io.toro.integrate.core.service.ServiceGroupMeta;
import io.toro.integrate.core.service.ServiceMeta;
import io.toro.integrate.core.solr.model.search.SearchResult;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MonitorMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        Path packages = TestServer.emptyHome().resolve("packages");
        for (String name : new String[] {"limits", "costs"}) {
            TestServer.write(packages.resolve(name + "/conf/package.xml").toFile(), "<esb-package id=\"" + name + "\"/>");
        }
        // When the request has a user parameter, that user becomes the authenticated principal, so
        // limits counted per caller see a different caller. The test expects canExecute to throw
        // when a limit is exceeded; otherwise the script answers ok.
        TestServer.write(packages.resolve("limits/code/limits/Guarded.groovy").toFile(),
                "if (binding.hasVariable('user')) { org.springframework.security.core.context.SecurityContextHolder.context.authentication ="
                + " new org.springframework.security.authentication.UsernamePasswordAuthenticationToken(user, null, []) }\n"
                + "esb.canExecute(request, response, 'limits', null, 'groovy:limits.Guarded', 'main', request.requestURI)\n'ok'\n");
        // Sets the cost to 1.5 and adds 0.25, so each invoke should be recorded at 1.75.
        TestServer.write(packages.resolve("costs/code/costs/Costly.groovy").toFile(),
                "esb.setMonitorCost(request, 1.5d)\nesb.addMonitorCost(request, 0.25d)\n'charged'\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds an enabled rule for one package and its Main service that applies to everyone over a
     * rolling period. perMinute becomes the invoke limit.
     */
    private static MonitorRule rule(String name, int priority, String packageName, Integer perMinute) {
        MonitorRule rule = new MonitorRule();
        rule.setName(name);
        rule.setDescription("rule " + name);
        rule.setEnabled(true);
        rule.setPriority(priority);
        rule.setPackages(Set.of(packageName));
        rule.setServices(Set.of("groovy:" + packageName + ".Main"));
        rule.setInvokesPerMinute(perMinute);
        rule.setRuleUserType(Rule.Matcher.UserFilter.EVERYONE);
        rule.setRuleDateType(Rule.Limit.DateType.ROLLING);
        return rule;
    }

    /**
     * The rule is passed to saveMonitorRule as the value of a monitorRule model.
     */
    private static void save(MonitorRule rule) throws Exception {
        GloopModel model = new GloopModel("monitorRule");
        model.setValue(rule);
        MonitorMethods.saveMonitorRule(model);
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(GloopModel rules) {
        // Reads the list under monitorRules and keeps the rule names in the order they were
        // returned.
        return ((List<GloopModel>) ((GloopModel) rules.get("monitorRules")).getValue()).stream()
                .map(model -> ((MonitorRule) model.getValue()).getName()).collect(Collectors.toList());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Sends a plain GET to the shared server on localhost, with a new client for every call.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    private static SearchResult<ServiceInvoke> records(String packageName, int expected) throws Exception {
        // Searches the invokes of one package, polling up to 50 times 100 ms apart until there are
        // at least expected hits. The last result is returned even if it is still short. Every
        // filter except the package is null, and 10 and 1 are the trailing arguments.
        SearchResult<ServiceInvoke> found = null;
        for (int i = 0; i < 50 && (found == null || found.getTotalHits() < expected); i++) {
            Thread.sleep(100);
            found = (SearchResult<ServiceInvoke>) ((GloopModel) MonitorMethods.searchMonitor(null, null, null, new String[] {packageName},
                    null, null, null, null, null, null, null, null, null, null, 10, 1).get("searchResult")).getValue();
        }
        return found;
    }

    @Test
    void rulesAreSavedFoundAndDeleted() throws Exception {
        UserGroupMethods.saveGroup("ops");
        MonitorRule second = rule("second", 2, "shop", 100);
        MonitorRule first = rule("first", 1, "shop", 100);
        MonitorRule off = rule("off", 0, "shop", 100);
        off.setEnabled(false);
        // Rules are saved out of priority order. The next check then shows that the enabled list
        // is sorted by priority (first, 1, before second, 2), not by save order, and leaves out
        // the disabled rule.
        for (MonitorRule rule : new MonitorRule[] {second, first, off}) {
            save(rule);
        }
        assertTrue(names(MonitorMethods.getAllMonitorRules()).containsAll(List.of("first", "second", "off")));
        List<String> enabled = names(MonitorMethods.getEnabledMonitorRules());
        assertTrue(enabled.indexOf("first") < enabled.indexOf("second") && !enabled.contains("off"), enabled.toString());
        // getMonitorRule is expected to find a rule both by its ID and by its name.
        assertEquals("second", ((MonitorRule) ((GloopModel) MonitorMethods.getMonitorRule(second.getRuleId()).get("monitorRule"))
                .getValue()).getName());
        assertEquals(first.getRuleId(), ((MonitorRule) ((GloopModel) MonitorMethods.getMonitorRule("first").get("monitorRule"))
                .getValue()).getRuleId());
        MonitorMethods.deleteMonitorRule(off.getRuleId());
        assertTrue(!names(MonitorMethods.getAllMonitorRules()).contains("off"));
        // A rule without a name must fail validation.
        assertThrows(ConstraintViolationException.class, () -> save(rule(null, 3, "shop", 1)));
    }

    private static User user(String name) throws Exception {
        return (User) ((GloopModel) UserGroupMethods.findUser(name).get("user")).getValue();
    }

    @Test
    void aUserTakenOffARuleIsNoLongerItsUser() throws Exception {
        UserGroupMethods.saveUser((GloopModel) GloopObject.fromJson("{\"username\":\"dora\",\"password\":\"secret-dora\","
                + "\"displayName\":\"dora\",\"emailAddress\":\"dora@example.com\",\"enabled\":true}"));
        MonitorRule watched = rule("watched", 5, "shop", 100);
        // TreeSet without a comparator orders its elements by their natural order, so User must be
        // Comparable.
        watched.setUsers(new TreeSet<>(Set.of(user("dora"))));
        save(watched);

        // The user is loaded again so that the rule reached through it is the saved one. Removing
        // it on the user side and then saving the rule must empty the rule's own user set.
        User dora = user("dora");
        MonitorRule rule = dora.getRules().iterator().next();
        dora.removeRule(rule);
        save(rule);
        assertTrue(((MonitorRule) ((GloopModel) MonitorMethods.getMonitorRule("watched").get("monitorRule")).getValue()).getUsers().isEmpty());
    }

    @Test
    void anInvokeHandsOnItsApiGroupAndServicesAreReadFromTheirText() {
        ServiceMeta service = new ServiceMeta(ServiceGroupMeta.from("groovy:shop.Main"), "main");
        Map<String, Object> fields = new HashMap<>();
        // A dynamic proxy whose every method returns null serves as the request, so no servlet
        // container is needed.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> null);
        new MonitorInvoke.Builder(request, null).apiGroup("orders").service(service).build().populateMapWithFields(fields);
        assertEquals("orders", fields.get("apiGroup"));
        // A package service turned into its string and parsed back must equal the original.
        assertEquals(service.toPackageService("shop"), PackageServiceMeta.from(service.toPackageService("shop").getServiceString()));
    }

    @Test
    void aLimitRefusesTheInvokeThatWouldPassItsCallersCount() throws Exception {
        // Allows two invokes a minute on limits. Priority 1 matches the rule that Guarded checks
        // against its own package and service.
        save(rule("two a minute", 1, "limits", 2));
        for (int i = 1; i <= 2; i++) {
            HttpResponse<String> allowed = get("/invoke/limits/groovy/limits.Guarded");
            assertEquals(200, allowed.statusCode(), allowed.body());
            // Waiting until i invokes are searchable makes sure each allowed call has been
            // recorded before the next one is counted.
            records("limits", i);
        }
        HttpResponse<String> refused = get("/invoke/limits/groovy/limits.Guarded");
        // A third anonymous call within the minute would pass the limit. The refusal reaches the
        // client as a 500 whose body names MonitorLimitException.
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("MonitorLimitException"), refused.body());
        // With a user parameter the caller changes, and this caller has no invokes yet, so the
        // call is allowed.
        HttpResponse<String> otherUser = get("/invoke/limits/groovy/limits.Guarded?user=carl");
        assertEquals(200, otherUser.statusCode(), otherUser.body());
    }

    @Test
    void invokesAreRecordedWithTheirCostsAndBilled() throws Exception {
        for (int i = 0; i < 3; i++) {
            assertEquals("charged", get("/invoke/costs/groovy/costs.Costly").body());
        }
        SearchResult<ServiceInvoke> found = records("costs", 3);
        assertEquals(3, found.getTotalHits());
        // 1.5 set plus 0.25 added gives 1.75 for each invoke, and every call succeeded.
        assertTrue(found.getResults().stream().allMatch(invoke -> invoke.getCost() == 1.75d && invoke.isSuccess()));
        Calendar now = Calendar.getInstance();
        // The bill is for the anonymous user in the current month. Calendar months start at 0,
        // hence the + 1.
        MonitorBill bill = (MonitorBill) ((GloopModel) MonitorMethods.getMonitorBill(User.ANONYMOUS_USER_NAME,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR)).get("monitorBill")).getValue();
        @SuppressWarnings("unchecked")
        SearchResult<ServiceInvoke> all = (SearchResult<ServiceInvoke>) ((GloopModel) MonitorMethods.searchMonitor(null, null, null, null,
                null, new String[] {User.ANONYMOUS_USER_NAME}, null, null, null, null, null, null, null, null, 100, 1).get("searchResult")).getValue();
        // The bill must match a search of all the anonymous user's invokes, which may include
        // calls from other tests. So the bill's total is only checked against a lower bound: three
        // costly invokes, 3 × 1.75 = 5.25.
        assertEquals(all.getTotalHits(), bill.getTotalServiceInvokes());
        assertEquals(all.getResults().stream().mapToDouble(ServiceInvoke::getCost).sum(), bill.getCost(), 0.0001);
        assertTrue(bill.getCost() >= 5.25d);
    }
}
