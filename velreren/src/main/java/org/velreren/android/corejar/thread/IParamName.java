/*
 * Holds the string constants used as request parameter keys, as reply field names and as a few
 * fixed values, so the classes that build URLs and read replies share one set of names. Every
 * field is a compile-time constant in an interface, so Java copies its value into each class that
 * uses it at compile time. Changing a value therefore means rebuilding those classes too. Many
 * names share the same text: PLATFORM, ALIPAY_PLATFORM, PLATFORM_CLIENT and PPS_GAME_PLATFORM are
 * all "platform". A map keyed by these strings treats them as one key, and the last value put in
 * wins.
 */
package org.velreren.android.corejar.thread;

/**
 * Request parameter names, plus a few fixed values, joined with EQ, AND and Q into a query string.
 * For example, Q + PN + EQ + "1" + AND + PS + EQ + "20" gives "?pn=1&ps=20".
 */
public interface IParamName {

	// common param.
	public static final String EQ = "=";
	/**
	 * Q goes once, before the first pair, and AND goes between later pairs. Two pairs give one Q
	 * and one AND, as in "?pn=1&ps=20". Putting Q before every pair would give "?pn=1?ps=20".
	 */
	public static final String AND = "&";
	public static final String Q = "?";
	public static final String ACP = "acp";
	public static final String KEY = "key";
	public static final String DEVICE_ID = "device_id";
	public static final String NETWORK = "network";
	public static final String UA = "ua";
	public static final String OS = "os";
	public static final String VERSION = "version";
	// channel video.
	public static final String CATEGORY_ID = "category_id";
	public static final String F_PS = "f_ps";
	public static final String S = "s";
	public static final String PN = "pn";
	public static final String PS = "ps";
	public static final String F = "f";
	// 获取专辑榜单（包括线上和微博）
	public static final String TOPALBUMS = "topAlbums";
	public static final String DATE_TYPE = "date_type";
	public static final String ALL = "all";
	public static final String II = "ii";
	public static final String SOLO = "solo";
	// ad info.
	public static final String PPID = "ppid";
	public static final String ADAPPID = "adappid";
	public static final String CPU = "cpu";
	public static final String GPU = "gpu";
	public static final String SCDENSITY = "scdensity";
	public static final String SIZE = "size";
	// common param.
	public static final String ID = "id";
	public static final String ACCESS_TYPE = "access_type";
	public static final String ISLOGIN = "isLogin";
	public static final String LOGIN = "login";
	public static final String RESOLUTION = "resolution";
	public static final String INCLUDE_ALL = "include_all";
	public static final String INIT_TYPE = "init_type";
	public static final String TS = "ts";
	public static final String TYPE = "type";
	public static final String JSON = "json";
	/**
	 * TYPE_JSON already equals TYPE + EQ + JSON, so it is added straight after Q or AND with no
	 * EQ. Writing TYPE + EQ + TYPE_JSON would give "type=type=json".
	 */
	public static final String TYPE_JSON = "type=json";
	public static final String DID = "did";
	public static final String EXCEPTION = "exception";
	public static final String TVID = "tvId";
	public static final String ALBUMID = "albumId";
	public static final String AUTH = "auth";
	public static final String EMAIL = "email";
	public static final String PASSWD = "passwd";
	public static final String VIP = "vip";
	public static final String ALL_EPISODE = "all_episode";
	public static final String NEED_VIDEO_IMG = "need_video_img";
	// search param.
	public static final String KEYWORD = "keyword";
	public static final String PAGE_NUMBER = "page_number";
	public static final String PAGE_SIZE = "page_size";
	public static final String SORT = "sort";
	public static final String CLIENT_TYPE = "client_type";
	public static final String SEARCH_TYPE = "search_type";
	public static final String BATCH_TYPE = "batch";
	public static final String V2_NET = "v2_net";
	public static final String UGC = "ugc";
	public static final String IMEI = "imei";
	// 播放记录添加的参数ids
	public static final String LIMIT = "limit";
	public static final String PCAT = "pcat";
	// --------------------------------------------------------------------------
	// 启动广告接口参数--start
	public static final String AD_ID = "ad_id";
	public static final String AD_L_ID = "ad_l_id";
	public static final String FROM = "from";
	public static final String SS = "ss";
	public static final String REQ_TYPE = "req_type";
	public static final String FAV_AID = "fav_aid";
	// --------------------------------------------------------------------------
	public static final String MSGPUSH = "msgpush";
	/**
	 * MSGPUSH_TYPE has the same text as TYPE, TYPE_IR and ALIPAY_TYPE. If more than one of them is
	 * set on the same parameter map, only the last one stays.
	 */
	public static final String MSGPUSH_TYPE = "type";
	// PC related.
	public static final String PLATFORM = "platform";
	public static final String API_PLATFORM = "api_platform";
	public static final String OS_VERSION = "os_version";
	/**
	 * GPhone and GPad hold values, not key names, and they keep their mixed case, since Java
	 * string comparison is case-sensitive.
	 */
	public static final String GPhone = "GPhone";
	public static final String GPad = "GPad";
	public static final String MKEY = "mkey";
	public static final String CLI_VER = "cli_ver";
	public static final String IP = "ip";
	/**
	 * share sinaWeibo
	 */
	public static final String UID = "uid";
	public static final String PTYPE = "ptype";
	public static final String FROM_TYPE = "from_type";
	public static final String SUBTYPE = "subtype";
	public static final String CID = "cid";
	/**
	 * qiDan
	 */
	public static final String PAY_VERSION = "payversion";
	public static final String PAY_PARAM_MOBILE = "payParamMobile";
	public static final String PAY_TYPE = "payType";
	/**
	 * P00001 is a parameter key here and has the same text as ALIPAY_P00001. It is separate from
	 * the String result codes in IfaceResultCode.
	 */
	public static final String P00001 = "P00001";
	/**
	 * AREA_ID, PLATFORM_VALUE and PLATFORM_CODE_GPHONE hold values that are sent as they are, not
	 * key names. AREA_ID's text is "mv01", not "area_id".
	 */
	public static final String AREA_ID = "mv01";
	public static final String PLATFORM_VALUE = "33";
	public static final String PLATFORM_CODE_GPHONE = "YOUR_PLATFORM_CODE";

	// response结点的子节点定义
	public static final String RESPONSE = "response";
	// response结点的子节点,header
	public static final String RESULT = "result";
	public static final String HEADER = "header";
	public static final String REASON = "reason";
	public static final String RESPCODE = "respcode";
	// 获取支付方式的参数，测试
	public static final String PRODUCT = "product";
	/**
	 * PID, AMOUNT, PAY_TYPE and CID have the same text as ALIPAY_PID, ALIPAY_AMOUNT,
	 * ALIPAY_PAYTYPE and ALIPAY_CID. On the same map, either name of a pair writes over the other.
	 */
	public static final String PID = "pid";
	public static final String FEE = "fee";
	public static final String MOBILE_FEE = "mobile_fee";
	public static final String PNAME = "pname";
	public static final String CODE = "code";
	public static final String MSG = "msg";
	public static final String DATA = "data";
	public static final String SELECTMOUTHS = "selectMonths";

	public static final String AMOUNT = "amount";
	public static final String ORIGINPRICE = "originPrice";
	public static final String PRICE = "price";
	// 获取开屏广告、插片广告参数
	public static final String SCREEN_STATUS = "screen_status";
	public static final String SLOTID = "slotid";
	public static final String GPS = "gps";

	public static final String UDID = "udid";

	/**
	 * OpenUDID.
	 */
	public static final String openUDID = "openudid";
	/**
	 * macAddress sends the key "uniqid", while MACADDRESS further down sends "macaddress". The two
	 * give different keys, so one cannot be swapped for the other.
	 */
	public static final String macAddress = "uniqid";
	/**
	 * alipay param.
	 */
	public static final String ALIPAY_PID = "pid";
	public static final String ALIPAY_AID = "aid";
	public static final String ALIPAY_AMOUNT = "amount";
	public static final String ALIPAY_PLATFORM = "platform";
	public static final String ALIPAY_CID = "cid";
	public static final String ALIPAY_VERSION = "version";

	public static final String ALIPAY_PAYTYPE = "payType";
	public static final String ALIPAY_P00001 = "P00001";
	public static final String ALIPAY_FC = "fc";
	public static final String ALIPAY_SIGN = "sign";

	public static final String ALIPAY_CONTENT = "content";
	public static final String ALIPAY_TYPE = "type";
	/**
	 * weixin_pay param.
	 */
	public static final String WEIXIN_NOTIFY_ID = "notify_id";
	public static final String WEIXIN_OUT_TRADE_NO = "out_trade_no";
	public static final String WEIXIN_PARTNER = "partner";

	/**
	 * header.
	 */
	public static final String TSH = "tsh";
	public static final String HWD = "hwd";

	public static final String USERTYPE = "usertype";
	public static final String UUID = "uuid";
	public static final String OEM = "oem";
	public static final String MACADDRESS = "macaddress";
	public static final String LCD = "lcd";
	/**
	 * PLATFORM_CLIENT is also "platform", the same key as PLATFORM. Setting both on the same
	 * header map keeps only one of them.
	 */
	public static final String PLATFORM_CLIENT = "platform";
	public static final String IOSVERSION = "iosVersion";
	public static final String NETTYPE = "nettype";
	public static final String BASEINFO = "baseInfo";
	public static final String APPVERSION = "appversion";
	public static final String DEVICEID = "deviceID";
	public static final String OPERATOR = "operator";
	public static final String TIMEAREA = "timearea";
	public static final String IPAREA = "iparea";
	public static final String BUNLDID = "bunldId";
	/**
	 * PCA
	 */
	public static final String BOARD = "board";
	public static final String BRAND = "brand";
	public static final String ABI = "abi";
	public static final String DEVICE = "device";
	public static final String DISPLAY = "display";
	public static final String HOST = "host";
	public static final String LABEL = "label";
	public static final String MANUFACTURER = "manufacturer";
	/**
	 * PRODUCT_IR equals PRODUCT and TYPE_IR equals TYPE. The suffix changes only the Java name,
	 * not the key that is sent.
	 */
	public static final String PRODUCT_IR = "product";
	public static final String TAGS = "tags";
	public static final String TYPE_IR = "type";
	public static final String USER = "user";
	// 手机型号
	public static final String MODEL = "model";
	public static final String ANDROID_ID = "android_id";

	public static final String ISJAILBREAK = "isJailBreak";
	public static final String USERAGENT = "userAgent";

	public static final String AUTHCOOKIE_PASSPART = "authcookie";
	/**
	 * EMAIL_PASSPART and PASSWD_PASSPART have the same text as EMAIL and PASSWD, so the two sets
	 * of names give the same keys.
	 */
	public static final String EMAIL_PASSPART = "email";
	public static final String PASSWD_PASSPART = "passwd";
	public static final String AGENTTYPE_PASSPART = "agenttype";
	public static final String ZHIFUTYPE = "zhifutype";

	public static final String PPS_GAME_ACTION = "action";
	public static final String PPS_GAME_PLATFORM = "platform";

	public static final String CARTOON_UC_AREA = "area";
	public static final String RECORD_REMIND = "remind";
	public static final String RECORD_ISDOWNLOAD = "isdownload";

	/**
	 * TOKEN sends "authtoken", not "token", so look it up by its value when you trace a request.
	 */
	public static final String TOKEN = "authtoken";
	public static final String CB = "cb";

	// ######################## passport
	public static final String API = "api";
	public static final String QYID = "qyid";
	public static final String APP_K = "app_k";
	public static final String APP_V = "app_v";
	public static final String APP_T = "app_t";
	public static final String DEV_OS = "dev_os";
	public static final String DEV_UA = "dev_ua";
	public static final String DEV_HW = "dev_hw";
	public static final String NET_STS = "net_sts";
	public static final String NET_IP = "net_ip";
	public static final String SCRN_STS = "scrn_sts";
	public static final String SCRN_RES = "scrn_res";
	public static final String SCRN_DPI = "scrn_dpi";
	public static final String CUPID_UID = "cupid_uid";
	public static final String CUPID_V = "cupid_v";
	public static final String PSP_UID = "psp_uid";
	public static final String PSP_CKI = "psp_cki";
	public static final String SECURE_V = "secure_v";
	public static final String SECURE_P = "secure_p";
	public static final String REQ_SN = "req_sn";
	public static final String PLATFORM_ID = "platform_id";
	public static final String ALBUM_ID = "album_id";
	public static final String TV_ID = "tv_id";

	// ------------------------ new player video v2 --------

	public static final String PAGE = "page";

	public static final String CARDS = "cards";

	public static final String BLOCK = "block";

	public static final String BLOCK_MODE = "block_mode";

	public static final String ORDER = "order";

	public static final String FAKE_IDS = "fake_ids";

	public static final String PLIST_ID = "plist_id";

	public static final String PLT_FULL = "plt_full";

	public static final String DURATION_LEVEL = "duration_level";

	public static final String PUBLISH_DATE = "publish_date";

	public static final String BITRATE = "bitrate";

	public static final String MODE = "mode";
	public static final String DL_RES = "dl_res";


	/**
	 * BASE_URL has no modifiers, but every field of an interface is public, static and final
	 * anyway, so it behaves like the other fields.
	 */
	String BASE_URL = "base_url";

	public static final String LANG = "lang";

	/**
	 * APPLM's text has an underscore, "app_lm", which its Java name does not.
	 */
	public static final String APPLM = "app_lm";
}
