package com.zalvovan.emailauth;

import java.util.Map;

/**
 * The answer to a Request: resultCode 0 is success.
 */
public class Response {
    public int resultCode;
    public String resultMessage;
    public Map<String, Object> resultData;
}
