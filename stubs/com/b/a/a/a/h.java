// Stand-in for the in-app billing library's product listing (billing is not rebuilt here).
package com.b.a.a.a;

public class h {

    /** The price as text. */
    public final String o;

    public h(String priceText) {
        o = priceText;
    }
}
