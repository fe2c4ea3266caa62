package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.JSONException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one parsed value into a target object through the method or field held in fieldInfo.
 */
@SuppressWarnings("rawtypes")
public abstract class FieldDeserializer {

    public final Class<?> fieldClass;
    public final com.alibaba.fastjson.util.FieldInfo fieldInfo;

    public FieldDeserializer(Class<?> fieldClass, com.alibaba.fastjson.util.FieldInfo fieldInfo){
        this.fieldClass = fieldClass;
        this.fieldInfo = fieldInfo;
    }

    public void setValue(Object object, Object value) {
        // A null is dropped when fieldInfo.fieldClass is a primitive class, so the target keeps its
        // current value.
        if (value == null && fieldInfo.fieldClass.isPrimitive()) {
            return;
        }

        final Field field = fieldInfo.field;
        final Method method = fieldInfo.method;
        try {
            // When fieldInfo.fieldAccess is false, the value goes through the method; otherwise it
            // is written straight into the field.
            if (!fieldInfo.fieldAccess) {
                // With fieldInfo.getOnly set, the existing Map or Collection is filled in place
                // rather than replaced. A null container silently drops the value.
                if (fieldInfo.getOnly) {
                    if (Map.class.isAssignableFrom(fieldInfo.fieldClass)) {
                        Map map = (Map) method.invoke(object);
                        if (map != null) {
                            map.putAll((Map) value);
                        }
                    } else {
                        Collection collection = (Collection) method.invoke(object);
                        if (collection != null) {
                            collection.addAll((Collection) value);
                        }
                    }
                } else {
                    method.invoke(object, value);
                }

                return;
            }

            if (fieldInfo.getOnly) {
                if (Map.class.isAssignableFrom(fieldInfo.fieldClass)) {
                    Map map = (Map) field.get(object);
                    if (map != null) {
                        map.putAll((Map) value);
                    }
                } else {
                    Collection collection = (Collection) field.get(object);
                    if (collection != null) {
                        collection.addAll((Collection) value);
                    }
                }
            } else {
                field.set(object, value);
            }
        } catch(Exception e){
            // Reflection and cast failures are all rewrapped, with fieldInfo.name in the message.
            throw new JSONException("set property error, " + fieldInfo.name, e);
        }
    }

    public abstract void parseField(com.alibaba.fastjson.parser.DefaultJSONParser parser, Object object, Type objectType, Map<String, Object> fieldValues);

}
