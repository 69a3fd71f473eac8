package ir.lanvolio.nuclient;

import com.google.protobuf.Empty;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import ir.lanvolio.nuclient.exceptions.NucleusException;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceOuterClass;
import ir.lanvolio.nuclient.internal.grpc.Models.AccountType;
import ir.lanvolio.nuclient.internal.grpc.Models.OperationType;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.Amount;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.AmountDetail;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static ir.lanvolio.nuclient.models.BalanceType.PNT;
import static ir.lanvolio.nuclient.models.BalanceType.WLT;

/**
 * This is a simple grpc client for communicating with Nucleus.
 */
public class NucleusClient implements AutoCloseable {

  private EchoServiceGrpc.EchoServiceBlockingStub echoServiceStub;
  private AccountServiceGrpc.AccountServiceBlockingStub accountServiceStub;
  private TransactionServiceGrpc.TransactionServiceBlockingStub transactionServiceStub;

  /**
   * Creates a client that connects over a plaintext channel
   * @param host the hostname
   * @param port the service port
   */
  public NucleusClient(@Nonnull String host, int port){
    // A plaintext channel carries no TLS. Use the builder constructor when the connection must be
    // secured.
    this(ManagedChannelBuilder.forAddress(host, port).usePlaintext());
  }

  /**
   * Creates a client to connect to the Nucleus service
   * @param channelBuilder the channel builder, prepared for connections
   */
  public NucleusClient(@Nonnull ManagedChannelBuilder<?> channelBuilder) {
    // The client owns the channel built here, and close() is the only place it is shut down. Each
    // constructor call builds a new channel, so reusing a builder across clients still gives each
    // client its own channel.
    final Channel channel = channelBuilder.build();
    this.echoServiceStub = EchoServiceGrpc.newBlockingStub(channel);
    this.accountServiceStub = AccountServiceGrpc.newBlockingStub(channel);
    this.transactionServiceStub = TransactionServiceGrpc.newBlockingStub(channel);
  }

  /**
   * Sends a message to the service and returns the response message
   * @param message the content of the message to be sent
   * @return Message a message containing the server response
   */
  public @Nonnull EchoServiceOuterClass.Message echo(@Nonnull final String message){
    try{
      return this.echoServiceStub.echo(EchoServiceOuterClass.Message.newBuilder().setContent(message).build());
    } catch (StatusRuntimeException ex){
      // Blocking stubs report a non-OK gRPC status as StatusRuntimeException. Every call in this
      // class rethrows it as NucleusException with the same status, so callers handle one
      // exception type. Other runtime exceptions pass through unchanged.
      throw new NucleusException(ex.getStatus());
    }
  }


  /**
   * Creates a new user in Nucleus
   * @param userIdentifier user identifier
   * @return empty response
   */
  public @Nonnull Empty createUser(@Nonnull final String userIdentifier){
    return createAccount(userIdentifier, AccountType.USER);
  }

  /**
   * Creates a new merchant in Nucleus
   * @param merchantIdentifier merchant's unique identifier
   * @return empty response
   */
  public @Nonnull Empty createMerchant(@Nonnull final String merchantIdentifier){
    return createAccount(merchantIdentifier, AccountType.MERCHANT);
  }

  /**
   * Returns wallet balance for an account
   * @param accountIdentifier account identifier (a username for a user or merchant identifier for a merchant)
   * @return balance and other wallet properties
   */
  public @Nonnull AccountServiceOuterClass.BalancesResponse getBalances(@Nonnull final String accountIdentifier){
    // The same request serves both users and merchants, since only the identifier is sent and no
    // account type.
    final AccountServiceOuterClass.BalancesRequest balancesRequest = AccountServiceOuterClass.BalancesRequest.newBuilder()
            .setAccountIdentifier(accountIdentifier).build();
    try {
      return this.accountServiceStub.balances(balancesRequest);
    } catch (StatusRuntimeException ex){
      throw new NucleusException(ex.getStatus());
    }
  }

  /**
   * Sends money from one user to another
   * @param referenceNumber transaction reference number
   * @param fromUser sender's username
   * @param toUser receiver's username
   * @param label transaction label (e.g. send-n-98754)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty transfer(@Nonnull final String referenceNumber, @Nonnull final String fromUser, @Nonnull final String toUser,
                                 @Nonnull final String label, @Nullable final String metadata, long walletAmount, long pointAmount){

    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, fromUser, toUser, metadata, AccountType.USER,
            AccountType.USER, OperationType.TRANSFER, label);
    // Both amount details are passed, and createAmount removes whichever one is zero.
    Amount amount = createAmount(WLT.amountDetail(walletAmount), PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Transfers the amount from a user to a merchant
   * @param referenceNumber transaction reference number
   * @param fromUser sender user name
   * @param toMerchant receiver merchant's unique identifier
   * @param label transaction label (e.g. purchase-s-589648546)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty purchase(@Nonnull final String referenceNumber, @Nonnull final String fromUser, @Nonnull final String toMerchant,
                                @Nonnull final String label, @Nullable final String metadata, long walletAmount, long pointAmount){

    // This has the same shape as transfer except that the receiver is a merchant account. Both use
    // OperationType.TRANSFER.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, fromUser, toMerchant, metadata, AccountType.USER,
            AccountType.MERCHANT, OperationType.TRANSFER, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount), PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Move the wallet amount from the user wallet to the platform wallet
   * @param referenceNumber transaction reference number
   * @param fromUser sender user name
   * @param label transaction label (e.g. cash-out-956Tuo5)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty cashOut(@Nonnull final String referenceNumber, @Nonnull final String fromUser,
                               @Nonnull final String label, @Nullable final String metadata, long walletAmount){
    // The platform side has no identifier and is passed as null. Only a wallet amount moves here,
    // never points.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, fromUser, null, metadata, AccountType.USER,
            AccountType.PLATFORM, OperationType.TRANSFER, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Move money out of the platform wallet
   * @param referenceNumber transaction reference number
   * @param toUser receiver's username
   * @param label transaction label (e.g. cash-in-438Ax6m)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty cashIn(@Nonnull final String referenceNumber, @Nonnull final String toUser,
                               @Nonnull final String label, @Nullable final String metadata, long walletAmount){
    // This is the mirror of cashOut: platform to user, wallet amount only.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, null, toUser, metadata, AccountType.PLATFORM,
            AccountType.USER, OperationType.TRANSFER, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Move points out of the platform points
   * @param referenceNumber transaction reference number
   * @param toUser receiver's username
   * @param label transaction label (e.g. grant-428D76r)
   * @param metadata additional transaction details
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty grantPoint(@Nonnull final String referenceNumber, @Nonnull final String toUser,
                               @Nonnull final String label, @Nullable final String metadata, long pointAmount){
    // The accounts and direction match cashIn, but only a point amount is carried.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, null, toUser, metadata, AccountType.PLATFORM,
            AccountType.USER, OperationType.TRANSFER, label);
    Amount amount = createAmount(PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Reverse the cash out operation
   * @param referenceNumber transaction reference number
   * @param toUser receiver's username
   * @param label transaction label (e.g. reverse-cash-33D4tOu)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty reverseCashOut(@Nonnull final String referenceNumber, @Nonnull final String toUser,
                                       @Nonnull final String label, @Nullable final String metadata, long walletAmount){
    // This uses the same accounts and direction as cashIn and differs only in
    // OperationType.REVERSE.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, null, toUser, metadata, AccountType.PLATFORM,
            AccountType.USER, OperationType.REVERSE, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Move money out of the platform wallet to a merchant,
   * @param referenceNumber transaction reference number
   * @param toMerchant  merchant's unique identifier
   * @param label transaction label (e.g. increase-credit-4DR332)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty increaseCredit(@Nonnull final String referenceNumber, @Nonnull final String toMerchant,
                                       @Nonnull final String label, @Nullable final String metadata,
                                       long walletAmount, long pointAmount) {
    // Platform to merchant, carrying both wallet and point amounts. Either amount is dropped if it
    // is zero.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, null, toMerchant, metadata, AccountType.PLATFORM,
            AccountType.MERCHANT, OperationType.TRANSFER, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount),PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Reverse a settlement, moving the amounts from the platform wallet back to a merchant
   * @param referenceNumber transaction reference number
   * @param toMerchant  merchant's unique identifier
   * @param label transaction label (e.g. reverse-settlement-6GE5uE)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty reverseSettlement(@Nonnull final String referenceNumber, @Nonnull final String toMerchant,
                                          @Nonnull final String label, @Nullable final String metadata,
                                          long walletAmount, long pointAmount) {
    // This is the mirror of settle. It uses the same accounts as increaseCredit and differs from
    // it only in OperationType.REVERSE.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, null, toMerchant, metadata, AccountType.PLATFORM,
            AccountType.MERCHANT, OperationType.REVERSE, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount), PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Move money out of a merchant to an individual user
   * @param referenceNumber transaction reference number
   * @param fromMerchant  merchant's unique identifier
   * @param toUser username of the receiver
   * @param label transaction label (e.g. cashback-43aD67l)
   * @param metadata  additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty cashBack(@Nonnull final String referenceNumber, @Nonnull final String fromMerchant,
                                  @Nonnull final String toUser, @Nonnull final String label, @Nullable final String metadata,
                                  long walletAmount, long pointAmount){
    // Merchant to user as a fresh transfer. reversePurchase uses the same accounts with REVERSE.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, fromMerchant, toUser, metadata, AccountType.MERCHANT,
            AccountType.USER, OperationType.TRANSFER, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount), PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Reverse the purchase operation from a merchant to the user wallet
   * @param referenceNumber transaction reference number
   * @param fromMerchant  merchant's unique identifier
   * @param toUser  username of the receiver
   * @param label transaction label (e.g. reverse-purchase-3GA3Aw5)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty reversePurchase(@Nonnull final String referenceNumber, @Nonnull final String fromMerchant,
                                          @Nonnull final String toUser, @Nonnull final String label, @Nullable final String metadata,
                                          long walletAmount, long pointAmount){
    // The accounts match cashBack, and only the REVERSE operation type tells the two apart.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, fromMerchant, toUser, metadata, AccountType.MERCHANT,
            AccountType.USER, OperationType.REVERSE, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount), PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Move money out from the Merchant to the platform wallet
   * @param referenceNumber transaction reference number
   * @param fromMerchant  merchant's unique identifier
   * @param label transaction label (e.g. settlement-6GE5uE)
   * @param metadata additional transaction details
   * @param walletAmount wallet amount in wallet currency's smallest value (e.g. Rial)
   * @param pointAmount point amount in point currency's smallest value (e.g. Rial)
   * @return empty response
   */
  public @Nonnull Empty settle(@Nonnull final String referenceNumber, @Nonnull final String fromMerchant, @Nonnull final String label,
                                @Nullable final String metadata, long walletAmount, long pointAmount) {
    // The receiver is the platform, so its identifier is passed as null.
    TransferRequest.Builder requestBuilder = createTransferRequest(referenceNumber, fromMerchant, null, metadata, AccountType.MERCHANT,
            AccountType.PLATFORM, OperationType.TRANSFER, label);
    Amount amount = createAmount(WLT.amountDetail(walletAmount), PNT.amountDetail(pointAmount));
    requestBuilder.setAmount(amount);

    return transfer(requestBuilder);
  }

  /**
   * Returns information about a transaction
   * @param referenceNumber transaction reference number
   * @return  information about the requested transaction
   */
  public @Nonnull TransactionServiceOuterClass.TransactionInquiryResponse inquiry(@Nonnull final String referenceNumber){
    // Lookup is by reference number only, the same value sent with the original transfer.
    final TransactionInquiryRequest request = TransactionInquiryRequest.newBuilder()
            .setReferenceNumber(referenceNumber).build();
    try {
      return this.transactionServiceStub.inquiry(request);
    } catch (StatusRuntimeException ex){
      throw new NucleusException(ex.getStatus());
    }
  }

  @Override
  public void close() throws Exception {
    // All three stubs wrap the single channel built in the constructor, so shutting down this
    // stub's channel also ends the other two. The cast holds because ManagedChannelBuilder.build()
    // returns a ManagedChannel.
    final ManagedChannel channel = (ManagedChannel) transactionServiceStub.getChannel();
    // This makes close idempotent. A second call finds the channel already shut down and returns
    // at once.
    if(!channel.isShutdown() && !channel.isTerminated()){
      channel.shutdown();
      // This waits at most one minute for in-flight calls. The boolean result is not checked, so
      // close returns after the timeout even if calls are still running, and it does not force
      // them off with shutdownNow.
      channel.awaitTermination(1, TimeUnit.MINUTES);
    }
  }

  /**
   * The account type alone decides whether a user or a merchant account is requested. Both public
   * creators go through here.
   */
  private @Nonnull Empty createAccount(String accountIdentifier, AccountType accountType){
    final AccountServiceOuterClass.NewAccountRequest account = AccountServiceOuterClass.NewAccountRequest.newBuilder()
            .setAccountType(accountType).setAccountIdentifier(accountIdentifier).build();
    try {
      return this.accountServiceStub.create(account);
    } catch (StatusRuntimeException ex){
      throw new NucleusException(ex.getStatus());
    }
  }

  // Zero amounts are left out of the request
  private @Nonnull Amount createAmount(@Nonnull AmountDetail... amountDetails) {
    // Only exact zeros are dropped, and negative amounts pass through unchanged. For example,
    // purchase with walletAmount 5000 and pointAmount 0 sends a single wallet detail. With both
    // amounts at zero, it sends an Amount with no details at all.
    final List<AmountDetail> amounts = Arrays.asList(amountDetails).stream()
            .filter(amount -> amount.getAmount() != 0)
            .collect(Collectors.toList());
    return Amount.newBuilder().addAllAmounts(amounts).build();
  }

  /**
   * Every money-moving method shares this builder. The two account types say who pays and who
   * receives, and the operation type separates fresh transfers from reversals. The builder is
   * returned unbuilt because each caller still has to set the amount. It is static because it
   * touches no stub or channel.
   */
  protected static @Nonnull
  TransferRequest.Builder createTransferRequest(@Nonnull String referenceNumber,
                                                @Nullable String from, @Nullable String to, @Nullable String metadata,
                                                @Nonnull AccountType fromAccountType, @Nonnull AccountType toAccountType,
                                                @Nonnull OperationType operationType, @Nonnull String label) {
    TransferRequest.Builder builder = TransferRequest.newBuilder().setReferenceNumber(referenceNumber)
            .setFromAccountType(fromAccountType).setToAccountType(toAccountType)
            .setOperationType(operationType).setLabel(label);
    // Protobuf builder setters throw NullPointerException on null, so optional fields are set only
    // when present. The platform side of a transfer is passed as null, and its identifier field is
    // left unset.
    if(from != null)
      builder.setFrom(from);
    if(to != null)
      builder.setTo(to);
    if(metadata != null)
      builder.setMetadata(metadata);
    return builder;
  }

  /**
   * The request is built only here, after the caller has set the amount on the builder.
   */
  private @Nonnull Empty transfer(TransferRequest.Builder requestBuilder) {
    try {
      return transactionServiceStub.transfer(requestBuilder.build());
    } catch (StatusRuntimeException ex){
      throw new NucleusException(ex.getStatus());
    }
  }
}
