/*
 * Callbacks through which an Activity receives AuthHelper's login and registration results.
 */
package com.ralnedor.eyecuraandroid.authHelper;

public interface AuthHelperInterface {

    void loginSuccess();

    void loginFailure();

    void registerSuccess();

}
