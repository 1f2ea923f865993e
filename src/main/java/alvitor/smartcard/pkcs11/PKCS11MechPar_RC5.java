package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using RC5 mechanisms.
 */
public class PKCS11MechPar_RC5
{
    public PKCS11MechPar_RC5 (int wordBits, int rds)
    {
	// Both values are stored as given, without checks.
	wordSize = wordBits;
	rounds = rds;
    }

    public int wordSize;
    public int rounds;
}
