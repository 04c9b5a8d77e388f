/*
 * Checks NavigationPolicy with plain JUnit and no Android runtime: which URLs pass for the full
 * site and for the payroll-only section, and that each entry page passes under its own flag.
 */
package com.fenratix.shell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
    @Test public void permitsHttpsOnTheErpHostOnly() {
        assertTrue(NavigationPolicy.permits("https://erp-staging.example/hr/list?x=1", false));
        assertFalse(NavigationPolicy.permits("http://erp-staging.example/", false));
        assertFalse(NavigationPolicy.permits("https://other.example/", false));
        // A host that only starts with the ERP name is refused, because the parsed host is
        // compared whole.
        assertFalse(NavigationPolicy.permits("https://erp-staging.example.other/", false));
        // Here the ERP name is user-info and the parsed host is "other", so the URL is refused.
        assertFalse(NavigationPolicy.permits("https://erp-staging.example@other/", false));
        assertFalse(NavigationPolicy.permits(null, false));
        // The space makes the URI unparsable, so it is refused instead of throwing.
        assertFalse(NavigationPolicy.permits("https://erp-staging.example/a b", false));
    }

    @Test public void payrollOnlyPermitsThePayrollSectionAlone() {
        assertTrue(NavigationPolicy.permits("https://erp-staging.example/payroll", true));
        assertTrue(NavigationPolicy.permits("https://erp-staging.example/payroll/run/7", true));
        // A path that merely begins with the payroll name, with no slash after it, is outside the
        // section.
        assertFalse(NavigationPolicy.permits("https://erp-staging.example/payrollx", true));
        assertFalse(NavigationPolicy.permits("https://erp-staging.example/hr", true));
        assertFalse(NavigationPolicy.permits("https://other.example/payroll/", true));
    }

    @Test public void eachEntryIsPermittedUnderItsOwnFlag() {
        assertTrue(NavigationPolicy.permits(NavigationPolicy.entry(false), false));
        assertTrue(NavigationPolicy.permits(NavigationPolicy.entry(true), true));
        // The full-site entry's root path falls outside the payroll section.
        assertFalse(NavigationPolicy.permits(NavigationPolicy.entry(false), true));
    }
}
