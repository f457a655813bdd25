/*
 * Holds a user's id, name and gender, with getters and setters for the id and gender and a setter
 * for the name.
 */
package app.evrimex.android;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java computes one from the class's structure for
 * serialization.
 */
public class UserItem implements Serializable {

    private int userId;
    private String name, gender;
    private final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public UserItem() {

    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
