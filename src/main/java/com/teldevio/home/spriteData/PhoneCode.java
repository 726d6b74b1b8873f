package com.teldevio.home.spriteData;

/**
 * A region and its international dialling code, e.g. ("Hong Kong", "+852").
 */
public class PhoneCode {
    public String phone;
    public String code;

    public PhoneCode(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }
}
