/*
 * Carries secretKey and mobile strings; GetSecretKeyJsonStr is a separate static shape that holds
 * only a mobile.
 */
package com.valteza.fzdianda.bean.user;

import com.valteza.fzdianda.bean.Result;

public class SecretKeyResult extends Result {
	private static final long serialVersionUID = 1L;

	public String secretKey;
	public String mobile;

	public static class GetSecretKeyJsonStr {
		public String mobile;
	}
}
