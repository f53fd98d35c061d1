package com.evretec.c;

import com.evretec.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmCryptoTest {
    private static final byte[] SM4_KEY = StringUtil.hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] SM2_PRIVATE = StringUtil.hexStr2Bytes(
            "3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8");
    private static final byte[] SM2_PUBLIC = StringUtil.hexStr2Bytes(
            "09F9DF311E5421A150DD7D161E4BC5C672179FAD1833FC076BB08FF356F35020"
                    + "CCEA490CE26775A52DC6EA718CC1AA600AED05FBF35E084A6632F6072DA9AD13");
    private final a crypto = new a();

    @Before
    public void forget() {
        crypto.a_5();
    }

    @Test
    public void sm3GivesThePublishedDigest() {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                StringUtil.byte2HexStr(crypto.a_6("abc".getBytes())));
        assertArrayEquals(crypto.a_6("abc".getBytes()), crypto.a(b.SM3, "abc".getBytes(), null));
        assertTrue(crypto.a(b.SM3, "abc".getBytes(), null, crypto.a_6("abc".getBytes())));
        assertFalse(crypto.a(b.SM3, "abd".getBytes(), null, crypto.a_6("abc".getBytes())));
    }

    @Test
    public void sm4EncryptsTheStandardVectorAndDecryptsBack() {
        byte[] cipher = crypto.a(SM4_KEY, SM4_KEY);
        assertEquals("681EDF34D206965E86B3E94F536E4246", StringUtil.byte2HexStr(cipher));
        assertArrayEquals(SM4_KEY, crypto.b(SM4_KEY, cipher));
        assertArrayEquals(cipher, crypto.a(b.SM4, SM4_KEY, SM4_KEY));
        assertTrue(crypto.a(b.SM4, SM4_KEY, SM4_KEY, cipher));
    }

    @Test
    public void sm2SignatureVerifiesAndFailsForAChangedMessage() {
        byte[] signature = crypto.a(b.SM2, "message digest".getBytes(), SM2_PRIVATE);
        assertEquals(64, signature.length);
        assertTrue(crypto.a(b.SM2, "message digest".getBytes(), SM2_PUBLIC, signature));
        assertFalse(crypto.a(b.SM2, "message digesT".getBytes(), SM2_PUBLIC, signature));
    }

    @Test
    public void keptKeyCallsMatchTheKeyedOnes() {
        assertNull(crypto.a(b.SM4, SM4_KEY));
        crypto.a(SM4_KEY);
        byte[] cipher = crypto.a(b.SM4, SM4_KEY);
        assertArrayEquals(crypto.a(SM4_KEY, SM4_KEY), cipher);
        assertArrayEquals(SM4_KEY, crypto.b(b.SM4, cipher));
        assertNull(crypto.b(b.SM3, cipher));
        crypto.a(SM2_PRIVATE);
        assertTrue(crypto.a(b.SM2, "abc".getBytes(), SM2_PUBLIC, crypto.a(b.SM2, "abc".getBytes())));
    }

    @Test
    public void lastAlgorithmFollowsTheCalls() {
        assertNull(crypto.a());
        crypto.a_6(new byte[1]);
        assertEquals(b.SM3, crypto.a());
        crypto.a(SM4_KEY, SM4_KEY);
        assertEquals(b.SM4, crypto.a());
        crypto.a(b.SM2, new byte[3], SM2_PRIVATE);
        assertEquals(b.SM2, crypto.a());
        crypto.a_5();
        assertNull(crypto.a());
    }

    @Test
    public void wrongSizesGiveNullOrFalse() {
        assertNull(crypto.a(new byte[15], new byte[16]));
        assertNull(crypto.b(SM4_KEY, new byte[17]));
        assertNull(crypto.a(b.SM2, new byte[3], new byte[31]));
        assertFalse(crypto.a(b.SM2, new byte[3], SM2_PUBLIC, new byte[63]));
        assertNull(crypto.a_6(null));
    }
}
