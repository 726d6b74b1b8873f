package com.teldevio.home.spriteData;

/**
 * The share relationships under the name GroupUserActivity uses; they are Share.ShareRelationship.
 */
public class Relationship {
    public static final Share.ShareRelationship MANAGER = Share.ShareRelationship.MANAGER;
    public static final Share.ShareRelationship PLAYER = Share.ShareRelationship.PLAYER;
}
