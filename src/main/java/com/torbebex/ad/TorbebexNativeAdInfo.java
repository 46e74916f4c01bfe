/*
 * Holds the resource ids a native ad is drawn with: the layout to inflate, and the ids of the
 * icon, main image, title, description, call-to-action, rating and advertiser views inside it.
 * Each id is 0 until the caller sets it.
 */
package com.torbebex.ad;

/**
 * The caller's native ad layout and the ids of its views, filled by the caller.
 */
public class TorbebexNativeAdInfo {
	/**
	 * This is the layout resource; the other ids name views inside it.
	 */
	private int layout_id;
	private int icon_id;
	private int img_id;
	private int title_id;
	private int desc_id;
	private int cta_id;
	private int rating_id;
	private int advertiser_id;

	public int getLayout_id() {
		return layout_id;
	}

	public void setLayout_id(int layout_id) {
		this.layout_id = layout_id;
	}

	public int getIcon_id() {
		return icon_id;
	}

	public void setIcon_id(int icon_id) {
		this.icon_id = icon_id;
	}

	public int getImg_id() {
		return img_id;
	}

	public void setImg_id(int img_id) {
		this.img_id = img_id;
	}

	public int getTitle_id() {
		return title_id;
	}

	public void setTitle_id(int title_id) {
		this.title_id = title_id;
	}

	public int getDesc_id() {
		return desc_id;
	}

	public void setDesc_id(int desc_id) {
		this.desc_id = desc_id;
	}

	public int getCta_id() {
		return cta_id;
	}

	public void setCta_id(int cta_id) {
		this.cta_id = cta_id;
	}

	public int getRating_id() {
		return rating_id;
	}

	public void setRating_id(int rating_id) {
		this.rating_id = rating_id;
	}

	public int getAdvertiser_id() {
		return advertiser_id;
	}

	public void setAdvertiser_id(int advertiser_id) {
		this.advertiser_id = advertiser_id;
	}
}
