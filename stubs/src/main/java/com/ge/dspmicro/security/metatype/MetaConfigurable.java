// Stand-in for the device container's configuration helper: hands the conversion on to bnd's Configurable.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns configuration properties into an instance of an interface whose methods carry {@link Meta.AD}.
 */
public final class MetaConfigurable {
    private MetaConfigurable() {
    }

    /**
     * @param type -- the configuration interface
     * @param properties -- the configuration; an absent attribute takes its default
     * @param validate -- when true, an absent attribute with no default that is required, or a number outside its
     *            min and max, throws IllegalArgumentException
     * @return the configuration
     */
    public static <T> T createConfigurable(Class<T> type, Dictionary<String, ?> properties, boolean validate) {
        Map<String, Object> values = new HashMap<>();
        for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            values.put(key, properties.get(key));
        }
        for (Method method : type.getMethods()) {
            Meta.AD ad = method.getAnnotation(Meta.AD.class);
            if (ad == null)
                continue;
            String id = Meta.NULL.equals(ad.id()) ? Configurable.mangleMethodName(method.getName()) : ad.id();
            if (values.get(id) == null && !Meta.NULL.equals(ad.deflt()))
                values.put(id, ad.deflt());
            if (validate && ad.required() && values.get(id) == null)
                throw new IllegalArgumentException(id + " is required");
        }
        T config = Configurable.createConfigurable(type, values);
        if (validate) {
            for (Method method : type.getMethods()) {
                Meta.AD ad = method.getAnnotation(Meta.AD.class);
                if (ad != null)
                    checkRange(method, ad, value(method, config));
            }
        }
        return config;
    }

    private static Object value(Method method, Object config) {
        method.setAccessible(true);
        try {
            return method.invoke(config);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(method.getName() + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void checkRange(Method method, Meta.AD ad, Object value) {
        if (!(value instanceof Number))
            return;
        double number = ((Number) value).doubleValue();
        if ((!Meta.NULL.equals(ad.min()) && number < Double.parseDouble(ad.min()))
                || (!Meta.NULL.equals(ad.max()) && number > Double.parseDouble(ad.max())))
            throw new IllegalArgumentException(method.getName() + " is " + value + ", outside " + ad.min() + " to "
                    + ad.max());
    }
}
