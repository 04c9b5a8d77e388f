/*
 * The shell run as the second account, with separate WebView data, the switch start page and a
 * back button that returns home.
 */
package com.fenratix.shell;

/**
 * Second account on the same shell, using its own WebView data directory.
 */
public final class SecondAccountActivity extends MainActivity {

    @Override protected boolean secondAccount() {
        return true;
    }
}
