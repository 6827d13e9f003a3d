// Stand-in for the ezcast SDK, which can't be had here: builds the AuthorizationApi that asks the
// stand-in dongle (com.teltetix.standin.StandInDongle) the DeviceInfo names.
package com.teltetix.androidkit.ezcast;

import com.teltetix.standin.StandInDongle;

public class AuthorizationApiBuilder {

    private final DeviceInfo deviceInfo;
    private AuthorizationApi.AuthorizationListener authorizationListener;

    public AuthorizationApiBuilder(EzCastSdk sdk, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public AuthorizationApiBuilder setAuthorizationListener(AuthorizationApi.AuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
        return this;
    }

    public AuthorizationApi build() {
        return new Authorization();
    }

    private class Authorization implements AuthorizationApi {

        private StandInDongle dongle;

        @Override
        public void connect() {
            dongle = StandInDongle.find(deviceInfo);
        }

        @Override
        public void disconnect() {
            dongle = null;
        }

        @Override
        public void requestToDisplay(int width, int height) {
            if (dongle == null) {
                authorizationListener.authorizationIsDenied(this, AuthorizationListener.DeniedReason.REJECTED);
            } else {
                dongle.authorize(this, authorizationListener);
            }
        }
    }
}
