// Stand-in for the Facebook SDK's callback (f): a(result) on success, a() on cancel, a(error).
package com.facebook;

public interface f {

    void a(Object result);

    void a();

    void a(FacebookException error);
}
