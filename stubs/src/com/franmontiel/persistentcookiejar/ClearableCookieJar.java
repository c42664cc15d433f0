// Stand-in for franmontiel PersistentCookieJar's ClearableCookieJar: the cookie jar type the
// code declares.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
