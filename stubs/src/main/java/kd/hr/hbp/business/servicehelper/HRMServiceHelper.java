package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the HR base platform: calls a service of another app. The other app's service object
 * is registered under its app and service name (by the stand-in host, the example or a test); a call
 * runs its public method of that name with the given arguments.
 */
public class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // the stand-ins of other apps' services that the module calls
        registerService("haos", "IHAOSService", new kd.hr.haos.business.service.HAOSService());
    }

    public static void registerService(String app, String serviceName, Object service) {
        SERVICES.put(app + "/" + serviceName, service);
    }

    public static Object invokeHRMPService(String app, String serviceName, String methodName, Object[] args) {
        Object service = SERVICES.get(app + "/" + serviceName);
        if (service == null) {
            throw new KDBizException(String.format("Service %s of app %s is not available.", serviceName, app));
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == (args == null ? 0 : args.length)) {
                try {
                    return method.invoke(service, args);
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
                }
            }
        }
        throw new KDBizException(String.format("Service %s of app %s has no method %s.", serviceName, app, methodName));
    }

    public static Object invokeBizService(String cloud, String app, String serviceName, String methodName, Object[] args) {
        return invokeHRMPService(app, serviceName, methodName, args);
    }
}
