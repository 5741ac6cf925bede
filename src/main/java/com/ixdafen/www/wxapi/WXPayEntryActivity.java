package com.ixdafen.www.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信开放平台支付回调接口，此界面无需关注具体代码实现
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
