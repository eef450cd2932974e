/*
 * Holds a landing page's share data. The logo, title, subtitle and url are set once in the
 * constructor and then only read through getters, and the class can be serialized along with the
 * objects that hold it.
 */
package com.tencent.tads.data;

import java.io.Serializable;

/**
 * 落地页分享信息
 */
public class AdShareInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String logo;
    private String title;
    private String subtitle;
    private String url;

    public AdShareInfo(String logo, String title, String subtitle, String url) {
        this.logo = logo;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }
}
