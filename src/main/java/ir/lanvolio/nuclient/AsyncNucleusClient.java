package ir.lanvolio.nuclient;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Empty;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;

import ir.lanvolio.nuclient.exceptions.NucleusException;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceOuterClass;
import ir.lanvolio.nuclient.internal.grpc.Models.AccountType;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.Amount;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.AmountDetail;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest;
import ir.lanvolio.nuclient.models.BalanceType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

import static ir.lanvolio.nuclient.internal.grpc.Models.AccountType.MERCHANT;
import static ir.lanvolio.nuclient.internal.grpc.Models.AccountType.PLATFORM;
import static ir.lanvolio.nuclient.internal.grpc.Models.AccountType.USER;
import static ir.lanvolio.nuclient.internal.grpc.Models.OperationType.REVERSE;
import static ir.lanvolio.nuclient.internal.grpc.Models.OperationType.TRANSFER;

/**
 * Asynchronous Nucleus client using grpc/protobuf
 */
public class AsyncNucleusClient implements AutoCloseable {

  /**
   * These fields are not final because setExecutor swaps in new stub instances. All three always
   * share the same channel.
   */
  private EchoServiceGrpc.EchoServiceFutureStub echoServiceStub;
  private AccountServiceGrpc.AccountServiceFutureStub accountServiceStub;
  private TransactionServiceGrpc.TransactionServiceFutureStub transactionServiceStub;

  /**
   * Instantiate async grpc nucleus client using default configurations
   *
   * @param host Host address of grpc server
   * @param port Port of grpc server
   */
  public AsyncNucleusClient(@Nonnull String host, int port) {
    // usePlaintext means this connection has no TLS. Pass a configured builder to the other
    // constructor for any other setup.
    this(ManagedChannelBuilder.forAddress(host, port).usePlaintext());
  }

  /**
   * Instantiate async grpc nucleus client using custom configured ManagedChannelBuilder
   *
   * @param channelBuilder configured builder
   */
  public AsyncNucleusClient(@Nonnull ManagedChannelBuilder<?> channelBuilder) {
    // One channel is built here and shared by every stub; close depends on this to shut down all
    // of them through a single stub.
    Channel channel = channelBuilder.build();
    this.echoServiceStub = EchoServiceGrpc.newFutureStub(channel);
    this.accountServiceStub = AccountServiceGrpc.newFutureStub(channel);
    this.transactionServiceStub = TransactionServiceGrpc.newFutureStub(channel);
    // Each client starts with its own work-stealing pool, which setExecutor can replace for later
    // calls.
    setExecutor(Executors.newWorkStealingPool());
  }

  /**
   * Set the executor to be used by asynchronous method calls
   *
   * @param executor The executor for asynchronous methods
   * @return itself that allow you to chain methods
   */
  public AsyncNucleusClient setExecutor(@Nonnull Executor executor) {
    // gRPC stubs are immutable and withExecutor returns a new stub, so each field must be
    // reassigned or the executor would have no effect. Only calls started after this returns use
    // the new executor; futures already handed out keep the old one.
    this.accountServiceStub = accountServiceStub.withExecutor(executor);
    this.echoServiceStub = echoServiceStub.withExecutor(executor);
    this.transactionServiceStub = transactionServiceStub.withExecutor(executor);
    return this;
  }

  /**
   * Send a message to echo service
   *
   * @param message the message to be sent
   * @return a CompletableFuture with a Message that contains sent message
   */
  @Nonnull
  public CompletableFuture<EchoServiceOuterClass.Message> echo(@Nonnull String message) {
    CompletableFuture<EchoServiceOuterClass.Message> future = new CompletableFuture<>();

    ListenableFuture<EchoServiceOuterClass.Message> response =
            echoServiceStub.echo(EchoServiceOuterClass.Message.newBuilder().setContent(message).build());
    // With directExecutor the callback runs on whichever thread completes the gRPC future.
    // Non-async stages that callers chain on the returned future run on that same thread. The
    // other calls below follow the same pattern.
    Futures.addCallback(response, getCallback(future), MoreExecutors.directExecutor());

    return future;
  }

  /**
   * Create a user in Nucleus using specified account identifier.
   *
   * @param userIdentifier the user identifier, your unique identifier to this account
   * @return a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> createUser(@Nonnull String userIdentifier) {
    return createAccount(userIdentifier, USER);
  }

  /**
   * Create a merchant in Nucleus using specified account identifier.
   *
   * @param merchantIdentifier the merchant identifier, your unique identifier to this account
   * @return a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> createMerchant(@Nonnull String merchantIdentifier) {
    return createAccount(merchantIdentifier, MERCHANT);
  }

  /**
   * Get balances for specified account
   *
   * @param accountIdentifier The account identifier, your unique identifier to this account
   * @return a CompletableFuture with BalanceResponse
   */
  @Nonnull
  public CompletableFuture<AccountServiceOuterClass.BalancesResponse> getBalances(@Nonnull String accountIdentifier) {
    AccountServiceOuterClass.BalancesRequest request =
            AccountServiceOuterClass.BalancesRequest.newBuilder().setAccountIdentifier(accountIdentifier).build();
    CompletableFuture<AccountServiceOuterClass.BalancesResponse> future = new CompletableFuture<>();
    ListenableFuture<AccountServiceOuterClass.BalancesResponse> balances = accountServiceStub.balances(request);
    Futures.addCallback(balances, getCallback(future), MoreExecutors.directExecutor());
    return future;
  }

  /**
   * Transfer specified amount from one user to other users
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param fromUser Your unique identifier to payer user's account
   * @param toUser Your unique identifier to payeer user's account
   * @param label Label that will show to user as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> transfer(@Nonnull String referenceNumber, @Nonnull String fromUser,
                                           @Nonnull String toUser, @Nonnull String label, @Nullable String metadata,
                                           long walletAmount, long pointAmount) {
    // Both sides are users, so both identifiers are required. The account types tell the server
    // which kind of account each identifier refers to. Label is passed last here, unlike in the
    // public parameter order.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, fromUser, toUser, metadata, USER,
            USER, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Purchase specified amount from user to merchant
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param fromUser Your unique identifier to payer user's account
   * @param toMerchant Your unique identifier to payee merchant's account
   * @param label Label that will show to user as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> purchase(@Nonnull String referenceNumber, @Nonnull String fromUser,
                                           @Nonnull String toMerchant, @Nonnull String label, @Nullable String metadata,
                                           long walletAmount, long pointAmount) {
    // This is the same shape as transfer, except the payee is resolved as a merchant account.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, fromUser, toMerchant, metadata,
            USER, MERCHANT, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Cashout specified amount wallet to platform
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param fromUser Your unique identifier to payer user's account
   * @param label Label that will show to user as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> cashOut(@Nonnull String referenceNumber, @Nonnull String fromUser,
                                          @Nonnull String label, @Nullable String metadata, long walletAmount) {
    // The platform side takes no identifier, so null is passed in its place and the PLATFORM
    // account type marks that side. Only WLT moves, so a zero walletAmount leaves the amount list
    // empty.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, fromUser, null, metadata, USER,
            PLATFORM, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Transfer wlt credit from platform to user
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param toUser Your unique identifier to payee user's account
   * @param label Label that will show to user as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> cashIn(@Nonnull String referenceNumber, @Nonnull String toUser,
                                         @Nonnull String label, @Nullable String metadata, long walletAmount) {
    // This uses the same accounts and operation as grantPoint; the only difference is which
    // balance type is moved.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, null, toUser, metadata, PLATFORM,
            USER, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Grant pnt credit from platform to user
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param toUser Your unique identifier to payee user's account
   * @param label Label that will show to user as description
   * @param metadata Your metadata for this payment
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> grantPoint(@Nonnull String referenceNumber, @Nonnull String toUser,
                                             @Nonnull String label, @Nullable String metadata, long pointAmount) {
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, null, toUser, metadata, PLATFORM,
            USER, TRANSFER, label);
    // Only PNT is sent here, so a zero pointAmount leaves the amount list empty.
    Amount amount = createAmount(BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }


  /**
   * Reverse cashout and transfer WLT credit from platform to user
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param toUser Your unique identifier to payee user's account
   * @param label Label that will show to user as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> reverseCashOut(@Nonnull String referenceNumber, @Nonnull String toUser,
                                                 @Nonnull String label, @Nullable String metadata, long walletAmount) {
    // This has the same route as cashIn but is marked REVERSE. It moves WLT the opposite way to
    // cashOut.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, null, toUser, metadata,
            PLATFORM, USER, REVERSE, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Transfer specified amount from platform to merchant
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param toMerchant Your unique identifier to payee merchant's account
   * @param label Label that will show to merchant as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> increaseCredit(@Nonnull String referenceNumber, @Nonnull String toMerchant,
                                                 @Nonnull String label, @Nullable String metadata, long walletAmount,
                                                 long pointAmount) {
    // Platform to merchant with both balance types. reverseSettlement uses this same route and
    // differs only by the REVERSE operation type.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, null, toMerchant, metadata,
            PLATFORM, MERCHANT, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Reverse previously settlement from platform to merchant
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param toMerchant Your unique identifier to payee merchant's account
   * @param label Label that will show to merchant as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> reverseSettlement(@Nonnull String referenceNumber, @Nonnull String toMerchant,
                                                    @Nonnull String label, @Nullable String metadata, long walletAmount,
                                                    long pointAmount) {
    // Same route as increaseCredit; only the REVERSE operation type tells them apart. It moves
    // funds the opposite way to settle.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, null, toMerchant, metadata,
            PLATFORM, MERCHANT, REVERSE, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Cashback specified amount from merchant to user
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param fromMerchant Your unique identifier to payer merchant's account
   * @param toUser Your unique identifier to payee user's account
   * @param label Label that will show to user or merchant as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> cashBack(@Nonnull String referenceNumber, @Nonnull String fromMerchant,
                                           @Nonnull String toUser, @Nonnull String label, @Nullable String metadata,
                                           long walletAmount, long pointAmount) {
    // Merchant to user as a plain TRANSFER. reversePurchase uses the same route with REVERSE.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, fromMerchant, toUser, metadata,
            MERCHANT, USER, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Reverse previously purchase, transfer specified amount back from merchant to user
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param fromMerchant Your unique identifier to payer merchant's account
   * @param toUser Your unique identifier to payee user's account
   * @param label Label that will show to user or merchant as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> reversePurchase(@Nonnull String referenceNumber, @Nonnull String fromMerchant,
                                                  @Nonnull String toUser, @Nonnull String label, @Nullable String metadata,
                                                  long walletAmount, long pointAmount) {
    // Runs merchant to user, the opposite direction of purchase, and is marked REVERSE so the
    // server can treat it as an undo rather than a cashback.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, fromMerchant, toUser, metadata,
            MERCHANT, USER, REVERSE, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }

  /**
   * Transfer specified amount from merchant to platform,
   *
   * @param referenceNumber Your unique identifier to this payment
   * @param fromMerchant Your unique identifier to payer merchant account
   * @param label Label that will show to merchant as description
   * @param metadata Your metadata for this payment
   * @param walletAmount amount of WLT balance that need to transfer
   * @param pointAmount amount of PNT balance that need to transfer
   * @return  a CompletableFuture that will be completed when request succeed or failed
   */
  @Nonnull
  public CompletableFuture<Empty> settle(@Nonnull String referenceNumber, @Nonnull String fromMerchant,
                                         @Nonnull String label, @Nullable String metadata, long walletAmount,
                                         long pointAmount) {
    // The merchant pays the platform, so the payee identifier is null and the PLATFORM account
    // type marks that side.
    TransferRequest.Builder request = NucleusClient.createTransferRequest(referenceNumber, fromMerchant, null, metadata,
            MERCHANT, PLATFORM, TRANSFER, label);
    Amount amount = createAmount(BalanceType.WLT.amountDetail(walletAmount), BalanceType.PNT.amountDetail(pointAmount));
    request.setAmount(amount);
    return transfer(request);
  }
  /**
   * Inquiry about a transaction
   *
   * @param referenceNumber references number of transaction
   * @return  a CompletableFuture with TransactionInquiryResponse
   */
  @Nonnull
  public CompletableFuture<TransactionServiceOuterClass.TransactionInquiryResponse> inquiry(@Nonnull String referenceNumber) {
    // The reference number is the same one the caller supplied to the money-moving method being
    // looked up.
    TransactionServiceOuterClass.TransactionInquiryRequest request = TransactionServiceOuterClass.TransactionInquiryRequest.newBuilder().setReferenceNumber(referenceNumber).build();
    CompletableFuture<TransactionServiceOuterClass.TransactionInquiryResponse> future = new CompletableFuture<>();
    ListenableFuture<TransactionServiceOuterClass.TransactionInquiryResponse> result = transactionServiceStub.inquiry(request);
    Futures.addCallback(result, getCallback(future), MoreExecutors.directExecutor());
    return future;
  }

  @Override
  public void close() throws Exception {
    // The cast holds because every stub was made from the one ManagedChannel built in the
    // constructor, and withExecutor keeps that channel. Shutting it down here therefore stops all
    // three stubs, not only the transaction stub.
    ManagedChannel channel = (ManagedChannel) transactionServiceStub.getChannel();
    // A channel that is already shut down or terminated is left alone, so a second call to close
    // returns at once.
    if (!channel.isShutdown() && !channel.isTerminated()) {
      channel.shutdown();
      // Waits at most one minute for calls in flight to end. The boolean result is not checked, so
      // close can return while the channel is still draining.
      channel.awaitTermination(1, TimeUnit.MINUTES);
    }
  }

  @Nonnull
  private CompletableFuture<Empty> createAccount(@Nonnull String accountIdentifier,
                                                 @Nonnull AccountType accountType) {
    CompletableFuture<Empty> future = new CompletableFuture<>();
    // The account type decides whether the identifier names a user or a merchant. PLATFORM
    // accounts are never created through this client.
    AccountServiceOuterClass.NewAccountRequest request = AccountServiceOuterClass.NewAccountRequest.newBuilder().setAccountType(accountType).setAccountIdentifier(accountIdentifier).build();
    ListenableFuture<Empty> result = accountServiceStub.create(request);
    Futures.addCallback(result, getCallback(future), MoreExecutors.directExecutor());
    return future;
  }

  @Nonnull
  private Amount createAmount(@Nonnull AmountDetail... amountDetails) {
    // Entries with a zero amount are dropped. For example, walletAmount 0 with pointAmount 300
    // sends a single PNT detail of 300, and 0 with 0 sends an empty amount list. Negative values
    // are not filtered and go to the server as given.
    List<AmountDetail> amounts = Arrays.asList(amountDetails)
            .stream()
            .filter(amount -> amount.getAmount() != 0)
            .collect(Collectors.toList());
    return Amount.newBuilder().addAllAmounts(amounts).build();
  }

  @Nonnull
  private CompletableFuture<Empty> transfer(@Nonnull TransferRequest.Builder request) {
    CompletableFuture<Empty> future = new CompletableFuture<>();
    // Every money-moving method goes through here. The builder is built only after the caller has
    // set the amount on it.
    ListenableFuture<Empty> result = transactionServiceStub.transfer(request.build());
    Futures.addCallback(result, getCallback(future), MoreExecutors.directExecutor());
    return future;
  }

  @Nonnull
  private <T> FutureCallback<T> getCallback(@Nonnull CompletableFuture<T> future) {
    // One adapter serves every call: it moves the outcome of the Guava ListenableFuture onto the
    // CompletableFuture returned to the caller.
    return new FutureCallback<T>() {
      @Override
      public void onSuccess(@NullableDecl T result) {
        // The result is passed through as is, so a null result completes the future with null.
        future.complete(result);
      }

      @Override
      public void onFailure(Throwable ex) {
        // Status.fromThrowable looks for a gRPC status in the cause chain and falls back to
        // UNKNOWN when there is none. Every failure, including transport or cancellation errors,
        // therefore reaches callers as a NucleusException.
        Status status = Status.fromThrowable(ex);
        future.completeExceptionally(new NucleusException(status));
      }
    };
  }
}
