/*
 * Bridges the MoPub consent flow to the UI: once the consent dialog has loaded, it asks the stored
 * PersonalInfoManager to show it.
 */
package am.radiogr;

import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

class ConsentDialogListener2 implements ConsentDialogListener {
    final PersonalInfoManager manager;
    final MainActivity activity;

    ConsentDialogListener2(MainActivity act, PersonalInfoManager mgr) {
        this.activity = act;
        this.manager = mgr;
    }

    @Override
    public void onConsentDialogLoaded() {
        // Showing is triggered from the load callback, so the dialog appears only after loading
        // has finished.
        manager.showConsentDialog();
    }

    @Override
    public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {

    }
}
