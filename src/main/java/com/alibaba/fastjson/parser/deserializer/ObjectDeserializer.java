/*
 * One generic method builds a value for a requested Type from a parser and field name.
 */
package com.alibaba.fastjson.parser.deserializer;

import java.lang.reflect.Type;

public interface ObjectDeserializer {
    /**
     * @param parser json parser
     */
    <T> T deserialze(com.alibaba.fastjson.parser.DefaultJSONParser parser, Type type, Object fieldName);
}
