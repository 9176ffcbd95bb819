// Host emulation for runs under Robolectric (tests and the start command; the app never calls it):
// the system side of media sessions. Robolectric's own gives each session a do-nothing binder, so
// TransportControls calls (play, pause, playFromMediaId, seekTo, the custom actions that carry
// repeat and shuffle modes, ...) never reach the session. This shadow of MediaSessionManager gives
// each new session an in-process system side whose controller binder forwards every command
// `x(packageName, args...)` to the session's callback `onX(packageName, pid, uid, args...)`, as
// the system's session service does. Registered in src/test/resources/robolectric.properties.
package stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = MediaSessionManager.class, isInAndroidSdk = false)
public class MediaSessionHost extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        Binder binder = new Binder();
        MediaMetadata[] metadata = {null};
        List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
        ISessionController controller = proxy(ISessionController.class, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "getTag": return tag;
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                case "getSessionInfo": return sessionInfo;
                case "getMetadata": return metadata[0];
                case "registerCallback": callbacks.add((ISessionControllerCallback) args[1]); return null;
                case "unregisterCallback": callbacks.remove(args[0]); return null;
                default: return forward(callback, method, args);
            }
        });
        // Keeps the metadata the session sets and tells the controllers.
        return proxy(ISession.class, (self, method, args) -> {
            if (method.getName().equals("setMetadata")) {
                metadata[0] = (MediaMetadata) args[0];
                for (ISessionControllerCallback c : callbacks) c.onMetadataChanged(metadata[0]);
            }
            // Only setMetadata is kept and passed on. Other session calls such as setPlaybackState
            // answer zero or null and reach no controller, unlike the system, which keeps them for
            // its controllers.
            return method.getName().equals("getController") ? controller : zero(method.getReturnType());
        });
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

    // Controllers read the metadata and register callbacks through the session's controller binder above.
    // Registered in robolectric.properties too.
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            return reflector(Real.class, real).getMetadata();
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            reflector(Real.class, real).registerCallback(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            reflector(Real.class, real).unregisterCallback(callback);
        }

        @ForType(MediaController.class)
        interface Real {
            @Direct MediaMetadata getMetadata();
            @Direct void registerCallback(MediaController.Callback callback, Handler handler);
            @Direct void unregisterCallback(MediaController.Callback callback);
        }
    }
}
