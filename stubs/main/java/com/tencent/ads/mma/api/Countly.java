// Stand-in for the MMA mobile-tracking SDK that the ad SDK bundles under this package (a jar-only outside SDK).
// Small working replacement: loads its configuration (companies with domain, separator, equalizer and the
// device arguments each wants) from the config URL and appends those arguments to matching tracking URLs.
package com.tencent.ads.mma.api;

import android.content.Context;
import android.provider.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class Countly {
    private static final Countly INSTANCE = new Countly();

    private Context context;
    private String configUrl;
    private volatile ArrayList<Element> companies = new ArrayList<Element>();

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    /** Loads the configuration in the background; a URL already loaded is not fetched again. */
    public synchronized void init(Context context, final String configUrl) {
        this.context = context;
        if (configUrl == null || configUrl.equals(this.configUrl)) {
            return;
        }
        this.configUrl = configUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(configUrl);
            }
        }).start();
    }

    private void load(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getContentLength() == 0) {
                throw new IllegalStateException("empty config");
            }
            InputStream is = conn.getInputStream();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            is.close();
            NodeList list = doc.getElementsByTagName("company");
            ArrayList<Element> loaded = new ArrayList<Element>();
            for (int i = 0; i < list.getLength(); i++) {
                loaded.add((Element) list.item(i));
            }
            companies = loaded;
        } catch (Throwable t) {
            synchronized (this) {
                configUrl = null;
            }
        }
    }

    /** The tracking URL with the arguments of the company whose domain it names; unchanged if none. */
    public String getReportUrl(String trackingUrl) {
        if (trackingUrl == null) {
            return null;
        }
        String host;
        try {
            host = new URL(trackingUrl).getHost();
        } catch (Exception e) {
            return trackingUrl;
        }
        for (Element company : companies) {
            if (host.endsWith(company.getAttribute("domain"))) {
                StringBuilder sb = new StringBuilder(trackingUrl);
                NodeList args = company.getElementsByTagName("argument");
                for (int i = 0; i < args.getLength(); i++) {
                    Element arg = (Element) args.item(i);
                    sb.append(company.getAttribute("separator")).append(arg.getAttribute("name"))
                            .append(company.getAttribute("equalizer")).append(value(arg.getAttribute("key")));
                }
                return sb.toString();
            }
        }
        return trackingUrl;
    }

    private String value(String key) {
        if ("TS".equals(key)) {
            return String.valueOf(System.currentTimeMillis());
        }
        if ("OS".equals(key)) {
            return "0";
        }
        if ("ANDROIDID".equals(key) && context != null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        }
        return "";
    }
}
