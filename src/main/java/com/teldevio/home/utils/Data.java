package com.teldevio.home.utils;

/**
 * One choice in a grid page of MyPagerAdapter.
 */
public class Data {
    public String name;

    public Data(String name) {
        this.name = name;
    }
}
