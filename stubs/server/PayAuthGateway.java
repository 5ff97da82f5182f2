package server;

import com.qualevia.tapngosdk.security.SignGenerator;
import com.qualevia.tapngosdk.security.cipher.spi.RSACipher;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the pay-auth gateway of the payment-statement SDK, a server that can't be had here.
 * It knows merchants by appId, checks the request's HMAC-SHA512 sign with the merchant's apiKey,
 * decrypts the payload with the merchant's RSA private key and checks its merTradeNo. Its reply
 * is signed the same way. An unknown appId is refused with 404.
 */
public class PayAuthGateway extends LocalServer {
    private static final String PATH = "/paymentApi/payment/payAuth";
    private static final Map<String, String[]> MESSAGES = new HashMap<String, String[]>();

    static {
        MESSAGES.put("0", new String[]{"Payment authorised", "付款已授權"});
        MESSAGES.put("SM102", new String[]{"Invalid signature", "簽名無效"});
        MESSAGES.put("SS102", new String[]{"Payload cannot be decrypted", "無法解密付款資料"});
        MESSAGES.put("SS103", new String[]{"Merchant trade number does not match", "商戶交易編號不符"});
    }

    private final Map<String, String[]> merchants = new ConcurrentHashMap<String, String[]>();

    public PayAuthGateway() throws IOException {
        super(0, PATH);
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /**
     * privateKey is the Base64 of a PKCS#8 RSA key, as RSACipher reads it.
     */
    public void addMerchant(String appId, String apiKey, String privateKey) {
        merchants.put(appId, new String[]{apiKey, privateKey});
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        HashMap<String, String> fields = new HashMap<String, String>();
        Iterator<String> keys = request.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("sign")) fields.put(key, request.getString(key));
        }
        String appId = fields.get("appId");
        String merTradeNo = fields.get("merTradeNo");
        String[] merchant = merchants.get(appId);
        if (merchant == null) {
            throw new Refused(404, "unknown appId");
        }
        String apiKey = merchant[0];
        String sign = new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, apiKey).generateSignature(fields);
        if (!sign.equals(request.optString("sign"))) {
            return reply(apiKey, "SM102", appId, merTradeNo, null);
        }
        byte[] plain = new RSACipher(RSACipher.RSAAlgorithm.RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING, null, merchant[1])
                .decrypt(Base64.getMimeDecoder().decode(fields.get("payload")));
        if (plain == null) {
            return reply(apiKey, "SS102", appId, merTradeNo, null);
        }
        JSONObject payload = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        if (!payload.optString("merTradeNo").equals(merTradeNo)) {
            return reply(apiKey, "SS103", appId, merTradeNo, null);
        }
        return reply(apiKey, "0", appId, merTradeNo, UUID.randomUUID().toString());
    }

    private static String reply(String apiKey, String resultCode, String appId, String merTradeNo, String paymentInfoId) {
        HashMap<String, String> reply = new HashMap<String, String>();
        reply.put("resultCode", resultCode);
        reply.put("messageEn", MESSAGES.get(resultCode)[0]);
        reply.put("messageZh", MESSAGES.get(resultCode)[1]);
        reply.put("appId", appId);
        reply.put("merTradeNo", merTradeNo);
        if (paymentInfoId != null) reply.put("paymentInfoId", paymentInfoId);
        reply.put("sign", new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, apiKey).generateSignature(reply));
        return new JSONObject(reply).toString();
    }
}
