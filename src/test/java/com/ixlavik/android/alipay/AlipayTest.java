/*
 * Drives Alipay payments (method id 31) through Ixlavik.purchaseProduct and getPredictPayment
 * against a BackendServer set up with a company index and one user's maturity fields. It checks
 * the order string handed to PayTask and the rules of AlipayUserMaturity. setUp configures the
 * backend and clears PayTask's paid flag. start optionally installs the Alipay app package, caches
 * the user_id and then initializes the SDK. Maturity state lives in BasicConfig and IxlavikCache,
 * so tests write those directly to exercise the rules.
 */
package com.ixlavik.android.alipay;

import static com.ixlavik.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.ixlavik.android.GamePayPlugin;
import com.ixlavik.android.Ixlavik;
import com.ixlavik.android.Recorder;
import com.ixlavik.android.SdkTestSupport;
import com.ixlavik.backend.BackendServer;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.bigdata.BigDataManager;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginManager;
import com.ixlavik.lib.utils.BasicConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Alipay through the SDK's public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    private static final String COIN = "com.talvetro.runningman.coin";
    private static final String PUBLIC_KEY_1 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDnLzfuXYqdb72cVECxajTE/cVq4FGCO3S5u/C4RejnrV28Abh+2XdLTigCZ0VN8vwBmO2LS2PFsc3XZXctASVQ/2K5uJfiwxNTeVYMl8xqgvKtEgOVr2B0mwaRoEXDRaSsrltrzM8RbIKwAKnA9Ug5T/JZZ0DpPZAVwdvLS4a5QQIDAQAB";

    private final Recorder rec = new Recorder();
    private BackendServer backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = SdkTestSupport.backend();
        // Company index 1 selects AlipayConfig.partnerIds[1], which the first test expects in the
        // order's partner field.
        backend.setAlipayCompany(1);
        // Only the user_id "mature" gets these fields, so start(…, "mature") is what makes the
        // prediction tests see a mature user.
        backend.setAlipayUser("mature", Map.of("pay_flag", "1", "sign_kj_flag", "1",
                "mob_pay_ability_level", "A1", "pay_suc_cnt_game_6_m_flag", "\u4e2d"));
        // PayTask's paid flag is static; resetting it keeps one test's success from carrying into
        // the next.
        PayTask.setPaid(false);
    }

    private void start(boolean installed, String userId) throws Exception {
        // Without this package the payment list leaves Alipay out, as
        // alipayIsFilteredOutWithoutTheAlipayApp checks.
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.eg.android.AlipayGphone";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        IxlavikCache.get().put("user_id", userId);
        // user_id is cached before initialization so the SDK's init-time maturity query is made
        // for that user.
        activity = SdkTestSupport.initializedActivity(null);
    }

    private String call(int n) throws Exception {
        // n is the total number of callbacks expected so far, since rec keeps every earlier one.
        waitFor(() -> rec.size() >= n);
        return rec.last();
    }

    private static String field(String order, String name) {
        // Skips past the name, the equals sign and the opening quote, then reads up to the next
        // quote. For example, field("a=\"1\"&b=\"2\"", "b") starts at index 9 and returns "2".
        int at = order.indexOf(name + "=\"") + name.length() + 2;
        return order.substring(at, order.indexOf('"', at));
    }

    private static void setMaturityConfig(String payFlag) {
        // null stores an empty payment_configs map. Otherwise alipay_maturity_config carries
        // pay_flag as a comma-wrapped list such as ",1,".
        IxlavikCache.get().put("payment_configs", payFlag == null ? Map.of()
                : Map.of("alipay_maturity_config", new HashMap<>(Map.of("pay_flag", payFlag))));
    }

    private boolean mature() {
        return new AlipayUserMaturity().isMaturity(activity);
    }

    private static void storeMaturity(String xml) {
        // Stores the reply Base64-encoded in ali_maturity_info and stamps it with the current
        // time.
        BasicConfig.putString("ali_maturity_info", Base64Util.encode(xml.getBytes()));
        BasicConfig.putLong("ali_maturity_time", System.currentTimeMillis());
    }

    @Test
    public void alipayPaysTheSignedOrderOfTheCachedCompany() throws Exception {
        start(true, null);
        // A paid PayTask makes the purchase end in onPurchaseSucceeded.
        PayTask.setPaid(true);
        Ixlavik.purchaseProduct(activity, COIN, 31, 1f, rec);
        assertEquals("succeeded:" + COIN, call(1));
        String order = PayTask.lastOrder;
        assertEquals(AlipayConfig.partnerIds[1], field(order, "partner"));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64Util.decode(PUBLIC_KEY_1))));
        // The signature covers everything before "&sign=", as UTF-8 bytes. The sign field is
        // URL-encoded Base64, so it is decoded twice and then verified with SHA1withRSA against
        // PUBLIC_KEY_1.
        verifier.update(order.substring(0, order.indexOf("&sign=")).getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64Util.decode(URLDecoder.decode(field(order, "sign"), "UTF-8"))));

        // unpaid by default; company cached for a week
        backend.setAlipayCompany(0);
        PayTask.setPaid(false);
        Ixlavik.purchaseProduct(activity, COIN, 31, 1f, rec);
        assertEquals("failed:" + COIN + ":resultStatus: 6001 or sign error", call(2));
        assertEquals(AlipayConfig.partnerIds[1], field(PayTask.lastOrder, "partner"));
        // Moving the stored time back 8 days (8 × 24 × 3600 × 1000 = 691,200,000 ms) puts it past
        // the week. The next purchase then fetches the company again and picks up index 0.
        activity.getSharedPreferences("s_company_mini_config", 0).edit()
                .putLong("time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        Ixlavik.purchaseProduct(activity, COIN, 31, 1f, rec);
        // Only the callback count matters here; the partner is read from PayTask.lastOrder.
        call(3);
        assertEquals(AlipayConfig.partnerIds[0], field(PayTask.lastOrder, "partner"));
    }

    @Test
    public void alipayIsFilteredOutWithoutTheAlipayApp() throws Exception {
        start(false, null);
        Ixlavik.purchaseProduct(activity, COIN, 31, 1f, rec);
        assertEquals("failed:" + COIN + ":payment not found", call(1));
    }

    @Test
    public void appInitFetchesTheMaturityOnceAndTheUserIsMature() throws Exception {
        // The count is cumulative on the backend, so it is read before start. The test then allows
        // exactly one more query even though the SDK initializes twice.
        int queries = backend.getMaturityQueries();
        start(true, "mature");
        // The first initialization stores the maturity reply; waiting for it lets the second
        // initialization find the reply already in BasicConfig.
        waitFor(() -> BasicConfig.getString("ali_maturity_info") != null);
        activity = SdkTestSupport.initializedActivity(null);
        Ixlavik.getPredictPayment(rec);
        call(1);
        assertEquals(queries + 1, backend.getMaturityQueries());
        // The mature-methods list holds method ids as strings, and "31" is the id purchased with
        // in this class.
        assertTrue(BigDataManager.getInstance().getMatureMethods(activity).contains("31"));
        setMaturityConfig(null);
        assertTrue(mature());
    }

    @Test
    public void maturityRules() throws Exception {
        start(false, null);
        // The stored pay_flag 1 is matched against the configured list: ",0," rejects it, ",1,"
        // accepts it, and an empty config rejects it.
        storeMaturity("<alipay><is_success>T</is_success><pay_flag>1</pay_flag></alipay>");
        setMaturityConfig(",0,");
        assertFalse(mature());
        setMaturityConfig(",1,");
        assertTrue(mature());
        setMaturityConfig(null);
        assertFalse(mature());
        // This reply lacks the closing pay_flag tag. It is judged not mature, and the stored info
        // is removed, as the assertNull confirms.
        storeMaturity("<alipay><is_success>T</is_success><pay_flag>1</alipay>");
        assertFalse(mature());
        assertNull(BasicConfig.getString("ali_maturity_info"));
    }

    @Test
    public void predictionNamesAlipayForAMatureUser() throws Exception {
        start(true, "mature");
        PaymentMethod method = new PaymentMethod();
        method.id = "90";
        method.name = "game_pay";
        Ixlavik.registerPaymentPlugin(activity, GamePayPlugin.class, method);
        // Plugin registration and the maturity fetch both finish off the test thread, so the
        // prediction waits for both.
        waitFor(() -> PluginManager.getInstance(null).getPlugin("game_pay") != null
                && BasicConfig.getString("ali_maturity_info") != null);
        // Even with game_pay cached as the build's payment, the prediction names Alipay for a
        // mature user.
        IxlavikCache.get().put("pay", "game_pay");
        Ixlavik.getPredictPayment(rec);
        assertEquals("success:{\"id\":\"31\",\"name\":\"alipay\"}", call(1));
    }
}
