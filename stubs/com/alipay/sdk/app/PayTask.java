// Stand-in for Alipay's payment SDK (a billing service that can't be had here): it never takes money and
// answers every payment as not paid, unless a test's own call has set the answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** Tests only: the resultStatus the next payments answer ("9000" is paid); null restores unpaid. */
    public static void answerForTest(String resultStatus) {
        testResultStatus = resultStatus;
    }

    /**
     * Ignores both arguments and returns at once, whereas Alipay's payV2 runs the actual payment
     * flow.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", testResultStatus != null ? testResultStatus : "4000");
        result.put("result", "");
        result.put("memo", "支付服务不可用");
        return result;
    }
}
