package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/** Stand-in for the app framework's WeChat sign-in callback activity: a plain Activity. */
public class AbsWXCallbackActivity extends Activity {
}
