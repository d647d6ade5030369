package net800t.paycenter;

import java.util.Map;

public class PayResult {
    private String resultStatus, result, memo;

    public PayResult(Map<String, String> m) {
        if (m == null) return;
        resultStatus = m.get("resultStatus");
        result = m.get("result");
        memo = m.get("memo");
    }

    public String getResultStatus() { return resultStatus; }
    public String getResult() { return result; }
    public String getMemo() { return memo; }
}
