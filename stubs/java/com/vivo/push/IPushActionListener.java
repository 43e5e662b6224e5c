// Stand-in for the vivo push SDK (a push service run from its maker's servers): action result.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
