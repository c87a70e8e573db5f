// Stand-in for the phone's SMS service (ISms), which Robolectric's SDK 35 lacks: without it
// SmsManager.divideMessage throws "Sms is not supported". Every call gets an empty answer;
// the messages themselves are recorded by Robolectric's ShadowSmsManager.
import android.os.Binder;
import com.android.internal.telephony.ISms;
import java.lang.reflect.Proxy;
import org.robolectric.shadows.ShadowServiceManager;

public final class PhoneSms {
    private PhoneSms() {
    }

    /** Registers the service; call it before MainActivity starts. */
    public static void install() {
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return new Binder();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }
}
