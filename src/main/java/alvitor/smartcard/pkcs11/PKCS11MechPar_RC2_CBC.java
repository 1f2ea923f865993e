package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using RC2-CBC mechanisms.
 */
public class PKCS11MechPar_RC2_CBC extends PKCS11MechPar_RC2
{
    public PKCS11MechPar_RC2_CBC (
	int			bits,
	byte			iv [],
	int			start
    ) {
	super (bits);
	// The constructor always takes exactly 8 bytes; iv must hold at least start + 8 of them.
	this.iv = new byte [8];
	System.arraycopy (iv, start, this.iv, 0, 8);
    }

    public byte iv [];
}
