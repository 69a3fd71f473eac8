/*
 * A stand-in for the real wallet server, which can't be had here. It serves the three services of
 * the client on this machine's loopback, keeps its accounts and transactions in memory, and follows
 * only the rules that the client's jobs need. Start it with: StandInServer <port>
 */
package ir.lanvolio.nuclient.standin;

import com.google.protobuf.Empty;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import ir.lanvolio.nuclient.internal.grpc.AccountServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass.Balance;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass.BalancesRequest;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass.BalancesResponse;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass.NewAccountRequest;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceOuterClass.Message;
import ir.lanvolio.nuclient.internal.grpc.Models.AccountType;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.AmountDetail;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest;
import ir.lanvolio.nuclient.models.BalanceType;
import ir.lanvolio.nuclient.models.Currency;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {

  private final Map<String, AccountType> accountTypes = new HashMap<>();
  private final Map<String, Map<String, Long>> balances = new HashMap<>();
  private final Map<String, TransferRequest> transactions = new HashMap<>();

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.parseInt(args[0]));
    System.out.println("stand-in wallet server listening on " + server.getListenSockets());
    server.awaitTermination();
  }

  /**
   * Starts a new stand-in with no accounts on the loopback port given (0 picks a free one).
   */
  public static Server start(int port) throws IOException {
    StandInServer state = new StandInServer();
    return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .addService(new EchoServiceGrpc.EchoServiceImplBase() {
              @Override
              public void echo(Message request, StreamObserver<Message> reply) {
                state.answer(reply, () -> Message.newBuilder().setContent(request.getContent()).build());
              }
            })
            .addService(state.new Accounts())
            .addService(state.new Transactions())
            .build().start();
  }

  private final class Accounts extends AccountServiceGrpc.AccountServiceImplBase {
    @Override
    public void create(NewAccountRequest request, StreamObserver<Empty> reply) {
      answer(reply, () -> {
        String identifier = request.getAccountIdentifier();
        if (accountTypes.containsKey(identifier)) {
          throw fault(Status.ALREADY_EXISTS, "account " + identifier + " already exists");
        }
        Map<String, Long> opened = new LinkedHashMap<>();
        for (BalanceType balanceType : BalanceType.values()) {
          opened.put(balanceType.name(), 0L);
        }
        accountTypes.put(identifier, request.getAccountType());
        balances.put(identifier, opened);
        return Empty.getDefaultInstance();
      });
    }

    @Override
    public void balances(BalancesRequest request, StreamObserver<BalancesResponse> reply) {
      answer(reply, () -> {
        String identifier = request.getAccountIdentifier();
        if (!accountTypes.containsKey(identifier)) {
          throw fault(Status.NOT_FOUND, "account " + identifier + " not found");
        }
        BalancesResponse.Builder response = BalancesResponse.newBuilder();
        balances.get(identifier).forEach((balanceType, amount) -> response.addBalances(Balance.newBuilder()
                .setBalanceType(balanceType).setAmount(amount).setCurrency(Currency.IRR.name())));
        return response.build();
      });
    }
  }

  private final class Transactions extends TransactionServiceGrpc.TransactionServiceImplBase {
    @Override
    public void transfer(TransferRequest request, StreamObserver<Empty> reply) {
      answer(reply, () -> {
        Map<String, Long> from = side(request.getFrom(), request.getFromAccountType());
        Map<String, Long> to = side(request.getTo(), request.getToAccountType());
        if (transactions.containsKey(request.getReferenceNumber())) {
          throw fault(Status.ALREADY_EXISTS, "reference number " + request.getReferenceNumber() + " already used");
        }
        for (AmountDetail detail : request.getAmount().getAmountsList()) {
          if (from != null && from.getOrDefault(detail.getBalanceType(), 0L) < detail.getAmount()) {
            throw fault(Status.FAILED_PRECONDITION, request.getFrom() + " holds too little " + detail.getBalanceType());
          }
        }
        for (AmountDetail detail : request.getAmount().getAmountsList()) {
          if (from != null) {
            from.merge(detail.getBalanceType(), -detail.getAmount(), Long::sum);
          }
          if (to != null) {
            to.merge(detail.getBalanceType(), detail.getAmount(), Long::sum);
          }
        }
        transactions.put(request.getReferenceNumber(), request);
        return Empty.getDefaultInstance();
      });
    }

    @Override
    public void inquiry(TransactionInquiryRequest request, StreamObserver<TransactionInquiryResponse> reply) {
      answer(reply, () -> {
        TransferRequest recorded = transactions.get(request.getReferenceNumber());
        if (recorded == null) {
          throw fault(Status.NOT_FOUND, "transaction " + request.getReferenceNumber() + " not found");
        }
        return TransactionInquiryResponse.newBuilder().setTransaction(recorded).build();
      });
    }
  }

  /**
   * The balances of one side of a move, or null for the platform, which has no identifier and no
   * limit.
   */
  private Map<String, Long> side(String identifier, AccountType accountType) throws StatusException {
    if (accountType == AccountType.PLATFORM) {
      return null;
    }
    if (accountTypes.get(identifier) != accountType) {
      throw fault(Status.NOT_FOUND, accountType + " account " + identifier + " not found");
    }
    return balances.get(identifier);
  }

  private interface Reply<T> {
    T get() throws StatusException;
  }

  /**
   * Runs one call at a time, so a move checks and changes the balances in one step.
   */
  private synchronized <T> void answer(StreamObserver<T> reply, Reply<T> body) {
    try {
      reply.onNext(body.get());
      reply.onCompleted();
    } catch (StatusException ex) {
      reply.onError(ex);
    }
  }

  private static StatusException fault(Status status, String description) {
    return status.withDescription(description).asException();
  }
}
