/*
 * Plain holder of a base's name, code and background image link; each field starts as an empty
 * string, so a getter returns "" rather than null until a setter stores something else.
 */
package com.leo.privacyshare.account.protocol;

/**
 * A base shown behind the login guide: its name, its 4-character code and its background image.
 */
public class BaseInfo {

    private String name = "";
    private String code = "";
    private String bgUrl = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }
}
