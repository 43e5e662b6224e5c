// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): the push
// callback (PushCallback), named as the code implements it; a(int, String) is the register result.
package bd;

import be.h_2;

import java.util.List;

public interface c_2 {
    void a(int code, String registerId);

    void a(int code);

    void b(int code, String pushTime);

    void a(int code, int status);

    void b(int code, int status);

    void a(int code, List<h_2> list);

    void b(int code, List<h_2> list);

    void c(int code, List<h_2> list);

    void d(int code, List<h_2> list);

    void e(int code, List<h_2> list);

    void f(int code, List<h_2> list);

    void g(int code, List<h_2> list);

    void h(int code, List<h_2> list);

    void i(int code, List<h_2> list);
}
