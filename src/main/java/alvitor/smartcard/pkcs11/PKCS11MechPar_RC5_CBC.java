package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using RC5-CBC mechanisms.
 */
public class PKCS11MechPar_RC5_CBC extends PKCS11MechPar_RC5
{
    public PKCS11MechPar_RC5_CBC (
	int			bits,
	int			rounds,
	byte			iv [],
	int			start
    ) {
	super (bits, rounds);
	// The IV length is bits * 2 bytes, so bits 4 gives 8 bytes and bits 8 gives 16; the source
	// must hold start + bits * 2 bytes.
	this.iv = new byte [bits * 2];
	System.arraycopy (iv, start, this.iv, 0, (bits * 2));
    }

    public byte iv [];
}
