package com.teldevio.home.utils.model;

/**
 * A language the app offers: its list position, native name, code and the code of the community
 * pages shown for it.
 */
public class LanguageBean {
    private final int id;
    private final String fullName;
    private final String languageCode;
    private final String communityUrl;

    public LanguageBean(int id, String fullName, String languageCode, String communityUrl) {
        this.id = id;
        this.fullName = fullName;
        this.languageCode = languageCode;
        this.communityUrl = communityUrl;
    }

    public int getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }
}
