/*
 * Holds the integer type codes of the PKCS#11 mechanisms and answers two questions about a code:
 * its symbolic name and the class of the parameter object it takes. typeToString scans the
 * parallel arrays types and typenames and falls back to a hex string for unknown codes. paramClass
 * maps a code to a parameter class. It returns null when the mechanism takes no parameter and
 * throws PKCS11Exception when no encoding exists. docuTable walks the same parallel arrays, asks
 * paramClass about each entry and builds an HTML table, which main prints. The two arrays are the
 * only shared state, so they must stay the same length and in the same order.
 */
package alvitor.smartcard.pkcs11;

/**
* This class defines and provides info of the various supported mechanisms.
*/
public abstract class PKCS11Mechanism {

  /**
   * Mechanism codes are plain ints handed to typeToString and paramClass. Codes in one family
   * share a hex block, e.g. the RC2 group runs from 0x100 to 0x105. Apart from the deliberate
   * alias pairs below, each value must be unique, because paramClass switches on these constants
   * and two case labels with the same value do not compile.
   */
  public final static int RSA_PKCS_KEY_PAIR_GEN                                    = 0x00000000;
  public final static int RSA_PKCS                                                 = 0x00000001;
  public final static int RSA_9796                                                 = 0x00000002;
  public final static int RSA_X_509                                                = 0x00000003;
  public final static int MD2_RSA_PKCS                                             = 0x00000004;
  public final static int MD5_RSA_PKCS                                             = 0x00000005;
  public final static int SHA1_RSA_PKCS                                            = 0x00000006;
  public final static int DSA_KEY_PAIR_GEN                                         = 0x00000010;
  public final static int DSA                                                      = 0x00000011;
  public final static int DSA_SHA1                                                 = 0x00000012;
  public final static int DH_PKCS_KEY_PAIR_GEN                                     = 0x00000020;
  public final static int DH_PKCS_DERIVE                                           = 0x00000021;
  public final static int RC2_KEY_GEN                                              = 0x00000100;
  public final static int RC2_ECB                                                  = 0x00000101;
  public final static int RC2_CBC                                                  = 0x00000102;
  public final static int RC2_MAC                                                  = 0x00000103;
  public final static int RC2_MAC_GENERAL                                          = 0x00000104;
  public final static int RC2_CBC_PAD                                              = 0x00000105;
  public final static int RC4_KEY_GEN                                              = 0x00000110;
  public final static int RC4                                                      = 0x00000111;
  public final static int DES_KEY_GEN                                              = 0x00000120;
  public final static int DES_ECB                                                  = 0x00000121;
  public final static int DES_CBC                                                  = 0x00000122;
  public final static int DES_MAC                                                  = 0x00000123;
  public final static int DES_MAC_GENERAL                                          = 0x00000124;
  public final static int DES_CBC_PAD                                              = 0x00000125;
  public final static int DES2_KEY_GEN                                             = 0x00000130;
  public final static int DES3_KEY_GEN                                             = 0x00000131;
  public final static int DES3_ECB                                                 = 0x00000132;
  public final static int DES3_CBC                                                 = 0x00000133;
  public final static int DES3_MAC                                                 = 0x00000134;
  public final static int DES3_MAC_GENERAL                                         = 0x00000135;
  public final static int DES3_CBC_PAD                                             = 0x00000136;
  public final static int CDMF_KEY_GEN                                             = 0x00000140;
  public final static int CDMF_ECB                                                 = 0x00000141;
  public final static int CDMF_CBC                                                 = 0x00000142;
  public final static int CDMF_MAC                                                 = 0x00000143;
  public final static int CDMF_MAC_GENERAL                                         = 0x00000144;
  public final static int CDMF_CBC_PAD                                             = 0x00000145;
  public final static int MD2                                                      = 0x00000200;
  public final static int MD2_HMAC                                                 = 0x00000201;
  public final static int MD2_HMAC_GENERAL                                         = 0x00000202;
  public final static int MD5                                                      = 0x00000210;
  public final static int MD5_HMAC                                                 = 0x00000211;
  public final static int MD5_HMAC_GENERAL                                         = 0x00000212;
  public final static int SHA_1                                                    = 0x00000220;
  public final static int SHA_1_HMAC                                               = 0x00000221;
  public final static int SHA_1_HMAC_GENERAL                                       = 0x00000222;
  public final static int CAST_KEY_GEN                                             = 0x00000300;
  public final static int CAST_ECB                                                 = 0x00000301;
  public final static int CAST_CBC                                                 = 0x00000302;
  public final static int CAST_MAC                                                 = 0x00000303;
  public final static int CAST_MAC_GENERAL                                         = 0x00000304;
  public final static int CAST_CBC_PAD                                             = 0x00000305;
  public final static int CAST3_KEY_GEN                                            = 0x00000310;
  public final static int CAST3_ECB                                                = 0x00000311;
  public final static int CAST3_CBC                                                = 0x00000312;
  public final static int CAST3_MAC                                                = 0x00000313;
  public final static int CAST3_MAC_GENERAL                                        = 0x00000314;
  public final static int CAST3_CBC_PAD                                            = 0x00000315;
  public final static int CAST5_KEY_GEN                                            = 0x00000320;
  /**
   * CAST128_KEY_GEN has the same value as CAST5_KEY_GEN, and so do the other CAST128 names here.
   * Only the CAST5 spelling is used in the lookup arrays and the switch, so
   * typeToString(CAST128_KEY_GEN) returns "CAST5_KEY_GEN".
   */
  public final static int CAST128_KEY_GEN                                          = 0x00000320;
  public final static int CAST5_ECB                                                = 0x00000321;
  public final static int CAST128_ECB                                              = 0x00000321;
  public final static int CAST5_CBC                                                = 0x00000322;
  public final static int CAST128_CBC                                              = 0x00000322;
  public final static int CAST5_MAC                                                = 0x00000323;
  public final static int CAST128_MAC                                              = 0x00000323;
  public final static int CAST5_MAC_GENERAL                                        = 0x00000324;
  public final static int CAST128_MAC_GENERAL                                      = 0x00000324;
  public final static int CAST5_CBC_PAD                                            = 0x00000325;
  public final static int CAST128_CBC_PAD                                          = 0x00000325;
  public final static int RC5_KEY_GEN                                              = 0x00000330;
  public final static int RC5_ECB                                                  = 0x00000331;
  public final static int RC5_CBC                                                  = 0x00000332;
  public final static int RC5_MAC                                                  = 0x00000333;
  public final static int RC5_MAC_GENERAL                                          = 0x00000334;
  public final static int RC5_CBC_PAD                                              = 0x00000335;
  public final static int IDEA_KEY_GEN                                             = 0x00000340;
  public final static int IDEA_ECB                                                 = 0x00000341;
  public final static int IDEA_CBC                                                 = 0x00000342;
  public final static int IDEA_MAC                                                 = 0x00000343;
  public final static int IDEA_MAC_GENERAL                                         = 0x00000344;
  public final static int IDEA_CBC_PAD                                             = 0x00000345;
  public final static int GENERIC_SECRET_KEY_GEN                                   = 0x00000350;
  public final static int CONCATENATE_BASE_AND_KEY                                 = 0x00000360;
  public final static int CONCATENATE_BASE_AND_DATA                                = 0x00000362;
  public final static int CONCATENATE_DATA_AND_BASE                                = 0x00000363;
  public final static int XOR_BASE_AND_DATA                                        = 0x00000364;
  public final static int EXTRACT_KEY_FROM_KEY                                     = 0x00000365;
  public final static int SSL3_PRE_MASTER_KEY_GEN                                  = 0x00000370;
  public final static int SSL3_MASTER_KEY_DERIVE                                   = 0x00000371;
  public final static int SSL3_KEY_AND_MAC_DERIVE                                  = 0x00000372;
  public final static int SSL3_MD5_MAC                                             = 0x00000380;
  public final static int SSL3_SHA1_MAC                                            = 0x00000381;
  public final static int MD5_KEY_DERIVATION                                       = 0x00000390;
  public final static int MD2_KEY_DERIVATION                                       = 0x00000391;
  public final static int SHA1_KEY_DERIVATION                                      = 0x00000392;
  public final static int PBE_MD2_DES_CBC                                          = 0x000003A0;
  public final static int PBE_MD5_DES_CBC                                          = 0x000003A1;
  public final static int PBE_MD5_CAST_CBC                                         = 0x000003A2;
  public final static int PBE_MD5_CAST3_CBC                                        = 0x000003A3;
  public final static int PBE_MD5_CAST5_CBC                                        = 0x000003A4;
  /**
   * Same value as PBE_MD5_CAST5_CBC, so lookups by value report the CAST5 name.
   */
  public final static int PBE_MD5_CAST128_CBC                                      = 0x000003A4;
  public final static int PBE_SHA1_CAST5_CBC                                       = 0x000003A5;
  /**
   * Same value as PBE_SHA1_CAST5_CBC, so it resolves to that entry in every lookup.
   */
  public final static int PBE_SHA1_CAST128_CBC                                     = 0x000003A5;
  public final static int PBE_SHA1_RC4_128                                         = 0x000003A6;
  public final static int PBE_SHA1_RC4_40                                          = 0x000003A7;
  public final static int PBE_SHA1_DES3_EDE_CBC                                    = 0x000003A8;
  public final static int PBE_SHA1_DES2_EDE_CBC                                    = 0x000003A9;
  public final static int PBE_SHA1_RC2_128_CBC                                     = 0x000003AA;
  public final static int PBE_SHA1_RC2_40_CBC                                      = 0x000003AB;
  public final static int PBA_SHA1_WITH_SHA1_HMAC                                  = 0x000003C0;
  public final static int KEY_WRAP_LYNKS                                           = 0x00000400;
  public final static int KEY_WRAP_SET_OAEP                                        = 0x00000401;
  public final static int SKIPJACK_KEY_GEN                                         = 0x00001000;
  public final static int SKIPJACK_ECB64                                           = 0x00001001;
  public final static int SKIPJACK_CBC64                                           = 0x00001002;
  public final static int SKIPJACK_OFB64                                           = 0x00001003;
  public final static int SKIPJACK_CFB64                                           = 0x00001004;
  public final static int SKIPJACK_CFB32                                           = 0x00001005;
  public final static int SKIPJACK_CFB16                                           = 0x00001006;
  public final static int SKIPJACK_CFB8                                            = 0x00001007;
  public final static int SKIPJACK_WRAP                                            = 0x00001008;
  public final static int SKIPJACK_PRIVATE_WRAP                                    = 0x00001009;
  public final static int SKIPJACK_RELAYX                                          = 0x0000100A;
  public final static int KEA_KEY_PAIR_GEN                                         = 0x00001010;
  public final static int KEA_KEY_DERIVE                                           = 0x00001011;
  public final static int FORTEZZA_TIMESTAMP                                       = 0x00001020;
  public final static int BATON_KEY_GEN                                            = 0x00001030;
  public final static int BATON_ECB128                                             = 0x00001031;
  public final static int BATON_ECB96                                              = 0x00001032;
  public final static int BATON_CBC128                                             = 0x00001033;
  public final static int BATON_COUNTER                                            = 0x00001034;
  public final static int BATON_SHUFFLE                                            = 0x00001035;
  public final static int BATON_WRAP                                               = 0x00001036;
  public final static int ECDSA_KEY_PAIR_GEN                                       = 0x00001040;
  public final static int ECDSA                                                    = 0x00001041;
  public final static int ECDSA_SHA1                                               = 0x00001042;
  public final static int MAYFLY_KEY_PAIR_GEN                                      = 0x00001050;
  public final static int MAYFLY_KEY_DERIVE                                        = 0x00001051;
  public final static int JUNIPER_KEY_GEN                                          = 0x00001060;
  public final static int JUNIPER_ECB128                                           = 0x00001061;
  public final static int JUNIPER_CBC128                                           = 0x00001062;
  public final static int JUNIPER_COUNTER                                          = 0x00001063;
  public final static int JUNIPER_SHUFFLE                                          = 0x00001064;
  public final static int JUNIPER_WRAP                                             = 0x00001065;
  public final static int FASTHASH                                                 = 0x00001070;

  /**
   * As a Java int this value is negative, Integer.MIN_VALUE. It is in neither the lookup table nor
   * the switch, so typeToString yields "0x80000000" and paramClass throws PKCS11Exception through
   * its default branch.
   */
  public final static int VENDOR_DEFINED                                           = 0x80000000;


  /**
   * internal table that relates mechanism types and names
   */
  private static final int[]      types = {
                         RSA_PKCS_KEY_PAIR_GEN ,                                      RSA_PKCS ,
                         RSA_9796 ,                                                   RSA_X_509 ,
                         MD2_RSA_PKCS ,                                               MD5_RSA_PKCS ,
                         SHA1_RSA_PKCS ,                                              DSA_KEY_PAIR_GEN ,
                         DSA ,                                                        DSA_SHA1 ,
                         DH_PKCS_KEY_PAIR_GEN ,                                       DH_PKCS_DERIVE ,
                         RC2_KEY_GEN ,                                                RC2_ECB ,
                         RC2_CBC ,                                                    RC2_MAC ,
                         RC2_MAC_GENERAL ,                                            RC2_CBC_PAD ,
                         RC4_KEY_GEN ,                                                RC4 ,
                         DES_KEY_GEN ,                                                DES_ECB ,
                         DES_CBC ,                                                    DES_MAC ,
                         DES_MAC_GENERAL ,                                            DES_CBC_PAD ,
                         DES2_KEY_GEN ,                                               DES3_KEY_GEN ,
                         DES3_ECB ,                                                   DES3_CBC ,
                         DES3_MAC ,                                                   DES3_MAC_GENERAL ,
                         DES3_CBC_PAD ,                                               CDMF_KEY_GEN ,
                         CDMF_ECB ,                                                   CDMF_CBC ,
                         CDMF_MAC ,                                                   CDMF_MAC_GENERAL ,
                         CDMF_CBC_PAD ,                                               MD2 ,
                         MD2_HMAC ,                                                   MD2_HMAC_GENERAL ,
                         MD5 ,                                                        MD5_HMAC ,
                         MD5_HMAC_GENERAL ,                                           SHA_1 ,
                         SHA_1_HMAC ,                                                 SHA_1_HMAC_GENERAL ,
                         CAST_KEY_GEN ,                                               CAST_ECB ,
                         CAST_CBC ,                                                   CAST_MAC ,
                         CAST_MAC_GENERAL ,                                           CAST_CBC_PAD ,
                         CAST3_KEY_GEN ,                                              CAST3_ECB ,
                         CAST3_CBC ,                                                  CAST3_MAC ,
                         CAST3_MAC_GENERAL ,                                          CAST3_CBC_PAD ,
                         CAST5_KEY_GEN ,                                              CAST5_ECB ,
                         CAST5_CBC ,                                                  CAST5_MAC ,
                         CAST5_MAC_GENERAL ,                                          CAST5_CBC_PAD ,
                         RC5_KEY_GEN ,                                                RC5_ECB ,
                         RC5_CBC ,                                                    RC5_MAC ,
                         RC5_MAC_GENERAL ,                                            RC5_CBC_PAD ,
                         IDEA_KEY_GEN ,                                               IDEA_ECB ,
                         IDEA_CBC ,                                                   IDEA_MAC ,
                         IDEA_MAC_GENERAL ,                                           IDEA_CBC_PAD ,
                         GENERIC_SECRET_KEY_GEN ,                                     CONCATENATE_BASE_AND_KEY ,
                         CONCATENATE_BASE_AND_DATA ,                                  CONCATENATE_DATA_AND_BASE ,
                         XOR_BASE_AND_DATA ,                                          EXTRACT_KEY_FROM_KEY ,
                         SSL3_PRE_MASTER_KEY_GEN ,                                    SSL3_MASTER_KEY_DERIVE ,
                         SSL3_KEY_AND_MAC_DERIVE ,                                    SSL3_MD5_MAC ,
                         SSL3_SHA1_MAC ,                                              MD5_KEY_DERIVATION ,
                         MD2_KEY_DERIVATION ,                                         SHA1_KEY_DERIVATION ,
                         PBE_MD2_DES_CBC ,                                            PBE_MD5_DES_CBC ,
                         PBE_MD5_CAST_CBC ,                                           PBE_MD5_CAST3_CBC ,
                         PBE_MD5_CAST5_CBC ,                                          // PBE_MD5_CAST128_CBC - no dupl const
                         PBE_SHA1_CAST5_CBC ,                                         // PBE_SHA1_CAST128_CBC - no dupl const
                         PBE_SHA1_RC4_128 ,                                           PBE_SHA1_RC4_40 ,
                         PBE_SHA1_DES3_EDE_CBC ,                                      PBE_SHA1_DES2_EDE_CBC ,
                         PBE_SHA1_RC2_128_CBC ,                                       PBE_SHA1_RC2_40_CBC ,
                         PBA_SHA1_WITH_SHA1_HMAC ,                                    KEY_WRAP_LYNKS ,
                         KEY_WRAP_SET_OAEP ,                                          SKIPJACK_KEY_GEN ,
                         SKIPJACK_ECB64 ,                                             SKIPJACK_CBC64 ,
                         SKIPJACK_OFB64 ,                                             SKIPJACK_CFB64 ,
                         SKIPJACK_CFB32 ,                                             SKIPJACK_CFB16 ,
                         SKIPJACK_CFB8 ,                                              SKIPJACK_WRAP ,
                         SKIPJACK_PRIVATE_WRAP ,                                      SKIPJACK_RELAYX ,
                         KEA_KEY_PAIR_GEN ,                                           KEA_KEY_DERIVE ,
                         FORTEZZA_TIMESTAMP ,                                         BATON_KEY_GEN ,
                         BATON_ECB128 ,                                               BATON_ECB96 ,
                         BATON_CBC128 ,                                               BATON_COUNTER ,
                         BATON_SHUFFLE ,                                              BATON_WRAP ,
                         ECDSA_KEY_PAIR_GEN ,                                         ECDSA ,
                         ECDSA_SHA1 ,                                                 MAYFLY_KEY_PAIR_GEN ,
                         MAYFLY_KEY_DERIVE ,                                          JUNIPER_KEY_GEN ,
                         JUNIPER_ECB128 ,                                             JUNIPER_CBC128 ,
                         JUNIPER_COUNTER ,                                            JUNIPER_SHUFFLE ,
                         JUNIPER_WRAP ,                                               FASTHASH                          };

  /**
   * Must match types index for index: typenames[i] is the name of types[i]. An entry added to one
   * array without the other shifts every later name onto the wrong code. If typenames ends up
   * shorter, a match past its end throws ArrayIndexOutOfBoundsException in typeToString and
   * docuTable. The alias constants have no entries here.
   */
  private static final String[]  typenames = {
                         "RSA_PKCS_KEY_PAIR_GEN" ,                                    "RSA_PKCS" ,
                         "RSA_9796" ,                                                 "RSA_X_509" ,
                         "MD2_RSA_PKCS" ,                                             "MD5_RSA_PKCS" ,
                         "SHA1_RSA_PKCS" ,                                            "DSA_KEY_PAIR_GEN" ,
                         "DSA" ,                                                      "DSA_SHA1" ,
                         "DH_PKCS_KEY_PAIR_GEN" ,                                     "DH_PKCS_DERIVE" ,
                         "RC2_KEY_GEN" ,                                              "RC2_ECB" ,
                         "RC2_CBC" ,                                                  "RC2_MAC" ,
                         "RC2_MAC_GENERAL" ,                                          "RC2_CBC_PAD" ,
                         "RC4_KEY_GEN" ,                                              "RC4" ,
                         "DES_KEY_GEN" ,                                              "DES_ECB" ,
                         "DES_CBC" ,                                                  "DES_MAC" ,
                         "DES_MAC_GENERAL" ,                                          "DES_CBC_PAD" ,
                         "DES2_KEY_GEN" ,                                             "DES3_KEY_GEN" ,
                         "DES3_ECB" ,                                                 "DES3_CBC" ,
                         "DES3_MAC" ,                                                 "DES3_MAC_GENERAL" ,
                         "DES3_CBC_PAD" ,                                             "CDMF_KEY_GEN" ,
                         "CDMF_ECB" ,                                                 "CDMF_CBC" ,
                         "CDMF_MAC" ,                                                 "CDMF_MAC_GENERAL" ,
                         "CDMF_CBC_PAD" ,                                             "MD2" ,
                         "MD2_HMAC" ,                                                 "MD2_HMAC_GENERAL" ,
                         "MD5" ,                                                      "MD5_HMAC" ,
                         "MD5_HMAC_GENERAL" ,                                         "SHA_1" ,
                         "SHA_1_HMAC" ,                                               "SHA_1_HMAC_GENERAL" ,
                         "CAST_KEY_GEN" ,                                             "CAST_ECB" ,
                         "CAST_CBC" ,                                                 "CAST_MAC" ,
                         "CAST_MAC_GENERAL" ,                                         "CAST_CBC_PAD" ,
                         "CAST3_KEY_GEN" ,                                            "CAST3_ECB" ,
                         "CAST3_CBC" ,                                                "CAST3_MAC" ,
                         "CAST3_MAC_GENERAL" ,                                        "CAST3_CBC_PAD" ,
                         "CAST5_KEY_GEN" ,                                            "CAST5_ECB" ,
                         "CAST5_CBC" ,                                                "CAST5_MAC" ,
                         "CAST5_MAC_GENERAL" ,                                        "CAST5_CBC_PAD" ,
                         "RC5_KEY_GEN" ,                                              "RC5_ECB" ,
                         "RC5_CBC" ,                                                  "RC5_MAC" ,
                         "RC5_MAC_GENERAL" ,                                          "RC5_CBC_PAD" ,
                         "IDEA_KEY_GEN" ,                                             "IDEA_ECB" ,
                         "IDEA_CBC" ,                                                 "IDEA_MAC" ,
                         "IDEA_MAC_GENERAL" ,                                         "IDEA_CBC_PAD" ,
                         "GENERIC_SECRET_KEY_GEN" ,                                   "CONCATENATE_BASE_AND_KEY" ,
                         "CONCATENATE_BASE_AND_DATA" ,                                "CONCATENATE_DATA_AND_BASE" ,
                         "XOR_BASE_AND_DATA" ,                                        "EXTRACT_KEY_FROM_KEY" ,
                         "SSL3_PRE_MASTER_KEY_GEN" ,                                  "SSL3_MASTER_KEY_DERIVE" ,
                         "SSL3_KEY_AND_MAC_DERIVE" ,                                  "SSL3_MD5_MAC" ,
                         "SSL3_SHA1_MAC" ,                                            "MD5_KEY_DERIVATION" ,
                         "MD2_KEY_DERIVATION" ,                                       "SHA1_KEY_DERIVATION" ,
                         "PBE_MD2_DES_CBC" ,                                          "PBE_MD5_DES_CBC" ,
                         "PBE_MD5_CAST_CBC" ,                                         "PBE_MD5_CAST3_CBC" ,
                         "PBE_MD5_CAST5_CBC" ,                                        "PBE_SHA1_CAST5_CBC" ,
                         "PBE_SHA1_RC4_128" ,                                         "PBE_SHA1_RC4_40" ,
                         "PBE_SHA1_DES3_EDE_CBC" ,                                    "PBE_SHA1_DES2_EDE_CBC" ,
                         "PBE_SHA1_RC2_128_CBC" ,                                     "PBE_SHA1_RC2_40_CBC" ,
                         "PBA_SHA1_WITH_SHA1_HMAC" ,                                  "KEY_WRAP_LYNKS" ,
                         "KEY_WRAP_SET_OAEP" ,                                        "SKIPJACK_KEY_GEN" ,
                         "SKIPJACK_ECB64" ,                                           "SKIPJACK_CBC64" ,
                         "SKIPJACK_OFB64" ,                                           "SKIPJACK_CFB64" ,
                         "SKIPJACK_CFB32" ,                                           "SKIPJACK_CFB16" ,
                         "SKIPJACK_CFB8" ,                                            "SKIPJACK_WRAP" ,
                         "SKIPJACK_PRIVATE_WRAP" ,                                    "SKIPJACK_RELAYX" ,
                         "KEA_KEY_PAIR_GEN" ,                                         "KEA_KEY_DERIVE" ,
                         "FORTEZZA_TIMESTAMP" ,                                       "BATON_KEY_GEN" ,
                         "BATON_ECB128" ,                                             "BATON_ECB96" ,
                         "BATON_CBC128" ,                                             "BATON_COUNTER" ,
                         "BATON_SHUFFLE" ,                                            "BATON_WRAP" ,
                         "ECDSA_KEY_PAIR_GEN" ,                                       "ECDSA" ,
                         "ECDSA_SHA1" ,                                               "MAYFLY_KEY_PAIR_GEN" ,
                         "MAYFLY_KEY_DERIVE" ,                                        "JUNIPER_KEY_GEN" ,
                         "JUNIPER_ECB128" ,                                           "JUNIPER_CBC128" ,
                         "JUNIPER_COUNTER" ,                                          "JUNIPER_SHUFFLE" ,
                         "JUNIPER_WRAP" ,                                             "FASTHASH"                        };


  /**
   * method that returns the PKCS#11 string for the specified mechanism type.
   *
   *@param      type   the mechanism type value.
   *@return            the PKCS#11 string for the specified mechanism type, or
   *                   the hexstring representation of the value if it was not
   *                   (yet) defined here.
   */
  public static String typeToString(int type){
    // Linear scan that returns the name at the first matching index. Aliased values therefore
    // resolve to the one spelling stored in the table: CAST128_CBC has the value of CAST5_CBC, so
    // the result is "CAST5_CBC".
    for(int i = 0; i < types.length; i++)
      if(types[i] == type)
        return typenames[i];
    // Reached only when no table entry matches. Integer.toHexString prints the int as unsigned, in
    // lowercase, without leading zeros. So 0x3C1 becomes "0x3c1", -1 becomes "0xffffffff" and
    // VENDOR_DEFINED becomes "0x80000000".
    return "0x" + Integer.toHexString(type);
  }



  /**
   *  method that returns the parameter class that necessary for the
   *  mechanism.
   *  The reflection mechanism allows to instantiate a new object of that class:
   *  <TT>(PKCS11MechPar_<I>&lt;mech&gt;</I>)mechPar.newInstance()</TT>.
   *
   *  @param     mechType  the mechanism type value.
   *
   *  @return              the class that the transfered parameter object must
   *                       be an instance of, or null if no parameter is needed.
   */
  public static Class paramClass(int mechType) throws PKCS11Exception {
  	// Each case group ends in one of three outcomes. Null means the mechanism takes no parameter.
  	// A Class object names the type the caller's parameter must have. A PKCS11Exception means no
  	// parameter encoding is available. Groups that share an outcome fall through to one return.
  	switch(mechType){
  		// RSA and DSA mechanisms take no parameter, so they get null. That is the same result as
  		// the larger null group further down.
  		case RSA_PKCS_KEY_PAIR_GEN:
  		case RSA_PKCS:
  		case RSA_9796:
  		case RSA_X_509:
  		case MD2_RSA_PKCS:
  		case MD5_RSA_PKCS:
  		case SHA1_RSA_PKCS:
  		case DSA_KEY_PAIR_GEN:
  		case DSA:
  		case DSA_SHA1:
  			return null;
  		// These cipher modes all take a plain byte array as their parameter, so the class returned
  		// is the array class byte[]. They are the SKIPJACK, BATON and JUNIPER modes plus the CBC
  		// and CBC_PAD forms of DES, DES3, CDMF, CAST, CAST3, CAST5 and IDEA.
  		case SKIPJACK_CFB8:
  		case SKIPJACK_CFB16:
  		case SKIPJACK_CFB32:
  		case SKIPJACK_CFB64:
  		case SKIPJACK_OFB64:
  		case SKIPJACK_CBC64:
  		case SKIPJACK_ECB64:
  		case BATON_ECB128:
  		case BATON_CBC128:
  		case BATON_COUNTER:
  		case BATON_ECB96:
  		case BATON_SHUFFLE:
  		case JUNIPER_ECB128:
  		case JUNIPER_CBC128:
  		case JUNIPER_COUNTER:
  		case JUNIPER_SHUFFLE:
  		case DES_CBC:
  		case DES_CBC_PAD:
  		case DES3_CBC:
  		case DES3_CBC_PAD:
  		case CDMF_CBC:
  		case CDMF_CBC_PAD:
  		case CAST_CBC:
  		case CAST_CBC_PAD:
  		case CAST3_CBC:
  		case CAST3_CBC_PAD:
  		// The CAST5 constants carry the CAST128 values too, so these labels also handle
  		// CAST128_CBC and CAST128_CBC_PAD. Adding the CAST128 names as separate cases would repeat
  		// a case value and fail to compile.
  		case CAST5_CBC:										// (means CAST128)
  		case CAST5_CBC_PAD:						// (means CAST128)
  		case IDEA_CBC:
  		case IDEA_CBC_PAD:
			// "[B" is the JVM binary name of byte[]. Class.forName declares the checked
			// ClassNotFoundException, so the call must sit in a try even though this name always
			// resolves.
			try {
				return Class.forName("[B");              // throws no exception
			} catch (Exception ex) {
				// If this branch were taken, callers would read the null as "no parameter" rather
				// than as byte[].
				return null; // should never be reached
			}


  		// Second group of mechanisms that take no parameter: key generation, ECB and fixed-length
  		// MAC modes, plain digests and others. Callers get the same null as for the RSA/DSA group,
  		// so the split into two groups does not change behaviour.
  		case DH_PKCS_KEY_PAIR_GEN:
  		case RC2_KEY_GEN:
  		case RC4_KEY_GEN:
  		case RC4:
  		case DES_KEY_GEN:
  		case DES_ECB:
  		case DES_MAC:
  		case DES2_KEY_GEN:
  		case DES3_KEY_GEN:
  		case DES3_ECB:
  		case DES3_MAC:
  		case CDMF_KEY_GEN:
  		case CDMF_ECB:
  		case CDMF_MAC:
  		case MD2:
  		case MD2_HMAC:
  		case MD5:
  		case MD5_HMAC:
  		case SHA_1:
  		case SHA_1_HMAC:
  		case CAST_KEY_GEN:
  		case CAST_ECB:
  		case CAST_MAC:
  		case CAST3_KEY_GEN:
  		case CAST3_ECB:
  		case CAST3_MAC:
  		case CAST5_KEY_GEN:										// (means CAST128)
  		case CAST5_ECB:												// (means CAST128)
  		case CAST5_MAC:												// (means CAST128)
  		case RC5_KEY_GEN:
  		case IDEA_KEY_GEN:
  		case IDEA_ECB:
  		case IDEA_MAC:
  		case GENERIC_SECRET_KEY_GEN:
  		case MD5_KEY_DERIVATION:
  		case MD2_KEY_DERIVATION:
  		case SHA1_KEY_DERIVATION:
  		case KEY_WRAP_LYNKS:
  		case SKIPJACK_KEY_GEN:
  		case SKIPJACK_WRAP:
  		case KEA_KEY_PAIR_GEN:
  		case FORTEZZA_TIMESTAMP:
  		case BATON_KEY_GEN:
  		case BATON_WRAP:
  		case ECDSA_KEY_PAIR_GEN:
  		case ECDSA:
  		case ECDSA_SHA1:
  		case JUNIPER_KEY_GEN:
  		case JUNIPER_WRAP:
  		case FASTHASH:
  			return null;                            // parameter is 0

  		// DH_PKCS_DERIVE is the only case here that asks for a java.math.BigInteger as its
  		// parameter object.
  		case DH_PKCS_DERIVE:
  			return java.math.BigInteger.class;

  		// RC2 ECB and fixed-length MAC share one parameter class. The CBC forms use
  		// PKCS11MechPar_RC2_CBC and the general-length MAC uses PKCS11MechPar_RC2_GENMAC, so each
  		// RC2 mode gets a distinct class per group.
  		case RC2_ECB:
  		case RC2_MAC:
  			return PKCS11MechPar_RC2.class;
  		case RC2_CBC:
  		case RC2_CBC_PAD:
  			return PKCS11MechPar_RC2_CBC.class;
  		case RC2_MAC_GENERAL:
  			return PKCS11MechPar_RC2_GENMAC.class;

  		// RC5 follows the RC2 layout: ECB and MAC share PKCS11MechPar_RC5, while the CBC and
  		// general-MAC forms below get their own classes.
  		case RC5_ECB:
  		case RC5_MAC:
  			return PKCS11MechPar_RC5.class;
  		// These mechanisms take a single integer. The boxed Integer class is returned, so a value
  		// checked against it must be an Integer object, not a primitive int. The group includes
  		// every *_MAC_GENERAL and *_HMAC_GENERAL code except the RC2 and RC5 ones, plus
  		// EXTRACT_KEY_FROM_KEY and the two SSL3 MAC codes.
  		case DES_MAC_GENERAL:
  		case DES3_MAC_GENERAL:
  		case CDMF_MAC_GENERAL:
  		case MD2_HMAC_GENERAL:
  		case MD5_HMAC_GENERAL:
  		case SHA_1_HMAC_GENERAL:
  		case CAST_MAC_GENERAL:
  		case CAST3_MAC_GENERAL:
  		case CAST5_MAC_GENERAL:				// (means CAST128)
  		case IDEA_MAC_GENERAL:
  		case EXTRACT_KEY_FROM_KEY:
  		case SSL3_MD5_MAC:
  		case SSL3_SHA1_MAC:
  			return Integer.class;

  		// The parameter for this derivation is a PKCS11Object, not a byte or number value.
  		case CONCATENATE_BASE_AND_KEY:
  			return PKCS11Object.class;


  		// RC5 CBC and CBC_PAD share PKCS11MechPar_RC5_CBC, which is distinct from the ECB/MAC
  		// class above.
  		case RC5_CBC:
  		case RC5_CBC_PAD:
  			return PKCS11MechPar_RC5_CBC.class;

  		// The general-length RC5 MAC gets its own parameter class, as RC2_MAC_GENERAL does.
  		case RC5_MAC_GENERAL:
  			return PKCS11MechPar_RC5_GENMAC.class;

  		// Every PBE mechanism plus PBA_SHA1_WITH_SHA1_HMAC share PKCS11MechPar_PBE. Through the
  		// alias values, PBE_MD5_CAST128_CBC and PBE_SHA1_CAST128_CBC land here too.
  		case PBE_MD2_DES_CBC:
  		case PBE_MD5_DES_CBC:
  		case PBE_MD5_CAST_CBC:
  		case PBE_MD5_CAST3_CBC:
  		case PBE_MD5_CAST5_CBC:		// 	(means CAST128)
  		case PBE_SHA1_CAST5_CBC:  // (means CAST128)
		case PBE_SHA1_RC4_128:
		case PBE_SHA1_RC4_40:
		case PBE_SHA1_DES3_EDE_CBC:
		case PBE_SHA1_DES2_EDE_CBC:
		case PBE_SHA1_RC2_128_CBC:
		case PBE_SHA1_RC2_40_CBC:
		case PBA_SHA1_WITH_SHA1_HMAC:
  			return PKCS11MechPar_PBE.class;

		// to be implemented:

		case KEY_WRAP_SET_OAEP:
		// Listed in the table but with no parameter class: these fall through to the throw below.
		case CONCATENATE_BASE_AND_DATA:
		case CONCATENATE_DATA_AND_BASE:
		case XOR_BASE_AND_DATA:

		// The three SSL3 derivation codes join the same throwing group as the concatenate/XOR
		// codes above.
		case SSL3_PRE_MASTER_KEY_GEN:
		case SSL3_MASTER_KEY_DERIVE:
		case SSL3_KEY_AND_MAC_DERIVE:
			// Callers see the same exception and message here as for a value the switch does not
			// know at all. docuTable shows both cases as "not yet defined".
			throw new PKCS11Exception("no parameter encoding available yet!");

		// Catches every value without a case label. That includes VENDOR_DEFINED, undefined gaps
		// such as 0x361, and table entries the switch leaves out, for example
		// SKIPJACK_PRIVATE_WRAP, KEA_KEY_DERIVE and both MAYFLY codes.
		default:
			throw new PKCS11Exception("no parameter encoding available yet!");

  	} // switch
  }



  /**
   * method that returns a html table of all supported mechanism with the
   * supplied p1 parameter types.
   */
  public static String docuTable(){
  	// The buffer starts at 1024 characters and grows as rows are added. Each emitted line starts
  	// with "  * ", which gives the output the shape of lines inside a Javadoc comment block.
  	StringBuffer sb = new java.lang.StringBuffer(1024);

  	// Opens the table and writes the header row. Rows below are written without closing TR/TD
  	// tags, which HTML closes on its own.
  	sb.append("  * <TABLE BORDER RULES=ALL CELLPADDING=3>\n");
  	sb.append("  * <TR> <TH> mechnism type     <TH> parameter type\n");

  	// Walks the table by index, so the name and the code come from the same position in typenames
  	// and types.
  	for(int i = 0; i < types.length; i++){
  		sb.append("  * <TR> <TD> <TT>").append(typenames[i]);
  		sb.append("</TT> <TD> ");
  		try {
  			// paramClass may throw PKCS11Exception. The catch below turns that into a table cell,
  			// so one mechanism without an encoding does not end the whole table.
  			Class paramClass = paramClass(types[i]);
  			String param;
  			// Null means the mechanism takes no parameter, and it is printed as the literal text
  			// null.
  			if(paramClass == null)
  				param = "null";
  			else {
  				// getName returns the fully qualified name, e.g. "java.math.BigInteger", and for
  				// an array the JVM descriptor "[B".
  				param = paramClass.getName();
  				// Keeps only the part after the last dot. "java.math.BigInteger" becomes
  				// "BigInteger" and the PBE class becomes "PKCS11MechPar_PBE". With no dot,
  				// lastIndexOf gives -1, plus 1 is 0, so "[B" passes through unchanged.
  				param = param.substring(param.lastIndexOf('.')+1);
  				// The array descriptor survives the previous step untouched, so it is swapped here
  				// for the readable byte[].
  				if(param.equals("[B"))
  					param = "byte[]";
  			}
  			// Writes the parameter type in a monospace TT cell.
  			sb.append("<TT>").append(param).append("</TT>");
  		} catch(PKCS11Exception e){
  			// Mechanisms whose encoding paramClass refuses still get a row, marked in italics
  			// instead of with a type.
  			sb.append("<I>not yet defined</I>");
  		}
  		// One text line per mechanism, so the table has one row per entry of types.
  		sb.append("\n");
  	}
  	// Closes the table and adds a paragraph break after it, keeping the "  * " prefix on this line
  	// too.
  	sb.append("  * </TABLE> <P>\n");
  	return sb.toString();
  }



  /**
   * test method that prints the table of mechanism types and their
   * parameter types to output.
   */
  public static void main(String[] args){
  	// Command-line arguments are ignored. The whole table goes to standard output in one println.
  	System.out.println(docuTable());
  }

}
