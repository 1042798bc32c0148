package io.toro.integrate.core.permissions.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Server user group.
 *
 */
@Entity
@Table(name = "toro_user_groups")
@XmlRootElement(name = "userGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserGroup extends UserModel implements Comparable<UserGroup> {
    
    /**
     * Name of the User Group.
     */
    @Id
    @Size(min=2, max=20, message="Group name length must be between 2 and 20")
    @Column(name = "name", unique = true, nullable = false, length = 20)
    @XmlElement
    private String name;
    
    /**
     * Users in this group.
     */
    @ManyToMany(
            mappedBy = "userGroups",
            cascade = {CascadeType.MERGE, CascadeType.PERSIST}, 
            fetch = FetchType.EAGER) 
    @XmlTransient
    private List<User> users = new ArrayList<>();

    /**
     * A set of MonitorRule objects.
     */
    @ManyToMany(
            mappedBy = "groups",
            cascade = {CascadeType.MERGE, CascadeType.PERSIST},
            fetch = FetchType.EAGER)
    private Set<MonitorRule> rules = new TreeSet<MonitorRule>();
    
    /**
     * Empty constructor for JPA support.
     */
    public UserGroup() {
    }
    
    /**
     * Name-only constructor.
     * @param name 
     */
    public UserGroup(String name) {
        // The name is the @Id and is also what getId returns. Renaming a stored group changes its
        // identity.
        this.name = name;
    }
    
    /**
     * Argument constructor.
     * @param name
     * @param users 
     */
    public UserGroup(String name, List<User> users) {
        this.name = name;
        this.users = users;
    }
    
    /**
     * Removes the appropriate references to this user group.
     */
    @PreRemove
    public void preRemove() {
        // Each member's userGroups set is the owning side of the join table. Taking this group out
        // of it lets the membership rows go before the group row is deleted.
        users.forEach((user) -> {
            user.getUserGroups().remove(this);
        });
    }

    /**
     * Getter for name.
     * @return 
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for name.
     * @param name 
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for users list.
     * @return 
     */
    public List<User> getUsers() {
        return users;
    }

    /**
     * Setter for user list.
     * @param users 
     */
    public void setUsers(List<User> users) {
        this.users = users;
    }
    
    /**
     * Adds given users to this group only if they are not in the group already.
     * @param users
     * @return 
     */
    public int addUsers(User... users) {
        // Returns only the number newly added. Since contains sees users added earlier in the
        // loop, addUsers(a, a, b) with a already present returns 1.
        int added = 0;
        for (User user : users) {
            // check contains
            if (this.users.contains(user)) {
                continue;
            // try adding
            } else {
                if (this.users.add(user)) {
                    added++;
                }
            }
        }
        return added;
    }
    
    /**
     * Searches user list and removes it if found.
     * @param user
     * @return 
     */
    public boolean removeUser(User user) {
        // Matching uses User.equals, so any user with the same username is removed. Returns false
        // when no such user is present.
        if (users.contains(user)) {
            return users.remove(user);
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof UserGroup) {
            UserGroup g = (UserGroup) obj;
            // Group identity is the name alone, which matches its role as the @Id.
            return this.name.equals(g.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Must stay in step with equals, so it uses only the name. With a null name, 17 * 5 + 0 =
        // 85.
        hash = 17 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public int compareTo(UserGroup o) {
        // Groups are ordered by name, null names first.
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(getName(), o == null ? null : o.getName());
    }

    @Override
    public String toString() {
        return String.format("Group [%s]", name);
    }

    /**
     * Getter of ID.
     * @return 
     */
    public String getId() {
        // Groups have no separate id; the name is the key.
        return name;
    }

    /**
     * Getter of rules.
     * @return
     */
    public Set<MonitorRule> getRules() {
        return rules;
    }

    /**
     * Setter for rules.
     * @param rules
     */
    public void setRules(Set<MonitorRule> rules) {
        this.rules = rules;
    }

    /**
     * Removes given rule from the set.
     * @param rule
     */
    public void removeRule(MonitorRule rule) {
        this.rules.remove(rule);
    }

    /**
     * Returns a List with the names of the Users in this group.
     * @return
     */
    public List<String> getUsernames() {

        List<String> userNames = new ArrayList<>();

        // Names follow the order of the users list, and duplicates in the list would repeat here.
        this.users.forEach(user -> userNames.add(user.getUsername()));

        return userNames;

    }

}
