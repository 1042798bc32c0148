/*
 * Holds one persisted monitoring rule and decides whether a call falls under it. The rule's
 * columns and four element-collection tables store its limits, cost, priority and targets:
 * services, packages, API groups and URL patterns. Two join tables link it to users and groups.
 * matches() combines the checks: the caller must pass matchesUser, and the call must then hit a
 * package, API group, service or URL target. If all four target sets are empty, the rule counts as
 * covering every package, group and service. compareTo orders rules by priority and then by name,
 * with nulls sorting first in both.
 */
package io.toro.integrate.core.permissions.model;

import io.toro.integrate.core.monitor.Rule;
import io.toro.integrate.core.security.ESBAuthorityType;
import io.toro.integrate.core.security.ESBGrantedAuthority;
import io.toro.integrate.core.service.PackageServiceMeta;
import io.toro.integrate.core.service.ServiceMeta;
import io.toro.integrate.core.util.ESBLogger;

import java.math.BigDecimal;
import java.security.Principal;
import java.util.Collection;
import java.util.Set;
import java.util.Comparator;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.AntPathMatcher;

@Entity
@Table(name = "toro_monitor_rule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "io.toro.integrate.core.permissions.model.MonitorRule")
public class MonitorRule extends UserModel implements Comparable<MonitorRule> {
  /**
   * Marked transient so the logger is neither persisted nor treated as a column; it is only used
   * for the debug trail of each match decision.
   */
  @Transient
  protected final ESBLogger logger = new ESBLogger(getClass());

  @Id
  @Column(name = "rule_id", nullable = false, length = 10)
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long ruleId;

  @NotNull
  @Size(min = 1, max = 40)
  @Column(name = "name", unique = true, nullable = false, length = 40)
  private String name;

  @Column(name = "enabled", unique = false, nullable = false, length = 5)
  private boolean enabled;

  @NotNull
  @Size(min = 1, max = 120)
  @Column(name = "description", unique = false, nullable = false, length = 120)
  private String description;

  @Min(1)
  @Max(10000000)
  @Column(name = "invokes_per_month", unique = false, nullable = true, length = 8)
  private Integer invokesPerMonth;

  @Min(1)
  @Max(10000000)
  @Column(name = "invokes_per_week", unique = false, nullable = true, length = 8)
  private Integer invokesPerWeek;

  @Min(1)
  @Max(10000000)
  @Column(name = "invokes_per_day", unique = false, nullable = true, length = 8)
  private Integer invokesPerDay;

  @Min(1)
  @Max(10000000)
  @Column(name = "invokes_per_hour", unique = false, nullable = true, length = 8)
  private Integer invokesPerHour;

  @Min(1)
  @Max(10000000)
  @Column(name = "invokes_per_minute", unique = false, nullable = true, length = 8)
  private Integer invokesPerMinute;

  /**
   * Entries are compared by exact string equality against PackageServiceMeta.getServiceString(),
   * so they must be stored in that exact form.
   */
  @OrderColumn(name = "sequence")
  @CollectionTable(name = "toro_monitor_rule_service", joinColumns = @JoinColumn(name = "rule_id"))
  @Column(name = "service", unique = false, nullable = false, length = 255)
  @ElementCollection(fetch = FetchType.EAGER)
  private Set<String> services = new TreeSet<>();

  @OrderColumn(name = "sequence")
  @CollectionTable(name = "toro_monitor_rule_package", joinColumns = @JoinColumn(name = "rule_id"))
  @Column(name = "package", unique = false, nullable = false, length = 255)
  @ElementCollection(fetch = FetchType.EAGER)
  private Set<String> packages = new TreeSet<>();

  @OrderColumn(name = "sequence")
  @CollectionTable(name = "toro_monitor_rule_api_group", joinColumns = @JoinColumn(name = "rule_id"))
  @Column(name = "api_group", unique = false, nullable = false, length = 255)
  @ElementCollection(fetch = FetchType.EAGER)
  private Set<String> apiGroups = new TreeSet<>();

  @OrderColumn(name = "sequence")
  @CollectionTable(name = "toro_monitor_rule_url_pattern", joinColumns = @JoinColumn(name = "rule_id"))
  @Column(name = "url_pattern", unique = false, nullable = false, length = 255)
  @ElementCollection(fetch = FetchType.EAGER)
  private Set<String> urlPatterns = new TreeSet<>();

  /**
   * Stored by enum constant name, so renaming a UserFilter constant makes existing rows
   * unreadable. matchesUser branches on EVERYONE, ANONYMOUS and INTEGRATE_USERS.
   */
  @NotNull
  @Enumerated(EnumType.STRING)
  @Column(name = "user_type", unique = false, nullable = false, length = 20)
  private Rule.Matcher.UserFilter ruleUserType;

  @Enumerated(EnumType.STRING)
  @Column(name = "date_type", unique = false, nullable = true, length = 20)
  private Rule.Limit.DateType ruleDateType;

  /**
   * matchesUser looks up a fresh User built from only the principal name. That lookup succeeds
   * only when this set's contains treats such a User as equal to the stored one.
   */
  @ManyToMany(cascade = {CascadeType.MERGE}, fetch = FetchType.EAGER)
  @JoinTable(name = "toro_monitor_rule_user_rel",
          joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "rule_id"))
  private Set<User> users = new TreeSet<>();

  @ManyToMany(cascade = {CascadeType.MERGE}, fetch = FetchType.EAGER)
  @JoinTable(name = "toro_monitor_rule_group_rel",
          joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "rule_id"))
  private Set<UserGroup> groups = new TreeSet<>();

  /**
   * Precision 14 with scale 5 leaves 9 digits before the point. That is why the upper bound is
   * 999999999.99999, the largest value the column can hold.
   */
  @DecimalMin(value = "0")
  @DecimalMax(value = "999999999.99999")
  @Column(name = "cost", unique = false, nullable = true, scale = 5, precision = 14)
  private BigDecimal cost;

  /**
   * compareTo tolerates a null priority and sorts it before any number, so unvalidated instances
   * still order without error.
   */
  @NotNull
  @Min(-1000)
  @Max(1000)
  @Column(name = "priority", unique = false, nullable = true, length = 5)
  private Integer priority;

  @Column(name = "invoke_service", unique = false, nullable = true, length = 500)
  private String invokeService;

  @Column(name = "bill_service", unique = false, nullable = true, length = 100)
  private String billService;

  /**
   * Transient, so it is rebuilt with each instance rather than loaded; Spring's AntPathMatcher
   * supports ? , * and ** wildcards.
   */
  @Transient
  private AntPathMatcher antPathMatcher = new AntPathMatcher();

  public MonitorRule() {
  }

  public MonitorRule(Long ruleId) {
    this.ruleId = ruleId;
  }

  public Long getRuleId() {
    return ruleId;
  }

  public void setRuleId(Long ruleId) {
    this.ruleId = ruleId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getInvokesPerMonth() {
    return invokesPerMonth;
  }

  public void setInvokesPerMonth(Integer invokesPerMonth) {
    this.invokesPerMonth = invokesPerMonth;
  }

  public Integer getInvokesPerWeek() {
    return invokesPerWeek;
  }

  public void setInvokesPerWeek(Integer invokesPerWeek) {
    this.invokesPerWeek = invokesPerWeek;
  }

  public Integer getInvokesPerDay() {
    return invokesPerDay;
  }

  public void setInvokesPerDay(Integer invokesPerDay) {
    this.invokesPerDay = invokesPerDay;
  }

  public Integer getInvokesPerHour() {
    return invokesPerHour;
  }

  public void setInvokesPerHour(Integer invokesPerHour) {
    this.invokesPerHour = invokesPerHour;
  }

  public Integer getInvokesPerMinute() {
    return invokesPerMinute;
  }

  public void setInvokesPerMinute(Integer invokesPerMinute) {
    this.invokesPerMinute = invokesPerMinute;
  }

  public Set<String> getServices() {
    return services;
  }

  public void setServices(Set<String> services) {
    this.services = services;
  }

  public Set<String> getPackages() {
    return packages;
  }

  public void setPackages(Set<String> packages) {
    this.packages = packages;
  }

  public Set<String> getApiGroups() {
    return apiGroups;
  }

  public void setApiGroups(Set<String> apiGroups) {
    this.apiGroups = apiGroups;
  }

  public Set<String> getUrlPatterns() {
    return urlPatterns;
  }

  public void setUrlPatterns(Set<String> urlPatterns) {
    this.urlPatterns = urlPatterns;
  }

  public Rule.Limit.DateType getRuleDateType() {
    return ruleDateType;
  }

  public void setRuleDateType(Rule.Limit.DateType ruleDateType) {
    this.ruleDateType = ruleDateType;
  }

  public Rule.Matcher.UserFilter getRuleUserType() {
    return ruleUserType;
  }

  public void setRuleUserType(Rule.Matcher.UserFilter ruleUserType) {
    this.ruleUserType = ruleUserType;
  }

  public Set<User> getUsers() {
    return users;
  }

  public void setUsers(Set<User> users) {
    this.users = users;
  }

  public Set<UserGroup> getGroups() {
    return groups;
  }

  public void setGroups(Set<UserGroup> groups) {
    this.groups = groups;
  }

  public BigDecimal getCost() {
    return cost;
  }

  public void setCost(BigDecimal cost) {
    this.cost = cost;
  }

  public Integer getPriority() {
    return priority;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  public String getInvokeService() {
    return invokeService;
  }

  public void setInvokeService(String invokeService) {
    this.invokeService = invokeService;
  }

  public String getBillService() {
    return billService;
  }

  public void setBillService(String billService) {
    this.billService = billService;
  }

  /**
   * A null set and an empty set count the same here. The rule is a catch-all only when services,
   * API groups, packages and URL patterns are all null or empty. A single non-empty set makes this
   * false, which turns off the fallback in the three match methods below.
   */
  public boolean isAllServices() {
    if (getServices() != null && getServices().isEmpty() == false) return false;
    if (getApiGroups() != null && getApiGroups().isEmpty() == false) return false;
    if (getPackages() != null && getPackages().isEmpty() == false) return false;
    if (getUrlPatterns() != null && getUrlPatterns().isEmpty() == false) return false;
    logger.debug(
      "Rule : " + getRuleId() + " isAllServices=true. This means that it will be used for all " +
      "http invokes where the users don't match because the services, packages, and url patterns fields are " +
      "empty");
    return true;
  }

  /**
   * The service string is built from the service meta plus the package name and must equal a
   * stored entry exactly. Otherwise the result comes only from the catch-all case.
   */
  public boolean matchesService(String packageName, ServiceMeta serviceMeta) {
    boolean result = this.collectionContains(new PackageServiceMeta(serviceMeta, packageName).getServiceString(), getServices(), false) || isAllServices();
    if (result) {
      logger.debug("Rule : " + getRuleId() + " matched service name : " + serviceMeta.getServiceName());
    } else {
      logger.debug("Rule : " + getRuleId() + " did not match service name : " + serviceMeta.getServiceName());
    }
    return result;
  }

  /**
   * Exact, case-sensitive match on the package name, with no prefix or wildcard handling. As in
   * matchesService, a rule with no targets matches anyway.
   */
  public boolean matchesPackage(String packageName) {
    boolean result = this.collectionContains(packageName, getPackages(), false) || isAllServices();
    if (result) {
      logger.debug("Rule : " + getRuleId() + " matched package name : " + packageName);
    } else {
      logger.debug("Rule : " + getRuleId() + " did not match package name : " + packageName);
    }
    return result;
  }

  /**
   * Unlike its neighbours this logs nothing, so an API-group hit leaves no debug trace of its own.
   */
  public boolean matchesAPIGroup(String apiGroupName) {
    return this.collectionContains(apiGroupName, getApiGroups(), false) || isAllServices();
  }

  /**
   * @param url the url to check
   * @return true if the url matches one of the rule's url patterns
   */
  public boolean matchesUrl(String url) {
    for (String urlPattern : getUrlPatterns()) {
      if (antPathMatcher.match(urlPattern, url)) {
        logger.debug("Rule : " + getRuleId() + " matched url pattern " + urlPattern + " for url : " + url);
        return true;
      }
    }
   logger.debug("Rule : " + getRuleId() + " did not match a url pattern for url : " + url);
    return false;
  }

  /**
   * Checks run in a fixed order and the first decisive one returns. EVERYONE accepts anyone,
   * including a null principal. ANONYMOUS accepts only a null principal. A named user in the user
   * list is accepted whatever the filter. Group membership is then checked only through
   * Authentication authorities.
   */
  public boolean matchesUser(Principal principal) {
    if (ruleUserType == Rule.Matcher.UserFilter.EVERYONE) {
      logger.debug("Rule : " + getRuleId() + " matched because it's for all users");
      return true;
    }
    // An ANONYMOUS rule with a logged-in principal does not stop here. It can still match through
    // the user list below, because that check ignores the filter type.
    if (ruleUserType == Rule.Matcher.UserFilter.ANONYMOUS && principal == null) {
      logger.debug("Rule : " + getRuleId() + " matched an anonymous user because it's configured as ANONYMOUS");
      return true;
    }
    if (principal != null) {
      // The user list is consulted for any filter type, so listing a user overrides the ANONYMOUS
      // or INTEGRATE_USERS setting.
      if (this.collectionContains(new User(principal.getName()), getUsers(), false)) {
        logger.debug("Rule : " + getRuleId() + " matched because user: " + principal.getName() + " is in the user list");
        return true;
      }

      if (principal instanceof Authentication) {
        Authentication authentication = (Authentication) principal;
        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        if (authorities != null) {
          for (GrantedAuthority ga : authorities) {
            // Authorities are scanned in the order the Authentication returns them. An ECC
            // authority rejects the caller outright, but only if no matching group authority came
            // earlier in that order.
            if (ESBAuthorityType.ECC.toString().equals(ga.getAuthority())) {
              logger.debug("Rule : " + getRuleId() + " didn't match because a TORO user (" + principal.getName() + ")  is logged in");
              return false;
            } else if (isGroupAuthorized(ga.getAuthority(), getGroups()) && ruleUserType == Rule.Matcher.UserFilter.INTEGRATE_USERS) {
              logger.debug("Rule : " + getRuleId() + " matched because user " + principal.getName() + " is in group:" + ga.getAuthority());
              return true;
            }
          }
        }
      }
    }
    // Reached for a null principal under a filter other than EVERYONE or ANONYMOUS, and for any
    // caller who passed none of the checks above.
    logger.debug("Rule : " + getRuleId() + " didn't match any users or groups for user " + principal);
    return false;
  }

  /**
   * The user check runs first and short-circuits, so target checks and their debug logs happen
   * only for accepted callers. The || chain stops at the first hit. For example, with packages
   * {"billing"} and package "billing", neither the API group, the service nor the URL is examined.
   */
  public boolean matches(String packageName, String apiGroup, ServiceMeta serviceMeta, String url, Principal user) {
    return matchesUser(user) && (matchesPackage(packageName) || matchesAPIGroup(apiGroup) || matchesService(packageName, serviceMeta) || matchesUrl(url));
  }

  /**
   * Every caller here passes nullMeansTrue as false, so a null value goes straight to the
   * collection's contains. A null collection yields false rather than throwing.
   */
  private boolean collectionContains(Object value, Collection collection, boolean nullMeansTrue) {
    if (value == null && nullMeansTrue) return true;
    return collection != null ? collection.contains(value) : false;
  }

  /**
   * Checks if the given principal name matches the role in ESBGrantedAuthority format
   *
   * @param principalName the principal name
   * @param groups        the set of groups
   * @return true if the principal matches a group role
   */
  private boolean isGroupAuthorized(final String principalName, final Set<UserGroup> groups) {
    // Each group name is turned into its ESB_GROUP role string via
    // ESBGrantedAuthority.toStringRole. The authority must equal that string exactly; the
    // parameter holds an authority, not a principal name.
    return groups.stream().anyMatch(group -> ESBGrantedAuthority.toStringRole(group.getName(), ESBGrantedAuthority.RoleType.ESB_GROUP).equals(principalName));
  }

  @Override
  public String toString() {
    return "MonitorRule{" +
      "ruleId=" + ruleId +
      ", name='" + name + '\'' +
      ", enabled=" + enabled +
      ", description='" + description + '\'' +
      ", invokesPerMonth=" + invokesPerMonth +
      ", invokesPerWeek=" + invokesPerWeek +
      ", invokesPerDay=" + invokesPerDay +
      ", invokesPerHour=" + invokesPerHour +
      ", invokesPerMinute=" + invokesPerMinute +
      ", services=" + services +
      ", packages=" + packages +
      ", apiGroups=" + apiGroups +
      ", urlPatterns=" + urlPatterns +
      ", ruleUserType=" + ruleUserType +
      ", ruleDateType=" + ruleDateType +
      ", users=" + users +
      ", groups=" + groups +
      ", cost=" + cost +
      ", priority=" + priority +
      ", invokeService='" + invokeService + '\'' +
      ", billService='" + billService + '\'' +
      '}';
  }



  /** Rules are ordered by priority, then name. */
  @Override
  public int compareTo(MonitorRule other) {
    // A lower priority sorts first, for example -5 before 0 before 10, and a null priority
    // precedes all of them. Ties are broken by name in natural String order, with null names
    // first. Two rules with equal priority and name compare as 0, so a sorted set would keep only
    // one of them.
    return Comparator.comparing(MonitorRule::getPriority, Comparator.nullsFirst(Comparator.<Integer>naturalOrder()))
        .thenComparing(MonitorRule::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder())).compare(this, other);
  }
}
