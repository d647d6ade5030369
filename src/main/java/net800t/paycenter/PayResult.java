/*
 * Picks the resultStatus entry out of a result map; a null map or a missing key leaves the status
 * null.
 */
package net800t.paycenter;

import java.util.Map;

public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> m) {
        if (m == null) return;
        resultStatus = m.get("resultStatus");
    }

    public String getResultStatus() { return resultStatus; }
}
