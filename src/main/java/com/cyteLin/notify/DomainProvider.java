/*
 * Supplies the single fixed host that web dialog URLs are built on.
 */
package com.cyteLin.notify;

/**
 * Host of the sign-in service's web dialogs (its mobile site).
 */
public class DomainProvider {

    public static String getAuthority() {
        return "m.facebook.com";
    }
}
