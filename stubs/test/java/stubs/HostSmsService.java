// Host stand-in, a test source only: the phone's SMS service ("isms"), which Robolectric lacks and
// which SmsManager.divideMessage asks for the SIM to send with. The phone has one SIM and no IMS;
// what is sent is recorded by Robolectric's ShadowSmsManager.
package stubs;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

public final class HostSmsService {

    private static final int SUBSCRIPTION_ID = 1;

    private HostSmsService() {
    }

    public static void register() {
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return new Binder();
                        case "getPreferredSmsSubscription":
                            return SUBSCRIPTION_ID;
                        case "isImsSmsSupportedForSubscriber":
                            return false;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }
}
