package app.config;

/**
 * Every lookup switches on the integer product reference. A reference missing from a case list
 * gets the default value set at the top of that method.
 */
public abstract class ProductCatalog {

    /*
     * Method: isCompatibleVersion
     * Checks whether product firmware version is compatible with the support of full/advanced
     * configuration.
     *
     * Input:
     * - reference     Product reference.
     * - nMajor        Firmware major version.
     * - nMinor        Firmware minor version.
     * - nRevision     Firmware revision version.
     *
     * Return:
     * - true          The current firmware version is compatible.
     * - false         The current firmware version is not compatible. Must be updated.
     */
    public static boolean isCompatibleVersion(int reference, int nMajor, int nMinor, int nRevision) {
        boolean bRet = false;

        switch(reference) {
            case 532103:       // AVANTX BASIC
            case 532113:       // AVANTX BASIC.SAT
            case 532123:       // AVANTX PRO
            case 532133:       // AVANTX PRO.SAT
                // These four references need firmware 2.1.1 or later. For example, 2.1.0 fails,
                // while 2.1.1, 2.2.0 and any 3.x pass.
                if((nMajor >= 3) || ((nMajor == 2)&&(nMinor >= 2)) || ((nMajor == 2)&&(nMinor == 1)&&(nRevision >= 1))) {
                    bRet = true;
                }
                break;
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
                // These two need 1.3 or later, and the revision is not checked, so 1.3.0 passes
                // and 1.2.9 fails.
                if((nMajor >= 2) || ((nMajor == 1)&&(nMinor >= 3))) {
                    bRet = true;
                }
                break;
            case 532182:       // AVANTX (Americas Edition)
                // Only major 3 or above passes, so 2.9.9 fails.
                if((nMajor >= 3)) {
                    bRet = true;
                }
                break;
            // Every reference not listed, including 532101, 532111, 532121, 532131 and 532132, is
            // never compatible.
            default:
                break;
        }

        return bRet;
    }

    /*
     * Method: isFeatureEnabled
     * Checks whether current firmware version enables a new feature. Firmware upgrades might add
     * specific features for some versions, but older firmware versions of the same product reference
     * could have not some of those exclusive functionalities.
     *
     * Input:
     * - reference     Product reference.
     * - nMajor        Firmware major version.
     * - nMinor        Firmware minor version.
     * - nRevision     Firmware revision version.
     *
     * Return:
     * - true          The current firmware version enables the feature.
     * - false         The current firmware version does not enable the feature.
     */

    public static boolean isFeatureEnabled(int reference, int nMajor, int nMinor, int nRevision) {
        boolean bRet = false;

        // The Americas references follow the same version rules as isCompatibleVersion. The four
        // references ending in 3 pass at any version.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
                if((nMajor >= 2) || ((nMajor == 1)&&(nMinor >= 3))) {
                    bRet = true;
                }
                break;
            case 532182:       // AVANTX (Americas Edition)
                if(nMajor >= 3) {
                    bRet = true;
                }
                break;
            case 532103:       // AVANTX BASIC
            case 532113:       // AVANTX BASIC.SAT
            case 532123:       // AVANTX PRO
            case 532133:       // AVANTX PRO.SAT
                bRet = true;
                break;
            default:
                break;
        }

        return bRet;
    }


    /*
     * Method: isBasicSat
     * Checks whether product is BASIC-SAT or PRO-SAT.
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - true          The product is BASIC-SAT/PRO-SAT.
     * - false         The current product is not BASIC-SAT/PRO-SAT.
     */
    public static boolean isBasicSat(int reference) {
        boolean bRet = false;

        // Besides 532111 and 532113, this also matches 532131, 532132 and 532133.
        switch(reference) {
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT (SAT PRO EDITION)
            case 532133:       // AVANTX PRO.SAT
                bRet = true;
                break;
            default:
                break;
        }

        return bRet;
    }


    /*
     * Method: isFullVersionAtLeast
     * Checks whether the firmware version supports FULL configuration upload/download.
     *
     * Input:
     * - reference     Product reference.
     * - nMajor        Firmware major version.
     * - nMinor        Firmware minor version.
     * - nRevision     Firmware revision version.
     *
     * Return:
     * - true          The current advanced version of the firmware supports full configuration upload/download.
     * - false         The current advanced version of the firmware does not support full configuration. Must be updated.
     */
    public static boolean isFullVersionAtLeast(int reference, int nMajor, int nMinor, int nRevision) {
        boolean bRet = false;

        // The rules are the same as isCompatibleVersion, except that 532182 is not listed here and
        // so always returns false.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
                if((nMajor >= 2) || ((nMajor == 1)&&(nMinor >= 3))) {
                    bRet = true;
                }
                break;
            case 532103:       // AVANTX BASIC
            case 532113:       // AVANTX BASIC.SAT
            case 532123:       // AVANTX PRO
            case 532133:       // AVANTX PRO.SAT
                if((nMajor >= 3) || ((nMajor == 2)&&(nMinor >= 2)) || ((nMajor == 2)&&(nMinor == 1)&&(nRevision >= 1))) {
                    bRet = true;
                }
                break;
            default:
                break;
        }

        return bRet;
    }

    /*
     * Method: isAdvancedVersionAtLeast
     * Checks whether the firmware version supports ADVANCED configuration upload/download.
     *
     * Input:
     * - reference     Product reference.
     * - nMajor        Firmware major version.
     * - nMinor        Firmware minor version.
     * - nRevision     Firmware revision version.
     *
     * Return:
     * - true          The current advanced version of the firmware supports advanced configuration upload/download.
     * - false         The current advanced version of the firmware does not support advanced configuration. Must be updated.
     */
    public static boolean isAdvancedVersionAtLeast(int reference, int nMajor, int nMinor, int nRevision) {
        boolean bRet = false;

        // For every reference this gives the same result as isFeatureEnabled.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
                if((nMajor >= 2) || ((nMajor == 1)&&(nMinor >= 3))) {
                    bRet = true;
                }
                break;
            case 532182:       // AVANTX (Americas Edition)
                if((nMajor >= 3)) {
                    bRet = true;
                }
                break;
            case 532103:       // AVANTX BASIC
            case 532113:       // AVANTX BASIC.SAT
            case 532123:       // AVANTX PRO
            case 532133:       // AVANTX PRO.SAT
                bRet = true;
                break;
            default:
                break;
        }

        return bRet;
    }


    /*
     * Method: isProOrSat
     * Tag method that checks whether product is a PRO or PRO-SAT model.
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - true          The product is PRO or PRO-SAT.
     * - false         The current product reference is not PRO or PRO-SAT.
     */
    public static boolean isProOrSat(int reference) {
        boolean bRet = false;

        // Matches 532121 and 532123 plus all three 53213x references, including 532132.
        switch(reference) {
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT (SAT PRO EDITION)
            case 532133:       // AVANTX PRO.SAT
                bRet = true;
                break;
            default:
                break;
        }

        return bRet;
    }


    /*
     * Method: isKnownProduct
     * Checks whether product is supported by the current AVANT CONFIG APP.
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - true          The product is supported.
     * - false         The product is not supported.
     */
    public static boolean isKnownProduct(int reference) {
        boolean bExists = false;

        // Lists the same twelve references as isKnownReference, getProductFamily and getFixedSize.
        // A new reference needs adding to each of these for them to agree.
        switch(reference) {
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT
            case 532133:       // AVANTX PRO.SAT
            // Special Americas Edition models
            case 532180:
            case 532181:
            case 532182:
                bExists = true;
                break;
            default:
                break;
        }

        return bExists;
    }


    /*
     * Method: isKnownReference
     * Checks whether product reference has an UID supported by the current AVANT CONFIG APP.
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - true          The product reference is supported.
     * - false         The product reference is not supported.
     */
    public static boolean isKnownReference(int reference) {
        boolean bExists = false;

        switch(reference) {
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT
            case 532133:       // AVANTX PRO.SAT
            // Special Americas Edition models
            case 532180:
            case 532181:
            case 532182:
                bExists = true;
                break;
            default:
                break;
        }

        return bExists;
    }


    /*
     * Method: isAmericasEdition
     * Checks whether product is part of the Americas Edition.
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - true          The product is a part of the Americas Edition
     * - false         The product is not part of the Americas
     */
    public static boolean isAmericasEdition(int reference) {
        boolean bRet = false;

        // Matches exactly the same three references as isAmericasModel.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
                bRet = true;
                break;
            default:
                break;
        }

        return bRet;
    }

    /*
    * Method: isAmericasModel
    * Checks whether product is from the AVANTX Americas range
    *
    * Input:
    * - reference     Product reference.
    *
    * Return:
    * - true          The product is a part of the Americas range
    * - false         The product is not part of the Americas range
     */
    public static boolean isAmericasModel(int reference) {
        boolean bRet = false;

        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
                bRet = true;
                break;
            default:
                break;
        }

        return bRet;
    }

    /*
     * Method: isSpecialVariant
     * Checks whether product is a special variant
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - true          The product is a special variant
     * - false         The product is not a special variant
     */
    public static boolean isSpecialVariant(int reference) {
        boolean bRet = false;

        // True only for the four references ending in 3. This is the same set that
        // isFeatureEnabled accepts at any firmware version.
        switch(reference) {
        case 532103:       // AVANTX BASIC
        case 532113:       // AVANTX BASIC.SAT
        case 532123:       // AVANTX PRO
        case 532133:       // AVANTX PRO.SAT
            bRet = true;
        default:
            break;
        }

        return bRet;
    }

    /*
     * Method: isSatProVariant
     * Checks whether product is SAT PRO variant
     *
     * Input:
     * - reference     Product reference
     *
     * Return:
     * - true          The product is a SAT PRO variant
     * - false         The product is not a SAT PRO variant
     */
    public static boolean isSatProVariant(int reference) {
        boolean ret = false;

        switch(reference) {
            case 532132:
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }

    /*
     * Name: getConfigFileName
     * Get the product configuration XML filename.
     *
     * Input:
     * - reference       Product reference.
     *
     * Return:
     * - String made of: "config_UID.xml"
     */

    public static String getConfigFileName(int reference) {
        String strFileName = "";

        // All nine references from 532101 to 532133 share the same file.
        switch(reference) {
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT
            case 532133:       // AVANTX PRO.SAT
                strFileName = "config_532131.xml";
                break;
            // 532180 and 532181 share one file, while 532182 has its own.
            case 532180:
            case 532181:
                strFileName = "config_532180.xml";
                break;
            case 532182:
                strFileName = "config_532182.xml";
                break;
            default:
                // Any other reference still gets a name built from its digits, so 123 gives
                // "config_123.xml".
                strFileName = "config_" + String.valueOf(reference) + ".xml";
                break;
        }

        return strFileName;
    }


    /*
     * Method: getProductFamily
     * Gets product family name (e.g. AVANT X)
     *
     * Input:
     * - reference     Product reference.
     *
     * Return:
     * - String made of product family name.
     */
    public static String getProductFamily(int reference) {
        String strModelFamily = "";

        switch(reference) {
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT
            case 532133:       // AVANTX PRO.SAT
            // Special Americas Edition models
            case 532180:
            case 532181:
            case 532182:
                strModelFamily = "AVANT X";
                break;
            default:
                // Unknown references get the text INVALID REFERENCE, never null or an empty
                // string.
                strModelFamily = "INVALID REFERENCE";
                break;
        }

        return strModelFamily;
    }


    /*
     * Name: getEditionName
     * Gets the Model Edition name (commercial name).
     *
     * Input:
     * - reference             Product reference.
     *
     * Return:
     * - The Model Edition name string
     */
    public static String getEditionName(int reference) {
        String strCommercialName = "";

        switch(reference) {
            // Common models
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
                strCommercialName = "BASIC";
                break;
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
                // The separator is a middle dot (·), not the period used in the case comments.
                // Text compared against "BASIC.SAT" will not match.
                strCommercialName = "BASIC·SAT";
                break;
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
                strCommercialName = "PRO";
                break;
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT (SAT PRO)
            case 532133:       // AVANTX PRO.SAT
                strCommercialName = "PRO·SAT";
                break;

            // Special Americas Edition models
            case 532180:
            case 532181:
            case 532182:
                // The Americas references get an edition label in parentheses rather than a model
                // name.
                strCommercialName = "(Americas Edition)";
                break;

            default:
                strCommercialName = "INVALID REFERENCE";
                break;
        }

        return strCommercialName;
    }



    /*
     * Name: getShortEditionName
     * Gets the Model Edition name (short commercial name).
     *
     * Input:
     * - reference             Product reference.
     *
     * Return:
     * - The Model Edition name string
     */
    public static String getShortEditionName(int reference) {
        String strCommercialName = "";

        // Same as getEditionName, except that the Americas label is shortened to "(Americas Ed.)".
        switch(reference) {
            // Common models
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
                strCommercialName = "BASIC";
                break;
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
                strCommercialName = "BASIC·SAT";
                break;
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
                strCommercialName = "PRO";
                break;
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT (SAT PRO)
            case 532133:       // AVANTX PRO.SAT
                strCommercialName = "PRO·SAT";
                break;

            // Special Americas Edition models
            case 532180:
            case 532181:
            case 532182:
                strCommercialName = "(Americas Ed.)";
                break;

            default:
                strCommercialName = "INVALID REFERENCE";
                break;
        }

        return strCommercialName;
    }


    /*
     * Method: getFixedSize
     * Gets the size, in bytes, of the fixed portion of configuration. The same for every reference.
     *
     * Input:
     * - reference       Product reference.
     *
     * Return:
     * - The fixed size in bytes.
     */
    public static byte getFixedSize(int reference) {
        // The result is 31 for every reference, listed or not, so the switch never changes it.
        byte nFixedSize = 31;

        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532132:       // AVANTX PRO.SAT (SAT PRO)
            case 532133:       // AVANTX PRO.SAT
                nFixedSize = 31;
                break;
            default:
                break;
        }

        return nFixedSize;
    }

    /*
     * Method: getFooterSize
     * Gets the size of the footer.
     *
     * Input:
     * - reference       Product reference.
     *
     * Return:
     * - The footer size in bytes.
     */
    public static byte getFooterSize(int reference) {
        byte nFooterSize = 5;
        // The footer is 5 bytes by default and 8 for the three Americas references.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
                nFooterSize = 8;
                break;
            default:
                break;
        }
        return nFooterSize;
    }


    /*
     * Method: getHeaderSize
     * Gets the size of the header.
     *
     * Input:
     * - reference       Product reference.
     *
     * Return:
     * - The header size in bytes.
     */
    public static byte getHeaderSize(int reference) {
        byte nHeaderSize = 15;
        // The header is 15 bytes by default and 20 for the three Americas references.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
                nHeaderSize = 20;
                break;
            default:
                break;
        }
        return nHeaderSize;
    }

    /*
     * Method: getTimeout
     * Gets the timeout values for each model.
     *
     * Input:
     * - reference       Product reference.
     * - version         Firmware version.
     *
     * Return:
     * - The timeout value.
     */
    public static byte getTimeout(int reference, int version) {
        int nTimeout = 60;
        // The result is 48 for the four references ending in 3, 51 for 532180 to 532182 and 60 for
        // all others. Each value is below 128, so the cast to byte keeps it unchanged.
        switch(reference) {
        case 532103:   // AVANTX BASIC
        case 532113:   // AVANTX BASIC.SAT
        case 532123:   // AVANTX PRO
        case 532133:   // AVANTX PRO.SAT
            nTimeout = 48;
            break;
        case 532180:   // AVANTX (Americas Edition)
        case 532181:   // AVANTX (Americas Edition)
        case 532182:   // AVANTX (Americas Edition)
            nTimeout = 51;
        default:
            break;
        }
        return (byte)nTimeout;
    }


    /*
     * Method: getKeyLength
     * Gets the length of keys for each model.
     *
     * Input:
     * - reference       Product reference.
     *
     * Return:
     * - The key length in bytes
     */
    public static int getKeyLength(int reference) {
        int nKeyLength = 32;
        // Only 532132 gets 31. Every other reference, listed or not, reaches the default and keeps
        // 32. A case placed after default still matches normally, because case order does not
        // affect matching.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532101:       // AVANTX BASIC
            case 532103:       // AVANTX BASIC
            case 532111:       // AVANTX BASIC.SAT
            case 532113:       // AVANTX BASIC.SAT
            case 532121:       // AVANTX PRO
            case 532123:       // AVANTX PRO
            case 532131:       // AVANTX PRO.SAT
            case 532133:       // AVANTX PRO.SAT
            default:
                break;
            case 532132:       // AVANTX PRO.SAT (SAT PRO)
                nKeyLength = 31;
        }
        return nKeyLength;
    }

    /*
     * Method: getLimitB
     * Gets the legend LIMIT B depending on product model.
     *
     * Input:
     * - reference       Product reference.
     * - version         Firmware version.
     *
     * Return:
     * - Limit level.
     */
    public static byte getLimitB(int reference, int version) {
        byte nLegendValue = 12;
        // Returns 12 by default and 13 for the three Americas references.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
                nLegendValue = 13;
            break;
        }
        return nLegendValue;
    }

    /*
     * Method: getLimitA
     * Gets the legend LIMIT A depending on product model.
     *
     * Input:
     * - reference       Product reference.
     * - version         Firmware version.
     *
     * Return:
     * - Limit level.
     */
    public static byte getLimitA(int reference, int version) {
        byte nLegendValue = 21;
        // Returns 21 by default and 14 for the three Americas references.
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
            nLegendValue = 14;
            break;
        }
        return nLegendValue;
    }

    /*
     * Method: getCodeLength
     * Gets the length of codes as per model.
     *
     * Input:
     * - reference       Product reference.
     * - version         Firmware version.
     *
     * Return:
     * - Code length in bytes.
     */
    public static byte getCodeLength(int reference, int version) {
        byte nLength = 5;
        switch(reference) {
            case 532180:       // AVANTX (Americas Edition)
            case 532181:       // AVANTX (Americas Edition)
            case 532182:       // AVANTX (Americas Edition)
                // For the Americas references, only version 1 gives 7, and any other version,
                // including 0 or 2, gives 2. Every other reference gets 5 whatever the version.
                if(version == 1)
                    nLength = 7;
                else
                    nLength = 2;
            break;
        }
        return nLength;
    }

    /*
     * Method: isAmericasEdition
     * Checks whether product is an Americas Edition whose firmware enables the feature.
     */
    public static boolean isAmericasEdition(int reference, int nMajor, int nMinor, int nRevision) {
        return isAmericasEdition(reference) && isFeatureEnabled(reference, nMajor, nMinor, nRevision);
    }

}
