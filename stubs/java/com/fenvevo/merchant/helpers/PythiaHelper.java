// Stand-in for the Pythia remote service client (set up by init() for the chosen Pythia environment).
package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

import toothpick.InjectConstructor;

@InjectConstructor
public class PythiaHelper {
    private String mEnvironment;

    /**
     * Takes the Pythia environment CoreState keeps; no remote service is reached from here.
     */
    public void init() {
        mEnvironment = CoreState.Instance().getPythiaEnvironment();
        Log.i("Pythia client set up for " + mEnvironment);
    }
}
