// Stand-in for the User Messaging Platform, which no reachable registry serves: lets the app's code run.
package com.google.android.ump;

public class FormError {
}
