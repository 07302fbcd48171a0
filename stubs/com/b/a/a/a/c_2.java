// Stand-in for the in-app billing library (billing is not rebuilt here): the store answers
// unpaid. Nothing is ever purchased, and a purchase request ends in the handler's billing error.
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class c_2 {

    /** The error code a purchase request reports: no store can take payments here. */
    public static final int BILLING_ERROR = 3;

    public interface b_2 {
        /** A product was purchased. */
        void a(String productId, i details);

        /** A billing request failed. */
        void a(int errorCode, Throwable error);

        /** The billing connection is ready. */
        void m_();

        /** Purchase history was restored. */
        void n_();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final b_2 handler;

    public c_2(Context context, String licenseKey, String merchantId, final b_2 handler) {
        this.handler = handler;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.m_();
            }
        });
    }

    /** Whether a billing service is there to talk to. */
    public static boolean a(Context context) {
        return true;
    }

    /** Starts a purchase: with no store to pay, it fails. */
    public boolean a(Activity activity, String productId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.a(BILLING_ERROR, new IllegalStateException("Billing is not available"));
            }
        });
        return false;
    }

    /** Handles a purchase screen's result; none is ever started, so none is handled. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Whether the product is purchased. */
    public boolean a(String productId) {
        return false;
    }

    /** The store's listing of the product, or null when the store has none. */
    public h c(String productId) {
        return null;
    }
}
