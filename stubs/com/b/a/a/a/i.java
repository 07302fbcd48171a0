// Stand-in for the in-app billing library's purchase record (billing is not rebuilt here).
package com.b.a.a.a;

public class i {

    public final Info e;

    public i(String developerPayload) {
        e = new Info(new Data(developerPayload));
    }

    public static class Info {
        public final Data c;

        Info(Data c) {
            this.c = c;
        }
    }

    public static class Data {
        /** The developer payload. */
        public final String g;

        Data(String g) {
            this.g = g;
        }
    }
}
