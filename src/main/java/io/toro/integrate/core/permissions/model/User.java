package io.toro.integrate.core.permissions.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.toro.integrate.core.security.ESBAuthorityType;
import io.toro.integrate.core.security.ESBGrantedAuthority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.constraints.Email;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * User object model to keep a list of users in
 * the system and assign them to monitoring rules.
 *
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "toro_users")
@ApiModel(value = "User")
public class User extends UserModel implements Comparable<User> {

    /**
     * Anonymous user name.
     */
    public static String ANONYMOUS_USER_NAME = "anonymous";

    /**
     * UUID of the user.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "org.hibernate.id.UUIDGenerator")
    private String id;

    /**
     * Username of the User.
     */
    @XmlElement
    @Size(min = 4, max = 50)
    @Column(name = "username", unique = true, nullable = false, length = 50)
    @ApiModelProperty(required = true, value = "Username")
    private String username = "";

    /**
     * Password of the User.
     */
    @NotNull
    @XmlTransient
    @Size(min = 5, max = 200)
    @Column(name = "password", nullable = false)
    @ApiModelProperty(required = true, value = "Password")
    private String password = "";

    /**
     * Display name of the User.
     */
    @NotNull
    @XmlElement
    @Size(min = 1, max = 20)
    @Column(name = "display_name", nullable = false, length = 20)
    @ApiModelProperty(required = true, value = "Display name")
    private String displayName = "";

    /**
     * Email address of the User.
     */
    @NotNull
    @XmlElement
    @Size(min = 1, max = 50)
    @Column(name = "email_address", nullable = false, length = 50)
    @Email
    @ApiModelProperty(required = true, value = "Email address")
    private String emailAddress = "";

    /**
     * User is enabled or not.
     */
    @XmlElement
    @Column(name = "enabled", nullable = false, length = 1)
    @ApiModelProperty(required = false, value = "Enabled")
    private boolean enabled = false;

    /**
     * A set (no-duplicates) of groups this user belongs to.
     */
    @XmlElement(name = "userGroup")
    @XmlElementWrapper(name = "userGroups")
    @ManyToMany(
            cascade = {CascadeType.PERSIST, CascadeType.MERGE},
            fetch = FetchType.EAGER)
    @JoinTable(
            name = "toro_user_group_rel",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "user_group_id")
    )
    @ApiModelProperty(required = false, readOnly = true, hidden = true)
    private Set<UserGroup> userGroups = new TreeSet<>();

    /**
     * A set (no-duplicates) of monitor rule objects.
     */
    @ApiModelProperty(readOnly = true, hidden = true)
    @ManyToMany(
            mappedBy = "users",
            cascade = {CascadeType.MERGE, CascadeType.PERSIST},
            fetch = FetchType.EAGER)
    private Set<MonitorRule> rules = new TreeSet<MonitorRule>();

    /**
     * Stored as a full timestamp, not only a date. The column is nullable, so this may be null.
     */
    @Column(name = "last_token_issued_date", nullable = true)
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date lastTokenIssuedDate;
    /**
     * New instances start at 0, but the column is nullable, so a loaded row can give null here.
     * Callers of the Integer getter must allow for that.
     */
    @Column(name = "token_issued_counter", nullable = true)
    private Integer tokenIssuedCounter = 0;


    /**
     * Default constructor.
     */
    public User() {
    }

    /**
     * Username-only constructor.
     *
     * @param username
     */
    public User(String username) {
        // Only the username is set. The other strings stay empty and enabled stays false, so this
        // user fails the @Size checks until they are filled in.
        this.username = username;
    }

    /**
     * Argument constructor.
     *
     * @param username
     * @param password
     * @param displayName
     * @param emailAddress
     */
    public User(String username, String password, String displayName, String emailAddress) {
        this.username = username;
        this.password = password;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    /**
     * Argument constructor.
     *
     * @param username
     * @param password
     * @param displayName
     * @param emailAddress
     * @param enabled
     */
    public User(String username, String password, String displayName, String emailAddress, boolean enabled) {
        this.username = username;
        this.password = password;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.enabled = enabled;
    }

    /**
     * Argument constructor.
     *
     * @param username
     * @param password
     * @param groups
     */
    public User(String username, String password, Set<UserGroup> groups) {
        // The given set is kept by reference. Display name and email stay empty, which breaks
        // their @Size(min = 1) rule until set.
        this.username = username;
        this.password = password;
        this.userGroups = groups;
    }

    /**
     * Removes this user from its groups before the user is removed.
     */
    @PreRemove
    public void preRemove() {
        // This side's @JoinTable owns the membership rows; UserGroup.users is only the mapped
        // inverse. Dropping this user from each group's list keeps loaded groups consistent once
        // the user is gone.
        userGroups.forEach((group) -> {
            group.getUsers().remove(this);
        });
    }

    /**
     * Getter for username.
     *
     * @return
     */
    public String getUsername() {
        return username;
    }

    /**
     * Setter for username.
     *
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Getter of password.
     *
     * @return
     */
    @JsonProperty
    public String getPassword() {
        return password;
    }

    /**
     * Setter for password.
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Getter for user groups.
     *
     * @return
     */
    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }

    /**
     * Setter for user groups.
     *
     * @param groups
     */
    public void setUserGroups(Set<UserGroup> groups) {
        this.userGroups = groups;
    }

    /**
     * Getter for enabled.
     *
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Setter for enabled.
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Getter for email address.
     *
     * @return
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Setter for email address.
     *
     * @param emailAddress
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Getter for display name.
     *
     * @return
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Setter for display name.
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Getter for the Date when last token issued
     *
     * @return
     */
    public Date getLastTokenIssuedDate() {
        return lastTokenIssuedDate;
    }

    /**
     * Setter for the Date when last token issued
     *
     * @param lastTokenIssuedDate
     */
    public void setLastTokenIssuedDate(Date lastTokenIssuedDate) {
        this.lastTokenIssuedDate = lastTokenIssuedDate;
    }

    /**
     * Getter for the tokenIssuedCounter
     *
     * @return
     */
    public Integer getTokenIssuedCounter() {
        return tokenIssuedCounter;
    }

    /**
     * Setter for the tokenIssuedCounter
     *
     * @param tokenIssuedCounter
     */
    public void setTokenIssuedCounter(Integer tokenIssuedCounter) {
        this.tokenIssuedCounter = tokenIssuedCounter;
    }

    /**
     * Returns the granted authorities of this user.
     *
     * @return
     */
    public Collection<GrantedAuthority> getAuthorities() {
        // Order is the ESB authority, then the username as an ESB user role, then each group name.
        // For example, alice in admin and ops gives [ESB, ROLE_ESBUSER_alice, admin, ops], so a
        // user named like a group does not get that group's authority.
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(ESBAuthorityType.ESB);
        authorities.add(new ESBGrantedAuthority(username, ESBGrantedAuthority.RoleType.ESB_USER));
        for (UserGroup group : getUserGroups()) {
            authorities.add(new SimpleGrantedAuthority(group.getName()));
        }
        return authorities;
    }

    /**
     * User is in group or not?
     *
     * @param groupName
     * @return
     */
    public boolean isInGroup(String groupName) {
        // A null set, from a constructor or setter, means no membership.
        if (userGroups != null) {
            // Matching is by name only, since UserGroup equality and compareTo look only at the
            // name. A fresh name-only probe therefore finds the stored group.
            return userGroups.contains(new UserGroup(groupName));
        }
        return false;
    }

    /**
     * Identity is the username alone; the generated id is ignored, so unsaved users compare equal
     * before they get an id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof User) {
            User u = (User) obj;
            return this.username.equals(u.username);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Must stay in step with equals, so it uses only the username. With a null username, 97 *
        // 7 + 0 = 679.
        hash = 97 * hash + Objects.hashCode(this.username);
        return hash;
    }

    /** Users are ordered by username. */
    @Override
    public int compareTo(User other) {
        return username.compareTo(other.username);
    }

    @Override
    public String toString() {
        // The password is never printed. The username is shown twice, and a fixed mask stands in
        // for the password.
        return String.format("[%s] %s (%s/******), %s, enabled=%s", username, displayName, username, emailAddress, enabled);
    }

    /**
     * Getter for UUID.
     *
     * @return
     */
    public String getId() {
        return this.id;
    }

    /**
     * Setter for UUID.
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Getter for rules field.
     *
     * @return
     */
    public Set<MonitorRule> getRules() {
        return rules;
    }

    /**
     * Setter for rules field.
     *
     * @param rules
     */
    public void setRules(Set<MonitorRule> rules) {
        this.rules = rules;
    }

    /**
     * Removes given rule from the user.
     *
     * @param rule
     */
    public void removeRule(MonitorRule rule) {
        // MonitorRule owns this relation (mappedBy = "users"), so the rule's own users change too,
        // and with them the join rows.
        this.rules.remove(rule);
        rule.getUsers().remove(this);
    }

}
