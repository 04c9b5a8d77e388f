/*
 * Decides which URLs the shell shows: https pages on the ERP host only, and with payroll-only just
 * the payroll section. The scheme and host are compared after parsing, so a look-alike host or a
 * user-info part that names the ERP host is refused.
 */
package com.fenratix.shell;

import java.net.URI;
import java.net.URISyntaxException;

final class NavigationPolicy {
    private static final String HOST = "erp-staging.example";
    private static final String PAYROLL = "/payroll";

    private NavigationPolicy() { }

    /** Null and unparsable URLs are refused. */
    static boolean permits(String url, boolean payrollOnly) {
        if (url == null) return false;
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException unparsable) {
            return false;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        String path = uri.getPath();
        return !payrollOnly || PAYROLL.equals(path) || path.startsWith(PAYROLL + "/");
    }

    /** The start page, which permits accepts under the same flag. */
    static String entry(boolean payrollOnly) {
        return "https://" + HOST + (payrollOnly ? PAYROLL + "/" : "/");
    }
}
