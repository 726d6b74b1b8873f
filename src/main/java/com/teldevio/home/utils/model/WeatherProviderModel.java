package com.teldevio.home.utils.model;

/**
 * A weather source the user can choose: its logo, name (a Setting.WeatherSrc name) and
 * description.
 */
public class WeatherProviderModel {
    private final int imageId;
    private final String name;
    private final String desp;

    public WeatherProviderModel(int imageId, String name, String desp) {
        this.imageId = imageId;
        this.name = name;
        this.desp = desp;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getDesp() {
        return desp;
    }
}
