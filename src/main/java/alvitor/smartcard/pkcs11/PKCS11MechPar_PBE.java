/*
 * Copies the pwLen bytes at pwPos and the saltLen bytes at saltPos into new arrays, keeps the
 * iteration count, and allocates an eight-byte iv that starts zeroed; getIV copies those eight
 * bytes into the caller's array at ivPos and returns that same array.
 */
package alvitor.smartcard.pkcs11;

/**
 * This provides Java data structures for C structures exchanged
 * when using CKM_PBE_* mechanisms.
 */
public class PKCS11MechPar_PBE
{
    public PKCS11MechPar_PBE (
	byte			pw [],
	int			pwPos,
	int			pwLen,
	byte			salt [],
	int			saltPos,
	int			saltLen,
	int			iter
    ) {
	password = new byte [pwLen];
	System.arraycopy (pw, pwPos, password, 0, pwLen);
	this.salt = new byte [saltLen];
	System.arraycopy (salt, saltPos, this.salt, 0, saltLen);
	iterations = iter;
	iv = new byte [8];
    }

    public int iterations;
    public byte salt [];
    public byte password [];
    public byte iv [];

    public byte[] getIV (byte iv [], int ivPos)
	{ System.arraycopy (this.iv, 0, iv, ivPos, this.iv.length); return iv; }
}
