package de.beldefen.sp.dto;

/**
 * The tax classes 1 to 6, stored in SP-Data as their number.
 */
public enum TaxBrackets {
    I(1), II(2), III(3), IV(4), V(5), VI(6);

    private final int numberFiscalCode;

    TaxBrackets(int numberFiscalCode) {
        this.numberFiscalCode = numberFiscalCode;
    }

    public int getNumberFiscalCode() {
        return numberFiscalCode;
    }

    /**
     * The tax class of a stored code "1" to "6", or null for any other value.
     */
    public static TaxBrackets fromString(String code) {
        for (TaxBrackets t : values()) {
            if (String.valueOf(t.numberFiscalCode).equals(code)) {
                return t;
            }
        }
        return null;
    }
}
