/*
 * Central string keys that actions put into request parameters, as SetApplicationInfoAction does
 * when registering the device.
 */
package com.sa.tctap2018.network.data;

public interface IData {

	public static final String ATTR_SEQ = "seq";
	public static final String ATTR_DATE = "date";
	/**
	 * ATTR_TYPE and ATTR_TYPE_ID below both map to "type", so either builds the same parameter.
	 */
	public static final String ATTR_TYPE = "type";
	
	/**
	 * Entry, year, mailing and login keys; ATTR_ACCESS_TOKEN and ATTR_FACULTY_ID name the values
	 * DataData carries.
	 */
	public static final String ATTR_ENTRY_ID = "id";
	public static final String ATTR_ANNUAL = "annual";
	public static final String ATTR_MAILING = "mailing";
	public static final String ATTR_FACULTY_ID = "faculty_id";
	public static final String ATTR_ACCESS_TOKEN = "access_token";
	
	public static final String ATTR_USER_ID = "user_id";
	/**
	 * Despite the _ID suffix, this key names a count, as do ATTR_FACULTY_TOTAL_ID and
	 * ATTR_SESSION_TOTAL_ID.
	 */
	public static final String ATTR_TOTAL_ID = "total_cnt";
	public static final String ATTR_COUNT = "count";

	/**
	 * These two keys are camelCase, unlike the snake_case keys elsewhere, so they must be matched
	 * exactly.
	 */
	public static final String ATTR_USERNAME = "userName";
	public static final String ATTR_USERID = "userId";
	public static final String ATTR_FAVORITE_ID = "is_favorite";
	public static final String ATTR_LIKEIT_COUNT = "likeit_cnt";
	
	/**
	 * Device registration keys sent by SetApplicationInfoAction; ATTR_REG_ID carries the push
	 * token under the key push_id.
	 */
	public static final String ATTR_MODEL = "model";
	public static final String ATTR_DEVICE_ID = "device_id";
	public static final String ATTR_REG_ID = "push_id";
	public static final String ATTR_PLATFORM = "platform";
	public static final String ATTR_PLATFORM_VERSION = "platform_version";
	public static final String ATTR_APP_VERSION = "app_version";

	public static final String ATTR_FLAG = "flag";
	public static final String ATTR_TIME="time";
	/**
	 * ATTR_COMMENT sends "message" while ATTR_EVA_COMMENT_ID sends "comment"; the two are not
	 * interchangeable.
	 */
	public static final String ATTR_COMMENT="message";
	public static final String ATTR_IS_BOAST = "boast";
	public static final String ATTR_IS_LIKEIT = "is_likeit";
	
	public static final String ATTR_SEARCH_ID = "search";
	public static final String ATTR_COMMENT_ID = "comment_id";
	public static final String ATTR_FIRST_NAME = "first_name";
	public static final String ATTR_LAST_NAME = "last_name";
	public static final String ATTR_SPECIALTY = "specialty";
	public static final String ATTR_COUNTRY = "country";
	public static final String ATTR_PASSWORD = "password";
	public static final String ATTR_TYPE_ID = "type";
	public static final String ATTR_ROOM_ID = "room_id";
	public static final String ATTR_ABSTRACT_ID = "abstract_id";
	public static final String ATTR_LECTURE_ID = "lecture_id";
	public static final String ATTR_SESSION_ID = "session_id";
	public static final String ATTR_T_ID = "t_id";
	/**
	 * Push opt-in switches for sessions, news and lectures.
	 */
	public static final String ATTR_PUSH_SESSION_RECEIVE = "receive_session";
	public static final String ATTR_PUSH_NEWS_RECEIVE = "receive_news";
	public static final String ATTR_PUSH_LECTURE_RECEIVE = "receive_lecture";
	public static final String ATTR_EVA_GRADE_ID = "grade";
	public static final String ATTR_EVA_COMMENT_ID = "comment";
	public static final String ATTR_SPONSOR_ID = "sponsor_id";
	public static final String ATTR_FACULTY_TOTAL_ID = "faculty_total_cnt";
	public static final String ATTR_SESSION_TOTAL_ID = "session_total_cnt";
	public static final String ATTR_GROUP_ID = "group_id";
	public static final String ATTR_CASE_ID = "case_id";
	/**
	 * Start and end bounds of a sequence range.
	 */
	public static final String ATTR_START_SEQ = "start_seq";
	public static final String ATTR_END_SEQ = "end_seq";
}
