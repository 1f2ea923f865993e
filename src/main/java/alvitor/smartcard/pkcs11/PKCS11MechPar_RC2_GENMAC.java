package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using RC2-MAC mechanisms.
 */
public class PKCS11MechPar_RC2_GENMAC extends PKCS11MechPar_RC2
{
    public PKCS11MechPar_RC2_GENMAC (int bits, int macBits)
    {
	super (bits);
	// macBits is stored unchanged as macLength, with no range check.
	macLength = macBits;
    }

    public int macLength;
}
