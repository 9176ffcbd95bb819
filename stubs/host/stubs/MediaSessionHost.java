// Host emulation for runs under Robolectric (tests and the start command; the app never calls it):
// the system side of media sessions. Robolectric's own gives each session a do-nothing binder, so
// TransportControls calls (play, pause, playFromMediaId, seekTo, the custom actions that carry
// repeat and shuffle modes, ...) never reach the session. This shadow of MediaSessionManager gives
// each new session an in-process system side whose controller binder forwards every command
// `x(packageName, args...)` to the session's callback `onX(packageName, pid, uid, args...)`, as
// the system's session service does. Registered in src/test/resources/robolectric.properties.
package stubs;

import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

@Implements(value = MediaSessionManager.class, isInAndroidSdk = false)
public class MediaSessionHost extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        Binder binder = new Binder();
        ISessionController controller = proxy(ISessionController.class, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "getTag": return tag;
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                case "getSessionInfo": return sessionInfo;
                default: return forward(callback, method, args);
            }
        });
        return proxy(ISession.class, (self, method, args) ->
                method.getName().equals("getController") ? controller : zero(method.getReturnType()));
    }

    // Calls the callback's onX(packageName, pid, uid, rest...) for a controller command
    // x(packageName, rest...) or sendX(packageName, rest...); other calls answer zero or null.
    private static Object forward(ISessionCallback callback, Method method, Object[] args) throws Exception {
        String name = method.getName().startsWith("send") ? method.getName().substring(4) : method.getName();
        String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        int count = args == null ? 0 : args.length;
        for (Method m : ISessionCallback.class.getMethods()) {
            if (count > 0 && m.getName().equals(target) && m.getParameterCount() == count + 2
                    && args[0] instanceof String) {
                Object[] callArgs = new Object[count + 2];
                callArgs[0] = args[0];
                callArgs[1] = Process.myPid();
                callArgs[2] = Process.myUid();
                System.arraycopy(args, 1, callArgs, 3, count - 1);
                if (!Arrays.equals(Arrays.copyOfRange(m.getParameterTypes(), 3, count + 2),
                        Arrays.copyOfRange(method.getParameterTypes(), 1, count))) {
                    continue;
                }
                m.invoke(callback, callArgs);
                break;
            }
        }
        return zero(method.getReturnType());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return type.getSimpleName() + "@" + System.identityHashCode(self);
                default: return handler.invoke(self, method, args);
            }
        });
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }
}
