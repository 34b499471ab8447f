// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a wallet service that can't be had.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Base64;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the order's RSA sign with the public key of its partner (resultStatus 4000 when it is
 * bad), then answers unpaid, the user cancelled (6001), unless a test has set it to pay (9000).
 */
public class PayTask {

    private static final Map<String, String> PUBLIC_KEYS = new HashMap<String, String>();

    static {
        PUBLIC_KEYS.put("2088000000000001", "MIGfMA0GCSpUPXm0HEVUAZRXL3AFBZULrHFGrJBflejNoAWKQP/l1GNDSZrQ43ifyVQZs3BAoNrFosqGiEHPeFtuXYGwAlfNC019AJjwNjZfoN9pbbpxg83GHDeiPK3Dnbhb1GoiBd1HyxVrTU/C/Lxe9ptVBD5vi92uX2dlA6xo/QT/v8Jx6h0tovhTG1oNMDjYi7EBz1M8h7FH8aOOBBHK");
        PUBLIC_KEYS.put("2088000000000002", "MIGfMA0GCSsBMJw9CYXHSGUJV8NHZBULsRTFeKDtBzhoOXuuj25fEEUnjqMW/jKr5OPDH6A2n/P9AzozcB21Fzb+9GhPDaaBY0QT0aeWfO9MA2FQta4HIVfiNGTJ/4V0bVgjkxZFkISPj5iwyoPiVnVGp5A3hpsNlKKZOoKgdkefjU8LxIOcFEfW8Zp5L/JIA1EdVLGJsnoAB6j5SKDCZIXZ");
    }

    private static volatile boolean paid;

    /** The last order it was asked to pay. */
    public static volatile String lastOrder;

    /**
     * The activity is ignored here; the real PayTask opens Alipay's payment pages from it.
     */
    public PayTask(Activity activity) {
    }

    /**
     * Only tests call this.
     */
    public static void setPaid(boolean pay) {
        paid = pay;
    }

    /**
     * Answers at once from setPaid, whereas the real pay blocks until the user leaves Alipay and
     * so must run off the main thread.
     */
    public String pay(String orderInfo) {
        lastOrder = orderInfo;
        if (!signed(orderInfo)) {
            return "resultStatus={4000};memo={sign error};result={}";
        }
        return paid ? "resultStatus={9000};memo={};result={}"
                : "resultStatus={6001};memo={user cancelled};result={}";
    }

    private static boolean signed(String orderInfo) {
        try {
            int at = orderInfo.indexOf("&sign=\"");
            String sign = orderInfo.substring(at + 7, orderInfo.indexOf('"', at + 7));
            String partner = orderInfo.substring(9, orderInfo.indexOf('"', 9));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEYS.get(partner), Base64.DEFAULT))));
            verifier.update(orderInfo.substring(0, at).getBytes("UTF-8"));
            return verifier.verify(Base64.decode(URLDecoder.decode(sign, "UTF-8"), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
