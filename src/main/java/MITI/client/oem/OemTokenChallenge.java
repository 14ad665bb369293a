package MITI.client.oem;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Response to the license server's OEM license token challenge
 */
public class OemTokenChallenge 
{
    /**
     * Sign challenge with OEM partner token (HMAC-SHA256)
     * @param oemPartnerToken OEM partner token
     * @param challenge challenge returned by the license server
     * @return Base64 text of the signature
     */
    public static String generateOemTokenChallengeResponse(String oemPartnerToken, String challenge)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(oemPartnerToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
