/*
 * Builds gRPC AmountDetail messages whose balance type is the enum constant's name.
 */
package ir.lanvolio.nuclient.models;

import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.AmountDetail;

public enum BalanceType {
    WLT, PNT;

    /**
     * Currency is always IRR whatever the constant; e.g. PNT.amountDetail(500) gives amount 500,
     * balance type PNT.
     */
    public AmountDetail amountDetail(long amount) {
        return AmountDetail.newBuilder()
                .setAmount(amount)
                .setBalanceType(name())
                .setCurrency(Currency.IRR.name())
                .build();
    }
}
