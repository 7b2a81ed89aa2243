package com.valreVel.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The users/<uid> record written at the first Google sign-in.
 */
@IgnoreExtraProperties
public final class User {
    public String email;

    public String name;

    public User() {
    }

    public User(String email, String name) {
        this.email = email;
        this.name = name;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        if(email != null)
            map.put("email", email);

        if(name != null)
            map.put("name", name);

        return map;
    }
}
