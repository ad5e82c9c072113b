package com.zalvovan;

/**
 * The outcome of an SDK call: code 0 is success, 65539 network unavailable, 65540 timeout.
 * HttpAsyncTask answers an HTTP error with the HTTP status as its code.
 */
public class Result {
    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;

    public Result(int code, String message) {
        this("ZALVOVAN_DOMAIN", code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this("ZALVOVAN_DOMAIN", code, detailCode, message);
    }

    public Result(String domain, int code, String message) {
        this(domain, code, 0, message);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return code;
    }
}
