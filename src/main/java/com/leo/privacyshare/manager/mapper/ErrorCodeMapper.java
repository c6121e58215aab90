/*
 * Fills a fixed table of reason codes on first use, then turns a code of any type into text
 * through its String form. A code not in the table comes back as that String form unchanged. For
 * example, map(462) and map("462") both give "wrong password", map(500) gives "500" and map(null)
 * gives "null".
 */
package com.leo.privacyshare.manager.mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the reason codes the xBase server answers with to what they mean.
 */
public enum ErrorCodeMapper {
    INSTANCE;

    private final Map<String, String> reasons = new HashMap<>();

    public synchronized void init() {
        if (!reasons.isEmpty()) {
            return;
        }
        reasons.put("2", "session expired");
        reasons.put("4", "base deleted");
        reasons.put("0", "no answer");
        reasons.put("400", "bad request");
        reasons.put("401", "session expired");
        reasons.put("403", "not allowed");
        reasons.put("404", "not found");
        reasons.put("410", "base deleted");
        reasons.put("461", "user exists");
        reasons.put("462", "wrong password");
        reasons.put("463", "invalid session");
    }

    public synchronized String map(Object code) {
        init();
        String reason = reasons.get(String.valueOf(code));
        return reason != null ? reason : String.valueOf(code);
    }
}
