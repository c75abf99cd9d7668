/*
 * Carries one tracked offer between DatabaseHandler and the code that checks installs. Every field
 * is fixed at construction except status, which setStatus changes in memory only until
 * DatabaseHandler.updateApp writes it. The tests show status going from "pending" through
 * "installed" to "success" or "failed".
 */
package com.ixrovia;

/**
 * An offer the user started to install, as DatabaseHandler keeps it until HelloService has
 * credited it ("success") or given it up ("failed").
 */
public class LocalApp {

	/**
	 * 0 on objects built for insertion. Only rows read by getAllApps carry the real id that
	 * updateApp matches on.
	 */
	private int id;
	private String mobile;
	private String account;
	private String device;
	private String app_id;
	private String app_name;
	private String url;
	private String packagename;
	/**
	 * Milliseconds since the epoch, as text. A third-party row 31 minutes old is failed with a
	 * "time up" toast in InstallTest.
	 */
	private String installTime;
	private boolean thirdparty;
	private String status;

	public LocalApp(int id, String mobile, String account, String device, String app_id,
			String app_name, String url, String packagename, String installTime,
			boolean thirdparty, String status) {
		this.id = id;
		this.mobile = mobile;
		this.account = account;
		this.device = device;
		this.app_id = app_id;
		this.app_name = app_name;
		this.url = url;
		this.packagename = packagename;
		this.installTime = installTime;
		this.thirdparty = thirdparty;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAccount() {
		return account;
	}

	public String getDevice() {
		return device;
	}

	public String getApp_id() {
		return app_id;
	}

	public String getApp_name() {
		return app_name;
	}

	public String getUrl() {
		return url;
	}

	public String getPackagename() {
		return packagename;
	}

	public String getInstallTime() {
		return installTime;
	}

	public boolean isThirdparty() {
		return thirdparty;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Changes only this object. Call DatabaseHandler.updateApp to persist it.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
