package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using RC2 mechanisms.
 */
public class PKCS11MechPar_RC2
{
    public PKCS11MechPar_RC2 (int bits)
    {
	// The value is stored as given, with no range check.
	this.bits = bits;
    }

    public int bits;
}
