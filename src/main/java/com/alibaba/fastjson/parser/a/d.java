/*
 * Interface with one method, a, that returns a reflective Type.
 */
package com.alibaba.fastjson.parser.a;

import java.lang.reflect.Type;

public interface d {
    Type a();
}
