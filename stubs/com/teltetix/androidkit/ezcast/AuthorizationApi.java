// Stand-in for the ezcast SDK, which can't be had here: asks a device for a place to display.
package com.teltetix.androidkit.ezcast;

public interface AuthorizationApi extends Api {

    interface AuthorizationListener {
        enum DeniedReason {
            REJECTED
        }

        void authorizationIsGranted(AuthorizationApi authorization, int splitCount, int position);

        void authorizationIsDenied(AuthorizationApi authorization, DeniedReason deniedReason);
    }

    void requestToDisplay(int width, int height);
}
