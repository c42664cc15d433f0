/*
 * Pairs one ResourceItemBean in info with a review score held as a float.
 */
package com.valteza.fzdianda.bean.resource;

import com.valteza.fzdianda.bean.Result;

public class ResourceResult extends Result {
	public class ReviewStatis {
		public float score;
	}
	public  ResourceItemBean info;
	public ReviewStatis reviewStatis;
}
