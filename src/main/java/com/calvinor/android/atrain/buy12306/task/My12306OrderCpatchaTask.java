/*
 * Gives the order captcha image URL: a non-empty captchaUrl wins, then the "order_captcha_url"
 * config entry, then a built-in address whose random suffix differs on each call.
 */
package com.calvinor.android.atrain.buy12306.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

public class My12306OrderCpatchaTask extends My12306CaptchaTask {

	public My12306OrderCpatchaTask(Context context, Handler handler, String referer) {
		super(context, handler, referer);
	}

	@Override
	protected final String getCaptchaUrl() {
		if ( !TextUtils.isEmpty(captchaUrl) ) {
			return captchaUrl;
		}
		return config.get("order_captcha_url", "https://dynamic.12306.cn/otsweb/passCodeAction.do?rand=randp&" + Math.random());
	}

}
