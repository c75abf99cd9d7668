/*
 * Holds one offer as sixteen strings, set once by the constructor and only read afterwards, since
 * there are no setters. Being Serializable lets AppDetailScreen get the whole object back from the
 * "app" extra. Its getters feed the detail texts and the LocalApp row that the install button
 * writes, and network_id decides whether that row is third party.
 */
package com.ixrovia;

import java.io.Serializable;

/**
 * One offer of app_responce.php, in the order of its keys. It travels to AppDetailScreen as an
 * intent extra.
 */
public class App implements Serializable {

	private String app_id;
	private String app_name;
	private String icon;
	private String app_size;
	private String offer_desc;
	private String offer_details;
	private String app_url;
	private String platform;
	private String priority;
	private String app_payin;
	private String app_payout;
	private String app_status;
	private String geo;
	private String api_key;
	/**
	 * AppDetailScreen trims this and compares it with "0": "0" marks an own offer and any other
	 * value a third-party one, so it must never be null.
	 */
	private String network_id;
	/**
	 * Copied into LocalApp.packagename. The tests credit an offer only once a package of exactly
	 * this name is installed.
	 */
	private String pack_name;

	public App(String app_id, String app_name, String icon, String app_size, String offer_desc,
			String offer_details, String app_url, String platform, String priority, String app_payin,
			String app_payout, String app_status, String geo, String api_key, String network_id,
			String pack_name) {
		this.app_id = app_id;
		this.app_name = app_name;
		this.icon = icon;
		this.app_size = app_size;
		this.offer_desc = offer_desc;
		this.offer_details = offer_details;
		this.app_url = app_url;
		this.platform = platform;
		this.priority = priority;
		this.app_payin = app_payin;
		this.app_payout = app_payout;
		this.app_status = app_status;
		this.geo = geo;
		this.api_key = api_key;
		this.network_id = network_id;
		this.pack_name = pack_name;
	}

	public String getApp_id() {
		return app_id;
	}

	public String getApp_name() {
		return app_name;
	}

	public String getIcon() {
		return icon;
	}

	public String getApp_size() {
		return app_size;
	}

	public String getOffer_desc() {
		return offer_desc;
	}

	public String getOffer_details() {
		return offer_details;
	}

	public String getApp_url() {
		return app_url;
	}

	public String getPriority() {
		return priority;
	}

	/**
	 * The amount the user earns, shown after the Rs string. In InstallTest, QUIZ has payin "12"
	 * and payout "8", and its account is credited 8.
	 */
	public String getApp_payout() {
		return app_payout;
	}

	public String getNetwork_id() {
		return network_id;
	}

	public String getPack_name() {
		return pack_name;
	}
}
