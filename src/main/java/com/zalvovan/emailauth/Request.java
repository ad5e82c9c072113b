package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the EmailAuth channel: the action number, its parameters and the callback that
 * gets the response.
 */
public class Request {
    public int action;
    public Map<String, Object> params = new HashMap<String, Object>();
    public Callback callback;
}
