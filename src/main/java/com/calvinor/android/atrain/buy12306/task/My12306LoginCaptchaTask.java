/*
 * Gives the login captcha image URL: a non-empty captchaUrl wins, then the "login_captcha_url"
 * config entry, then a built-in address whose random suffix differs on each call.
 */
package com.calvinor.android.atrain.buy12306.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

public class My12306LoginCaptchaTask extends My12306CaptchaTask {

	public My12306LoginCaptchaTask(Context context, Handler handler, String referer) {
		super(context, handler, referer);
	}

	@Override
	protected final String getCaptchaUrl() {
		if ( !TextUtils.isEmpty(captchaUrl) ) {
			return captchaUrl;
		}
		return config.get("login_captcha_url", "https://dynamic.12306.cn/otsweb/passCodeAction.do?rand=sjrand&" + Math.random());
	}

}
