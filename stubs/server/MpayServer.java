package server;

import com.solsanor.sdk.MpayUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the mPay server, which can't be had here: POST /MPayMobi/PayRequest.jsp on
 * 127.0.0.1. It checks the form's hash (MpayUtil.genHash over every other field, with the
 * merchant's hashCode and the form's salt): an unknown merchant gets 404, a wrong hash 403. Else
 * it answers a flat JSON object with what the pay method's service reads, made from the form.
 */
public class MpayServer extends LocalServer {
    private final Map<String, String[]> merchants = new ConcurrentHashMap<String, String[]>();

    public MpayServer() throws IOException {
        super(0, "/MPayMobi/PayRequest.jsp");
    }

    public String domainUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * The merchant's hashCode, and its Tap &amp; Go credentials for pay method 61.
     */
    public void addMerchant(String merchantId, String hashCode, String tapNGoAppId, String tapNGoApiKey,
                            String tapNGoPublicKey) {
        merchants.put(merchantId, new String[]{hashCode, tapNGoAppId, tapNGoApiKey, tapNGoPublicKey});
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String salt = fields.remove("salt");
        String hash = fields.remove("hash");
        String[] merchant = merchants.get(fields.get("merchantid"));
        if (merchant == null) {
            throw new Refused(404, "unknown merchant");
        }
        if (!MpayUtil.genHash(fields, merchant[0], salt).equals(hash)) {
            throw new Refused(403, "wrong hash");
        }
        String orderNum = fields.get("ordernum");
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("ordernum", orderNum);
        reply.put("paymethod", fields.get("paymethod"));
        switch (fields.get("paymethod")) {
            case "23":
            case "36":
                reply.put("orderInfo", "out_trade_no=" + orderNum + "&total_amount=" + fields.get("amt")
                        + "&currency=" + fields.get("currency"));
                break;
            case "27":
                reply.put("octopusappurl", "octopus://pay?ordernum=" + orderNum + "&amt=" + fields.get("amt"));
                break;
            case "58":
                reply.put("merchantReferenceId", orderNum);
                reply.put("appPaymentUrl", "https://atome.invalid/pay?ref=" + orderNum);
                break;
            case "61":
                reply.put("appId", merchant[1]);
                reply.put("apiKey", merchant[2]);
                reply.put("publicKey", merchant[3]);
                reply.put("merTradeNo", orderNum);
                reply.put("totalPrice", fields.get("amt"));
                reply.put("currency", fields.get("currency"));
                reply.put("notifyUrl", fields.get("notifyurl"));
                reply.put("remark", "");
                reply.put("extra", fields.get("customizeddata"));
                break;
            case "42":
                reply.put("appid", "wx" + fields.get("merchantid"));
                reply.put("partnerid", fields.get("merchantid"));
                reply.put("prepayid", UUID.randomUUID().toString());
                reply.put("package", "Sign=WXPay");
                reply.put("noncestr", salt);
                reply.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                reply.put("sign", MpayUtil.genHash(reply, merchant[0], salt));
                break;
        }
        return new JSONObject(reply).toString();
    }
}
