package org.melmevik.jms.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class Generics {

    private Generics() {
    }

    /**
     * Returns the class that the given class, or one of its superclasses,
     * binds the type parameter of its generic superclass to.
     */
    public static Class<?> getTypeParameter(final Class<?> clazz) {
        // Starts at the class itself, so an anonymous subclass such as new Poller<String>() {}
        // yields String.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            final Type superclass = c.getGenericSuperclass();
            if (superclass instanceof ParameterizedType) {
                final Type type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
                // A type variable or parameterized argument is skipped, and the search moves on to
                // the next superclass.
                if (type instanceof Class) {
                    return (Class<?>) type;
                }
            }
        }
        // Reached when no class up to Object binds its superclass's first argument to a concrete
        // class.
        throw new IllegalArgumentException("No type parameter bound by " + clazz);
    }
}
