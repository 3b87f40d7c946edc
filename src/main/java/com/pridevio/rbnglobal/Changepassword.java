package com.pridevio.rbnglobal;

/**
 * Stand-in for the full app's change-password screen, which the login opens after a successful login;
 * its own screen is not part of this code.
 */
public class Changepassword extends BaseActivity {
}
