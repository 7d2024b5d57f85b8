/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): a Graph request's method.
 */
package com.facebook;

/**
 * There is no DELETE, unlike the Facebook SDK's HttpMethod, which also has it.
 */
public enum HttpMethod {
    GET, POST
}
