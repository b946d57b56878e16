/*
 * Each cookie call throws IllegalArgumentException when its url or its name is null, and the test
 * never makes a browser or a page.
 */
package com.esri.swtchr;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * The argument rules BrowserManager checks before any browser starts.
 */
public class BrowserManagerTest {

    @Test
    public void refusesNullUrlOrNameForCookies() {
        assertThrows(IllegalArgumentException.class, () -> BrowserManager.getCookie(null, "a"));
        assertThrows(IllegalArgumentException.class, () -> BrowserManager.getCookie("http://x/", null));
        assertThrows(IllegalArgumentException.class, () -> BrowserManager.setCookie(null, "a", "1", null, null, null, false, false));
        assertThrows(IllegalArgumentException.class, () -> BrowserManager.deleteCookie("http://x/", null));
    }
}
