package com.fensatia.sdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransaktSDKTest {
    /** init builds the SDK's stores and stops in the code's own path at the key store's hidden names. */
    @Test
    public void initStopsAtTheHiddenKeyStoreNames() {
        try {
            TransaktSDK.init(RuntimeEnvironment.getApplication());
            fail("init went past the hidden literals");
        } catch (ArrayIndexOutOfBoundsException e) {
            assertEquals("com.fensatia.sdk.internal.KeystoreKeyManager", e.getStackTrace()[0].getClassName());
        }
    }

    /** getInfo needs no init: the SDK's version and the root state of its checks. */
    @Test
    public void infoGivesVersionAndRootState() {
        Info info = TransaktSDK.getInfo();
        assertEquals("2.9.5", info.getVersion());
        assertEquals(Info.OsPrivilege.DEFAULT, info.getOsPrivilege());
    }
}
