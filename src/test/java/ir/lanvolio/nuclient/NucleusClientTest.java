/*
 * Runs the calls of NucleusClient and AsyncNucleusClient against a new StandInServer for each
 * test, and judges each move by later balance reads and inquiries rather than by what the move
 * returns. A test opens accounts with createUser or createMerchant, funds them through the user
 * and merchant helpers, then makes one move with the blocking client and a second with the async
 * client. It then asserts the summed balances and, for each reference number, the recorded sides
 * and operation type. Failures are checked by status code through assertFails, with await
 * unwrapping async failures so that both clients are judged the same way.
 */
package ir.lanvolio.nuclient;

import static ir.lanvolio.nuclient.internal.grpc.Models.AccountType.MERCHANT;
import static ir.lanvolio.nuclient.internal.grpc.Models.AccountType.PLATFORM;
import static ir.lanvolio.nuclient.internal.grpc.Models.AccountType.USER;
import static ir.lanvolio.nuclient.internal.grpc.Models.OperationType.REVERSE;
import static ir.lanvolio.nuclient.internal.grpc.Models.OperationType.TRANSFER;
import static ir.lanvolio.nuclient.models.BalanceType.PNT;
import static ir.lanvolio.nuclient.models.BalanceType.WLT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import ir.lanvolio.nuclient.exceptions.NucleusException;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.AccountServiceOuterClass.Balance;
import ir.lanvolio.nuclient.internal.grpc.EchoServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.Models.AccountType;
import ir.lanvolio.nuclient.internal.grpc.Models.OperationType;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceGrpc;
import ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest;
import ir.lanvolio.nuclient.standin.StandInServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Each job runs through both clients against a fresh stand-in server on a free loopback port.
 */
class NucleusClientTest {

  /**
   * These fields are rebuilt before every test, so accounts and reference numbers never carry
   * over, and names such as "alice" or "t1" can be reused from test to test.
   */
  private Server server;
  private NucleusClient client;
  private AsyncNucleusClient async;

  @BeforeEach
  void start() throws Exception {
    // Port 0 makes the server bind a free port, and getPort then hands the bound port to both
    // clients.
    server = StandInServer.start(0);
    client = new NucleusClient("localhost", server.getPort());
    async = new AsyncNucleusClient("localhost", server.getPort());
  }

  @AfterEach
  void stop() throws Exception {
    client.close();
    async.close();
    // shutdownNow drops any call still open, and the wait is bounded at five seconds so that a
    // server that does not stop cannot hang the suite.
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
  }

  @Test
  void closeShutsTheChannelAndASecondCloseReturnsAtOnce() throws Exception {
    // Both clients here are built from a ManagedChannelBuilder instead of a host and port, and the
    // echoes that follow prove each channel worked before it is closed.
    NucleusClient blocking = new NucleusClient(ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext());
    AsyncNucleusClient future = new AsyncNucleusClient(ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext());
    assertEquals("hi", blocking.echo("hi").getContent());
    assertEquals("hi", await(future.echo("hi")).getContent());

    blocking.close();
    future.close();

    // After close, a call fails with a NucleusException carrying UNAVAILABLE, from both clients.
    assertFails(Status.Code.UNAVAILABLE, () -> blocking.echo("hi"));
    assertFails(Status.Code.UNAVAILABLE, () -> await(future.echo("hi")));
    // A second close must return within one second; assertTimeoutPreemptively runs it on another
    // thread and aborts it if it blocks on the channel that is already shut.
    assertTimeoutPreemptively(Duration.ofSeconds(1), () -> {
      blocking.close();
      future.close();
    });
  }

  @Test
  void echoAnswersWithTheContentSent() {
    assertEquals("hello", client.echo("hello").getContent());
    assertEquals("salam", await(async.echo("salam")).getContent());
  }

  @Test
  void createUserAndCreateMerchantOpenEmptyAccountsOfTheirType() {
    client.createUser("alice");
    await(async.createUser("bob"));
    client.createMerchant("shop");
    await(async.createMerchant("cafe"));

    for (String account : new String[]{"alice", "bob", "shop", "cafe"}) {
      assertBalances(account, 0, 0);
    }
    // The account type is tested by which move accepts the account: cashIn reaches only a USER and
    // increaseCredit only a MERCHANT, so sending either to the other type answers NOT_FOUND.
    client.cashIn("c1", "alice", "cash-in", null, 1);
    client.cashIn("c2", "bob", "cash-in", null, 1);
    client.increaseCredit("i1", "shop", "credit", null, 1, 0);
    client.increaseCredit("i2", "cafe", "credit", null, 1, 0);
    assertFails(Status.Code.NOT_FOUND, () -> client.cashIn("c3", "shop", "cash-in", null, 1));
    assertFails(Status.Code.NOT_FOUND, () -> client.increaseCredit("i3", "bob", "credit", null, 1, 0));
  }

  @Test
  void getBalancesReadsWalletAndPointsOfAUserOrAMerchant() {
    client.createUser("alice");
    client.createMerchant("shop");
    // increaseCredit puts 700 into WLT and 70 into PNT; reading the reply into a map lets the
    // check ignore the order of balances.
    client.increaseCredit("i1", "shop", "credit", null, 700, 70);

    assertEquals(balances(0, 0), read(client.getBalances("alice").getBalancesList()));
    assertEquals(balances(700, 70), read(await(async.getBalances("shop")).getBalancesList()));
    // Every balance in the reply must report currency IRR.
    client.getBalances("shop").getBalancesList().forEach(balance -> assertEquals("IRR", balance.getCurrency()));
  }

  @Test
  void transferMovesWalletAndPointsFromUserToUser() {
    // alice starts with 1000 WLT and 100 PNT; after 300/30 and then 200/20, both sides hold 500
    // and 50, which shows that the blocking and the async move were both applied.
    user("alice", 1000, 100);
    client.createUser("bob");

    client.transfer("t1", "alice", "bob", "send", null, 300, 30);
    await(async.transfer("t2", "alice", "bob", "send", null, 200, 20));

    assertBalances("alice", 500, 50);
    assertBalances("bob", 500, 50);
    assertMove("t1", USER, "alice", USER, "bob", TRANSFER);
    assertMove("t2", USER, "alice", USER, "bob", TRANSFER);
  }

  @Test
  void purchaseMovesWalletAndPointsFromUserToMerchant() {
    user("alice", 1000, 100);
    client.createMerchant("shop");

    client.purchase("p1", "alice", "shop", "purchase", null, 300, 30);
    await(async.purchase("p2", "alice", "shop", "purchase", null, 200, 20));

    assertBalances("alice", 500, 50);
    assertBalances("shop", 500, 50);
    assertMove("p1", USER, "alice", MERCHANT, "shop", TRANSFER);
    assertMove("p2", USER, "alice", MERCHANT, "shop", TRANSFER);
  }

  @Test
  void cashOutMovesWalletFromUserToPlatform() {
    user("alice", 1000, 100);

    // cashOut carries only a wallet amount, so PNT stays at 100 while WLT falls 1000 - 300 - 200 =
    // 500; the platform side is recorded with an empty identifier.
    client.cashOut("o1", "alice", "cash-out", null, 300);
    await(async.cashOut("o2", "alice", "cash-out", null, 200));

    assertBalances("alice", 500, 100);
    assertMove("o1", USER, "alice", PLATFORM, "", TRANSFER);
    assertMove("o2", USER, "alice", PLATFORM, "", TRANSFER);
  }

  @Test
  void cashInMovesWalletFromPlatformToUser() {
    client.createUser("alice");

    client.cashIn("c1", "alice", "cash-in", null, 300);
    await(async.cashIn("c2", "alice", "cash-in", null, 200));

    assertBalances("alice", 500, 0);
    assertMove("c1", PLATFORM, "", USER, "alice", TRANSFER);
    assertMove("c2", PLATFORM, "", USER, "alice", TRANSFER);
  }

  @Test
  void grantPointMovesPointsFromPlatformToUser() {
    client.createUser("alice");

    client.grantPoint("g1", "alice", "grant", null, 30);
    await(async.grantPoint("g2", "alice", "grant", null, 20));

    assertBalances("alice", 0, 50);
    assertMove("g1", PLATFORM, "", USER, "alice", TRANSFER);
    assertMove("g2", PLATFORM, "", USER, "alice", TRANSFER);
  }

  @Test
  void reverseCashOutReturnsWalletFromPlatformToUser() {
    client.createUser("alice");

    // No funding is needed because the platform side has no balance to check, so alice goes from 0
    // to 500; this differs from cashIn only in recording REVERSE.
    client.reverseCashOut("r1", "alice", "reverse-cash", null, 300);
    await(async.reverseCashOut("r2", "alice", "reverse-cash", null, 200));

    assertBalances("alice", 500, 0);
    assertMove("r1", PLATFORM, "", USER, "alice", REVERSE);
    assertMove("r2", PLATFORM, "", USER, "alice", REVERSE);
  }

  @Test
  void increaseCreditMovesWalletAndPointsFromPlatformToMerchant() {
    client.createMerchant("shop");

    client.increaseCredit("i1", "shop", "credit", null, 300, 30);
    await(async.increaseCredit("i2", "shop", "credit", null, 200, 20));

    assertBalances("shop", 500, 50);
    assertMove("i1", PLATFORM, "", MERCHANT, "shop", TRANSFER);
    assertMove("i2", PLATFORM, "", MERCHANT, "shop", TRANSFER);
  }

  @Test
  void reverseSettlementReturnsWalletAndPointsFromPlatformToMerchant() {
    client.createMerchant("shop");

    // Like increaseCredit, but the move is recorded as REVERSE; the shop starts empty and ends at
    // 500 and 50.
    client.reverseSettlement("r1", "shop", "reverse-settlement", null, 300, 30);
    await(async.reverseSettlement("r2", "shop", "reverse-settlement", null, 200, 20));

    assertBalances("shop", 500, 50);
    assertMove("r1", PLATFORM, "", MERCHANT, "shop", REVERSE);
    assertMove("r2", PLATFORM, "", MERCHANT, "shop", REVERSE);
  }

  @Test
  void cashBackMovesWalletAndPointsFromMerchantToUser() {
    merchant("shop", 1000, 100);
    client.createUser("alice");

    client.cashBack("b1", "shop", "alice", "cashback", null, 300, 30);
    await(async.cashBack("b2", "shop", "alice", "cashback", null, 200, 20));

    assertBalances("shop", 500, 50);
    assertBalances("alice", 500, 50);
    assertMove("b1", MERCHANT, "shop", USER, "alice", TRANSFER);
    assertMove("b2", MERCHANT, "shop", USER, "alice", TRANSFER);
  }

  @Test
  void reversePurchaseReturnsWalletAndPointsFromMerchantToUser() {
    merchant("shop", 1000, 100);
    client.createUser("alice");

    client.reversePurchase("r1", "shop", "alice", "reverse-purchase", null, 300, 30);
    await(async.reversePurchase("r2", "shop", "alice", "reverse-purchase", null, 200, 20));

    assertBalances("shop", 500, 50);
    assertBalances("alice", 500, 50);
    assertMove("r1", MERCHANT, "shop", USER, "alice", REVERSE);
    assertMove("r2", MERCHANT, "shop", USER, "alice", REVERSE);
  }

  @Test
  void settleMovesWalletAndPointsFromMerchantToPlatform() {
    merchant("shop", 1000, 100);

    client.settle("s1", "shop", "settlement", null, 300, 30);
    await(async.settle("s2", "shop", "settlement", null, 200, 20));

    assertBalances("shop", 500, 50);
    assertMove("s1", MERCHANT, "shop", PLATFORM, "", TRANSFER);
    assertMove("s2", MERCHANT, "shop", PLATFORM, "", TRANSFER);
  }

  @Test
  void inquiryAnswersWithTheMoveAsItWasSent() {
    user("alice", 1000, 100);
    client.createMerchant("shop");
    // The label "purchase-7" and the metadata "order 7" differ from the reference "p1", so each
    // field is checked to land in its own slot.
    client.purchase("p1", "alice", "shop", "purchase-7", "order 7", 300, 30);

    TransferRequest blocking = client.inquiry("p1").getTransaction();
    TransferRequest future = await(async.inquiry("p1")).getTransaction();

    // The blocking and async inquiries must decode to equal protobuf messages.
    assertEquals(blocking, future);
    assertEquals("p1", blocking.getReferenceNumber());
    assertEquals("purchase-7", blocking.getLabel());
    assertEquals("order 7", blocking.getMetadata());
    // The expected list holds WLT before PNT and is built with BalanceType.amountDetail, so the
    // request must list amounts in that order and in that form.
    assertEquals(Arrays.asList(WLT.amountDetail(300), PNT.amountDetail(30)), blocking.getAmount().getAmountsList());
  }

  @Test
  void zeroAmountsAreLeftOutOfTheRequest() {
    user("alice", 1000, 100);
    client.createUser("bob");

    // A zero amount is left out: t1 carries only WLT 300 and t2 only PNT 20. The whole lists are
    // compared, so a detail with amount 0 would fail the check.
    client.transfer("t1", "alice", "bob", "send", null, 300, 0);
    await(async.transfer("t2", "alice", "bob", "send", null, 0, 20));

    assertEquals(Arrays.asList(WLT.amountDetail(300)), client.inquiry("t1").getTransaction().getAmount().getAmountsList());
    assertEquals(Arrays.asList(PNT.amountDetail(20)), client.inquiry("t2").getTransaction().getAmount().getAmountsList());
  }

  @Test
  void serverErrorsReachTheCallerWithTheirStatus() {
    // alice holds 100 WLT and 10 PNT, and p1 takes 10 and 1, leaving 90 and 9. Every later move is
    // refused, and the final check shows the refused moves changed nothing.
    user("alice", 100, 10);
    client.createMerchant("shop");

    NucleusException thrown = assertFails(Status.Code.NOT_FOUND, () -> client.getBalances("nobody"));
    NucleusException failed = assertFails(Status.Code.NOT_FOUND, () -> await(async.getBalances("nobody")));
    // getMessage gives the server's status description by itself, with no status code in front of
    // it.
    assertEquals("account nobody not found", thrown.getMessage());
    assertEquals("account nobody not found", failed.getMessage());

    assertFails(Status.Code.NOT_FOUND, () -> client.inquiry("missing"));
    assertFails(Status.Code.NOT_FOUND, () -> await(async.inquiry("missing")));
    // User and merchant identifiers share one namespace, so a merchant named "alice" collides with
    // the user.
    assertFails(Status.Code.ALREADY_EXISTS, () -> client.createMerchant("alice"));
    assertFails(Status.Code.ALREADY_EXISTS, () -> await(async.createUser("shop")));
    client.purchase("p1", "alice", "shop", "purchase", null, 10, 1);
    // Reusing reference p1 is refused with ALREADY_EXISTS even when the request is identical,
    // through both clients.
    assertFails(Status.Code.ALREADY_EXISTS, () -> client.purchase("p1", "alice", "shop", "purchase", null, 10, 1));
    assertFails(Status.Code.ALREADY_EXISTS, () -> await(async.purchase("p1", "alice", "shop", "purchase", null, 10, 1)));
    // Cashing out 91 exceeds the 90 left in WLT. The self-transfer asks for 10 PNT while 9 remain,
    // so it fails the balance check as well.
    assertFails(Status.Code.FAILED_PRECONDITION, () -> client.cashOut("o1", "alice", "cash-out", null, 91));
    assertFails(Status.Code.FAILED_PRECONDITION, () -> await(async.transfer("t1", "alice", "alice", "send", null, 0, 10)));
    assertBalances("alice", 90, 9);
  }

  @Test
  void setExecutorRunsLaterCompletionsOnTheGivenExecutor() {
    AtomicInteger tasks = new AtomicInteger();
    // The executor counts each task and runs it on the thread that hands it over. The test proves
    // only that at least one completion went through it on the client that setExecutor returned.
    AsyncNucleusClient chained = async.setExecutor(task -> {
      tasks.incrementAndGet();
      task.run();
    });

    assertEquals("hello", await(chained.echo("hello")).getContent());
    assertTrue(tasks.get() > 0);
  }

  @Test
  void aServiceThatOverridesNothingAnswersUnimplemented() throws Exception {
    // Generated base classes with no overrides answer every call with UNIMPLEMENTED, which checks
    // that the client passes that status through unchanged.
    Server bare = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            .addService(new EchoServiceGrpc.EchoServiceImplBase() { })
            .addService(new AccountServiceGrpc.AccountServiceImplBase() { })
            .addService(new TransactionServiceGrpc.TransactionServiceImplBase() { })
            .build().start();
    try (NucleusClient unserved = new NucleusClient("localhost", bare.getPort())) {
      assertFails(Status.Code.UNIMPLEMENTED, () -> unserved.echo("hello"));
      assertFails(Status.Code.UNIMPLEMENTED, () -> unserved.getBalances("alice"));
      assertFails(Status.Code.UNIMPLEMENTED, () -> unserved.inquiry("p1"));
    } finally {
      // Shutting down in finally frees the port even when an assertion above fails.
      bare.shutdownNow();
    }
  }

  /**
   * Funds the user with two moves whose reference numbers come from the identifier ("fund-alice",
   * "grant-alice"), so a test must not use those references for its own moves.
   */
  private void user(String identifier, long wallet, long points) {
    client.createUser(identifier);
    client.cashIn("fund-" + identifier, identifier, "cash-in", null, wallet);
    client.grantPoint("grant-" + identifier, identifier, "grant", null, points);
  }

  /**
   * One increaseCredit under "fund-" plus the identifier funds both the wallet and the points.
   */
  private void merchant(String identifier, long wallet, long points) {
    client.createMerchant(identifier);
    client.increaseCredit("fund-" + identifier, identifier, "credit", null, wallet, points);
  }

  private void assertBalances(String identifier, long wallet, long points) {
    // Compares maps keyed by balance type name, so the check ignores order but fails on any extra
    // or missing type; the identifier becomes the failure message.
    assertEquals(balances(wallet, points), read(client.getBalances(identifier).getBalancesList()), identifier);
  }

  private void assertMove(String referenceNumber, AccountType fromType, String from, AccountType toType, String to,
                          OperationType operation) {
    // Compares the sides recorded under the reference; a platform side is expected with the
    // identifier "".
    TransferRequest move = client.inquiry(referenceNumber).getTransaction();
    assertEquals(fromType, move.getFromAccountType(), referenceNumber);
    assertEquals(from, move.getFrom(), referenceNumber);
    assertEquals(toType, move.getToAccountType(), referenceNumber);
    assertEquals(to, move.getTo(), referenceNumber);
    assertEquals(operation, move.getOperationType(), referenceNumber);
  }

  private static Map<String, Long> balances(long wallet, long points) {
    Map<String, Long> expected = new HashMap<>();
    expected.put("WLT", wallet);
    expected.put("PNT", points);
    return expected;
  }

  /**
   * If a balance type appeared twice, the later amount would replace the earlier one.
   */
  private static Map<String, Long> read(List<Balance> balances) {
    Map<String, Long> read = new HashMap<>();
    balances.forEach(balance -> read.put(balance.getBalanceType(), balance.getAmount()));
    return read;
  }

  /**
   * Waits at most ten seconds for the future.
   */
  private static <T> T await(CompletableFuture<T> future) {
    try {
      return future.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException ex) {
      // Rethrows the cause so that assertFails sees the same NucleusException the blocking client
      // would throw; the cast assumes the cause is unchecked.
      throw (RuntimeException) ex.getCause();
    } catch (Exception ex) {
      // A timeout or an interrupt fails the test as an AssertionError instead of a
      // NucleusException.
      throw new AssertionError(ex);
    }
  }

  /**
   * Returns the exception so that callers can go on to check its message.
   */
  private static NucleusException assertFails(Status.Code code, Executable call) {
    NucleusException ex = assertThrows(NucleusException.class, call);
    assertEquals(code, ex.getCode());
    return ex;
  }
}
