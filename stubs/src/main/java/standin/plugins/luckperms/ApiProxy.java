// Part of the LuckPerms stand-in for AlvoVio's tests and start, not the real plug-in: backs a LuckPerms API interface with a plain object.
package standin.plugins.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A call on the proxy goes to the backing object's public method of the same name and parameter
 * types; failing that, to the interface's default method; anything else is not done by the
 * stand-in and throws UnsupportedOperationException. A method that returns its own backing object
 * returns the proxy instead (builders return "this").
 */
final class ApiProxy implements InvocationHandler {
    private final Object impl;

    private ApiProxy(Object impl) { this.impl = impl; }

    static <T> T of(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new ApiProxy(impl)));
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        Method target;
        try {
            target = impl.getClass().getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            throw new UnsupportedOperationException("The LuckPerms stand-in does not implement "
                    + m.getDeclaringClass().getSimpleName() + "." + m.getName());
        }
        try {
            Object result = target.invoke(impl, args);
            return result == impl && m.getReturnType().isInstance(proxy) ? proxy : result;
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
