/*
 * Holds two constant link strings, a web address and a mailto link.
 */
package com.rensaza.quotespirit.appinfo;

public class DesignerLinks {
    public static final String githubUrl = "http://www.app-site.example/";
    public static final String emailUrl = "mailto:service@app-site.example";
}
