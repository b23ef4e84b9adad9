package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.merchant.Network.rpcActions.rpcActionGetShelfDetails;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.reader.api.SumUpState;

import backend.PaymentBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each rpcAction goes to the backend as JSON-RPC 2.0 and comes back as its rpcEvent, errors included. */
@RunWith(RobolectricTestRunner.class)
public class JsonRpcTest {

    private static rpcEvent post(com.fenvevo.merchant.Network.rpcActions.rpcAction action) {
        List<rpcEvent> answers = new ArrayList<>();
        rpcManager.Instance().postAction(action, answers::add);
        long end = System.currentTimeMillis() + 20000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return answers.get(0);
    }

    @Test
    public void anActionIsAnsweredAndAnUnknownMethodIsAnError() throws Exception {
        SumUpState.init(RuntimeEnvironment.getApplication());
        PaymentBackend backend = new PaymentBackend(8089);
        try {
            rpcEvent logged = post(new rpcActionLog("reader attached"));
            assertFalse(logged.getTechnicalErrorMessage(), logged.isError());
            assertEquals("log", backend.requests.get(0).get("method").getAsString());
            assertEquals("2.0", backend.requests.get(0).get("jsonrpc").getAsString());
            assertTrue(backend.logs.get(0).toString().contains("reader attached"));

            rpcEvent unknown = post(new rpcActionGetShelfDetails());
            assertTrue(unknown.isError());
            assertFalse(unknown.isIOError());
            assertEquals(PaymentBackend.ERROR_METHOD_NOT_FOUND, unknown.getErrorCode());
        } finally {
            backend.stop();
        }
    }
}
