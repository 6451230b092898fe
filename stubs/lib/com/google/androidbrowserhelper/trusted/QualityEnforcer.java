/* Stand-in for android-browser-helper's QualityEnforcer: the session callback the app extends. */
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityEnforcer extends CustomTabsCallback {
}
