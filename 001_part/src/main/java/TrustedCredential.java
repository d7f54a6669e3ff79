import com.cognos.CAM_AAA.authentication.ITrustedCredential;

/**
 * Trusted credentials: kept the same way as Credential keeps its values.
 */
public class TrustedCredential extends Credential implements ITrustedCredential {
}
