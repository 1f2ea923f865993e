/*
 * Wraps one PKCS11Object and exposes its attributes through typed getters and setters. Each one
 * passes a single numeric attribute type to the matching get...AttributeValue call or to
 * setAttributeValues on the wrapped object. The wrapped object is the only state and nothing is
 * cached, so every getter reads through it again. isRSAPrivateKey checks class and key type
 * together. toRSAPublicKey, toRSAPrivateKey and toX509Certificate combine several reads into IAIK
 * key and certificate objects.
 */
package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Object;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

public class SmartCardObject {
	
	private static final String classVersion="2.01.002";
	private static final String classDate="13/02/2001";
	
	public String getVersionClass() {
		return classVersion;
	}
	
	public String getDateClass() {
		return classDate;
	}
	    

    /**
     * Set only by the constructor and never replaced. A null passed in is stored as is, and the
     * attribute methods then fail with NullPointerException when they dereference it.
     */
    private PKCS11Object pkcs11Object;
    
    
	/**
	 * Boxed copies of the PKCS11Object codes, so callers can compare them with equals against
	 * boxed results such as getClassType or getKeyType.
	 */
	public static final Integer DATA = PKCS11Object.DATA;
    public static final Integer CERTIFICATE = PKCS11Object.CERTIFICATE ;
    public static final Integer PUBLIC_KEY = PKCS11Object.PUBLIC_KEY;
    public static final Integer PRIVATE_KEY = PKCS11Object.PRIVATE_KEY;
    public static final Integer SECRET_KEY = PKCS11Object.SECRET_KEY;
    public static final Integer CERTIFICATE_X509 = PKCS11Object.X_509;
    public static final Integer RSA = PKCS11Object.RSA;
    public static final Integer DSA = PKCS11Object.DSA;
    public static final Integer DH = PKCS11Object.DH;
    public static final Integer ECDSA = PKCS11Object.ECDSA;
    public static final Integer MAYFLY = PKCS11Object.MAYFLY;
    public static final Integer KEA = PKCS11Object.KEA;
    public static final Integer GENERIC_SECRET = PKCS11Object.GENERIC_SECRET;
    public static final Integer RC2 = PKCS11Object.RC2;
    public static final Integer RC4 = PKCS11Object.RC4;
    public static final Integer DES = PKCS11Object.DES;
    public static final Integer DES2 = PKCS11Object.DES2;
    public static final Integer DES3 = PKCS11Object.DES3;
    public static final Integer CAST3 = PKCS11Object.CAST3;
    public static final Integer CAST5 = PKCS11Object.CAST5;
    public static final Integer RC5 = PKCS11Object.RC5;
    public static final Integer IDEA = PKCS11Object.IDEA;
    public static final Integer SKIPJACK = PKCS11Object.SKIPJACK;
    public static final Integer BATON = PKCS11Object.BATON;
    public static final Integer JUNIPER = PKCS11Object.JUNIPER;
    public static final Integer CDMF = PKCS11Object.CDMF;
    
    
	public SmartCardObject(PKCS11Object pkcs11Object) {
		this.pkcs11Object=pkcs11Object;
	}
	
	public PKCS11Object getPKCS11Object()
    throws PKCS11Exception {
    	return pkcs11Object;
    }
	
	public int getClassType()
	throws PKCS11Exception {
		// Attribute type 0 holds the object class code that isRSAPrivateKey compares against
		// PRIVATE_KEY and that callers can test against DATA, CERTIFICATE and the other class
		// constants.
		return pkcs11Object.getIntAttributeValue(0);
	}
	
	public byte[] getAlias()
	throws PKCS11Exception {
	    return pkcs11Object.getByteArrayAttributeValue(0x00000102);
	}
	
	public String getLabel()
	throws PKCS11Exception {
	    return pkcs11Object.getStringAttributeValue(0x00000003);
	}

	public BigInteger getCoefficient()
	throws PKCS11Exception {
		return pkcs11Object.getBigIntegerAttributeValue(0x00000128);
	}
	
    public BigInteger getExponentQ()
    throws PKCS11Exception {
    	return pkcs11Object.getBigIntegerAttributeValue(0x00000127);
    }
    
    public BigInteger getExponentP()
    throws PKCS11Exception {
    	return pkcs11Object.getBigIntegerAttributeValue(0x00000126);
    }
    
    public BigInteger getPrimeP()
    throws PKCS11Exception {
    	return pkcs11Object.getBigIntegerAttributeValue(0x00000124);
    }
    
    public BigInteger getPrimeQ()
    throws PKCS11Exception {
    	return pkcs11Object.getBigIntegerAttributeValue(0x00000125);
    }
    
	public BigInteger getPrivateExponent()
	throws PKCS11Exception {
	    return pkcs11Object.getBigIntegerAttributeValue(0x00000123);
	}
	
    public String getApplication()
    throws PKCS11Exception {
        return pkcs11Object.getStringAttributeValue(0x00000010);
	}
            
    public boolean isRSAPrivateKey()
    throws PKCS11Exception {
        // Both attributes are read before the test, so a failure reading either one propagates as
        // PKCS11Exception instead of returning false. Boxing lets equals compare by value with the
        // Integer constants, while == on two Integer objects would compare identity.
        Integer classType = new Integer(getClassType());
		Integer keyType = new Integer(getKeyType());
		if (classType.equals(PRIVATE_KEY) && keyType.equals(RSA))
			return true;
		else
			return false;
	}


	public boolean isToken()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000001);		
	}
	
	public boolean isPrivate()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000002);		
	}
	
	/**
	 * toByteArray and toX509Certificate both build on this raw byte value.
	 */
	public byte[] getValue()
	throws PKCS11Exception {
	    return pkcs11Object.getByteArrayAttributeValue(0x00000011);
	}
	
	public int getCertificateType()
	throws PKCS11Exception {
	    return pkcs11Object.getIntAttributeValue(0x00000080);
	}
	
	public int getKeyType()
	throws PKCS11Exception {
	    return pkcs11Object.getIntAttributeValue(0x00000100);
	}
	
	public byte[] getIssuer()
	throws PKCS11Exception {
	    return pkcs11Object.getByteArrayAttributeValue(0x00000081);
	}
	
	public byte[] getSerialNumber()
	throws PKCS11Exception {
	    return pkcs11Object.getByteArrayAttributeValue(0x00000082);
	}
			
	public byte[] getSubject()
	throws PKCS11Exception {
	    return pkcs11Object.getByteArrayAttributeValue(0x00000101);
	}
	
	public boolean isModifiable() 
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000170);
	}
	
	public int getSize()
	throws SmartCardException, PKCS11Exception {
			throw new SmartCardException(SmartCardException.KEY_NOT_EXIST);
	}
	
	public boolean isExtractable()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000162);	    			
	}

	public boolean isNeverExtractable()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000164);	    			
	}
	
	public boolean isLocal()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000163);	    			
	}

	public boolean isAlwaysSensitive()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000165);	    			
	}
		
	
	public boolean isSensitive()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000103);	    
	}
	
	public boolean isEncrypt()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000104);	    
	}
	
	
	public boolean isWrap()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000106);	    
	}
	
	
	public boolean isUnwrap()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000107);	    
	}
	
	
	public boolean isVerify()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x0000010A);	    
	}
	
	
	public boolean isVerifyRecover()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x0000010B);	    
	}
	
	
	public boolean isDerive()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x0000010C);	    
	}
	
	
	public boolean isSign()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000108);	    
	}
	
	
	public boolean isSignRecover()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000109);	    
	}
	
	
	public boolean isDecrypt()
	throws PKCS11Exception {
		return pkcs11Object.getBoolAttributeValue(0x00000105);	    
	}
	
	
	public Date getStartDate() 
	throws PKCS11Exception {
		return pkcs11Object.getDateAttributeValue(0x00000110);	    
	}

	public Date getEndDate() 
	throws PKCS11Exception {
		return pkcs11Object.getDateAttributeValue(0x00000111);	    
	}
	
	
	public byte[] getModulus()
	throws PKCS11Exception {
	    // BigInteger.toByteArray gives a signed two's-complement encoding. If the top bit of the
	    // modulus is set, a 0x00 sign byte is prepended, so a 1024-bit modulus can come back as
	    // 129 bytes, not 128. Use getModulusBigInteger or getModulusBits when the exact length
	    // matters.
	    return pkcs11Object.getBigIntegerAttributeValue(0x00000120).toByteArray();
	}	
	
	
	public BigInteger getModulusBigInteger()
	throws PKCS11Exception {
	    return pkcs11Object.getBigIntegerAttributeValue(0x00000120);
	}	
	
	public int getModulusBits()
	throws PKCS11Exception {
	    return pkcs11Object.getIntAttributeValue(0x00000121);
	}	
	
	
	public byte[] getPublicExponent()
	throws PKCS11Exception {
	    // Uses the same signed encoding as getModulus. An exponent of 65537 comes back as the
	    // three bytes 0x01, 0x00, 0x01.
	    return pkcs11Object.getBigIntegerAttributeValue(0x00000122).toByteArray();
	}	
	
	
	public BigInteger getPublicExponentBigInteger()
	throws PKCS11Exception {
	    return pkcs11Object.getBigIntegerAttributeValue(0x00000122);
	}	
	
	
	public void setAlias(byte[] alias) 
	throws PKCS11Exception {
		// Both arrays have one element. Entry i of the types array is paired with entry i of the
		// values array, which is why setLabel and setSubject build them the same way.
		int[] attributeTypes = new int[] {0x00000102};
		
		Object[] attributeValues = new Object[] {
		     alias
    	};
	    
	    pkcs11Object.setAttributeValues(attributeTypes,attributeValues);
	}

	public void setLabel(String label) 
	throws PKCS11Exception {
		int[] attributeTypes = new int[] {0x00000003}; 
		
		Object[] attributeValues = new Object[] {
		     label
    	};
	    
	    pkcs11Object.setAttributeValues(attributeTypes,attributeValues);
	}

	public void setSubject(byte[] subject) 
	throws PKCS11Exception {
		int[] attributeTypes = new int[] {0x00000101};
		
		Object[] attributeValues = new Object[] {
		     subject
   		};
	    
	    pkcs11Object.setAttributeValues(attributeTypes,attributeValues);
	}


	/**
	 * Passed through unchanged, so attributeTypes and attributeValues must be parallel arrays of
	 * the same length.
	 */
	public void setAttributeValues(int[] attributeTypes, Object[] attributeValues) 
	throws PKCS11Exception {
	    pkcs11Object.setAttributeValues(attributeTypes,attributeValues);
	}

	
	public int delete() 
	throws PKCS11Exception {
		// Any exception from destroy propagates before the return, so reaching the return means
		// destroy completed.
		pkcs11Object.destroy();
		// Returns the constant 1 on success; there is no other return value.
		return 1;
	}


    public byte[] toByteArray()
    throws SmartCardException, PKCS11Exception {
        return getValue();
    }
	
	public X509Certificate toX509Certificate()
    throws PKCS11Exception {
        try {
            // The stored value bytes are handed to the IAIK X509Certificate constructor for
            // parsing.
            return new X509Certificate(getValue());
        } catch (Exception e) {
            // Any Exception, whether raised while reading the value or while parsing it, is turned
            // into null. Callers must check for null and get no cause.
            return null;
        }
	}
	
	
	/**
	 * Needs only two reads, modulus and public exponent, and combines them into an IAIK
	 * RSAPublicKey. The result is returned as java.security.PublicKey.
	 */
	public PublicKey toRSAPublicKey() 
	throws PKCS11Exception {
		//1) Get Modulus
		BigInteger modulus = getModulusBigInteger();
		
		//2) Get Public Exponent
		BigInteger exponent = getPublicExponentBigInteger();
		
		//3) Construct Key
		RSAPublicKey key = new RSAPublicKey(modulus, exponent);

		return key;
	}
	
	/**
	 * Assembles the key from the modulus, the private exponent, both primes, both prime exponents
	 * and the coefficient, which are seven separate reads. Any one failing read aborts with
	 * PKCS11Exception. The public exponent is not read from the object.
	 */
	public RSAPrivateKey toRSAPrivateKey()
	throws PKCS11Exception {
		//1) Get Modulus
		BigInteger modulus = getModulusBigInteger();
		
		//2) Get Private Exponent
		BigInteger privateExponent = getPrivateExponent();
		
		//3) The public exponent, fixed to 65537
		byte[] publicExp = { 0x01, 0x00, 0x01 };
		
		// Read big-endian, the bytes give 1*65536 + 0*256 + 1 = 65537. The leading 0x01 keeps the
		// sign bit clear, so the value is positive.
		BigInteger publicExponent = new BigInteger(publicExp);
					
		//4) Prime P and Prime Q
		BigInteger primeP = getPrimeP();
		// The primes and exponents are passed to RSAPrivateKey in the order P, Q, exponent P,
		// exponent Q. Swapping these reads would pair each exponent with the wrong prime.
		BigInteger primeQ = getPrimeQ();
		
		//5) Exponent P and Exponent Q
		BigInteger exponentP = getExponentP();
		BigInteger exponentQ = getExponentQ();
		
		//6) Coefficient
		BigInteger coefficient = getCoefficient();
		
		//7) Construct RSA Private Key
		RSAPrivateKey key = new RSAPrivateKey(modulus,publicExponent,privateExponent,primeP,primeQ,exponentP,exponentQ,coefficient);
				
		return key;
		
		
	}
	
	
}
