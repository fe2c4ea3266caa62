/*
 * Empty marker interface in this package; it declares no methods.
 */
package com.alibaba.fastjson.parser.a;

public interface a {

}
