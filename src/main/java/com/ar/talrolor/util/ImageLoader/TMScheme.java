/*
 * Names the app's custom image uri schemes and converts between ids and uris. ofUri finds the
 * scheme of a uri, wrap prefixes an id with a scheme, and crop strips it again. Matching ignores
 * case.
 */
package com.ar.talrolor.util.ImageLoader;

import java.util.Locale;

/**
 * The app's own image uri schemes, which the image loader does not know:
 * AWS_EVENT_FILE.wrap(id) gives "awsevent://id", and crop() gives the id back.
 */
public enum TMScheme {
    /**
     * UNKNOWN is skipped when matching and is returned as the fallback.
     */
    AWS_EVENT_FILE("awsevent"), UNKNOWN("");

    private final String scheme;
    private final String uriPrefix;

    TMScheme(String scheme) {
        this.scheme = scheme;
        uriPrefix = scheme + "://";
    }

    public static TMScheme ofUri(String uri) {
        if (uri != null) {
            for (TMScheme s : values()) {
                if (s != UNKNOWN && s.belongsTo(uri)) {
                    return s;
                }
            }
        }
        return UNKNOWN;
    }

    private boolean belongsTo(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
    }

    /**
     * The path is joined as given, without any encoding.
     */
    public String wrap(String path) {
        return uriPrefix + path;
    }

    public String crop(String uri) {
        if (!belongsTo(uri)) {
            throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
        }
        return uri.substring(uriPrefix.length());
    }
}
