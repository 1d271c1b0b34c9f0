/*
 * Names each numeric code the API can return. getByErrorCode scans the constants in declaration
 * order and falls back to NONE, so an unknown code such as 999 reads the same as code 0.
 */
package org.aldabex.updater.ui.Util;

public enum APIErrorCode {

    NONE(0),
    WRONG_USERNAME_OR_PASSWORD(100),
    ACCOUNT_BANNED(200),
    IP_BANNED(201),
    HWID_BANNED(202),
    ACCOUNT_NOT_ACTIVATED(300),
    MAINTENANCE_ACTIVE(400),
    ALL_SERVERS_OFFLINE(500),
    ACCOUNT_ALREADY_ACTIVATED(600),
    WRONG_FORMAT(700),
    USER_ALREADY_EXISTS(800),
    UPDATER_IS_OUTDATED(900)
    ;

    private final int _apiCode;

    APIErrorCode(int apiCode) {
        _apiCode = apiCode;
    }


    /**
     * Decimal text of the code, e.g. HWID_BANNED gives "202".
     */
    public String getApiCode() {
        return String.valueOf(_apiCode);
    }

    public int getApiCodeInt() {
        return _apiCode;
    }

    public static APIErrorCode getByErrorCode(int errorCode) {
        for (APIErrorCode code : APIErrorCode.values()) {
            if (code.getApiCodeInt() == errorCode) {
                return code;
            }
        }
        return APIErrorCode.NONE;
    }
}
