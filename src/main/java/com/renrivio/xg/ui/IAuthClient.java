/*
 * Callback through which a caller reports one of three authentication states.
 */
package com.renrivio.xg.ui;

public interface IAuthClient {
    public static final int AUTH_NOT_FINISHED = 0;
    public static final int AUTH_FINISHED = 1;
    public static final int AUTH_CANCELLED = 2;

    public void setAuthStatus(int authStatus);
}
