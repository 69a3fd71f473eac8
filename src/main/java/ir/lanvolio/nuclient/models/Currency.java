package ir.lanvolio.nuclient.models;

/**
 * BalanceType sends IRR.name(), so renaming IRR changes the currency string sent.
 */
public enum Currency {
    // Iranian Rial
    IRR,

    // United States Dollar
    USD,
}
