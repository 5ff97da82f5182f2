/*
 * Checks message lookup by result code, including null for an unknown code. It also checks that
 * the language is fixed by the first lookup. forgetMessages() nulls the private static map through
 * reflection, so the next lookup reloads it for the current context.
 */
package com.qualevia.tapngosdk.constants;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PaymentResultMessageTest {

    static void forgetMessages() throws Exception {
        Field map = PaymentResultMessage.class.getDeclaredField("paymentResultMessageMap");
        map.setAccessible(true);
        map.set(null, null);
    }

    @Test
    public void messagesComeInTheFirstContextsLanguage() throws Exception {
        forgetMessages();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Invalid app ID", PaymentResultMessage.getMessage("SS100", context));
        assertNull(PaymentResultMessage.getMessage("XX000", context));
        // Changing the qualifiers alone still gives English, because the loaded map is kept. Only
        // after forgetMessages() does the zh-rHK text come back.
        RuntimeEnvironment.setQualifiers("zh-rHK");
        assertEquals("Request timed out", PaymentResultMessage.getMessage("SA998", context));
        forgetMessages();
        assertEquals("請求逾時", PaymentResultMessage.getMessage("SA998", context));
        forgetMessages();
    }
}
