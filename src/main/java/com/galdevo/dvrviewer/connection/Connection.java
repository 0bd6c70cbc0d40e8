/*
 * Holds one DVR connection's settings and credentials and carries them between activities as a
 * Parcelable under the intent extra conn. The private Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so a field added to one must be added at the same place in
 * the other. The copy constructor duplicates every field through the getters, including
 * contractNo. useSSL decides the scheme string that callers build addresses from, and switchSSL
 * flips it in place.
 */
package com.galdevo.dvrviewer.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable {

	private long rowId;
	private String dvrServerName;
	private String host;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	private int autoLogin;
	private boolean isSequrinet;
	private String mac;
	private int sequrinetCamIdx;
	private String inputMode;
	private boolean useSSL;

	/**
	 * Neither public field constructor sets this, so it stays empty unless setContractNo, a parcel
	 * or a copy supplies it.
	 */
	private String contractNo = "";

	/**
	 * Used by the framework to rebuild instances and arrays when reading Connections back from a
	 * parcel.
	 */
	public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
		public Connection createFromParcel(Parcel src) {
			return new Connection(src);
		}

		public Connection[] newArray(int size) {
			return new Connection[size];
		}
	};

	public Connection(long rowId, String dvrServerName, String host,
			int httpPort, int rtspPort, String userId, String userPw,
			int autoLogin, boolean isSequrinet, String mac,
			int sequrinetCamIdx, String inputMode, String useSSL) {
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;
		this.isSequrinet = isSequrinet;
		this.mac = mac;
		this.sequrinetCamIdx = sequrinetCamIdx;
		this.inputMode = inputMode;

		// Only the exact, case-sensitive string https gives true; http or HTTPS give false, and a
		// null string throws NullPointerException.
		this.useSSL = useSSL.equals("https");
	}

	public Connection(long rowId, String dvrServerName, String host,
			int httpPort, int rtspPort, String userId, String userPw,
			int autoLogin, boolean isSequrinet, String mac,
			int sequrinetCamIdx, String inputMode, boolean useSSL) {
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;
		this.isSequrinet = isSequrinet;
		this.mac = mac;
		this.sequrinetCamIdx = sequrinetCamIdx;
		this.inputMode = inputMode;

		this.useSSL = useSSL;
	}

	/**
	 * Must mirror writeToParcel: long, two strings, two ints, two strings, int, byte, string, int,
	 * string, byte, string; any nonzero byte reads back as true.
	 */
	private Connection(Parcel src) {
		rowId = src.readLong();
		dvrServerName = src.readString();
		host = src.readString();
		httpPort = src.readInt();
		rtspPort = src.readInt();
		userId = src.readString();
		userPw = src.readString();
		autoLogin = src.readInt();
		isSequrinet = src.readByte() != 0;
		mac = src.readString();
		sequrinetCamIdx = src.readInt();
		inputMode = src.readString();
		useSSL = src.readByte() != 0;
		contractNo = src.readString();
	}

	/**
	 * Field-by-field copy, so later setters or switchSSL on the copy leave the original unchanged;
	 * the strings are shared, which is harmless since they are immutable.
	 */
	public Connection(Connection _connection) {
		rowId = _connection.getRowId();
		dvrServerName = _connection.getDvrServerName();
		host = _connection.getHost();
		httpPort = _connection.getHttpPort();
		rtspPort = _connection.getRtspPort();
		userId = _connection.getUserId();
		userPw = _connection.getUserPw();
		autoLogin = _connection.getAutoLogin();
		isSequrinet = _connection.getIsSequrinet();
		mac = _connection.getMac();
		sequrinetCamIdx = _connection.getSequrinetCamIdx();
		inputMode = _connection.getInputMode();
		useSSL = _connection.getUseSSL();
		contractNo = _connection.getContractNo();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(dvrServerName);
		dest.writeString(host);
		dest.writeInt(httpPort);
		dest.writeInt(rtspPort);
		dest.writeString(userId);
		dest.writeString(userPw);
		dest.writeInt(autoLogin);
		// Booleans travel as a single byte, 1 for true and 0 for false, matching the != 0 reads in
		// the Parcel constructor.
		dest.writeByte((byte) (isSequrinet ? 1 : 0));
		dest.writeString(mac);
		dest.writeInt(sequrinetCamIdx);
		dest.writeString(inputMode);
		dest.writeByte((byte) (useSSL ? 1 : 0));
		dest.writeString(contractNo);
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getDvrServerName() {
		return dvrServerName;
	}

	public void setDvrServerName(String dvrServerName) {
		this.dvrServerName = dvrServerName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPw() {
		return userPw;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}

	public int getAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(int autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean getIsSequrinet() {
		return isSequrinet;
	}

	public void setIsSequrinet(boolean isSequrinet) {
		this.isSequrinet = isSequrinet;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getSequrinetCamIdx() {
		return sequrinetCamIdx;
	}

	public void setSequrinetCamIdx(int sequrinetCamIdx) {
		this.sequrinetCamIdx = sequrinetCamIdx;
	}

	public String getInputMode() {
		return inputMode;
	}

	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}

	public boolean getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	/**
	 * Scheme used when building addresses, e.g. useSSL true gives https and false gives http.
	 */
	public String getUseSSLString() {
		return (useSSL) ? "https" : "http";
	}

	/**
	 * Name, host, user id and password must be non-null and non-empty and httpPort not negative;
	 * rtspPort, mac and the other fields are not checked, so port 0 passes while an empty password
	 * fails.
	 */
	public boolean isValid() {
		return (getDvrServerName() != null && !getDvrServerName().equals(""))
				&& (getHost() != null && !getHost().equals(""))
				&& (getHttpPort() >= 0)
				&& (getUserId() != null && !getUserId().equals(""))
				&& (getUserPw() != null && !getUserPw().equals(""));
	}

	/**
	 * Flips the flag and returns the new value, e.g. false becomes true and getUseSSLString then
	 * gives https; calling it twice restores the original.
	 */
	public boolean switchSSL() {
		useSSL = (!useSSL);
		return useSSL;
	}

}
