package com.ci.connectdialer.core.utilities;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One account as AppSettings stores it: note is the account name, enabled whether the operator
 * code may be edited, priority the operator code, address the username, username the password,
 * password the phone number; region and server are the extra auth and DNS addresses.
 * toString gives the stored text that parse reads back.
 */
public class AccountInfo {
	private String note = "";
	private boolean enabled = false;
	private int priority = 0;
	private String address = "";
	private String username = "";
	private String password = "";
	private String region = "";
	private String server = "";

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * The fields as a JSON array, in the order parse reads them.
	 */
	@Override
	public String toString() {
		JSONArray fields = new JSONArray();
		fields.put(note).put(enabled).put(priority).put(address).put(username).put(password)
				.put(region).put(server);
		return fields.toString();
	}

	/**
	 * Text that is empty or not an account gives an empty account.
	 */
	public static AccountInfo parse(String data) {
		AccountInfo account = new AccountInfo();
		if (data == null || data.length() == 0) return account;
		try {
			JSONArray fields = new JSONArray(data);
			account.note = fields.optString(0, "");
			account.enabled = fields.optBoolean(1, false);
			account.priority = fields.optInt(2, 0);
			account.address = fields.optString(3, "");
			account.username = fields.optString(4, "");
			account.password = fields.optString(5, "");
			account.region = fields.optString(6, "");
			account.server = fields.optString(7, "");
		} catch (JSONException e) {
			return new AccountInfo();
		}
		return account;
	}

	/**
	 * As parse, but the extra region and server addresses are left out.
	 */
	public static AccountInfo parseWithoutExtras(String data) {
		AccountInfo account = parse(data);
		account.region = "";
		account.server = "";
		return account;
	}
}
