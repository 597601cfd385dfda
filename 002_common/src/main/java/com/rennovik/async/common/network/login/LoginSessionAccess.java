/*
 * Gives read and write access to a LoginSession stored on the implementing object.
 */
package com.rennovik.async.common.network.login;

public interface LoginSessionAccess {
    LoginSession tickweave$loginSession();

    void tickweave$loginSession(LoginSession session);
}
