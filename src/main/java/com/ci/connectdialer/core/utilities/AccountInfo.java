package com.ci.connectdialer.core.utilities;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One account as AppSettings stores it: its name, whether the operator code may be edited, the
 * operator code, username, password and phone number; authIp and dnsIp are the extra auth and DNS
 * addresses. toString gives the stored text that parse reads back.
 */
public class AccountInfo {
	private String name = "";
	private boolean opcodeEditable = false;
	private int opcode = 0;
	private String username = "";
	private String password = "";
	private String phoneNumber = "";
	private String authIp = "";
	private String dnsIp = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOpcodeEditable() {
		return opcodeEditable;
	}

	public void setOpcodeEditable(boolean opcodeEditable) {
		this.opcodeEditable = opcodeEditable;
	}

	public int getOpcode() {
		return opcode;
	}

	public void setOpcode(int opcode) {
		this.opcode = opcode;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAuthIp() {
		return authIp;
	}

	public void setAuthIp(String authIp) {
		this.authIp = authIp;
	}

	public String getDnsIp() {
		return dnsIp;
	}

	public void setDnsIp(String dnsIp) {
		this.dnsIp = dnsIp;
	}

	/**
	 * The fields as a JSON array, in the order parse reads them.
	 */
	@Override
	public String toString() {
		JSONArray fields = new JSONArray();
		fields.put(name).put(opcodeEditable).put(opcode).put(username).put(password).put(phoneNumber)
				.put(authIp).put(dnsIp);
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
			account.name = fields.optString(0, "");
			account.opcodeEditable = fields.optBoolean(1, false);
			account.opcode = fields.optInt(2, 0);
			account.username = fields.optString(3, "");
			account.password = fields.optString(4, "");
			account.phoneNumber = fields.optString(5, "");
			account.authIp = fields.optString(6, "");
			account.dnsIp = fields.optString(7, "");
		} catch (JSONException e) {
			return new AccountInfo();
		}
		return account;
	}

	/**
	 * As parse, but the extra authIp and dnsIp addresses are left out.
	 */
	public static AccountInfo parseWithoutExtras(String data) {
		AccountInfo account = parse(data);
		account.authIp = "";
		account.dnsIp = "";
		return account;
	}
}
