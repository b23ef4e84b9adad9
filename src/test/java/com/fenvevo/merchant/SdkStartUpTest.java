package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts the payment SDK through SumUpState.init. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartUpTest {

    @Test
    public void startsTheSdk() {
        Context context = RuntimeEnvironment.getApplication();
        SumUpState.init(context);

        CoreState core = CoreState.Instance();
        assertNotNull(core);
        assertNotNull(CoreState.getBus());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(core.getCheckoutFlowController());
        assertNotNull(core.getPaymentController());
        assertSame(core.getGraph().getInstance(UserModel.class), core.getGraph().getInstance(UserModel.class));
        assertNotNull(core.getGraph().getInstance(EmvCardReaderController.class));
        assertEquals("http://localhost:8089/api/0.1/", CoreState.getApiBaseUrl());
        assertEquals("http://localhost:8089/txgw/", CoreState.getApiTransactionGatewayUrl());
    }
}
