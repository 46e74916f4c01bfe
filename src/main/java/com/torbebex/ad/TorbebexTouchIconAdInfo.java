package com.torbebex.ad;

import java.util.List;

/**
 * One touch-icon ad category: its code, name and icon images.
 */
public class TorbebexTouchIconAdInfo {
	private String code;
	private String name;
	private List<String> icon_imgs;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getIcon_imgs() {
		return icon_imgs;
	}

	public void setIcon_imgs(List<String> icon_imgs) {
		this.icon_imgs = icon_imgs;
	}
}
