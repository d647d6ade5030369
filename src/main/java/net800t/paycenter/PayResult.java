package net800t.paycenter;

import java.util.Map;

public class PayResult {
    private String resultStatus, result;

    public PayResult(Map<String, String> m) {
        if (m == null) return;
        resultStatus = m.get("resultStatus");
        result = m.get("result");
    }

    public String getResultStatus() { return resultStatus; }
    public String getResult() { return result; }
}
