// Stand-in for the outside wrapper library, which isn't served: a game that isn't wrapped keeps its package info as it is.
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils {
    public static void filterPackageInfo(PackageInfo p_info) {
    }
}
