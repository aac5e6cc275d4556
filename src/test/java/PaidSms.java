import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * A test's own sms connection: registered with MicroEmulator, it takes every message as sent
 * (paid) and keeps its text. Without it MicroEmulator's JSR-120 answers every message unpaid.
 */
public final class PaidSms {
    public static final List<String> SENT = new ArrayList<>();
    private static Object delegate;

    private PaidSms() {
    }

    /** Runs a step of the test with this connection registered. */
    public static void during(Step step) throws Exception {
        register();
        try {
            step.run();
        } finally {
            unregister();
        }
    }

    /** A step of a test. */
    public interface Step {
        void run() throws Exception;
    }

    private static void register() {
        SENT.clear();
        delegate = proxy(ConnectorDelegate.class, (p, m, a) -> m.getName().equals("open")
                ? proxy(MessageConnection.class, PaidSms::connection) : null);
        ImplFactory.registerGCF("sms", delegate);
    }

    private static void unregister() {
        ImplFactory.unregistedGCF("sms", delegate);
    }

    private static Object connection(Object p, java.lang.reflect.Method m, Object[] a) {
        if (m.getName().equals("newMessage")) {
            String[] text = new String[1];
            return proxy(TextMessage.class, (q, n, b) -> {
                if (n.getName().equals("setPayloadText")) {
                    text[0] = (String) b[0];
                } else if (n.getName().equals("getPayloadText")) {
                    return text[0];
                }
                return null;
            });
        }
        if (m.getName().equals("send")) {
            SENT.add(((TextMessage) a[0]).getPayloadText());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(PaidSms.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
