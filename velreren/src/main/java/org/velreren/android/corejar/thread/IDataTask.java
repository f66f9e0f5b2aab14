/*
 * Gives each kind of data request its own hexadecimal int code and adds a callback base class
 * whose hooks take varargs arrays. The codes are compile-time constants, so they can serve as
 * switch case labels. No two constants here share a value, so a new code must take an unused one.
 * The callback's progress hook takes Integer values, while every other hook takes Object values.
 */
package org.velreren.android.corejar.thread;

/**
 * Integer codes, one for each kind of data request.
 */
public interface IDataTask {
	// get mp4 Uri.
	public static final int METHOD_GET_MP4_URI = 0x1002;
	// search suggest.
	public static final int METHOD_SEARCH_SUGGEST = 0x1004;
	// search hot words.
	public static final int METHOD_SEARCH_HOT_WORDS = 0x1005;
	// search.
	public static final int METHOD_SEARCH = 0x1006;
	// register.
	public static final int METHOD_REGISTER = 0x1008;
	// feedback
	public static final int METHOD_FEEDBACK = 0x1010;
	// exception log.
	public static final int METHOD_EXCEPTION_LOG = 0x1017;
	// ad info.
	public static final int METHOD_AD_INFO = 0x1019;
	// push msg.
	public static final int METHOD_PUSH_MSG = 0x1020;
	// share config
	public static final int METHOD_SHARE_CONFIG = 0x1022;
	// share msg.
	public static final int METHOD_SHARE_MSG = 0x1023;
	// search tag.
	public static final int METHOD_SEARCH_TAG = 0x1026;
	// music is_like.
	public static final int METHOD_MUSIC_IS_LIKE = 0x1027;
	// search hot words for music search.
	public static final int METHOD_SEARCH_HOT_WORDS_FOR_MUSIC = 0x1028;
	// pay product.
	public static final int METHOD_GET_PAID_PRODUCT = 0x1031;
	/**
	 * 0x1031 and 0x1032 sit next to each other, but the run skips values around them: 0x1033 and
	 * 0x1036 are unused.
	 */
	public static final int METHOD_PAY_FUNCTION = 0x1032;
	public static final int METHOD_SNS_LOGIN = 0x1034;
	public static final int METHOD_SNS_BIND = 0x1035;
	public static final int METHOD_GET_NEWADINFO = 0x1037;
	public static final int METHOD_GET_GPSINFO = 0x1038;
	public static final int METHOD_PAY_DOPAYCONFIRMACTION = 0x1040;
	public static final int METHOD_GET_TAOBAO_PRODUCT = 0x1041;
	public static final int METHOD_GET_VIP_PLAYADDR = 0x1042;
	/**
	 * The jump from 0x1042 to 0x1048 leaves 0x1043 to 0x1047 unused.
	 */
	public static final int METHOD_BIND_IQIYI_USER = 0x1048;
	public static final int METHOD_PAY_DOPAYCONFIRMACTION_WX = 0x1051;
	public static final int METHOD_PAY_DOPAYACTION_WX = 0x1052;
	public static final int METHOD_GET_INDEXPAGE_DATA = 0x1053;
	public static final int METHOD_GET_ALIPAY_AUTH = 0x1054;
	public static final int METHOD_GET_TIPS_INFOR = 0x1055;
	public static final int METHOD_QIDAN = 0x1056;
	/**
	 * After 0x1058 the next value used is 0x1060, so 0x1059 to 0x105F are free.
	 */
	public static final int METHOD_GET_QIYIPOINT = 0x1058;
	/**
	 * The list is not in numeric order: 0x1064 sits above 0x1060 and 0x1062, so the neighbouring
	 * lines do not show which values are already taken.
	 */
	public static final int METHOD_GET_DOWNLOAD_INFO = 0x1064;
	public static final int METHOD_GET_PAYPRODUCTLIST = 0x1060;
	public static final int METHOD_GET_PRODUCTRECOMMEND = 0x1062;
	public static final int METHOD_GET_EXPPAYACTION = 0x1065;
	public static final int METHOD_GET_APPSTORE = 0x1066;
	/**
	 * 0x1063 fills the hole between 0x1062 and 0x1064, so from 0x1060 up to 0x1098 only 0x1061 is
	 * unused.
	 */
	public static final int METHOD_GET_ALBUMS_FOR_CATEGORY = 0x1063;

	public static final int METHOD_GET_USER_INFO = 0x1067;
	public static final int METHOD_GET_MY_FEED = 0x1068;
	public static final int METHOD_GET_OTHER_FEED = 0x1069;
	public static final int METHOD_GET_FRIENDSHIP = 0x106A;
	public static final int METHOD_HANDLE_FRIENDSHIP = 0x106B;
	public static final int METHOD_GET_MESSAGE = 0x106C;
	/**
	 * Java accepts 0X as well as 0x as the hex prefix, so 0X106D is the same value as 0x106D and
	 * follows 0x106C directly.
	 */
	public static final int METHOD_GET_ALBUM_JSON = 0X106D;
	public static final int METHOD_GET_OUTSIDE_ALBUM_JSON = 0X106E;
	public static final int METHOD_GET_ALBUMTAB_JSON = 0X106F;
	public static final int METHOD_GET_TOP_ALBUMS= 0x1070;
	public static final int METHOD_GET_TOP_FEED= 0x1071;
	public static final int METHOD_GET_TOP_STAR= 0x1072;
	public static final int METHOD_GET_STAR_INFO= 0x1073;
	public static final int METHOD_SEND_COMMENT_INFO = 0x1074;
	public static final int METHOD_MODIFY_USERINFO = 0X1075;
	public static final int METHOD_SHARE_INFO = 0X1076;
	public static final int METHOD_IRSTAT = 0X1077;
	/**
	 * 在这个接口段之上来的线程，必须保证在子线程由IDataCallBack处理返回，否则会出现直接执行线程出现阻塞的情况
	 */
	public static final int HANDLE_MY_VIDEOS = 0X1078;
	/**
	 * 这里搭载的服务只关系到动态检测的服务
	 */
	public static final int METHOD_OPT_LOGIN = 0x1079;
	/**
	 * From 0x1079 onward each new code is one more than the previous, with no gaps to the end of
	 * the list.
	 */
	public static final int METHOD_OPT_LOGIN_CONFIRM = 0x107A;
	public static final int METHOD_PHONE_REQUEST_LOGIN = 0x107B;
	public static final int METHOD_PHONE_REQUEST_CONFIRM_LOGIN = 0x107C;
	public static final int METHOD_PHONE_GET_COMMENT_REPLY = 0x107D;
	public static final int METHOD_SEND_REPLY_INFO = 0X107E;
	public static final int METHOD_GET_HEADLINE_DATA = 0X107F;
	public static final int METHOD_GET_GLOD_INGOT = 0X1080;
	public static final int METHOD_GET_ID_DATA = 0X1081;
	public static final int METHOD_GET_AID_DATA = 0X1082;
	public static final int METHOD_GET_SPITSLOT=0x1083;
	public static final int METHOD_SEND_SPITSLOT=0x1084;
	public static final int METHOD_GET_PLUGINS=0x1085;
	public static final int METHOD_VOTE_TOP_MUSIC=0x1086;
	public static final int METHOD_VOTE_STAR=0x1087;
	public static final int METHOD_COMMON_TASK=0x1088;

	/**
	 * 0x1089 and 0x108A continue straight on from 0x1088. Hex digits A to F count on after 9, so
	 * 0x108A is 4234 in decimal.
	 */
	public static final int METHOD_GET_REFLACTION=0x1089;

	public static final int METHOD_GET_REFLACTION_PART=0x108A;

	public static final int METHOD_GET_SCORE_RESULT=0x108B;
	public static final int METHOD_SEND_SCORE_RESULT=0x108C;
	/**
	 * Search suggestions have separate codes, 0x1004, 0x108D and 0x108F, so anything keyed by the
	 * code treats each one as its own request kind.
	 */
	public static final int METHOD_SEARCH_SUGGEST_FOR_GAME = 0x108D;
	public static final int METHOD_SCORE_PINBACK=0x108E;
	public static final int METHOD_SEARCH_SUGGEST_FOR_ZHIDAHAO = 0x108F;
	public static final int METHOD_GET_V_CONFIG = 0x1090;
	public static final int METHOD_HANDLE_RC_NEW = 0x1091;
	public static final int METHOD_COUNT_ALL_MSG = 0x1092;
	public static final int METHOD_RC_GET_IMAGE = 0x1093;
	public static final int METHOD_QIDAN_NEW = 0x1094;
	public static final int METHOD_GET_MY_SUBSCRIPTION_UPDATE = 0x1095;
	public static final int METHOD_PLAYER_TABS_V3 = 0x1096;
	public static final int METHOD_CARD_VIEW_V3 = 0x1097;
	/**
	 * 0x1098 is the highest code defined here, so 0x1099 is the next value above every existing
	 * constant.
	 */
	public static final int METHOD_EDUCATION_PLAN = 0x1098;



	/**
	 * Only onPostExecuteCallBack must be overridden; the other hooks do nothing until a subclass
	 * replaces them.
	 */
	abstract class AbsOnAnyTimeCallBack {

		// pre execute callback.
		public void onPreExecuteCallBack(Object... values) {}

		// process update callback.
		public void onProgressUpdateCallBack(Integer... values) {}

		// cancelled callback.
		public void onCancelledCallBack(Object... values) {}

		// process data.
		public abstract void onPostExecuteCallBack(Object... values);

		// network exception callback.
		public void onNetWorkException(Object... values) {}

	}
}
