/*
 * Holds an app version response: an integer result code and a list of Details entries, each with
 * version code and name, a force-update flag, type, remark and download path.
 */
package com.valteza.fzdianda.bean;

import java.io.Serializable;
import java.util.List;

public class AppVersionResult {
	
	private static final long serialVersionUID = 1L;
	
	public int resultCode;
	
	public List<Details> result;
	
	public static class Details implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public String verionCode;
		public String verionName;
		public int forceUpdate;
		public String type;
		public String remark;
		public String downloadPath;

		public Details(){
			
		}
				
	}
	
	
}
