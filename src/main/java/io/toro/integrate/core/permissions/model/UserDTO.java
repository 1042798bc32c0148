/*
 * Carries a User's data for XML output, built from a User entity and optionally from the OAuth2
 * token issued for it. Neither constructor copies the password, so that field keeps its empty
 * default.
 */
package io.toro.integrate.core.permissions.model;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;

import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class UserDTO {

    @XmlElement
    private String id;

    @XmlElement
    private String username = "";

    @XmlElement
    private String password = "";

    @XmlElement
    private String displayName = "";

    @XmlElement
    private String emailAddress = "";

    @XmlElement
    private boolean enabled = false;

    /**
     * A set (no-duplicates) of groups this user belongs to.
     */
    @XmlElement(name = "userGroup")
    private Set<UserGroup> userGroups = new TreeSet<>();

    /**
     * A set (no-duplicates) of monitor rule objects.
     */
    @XmlElement
    private Set<MonitorRule> rules = new TreeSet<MonitorRule>();

    @XmlElement
    private Date lastTokenIssuedDate;

    @XmlElement
    private Integer tokenIssuedCounter = 0;

    /**
     * Stays null unless the constructor that takes a token is used, as does the refresh token
     * below.
     */
    @XmlElement
    private String accessToken = null;

    @XmlElement
    private String refreshToken = null;

    /**
     * Leaves every field at its declared default, for example an empty username and a token
     * counter of 0.
     */
    public UserDTO() {

    }

    public UserDTO(User user) {
        this.id = user.getId();
        this.username = user.getUsername();
        this.displayName = user.getDisplayName();
        this.emailAddress = user.getEmailAddress();
        this.enabled = user.isEnabled();
        // The rule set and the group set here are the User's own set instances, not copies, so a
        // change made through either object shows in both.
        this.rules = user.getRules();
        this.lastTokenIssuedDate = user.getLastTokenIssuedDate();
        this.tokenIssuedCounter = user.getTokenIssuedCounter();
        this.userGroups = user.getUserGroups();
    }

    /**
     * Copies the same User fields as the one-argument constructor, then adds the string values of
     * the access token and of its refresh token.
     */
    public UserDTO(User user, OAuth2AccessToken token) {
        this.id = user.getId();
        this.username = user.getUsername();
        this.displayName = user.getDisplayName();
        this.emailAddress = user.getEmailAddress();
        this.enabled = user.isEnabled();
        this.rules = user.getRules();
        this.lastTokenIssuedDate = user.getLastTokenIssuedDate();
        this.tokenIssuedCounter = user.getTokenIssuedCounter();
        this.userGroups = user.getUserGroups();
        this.accessToken = token.getValue();
        this.refreshToken = token.getRefreshToken().getValue();
    }

}
