/*
 * Tests SignGenerator. An HMAC-SHA512 signature over a map equals the signature of its pairs with
 * empty values dropped, sorted by key and joined with &. Sorting follows plain string order, so
 * uppercase B comes before a. HMAC without a key, or with an empty one, throws.
 */
package com.qualevia.tapngosdk.security;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class SignGeneratorTest {

    @Test
    public void signsTheSortedNonEmptyPairs() {
        HashMap<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        params.put("B", "3");
        SignGenerator hmac = new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, "key");
        assertEquals(hmac.generateSignatureForString("B=3&a=1&b=2"), hmac.generateSignature(params));
        // A 64-byte HMAC-SHA512 digest in Base64 takes 88 characters.
        assertEquals(88, hmac.generateSignature(params).length());
        // The SHA-256 type needs no key and gives a plain digest, checked against a fixed Base64
        // value.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=",
                new SignGenerator(SignGenerator.HashType.HashTypeSHA256).generateSignatureForString("abc"));
    }

    @Test
    public void hmacWithoutAKeyIsRefused() {
        assertThrows(RuntimeException.class,
                () -> new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512).generateSignature(new HashMap<>()));
        assertThrows(RuntimeException.class,
                () -> new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, "").generateSignatureForString("x"));
    }
}
