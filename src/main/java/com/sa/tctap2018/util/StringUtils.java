/*
 * Static helpers for text used across the app: they parse and format comma-grouped amounts, keep
 * only ASCII digits, and convert between strings, bytes and lowercase hex. They also read query
 * parameters out of URL strings, name the weekday of a split date string, percent-encode Hangul
 * image file names and substitute for null strings. The methods share no state apart from the
 * read-only hex digit table, so call order does not matter. byteAsHexString does the work for
 * stringToHex, longToMoneyString backs toMoneyString, and the one-argument avoidNull passes
 * through to the two-argument one.
 */
package com.sa.tctap2018.util;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * 문자열 관련 함수 모아놓은 곳
 */
public class StringUtils {

    /*
     *  16진수 변환에 쓰는 문자 테이블
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Removes every comma and parses the rest as an int, so "1,234" gives 1234; null, empty or
     * non-numeric text, or a value beyond int range, gives 0 after the stack trace is printed.
     */
    public static int moneyStringToInt(final String str) {
        if (str == null || str.length() == 0) {
            return 0;
        }

        String converted = str.replace(",", "");

        int intValue = 0;
        try {
            intValue = Integer.parseInt(converted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intValue;
    }

    /**
     * 숫자 문자열에 천 단위 콤마를 붙입니다. 변환할 수 없으면 "0"을 반환합니다.
     *
     * @param str
     *            String
     * @return String
     */
    public static String toMoneyString(final String str) {
        // Long.valueOf throws for null, commas or non-numeric text, and the catch turns that into
        // "0"; a zero or negative value formats to an empty string, which is also replaced by "0",
        // so "-5" yields "0".
        try {
            return TextUtils.isEmpty(longToMoneyString(Long.valueOf(str))) ? "0" : longToMoneyString(Long.valueOf(str));
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * long 값에 천 단위 콤마를 붙입니다. 0 이하이면 빈 문자열을 반환합니다.
     *
     * @param money
     *            long
     * @return String
     */
    public static String longToMoneyString(final long money) {
        CharSequence price = "";

        // 변수 price에 1000단위 콤마를 추가
        StringBuilder convPrice = new StringBuilder();
        // Only positive amounts are formatted; zero and negatives leave price empty, so the caller
        // gets "".
        if (money > 0) {
            price = "" + money;

            int priceLength = price.length();
            // Walks from the right in steps of three, prepending each full group with a comma; for
            // "1234567" (length 7) i=3 adds ",567", i=0 adds ",234", and the loop stops before the
            // leading remainder.
            for (int i = priceLength - 4; i >= 0; i -= 3) {
                convPrice.insert(0, "," + price.subSequence(i + 1, i + 4));
            }
            String converted = convPrice.toString();

            // The leading group holds length % 3 digits, or three when that is 0: "1234567" keeps
            // "1" for "1,234,567", while "123456" keeps "123" for "123,456".
            int f = priceLength % 3;
            price = price.subSequence(0, (f != 0) ? f : 3) + converted;
        }
        return price.toString();
    }

    /**
     * Same grouping as longToMoneyString, but zero returns "0" and a negative amount is grouped by
     * its absolute value with a leading minus, so -1500 gives "-1,500".
     */
    public static String longToMoneyString2(final long money) {
        CharSequence price ;

        // 변수 price에 1000단위 콤마를 추가
        StringBuilder convPrice = new StringBuilder();
        if (money > 0) {
            price = "" + money;

            int priceLength = price.length();
            for (int i = priceLength - 4; i >= 0; i -= 3) {
                convPrice.insert(0, "," + price.subSequence(i + 1, i + 4));
            }
            String converted = convPrice.toString();

            int f = priceLength % 3;
            price = price.subSequence(0, (f != 0) ? f : 3) + converted;
        } else if (money < 0) {
            price = "" + Math.abs(money);

            int priceLength = price.length();
            for (int i = priceLength - 4; i >= 0; i -= 3) {
                convPrice.insert(0, "," + price.subSequence(i + 1, i + 4));
            }
            String converted = convPrice.toString();

            int f = priceLength % 3;
            price = "-" + price.subSequence(0, (f != 0) ? f : 3) + converted;
        }else {
            return "0";
        }
        return price.toString();
    }

    /**
     * 전달된 문자열에서 숫자문자만 남긴다. null 이면 ""를 반환한다.
     *
     * @param price
     */
    public static String stripNonDigits(final String price) {
        if (price == null) {
            return "";
        }
        StringBuilder priceBuilder = new StringBuilder();
        char c;
        for (int index = 0; index < price.length(); index++) {
            c = price.charAt(index);
            // Codes 48 to 57 are the ASCII digits '0' to '9', so "1,500원" becomes "1500";
            // full-width or other Unicode digits are dropped.
            if (c > 47 && c < 58) {
                priceBuilder.append(c);
            }
        }
        return priceBuilder.toString();
    }

    /**
     * 전달된 문자열에서 숫자문자만 남긴다. null 이거나 결과가 ""일 경우 errStr을 반환한다.
     */
    public static String stripNonDigits2(final String price, final String errStr) {
        if (price == null) {
            return errStr;
        }
        StringBuilder priceBuilder = new StringBuilder();
        char c;
        for (int index = 0; index < price.length(); index++) {
            c = price.charAt(index);
            if (c > 47 && c < 58) {
                priceBuilder.append(c);
            }
        }
        // An input with no digits, such as "abc", falls back to errStr just as null does.
        String result = priceBuilder.toString();
        if (result.length() != 0) {
            return result;
        } else {
            return errStr;
        }
    }

    /**
     * <pre>
     * 주어진 문자열을 HEX코드 문자열로 변환한다.
     * </pre>
     *
     * @return 변환이 완료된 16진수 문자열
     * @throws NullPointerException Argument가 null이면 발생합니다.
     */
    public static String stringToHex(final String arg) throws NullPointerException {
        // Calling getClass on the argument throws NullPointerException for null before any
        // conversion, matching the declared throws clause.
        arg.getClass();
        // getBytes uses the platform default charset, so the hex reflects that encoding; "A" gives
        // "41".
        return byteAsHexString(arg.getBytes());
    }

    public static String hexToString(String txtInHex) {
        // Reads the input two hex characters at a time into one byte each, so "4142" gives bytes
        // 0x41 0x42, which are then decoded with the platform default charset; the length must be
        // even, because an odd final character makes substring run past the end and throw
        // StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
        byte[] txtInByte = new byte[txtInHex.length() / 2];
        int j = 0;
        for (int i = 0; i < txtInHex.length(); i += 2) {
            txtInByte[j++] = (byte) Integer.parseInt(txtInHex.substring(i, i + 2), 16);
        }
        return new String(txtInByte);
    }

    /**
     * <pre>
     * 주어진 Byte Array를 Hex코드 문자열로 변환한다.
     * </pre>
     *
     * @param buf
     * @return 변환이 완료된 16진수 문자열
     */
    public static String byteAsHexString(final byte[] buf) {
        char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; ++i) {
            // Masking with 0xF0 before the unsigned shift keeps the sign bit of a negative byte
            // out of the index, so byte -1 maps to indexes 15 and 15, giving "ff"; each byte
            // yields exactly two lowercase characters.
            chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
        }
        return new String(chars);
    }

    /*
     * url의 Parameter값을 가져온다
     */
    public static String getUrlParameter(final String uri, final String parameterName) {
        // The '?' is escaped because split takes a regex; only the text between the first and
        // second '?' is searched, so in "p?a=1&b=2" the query is "a=1&b=2".
        String[] uris = uri.split("\\?");
        String[] params;
        String[] param;

        if (uris[0] != null && uris.length > 1) {

            params = uris[1].split("&");

            for (String params1 : params) {
                param = params1.split("=");
                // Names match ignoring case and the first hit wins; a pair with an empty value
                // like "a=" splits to one element and is skipped, and for "a=x=y" only "x" is
                // returned, with no URL decoding.
                if (param.length > 1 && parameterName.equalsIgnoreCase(param[0])) {
                    return param[1];
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * url의 Parameter값을 가져온다. 구분자가 다른 경우에 사용.
     *
     * @param uri
     * @param parameterName
     * @param Split
     */
    public static String getUrlParameter(final String uri, final String parameterName, final String Split) {
        // Split is a regular expression, so characters such as '?' must be escaped by the caller.
        String[] uris = uri.split(Split);
        String[] params;
        String[] param;

        // A uri made only of separators, such as "?" split on "\\?", yields an empty array, and
        // this check stops the uris[0] access from throwing.
        if (uris.length == 0) {
            return "";
        }

        if (uris[0] != null && uris.length > 1) {

            params = uris[1].split("&");

            for (String params1 : params) {
                param = params1.split("=");
                if (param.length > 1 && parameterName.equalsIgnoreCase(param[0])) {
                    return param[1];
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * url 구분자 예외 처리
     *
     * @param uri
     * @param parameterName
     * @param Split
     */
    public static String getUrlParameterForPMSCid(final String uri, final String parameterName, final String Split) {
        String result = "";
        try {
            String[] uris = uri.split(Split);
            String[] params;

            if (uris[0] != null && uris.length > 1) {
                String key = "";
                String value = "";
                params = uris[1].split("&");
                for (String param : params) {
                    try {
                        if (param != null && param.length() > 0) {
                            // Splitting at the first '=' keeps any later '=' in the value, so
                            // "cid=a=b" returns "a=b" and "cid=" returns ""; a pair with no '='
                            // makes substring throw, which the inner catch logs before moving on
                            // to the next pair.
                            key = param.substring(0, param.indexOf("="));
                            value = param.substring(param.indexOf("=") + 1);
                            param.split("=");

                            if (!TextUtils.isEmpty(key) && parameterName.equalsIgnoreCase(key)) {
                                return value;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // The outer catch covers a null uri or an invalid Split pattern, leaving the result as
            // "".
            e.printStackTrace();
        }
        return result;
    }

    /*
     * 요일 변환한다.
     */
    public static String getDayOfWeek(final String sdate, final String strSplit) {
        final String DAY_OF_WEEK[] = {"일", "월", "화", "수", "목", "금", "토"};
        String rtnDay = "";
        try {

            String cmp_dd[] = sdate.split(strSplit);
            // The instance starts from the current time and only year, month and day are replaced;
            // its default lenient mode rolls an out-of-range day such as 32 into the next month
            // instead of throwing.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(cmp_dd[0]));
            // Calendar months count from 0, so the month parsed from the text is reduced by one.
            cal.set(Calendar.MONTH, Integer.parseInt(cmp_dd[1]) - 1);
            cal.set(Calendar.DATE, Integer.parseInt(cmp_dd[2]));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
            // table, which starts with Sunday.
            int nDayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

            rtnDay = DAY_OF_WEEK[nDayOfTheWeek];
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A parse failure or too few parts leaves rtnDay empty, so the result is then "()" rather
        // than an error.
        return "(" + rtnDay + ")";
    }

    public static String getEncodingImageUrl(String strImgUrl) {
        // 이미지 파일이 한글이름일 경우 한글 인코딩을 해줌.
        String rtnImgUrl = "";
        // A null URL throws NullPointerException here; only the empty string is handled.
        if (strImgUrl.length() == 0) {
            return rtnImgUrl;
        }

        // The pattern matches any Hangul jamo, Hangul syllable or space anywhere in the URL; URLs
        // without them are returned unchanged.
        if (strImgUrl.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣 ]+.*")) {
            try {
                // Only the last path segment is encoded: existing "%20" is turned back into spaces
                // so it is not encoded twice, the segment is percent-encoded as EUC-KR bytes, and
                // URLEncoder's "+" for a space becomes "%20", so "a/b c.png" ends as
                // "a/b%20c.png".
                rtnImgUrl = strImgUrl.substring(0, strImgUrl.lastIndexOf("/") + 1) + URLEncoder.encode(strImgUrl.substring(strImgUrl.lastIndexOf("/") + 1).replaceAll("%20", " "), "EUC-KR")
                        .replace("+", "%20");

            } catch (Exception e) {
                e.printStackTrace();
                rtnImgUrl = strImgUrl;
            }
        } else {
            rtnImgUrl = strImgUrl;
        }

        return rtnImgUrl;
    }

    /**
     * 문자열이 목록 중 하나와 같은지 대소문자 구분 없이 확인
     *
     * @param checkScheme
     * @param whiteList
     */
    public static boolean isOneOfThem(final String checkScheme, final String[] whiteList) {
        // Comparison ignores case, so "HTTPS" matches "https"; an empty list returns false.
        for (String value : whiteList) {
            if (checkScheme.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing a null substitute makes a null src come back as the empty string.
     */
    public static String avoidNull(String src) {
        return avoidNull(src, null);
    }

    /**
     * null 인 경우 대체
     *
     * @param src
     * @param substitute
     */
    public static String avoidNull(String src, String substitute) {
        if (src == null) {
            if (substitute == null) {
                return "";
            } else {
                return substitute;
            }
        } else {
            return src;
        }
    }
}
