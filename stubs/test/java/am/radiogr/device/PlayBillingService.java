/*
 * Device stand-in: the Play Store's in-app billing service, which the billing library binds to
 * (action com.android.vending.billing.InAppBillingService.BIND, package com.android.vending).
 * Robolectric has no Play Store. This store answers as for a user who has paid nothing: billing
 * is supported, the user owns no purchases, and it lists the one product, premium_upgrade, at a
 * price of its own; asked to buy it, it answers that the user cancelled, so nothing is bought
 * through it. It acknowledges the purchase tokens it is asked to. It never reports a purchase by
 * itself: only a test hands the app one.
 */
package am.radiogr.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;

// The library's IInAppBillingService interface, under the name the library ships it with
import com.google.android.gms.internal.play_billing.zzd;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayBillingService implements InvocationHandler {
    private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final String PRODUCT = "premium_upgrade";
    private static final String PRODUCT_DETAILS = "{\"productId\":\"premium_upgrade\",\"type\":\"inapp\","
            + "\"title\":\"Premium upgrade\",\"description\":\"No adverts\",\"price\":\"£1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"GBP\"}";

    /** What the store has been asked, in order: "getPurchases inapp", "getSkuDetails inapp [sku]", "getBuyIntent inapp sku", "acknowledgePurchase token". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Binder binder = new Binder();

    /** Installs the store's billing service on the device and answers binds to it with its binder. */
    static void install(Application application) {
        requests.clear();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(application.getPackageManager()).addIntentFilterForService(store, new IntentFilter(ACTION));
        PlayBillingService service = new PlayBillingService();
        service.binder.attachInterface((zzd) Proxy.newProxyInstance(zzd.class.getClassLoader(), new Class<?>[] {zzd.class}, service), DESCRIPTOR);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(store.getPackageName()).setComponent(store), store, service.binder);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "asBinder":
                return binder;
            case "zzb": // isBillingSupported(apiVersion, packageName, type)
                return "inapp".equals(args[2]) || "subs".equals(args[2]) ? OK : BILLING_UNAVAILABLE;
            case "zzj": // getPurchasesExtraParams(apiVersion, packageName, type, continuationToken, extraParams)
                requests.add("getPurchases " + args[2]);
                Bundle purchases = response(OK);
                purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                return purchases;
            case "zzl": // getSkuDetailsExtraParams(apiVersion, packageName, type, skusBundle, extraParams)
                ArrayList<String> skus = ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST");
                requests.add("getSkuDetails " + args[2] + " " + skus);
                Bundle details = response(OK);
                ArrayList<String> listed = new ArrayList<>();
                if ("inapp".equals(args[2]) && skus.contains(PRODUCT)) {
                    listed.add(PRODUCT_DETAILS);
                }
                details.putStringArrayList("DETAILS_LIST", listed);
                return details;
            case "zzg": // getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, extraParams)
                requests.add("getBuyIntent " + args[3] + " " + args[2]);
                // No buy intent is returned; the real store answers OK with a pending intent that
                // opens its purchase screen.
                return response(USER_CANCELED);
            case "zzd": // acknowledgePurchaseExtraParams(apiVersion, packageName, purchaseToken, extraParams)
                requests.add("acknowledgePurchase " + args[2]);
                return response(OK);
            default:
                // Any other store call throws here; the real store answers it.
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
