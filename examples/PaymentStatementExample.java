/*
 * Exercises the statement classes directly: it validates four statements, authorizes two against
 * the local gateway and looks up two result messages. The gateway gets the merchant's private key
 * and apiKey, while each statement gets the apiKey and the public key. With a correct apiKey, the
 * gateway's signed reply is therefore accepted by the SDK. authorize() turns the asynchronous
 * authPayment into a blocking call: it records the listener's outcome in a shared field and pumps
 * the main looper until that field is set.
 */
import android.content.Context;

import com.qualevia.tapngosdk.api.PaymentAuthApi;
import com.qualevia.tapngosdk.constants.PaymentResultMessage;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.payment.IAuthPaymentListener;
import com.qualevia.tapngosdk.payment.IPayStatement;
import com.qualevia.tapngosdk.payment.RecurrentPayStatement;
import com.qualevia.tapngosdk.payment.SingleAndRecurrentPayStatement;
import com.qualevia.tapngosdk.payment.SinglePayStatement;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PayAuthGateway;
import support.MainLooper;

/**
 * A merchant app's use of the payment-statement SDK against the pay-auth gateway stand-in.
 * Run: mvn -q test -Dtest=PaymentStatementExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentStatementExample {
    /**
     * Filled by either listener method. authorize() resets it before each call, so calls must not
     * overlap.
     */
    private String outcome;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(4096);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        byte[] secret = new byte[64];
        new SecureRandom().nextBytes(secret);
        String apiKey = Base64.getEncoder().encodeToString(secret);

        PayAuthGateway gateway = new PayAuthGateway();
        gateway.addMerchant("MERCHANT01", apiKey, privateKey);
        // Routes PaymentAuthApi to the local gateway, whatever its sandbox flag says.
        System.setProperty(PaymentAuthApi.URL_PROPERTY, gateway.url());

        // The remark has surrounding spaces and the currency is lowercase, so the printed result
        // shows how validPayState() treats both.
        IPayStatement single = new SinglePayStatement("MERCHANT01", apiKey, publicKey, "ORDER-1",
                PaymentType.SINGLE, "gift wrap", " Coffee beans ", 128.5, "hkd", "https://shop.example/notify");
        IPayStatement recurrent = new RecurrentPayStatement("MERCHANT01", apiKey, publicKey, "ORDER-2",
                PaymentType.RECURRENT, null, "Monthly plan", "hkd");
        IPayStatement both = new SingleAndRecurrentPayStatement("MERCHANT01", apiKey, publicKey, "ORDER-3",
                PaymentType.SINGLE_AND_RECURRENT, null, null, 99.0, "HKD", null);
        // Same as the other single statements except that the appId, MERCHANT1, is one character
        // shorter.
        IPayStatement shortAppId = new SinglePayStatement("MERCHANT1", apiKey, publicKey, "ORDER-4",
                PaymentType.SINGLE, null, null, 10, "HKD", null);
        System.out.println("single: " + single.validPayState());
        System.out.println("recurrent: " + recurrent.validPayState());
        System.out.println("single and recurrent: " + both.validPayState());
        System.out.println("9-character appId: " + shortAppId.validPayState());

        System.out.println("authorize: " + authorize(single, context));
        // Replacing every occurrence of the key's first character with '#', which is not a Base64
        // character, yields an apiKey different from the one the gateway holds.
        IPayStatement wrongKey = new SinglePayStatement("MERCHANT01", apiKey.replace(apiKey.charAt(0), '#'),
                publicKey, "ORDER-5", PaymentType.SINGLE, null, null, 10, "HKD", null);
        System.out.println("authorize with a wrong apiKey: " + authorize(wrongKey, context));

        // Prints the message text for two result codes, looked up through the app context.
        System.out.println("SS100: " + PaymentResultMessage.getMessage("SS100", context));
        System.out.println("SA998: " + PaymentResultMessage.getMessage("SA998", context));
        gateway.stop();
    }

    private String authorize(IPayStatement statement, Context context) throws InterruptedException {
        // Cleared so that the wait below only ends on this statement's outcome.
        outcome = null;
        statement.authPayment(new IAuthPaymentListener() {
            @Override
            public void authPaymentSuccess(String resultCode, String messageEn, String messageZh,
                                           String paymentInfoId, String appId, String merTradeNo) {
                // Either branch records a one-line summary; the success branch also carries
                // paymentInfoId, appId and merTradeNo.
                outcome = "success " + resultCode + " " + messageEn + " / " + messageZh
                        + ", paymentInfoId " + paymentInfoId + ", " + appId + " " + merTradeNo;
            }

            @Override
            public void authPaymentFail(String resultCode, String messageEn, String messageZh, String merTradeNo) {
                outcome = "fail " + resultCode + " " + messageEn + " / " + messageZh + ", " + merTradeNo;
            }
        }, context);
        MainLooper.runUntil(() -> outcome != null, 30);
        return outcome;
    }
}
