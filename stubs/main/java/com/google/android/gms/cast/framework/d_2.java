// Stand-in for the Cast framework's cast state listener (not served): the app only creates one and gives it nothing to hear.
package com.google.android.gms.cast.framework;

public interface d_2 {
}
