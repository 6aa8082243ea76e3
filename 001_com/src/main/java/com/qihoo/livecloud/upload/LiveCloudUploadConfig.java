package com.qihoo.livecloud.upload;

import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;
import java.util.Random;

/**
 * 上传配置信息
 */

public class LiveCloudUploadConfig {
	/**用户id，认证用*/
	private String uid = null;
	/**会话id，认证用*/
	private String sid = null;
	/**Channel HashId，标记上传来源*/
	private String cid = null;
	/**应用ID：android为"android"*/
	private String pid;
	/**用户标志ver，标记上传来源*/
	private String ver = null;
	/**sdk版本*/
	private String sdkver = null;
	/**用户操作系统版本*/
	private String os = Build.VERSION.RELEASE;
	private String net = null;
	/**直播room ID*/
	private String rid = null;
	/**移动设备号*/
	private String mid = null;
	/**随机数*/
	private int r;

	private Random random = new Random();

	/**
	 * pid is fixed to "android" here. The full constructor chains to this one so pid is always
	 * set.
	 */
	public LiveCloudUploadConfig() {
		pid = "android";
	}

	/**
	 * 初始化配置信息
	 * @param uid 用户id，认证用
	 * @param sid 会话id，认证用
	 * @param cid	Channel HashId，标记上传来源
	 * @param ver	用户标志ver，标记上传来源
	 * @param net	网络类型
     * @param rid	直播room ID
     * @param mid	移动设备号
     */
	public LiveCloudUploadConfig(String uid, String sid, String cid, String ver, String net, String rid, String mid) {
		// Must stay the first statement so pid gets its default before the other fields are
		// assigned.
		this();

		this.uid = uid;
		this.sid = sid;
		this.cid = cid;
		this.ver = ver;
		this.net = net;
		this.rid = rid;
		this.mid = mid;
	}

	/**
	 * 获取用户id
	 * @return
     */
	public String getUid() {
		return uid;
	}

	/**
	 * 设置用户id
	 * @param uid
     */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 获取会话id
	 * @return
     */
	public String getSid() {
		return sid;
	}

	/**
	 * 设置会话id
	 * @param sid
     */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * 获取Channel HashId
	 * @return
     */
	public String getCid() {
		return cid;
	}

	/**
	 * 设置Channel HashId
	 * @param cid
     */
	public void setCid(String cid) {
		this.cid = cid;
	}

	/**
	 * 获取用户标志ver，标记上传来源
	 * @return
     */
	public String getVer() {
		return ver;
	}

	/**
	 * 设置用户标志ver，标记上传来源
	 * @param ver
     */
	public void setVer(String ver) {
		this.ver = ver;
	}

	/**
	 * 获取网络类型
	 * @return
     */
	public String getNet() {
		return net;
	}

	/**
	 * 设置网络类型
	 * @param net
     */
	public void setNet(String net) {
		this.net = net;
	}

	/**
	 * 获取直播room ID
	 * @return
     */
	public String getRid() {
		return rid;
	}

	/**
	 * 设置直播room ID
	 * @param rid
     */
	public void setRid(String rid) {
		this.rid = rid;
	}

	/**
	 * 获取移动设备号
	 * @return
     */
	public String getMid() {
		return mid;
	}

	/**
	 * 设置移动设备号
	 * @param mid
     */
	public void setMid(String mid) {
		this.mid = mid;
	}

	/**
	 * 获取应用ID
	 * @return
     */
	public String getPid() {
		return pid;
	}

	/**
	 * 获取sdk版本号
	 * @return
     */
	public String getSdkver() {
		// Refreshed from Stats on every call instead of being cached, so the value always reflects
		// the current SDK version.
		sdkver = Stats.getVersion();
		return sdkver;
	}

	/**
	 * 获取系统版本号
	 * @return
     */
	public String getOs() {
		return os;
	}

	/**
	 * 随机数
	 * @return
     */
	public int getR() {
		// Math.abs of Integer.MIN_VALUE is still negative, so r is non-negative except in that one
		// case. A new value is drawn on every call.
		r = Math.abs(random.nextInt());
		return r;
	}

	/**
	 * Builds the request parameters. Keys whose value is null or empty are left out, except "r",
	 * which is always present.
	 */
	public HashMap<String, String> getConfigHash() {
		HashMap<String, String> result = new HashMap<String, String>();

		if (!TextUtils.isEmpty(getUid())) result.put("userid", getUid());
		if (!TextUtils.isEmpty(getSid())) result.put("sid", getSid());
		if (!TextUtils.isEmpty(getCid())) result.put("cid" , getCid());
		if (!TextUtils.isEmpty(getPid())) result.put("pid", getPid());
		if (!TextUtils.isEmpty(getVer())) result.put("ver", getVer());

		// getSdkver is called twice here, and each call re-reads Stats.
		if (!TextUtils.isEmpty(getSdkver())) result.put("sdkver", getSdkver());
		if (!TextUtils.isEmpty(getOs())) result.put("os", getOs());
		if (!TextUtils.isEmpty(getNet())) result.put("net", getNet());

		if (!TextUtils.isEmpty(getRid())) result.put("rid", getRid());
		if (!TextUtils.isEmpty(getMid())) result.put("mid", getMid());

		// Because getR draws again, every map built here carries a new random value.
		result.put("r", String.valueOf(getR()));

		return result;
	}
}
