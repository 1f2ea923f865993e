package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using RC5-MAC mechanisms.
 */
public class PKCS11MechPar_RC5_GENMAC extends PKCS11MechPar_RC5
{
    public PKCS11MechPar_RC5_GENMAC (int bits, int rounds, int macBits)
    {
	super (bits, rounds);
	// macBits is stored unchanged as macLength; the word size and rounds go to the superclass.
	macLength = macBits;
    }

    public int macLength;
}
