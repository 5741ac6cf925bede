package com.ixdafen.www.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信开放平台接口回调处理接口，此界面无需关注具体代码实现
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
