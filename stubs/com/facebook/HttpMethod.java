// Stand-in for the Facebook SDK's HttpMethod: the methods a graph request is made with.
package com.facebook;

public enum HttpMethod {
    GET, DELETE
}
