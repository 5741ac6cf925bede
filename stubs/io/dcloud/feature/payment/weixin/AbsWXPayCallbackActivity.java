package io.dcloud.feature.payment.weixin;

import android.app.Activity;

/** Stand-in for the app framework's WeChat pay callback activity: a plain Activity. */
public class AbsWXPayCallbackActivity extends Activity {
}
