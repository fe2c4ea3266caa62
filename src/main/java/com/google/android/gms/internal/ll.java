/*
 * Looks up two protobuf classes by name through reflection. It holds schema instances built with
 * the flags false and true, plus a ly instance, and exposes them through three accessors. Failed
 * lookups become null instead of throwing.
 */
package com.google.android.gms.internal;

final class ll {
    private static final Class<?> a;
    /**
     * Static initializers run in source order, so b, c and d are built before the static block
     * assigns a.
     */
    private static final lx<?, ?> b = a(false);
    private static final lx<?, ?> c = a(true);
    private static final lx<?, ?> d = new ly();

    static {
        a = d();
    }

    public static lx<?, ?> a() {
        return b;
    }

    /**
     * Returns null when the class is absent or construction throws, since every Throwable is
     * caught. a() and b() can therefore return null.
     */
    private static lx<?, ?> a(boolean flag) {
        lx<?, ?> unknownFieldSchema = null;
        try {
            Class loadUnknownFieldSetSchema = e();
            if (loadUnknownFieldSetSchema != null) {
                unknownFieldSchema = (lx) loadUnknownFieldSetSchema.getConstructor(new Class[]{Boolean.TYPE}).newInstance(new Object[]{Boolean.valueOf(flag)});
            }
        } catch (Throwable t) {
        }
        return unknownFieldSchema;
    }

    public static void a(Class<?> cls) {
        // Throws only when cls is not a zzffu subtype, GeneratedMessage was found, and cls does
        // not extend it. If GeneratedMessage is absent, every class passes.
        if (!zzffu.class.isAssignableFrom(cls) && a != null && !a.isAssignableFrom(cls)) {
            throw new IllegalArgumentException("Message classes must extend GeneratedMessage or GeneratedMessageLite");
        }
    }

    public static lx<?, ?> b() {
        return c;
    }

    public static lx<?, ?> c() {
        return d;
    }

    /**
     * Returns null when the class is not on the classpath.
     */
    private static Class<?> d() {
        try {
            return Class.forName("com.google.protobuf.GeneratedMessage");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Class<?> e() {
        try {
            return Class.forName("com.google.protobuf.UnknownFieldSetSchema");
        } catch (Throwable t) {
            return null;
        }
    }
}
