/*
 * Holds the identifiers that describe an upload session and turns them into a string map of
 * request parameters. Values come from the constructors or setters, while pid, os and sdkver are
 * fixed by the class itself. getConfigHash reads every field through its getter and builds a new
 * map on each call.
 */
package com.qihoo.livecloud.upload;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Random;

public class LiveCloudUploadConfig {

	private String uid;
	private String sid;
	private String cid;
	private String ver;
	private String net;
	private String rid;
	private String mid;
	private String pid;
	/**
	 * Captured once when the object is built, from the Android release string of the device.
	 */
	private String os = Build.VERSION.RELEASE;
	private int r;
	private Random random = new Random();
	private static final String VERSION_2 = "2.0.1.18012202";

	public LiveCloudUploadConfig(){
		// There is no setter for pid, so every instance reports "android".
		this.pid = "android";
	}
	
	public LiveCloudUploadConfig(String uid, String sid, String cid,
                                 String ver, String net, String rid, String mid) {
		// Chains to the no-argument constructor so that pid is also set here.
		this();
		this.uid = uid;
		this.sid = sid;
		this.cid = cid;
		this.ver = ver;
		this.net = net;
		this.rid = rid;
		this.mid = mid;
	}

	// ////////////////////////////
	//
	// setter/getter function
	//
	// ////////////////////////////

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getNet() {
		return net;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getPid() {
		return pid;
	}

	public static String getSdkver() {
		return VERSION_2;
	}

	private String getOs() {
		return os;
	}

	private int getR() {
		// Draws a new number on each call and keeps it in r, so each map from getConfigHash
		// carries a fresh value.
		r = Math.abs(random.nextInt());
		return r;
	}

	/**
	 * Fields that are null or empty are left out, because TextUtils.isEmpty is true for both. Keys
	 * mostly match the field names, except that uid is sent as "userid".
	 */
	public HashMap<String, String> getConfigHash() {
		HashMap<String, String> parameters = new HashMap<String, String>();

		if (!TextUtils.isEmpty(getUid())) {
			parameters.put("userid", getUid());
		}
		if (!TextUtils.isEmpty(getSid())) {
			parameters.put("sid", getSid());
		}
		if (!TextUtils.isEmpty(getCid())) {
			parameters.put("cid", getCid());
		}
		if (!TextUtils.isEmpty(getPid())) {
			parameters.put("pid", getPid());
		}
		if (!TextUtils.isEmpty(getVer())) {
			parameters.put("ver", getVer());
		}
		if (!TextUtils.isEmpty(getSdkver())) {
			parameters.put("sdkver", getSdkver());
		}
		if (!TextUtils.isEmpty(getOs())) {
			parameters.put("os", getOs());
		}
		if (!TextUtils.isEmpty(getNet())) {
			parameters.put("net", getNet());
		}
		if (!TextUtils.isEmpty(getRid())) {
			parameters.put("rid", getRid());
		}
		if (!TextUtils.isEmpty(getMid())) {
			parameters.put("mid", getMid());
		}
		// Added without an emptiness check, so this key is present in every map.
		parameters.put("r", String.valueOf(getR()));

		return parameters;
	}
}
