/*
 * Holds the result codes that replies are checked against. They come in two kinds: int respcodes
 * and String codes made of a letter and five digits. All of them are compile-time constants, so
 * the int codes can be case labels in a switch. The String codes are compared with equals, not ==.
 */
package org.velreren.android.corejar.thread;

/**
 * Result codes come in two kinds: int respcodes, and String codes such as "A00000".
 */
public interface IfaceResultCode {
	/**
	 * 接口返回结果的返回码
	 */
	public static final int SUCCESS_RESPCODE = 0;
	public static final int NO_AD_SHOW_RESPCODE = 281;
	/**
	 * 服务已经停职停用，需要同步
	 */
	public static final int SERVICE_STOP_RESPCODE = -1000;
	/**
	 * 返回成功的code.
	 */
	public static final String IFACE_CODE_A00000 = "A00000";
	/**
	 * A String code must be compared with equals. With ==, a code read from a reply may not match
	 * even when its text is the same.
	 */
	public static final String IFACE_CODE_A00005 = "A00005";
	/**
	 * 接口返回code.
	 */
	// ---------------------
	// 调车检测服务器访问是否有限的code
	public static final String IFACE_CODE_P00105 = "P00105";
	public static final String IFACE_CODE_P00102 = "P00102";
	public static final String IFACE_CODE_P00104 = "P00104";
	// ---------------------
	// 登录错误的code
	public static final String IFACE_CODE_A00101 = "A00101";
	// 获取商品信息
	public static final String IFACE_CODE_Q00301 = "Q00301";
	public static final String IFACE_CODE_Q00302 = "Q00302";
	public static final String IFACE_CODE_Q00303 = "Q00303";
	public static final String IFACE_CODE_Q00304 = "Q00304";
	public static final String IFACE_CODE_Q00305 = "Q00305";
	public static final String IFACE_CODE_Q00317 = "Q00317";
	public static final String IFACE_CODE_Q00318 = "Q00318";
	public static final String IFACE_CODE_Q00324 = "Q00324";
	public static final String IFACE_CODE_Q00325 = "Q00325";
	public static final String IFACE_CODE_Q00327 = "Q00327";
	public static final String IFACE_CODE_Q00328 = "Q00328";
	public static final String IFACE_CODE_Q00329 = "Q00329";
	public static final String IFACE_CODE_Q00338 = "Q00338";
	public static final String IFACE_CODE_Q00335 = "Q00335";
	public static final String IFACE_CODE_Q00336 = "Q00336";
	public static final String IFACE_CODE_Q00337 = "Q00337";
	public static final String IFACE_CODE_Q00346 = "Q00346";
	public static final String IFACE_CODE_F00100 = "F00100";
	// ------------------------
	// 各种接口返回的code值
	// 启动页广告返回status
	public static final int IFACE_CODE_NEWADINFO_1 = -1;
	public static final int IFACE_CODE_NEWADINFO_999 = -999;
	public static final int IFACE_CODE_NEWADINFO_1000 = -1000;
	public static final int IFACE_CODE_GETGPSINFO_122 = 122;
	// 如意宝数据返回的code值
	public static final String IFACE_CODE_P00501 = "P00501";
}
