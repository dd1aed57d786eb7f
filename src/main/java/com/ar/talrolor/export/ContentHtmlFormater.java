/*
 * Base for fixed HTML snippets: a subclass supplies a template, and the escaped content is filled
 * in once at construction.
 */
package com.ar.talrolor.export;

import android.text.TextUtils;

abstract class ContentHtmlFormater {

    private final String PLACE_HOLDER = "___PLACE_HOLDER___";

    protected String htmlString;

    public ContentHtmlFormater(String content) {
        // htmlTemplate runs here before subclass fields are initialized, so overrides must not
        // read them.
        htmlString = htmlTemplate().replace(PLACE_HOLDER, TextUtils.htmlEncode(content));
    }

    public String formatHtml() {
        return htmlString;
    }

    protected abstract String htmlTemplate();
}
