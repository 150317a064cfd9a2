/*
 * Lets a reflection proxy stand in for a delegate whose types come from another class loader, by
 * re-resolving each call by name and parameter types and invoking it reflectively.
 */
package app.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.webview.ProxyDelegate;

/**
 * Forwards each proxied call to the same-named method of the delegate,
 * resolved through the class loader of the delegate's declared type.
 */
public final class ProxyHandler implements InvocationHandler {

    public final ProxyDelegate delegate;

    public ProxyHandler(ProxyDelegate delegate) { this.delegate = delegate; }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        try {
            Class<?> cls = Class.forName(
                    method.getDeclaringClass().getName(), true, ProxyDelegate.class.getClassLoader());
            // getDeclaredMethod finds only methods declared on that exact class, and the parameter
            // types come from the proxy's side, so a loader-specific parameter type fails the
            // lookup.
            return cls.getDeclaredMethod(method.getName(), method.getParameterTypes())
                    .invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Unwraps the delegate's own exception so the caller sees it as if the call were
            // direct.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
