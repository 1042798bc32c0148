/*
 * Reduces a UserGroup to its name and a list of member usernames for XML output.
 */
package io.toro.integrate.core.permissions.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class UserGroupDTO {

    @XmlElement
    private String name;

    @XmlElement
    private List<String> users = new ArrayList<>();

    public UserGroupDTO() {

    }

    public UserGroupDTO(UserGroup userGroup) {
        this.name = userGroup.getName();
        // getUsernames builds a new list, so later changes to the group's members do not reach
        // this object.
        this.users = userGroup.getUsernames();
    }

}
