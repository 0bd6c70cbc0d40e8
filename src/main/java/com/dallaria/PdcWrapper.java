/*
 * Every getInstance call builds a new wrapper whose constructor sets two Pdc options, including a
 * log path on external storage, then calls pdc_initialize.
 */
package com.dallaria;

import android.os.Environment;

import com.nomad.pdc.Pdc;

class PdcWrapper {
    static final String LOG_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/pdc.txt";

    private PdcWrapper() {
        Pdc.pdc_set_int(1, 3);
        Pdc.pdc_set_string(1, LOG_FILE_PATH);
        Pdc.pdc_initialize();
    }

    public static PdcWrapper getInstance() {
        return new PdcWrapper();
    }
}
