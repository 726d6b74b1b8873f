// Stand-in for the Yelp client's Business entity (refused by every registry here): a listed business, serializable
// so that DiscoverFragment can hand it to the next screen in an Intent.
package com.yelp.clientlib.entities;

import java.io.Serializable;

public class Business implements Serializable {

    private final String id;
    private final String name;

    public Business(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
