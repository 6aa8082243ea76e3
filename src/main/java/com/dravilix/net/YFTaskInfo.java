package com.dravilix.net;

public class YFTaskInfo {
	public long totalSize;  //total file size
	/**
	 * Bytes held without gaps from offset 0, which playback can use directly.
	 */
	public long continuousCacheSize; //recv size, it's a continuous size from beginning postion, use this for vod
	public long downSpeed; //download speed
	
	public long  p2pDownSize; //p2p download
	public long  cdnDownSize; //cdn download
	
	/**
	 * Speeds use the same units the native layer reports in QueryTaskInfo.
	 */
	public long  p2pDownSpeed; //p2p download
	public long  cdnDownSpeed; //cdn download
};
