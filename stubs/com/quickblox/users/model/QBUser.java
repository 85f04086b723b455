// Stand-in for the QuickBlox SDK: a user (equal by id; Serializable so lists of users travel in Intents).
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.io.Serializable;

public class QBUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String login;
    private String password;
    private String fullName;
    private String customData;
    private StringifyArrayList<String> tags;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QBUser) || id == null) {
            return false;
        }
        return id.equals(((QBUser) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login='" + login + "', fullName='" + fullName
                + "', tags=" + (tags == null ? null : tags.getItemsAsString()) + ", customData='" + customData + "'}";
    }
}
